package com.calnelin.ibsheet.util;

import com.calnelin.ibsheet.IBSheetData;

/**
 * Static helpers for cell typing, A1-style cell references, sheet name numbering and Excel column
 * and row size units.
 */
public class CellUtil {

	//POI 설정과 관련. 아래 값은 고정 사용되며 바꿀경우 문제됨
	private static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;
    /**
     * POI counts row heights in twentieths of a point, hence 20.
     */
    private static final short EXCEL_ROW_HEIGHT_FACTOR = 20;
    private static final int UNIT_OFFSET_LENGTH = 7;
    /**
     * Width units added for the leftover 0 to 6 pixels, about 256/7 per pixel: 3 px adds 109.
     */
    private static final int[] UNIT_OFFSET_MAP = new int[] { 0, 36, 73, 109, 146, 182, 219 };

	/**
	 * Classifies a column by record type first, then by record format, and the first match wins.
	 * Sheet options are applied last.
	 */
	public static CELL_TYPE getType(IBSheetData sheet, String saveName) {
		//init
		String[] number_int = new String[] {"Int", "Integer", "NullInteger", "Seq"};				//숫자 데이터 형식 ( Int, long )
		String[] number_float = new String[] {"Float", "NullFloat"};						//실수 데이터 형식 ( float, double )
		String[] number_any = new String[] {"AutoSum", "AutoAvg"};//숫자 데이터 형식 ( format에 따라 Float 또는 Integer )
		String[] date = new String[] {"Date", "Ymd", "Ym", "Md", "Hms", "Hm", "YmdHms", "YmdHm"};//날짜 데이터 형식 ( date, string )
		String[] text = new String[] {"Text", "Result", "Pass", "Status", "IdNo", "SaupNo", "CardNo", "PostNo", "PhoneNo", "Html", "undefined"};//문자 데이터 형식 ( string, byte[] - blob ) 이것들은 문자로 처리
		String[] image = new String[] {"Image", "Img", "ImageText"};							//이미지 형식
		String[] combo = new String[] {"Combo", "ComboEdit"};						//콤보 형식
		String[] not_type = new String[] {"Popup", "PopupEdit"};//입력타입이 input이 아니지만 문자열로 사용할 수 있는 타입
		String[] check = new String[] { "CheckBox", "DummyCheck", "Radio", "RadioCheck", "DelCheck" };			//체크 형식

		//사용할 변수
		CELL_TYPE c = null;
		String type = sheet.getRecordType(saveName);//record type
		String type2 = sheet.getRecordFormat(saveName);//record format
		//타입구분의 핵심
		if(arrContainsIgnoreCase(not_type, type)) {
			// Only two-letter tokens count as date parts here. "yyyy-MM-dd" is DATE, "#,##0" is
			// INT and "#,##0.00" is FLOAT.
			if((type2.indexOf("YY") > -1 || type2.indexOf("MM") > -1 || type2.indexOf("DD") > -1)
					|| (type2.indexOf("yy") > -1 || type2.indexOf("mm") > -1 || type2.indexOf("dd") > -1)
					|| (type2.indexOf("HH") > -1 || type2.indexOf("hh") > -1)
					|| (type2.indexOf("SS") > -1 || type2.indexOf("ss") > -1))
				c = CELL_TYPE.DATE;
			else if(type2.indexOf("#") > -1 || type2.indexOf("0") > -1) {
				if(type2.indexOf(".") > -1) {
					c = CELL_TYPE.FLOAT;
				}else {
					c = CELL_TYPE.INT;
				}
			}else {
				c = CELL_TYPE.TEXT;
			}
		}else if(arrContainsIgnoreCase(number_int, type)) {
			// The numbers-as-text option is checked before any numeric type is returned.
			if(sheet.isNumberTypeToText()) {
				c = CELL_TYPE.TEXT;
			}else {
				c = CELL_TYPE.INT;
			}
		}else if(arrContainsIgnoreCase(number_float, type)) {
			if(sheet.isNumberTypeToText()) {
				c = CELL_TYPE.TEXT;
			}else {
				c = CELL_TYPE.FLOAT;
			}
		}else if(arrContainsIgnoreCase(number_any, type)) {
			if(sheet.isNumberTypeToText()) {
				c = CELL_TYPE.TEXT;
			}else if(type2.contains(".")) {
				c = CELL_TYPE.FLOAT;
			}else {
				c = CELL_TYPE.INT;
			}
		}else if(arrContainsIgnoreCase(date, type)) {
			c = CELL_TYPE.DATE;			//날짜 데이터면서 array date에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(text, type)) {
			c = CELL_TYPE.TEXT;			//문자 데이터면서 array text에 포함되어 있을 경우
			// Text types with a date-like format are promoted, so Text with "yyyy.MM.dd" becomes
			// DATE.
			if((type2.indexOf("YY") > -1 || type2.indexOf("MM") > -1 || type2.indexOf("DD") > -1)
					|| (type2.indexOf("yy") > -1 || type2.indexOf("mm") > -1 || type2.indexOf("dd") > -1)
					|| (type2.indexOf("HH") > -1 || type2.indexOf("hh") > -1)
					|| (type2.indexOf("SS") > -1 || type2.indexOf("ss") > -1))
				c = CELL_TYPE.DATE;
		}else if(arrContainsIgnoreCase(image, type)) {
			c = CELL_TYPE.IMAGE;			//이미지 데이터면서 array image에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(combo, type)) {
			c = CELL_TYPE.COMBO;		//콤보 데이터면서 array combo에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(check, type)) {
			c = CELL_TYPE.CHECK;			//체크 데이터면서 array check에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(number_int, type2)) {
			if(sheet.isNumberTypeToText()) {
				c = CELL_TYPE.TEXT;
			}else {
				c = CELL_TYPE.INT;
			}
		}else if(arrContainsIgnoreCase(number_float, type2)) {
			if(sheet.isNumberTypeToText()) {
				c = CELL_TYPE.TEXT;
			}else {
				c = CELL_TYPE.FLOAT;
			}
		}else if(arrContainsIgnoreCase(date, type2)) {
			c = CELL_TYPE.DATE;
		}else if(arrContainsIgnoreCase(text, type2)) {
			c = CELL_TYPE.TEXT;				//format이 array text에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(combo, type2)) {
			c = CELL_TYPE.COMBO;			//콤보 데이터면서 array combo에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(image, type2)) {
			c = CELL_TYPE.IMAGE;			//이미지 데이터면서 array image에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(check, type2)) {
			c = CELL_TYPE.CHECK;			//체크 데이터면서 array check에 포함되어 있을 경우
		}else {
			c = CELL_TYPE.OTHER;			//형식을 모르는 데이터
		}

		//sheet 옵션에 의한 재설정.
		if(sheet.isAllTypeToText() && c != CELL_TYPE.IMAGE) {
			c = CELL_TYPE.TEXT;
		}
		if(c == CELL_TYPE.TEXT && sheet.isTextToGeneral()) {
			c = CELL_TYPE.GENERAL;
		}
		return c;
	}

