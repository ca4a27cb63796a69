package com.calnelin.ibsheet.util;

/**
 * Shared delimiters, row caps and resource names for the sheet data format and the editor.
 */
public class Config {

	// =============================================
	public static final String DELIM_PARAM = "\\|";					// 파라미터 구분자
	// =============================================
	public static final String TREE_CHAR = "…";						// 트리의 자식함수(sub total 이후를 지칭함)
	// =============================================
	public static final String DELIM_TITLE = (char)2 + "";			// 각 sheet마다 서식 구분자( ASCII : 2 )
	public static final String DELIM_SHEET = (char)3 + "";			// 이 글자 이후로 데이터를 가져오면 됨.( ASCII : 3 )
	public static final String DELIM_HEADER = (char)4 + "";			// header의 이 글자 이후로 데이터를 가져오면 됨.( ASCII : 4 )
	public static final String DELIM_ROW = (char)5 + "";			// row구분자( ASCII : 5 )
	public static final String DELIM_CELL_DATA = (char)6 + "";		// cell의 구분자인 이 글자 이후로 데이터를 가져오면 됨.( ASCII : 6 )
	/**
	 * The cell separator is DEL (127), outside the 1 to 6 range used by the other delimiters.
	 */
	public static final String DELIM_CELL = (char)127 + "";			// 각 data구분
	public static final String SIGN_TREE_LEVEL = (char)1 + "";		// if해당글자가 있다면 tree를 0,0,0,1와 같이 적어줘야 함( ASCII : 1 )
	/**
	 * Uses the same character 3 as DELIM_SHEET, so the character alone cannot tell them apart.
	 */
	public static final String DELIM_LOAD_RESPONSE = (char)3 + "";	// 이 글자 이후로 데이터를 가져오면 됨.( ASCII : 3 )
	public static final int MAX_ROW_LIMIT_XLS = 65535;				// xls 최대 제한길이
	public static final int MAX_ROW_LIMIT_XLSX = 1000000;			// xlsx 최대 제한길이
	// =============================================
	// editor 모드
	// =============================================
	public final static String ROOT_ELEMENT = "Config";			/* editor에서 사용할 HeadConfig RootElement */
	public final static String PROPERTY_PATH = "properties";	/* editor에서 사용할 ResourceConfig Root */
	public final static String TEMP_PATH = "ib_tmp";			/* editor에서 사용할 Tempdir Name */
	/**
	 * Both resource paths end with "/", so a file name can be appended directly.
	 */
	public final static String XLSX_RESOURCE = "xlsx_resource/";/* ib.xlsx를 저장하기 위한 resource path */
	public final static String FONT_RESOURCE = "static_resource/";/* tff가 포함된 font resource path(외부리소스의 ttf폰트를 사용하고 싶을 때) */
	// =============================================
	// xml parsing 관련
	// =============================================
	public final static String startTag1 = "<";
	/**
	 * Joined around a tag name: startTag1 + name + startTag2 gives "<name>", and closingTag1 +
	 * name + closingTag2 gives "</name>".
	 */
	public final static String startTag2 = ">";
	public final static String closingTag1 = "</";
	public final static String closingTag2 = ">";
}
