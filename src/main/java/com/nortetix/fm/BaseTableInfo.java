/*
 * Describes one base table: its name, owning file, external flag, table occurrence names and
 * fields, all held in public fields. Sorting compares names only, while equals and hashCode use
 * name and filename, so same-named tables from different files sort as ties yet stay unequal.
 */
package com.nortetix.fm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A base table of a FileMaker file, with its table occurrences and fields.
 */

public class BaseTableInfo implements Comparable {
	public String baseTableName;

	public final List<String> tableOccurrenceNames = new ArrayList<>();
	
	public final List<FieldInfo> fields = new ArrayList<>();

	public boolean isExternal;
	public String filename;

	public String toString() {
		return "BaseTableInfo{" +
				"baseTableName='" + baseTableName + '\'' +
				", tableOccurrenceNames=" + tableOccurrenceNames +
				", fields=" + fields +
				'}';
	}
	
	public int compareTo(@NotNull Object o) {
		return this.baseTableName.compareTo(((BaseTableInfo)o).baseTableName);
	}
	
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		BaseTableInfo that = (BaseTableInfo) o;
		
		// Both baseTableName and filename must be non-null here, or this throws
		// NullPointerException.
		if (!baseTableName.equals(that.baseTableName)) return false;
		return filename.equals(that.filename);
	}
	
	public int hashCode() {
		int result = baseTableName.hashCode();
		result = 31 * result + filename.hashCode();
		return result;
	}
}