	/**
	 * Same classification without sheet options. Date detection here reacts to single letters, so
	 * any format containing, for example, "s" or "D" is DATE.
	 */
	public static CELL_TYPE getType(String recordType, String recordFormat) {
		//init
		String[] number_int = new String[] {"Int", "Integer", "NullInteger", "Seq"};				//숫자 데이터 형식 ( Int, long )
		String[] number_float = new String[] {"Float", "NullFloat"};						//실수 데이터 형식 ( float, double )
		String[] number_any = new String[] {"AutoSum", "AutoAvg"};//숫자 데이터 형식 ( format에 따라 Float 또는 Integer )
		String[] date = new String[] {"Date", "Ymd", "Ym", "Md", "Hms", "Hm", "YmdHms", "YmdHm"};//날짜 데이터 형식 ( date, string )
		String[] text = new String[] {"Text", "Result", "Pass", "Status", "IdNo", "SaupNo", "CardNo", "PostNo", "PhoneNo", "Html", "undefined"};//문자 데이터 형식 ( string, byte[] - blob ) 이것들은 문자로 처리
		String[] image = new String[] {"Image", "Img", "ImageText"};							//이미지 형식
		String[] combo = new String[] {"Combo", "ComboEdit"};						//콤보 형식
		String[] not_type = new String[] {"Popup", "PopupEdit"};//입력타입이 input이 아니지만 문자열로 사용할 수 있는 타입
		String[] check = new String[] { "CheckBox", "DummyCheck", "Radio", "RadioCheck", "DelCheck" };			//체크 형식

		//사용할 변수
		CELL_TYPE c = null;
		String type = recordType;//record type
		String type2 = recordFormat;//record format
		//타입구분의 핵심
		if(arrContainsIgnoreCase(not_type, type)) {
			if((type2.indexOf("Y") > -1 || type2.indexOf("M") > -1 || type2.indexOf("D") > -1)
					|| (type2.indexOf("y") > -1 || type2.indexOf("m") > -1 || type2.indexOf("d") > -1)
					|| (type2.indexOf("H") > -1 || type2.indexOf("h") > -1)
					|| (type2.indexOf("S") > -1 || type2.indexOf("s") > -1))
				c = CELL_TYPE.DATE;
			else if(type2.indexOf("#") > -1 || type2.indexOf("0") > -1) {
				if(type2.indexOf(".") > -1) {
					c = CELL_TYPE.FLOAT;
				}else {
					c = CELL_TYPE.INT;
				}
			}else {
				c = CELL_TYPE.TEXT;
			}
		}else if(arrContainsIgnoreCase(number_int, type)) {
			c = CELL_TYPE.INT;
		}else if(arrContainsIgnoreCase(number_float, type)) {
			c = CELL_TYPE.FLOAT;
		}else if(arrContainsIgnoreCase(number_any, type)) {
			if(type2.contains(".")) {
				c = CELL_TYPE.FLOAT;
			}else {
				c = CELL_TYPE.INT;
			}
		}else if(arrContainsIgnoreCase(date, type)) {
			c = CELL_TYPE.DATE;			//날짜 데이터면서 array date에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(text, type)) {
			c = CELL_TYPE.TEXT;			//문자 데이터면서 array text에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(image, type)) {
			c = CELL_TYPE.IMAGE;			//이미지 데이터면서 array image에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(combo, type)) {
			c = CELL_TYPE.COMBO;		//콤보 데이터면서 array combo에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(check, type)) {
			c = CELL_TYPE.CHECK;			//체크 데이터면서 array check에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(number_int, type2)) {
			c = CELL_TYPE.INT;
		}else if(arrContainsIgnoreCase(number_float, type2)) {
			c = CELL_TYPE.FLOAT;
		}else if(arrContainsIgnoreCase(date, type2)) {
			c = CELL_TYPE.DATE;
		}else if(arrContainsIgnoreCase(text, type2)) {
			c = CELL_TYPE.TEXT;				//format이 array text에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(combo, type2)) {
			c = CELL_TYPE.COMBO;			//콤보 데이터면서 array combo에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(image, type2)) {
			c = CELL_TYPE.IMAGE;			//이미지 데이터면서 array image에 포함되어 있을 경우
		}else if(arrContainsIgnoreCase(check, type2)) {
			c = CELL_TYPE.CHECK;			//체크 데이터면서 array check에 포함되어 있을 경우
		}else {
			c = CELL_TYPE.OTHER;			//형식을 모르는 데이터
		}
		return c;
	}

