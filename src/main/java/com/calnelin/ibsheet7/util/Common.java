package com.calnelin.ibsheet7.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;
import com.calnelin.ibsheet7.ibchart.util.ChartCommon;
import com.calnelin.ibsheet7.ibsheet.excel.ExcelPrintSetup;

/**
 * <p>ibsheet7 서버모듈 공통 기능</p>
 * IBSheet 패킷 해석(다운로드/업로드 시트 정보), 엑셀 셀 작성, 업로드 처리에 쓰는 도구 모음.
 * 001의 CommonUtil과 같은 기능은 CommonUtil을 호출한다.
 */
public class Common {

	/** xls 팔레트에 새 색상을 등록할 다음 index */
	private short lastColorIndex = 55;

	private static final Random random = new Random();

	public Common() {
	}

	/** 다운로드 시트 한 장의 정보 (setDownSheetInfo로 채운다) */
	public class DownSheetInfo {
		public String downloadTokenValue = "";
		public String downloadFileName = "";
		/** "xls" 또는 "xlsx" */
		public String ExcelFormat = "xlsx";
		public String extendParam = "";
		public String workbookPassword = "";
		public String sheetName = "";
		/** 타이틀 행들 ("\u0005" + 행) */
		public String titleText = "";
		public int titleRowCnt = 0;
		public String titleAlign = "";
		public int headerRows = 0;
		public String[] rowHeight = new String[0];
		public String[] colWidth = new String[0];
		/** [recordRow][col] */
		public String[][] colType;
		public String[][] colFormat;
		public String[][] colAlign;
		public String[][] colOrgFormat;
		public String[][] colDatePattern;
		public String[][] colSaveName;
		/** [recordRow][col] CELL_TYPE 순번 */
		public int[][] cellType;
		/** [recordRow][col] 날짜 컬럼의 형식 (날짜 컬럼이 아니면 null) */
		public SimpleDateFormat[][] colDateFormat;
		/** 자동 너비를 위한 컬럼별 최대 글자 길이 */
		public int[] cellMaxLen;
		public String[] cellMaxStr;
		public boolean AppendPrevSheet = false;
		public int sheetDesign = 0;
		public short excelFontSize = 0;
		public short sheetFontSize = 0;
		public String sheetFontName = "";
		public boolean headerFontBold = false;
		public boolean comboValidation = false;
		public String downCombo = "";
		/** [recordRow][col][item] */
		public String[][][] comboCode;
		public String[][][] comboText;
		public String[] sumRow = new String[0];
		public String[] subSumRow = new String[0];
		public String[] cumulateRow = new String[0];
		/** 서식파일 경로 ("" 이면 사용 안함) */
		public String tempFile = "";
		public int startRow = 0;
		public int startCol = 0;
		public int sheetNo = 0;
		/** 추가로 병합할 영역 "r1,c1,r2,c2 ..." (행은 엑셀 행, 열은 startCol 기준) */
		public String merge = "";
		/** 사용자 병합 "row,col,rows,cols ..." */
		public String userMerge = "";
		public int mergeMode = 0;
		public List<TopBottomText> topTexts = null;
		public List<TopBottomText> bottomTexts = null;
		public int topTextLines = 0;
		public int bottomTextLines = 0;
		public ExcelPrintSetup printSetup = null;
		/** 리포트 양식 (null 이면 리포트 아님) */
		public ReportData reportData = null;
		public HSSFPalette hssfPalette = null;

		// setDownSheetInfo 인자 (셀 작성과 이미지에 사용)
		private HashMap<String, Integer> imageList = new HashMap<String, Integer>();
		private String treeChar = "…";
		private String webRoot = "";
		private String webServerDomain = "";
		private boolean allowRemoteImg = false;
		private int imageProcessType = -1;
		private String fontName = "";
		private short fontSize = 11;
		private String headerFontColor = "";
		private String headerBgColor = "";
		private boolean wordWrap = false;
		/** 패킷의 Merge (그리드 행 기준), setMergeCell에서 한번 적용 */
		private String sheetMerge = "";

		public DownSheetInfo() {
		}
	}

	/** 리포트 양식 정보 */
	public class ReportData {
		/** 데이터 시작 행 (1부터, "" 이면 지정 안됨) */
		public String StartRow = "";

		public ReportData() {
		}
	}

	/** 상단/하단 문구 한 줄 */
	public class TopBottomText {
		public String Text = "";
		/** left, center, right (그 외는 양쪽맞춤) */
		public String Align = "";
		public String FontName = "";
		public short FontSize = 10;
		/** 행 높이(포인트), -1 이면 기본값 */
		public float Height = -1;
		public boolean Border = false;
		public boolean FontBold = false;
		public boolean FontUnder = false;
		public Color FontColorRGB = null;
		public Color BackColorRGB = null;

		public TopBottomText() {
		}
	}

	/** 시트 한 장에서 쓰는 셀 스타일 캐시 */
	public class SheetStyle {
		private HashMap<String, CellStyle> styles = new HashMap<String, CellStyle>();
		private Font font;
		private Font headerFont;
		private boolean wordWrap;

		public SheetStyle() {
		}
	}

	/** 업로드 시트 한 장의 정보 (setLoadSheetInfo로 채운다) */
	public class LoadSheetInfo {
		public String ColumnTag = "";
		public String filePath = "";
		public String SheetID = "";
		public String IBSheetID = "";
		public String Append = "";
		public String SearchMode = "";
		public String ExtendParam = "";
		public String ServerFile = "";
		/** headermatch, headerskip, noheader (소문자) */
		public String Mode = "headermatch";
		public int headerRows = 0;
		public int MaxCols = 0;
		/** [headerRow][col] */
		public String[][] HeaderText;
		/** [recordRow][col] */
		public String[][] UserSaveName;
		public String[][] SaveName;
		public String[][] RecordType;
		public String[][] RecordFormat;
		public String[][] DatePattern;
		/** I: 정수, C: 체크, F: 실수, D: 날짜, S: 그 외 */
		public String[][] RecordTypeKind;
		public SimpleDateFormat[][] dateFormat;
		/** 그리드 컬럼별 엑셀 열 (-1 이면 없음) */
		public int[] ColOrder;
		public boolean[] UsedCol;
		public String[] ColumnMapping = new String[0];
		public boolean isColumnMapping = false;
		public String StatusCol = "";
		public int StatusColIndex = -1;
		/** 1부터 */
		public int StartRow = 1;
		public int StartCol = 1;
		/** 0 이면 끝까지 */
		public int EndRow = 0;
		public String WorkSheetName = "";
		/** 0 이면 모든 시트, 그 외는 1부터 */
		public int WorkSheetNo = 0;
		public int Merge = 0;
		public int UseJsonAttribute = 0;
		public int UseDOM = 0;
		public boolean SkipEmptyRow = true;
		public int bUnMatchColHidden = 0;
		public int LoadRowCount = 0;
		public String Deli = "";
		public String Encoding = "";

