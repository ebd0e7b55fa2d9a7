package com.nortetix.fm;

/**
 * A table occurrence of a FileMaker file and the base table it shows.
 */
public class TableOccurrenceInfo {
	public String name;
	public Long id;
	public Integer modCount;
	public BaseTableInfo baseTable;

	public String toString() {
		return "TableOccurrenceInfo{name='" + name + '\'' + ", id=" + id + ", modCount=" + modCount + '}';
	}
}