	/**
	 * Increments a trailing "(n)": "Sheet(2)" gives "Sheet(3)", "Sheet" gives "Sheet(1)" and
	 * "Sheet(a)" gives "Sheet(a)(1)". Text after the closing ")" is dropped, so "A(2)x" gives
	 * "A(3)".
	 */
	public static String getNextSheetName(String sheetName) {
		if(sheetName.indexOf("(") > -1 && sheetName.indexOf(")") > sheetName.indexOf("(")) {
			try {
				String nSheetName = sheetName.substring(0, sheetName.lastIndexOf("("));
				String idx = sheetName.substring(sheetName.lastIndexOf("(") + 1);
				idx = idx.split("\\)")[0];
				return nSheetName + "(" + (Integer.parseInt(idx) + 1) + ")";
			}catch (Exception ex) {
				//마지막 인덱스가 숫자가 아닌것임.
				//이 경우 (1)만 붙혀준다.
				return sheetName + "(1)";
			}
		}else {
			//뒤에 인덱스가 없으면 (1)만 붙혀주면 됨
			return sheetName + "(1)";
		}
	}

	/**
	 * Turns a zero-based index into column letters: 0 is "A", 25 is "Z", 26 is "AA" and 52 is
	 * "BA". The result has at most two characters, so only 0 to 701 give letters; 702 gives "[A".
	 */
	public static String getCidx(int colIdx) {
		int t = colIdx + 65;
		if (t <= 90) {
			char x = (char)t;
			return String.valueOf(x);
		} 
		// The first letter comes from the quotient minus one: 27 gives 0 and 1, so "AB".
		int a = colIdx / 26 - 1 + 65;
		int b = colIdx % 26 + 65;
		
		char[] x = { (char)a, (char)b }; 
		return String.valueOf(x);
	}

