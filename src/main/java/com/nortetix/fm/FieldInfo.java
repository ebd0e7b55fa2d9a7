/*
 * Holds one field's name, data type, id, field type and modification count in public fields;
 * toString prints them with the text values quoted.
 */
package com.nortetix.fm;

/**
 * A field of a FileMaker base table.
 */
public class FieldInfo {
	public String name;
	public String dataType;
	public Long id;
	public String fieldType;
	public Integer modCount;

	public String toString() {
		return "FieldInfo{name='" + name + '\'' + ", dataType='" + dataType + '\'' + ", id=" + id + ", fieldType='" + fieldType + '\'' + ", modCount=" + modCount + '}';
	}
}
