package com.calnelin.ibsheet7.util;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.calnelin.ibsheet7.ibsheet.excel.ExcelPrintSetup;

/**
 * <p>ibsheet7 서버모듈 공통 기능 (패킷 해석, 엑셀 셀 작성, 업로드 처리)</p>
 */
public class Common {

	public Common() {
	}

	/** 다운로드 시트 한 장의 정보 */
	public class DownSheetInfo {
		public String downloadTokenValue = "";
		public String downloadFileName = "";
		public String ExcelFormat = "xlsx";
		public String extendParam = "";
		public String workbookPassword = "";
		public String sheetName = "";
		public String titleText = "";
		public int titleRowCnt = 0;
		public String titleAlign = "";
		public int headerRows = 0;
		public String[] rowHeight = new String[0];
		public String[] colWidth = new String[0];
		public String[][] colType;
		public String[][] colFormat;
		public String[][] colAlign;
		public String[][] colOrgFormat;
		public String[][] colDatePattern;
		public String[][] colSaveName;
		public int[][] cellType;
		public SimpleDateFormat[][] colDateFormat;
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
		public String[][][] comboCode;
		public String[][][] comboText;
		public String[] sumRow = new String[0];
		public String[] subSumRow = new String[0];
		public String[] cumulateRow = new String[0];
		public String tempFile = "";
		public int startRow = 0;
		public int startCol = 0;
		public int sheetNo = 0;
		public String merge = "";
		public String userMerge = "";
		public int mergeMode = 0;
		public List<TopBottomText> topTexts = null;
		public List<TopBottomText> bottomTexts = null;
		public int topTextLines = 0;
		public int bottomTextLines = 0;
		public ExcelPrintSetup printSetup = null;
		public ReportData reportData = null;
		public HSSFPalette hssfPalette = null;

		public DownSheetInfo() {
		}
	}

	/** 리포트 양식 정보 */
	public class ReportData {
		/** 데이터 시작 행 (1부터, ""이면 지정 안됨) */
		public String StartRow = "";

		public ReportData() {
		}
	}

	/** 상단/하단 문구 한 줄 */
	public class TopBottomText {
		public String Text = "";
		public String Align = "";
		public String FontName = "";
		public short FontSize = 10;
		public float Height = -1;
		public boolean Border = false;
		public boolean FontBold = false;
		public boolean FontUnder = false;
		public Color FontColorRGB = null;
		public Color BackColorRGB = null;

		public TopBottomText() {
		}
	}

	/** 워크북 한 개에서 쓰는 셀 스타일 모음 */
	public class SheetStyle {
		public SheetStyle() {
		}
	}

	/** 업로드 시트 한 장의 정보 */
	public class LoadSheetInfo {
		public String ColumnTag = "";
		public String filePath = "";
		public String SheetID = "";
		public String IBSheetID = "";
		public String Append = "";
		public String SearchMode = "";
		public String ExtendParam = "";
		public String ServerFile = "";
		public String Mode = "headermatch";
		public int headerRows = 0;
		public int MaxCols = 0;
		public String[][] HeaderText;
		public String[][] UserSaveName;
		public String[][] SaveName;
		public String[][] RecordType;
		public String[][] RecordFormat;
		public String[][] DatePattern;
		public String[][] RecordTypeKind;
		public SimpleDateFormat[][] dateFormat;
		public int[] ColOrder;
		public boolean[] UsedCol;
		public String[] ColumnMapping = new String[0];
		public boolean isColumnMapping = false;
		public String StatusCol = "";
		public int StatusColIndex = -1;
		public int StartRow = 1;
		public int StartCol = 1;
		public int EndRow = 0;
		public String WorkSheetName = "";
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

