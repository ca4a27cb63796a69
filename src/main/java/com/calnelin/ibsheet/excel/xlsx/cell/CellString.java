package com.calnelin.ibsheet.excel.xlsx.cell;

import com.calnelin.ibsheet.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the shared string table of an xlsx package (xl/sharedStrings.xml). Equal strings share
 * one index, like the value keys of CellStyle. The part is always written, so an empty table is
 * still a valid part with count 0.
 */
public class CellString {

	private String 					uid;
	private Map<String, Integer> 	stringMap;
	private List<String> 			stringList;
	/** Every reference made through addString, duplicates included. */
	private int 					count = 0;

	public CellString(String uid) {
		this.uid = uid;
		this.stringMap 	= new HashMap<>();
		this.stringList = new ArrayList<>();
	}

	/**
	 * Returns the 0-based index of the string in the table, adding it when it is new. A cell of
	 * type "s" writes this index as its value.
	 */
	public int addString(String str) {
		// Counted before the lookup, so a repeated string raises count but not uniqueCount.
		count++;
		if (this.stringMap.containsKey(str)) {
			return this.stringMap.get(str);
		}
		// The index is the position in stringList, which is also the order the entries are
		// written, so the list must never be reordered.
		int id = this.stringList.size();
		this.stringMap.put(str, id);
		this.stringList.add(str);
		return id;
	}

	/**
	 * Example: adding "a", "b", "a" writes count="3" uniqueCount="2".
	 */
	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		sb.append("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\"");
		sb.append(this.count);
		sb.append("\" uniqueCount=\"");
		sb.append(this.stringList.size());
		sb.append("\">");
		for (String x : this.stringList) {
			// Leading or trailing blanks are dropped by Excel unless the space is preserved.
			if (x != null && x.length() > 0 && (Character.isWhitespace(x.charAt(0)) || Character.isWhitespace(x.charAt(x.length() - 1)))) {
				sb.append("<si><t xml:space=\"preserve\">");
			} else {
				sb.append("<si><t>");
			}
			sb.append(CommonUtil.getXmlStr(x));
			sb.append("</t></si>");
		}
		sb.append("</sst>");
		return sb;
	}
}
