/*
 * Maps the built-in number format ids that an .xlsx style can reference without defining them to
 * their format code strings. getBuiltInFmt fills a static table on its first call and afterwards
 * only looks ids up in it. Any id the table does not hold returns null, so callers must handle
 * that case.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import java.util.HashMap;
import java.util.Map;

public class NumFmts {

	public static String getBuiltInFmt(int idx) {
		// Keys are decimal strings, so the int argument is turned into a string with
		// String.valueOf before each lookup.
		if (fmtMap == null) {
			fmtMap = new HashMap<String, String>();
			fmtMap.put("0", "General");
	        fmtMap.put("1", "0");
	        fmtMap.put("2", "0.00");
	        fmtMap.put("3", "#,##0");
	        fmtMap.put("4", "#,##0.00");
	        fmtMap.put("9", "0%");
	        fmtMap.put("10", "0.00%");
	        fmtMap.put("11", "0.00E+00");
	        fmtMap.put("12", "# ?/?");
	        fmtMap.put("13", "# ??/??");
	        fmtMap.put("14", "mm-dd-yy");
	        fmtMap.put("15", "d-mmm-yy");
	        fmtMap.put("16", "d-mmm");
	        fmtMap.put("17", "mmm-yy");
	        fmtMap.put("18", "h:mm AM/PM");
	        fmtMap.put("19", "h:mm:ss AM/PM");
	        fmtMap.put("20", "h:mm");
	        fmtMap.put("21", "h:mm:ss");
	        fmtMap.put("22", "m/d/yy h:mm");
	        fmtMap.put("27", "yyyy\"年\" mm\"月\" dd\"日\"");
	        fmtMap.put("28", "mm-dd");
	        fmtMap.put("29", "mm-dd");
	        fmtMap.put("30", "mm-dd-yy");
	        fmtMap.put("31", "yyyy\"년\" mm\"월\" dd\"일\"");
	        fmtMap.put("32", "h\"시\" mm\"분\"");
	        fmtMap.put("33", "h\"시\" mm\"분\" ss\"초\"");
	        fmtMap.put("34", "yyyy-mm-dd");
	        fmtMap.put("35", "yyyy-mm-dd");
	        fmtMap.put("36", "yyyy\"年\" mm\"月\" dd\"日\"");
	        fmtMap.put("37", "#,##0");
	        fmtMap.put("38", "#,##0");
	        fmtMap.put("39", "#,##0.00");
	        fmtMap.put("40", "#,##0.00");
	        fmtMap.put("45", "mm:ss");
	        fmtMap.put("46", "[h]:mm:ss");
	        fmtMap.put("47", "mmss.0");
	        fmtMap.put("48", "##0.0E+0");
	        fmtMap.put("49", "@");
	        fmtMap.put("50", "yyyy\"年\" mm\"月\" dd\"日\"");
	        fmtMap.put("51", "mm-dd");
	        fmtMap.put("52", "yyyy-mm-dd");
	        fmtMap.put("53", "yyyy-mm-dd");
	        fmtMap.put("54", "mm-dd");
	        fmtMap.put("55", "yyyy-mm-dd");
	        fmtMap.put("56", "yyyy-mm-dd");
	        fmtMap.put("57", "yyyy\"年\" mm\"月\" dd\"日\"");
	        fmtMap.put("58", "mm-dd");
	        fmtMap.put("59", "t0");
	        fmtMap.put("60", "t0.00");
	        fmtMap.put("61", "t#,##0");
	        fmtMap.put("62", "t#,##0.00");
	        fmtMap.put("67", "t0%");
	        fmtMap.put("68", "t0.00%");
	        fmtMap.put("69", "t# ?/?");
	        fmtMap.put("70", "t# ??/??");
	        fmtMap.put("81", "d/m/bb");
		}
		
		// Ids missing from the table, such as 5 to 8, 23 to 26, 41 to 44 or any negative value,
		// return null; e.g. getBuiltInFmt(14) returns "mm-dd-yy" and getBuiltInFmt(5) returns
		// null.
		if (fmtMap.containsKey(String.valueOf(idx)))
			return fmtMap.get(String.valueOf(idx));
		return null;
	}
	
	/**
	 * Stays null until getBuiltInFmt first runs.
	 */
	private static Map<String, String> fmtMap = null;
}