		public LoadSheetInfo() {
		}
	}

	/*=========================================================
	 * 공통
	 *=========================================================*/

	/**
	 * <p>header에서 key 속성값을 반환합니다. 없으면 ""</p>
	 */
	public String getPropValue(String header, String key) {
		return IBPacketParser.getPropValue(header, key);
	}

	/**
	 * <p>문자열 치환 (정규식 아님, src가 null이면 null)</p>
	 */
	public String replace(String src, String from, String to) {
		return CommonUtil.replace(src, from, to);
	}

	/**
	 * <p>요청에서 key로 전송된 데이터를 읽습니다. (여러번 호출 가능, 없으면 "")</p>
	 */
	public String getData(HttpServletRequest req, String encoding, String key) throws Exception {
		String data = CommonUtil.getRequestData(req, encoding, null, key);
		return data == null ? "" : data;
	}

	/**
	 * <p>User-Agent로 브라우저를 구합니다. (Opera 이면 "Opera")</p>
	 */
	public String getBrowser(HttpServletRequest req) {
		return CommonUtil.getBrowser(req);
	}

	/**
	 * <p>다운로드 파일명을 브라우저에 맞게 인코딩합니다. (CommonUtil.getEncodedFilename과 같은 방식)</p>
	 * @param fileName 파일명
	 * @param browser getBrowser의 결과
	 */
	public String getEncodedFilename(String fileName, String browser) throws Exception {
		return CommonUtil.getEncodedFilename(fileName, browser);
	}

	/**
	 * <p>from 위치부터 pattern을 찾아 일치한 끝의 다음 위치를 반환합니다. 없으면 -1</p>
	 */
	public int getPos(int from, byte[] data, byte[] pattern) {
		return CommonUtil.getPos(from, data, pattern);
	}

	/**
	 * <p>파일을 삭제합니다. ("" 또는 없는 파일은 무시)</p>
	 */
	public void mDeleteFile(String path) throws Exception {
		if (path == null) return;
		new ChartCommon().mDeleteFile(path);
	}

	/**
	 * <p>0 이상 bound 미만의 난수</p>
	 */
	public static int getRandomValue(int bound) {
		return random.nextInt(bound);
	}

	/**
	 * <p>임시파일명에 쓸 고유 ID</p>
	 */
	public static String getUniqueId() {
		return ChartCommon.getUniqueId();
	}

	/**
	 * <p>cm를 inch로 변환합니다. (2.54cm = 1inch)</p>
	 */
	public static double cmToInch(double cm) {
		return CommonUtil.cmToInch(cm);
	}