	public String getPropValue(String header, String key) { return IBPacketParser.getPropValue(header, key); }
	public String replace(String src, String from, String to) { return src; }
	public String getData(HttpServletRequest req, String encoding, String key) throws Exception { return ""; }
	public String getBrowser(HttpServletRequest req) { return ""; }
	public String getEncodedFilename(String fileName, String browser) throws Exception { return fileName; }
	public int getPos(int from, byte[] data, byte[] pattern) { return -1; }
	public void mDeleteFile(String path) throws Exception { }
	public static int getRandomValue(int bound) { return 0; }
	public static String getUniqueId() { return ""; }
	public static double cmToInch(double cm) { return cm / 2.54; }
	public static void deleteSXSSFTempFiles(SXSSFWorkbook wb) throws Exception { }
	public static String getPhoneNo(String v) { return v; }
	public static String getStr(String v, String fmt) { return v; }
	public void SetDebug(boolean on) { }
	public String jsonReplace(String v) { return v; }
	public String getDateString(Date d, String datePattern) throws Exception { return ""; }
	public void swap(LoadSheetInfo d, int a, int b) { }
	public String[][] setColInfo(String info, int rows, int cols) throws Exception { return null; }
	public String GetExcelParam(String columnTag, String key) throws Exception { return ""; }
	public void SetPropValue(String extendParam, HttpServletRequest req) throws Exception { }
	public void setGlobalLoadSheetInfo(LoadSheetInfo d, String columnTag, String filePath) throws Exception { }
	public void setLoadSheetInfo(LoadSheetInfo d, String columnTag, String filePath) throws Exception { }
	public void setGlobalDownSheetInfo(DownSheetInfo d, String header) throws Exception { }
	public void setDownSheetInfo(DownSheetInfo d, String header, int sheetIdx, HashMap<String, Integer> imageList, String treeChar,
			String webRoot, String defaultFontName, short defaultFontSize, String globalFontName, short globalFontSize,
			boolean allowRemoteImg, String webServerDomain, String tempRoot, String headerFontColorHex, String headerBgColorHex,
			boolean headerFontBold, int imageProcessType, String delimTitle) throws Exception { }
	public void setExcelDownLoadHeader(HttpServletRequest req, HttpServletResponse res, DownSheetInfo d) throws Exception { }
	public void getDirectDown2ExcelData(List<Map<String, String>> rows, List<String> rowData, DownSheetInfo d, int colLen) throws Exception { }
	public void getDirectDown2ExcelCallback(List<Map<String, String>> page, List<String> rowData, DownSheetInfo d, int colLen, int pageNum) throws Exception { }
	public void SetDefaultCellStyle(Workbook wb, DownSheetInfo d, SheetStyle ss, Boolean wordWrap) throws Exception { }
	public void setCellValue(Workbook wb, Sheet sheet, DownSheetInfo d, SheetStyle ss, Cell cell, int j, String raw, int rowNumber, int recordRow, int col) throws Exception { }
	public void drawImage(Workbook wb, Sheet sheet, DownSheetInfo d, int row, int col, String src) throws Exception { }
	public void setRowHeight(DownSheetInfo d, Row row, int j, boolean isDirect, int rowHeightLen) throws Exception { }
	public void setMergeCell(DownSheetInfo d, Sheet sheet, int mode, int rowOffset) throws Exception { }
	public void setCellWidth(DownSheetInfo d, Workbook wb, Sheet sheet, Row row, int rowNumber, SheetStyle ss) throws Exception { }
	public void setReportData(DownSheetInfo d, Workbook wb, Sheet sheet, int rowNumber) throws Exception { }
	public void setReportColumnRowSize(ReportData r, int cellCnt, Sheet sheet, int rowNumber) throws Exception { }
	public void setReportLabelBorderSet(DownSheetInfo d, Workbook wb, Sheet sheet, int cellCnt, int rowNumber) throws Exception { }
	public void setReportDataDataPattern(DownSheetInfo d, Workbook wb, Row row, String[] cells, int cellCnt) throws Exception { }
	public short getColorIndex(HSSFPalette p, int r, int g, int b) { return 0; }
}