	/**
	 * Converts a zero-based row index to the one-based row number shown in Excel.
	 */
	public static String getRidx(int rowIdx) {
		return String.valueOf(rowIdx + 1);
	}

	public static String getCellNum(int rowIdx, int colIdx) {
		return getCidx(colIdx) + getRidx(rowIdx);
	}

	/**
	 * Reverses getCidx by linear search over 0 to 1999. The match is case-sensitive, so "a" gives
	 * -1, as does anything not found.
	 */
	public static int getCellNum(String colIdx) {
		for (int i = 0; i < 2000; i++) {
			if (colIdx.equals(getCidx(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * "12" gives 11. Empty or non-numeric text gives -1.
	 */
	public static int getRowNum(String rowIdx) {
		try {
			return Integer.parseInt(rowIdx) - 1;
		}catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Splits a reference into zero-based {row, column}: "B12" gives {11, 1}, and "$B$12" gives the
	 * same because other characters are skipped. Letters and digits are collected wherever they
	 * appear.
	 */
	public static int[] getCellRange(String arr) {
		String r = "";
		String c = "";
		//ASCII 코드 범위를 이용하기 (영문자는 열, 숫자는 행, 그 외 문자는 무시)
		for (int i = 0; i < arr.length(); i++) {
			char ch = arr.charAt(i);
			// 참고.. a-z ==> 97~122 / A-Z ==> 65~90 숫자 0~9 ==> 48~>57
			if(ch >= 97 && ch <= 122) {
				c += ch;
			}else if(ch >= 65 && ch <= 90) {
				c += ch;
			}else if(ch >= 48 && ch <= 57) {
				r += ch;
			}
		}
		return new int[] { getRowNum(r), getCellNum(c) };
	}

	/**
	 * The match is case-sensitive, and a null value gives false.
	 */
	public static boolean arrContains(String[] arr, String x) {
		if(x == null)
			return false;
		for (String item : arr) {
			if(x.equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty input never matches, so a blank type falls through to the next list.
	 */
	public static boolean arrContainsIgnoreCase(String[] arr, String x) {
		if(x == null || "".equals(x))
			return false;
		for (String item : arr) {
			if(x.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Seven pixels make 256 width units, so 10 px is 256 * 1 + 109 = 365. From 896 px on, the
	 * short result wraps negative.
	 */
	public static short pixel2WidthUnits(int pxs) {
        short widthUnits = (short) (EXCEL_COLUMN_WIDTH_FACTOR * (pxs / UNIT_OFFSET_LENGTH));
        widthUnits += UNIT_OFFSET_MAP[(pxs % UNIT_OFFSET_LENGTH)];
        return widthUnits;
    }

    /**
     * This is not an exact inverse of pixel2WidthUnits: 365 units give 7 + floor(109 / 36.57) = 9
     * px.
     */
    public static int widthUnits2Pixel(short widthUnits) {
        int pixels = (widthUnits / EXCEL_COLUMN_WIDTH_FACTOR) * UNIT_OFFSET_LENGTH;
        int offsetWidthUnits = widthUnits % EXCEL_COLUMN_WIDTH_FACTOR;
        pixels += Math.floor(offsetWidthUnits / ((float) EXCEL_COLUMN_WIDTH_FACTOR / UNIT_OFFSET_LENGTH));
        return pixels;
    }

    /**
     * 300 units give 15, and 310 units give 15 + floor(10 / 2.857) = 18.
     */
    public static int heightUnits2Pixel(short heightUnits) {
        int pixels = (heightUnits / EXCEL_ROW_HEIGHT_FACTOR);
        int offsetWidthUnits = heightUnits % EXCEL_ROW_HEIGHT_FACTOR;
        pixels += Math.floor(offsetWidthUnits / ((float) EXCEL_ROW_HEIGHT_FACTOR / UNIT_OFFSET_LENGTH));
        return pixels;
    }
}