	/**
	 * <p>SXSSFWorkbook의 시트별 임시파일을 삭제합니다.</p>
	 */
	public static void deleteSXSSFTempFiles(SXSSFWorkbook wb) throws Exception {
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			SXSSFSheet sheet = wb.getSheetAt(i);
			Object writer = getPrivateAttribute(sheet, "_writer");
			File f = (File) getPrivateAttribute(writer, "_fd");
			if (f != null) f.delete();
		}
	}

	private static Object getPrivateAttribute(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * <p>전화번호 형식(-)으로 변환합니다. 예) 0212345678 → 02-1234-5678</p>
	 */
	public static String getPhoneNo(String v) {
		if (v == null) return v;
		String n = v.replaceAll("[^0-9]", "");
		int len = n.length();
		if (len == 8) {
			return n.substring(0, 4) + "-" + n.substring(4);
		}
		if (len < 9 || len > 11) {
			return v;
		}
		int area = n.startsWith("02") ? 2 : 3;
		return n.substring(0, area) + "-" + n.substring(area, len - 4) + "-" + n.substring(len - 4);
	}

	/**
	 * <p>"#" 자리에 값의 글자를 차례로 넣어 형식을 적용합니다. 예) ("1234567890", "###-##-#####") → 123-45-67890</p>
	 */
	public static String getStr(String v, String fmt) {
		if (v == null || "".equals(v) || fmt == null) return v;
		StringBuilder sb = new StringBuilder();
		int p = 0;
		for (int i = 0; i < fmt.length() && p < v.length(); i++) {
			char c = fmt.charAt(i);
			if (c == '#') {
				sb.append(v.charAt(p++));
			} else {
				sb.append(c);
			}
		}
		sb.append(v.substring(p));
		return sb.toString();
	}

	/**
	 * <p>디버그 출력 여부 (IBLog.nLogLevel을 5 또는 0으로 설정, JVM 전체에 적용)</p>
	 */
	public void SetDebug(boolean on) {
		IBLog.nLogLevel = on ? 5 : 0;
	}

	/**
	 * <p>홑따옴표 자바스크립트 문자열 안의 JSON 값으로 쓸 수 있게 변환합니다. (null 이면 "")</p>
	 */
	public String jsonReplace(String v) {
		if (v == null) return "";
		return v.replace("\\", "\\\\\\\\").replace("\r", "\\\\r").replace("\n", "\\\\n")
				.replace("\"", "\\\\\"").replace("'", "\\'");
	}

	/**
	 * <p>날짜를 그리드의 DatePattern(YmdFormat 등)에 맞는 문자열로 변환합니다.</p>
	 */
	public String getDateString(Date d, String datePattern) throws Exception {
		return getDateFormat(datePattern).format(d);
	}

	/**
	 * 그리드 날짜 형식명의 데이터 형식 (그 외의 값은 그대로 SimpleDateFormat 패턴으로 사용)
	 */
	private SimpleDateFormat getDateFormat(String pattern) {
		String p;
		if ("YmdHmsFormat".equals(pattern)) p = "yyyyMMddHHmmss";
		else if ("YmdHmFormat".equals(pattern)) p = "yyyyMMddHHmm";
		else if ("YmdFormat".equals(pattern)) p = "yyyyMMdd";
		else if ("YmFormat".equals(pattern)) p = "yyyyMM";
		else if ("MdFormat".equals(pattern)) p = "MMdd";
		else if ("HmsFormat".equals(pattern)) p = "HHmmss";
		else if ("HmFormat".equals(pattern)) p = "HHmm";
		else if (pattern == null || "".equals(pattern)) p = "yyyyMMdd";
		else p = pattern;
		return new SimpleDateFormat(p);
	}

	/**
	 * <p>컬럼 설정을 "^"(행), "|"(열)로 나누어 [rows][cols]로 만듭니다. 모자란 행은 마지막 행을, 모자란 열은 ""을 쓴다.</p>
	 */
	public String[][] setColInfo(String info, int rows, int cols) throws Exception {
		String[] r = (info == null ? "" : info).split("\\^", -1);
		String[][] ret = new String[rows][cols];
		for (int i = 0; i < rows; i++) {
			String[] c = r[Math.min(i, r.length - 1)].split("\\|", -1);
			for (int j = 0; j < cols; j++) {
				ret[i][j] = j < c.length ? c[j] : "";
			}
		}
		return ret;
	}

	private int getInt(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private boolean getBool(String v) {
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	/*=========================================================
	 * 업로드 (LoadExcel, LoadText)
	 *=========================================================*/

	/**
	 * <p>업로드 시트 정보 중 key의 값을 반환합니다.</p>
	 */
	public String GetExcelParam(String columnTag, String key) throws Exception {
		return getPropValue(columnTag, key);
	}

	/**
	 * <p>ExtendParam("k=v&amp;k=v")의 각 값을 요청 속성으로 설정합니다.</p>
	 */
	public void SetPropValue(String extendParam, HttpServletRequest req) throws Exception {
		if (extendParam == null || "".equals(extendParam)) return;
		for (String p : extendParam.split("&")) {
			String[] kv = p.split("=");
			req.setAttribute(kv[0], kv.length > 1 ? kv[1] : "");
		}
	}

	/**
	 * <p>업로드 전체 정보를 설정합니다. (업로드 파일 저장 전이므로 filePath는 "" 일 수 있다)</p>
	 */
	public void setGlobalLoadSheetInfo(LoadSheetInfo d, String columnTag, String filePath) throws Exception {
		setLoadSheetInfo(d, columnTag, filePath);
	}

	/**
	 * <p>업로드 시트 한 장의 정보를 columnTag에서 읽어 d의 모든 항목을 새로 설정합니다.</p>
	 */
	public void setLoadSheetInfo(LoadSheetInfo d, String columnTag, String filePath) throws Exception {
		d.ColumnTag = columnTag;
		d.filePath = filePath;
		d.SheetID = getPropValue(columnTag, "SheetID");
		d.IBSheetID = getPropValue(columnTag, "IBSheetID");
		if ("".equals(d.IBSheetID)) d.IBSheetID = d.SheetID;
		d.Append = getPropValue(columnTag, "Append");
		d.SearchMode = getPropValue(columnTag, "SearchMode");
		d.ExtendParam = getPropValue(columnTag, "ExtendParam");
		d.ServerFile = getPropValue(columnTag, "ServerFile");
		d.Mode = getPropValue(columnTag, "Mode").toLowerCase();
		if ("".equals(d.Mode)) d.Mode = "headermatch";
		d.headerRows = "noheader".equals(d.Mode) ? 0 : getInt(getPropValue(columnTag, "HeaderRows"), 0);
		d.Deli = getPropValue(columnTag, "Deli");
		d.Encoding = getPropValue(columnTag, "Encoding");

		String saveName = getPropValue(columnTag, "SaveName");
		String userSaveName = getPropValue(columnTag, "UserSaveName");
		if ("".equals(userSaveName)) userSaveName = saveName;
		String recordType = getPropValue(columnTag, "RecordType");
		String headerText = getPropValue(columnTag, "HeaderText");
		d.MaxCols = getInt(getPropValue(columnTag, "MaxCols"), 0);
		if (d.MaxCols <= 0) {
			d.MaxCols = saveName.split("\\^", -1)[0].split("\\|", -1).length;
		}
		int recordRows = recordType.split("\\^", -1).length;
		d.HeaderText = setColInfo(headerText, headerText.split("\\^", -1).length, d.MaxCols);
		d.SaveName = setColInfo(saveName, recordRows, d.MaxCols);
		d.UserSaveName = setColInfo(userSaveName, recordRows, d.MaxCols);
		d.RecordType = setColInfo(recordType, recordRows, d.MaxCols);
		d.RecordFormat = setColInfo(getPropValue(columnTag, "RecordFormat"), recordRows, d.MaxCols);
		d.DatePattern = setColInfo(getPropValue(columnTag, "DatePattern"), recordRows, d.MaxCols);
		d.RecordTypeKind = new String[recordRows][d.MaxCols];
		d.dateFormat = new SimpleDateFormat[recordRows][d.MaxCols];
		for (int r = 0; r < recordRows; r++) {
			for (int c = 0; c < d.MaxCols; c++) {
				CELL_TYPE t = CellUtil.getType(d.RecordType[r][c], d.RecordFormat[r][c]);
				d.RecordTypeKind[r][c] = t == CELL_TYPE.INT ? "I" : t == CELL_TYPE.CHECK ? "C" : t == CELL_TYPE.FLOAT ? "F" : t == CELL_TYPE.DATE ? "D" : "S";
				if (d.DatePattern[r][c].endsWith("Format")) {
					d.dateFormat[r][c] = getDateFormat(d.DatePattern[r][c]);
				}
			}
		}
		d.ColOrder = new int[d.MaxCols];
		for (int c = 0; c < d.MaxCols; c++) {
			d.ColOrder[c] = -1;
		}
		d.UsedCol = new boolean[d.MaxCols];

		String mapping = getPropValue(columnTag, "ColumnMapping");
		d.ColumnMapping = mapping.split("\\|");
		d.isColumnMapping = !"".equals(mapping);
		d.StatusCol = getPropValue(columnTag, "StatusCol");
		d.StatusColIndex = -1;
		for (int c = 0; !"".equals(d.StatusCol) && c < d.MaxCols; c++) {
			if (d.StatusCol.equals(d.SaveName[0][c])) {
				d.StatusColIndex = c;
				break;
			}
		}
		d.StartRow = Math.max(1, getInt(getPropValue(columnTag, "StartRow"), 1));
		d.StartCol = Math.max(1, getInt(getPropValue(columnTag, "StartCol"), 1));
		d.EndRow = Math.max(0, getInt(getPropValue(columnTag, "EndRow"), 0));
		d.WorkSheetName = getPropValue(columnTag, "WorkSheetName");
		d.WorkSheetNo = getInt(getPropValue(columnTag, "WorkSheetNo"), 0);
		d.Merge = getInt(getPropValue(columnTag, "Merge"), 0);
		d.UseJsonAttribute = getInt(getPropValue(columnTag, "UseJsonAttribute"), 0);
		d.UseDOM = getInt(getPropValue(columnTag, "UseDOM"), 0);
		String skip = getPropValue(columnTag, "SkipEmptyRow");
		d.SkipEmptyRow = !("false".equalsIgnoreCase(skip) || "0".equals(skip));
		d.bUnMatchColHidden = 0;
		d.LoadRowCount = 0;
	}

	/**
	 * <p>헤더 매치를 위해 그리드 컬럼 a와 b의 설정을 서로 바꿉니다.</p>
	 */
	public void swap(LoadSheetInfo d, int a, int b) {
		String[][][] all = new String[][][] { d.HeaderText, d.SaveName, d.UserSaveName, d.RecordType, d.RecordFormat, d.DatePattern };
		for (String[][] arr : all) {
			if (arr == null) continue;
			for (String[] row : arr) {
				if (row != null && a < row.length && b < row.length) {
					String t = row[a];
					row[a] = row[b];
					row[b] = t;
				}
			}
		}
	}

	/*=========================================================
	 * 다운로드 시트 정보
	 *=========================================================*/

	/**
	 * <p>워크북 전체 정보(파일명, ExtendParam, WorkbookPassword, 다운로드 토큰)를 설정합니다.</p>
	 */
	public void setGlobalDownSheetInfo(DownSheetInfo d, String header) throws Exception {
		d.extendParam = getPropValue(header, "ExtendParam");
		d.workbookPassword = getPropValue(header, "WorkbookPassword");
		d.downloadTokenValue = getPropValue(header, "downloadTokenValue");
		setFileName(d, getPropValue(header, "FileName"));
	}

	/** 파일명과 엑셀 형식: .xls 이면 xls, 그 외는 xlsx (.xlsx가 없으면 붙인다) */
	private void setFileName(DownSheetInfo d, String fileName) {
		if ("".equals(fileName)) fileName = "Excel.xlsx";
		if (fileName.toLowerCase().endsWith(".xls")) {
			d.ExcelFormat = "xls";
		} else {
			d.ExcelFormat = "xlsx";
			if (!fileName.toLowerCase().endsWith(".xlsx")) fileName += ".xlsx";
		}
		d.downloadFileName = fileName;
	}

	/**
	 * <p>시트 한 장의 헤더를 d에 설정하고, 셀 작성에 쓸 인자를 보관합니다.</p>
	 *
	 * @param imageList 이미지 index 캐시 (워크북 공통)
	 * @param treeChar 트리 단계 표시 문자
	 * @param globalFontSize 0 이면 지정 안됨
	 * @param headerFontColorHex 헤더 글자색 (# 없는 16진수)
	 * @param imageProcessType -1 지정 안됨, 0 태그+문서파일, 1 태그만, 2 문서파일만
	 * @param delimTitle TitleText 행 구분자
	 */
	public void setDownSheetInfo(DownSheetInfo d, String header, int sheetIdx, HashMap<String, Integer> imageList, String treeChar,
			String webRoot, String defaultFontName, short defaultFontSize, String globalFontName, short globalFontSize,
			boolean allowRemoteImg, String webServerDomain, String tempRoot, String headerFontColorHex, String headerBgColorHex,
			boolean headerFontBold, int imageProcessType, String delimTitle) throws Exception {
		setGlobalDownSheetInfo(d, header);
		d.imageList = imageList;
		d.treeChar = treeChar;
		d.webRoot = webRoot;
		d.webServerDomain = webServerDomain;
		d.allowRemoteImg = allowRemoteImg;
		d.imageProcessType = imageProcessType;
		d.headerFontColor = headerFontColorHex;
		d.headerBgColor = headerBgColorHex;
		d.headerFontBold = headerFontBold;

		d.sheetName = getPropValue(header, "SheetName");
		if ("".equals(d.sheetName)) d.sheetName = "Sheet" + (sheetIdx + 1);
		d.headerRows = getInt(getPropValue(header, "HeaderRows"), 0);
		d.rowHeight = getPropValue(header, "RowHeights").split("\\|", -1);
		d.colWidth = getPropValue(header, "ColWidths").split("\\|", -1);
		d.AppendPrevSheet = getBool(getPropValue(header, "AppendPrevSheet"));
		d.wordWrap = getBool(getPropValue(header, "WordWrap"));

		// 타이틀: 한 행씩 "\u0005" + 행
		String title = getPropValue(header, "TitleText");
		d.titleAlign = getPropValue(header, "TitleAlign");
		d.titleText = "";
		d.titleRowCnt = 0;
		if (!"".equals(title)) {
			for (String line : title.split(Pattern.quote(delimTitle), -1)) {
				d.titleText += "\u0005" + line;
				d.titleRowCnt++;
			}
		}

		// 컬럼 설정 [recordRow][col]
		String types = getPropValue(header, "RecordTypes");
		int colLen;
		if ("".equals(types)) {
			String names = getPropValue(header, "SaveNames");
			colLen = ("".equals(names) ? getPropValue(header, "ColWidths") : names).split("\\^", -1)[0].split("\\|", -1).length;
		} else {
			colLen = types.split("\\^", -1)[0].split("\\|", -1).length;
		}
		int rows = types.split("\\^", -1).length;
		d.colType = setColInfo(types, rows, colLen);
		d.colFormat = setColInfo(getPropValue(header, "RecordFormats"), rows, colLen);
		d.colAlign = setColInfo(getPropValue(header, "ColAlign"), rows, colLen);
		d.colOrgFormat = setColInfo(getPropValue(header, "RecordOrgFormats"), rows, colLen);
		d.colDatePattern = setColInfo(getPropValue(header, "DatePattern"), rows, colLen);
		d.colSaveName = setColInfo(getPropValue(header, "SaveNames"), rows, colLen);
		d.cellType = new int[rows][colLen];
		d.colDateFormat = new SimpleDateFormat[rows][colLen];
		d.comboCode = new String[rows][colLen][];
		d.comboText = new String[rows][colLen][];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < colLen; c++) {
				CELL_TYPE t = CellUtil.getType(d.colType[r][c], d.colFormat[r][c]);
				d.cellType[r][c] = t.ordinal();
				if (t == CELL_TYPE.DATE) {
					String f = d.colFormat[r][c];
					d.colDateFormat[r][c] = "".equals(f) ? getDateFormat(d.colDatePattern[r][c]) : new SimpleDateFormat(f);
				}
				// 콤보 목록: <n_IBCC>코드|코드</n_IBCC>, <n_IBCT>텍스트|텍스트</n_IBCT> (n = recordRow * colLen + col)
				String code = getPropValue(header, (r * colLen + c) + "_IBCC");
				String text = getPropValue(header, (r * colLen + c) + "_IBCT");
				if (!"".equals(code)) d.comboCode[r][c] = code.split("\\|");
				if (!"".equals(text)) d.comboText[r][c] = text.split("\\|");
			}
		}
		d.cellMaxLen = new int[colLen];
		d.cellMaxStr = new String[colLen];
		for (int c = 0; c < colLen; c++) {
			d.cellMaxStr[c] = "";
		}

		// 글꼴: JSP 설정, 시트 디자인의 글꼴, 기본값 순서
		d.sheetDesign = getInt(getPropValue(header, "SheetDesign"), 0);
		d.excelFontSize = (short) getInt(getPropValue(header, "ExcelFontSize"), 0);
		d.sheetFontName = getPropValue(header, "SheetFontName");
		d.sheetFontSize = (short) getInt(getPropValue(header, "SheetFontSize"), 0);
		boolean design = d.sheetDesign == 1 || d.sheetDesign == 2;
		if (design && d.excelFontSize > 0) d.sheetFontSize = d.excelFontSize;
		d.fontName = !"".equals(globalFontName) ? globalFontName : (design && !"".equals(d.sheetFontName)) ? d.sheetFontName : defaultFontName;
		d.fontSize = globalFontSize > 0 ? globalFontSize : (design && d.sheetFontSize > 0) ? d.sheetFontSize : defaultFontSize;

		d.comboValidation = getBool(getPropValue(header, "ComboValidation"));
		d.downCombo = getPropValue(header, "DownCombo");
		d.sumRow = getPropValue(header, "SumRow").split(",", -1);
		d.subSumRow = getPropValue(header, "SubSumRow").split(",", -1);
		d.cumulateRow = getPropValue(header, "CumulateRow").split(",", -1);

		// 서식파일: tempRoot 안의 읽을 수 있는 파일만 사용
		d.tempFile = "";
		d.startRow = 0;
		d.startCol = 0;
		String temp = getPropValue(header, "TempFile");
		if (!"".equals(temp)) {
			File root = new File("".equals(tempRoot) ? "." : tempRoot);
			File f = new File(root, temp);
			if (f.isFile() && f.canRead() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				d.tempFile = f.getPath();
				d.startRow = getInt(getPropValue(header, "StartRow"), 0);
				d.startCol = getInt(getPropValue(header, "StartCol"), 0);
			}
		}
		d.sheetNo = getInt(getPropValue(header, "SheetNo"), 0);

		d.merge = "";
		d.sheetMerge = getPropValue(header, "Merge");
		d.userMerge = getPropValue(header, "UserMerge");
		d.mergeMode = getInt(getPropValue(header, "MergeMode"), 0);

		d.topTexts = getTopBottomTexts(header, "Top");
		d.topTextLines = d.topTexts == null ? 0 : d.topTexts.size();
		d.bottomTexts = getTopBottomTexts(header, "Bottom");
		d.bottomTextLines = d.bottomTexts == null ? 0 : d.bottomTexts.size();

		d.printSetup = getPrintSetup(getPropValue(header, "PrintSetup"));
		d.reportData = null; // 리포트 양식(ReportXML)은 해석하지 않는다.
	}

	/** TopText/BottomText ("\u007f" 행) 와 Top*, Bottom* ("|" 목록) 설정 */
	private List<TopBottomText> getTopBottomTexts(String header, String p) {
		String text = getPropValue(header, p + "Text");
		if ("".equals(text)) return null;
		String[] texts = text.split("\u007f", -1);
		String[][] opt = getTopBottomOptions(header, p, texts.length);
		List<TopBottomText> list = new ArrayList<TopBottomText>();
		for (int i = 0; i < texts.length; i++) {
			TopBottomText t = new TopBottomText();
			t.Text = texts[i];
			t.Align = opt[0][i];
			try {
				t.Height = Float.parseFloat(opt[1][i]);
			} catch (Exception e) {
				t.Height = -1;
			}
			if (t.Height <= 0) t.Height = -1;
			t.FontSize = (short) getInt(opt[2][i], 10);
			t.FontBold = getBool(opt[3][i]);
			t.FontUnder = getBool(opt[4][i]);
			t.FontName = opt[5][i];
			t.FontColorRGB = "".equals(opt[6][i]) ? null : CommonUtil.hex2Rgb(opt[6][i]);
			t.BackColorRGB = "".equals(opt[7][i]) ? null : CommonUtil.hex2Rgb(opt[7][i]);
			t.Border = getBool(opt[8][i]);
			list.add(t);
		}
		return list;
	}

	private String[][] getTopBottomOptions(String header, String p, int lines) {
		String[] keys = { "Align", "Height", "FontSize", "FontBold", "FontUnder", "FontName", "FontColor", "BackColor", "Border" };
		String[][] ret = new String[keys.length][];
		for (int k = 0; k < keys.length; k++) {
			String[] v = getPropValue(header, p + keys[k]).split("\\|", -1);
			ret[k] = new String[lines];
			for (int i = 0; i < lines; i++) {
				ret[k][i] = i < v.length ? v[i] : "";
			}
		}
		return ret;
	}

	/** PrintSetup "키=값|키=값" (PageSize, Landscape, AutoBreak, FitToPage, FitWidth, FitHeight, ColorPrint, *Margin(cm)) */
	private ExcelPrintSetup getPrintSetup(String src) {
		if ("".equals(src)) return null;
		ExcelPrintSetup ps = new ExcelPrintSetup();
		for (String s : src.split("\\|")) {
			String[] kv = s.split("=");
			if (kv.length != 2) continue;
			String k = kv[0].trim(), v = kv[1].trim();
			double cm = -1;
			try {
				cm = Double.parseDouble(v);
			} catch (Exception e) { /* nothing */ }
			if ("PageSize".equalsIgnoreCase(k)) ps.setPageSize(v);
			else if ("Landscape".equalsIgnoreCase(k)) ps.setLandscape(getBool(v));
			else if ("AutoBreak".equalsIgnoreCase(k)) ps.setAutoBreak(getBool(v));
			else if ("FitToPage".equalsIgnoreCase(k)) ps.setFitToPage(getBool(v));
			else if ("FitWidth".equalsIgnoreCase(k)) ps.setFitWidth(getBool(v));
			else if ("FitHeight".equalsIgnoreCase(k)) ps.setFitHeight(getBool(v));
			else if ("ColorPrint".equalsIgnoreCase(k)) ps.setColorPrint(getBool(v));
			else if ("TopMargin".equalsIgnoreCase(k)) ps.setTopMargin(cm);
			else if ("BottomMargin".equalsIgnoreCase(k)) ps.setBottomMargin(cm);
			else if ("HeaderMargin".equalsIgnoreCase(k)) ps.setHeaderMargin(cm);
			else if ("FooterMargin".equalsIgnoreCase(k)) ps.setFooterMargin(cm);
			else if ("LeftMargin".equalsIgnoreCase(k)) ps.setLeftMargin(cm);
			else if ("RightMargin".equalsIgnoreCase(k)) ps.setRightMargin(cm);
		}
		return ps;
	}

	/**
	 * <p>엑셀 다운로드 응답 헤더(Content-Type, Content-Disposition)를 설정합니다.</p>
	 */
	public void setExcelDownLoadHeader(HttpServletRequest req, HttpServletResponse res, DownSheetInfo d) throws Exception {
		String browser = getBrowser(req);
		if ("Opera".equals(browser)) {
			res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			res.setHeader("Content-Type", "application/octet-stream");
		}
		res.setHeader("Content-Disposition", "attachment;filename=\"" + getEncodedFilename(d.downloadFileName, browser) + "\";");
	}

	/*=========================================================
	 * 건별처리 (DirectDown2Excel)
	 *=========================================================*/

	/**
	 * <p>서버에서 받은 행들(SaveName을 키로 하는 Map)을 셀 구분자로 이어 rowData에 추가하고, 끝에 ""을 붙입니다.</p>
	 */
	public void getDirectDown2ExcelData(List<Map<String, String>> rows, List<String> rowData, DownSheetInfo d, int colLen) throws Exception {
		if (rows != null) {
			for (Map<String, String> m : rows) {
				rowData.add(getDirectRow(m, d, colLen));
			}
		}
		rowData.add("");
	}

	/**
	 * <p>pageCallback의 한 페이지 행들을 rowData에 추가합니다. (첫 요소와 마지막 ""은 기록되지 않는 자리)</p>
	 */
	public void getDirectDown2ExcelCallback(List<Map<String, String>> page, List<String> rowData, DownSheetInfo d, int colLen, int pageNum) throws Exception {
		int pos;
		if (rowData.isEmpty()) {
			rowData.add("");
			rowData.add("");
			pos = 1;
		} else if ("".equals(rowData.get(rowData.size() - 1))) {
			pos = rowData.size() - 1;
		} else {
			rowData.add("");
			pos = rowData.size() - 1;
		}
		for (Map<String, String> m : page) {
			rowData.add(pos++, getDirectRow(m, d, colLen));
		}
	}

	private String getDirectRow(Map<String, String> m, DownSheetInfo d, int colLen) {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < colLen; c++) {
			if (c > 0) sb.append('\u007f');
			String v = m == null ? null : m.get(d.colSaveName[0][c]);
			if (v != null) sb.append(v);
		}
		return sb.toString();
	}

	/*=========================================================
	 * 엑셀 작성
	 *=========================================================*/

	/**
	 * <p>시트의 기본 글꼴과 타이틀/헤더 스타일을 만듭니다. xls 이면 팔레트를 d.hssfPalette에 둔다.</p>
	 * @param wordWrap null 이면 시트 설정(WordWrap)을 따른다
	 */
	public void SetDefaultCellStyle(Workbook wb, DownSheetInfo d, SheetStyle ss, Boolean wordWrap) throws Exception {
		if (wb instanceof HSSFWorkbook) {
			d.hssfPalette = ((HSSFWorkbook) wb).getCustomPalette();
		}
		ss.wordWrap = wordWrap != null ? wordWrap.booleanValue() : d.wordWrap;
		ss.font = createFont(wb, d, false, "");
		ss.headerFont = createFont(wb, d, d.headerFontBold, d.headerFontColor);

		CellStyle title = wb.createCellStyle();
		title.setAlignment(getAlign(d.titleAlign, CellStyle.ALIGN_CENTER));
		title.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		title.setFont(ss.font);
		ss.styles.put("T", title);
	}

	private Font createFont(Workbook wb, DownSheetInfo d, boolean bold, String colorHex) {
		Font font = wb.createFont();
		if (!"".equals(d.fontName)) font.setFontName(d.fontName);
		font.setFontHeightInPoints(d.fontSize);
		if (bold) font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		if (colorHex != null && !"".equals(colorHex)) {
			Color c = CommonUtil.hex2Rgb(colorHex);
			if (font instanceof XSSFFont) {
				((XSSFFont) font).setColor(new XSSFColor(c));
			} else {
				font.setColor(getColorIndex(d.hssfPalette, c.getRed(), c.getGreen(), c.getBlue()));
			}
		}
		return font;
	}

	private short getAlign(String align, short def) {
		if ("left".equalsIgnoreCase(align)) return CellStyle.ALIGN_LEFT;
		if ("center".equalsIgnoreCase(align)) return CellStyle.ALIGN_CENTER;
		if ("right".equalsIgnoreCase(align)) return CellStyle.ALIGN_RIGHT;
		return def;
	}

	private void setFill(DownSheetInfo d, CellStyle cs, String hex) {
		Color c = CommonUtil.hex2Rgb(hex);
		if (cs instanceof XSSFCellStyle) {
			((XSSFCellStyle) cs).setFillForegroundColor(new XSSFColor(c));
		} else {
			cs.setFillForegroundColor(getColorIndex(d.hssfPalette, c.getRed(), c.getGreen(), c.getBlue()));
		}
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
	}

	private void setBorder(CellStyle cs) {
		cs.setBorderTop(CellStyle.BORDER_THIN);
		cs.setBorderBottom(CellStyle.BORDER_THIN);
		cs.setBorderLeft(CellStyle.BORDER_THIN);
		cs.setBorderRight(CellStyle.BORDER_THIN);
	}

	/**
	 * <p>셀 하나를 기록합니다. 타이틀, 헤더, 데이터 행(형식별 값과 스타일), 합계 셀(\u0006 7개 항목)을 처리한다.
	 * 이미지 태그는 문자열 그대로 둔다.</p>
	 * @param j 1부터 시작하는 행 순번 (타이틀, 헤더, 데이터)
	 * @param rowNumber 엑셀 행 (1부터)
	 * @param recordRow colType의 행
	 * @param col 컬럼 순번
	 */
	public void setCellValue(Workbook wb, Sheet sheet, DownSheetInfo d, SheetStyle ss, Cell cell, int j, String raw, int rowNumber, int recordRow, int col) throws Exception {
		// 셀 = 텍스트 \u0006 배경색 [\u0006 합계형식 \u0006 정렬 \u0006 RowSpan \u0006 ColSpan \u0006 포맷]
		String[] t = raw.split("\u0006", -1);
		String text = replace(t[0], "\u0001", d.treeChar);
		String bg = t.length > 1 ? t[1] : "";
		boolean footer = t.length == 7;
		CellStyle style;

		if (j <= d.titleRowCnt) {
			cell.setCellValue(text);
			setStyle(d, cell, ss.styles.get("T"));
			return;
		}
		int colLen = d.colType[0].length;
		if (col < colLen && d.cellMaxLen[col] < CommonUtil.getLength(text)) {
			d.cellMaxLen[col] = CommonUtil.getLength(text);
			d.cellMaxStr[col] = text;
		}
		if (j <= d.titleRowCnt + d.headerRows) {
			cell.setCellValue(text);
			if ("".equals(d.headerBgColor) == false) bg = d.headerBgColor;
			style = ss.styles.get("H" + bg);
			if (style == null) {
				style = wb.createCellStyle();
				style.setAlignment(CellStyle.ALIGN_CENTER);
				style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				if (d.sheetDesign == 0 || d.sheetDesign == 1) setBorder(style);
				if (!"".equals(bg) && !"FFFFFF".equalsIgnoreCase(bg)) setFill(d, style, bg);
				style.setFont(ss.headerFont);
				style.setWrapText(ss.wordWrap);
				ss.styles.put("H" + bg, style);
			}
			setStyle(d, cell, style);
			return;
		}

		int rr = ((recordRow % d.colType.length) + d.colType.length) % d.colType.length;
		CELL_TYPE type = col < colLen ? CELL_TYPE.values()[d.cellType[rr][col]] : CELL_TYPE.TEXT;
		String format = col < colLen ? d.colFormat[rr][col] : "";
		String align = col < colLen ? d.colAlign[rr][col] : "";
		if (footer) {
			type = "Int".equalsIgnoreCase(t[2]) || "Float".equalsIgnoreCase(t[2]) ? (text.indexOf(".") > -1 ? CELL_TYPE.FLOAT : CELL_TYPE.INT) : CELL_TYPE.GENERAL;
			align = t[3];
			format = type == CELL_TYPE.GENERAL ? "" : t[6];
		}

		// 값
		boolean isImage = text.indexOf("<image>") > -1;
		if ("".equals(text) || isImage) {
			cell.setCellValue(text);
		} else if (type == CELL_TYPE.INT || type == CELL_TYPE.FLOAT) {
			if (CommonUtil.isNumeric(text)) {
				cell.setCellValue(Double.parseDouble(text));
			} else {
				cell.setCellValue(text);
			}
		} else if (type == CELL_TYPE.DATE) {
			Date date = parseDate(d.colDateFormat[rr][col], text);
			if (date != null) {
				cell.setCellValue(date);
			} else {
				cell.setCellValue(text);
			}
		} else if (type == CELL_TYPE.CHECK && ("1".equals(text) || "0".equals(text))) {
			cell.setCellValue(Integer.parseInt(text));
		} else {
			cell.setCellValue(text);
		}

		// 스타일 (레코드행, 컬럼, 배경색, 합계 셀별 캐시)
		String key = "D" + rr + "_" + col + "_" + bg + (footer ? "_" + t[2] + "_" + t[3] + "_" + t[6] : "");
		style = ss.styles.get(key);
		if (style == null) {
			style = wb.createCellStyle();
			short defAlign = type == CELL_TYPE.INT || type == CELL_TYPE.FLOAT ? CellStyle.ALIGN_RIGHT : footer ? CellStyle.ALIGN_JUSTIFY : CellStyle.ALIGN_LEFT;
			style.setAlignment(getAlign(align, defAlign));
			style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
			if (d.sheetDesign != 2 && d.sheetDesign != 3) setBorder(style);
			if (!"".equals(bg)) setFill(d, style, bg);
			style.setFont(ss.font);
			style.setWrapText(ss.wordWrap);
			String excelFormat = getExcelFormat(type, format, col < colLen ? d.colDateFormat[rr][col] : null);
			if (!"".equals(excelFormat)) {
				style.setDataFormat(wb.createDataFormat().getFormat(excelFormat));
			}
			ss.styles.put(key, style);
		}
		setStyle(d, cell, style);
	}

	/** 서식파일의 셀은 자기 스타일이 있으면 그대로 둔다 (새 셀의 스타일 index: xlsx 0, xls 15) */
	private void setStyle(DownSheetInfo d, Cell cell, CellStyle style) {
		int plain = cell.getSheet().getWorkbook() instanceof HSSFWorkbook ? 15 : 0;
		if ("".equals(d.tempFile) || cell.getCellStyle() == null || cell.getCellStyle().getIndex() == plain) {
			cell.setCellStyle(style);
		}
	}

	/** 날짜 텍스트를 형식으로 읽는다. 구분자 없는 값(20240105)은 구분자를 뺀 형식으로 읽는다. */
	private Date parseDate(SimpleDateFormat sf, String text) {
		if (sf == null) return null;
		try {
			String p = sf.toPattern();
			String compact = p.replaceAll("[ /\\-.:\"]", "");
			if (text.matches("\\d+") && text.length() == compact.length() && compact.length() != p.length()) {
				sf = new SimpleDateFormat(compact);
			}
			sf.setLenient(false);
			return sf.parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** 컬럼 형식의 엑셀 서식 (날짜: 날짜 패턴, 숫자: # 마스크, 텍스트: @) */
	private String getExcelFormat(CELL_TYPE type, String format, SimpleDateFormat df) {
		if (type == CELL_TYPE.DATE) {
			return df == null ? "yyyy-MM-dd" : df.toPattern();
		}
		if (type == CELL_TYPE.INT || type == CELL_TYPE.FLOAT) {
			String f = format.replace(".#", ".0").replace("PhoneNo", "").replace("CardNo", "").replace("IdNo", "").replace("SaupNo", "").replace("PostNo", "");
			int dot = f.indexOf(".");
			int last = (dot > -1 ? f.substring(0, dot) : f).lastIndexOf('#');
			if (f.indexOf('0') < 0 && last > -1) {
				f = f.substring(0, last) + "0" + f.substring(last + 1);
			}
			return CommonUtil.numberFormatReplace(f, type == CELL_TYPE.INT && dot > -1);
		}
		if (type == CELL_TYPE.TEXT) {
			return "@";
		}
		return "";
	}

	/**
	 * <p>셀에 그림을 넣습니다. src는 경로/URL 또는 &lt;img src=...&gt; 태그이며, 그림 index는 d의 imageList에 캐시한다.</p>
	 * @param row 엑셀 행 (1부터)
	 * @param col startCol 기준 열
	 */
	public void drawImage(Workbook wb, Sheet sheet, DownSheetInfo d, int row, int col, String src) throws Exception {
		int type = d.imageProcessType;
		// 태그분석: <img src="..."> 에서 경로를 꺼낸다
		if (type != 2 && src.toLowerCase().indexOf("<img") > -1) {
			java.util.regex.Matcher m = Pattern.compile("(?i)src\\s*=\\s*[\"']?([^\"' >]+)").matcher(src);
			if (m.find()) src = m.group(1);
		}
		src = src.trim();
		if ("".equals(src)) return;
		Integer idx = d.imageList.get(src);
		if (idx == null) {
			idx = -1;
			ImageHelper img = null;
			if (src.toLowerCase().startsWith("http")) {
				if (d.allowRemoteImg || (!"".equals(d.webServerDomain) && src.startsWith(d.webServerDomain))) {
					img = new ImageHelper(src);
				}
			} else {
				File f = new File(d.webRoot, src);
				if (type != 1 && !"".equals(d.webRoot) && f.isFile() && f.getCanonicalPath().startsWith(new File(d.webRoot).getCanonicalPath() + File.separator)) {
					img = new ImageHelper(f.getPath());              // 문서파일분석
				} else if (type != 2 && !"".equals(d.webServerDomain)) {
					img = new ImageHelper(d.webServerDomain + (src.startsWith("/") ? "" : "/") + src);
				}
			}
			if (img != null && img.getImg() != null) {
				String suffix = img.getSuffix() == null ? "" : img.getSuffix().toLowerCase();
				if ("png".equals(suffix)) {
					idx = wb.addPicture(img.getBytes(), Workbook.PICTURE_TYPE_PNG);
				} else if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
					idx = wb.addPicture(img.getBytes(), Workbook.PICTURE_TYPE_JPEG);
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ImageIO.write(img.getImg(), "png", bos);
					idx = wb.addPicture(bos.toByteArray(), Workbook.PICTURE_TYPE_PNG);
				}
			}
			d.imageList.put(src, idx);
		}
		if (idx < 0) return;
		int c = col + d.startCol;
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(c);
		anchor.setRow1(row - 1);
		anchor.setCol2(c + 1);
		anchor.setRow2(row);
		anchor.setAnchorType(ClientAnchor.MOVE_AND_RESIZE);
		Drawing drawing = sheet.createDrawingPatriarch();
		drawing.createPicture(anchor, idx);
	}

	/**
	 * <p>행 높이를 RowHeights(헤더와 데이터 행 순서, 포인트)로 설정합니다. 건별처리면 데이터 행은 마지막 값을 쓴다.</p>
	 * @param j 1부터 시작하는 행 순번 (타이틀, 헤더, 데이터)
	 */
	public void setRowHeight(DownSheetInfo d, Row row, int j, boolean isDirect, int rowHeightLen) throws Exception {
		int idx = j - 1 - d.titleRowCnt;
		if (idx < 0 || rowHeightLen == 0) return;
		if (idx >= rowHeightLen) {
			if (!isDirect || idx < d.headerRows) return;
			idx = rowHeightLen - 1;
		}
		try {
			float h = Float.parseFloat(d.rowHeight[idx]);
			if (h > 0) row.setHeightInPoints(h);
		} catch (Exception e) { /* nothing */ }
	}

	/**
	 * <p>셀 병합을 적용합니다.</p>
	 * @param mode 1: 추가된 병합(d.merge), 2: 패킷의 Merge와 UserMerge (한번만), 3: 모두
	 * @param rowOffset 이전 시트에 이어 붙인 경우 이미 있는 행 수
	 */
	public void setMergeCell(DownSheetInfo d, Sheet sheet, int mode, int rowOffset) throws Exception {
		int colOff = "".equals(d.tempFile) ? 0 : d.startCol;
		if ((mode & 1) != 0) {
			addMerges(sheet, d.merge, 0, colOff, false);
			d.merge = "";
		}
		if ((mode & 2) != 0) {
			addMerges(sheet, d.sheetMerge, d.titleRowCnt + ("".equals(d.tempFile) ? 0 : d.startRow) + rowOffset, colOff, false);
			addMerges(sheet, d.userMerge, rowOffset, colOff, true);
			d.sheetMerge = "";
			d.userMerge = "";
		}
	}

	/** "r1,c1,r2,c2 ..." 또는 (isSize) "row,col,rows,cols ..." 영역을 병합한다. 잘못되거나 겹치는 영역은 건너뛴다. */
	private void addMerges(Sheet sheet, String merges, int rowOff, int colOff, boolean isSize) {
		if (merges == null || "".equals(merges)) return;
		for (String m : merges.split(" ")) {
			String[] v = m.split(",");
			if (v.length < 4) continue;
			try {
				int r1 = Integer.parseInt(v[0].trim()), c1 = Integer.parseInt(v[1].trim());
				int r2 = Integer.parseInt(v[2].trim()), c2 = Integer.parseInt(v[3].trim());
				if (isSize) {
					r2 = r1 + r2 - 1;
					c2 = c1 + c2 - 1;
				}
				if (r1 < r2 || c1 < c2) {
					sheet.addMergedRegion(new CellRangeAddress(r1 + rowOff, r2 + rowOff, c1 + colOff, c2 + colOff));
				}
			} catch (Exception e) { /* nothing */ }
		}
	}

	/**
	 * <p>열 너비를 ColWidths(픽셀)로, 없으면 가장 긴 값의 길이로 설정합니다. 서식파일이면 그대로 둔다.</p>
	 */
	public void setCellWidth(DownSheetInfo d, Workbook wb, Sheet sheet, Row row, int rowNumber, SheetStyle ss) throws Exception {
		if (!"".equals(d.tempFile)) return;
		for (int c = 0; c < d.cellMaxLen.length; c++) {
			int w = c < d.colWidth.length ? getInt(d.colWidth[c], -1) : -1;
			if (w > 0) {
				w = w * 32 * d.fontSize / 9;
			} else if (d.cellMaxLen[c] > 0) {
				w = (d.cellMaxLen[c] + 2) * 256 * d.fontSize / 11;
			} else {
				continue;
			}
			sheet.setColumnWidth(c, Math.min(w, 255 * 256));
		}
	}

	/**
	 * <p>리포트 양식을 첫 행 전에 기록합니다. (리포트가 아니면 할 일 없음)</p>
	 */
	public void setReportData(DownSheetInfo d, Workbook wb, Sheet sheet, int rowNumber) throws Exception {
		if (d.reportData == null) return;
	}

	/**
	 * <p>리포트의 열 너비와 행 높이를 설정합니다. (리포트가 아니면 할 일 없음)</p>
	 */
	public void setReportColumnRowSize(ReportData r, int cellCnt, Sheet sheet, int rowNumber) throws Exception {
		if (r == null) return;
	}

	/**
	 * <p>리포트 라벨 열과 행에 테두리를 그립니다. (리포트가 아니면 할 일 없음)</p>
	 */
	public void setReportLabelBorderSet(DownSheetInfo d, Workbook wb, Sheet sheet, int cellCnt, int rowNumber) throws Exception {
		if (d.reportData == null) return;
	}

	/**
	 * <p>리포트 데이터의 셀 패턴을 적용합니다. (리포트가 아니면 할 일 없음)</p>
	 */
	public void setReportDataDataPattern(DownSheetInfo d, Workbook wb, Row row, String[] cells, int cellCnt) throws Exception {
		if (d.reportData == null) return;
	}

	/**
	 * <p>xls 팔레트에서 색상을 찾고, 없으면 빈 index(55부터 내려감)에 등록합니다.</p>
	 */
	public short getColorIndex(HSSFPalette p, int r, int g, int b) {
		if (p == null) return HSSFColor.BLACK.index;
		HSSFColor c = p.findColor((byte) r, (byte) g, (byte) b);
		if (c != null) return c.getIndex();
		if (lastColorIndex < 8) return p.findSimilarColor((byte) r, (byte) g, (byte) b).getIndex();
		p.setColorAtIndex(lastColorIndex, (byte) r, (byte) g, (byte) b);
		return lastColorIndex--;
	}
}
