package com.nortetix.fm;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a FileMaker file: its base tables and their table occurrences.
 */
public class DatabaseInfo {
	public String name;

	public final List<BaseTableInfo> baseTables = new ArrayList<>();

	public final List<TableOccurrenceInfo> tableOccurrenceInfos = new ArrayList<>();

	public String toString() {
		return "DatabaseInfo{name='" + name + '\'' + ", baseTables=" + baseTables + ", tableOccurrenceInfos=" + tableOccurrenceInfos + '}';
	}
}
