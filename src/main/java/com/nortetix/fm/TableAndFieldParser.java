package com.nortetix.fm;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses comma-delimited table and field rows into a data structure of base tables, table occurrences and fields.
 */

public class TableAndFieldParser {
	public TableAndFieldParser() {
	}

	/**
	 * filename is compared with each table's file name to set isExternal.
	 */
	public DatabaseInfo parse(String filename, String tableInfoString, String fieldInfoString) {
		DatabaseInfo result = new DatabaseInfo();
		result.name = filename;
		
		// Accepts \r\n, \n or \r line endings. Any row short of five columns makes nextToken
		// throw NoSuchElementException.
		String[] tableInfos = tableInfoString.replace("\r\n", "\r").replace("\n", "\r").split("\r");
		Map<String, BaseTableInfo> baseTableNameToBaseTableInfo = new HashMap<>(tableInfos.length); // map the base table name to the base table information
		Map<String, BaseTableInfo> tableOccurrenceNameToBaseTableInfo = new HashMap<>(tableInfos.length); // map the table occurrence name to the base table info
		
		for (String tableInfoRow: tableInfos) {
			TableOccurrenceInfo toInfo = new TableOccurrenceInfo();

			// Columns are occurrence name, id, base table name, file and mod count.
			// StringTokenizer skips empty columns, shifting later ones.
			StringTokenizer st = new StringTokenizer(tableInfoRow, ",");
			toInfo.name = st.nextToken();
			toInfo.id = Long.valueOf(st.nextToken());
			String baseTableName = st.nextToken();
			String baseFileFullname = st.nextToken(); // may be "FileName (FileName.fmp12)"; only the part before " (" is kept
			toInfo.modCount = Integer.valueOf(st.nextToken());

			String baseFileStripped = baseFileFullname;
			int mark1 = baseFileStripped.indexOf(" (", 0);
			if (mark1 != -1) {
				baseFileStripped = baseFileStripped.substring(0, mark1);
			}

			BaseTableInfo baseTableInfo = baseTableNameToBaseTableInfo.get(baseTableName);
			// Base tables are keyed by name alone; the first row seen sets filename and
			// isExternal.
			if (baseTableInfo == null) {
				baseTableInfo = new BaseTableInfo();
				result.baseTables.add(baseTableInfo);
				baseTableInfo.baseTableName = baseTableName;
				baseTableNameToBaseTableInfo.put(baseTableName, baseTableInfo);
				baseTableInfo.filename = baseFileStripped;
				baseTableInfo.isExternal = ! filename.equals(baseTableInfo.filename);
			}
			
			toInfo.baseTable = baseTableInfo;
			result.tableOccurrenceInfos.add(toInfo);

			tableOccurrenceNameToBaseTableInfo.put(toInfo.name, baseTableInfo);

			baseTableInfo.tableOccurrenceNames.add(toInfo.name);
		}

		String[] fieldInfos = fieldInfoString.replace("\r\n", "\r").replace("\n", "\r").split("\r");
		for (String fieldInfoRow : fieldInfos) {
			FieldInfo fieldInfo = new FieldInfo();

			// Columns are occurrence name, field name, data type, id, field type and mod count.
			// Fields of unknown occurrences are dropped.
			StringTokenizer st = new StringTokenizer(fieldInfoRow, ",");
			String toName = st.nextToken();
			fieldInfo.name = st.nextToken();
			fieldInfo.dataType = st.nextToken();
			fieldInfo.id = Long.valueOf(st.nextToken());
			fieldInfo.fieldType = st.nextToken();
			fieldInfo.modCount = Integer.valueOf(st.nextToken());
			
			BaseTableInfo baseTableInfo = tableOccurrenceNameToBaseTableInfo.get(toName);
			// only put the field on the first TO for the associated base table. otherwise we'll end up with all the fields multiplied by the number of TOs
			if (baseTableInfo != null && baseTableInfo.tableOccurrenceNames.get(0).equals(toName)) {
				baseTableInfo.fields.add(fieldInfo);
			}
		}
		
		return result;
	}
}
