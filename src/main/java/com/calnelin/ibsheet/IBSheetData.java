package com.calnelin.ibsheet;

import com.calnelin.ibsheet.excel.ExcelPrintSetup;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ibsheet data class.
 *  <p>
 *  Single IBSheet data(cell data + config data) merged.
 *  </p>
 */
public class IBSheetData {
	/**
	 * Parser that supplies the sheet id and the title delimiter; every instance needs one.
	 */
	private IBSheetDataParser p;

	public IBSheetData(IBSheetDataParser p) {
		this(p, false);
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 *            IBSheetDataParser instance
	 * @param useRowMode
	 *            keep rows as delimited Strings
	 */
	public IBSheetData(IBSheetDataParser p, boolean useRowMode) {
		// In row mode each data row is kept as one delimited String in rowDatas, not as a
		// per-column map.
		this.p = p;
		this.useRowMode = useRowMode;
	}

	/**
	 * return sheetID
	 * 
	 * @return sheetID String
	 */
	public String getId() {
		return p.getId();
	}

	/**
	 * use row mode
	 */
	private boolean useRowMode = false;
	/**
	 * sheet name
	 */
	private String sheetName;

	/**
	 * return row mode
	 * 
	 * @return useRowMode boolean
	 */
	public boolean useRowMode() {
		return useRowMode;
	}

	private boolean multiLine = false;
	private int multiLineNum = 1;
	/**
	 * save names String
	 */
	private List<String> saveNames;
	private List<List<String>> saveNamesMulti;
	/**
	 * header names
	 */
	private Map<Integer, Map<String, String>> headers;
	private Map<Integer, Map<String, String>> headersBG;
	/**
	 * cell datas
	 */
	private Map<Integer, Map<String, String>> cellDatas;
	private Map<Integer, String> rowDatas;

	private JSONObject cellDataJson = null;

	private Map<Integer, Map<String, String>> cellDatasBG;
	/**
	 * row heights
	 */
	private Map<Integer, Float> rowHeights;
	/**
	 * save record types
	 */
	private Map<String, String> recordTypes;
	/**
	 * save record format
	 */
	private Map<String, String> recordFormats;
	private Map<String, String> recordOrgFormats;
	/**
	 * save date format
	 */
	private Map<String, String> datePatterns;
	/***
	 * col widths
	 */
	private Map<String, Integer> colWidths;
	/**
	 * col visibles
	 */
	private Map<String, Integer> colVisibles;
	/**
	 * col align
	 */
	private Map<String, String> colAligns;
	/**
	 * col V align
	 */
	private Map<String, String> colVAligns;
	/**
	 * download token
	 */
	private String downloadTokenValue;
	/**
	 * extend parameter
	 */
	private String extendParam;
	private Map<String, String> extendParamMap;
	/**
	 * base directory
	 */
	private String baseDir;
	/**
	 * file name
	 */
	private String fileName;
	/**
	 * row height
	 */
	private String excelRowHeight;
	/**
	 * header row height
	 */
	private String excelHeaderRowHeight;
	/**
	 * user merge String
	 */
	private String userMerge;
	/**
	 * down combo String
	 */
	private String downCombo;
	/**
	 * report xml URL
	 */
	private String reportXMLURL;
	/**
	 * report xml String
	 */
	private String reportXML;
	/**
	 * TextToGeneral
	 */
	private int textToGeneral = 0;
	/**
	 * WordWrap
	 */
	private int wordWrap = 0;
	/**
	 * AutoSizeColumn
	 */
	private int autoSizeColumn = 0;
	/**
	 * AllTypeToText
	 */
	private int allTypeToText = 0;
	/**
	 * merge locations
	 */
	private String merge;
	private List<String> mergeList;
	private List<String> userMergeList;
	private Map<String, int[]> mergedCell;
	/**
	 * merge mode
	 */
	private int mergeMode = 0;
	/**
	 * palette
	 */
	private List<String> palette;
	/***
	 * header rows
	 */
	private int headerRows = 0;
	/**
	 * data rows
	 */
	private int dataRows = 0;
	/**
	 * sum rows
	 */
	private int sumStartRow = 0;
	/**
	 * sum rows
	 */
	private int sumEndRow = 0;
	/**
	 * order of header
	 */
	private int downHeader = 1;
	/**
	 * sheetDesign
	 */
	private int sheetDesign = 0;
	/***
	 * title text
	 */
	private String titleText;
	/**
	 * title rows
	 */
	private int titleRows = 0;
	/**
	 * title align
	 */
	private String titleAlign;
	/**
	 * combo validation for excel
	 */
	private int comboValidation;
	/**
	 * sum row for excel
	 */
	private List<Integer> sumRow = new ArrayList<>();
	/**
	 * sum of subtotal row
	 */
	private List<Integer> subSumRow = new ArrayList<>();
	/**
	 * cumulate row
	 */
	private List<Integer> cumulateRow = new ArrayList<>();
	/**
	 * temp file
	 */
	private String tempFile;
	/**
	 * temp root
	 */
	private String tempRoot;
	/**
	 * work book password
	 */
	private String workbookPassword;
	/**
	 * append to previous sheet data
	 */
	private String appendPrevSheet;
	/**
	 * numberFormatMode
	 */
	private int numberFormatMode = 0;
	/**
	 * numberTypeToText
	 */
	private String numberTypeToText;
	/**
	 * imageProcessType
	 */
	private int imageProcessType = 0;
	/**
	 * numberExMode
	 */
	private String numberExMode;
	/**
	 * useFormula
	 */
	private String useFormula;
	/**
	 * cell formulas
	 */
	private Map<String, String> cellFormulas;
	/**
	 * col delimiter
	 */
	private String colDelim;
	/**
	 * row delimiter
	 */
	private String rowDelim;
	/**
	 * ColLength
	 */
	private Map<String, String> colLength;
	private String colLengthStr;
	/**
	 * ColLength2Byte
	 */
	private int colLength2Byte = 0;
	/**
	 * EmptyChar
	 */
	private String emptyChar = " ";
	/**
	 * FillRight
	 */
	private int fillRight = 1;
	/**
	 * CutText
	 */
	private int cutText = 0;
	/**
	 * downloadEncoding
	 */
	private String downloadEncoding;
	/*
	 * bg images
	 */
	private List<String> imageList;
	/**
	 * startRow
	 */
	private int startRow = 0;
	/**
	 * sheetNo
	 */
	private int sheetNo = 0;
	/**
	 * startCol
	 */
	private int startCol = 0;
	/**
	 * ibc Hashmap
	 */
	private Map<String, String> ibcMap;
	/**
	 * param delimiter
	 */
	private String delimParam = "\\|";
	/**
	 * muti line separator
	 */
	private String delimMulti = "\\^";
	/**
	 * row delimiter
	 */
	private String delimRow = "\005";
	/**
	 * cell delimiter
	 */
	private String delimCell = "" + (char) 127;
	/**
	 * cell background color delimiter
	 */
	private String delimCellData = "\006";
	/**
	 * tree level
	 */
	private final String SIGN_TREE_LEVEL = "\001";
	private String treeChar = "…";
	/**
	 * tree sheet
	 */
	private boolean isTreeSheet = false;
	/**
	 * font base
	 */
	private String headerFontName = "돋움";
	private int headerFontSize = 10;
	private boolean headerFontBold = false;
	private String headerFontColor = "000000";
	private String headerBackColor = "FFFFFF";
	private String defaultFontName = "돋움";
	private int defaultFontSize = 10;
	private boolean defaultFontBold = false;
	private String sheetFontName = "돋움";
	private int sheetFontSize = 10;
	private String sumBackColor;

	private boolean isSumBottom = true;// false : top

	private boolean isSubSumBottom = true;

	/**
	 * append sheet
	 */
	private int append;
	/***
	 * un matched column hidden
	 */
	private String unMatchColHidden;
	/**
	 * search mode of numeric
	 */
	private int searchMode;
	/**
	 * max column
	 */
	private int maxCols;
	/**
	 * end row
	 */
	private int endRow;
	/**
	 * to containe sheet no of server file
	 */
	private int workSheetNo;
	/***
	 * to containe sheet name of server file
	 */
	private String workSheetName;
	/**
	 * import mode
	 */
	private String mode;
	/**
	 * status column
	 */
	private int statusCol;
	/**
	 * excel file columns and grid columns mapping mode
	 */
	private String columnMapping;
	/**
	 * to containe base name
	 */
	private String saveName;
	/**
	 * user defined save names
	 */
	private String userSaveNames;
	/**
	 * raw header text
	 */
	private String headerText;
	/**
	 * default date sep
	 */
	private String datePattern;
	/**
	 * ibsheet unique ID
	 */
	private String iBSheetID;
	/**
	 * use json attribute?
	 */
	private int useJsonAttribute;
	/**
	 * server file
	 */
	private String serverFile;
	/**
	 * load excel url
	 */
	private String loadExcelUrl;
	/**
	 * sheet id of client side
	 */
	private String sheetID;
	private String useDOM;
	/**
	 * print orientation
	 */
	private String docOrientation;
	/**
	 * top text line counts
	 */
	private int topTextRows = 0;
	/**
	 * sum row text lines
	 */
	private int bottomTextRows = 0;
	/**
	 * topTextList
	 */
	private List<Map<String, String>> topList;
	/**
	 * bottomTextList
	 */
	private List<Map<String, String>> bottomList;
	/***
	 * print setup
	 */
	private ExcelPrintSetup printSetup = null;

	/****
	 * all of sum row
	 */
	private List<Integer> allSumRows;
	/**
	 * web server domain
	 */
	private String webServerDomain;

	/**
	 * cell format/data type
	 */
	private Map<String, CELL_TYPE> cellTypes;

	/**
	 * return sheet name
	 * 
	 * @return sheetName String
	 */
	public String getSheetName() {
		return sheetName;
	}

	/**
	 * set sheet name
	 * 
	 * @param sheetName
	 *            sheet name
	 */
	public void setSheetName(String sheetName) {
		sheetName = CommonUtil.replace(CommonUtil.replace(CommonUtil.replace(CommonUtil.replace(CommonUtil.replace(
				CommonUtil.replace(CommonUtil.replace(sheetName, "/", ""), "?", ""), "\\", ""), "*", ""), "[", ""),
				"]", ""), ":", "");
		this.sheetName = sheetName;
	}

	/**
	 * return saveNames of ibsheet(List)
	 * 
	 * @return saveNames List
	 */
	public List<String> getSaveNames() {
		return saveNames;
	}

	/**
	 * return saveNames of ibsheet per line(List)
	 * 
	 * @return saveNames List
	 */
	public List<List<String>> getSaveNamesMulti() {
		return saveNamesMulti;
	}

	/**
	 * return column counts
	 * 
	 * @return column counts
	 */
	public int getColumnCount() {
		return saveNames.size();
	}

	/**
	 * return column index
	 * 
	 * @param saveName
	 *            save name
	 * @return column index
	 */
	public int getColumnIndex(String saveName) {
		return saveNames.indexOf(saveName);
	}

	/***
	 * return saveName
	 * 
	 * @param idx
	 *            column index
	 * @return saveName of column
	 */
	public String getSaveName(int idx) {
		return saveNames.get(idx);
	}

	/***
	 * return saveName
	 *
	 * @param line
	 *            line index
	 * @param idx
	 *            column index
	 * @return saveName of line,column
	 */
	public String getSaveMultiName(int line, int idx) {
		return saveNamesMulti.get(line).get(idx);
	}

	/**
	 * set saveNames of ibSheet
	 * 
	 * @param saveNames
	 *            columns name List
	 */
	public void setSaveNames(List<String> saveNames) {
		this.saveNames = saveNames;
	}

	/**
	 * set saveNames of ibSheet
	 * 
	 * @param str
	 *            columns name String with delimiter(default delimiter is bar)
	 */
	public void setSaveNames(String str) {
		this.saveNamesMulti = stringToMulti(str);
		// For multi-line save names ("a|b^c|d"), saveNames holds only the first line.
		// saveNamesMulti keeps every line.
		if (str.indexOf("^") > -1) {
			multiLine = true;
			String[] s = paramToMulti(str);
			multiLineNum = s.length;
			this.saveNames = stringToMultiList(str);
		} else {
			this.saveNames = stringToList(str);
			multiLineNum = 1;
		}
		// Renames later duplicates so every save name is a distinct map key. "A|A|A" becomes A,
		// A_1, A_1 after the first pass, and then A, A_1, A_1_1.
		if (saveNames.size() > 1) {
			for (int i = 0; i < saveNames.size() - 1; i++) {
				for (int j = i + 1; j < saveNames.size(); j++) {
					if (saveNames.get(i) != null && saveNames.get(i).equals(saveNames.get(j))) {
						saveNames.set(j, saveNames.get(j) + "_1");// rename duplicated save name
					}
				}
			}
		}
	}

	/**
	 * return headers
	 * 
	 * @return header Map
	 */
	public Map<Integer, Map<String, String>> getHeaders() {
		return headers;
	}

	/**
	 * return header
	 * 
	 * @return header Map
	 */
	public Map<String, String> getHeaders(int rowIdx) {
		return headers.get(rowIdx);
	}

	/**
	 * return header array
	 * 
	 * @param rowIdx
	 *            row index
	 * @return header String Array
	 */
	public String[] getHeaderArray(int rowIdx) {
		String[] arr = new String[saveNames.size()];
		for (int i = 0; i < saveNames.size(); i++) {
			arr[i] = getHeaders(rowIdx, saveNames.get(i));
		}
		return arr;
	}

	/**
	 * return header
	 * 
	 * @param rowIdx
	 *            row number(0 base)
	 * @param saveName
	 *            col saveName
	 * @return header String
	 */
	public String getHeaders(int rowIdx, String saveName) {
		// Fails if no header map exists for rowIdx. A missing column is stored as "" in the shared
		// map as a side effect.
		String r = headers.get(rowIdx).get(saveName);
		if (r == null) {
			r = "";
			headers.get(rowIdx).put(saveName, "");
		}
		// Normalises line breaks: "\n\r" is dropped, doubled "\n" collapses to one, and a stray
		// "\r" is removed.
		return r.replace("\n\r", "").replace("\n\n", "\n").replaceAll("\r", "");
	}

	public String getHeaders(int rowIdx, int colIdx) {
		return headers.get(rowIdx).get(getSaveName(colIdx));
	}

	/**
	 * get background color for cell
	 *
	 * @param rowIdx
	 *            row number(0 base)
	 * @param colIdx
	 *            col number(0 base)
	 * @return header String
	 */
	public String getHeadersBG(int rowIdx, int colIdx) {
		if (headersBG.get(rowIdx) != null) {
			return headersBG.get(rowIdx).get(getSaveName(colIdx));
		} else {
			return "";
		}
	}

	/**
	 * get background color for cell
	 *
	 * @param rowIdx
	 *            row number(0 base)
	 * @param saveName
	 *            col saveName
	 * @return header String
	 */
	public String getHeadersBG(int rowIdx, String saveName) {
		if (headersBG.get(rowIdx) != null) {
			return headersBG.get(rowIdx).get(saveName);
		} else {
			return "";
		}
	}

	/**
	 * set background color for cell
	 *
	 * @param rowIdx
	 *            rowIdx
	 * @param colIdx
	 *            colIdx
	 * @param bg
	 *            bg color
	 */
	public void setHeadersBG(int rowIdx, int colIdx, String bg) {
		if (headersBG == null) {
			headersBG = new HashMap<>();
		}
		Map<String, String> headerBGMap;
		if (headersBG.containsKey(rowIdx)) {
			headerBGMap = headersBG.get(rowIdx);
		} else {
			headerBGMap = new HashMap<>();
			headersBG.put(rowIdx, headerBGMap);
		}
		headerBGMap.put(getSaveName(colIdx), bg);
	}

	/**
	 * set background color for cell
	 *
	 * @param rowIdx
	 *            rowIdx
	 * @param saveName
	 *            saveName
	 * @param bg
	 *            bg color
	 */
	public void setHeadersBG(int rowIdx, String saveName, String bg) {
		if (headersBG == null) {
			headersBG = new HashMap<>();
		}
		Map<String, String> headerBGMap;
		if (headersBG.containsKey(rowIdx)) {
			headerBGMap = headersBG.get(rowIdx);
		} else {
			headerBGMap = new HashMap<>();
			headersBG.put(rowIdx, headerBGMap);
		}
		headerBGMap.put(saveName, bg);
	}

	/**
	 * set header
	 * 
	 * @param headers
	 *            header
	 */
	public void setHeaders(Map<Integer, Map<String, String>> headers) {
		this.headers = headers;
	}

	/**
	 * set header
	 * 
	 * @param rowIdx
	 *            row index
	 * @param header
	 *            header
	 */
	public void setHeader(int rowIdx, Map<String, String> header) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put(rowIdx, header);
	}

	/**
	 * set header
	 * 
	 * @param rowIdx
	 *            row index
	 * @param header
	 *            header row String
	 */
	public void setHeader(int rowIdx, String header) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		if (headersBG == null) {
			headersBG = new HashMap<>();
		}
		Map<String, String> headerMap = new HashMap<>();
		Map<String, String> headerBGMap = new HashMap<>();
		// Cells are split on the DEL character. A cell may carry "text\006color", and the part
		// after the \006 goes to headersBG.
		String[] arr = cellToArr(header);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null && !"".equals(arr[i])) {
				if (arr[i].indexOf(delimCellData) > -1) {
					// Index i must be below the column count, or getSaveName throws.
					headerMap.put(getSaveName(i), arr[i].split(delimCellData)[0]);
					headerBGMap.put(getSaveName(i), arr[i].split(delimCellData)[1]);
				} else {
					headerMap.put(getSaveName(i), arr[i]);
				}
			} else {
				headerMap.put(getSaveName(i), "");
			}
		}
		headers.put(rowIdx, headerMap);
		headersBG.put(rowIdx, headerBGMap);
	}

	/**
	 * set header
	 * 
	 * @param rowIdx
	 *            row index
	 * @param colIdx
	 *            column index
	 * @param header
	 *            header value of column
	 */
	public void setHeader(int rowIdx, int colIdx, String header) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		if (headers.get(rowIdx) == null) {
			headers.put(rowIdx, new HashMap<String, String>());
		}
		headers.get(rowIdx).put(getSaveName(colIdx), header);
	}

	/**
	 * set header
	 *
	 * @param rowIdx
	 *            row index
	 * @param saveName
	 *            column saveName
	 * @param header
	 *            header value of column
	 */
	public void setHeader(int rowIdx, String saveName, String header) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		if (headers.get(rowIdx) == null) {
			headers.put(rowIdx, new HashMap<String, String>());
		}
		headers.get(rowIdx).put(saveName, header);
	}

	/**
	 * set header row numbers
	 * 
	 * @param headerRows
	 *            header rows
	 */
	public void setHeaderRows(int headerRows) {
		this.headerRows = headerRows;
	}

	/**
	 * set header row numbers
	 * 
	 * @param headerRows
	 *            header rows
	 */
	public void setHeaderRows(String headerRows) {
		if (headerRows != null && !"".equals(headerRows)) {
			try {
				this.headerRows = Integer.parseInt(headerRows);
			} catch (Exception ex) {
				this.headerRows = 0;
			}
		} else {
			this.headerRows = 0;
		}
	}

	/**
	 * return header row numbers
	 * 
	 * @return header row numbers
	 */
	public int getHeaderRows() {
		return headerRows;
	}

	/**
	 * set data
	 * 
	 * @param cellDatas
	 *            data
	 */
	public void setCellDatas(Map<Integer, Map<String, String>> cellDatas) {
		if (useRowMode) {
			// Walks keys 0..size-1, so a map with gaps in its keys loses the rows past the gap and
			// gains empty rows inside it.
			for (int i = 0; i < cellDatas.size(); i++) {
				if (cellDatas.containsKey(i)) {
					setCellDatas(i, cellDatas.get(i));
				} else {
					// In row mode the caller's row map is emptied by mapToRow.
					setCellDatas(i, new HashMap());
				}
			}
		} else {
			this.cellDatas = cellDatas;
			// dataRows is the number of entries, not the highest row index plus one.
			dataRows = cellDatas.size();
		}
	}

	/**
	 * set data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param cellDataMap
	 *            row data map
	 */
	public void setCellDatas(int rowIdx, Map<String, String> cellDataMap) {
		if (useRowMode) {
			// In row mode the map is turned into one delimited row, and mapToRow clears the
			// caller's map.
			setCellDatas(rowIdx, mapToRow(cellDataMap));
		} else {
			if (cellDatas == null) {
				cellDatas = new HashMap<>();
			}
			cellDatas.put(rowIdx, cellDataMap);
			dataRows = cellDatas.size();
		}
	}

	/**
	 * set data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param cellDataList
	 *            row data list
	 */
	public void setCellDatas(int rowIdx, List<String> cellDataList) {
		Map<String, String> cellDataMap = new HashMap<>();
		// Missing trailing values become "". Values beyond the column count are dropped.
		for (int i = 0; i < getSaveNames().size(); i++) {
			if (cellDataList.size() > i) {
				cellDataMap.put(getSaveName(i), cellDataList.get(i));
			} else {
				cellDataMap.put(getSaveName(i), "");
			}
		}
		setCellDatas(rowIdx, cellDataMap);
		// The caller's list is emptied. Callers must not reuse it afterwards.
		cellDataList.clear();
		cellDataList = null;
	}

	/**
	 * set data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param cellDataArray
	 *            row data array
	 */
	public void setCellDatas(int rowIdx, String[] cellDataArray) {
		Map<String, String> cellDataMap = new HashMap<>();
		for (int i = 0; i < getSaveNames().size(); i++) {
			if (cellDataArray.length > i) {
				cellDataMap.put(getSaveName(i), cellDataArray[i]);
			} else {
				cellDataMap.put(getSaveName(i), "");
			}
		}
		setCellDatas(rowIdx, cellDataMap);
		cellDataArray = null;
	}

	/**
	 * append cell data
	 * 
	 * @param cellDataMap
	 *            cell data
	 * @see #setCellDatas(int, Map)
	 */
	public void appendCellDataMap(Map<String, String> cellDataMap) {
		// Appends at index dataRows, which assumes rows were stored contiguously from 0.
		setCellDatas(getDataRows(), cellDataMap);
	}

	/**
	 * append cell data
	 * 
	 * @param cellDataList
	 *            cell data
	 * @see #appendCellDataArr(String[])
	 */
	public void appendCellDataList(List<String> cellDataList) {
		String[] arr = cellDataList.toArray(new String[cellDataList.size()]);
		appendCellDataArr(arr);
	}

	/**
	 * append cell data
	 * 
	 * @param cellDataArray
	 *            cell data
	 * @see #setCellDatas(int, String[])
	 */
	public void appendCellDataArr(String[] cellDataArray) {
		// In row mode the array is joined directly into a row String, skipping the per-column map.
		if (!useRowMode) {
			Map<String, String> cellDataMap = new HashMap<>();
			for (int i = 0; i < getSaveNames().size(); i++) {
				if (cellDataArray.length > i) {
					cellDataMap.put(getSaveName(i), cellDataArray[i]);
				} else {
					cellDataMap.put(getSaveName(i), "");
				}
			}
			setCellDatas(getDataRows(), cellDataMap);
			cellDataArray = null;
		} else {
			if (rowDatas == null) {
				rowDatas = new HashMap<>();
			}
			// The new key is the current map size, so appending after sparse setCellDatas calls
			// can overwrite an existing row.
			rowDatas.put(rowDatas.size(), arrToCell(cellDataArray));
			dataRows = rowDatas.size();
		}
	}

	public boolean getIsSumBottom() {
		return isSumBottom;
	}

	public boolean getIsSubSumBottom() {
		return isSubSumBottom;
	}

	/**
	 * set data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param cellData
	 *            row data String
	 */
	public void setCellDatas(int rowIdx, String cellData) {
		if (!useRowMode) {
			if (cellDatas == null) {
				cellDatas = new HashMap<>();
			}
			if (cellDatasBG == null) {
				cellDatasBG = new HashMap<>();
			}
			String data;
			Map<String, String> cellDataMap = new HashMap<>();
			Map<String, String> cellDataBGMap = new HashMap<>();
			// In map mode the text after \006 in a cell becomes that cell's background colour in
			// cellDatasBG.
			String[] arr = cellToArr(cellData);
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] != null && !"".equals(arr[i])) {
					if (arr[i].indexOf(delimCellData) > -1) {
						data = arr[i].split(delimCellData)[0];
						cellDataBGMap.put(getSaveName(i), arr[i].split(delimCellData)[1]);
					} else {
						data = arr[i];
					}
				} else {
					data = "";
				}
				cellDataMap.put(getSaveName(i), data);
				data = null;
			}
			arr = null;
			cellDatas.put(rowIdx, cellDataMap);
			// Counts stored rows. Setting the same index twice does not grow it.
			dataRows = cellDatas.size();
			cellDatasBG.put(rowIdx, cellDataBGMap);
		} else {
			if (rowDatas == null) {
				rowDatas = new HashMap<>();
			}
			rowDatas.put(rowIdx, cellData);
			dataRows = rowDatas.size();
		}
		cellData = null;
	}

	/**
	 * return data(map)
	 * 
	 * @return All data Map
	 */
	public Map<Integer, Map<String, String>> getCellDatas() {
		if (cellDatas != null) {
			return cellDatas;
		} else if (useRowMode) {
			cellDatas = new HashMap<>();
			for (int i = 0; i < getDataRows(); i++) {
				cellDatas.put(i, getCellDatas(i));
			}
			return cellDatas;
		} else {
			return null;
		}
	}

	/**
	 * return cell data(map) of row
	 * 
	 * @param rowIdx
	 *            row index
	 * @return cell data Map of row
	 */
	public Map<String, String> getCellDatas(int rowIdx) {
		if (useRowMode) {
			String row = getCellString(rowIdx);
			String[] arr = cellToArr(row);
			Map<String, String> map = new HashMap<>();
			for (int i = 0; i < arr.length; i++) {
				map.put(getSaveName(i), arr[i]);
			}
			return map;
		} else {
			if (cellDatas != null && cellDatas.containsKey(rowIdx)) {
				return cellDatas.get(rowIdx);
			} else {
				return null;
			}
		}
	}

	public String getCellString(int rowIdx, boolean forceDelete) {
		String r = null;
		// With forceDelete the row String is removed after reading, which frees memory during
		// one-pass export.
		if (useRowMode && rowDatas != null && rowDatas.containsKey(rowIdx)) {
			r = rowDatas.get(rowIdx);
			if (forceDelete) {
				rowDatas.remove(rowIdx);
			}
		} else if (cellDatas != null && cellDatas.containsKey(rowIdx)) {
			r = mapToRow(cellDatas.get(rowIdx));
		}
		// Replaces the tree-level marker \001 with treeChar, so tree sheets show an indent glyph.
		return CommonUtil.replace(r, SIGN_TREE_LEVEL, treeChar);
	}

	/**
	 * return cell data String of row
	 *
	 * @param rowIdx
	 *            row index
	 * @return cell data String of row
	 */
	public String getCellString(int rowIdx) {
		return getCellString(rowIdx, false);
	}

	public String[] getCellArray(int rowIdx, boolean forceDelete) {
		if (useRowMode) {
			return cellToArr(getCellString(rowIdx, forceDelete));
		} else {
			// In map mode each column is fetched through getCellData, so forceDelete removes the
			// values cell by cell.
			String[] arr = new String[saveNames.size()];
			for (int i = 0; i < saveNames.size(); i++) {
				arr[i] = getCellData(rowIdx, saveNames.get(i), forceDelete);
			}
			return arr;
		}
	}

	/**
	 * return cell data array of row
	 *
	 * @param rowIdx
	 *            row index
	 * @return cell data array of row
	 */
	public String[] getCellArray(int rowIdx) {
		return getCellArray(rowIdx, false);
	}

	/**
	 * clear row
	 *
	 * @param rowIdx
	 *            row index
	 */
	protected void clearRow(int rowIdx) {
		if (useRowMode && rowDatas != null) {
			rowDatas.remove(rowIdx);
		}
	}

	/**
	 * return cell data arrays of all rows
	 *
	 * @return cell data array List
	 */
	public List<String[]> getCellArray() {
		List<String[]> list = new ArrayList<>();
		for (int x = 0; x < getDataRows(); x++) {
			// Passes forceDelete=true: building this list consumes the stored rows, and a second
			// call returns empty data.
			list.add(getCellArray(x, true));
		}
		return list;
	}

	public JSONObject getCellDataJson() {
		if (cellDataJson == null) {
			cellDataJson = new JSONObject();
			cellDataJson.put("sheetName", getSheetName());
			// Requires cellDatas to be set. The result is cached, so later data changes are not
			// reflected.
			for (int k : cellDatas.keySet()) {
				JSONObject r = new JSONObject();
				for (String saveName : cellDatas.get(k).keySet()) {
					r.put(saveName, cellDatas.get(k).get(saveName));
				}
				cellDataJson.put("row" + k, r);
			}
		}
		return cellDataJson;
	}

	/**
	 * return cell data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param colIdx
	 *            column index
	 * @return cell data String
	 */
	public String getCellData(int rowIdx, int colIdx, boolean forceDelete) {
		return getCellData(rowIdx, getSaveName(colIdx), forceDelete);
	}

	/**
	 * return cell data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param colIdx
	 *            column index
	 * @return cell data String
	 */
	public String getCellData(int rowIdx, int colIdx) {
		return getCellData(rowIdx, getSaveName(colIdx), false);
	}

	/**
	 * return cell data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param saveName
	 *            column saveName
	 * @return cell data String
	 */
	public String getCellData(int rowIdx, String saveName) {
		return getCellData(rowIdx, saveName, false);
	}

	/**
	 * return cell data
	 * 
	 * @param rowIdx
	 *            row index
	 * @param saveName
	 *            column saveName
	 * @return cell data String
	 */
	public String getCellData(int rowIdx, String saveName, boolean forceDelete) {
		String data = "";
		if (useRowMode) {
			String t = getCellString(rowIdx);
			// Row mode ignores forceDelete. The row must hold at least as many cells as the
			// column's index, and an unknown saveName (index -1) throws.
			String[] arr = cellToArr(t);
			// Strips the "\006color" suffix so only the cell text is returned.
			if (arr[getColumnIndex(saveName)].indexOf(delimCellData) > -1) {
				data = arr[getColumnIndex(saveName)].split(delimCellData)[0];
			} else {
				data = arr[getColumnIndex(saveName)];
			}
			arr = null;
			t = null;
		} else {
			if (cellDatas.containsKey(rowIdx)) {
				data = cellDatas.get(rowIdx).get(saveName);
				if (forceDelete) {
					cellDatas.get(rowIdx).remove(saveName);
				}
			}
		}
		return CommonUtil.replace(data, SIGN_TREE_LEVEL, treeChar);
	}

	/**
	 * return cell background color
	 * 
	 * @param rowIdx
	 *            row index
	 * @param colIdx
	 *            column index
	 * @return cell background color String
	 */
	public String getCellDataBG(int rowIdx, int colIdx) {
		return getCellDataBG(rowIdx, getSaveName(colIdx));
	}

	/**
	 * return cell background color
	 * 
	 * @param rowIdx
	 *            row index
	 * @param saveName
	 *            column saveName
	 * @return cell background color String
	 */
	public String getCellDataBG(int rowIdx, String saveName) {
		// Requires cellDatasBG to exist, which happens only after String rows were set in map
		// mode.
		if (cellDatasBG.get(rowIdx) != null) {
			return cellDatasBG.get(rowIdx).get(saveName);
		} else {
			return "";
		}
	}

	/**
	 * return data rows
	 * 
	 * @return data rows
	 */
	public int getDataRows() {
		return dataRows;
	}

	/**
	 * set data rows
	 * 
	 * @param dataRows
	 *            data rows
	 */
	public void setDataRows(int dataRows) {
		this.dataRows = dataRows;
	}

	/**
	 * set cells data
	 *
	 * @param src
	 *            rows String(headers + cell datas).
	 */
	public void setCells(String src) {
		int headerIdx = 0, rowIdx = 0;
		// Resets the count. Rows stored before this call stay in the maps but are no longer
		// counted.
		dataRows = 0;
		String[] rows = src.split(delimRow);
		if (rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				String row = rows[i];
				// Empty rows are skipped entirely and do not advance either the header or the data
				// index.
				if (row != null && !"".equals(row)) {
					// The first headerRows non-empty rows are headers, so HeaderRows must be
					// configured before setCells runs.
					if (getHeaderRows() > 0 && headerIdx < getHeaderRows()) {
						setHeader(headerIdx, row);
						headerIdx++;
					} else {
						setCellDatas(rowIdx, row);
						rowIdx++;
					}
				}
			}
			src = null;
		}
		rows = null;
	}

	/**
	 * return row heights(map)
	 *
	 * @return row height Map
	 */
	public Map<Integer, Float> getRowHeights() {
		return rowHeights;
	}

	/**
	 * return row height
	 * 
	 * @return row height
	 */
	public float getRowHeight(int rowIdx) {
		// A parsable ExcelRowHeight overrides every per-row height.
		if (excelRowHeight != null && !"".equals(excelRowHeight)) {
			try {
				return Float.parseFloat(excelRowHeight);
			} catch (Exception ex) {
			}
		}
		int r = rowIdx;
		// rowHeights is indexed over header and data rows together. With headerRows 2, data row 0
		// reads key 2.
		if (isDownHeader()) {
			r = r + getHeaderRows();
		}
		if (rowHeights != null && rowHeights.containsKey(r)) {
			return rowHeights.get(r);
		} else {
			return -1.0f;
		}
	}

	/**
	 * return row height
	 * 
	 * @return row height
	 */
	public float getRowHeight() {
		if (excelRowHeight != null && !"".equals(excelRowHeight)) {
			try {
				return Float.parseFloat(excelRowHeight);
			} catch (Exception ex) {
				return -1.0f;
			}
		} else {
			return -1.0f;
		}
	}

	/**
	 * return header row height
	 * 
	 * @return header row height
	 */
	public float getHeaderRowHeight(int rowIdx) {
		// Precedence: header height, then the general row height, then the per-row value, then -1
		// for "unset".
		if (excelHeaderRowHeight != null && !"".equals(excelHeaderRowHeight)) {
			try {
				return Float.parseFloat(excelHeaderRowHeight);
			} catch (Exception ex) {
			}
		}
		if (excelRowHeight != null && !"".equals(excelRowHeight)) {
			try {
				return Float.parseFloat(excelRowHeight);
			} catch (Exception ex) {
			}
		}
		int r = rowIdx;
		if (rowHeights != null && rowHeights.get(r) != null) {
			return rowHeights.get(r);
		} else {
			return -1.0f;
		}
	}

	/**
	 * row heights(map)
	 * 
	 * @param rowHeights
	 *            row height Map
	 */
	public void setRowHeights(Map<Integer, Float> rowHeights) {
		this.rowHeights = rowHeights;
	}

	/**
	 * set row heights(map)
	 *
	 * @param src
	 *            row heights String
	 */
	public void setRowHeights(String src) {
		rowHeights = new HashMap<>();
		String[] arr = paramToArr(src);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null && !"".equals(arr[i])) {
				try {
					// An unparsable or empty entry is stored as -1, meaning unset, and the index
					// positions are kept.
					rowHeights.put(i, Float.parseFloat(arr[i]));
				} catch (Exception ex) {
					rowHeights.put(i, -1.0f);
				}
			} else {
				rowHeights.put(i, -1.0f);
			}
		}
	}

	/**
	 * return downloadTokenValue
	 * 
	 * @return downloadTokenValue String
	 */
	public String getDownloadTokenValue() {
		return downloadTokenValue;
	}

	/**
	 * set downloadTokenValue
	 * 
	 * @param downloadTokenValue
	 *            String
	 */
	public void setDownloadTokenValue(String downloadTokenValue) {
		this.downloadTokenValue = downloadTokenValue;
	}

	/**
	 * return extendParam
	 * 
	 * @return extendParam String
	 */
	public String getExtendParam() {
		return extendParam;
	}

	/**
	 * return value of extendParam
	 * 
	 * @param key
	 *            String key
	 * @return String value
	 */
	public String getExtendParam(String key) {
		if (extendParamMap == null) {
			setExtendParam();
		}
		// Exact match first. The case-insensitive fallback scans every key.
		if (extendParamMap.containsKey(key)) {
			return extendParamMap.get(key);
		} else {
			for (String k : extendParamMap.keySet()) {
				if (k.equalsIgnoreCase(key)) {
					return extendParamMap.get(k);// Caution Performance
				}
			}
		}
		return "";
	}

	/**
	 * return extendParam Map
	 * 
	 * @return extendParam Map
	 */
	public Map<String, String> getExtendParamMap() {
		return extendParamMap;
	}

	/**
	 * set extendParam
	 * 
	 * @param extendParam
	 *            String
	 */
	public void setExtendParam(String extendParam) {
		this.extendParam = extendParam;
		setExtendParam();

	}

	/**
	 * analyse and set extended parameter to map
	 */
	public void setExtendParam() {
		extendParamMap = new HashMap<>();
		if (extendParam != null && !"".equals(extendParam)) {
			// "a=1&b" gives a=1 and b="". With "a=1=2" only "1" is kept, and a repeated key keeps
			// the last value.
			String[] params = extendParam.split("&");
			for (int i = 0; i < params.length; i++) {
				String[] param = params[i].split("=");
				String value = "";
				if (param.length > 1) {
					value = param[1];
				}
				extendParamMap.put(param[0], value);
			}
		}
	}

	/**
	 * return baseDir
	 * 
	 * @return baseDir String
	 */
	public String getBaseDir() {
		return baseDir;
	}

	/**
	 * set baseDir
	 * 
	 * @param baseDir
	 *            String
	 */
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * return fileName
	 * 
	 * @return fileName String
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * set fileName
	 * 
	 * @param fileName
	 *            String
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * return excelRowHeight
	 * 
	 * @return excelRowHeight String
	 */
	public String getExcelRowHeight() {
		return excelRowHeight;
	}

	/**
	 * set excelRowHeight
	 * 
	 * @param excelRowHeight
	 *            String
	 */
	public void setExcelRowHeight(String excelRowHeight) {
		this.excelRowHeight = excelRowHeight;
	}

	/**
	 * return excelHeaderRowHeight
	 * 
	 * @return excelHeaderRowHeight String
	 */
	public String getExcelHeaderRowHeight() {
		return excelHeaderRowHeight;
	}

	/**
	 * set excelHeaderRowHeight
	 * 
	 * @param excelHeaderRowHeight
	 *            String
	 */
	public void setExcelHeaderRowHeight(String excelHeaderRowHeight) {
		this.excelHeaderRowHeight = excelHeaderRowHeight;
	}

	/**
	 * return userMerge(String)
	 * 
	 * @return userMerge
	 */
	public String getUserMerge() {
		return userMerge;
	}

	/**
	 * set userMerge(String)
	 *
	 * @param userMerge
	 *            String
	 */
	public void setUserMerge(String userMerge) {
		this.userMerge = userMerge;
		// Entries are separated by spaces. Only tokens containing a comma are kept as ranges. The
		// list stays null when no comma is present.
		if (userMerge.length() > 0 && userMerge.indexOf(",") > -1) {
			userMergeList = new ArrayList<>();
			String[] u = userMerge.split(" ");
			for (int i = 0; i < u.length; i++) {
				if (u[i].indexOf(",") > -1) {
					userMergeList.add(u[i]);
				}
			}
		}
	}

	/**
	 * return userMerge
	 * 
	 * @return userMerge
	 */
	public List<String> getUserMergeList() {
		return userMergeList;
	}

	/**
	 * return downCombo
	 * 
	 * @return downCombo String
	 */
	public String getDownCombo() {
		return downCombo;
	}

	/**
	 * set downCombo
	 * 
	 * @param downCombo
	 *            String
	 */
	public void setDownCombo(String downCombo) {
		this.downCombo = downCombo;
	}

	/**
	 * report xml url String
	 * 
	 * @return reportXMLURL
	 */
	public String getReportXMLURL() {
		return reportXMLURL;
	}

	/**
	 * set reportXML url(String)
	 * 
	 * @param reportXMLURL
	 *            String
	 */
	public void setReportXMLURL(String reportXMLURL) {
		this.reportXMLURL = reportXMLURL;
	}

	/**
	 * return reportXML String
	 * 
	 * @return reportXML
	 */
	public String getReportXML() {
		return reportXML;
	}

	/**
	 * set reportXML(String)
	 * 
	 * @param reportXML
	 *            String
	 */
	public void setReportXML(String reportXML) {
		this.reportXML = reportXML;
	}

	/**
	 * return textToGeneral
	 * 
	 * @return textToGeneral
	 */
	public int getTextToGeneral() {
		return textToGeneral;
	}

	/**
	 * is textToGeneral?
	 * 
	 * @return true/false
	 */
	public boolean isTextToGeneral() {
		return textToGeneral == 1;
	}

	/**
	 * set textToGeneral
	 * 
	 * @param textToGeneral
	 *            int
	 */
	public void setTextToGeneral(int textToGeneral) {
		this.textToGeneral = textToGeneral;
	}

	/**
	 * set textToGeneral
	 *
	 * @param textToGeneral
	 *            String
	 */
	public void setTextToGeneral(String textToGeneral) {
		if (textToGeneral != null && !"".equals(textToGeneral)) {
			try {
				this.textToGeneral = Integer.parseInt(textToGeneral);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return wordWrap
	 * 
	 * @return wordWrap
	 */
	public int getWordWrap() {
		return wordWrap;
	}

	/**
	 * is wordWrap?
	 * 
	 * @return true/false
	 */
	public boolean isWordWrap() {
		return wordWrap == 1;
	}

	/**
	 * set wordWrap
	 * 
	 * @param wordWrap
	 *            int
	 */
	public void setWordWrap(int wordWrap) {
		this.wordWrap = wordWrap;
	}

	/**
	 * set wordWrap
	 *
	 * @param wordWrap
	 *            boolean
	 */
	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap ? 1 : 0;
	}

	/**
	 * set wordWrap
	 * 
	 * @param wordWrap
	 *            String
	 */
	public void setWordWrap(String wordWrap) {
		if (wordWrap != null && !"".equals(wordWrap)) {
			try {
				this.wordWrap = Integer.parseInt(wordWrap);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return autoSizeColumn
	 * 
	 * @return autoSizeColumn
	 */
	public int getAutoSizeColumn() {
		return autoSizeColumn;
	}

	/**
	 * is autoSizeColumn?
	 * 
	 * @return true/false
	 */
	public boolean isAutoSizeColumn() {
		return autoSizeColumn == 1;
	}

	/**
	 * set autoSizeColumn
	 * 
	 * @param autoSizeColumn
	 *            int
	 */
	public void setAutoSizeColumn(int autoSizeColumn) {
		this.autoSizeColumn = autoSizeColumn;
	}

	/**
	 * set autoSizeColumn
	 * 
	 * @param autoSizeColumn
	 *            String
	 */
	public void setAutoSizeColumn(String autoSizeColumn) {
		if (autoSizeColumn != null && !"".equals(autoSizeColumn)) {
			try {
				this.autoSizeColumn = Integer.parseInt(autoSizeColumn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return allTypeToText
	 * 
	 * @return allTypeToText
	 */
	public int getAllTypeToText() {
		return allTypeToText;
	}

	/**
	 * is allTypeToText ?
	 * 
	 * @return true/false
	 */
	public boolean isAllTypeToText() {
		return allTypeToText == 1;
	}

	/**
	 * set allTypeToText
	 * 
	 * @param allTypeToText
	 *            int
	 */
	public void setAllTypeToText(int allTypeToText) {
		this.allTypeToText = allTypeToText;
	}

	/**
	 * set allTypeToText
	 * 
	 * @param allTypeToText
	 *            String
	 */
	public void setAllTypeToText(String allTypeToText) {
		if (allTypeToText != null && !"".equals(allTypeToText)) {
			// Accepts "true"/"false" in any case, as well as an integer.
			if ("true".equals(allTypeToText.toLowerCase())) {
				this.allTypeToText = 1;
			} else if ("false".equals(allTypeToText.toLowerCase())) {
				this.allTypeToText = 0;
			} else {
				try {
					this.allTypeToText = Integer.parseInt(allTypeToText);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * return merge(String)
	 * 
	 * @return merge
	 */
	public String getMerge() {
		return merge;
	}

	/**
	 * set merge(String)
	 *
	 * @param merge
	 *            String
	 */
	public void setMerge(String merge) {
		this.merge = merge;
		// Throws on null. Without a comma no range list is built and earlier lists are kept.
		if (merge.length() > 0 && merge.indexOf(",") > -1) {
			mergeList = new ArrayList<>();
			mergedCell = new LinkedHashMap<>();
			String[] u = merge.split(" ");
			for (int i = 0; i < u.length; i++) {
				if (u[i].indexOf(",") > -1) {
					mergeList.add(u[i]);
					try {
						// A token needs four integers "r1,c1,r2,c2". Malformed or reversed ranges
						// stay in mergeList but are left out of mergedCell.
						String[] x = u[i].split("\\,", -1);
						int[] r = new int[4];
						r[0] = Integer.parseInt(x[0]);
						r[1] = Integer.parseInt(x[1]);
						r[2] = Integer.parseInt(x[2]);
						r[3] = Integer.parseInt(x[3]);
						if (r[0] <= r[2] && r[1] <= r[3]) {
							// Removing before putting moves a repeated range to the end of the
							// insertion order, where getMergedRange gives it priority.
							mergedCell.remove(u[i]);
							mergedCell.put(u[i], r);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * return merge
	 * 
	 * @return merge
	 */
	public List<String> getMergeList() {
		return mergeList;
	}

	/**
	 * return mergeMode
	 * 
	 * @return merge mode
	 */
	public int getMergeMode() {
		return mergeMode;
	}

	/**
	 * set mergeMode
	 * 
	 * @param mergeMode
	 *            int
	 */
	public void setMergeMode(int mergeMode) {
		this.mergeMode = mergeMode;
	}

	/**
	 * set mergeMode
	 * 
	 * @param mergeMode
	 *            String
	 */
	public void setMergeMode(String mergeMode) {
		if (mergeMode != null && !"".equals(mergeMode)) {
			try {
				this.mergeMode = Integer.parseInt(mergeMode);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * set palette List
	 * 
	 * @param palette
	 *            List
	 */
	public void setPalette(List<String> palette) {
		this.palette = palette;
	}

	/**
	 * add palette colors
	 * 
	 * @param palette
	 *            space separated String
	 */
	public void setPalette(String palette) {
		// Adds to any existing palette instead of replacing it.
		if (this.palette == null) {
			this.palette = new ArrayList<>();
		}
		String[] arr = palette.split(" ");
		for (String x : arr) {
			if (x != null && !"".equals(x.trim())) {
				this.palette.add(x.trim());
			}
		}
	}

	/**
	 * return palette
	 * 
	 * @return palette
	 */
	public List<String> getPalette() {
		return palette;
	}

	/**
	 * return palette
	 * 
	 * @return palette
	 */
	public String getPalette(int idx) {
		return palette.get(idx);
	}

	/**
	 * return sumStartRow
	 * 
	 * @return sumStartRow
	 */
	public int getSumStartRow() {
		return sumStartRow;
	}

	/**
	 * set sumStartRow
	 * 
	 * @param sumStartRow
	 *            int
	 */
	public void setSumStartRow(int sumStartRow) {
		this.sumStartRow = sumStartRow;
	}

	/**
	 * set sumStartRow
	 * 
	 * @param sumStartRow
	 *            String
	 */
	public void setSumStartRow(String sumStartRow) {
		if (sumStartRow != null && !"".equals(sumStartRow)) {
			try {
				this.sumStartRow = Integer.parseInt(sumStartRow);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return sumEndRow
	 * 
	 * @return sumEndRow
	 */
	public int getSumEndRow() {
		return sumEndRow;
	}

	/**
	 * set sumEndRow
	 * 
	 * @param sumEndRow
	 *            int
	 */
	public void setSumEndRow(int sumEndRow) {
		this.sumEndRow = sumEndRow;
	}

	/**
	 * set sumEndRow
	 * 
	 * @param sumEndRow
	 *            String
	 */
	public void setSumEndRow(String sumEndRow) {
		if (sumEndRow != null && !"".equals(sumEndRow)) {
			try {
				this.sumEndRow = Integer.parseInt(sumEndRow);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return downHeader
	 * 
	 * @return downHeader
	 */
	public int getDownHeader() {
		return downHeader;
	}

	/**
	 * is downHeader?
	 * 
	 * @return true/false
	 */
	public boolean isDownHeader() {
		return downHeader == 1;
	}

	/**
	 * set downHeader
	 * 
	 * @param downHeader
	 *            int
	 */
	public void setDownHeader(int downHeader) {
		this.downHeader = downHeader;
	}

	/**
	 * set downHeader
	 * 
	 * @param downHeader
	 *            String
	 */
	public void setDownHeader(String downHeader) {
		if (downHeader != null && !"".equals(downHeader)) {
			try {
				this.downHeader = Integer.parseInt(downHeader);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return sheetDesign
	 * 
	 * @return sheetDesign
	 */
	public int getSheetDesign() {
		return sheetDesign;
	}

	/**
	 * set sheetDesign
	 * 
	 * @param sheetDesign
	 *            int
	 */
	public void setSheetDesign(int sheetDesign) {
		this.sheetDesign = sheetDesign;
	}

	/**
	 * set sheetDesign
	 * 
	 * @param sheetDesign
	 *            String
	 */
	public void setSheetDesign(String sheetDesign) {
		if (sheetDesign != null && !"".equals(sheetDesign)) {
			try {
				this.sheetDesign = Integer.parseInt(sheetDesign);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return titleText
	 * 
	 * @return titleText
	 */
	public String getTitleText() {
		return titleText;
	}

	/**
	 * return titleText
	 * 
	 * @param rowIdx
	 *            row number
	 * @return text at rowIdx
	 */
	public String getTitleText(int rowIdx) {
		String[] t;
		if (titleText != null && !"".equals(titleText)) {
			// Rows are split by the parser's title delimiter, with -1 so trailing empty rows
			// count.
			t = titleText.split(p.getDelimTitle(), -1);
			if (t.length > rowIdx) {
				return t[rowIdx];
			}
		}
		return "";
	}

	/**
	 * return titleText
	 * 
	 * @param rowIdx
	 *            row number
	 * @param colIdx
	 *            column number
	 * @return text at rowIdx
	 */
	public String getTitleText(int rowIdx, int colIdx) {
		String[] t;
		if (getTitleText(rowIdx) != null && !"".equals(getTitleText(rowIdx))) {
			// Within a title row, columns are split by the DEL character.
			t = getTitleText(rowIdx).split("\\\u007f", -1);
			if (t.length > colIdx) {
				return t[colIdx];
			}
		}
		return "";
	}

	/**
	 * return titleRows
	 * 
	 * @return titleRows
	 */
	public int getTitleRows() {
		return titleRows;
	}

	/**
	 * set titleText
	 * 
	 * @param titleText
	 *            String
	 */
	public void setTitleText(String titleText) {
		this.titleText = titleText;
		String[] t;
		if (titleText != null && !"".equals(titleText)) {
			t = titleText.split(p.getDelimTitle(), -1);
			// titleRows keeps its old value when the text is null or empty.
			titleRows = t.length;
		}
	}

	/**
	 * return titleAlign
	 * 
	 * @return titleAlign
	 */
	public String getTitleAlign() {
		return titleAlign;
	}

	/**
	 * set titleAlign
	 * 
	 * @param titleAlign
	 *            String
	 */
	public void setTitleAlign(String titleAlign) {
		this.titleAlign = titleAlign;
	}

	/**
	 * set topConfig
	 *
	 * @param text
	 *            String
	 * @param border
	 *            String
	 */
	public void setTopConfig(String text, String align, String height, String fontSize, String fontBold,
			String fontUnder, String fontName, String fontColor, String backColor, String border) {
		// Text rows split on DEL, all other settings on "|". Every setting must have at least as
		// many parts as there are text rows, or indexing throws. A null argument also throws.
		String[] topText = text.split("\\\u007f", -1);
		String[] topAlign = align.split("\\|", -1);
		String[] topHeight = height.split("\\|", -1);
		String[] topFontSize = fontSize.split("\\|", -1);
		String[] topFontBold = fontBold.split("\\|", -1);
		String[] topFontUnder = fontUnder.split("\\|", -1);
		String[] topFontName = fontName.split("\\|", -1);
		String[] topFontColor = fontColor.split("\\|", -1);
		String[] topBackColor = backColor.split("\\|", -1);
		String[] topBorder = border.split("\\|", -1);
		topList = new ArrayList<>();
		Map<String, String> topMap = null;
		for (int i = 0; i < topText.length; i++) {
			topMap = new HashMap<>();
			topMap.put("topText", topText[i]);
			topMap.put("topAlign", topAlign[i]);
			topMap.put("topHeight", topHeight[i]);
			topMap.put("topFontSize", topFontSize[i]);
			topMap.put("topFontBold", topFontBold[i]);
			topMap.put("topFontUnder", topFontUnder[i]);
			topMap.put("topFontName", topFontName[i]);
			topMap.put("topFontColor", topFontColor[i]);
			topMap.put("topBackColor", topBackColor[i]);
			topMap.put("topBorder", topBorder[i]);
			topList.add(topMap);
		}
		topTextRows = topList.size();
	}

	/**
	 * set bottomConfig
	 *
	 * @param text
	 *            String
	 * @param border
	 *            String
	 */
	public void setBottomConfig(String text, String align, String height, String fontSize, String fontBold,
			String fontUnder, String fontName, String fontColor, String backColor, String border) {
		String[] bottomText = text.split("\\\u007f", -1);
		String[] bottomAlign = align.split("\\|", -1);
		String[] bottomHeight = height.split("\\|", -1);
		String[] bottomFontSize = fontSize.split("\\|", -1);
		String[] bottomFontBold = fontBold.split("\\|", -1);
		String[] bottomFontUnder = fontUnder.split("\\|", -1);
		String[] bottomFontName = fontName.split("\\|", -1);
		String[] bottomFontColor = fontColor.split("\\|", -1);
		String[] bottomBackColor = backColor.split("\\|", -1);
		String[] bottomBorder = border.split("\\|", -1);
		bottomList = new ArrayList<Map<String, String>>();
		Map<String, String> bottomMap = null;
		for (int i = 0; i < bottomText.length; i++) {
			bottomMap = new HashMap<>();
			bottomMap.put("bottomText", bottomText[i]);
			bottomMap.put("bottomAlign", bottomAlign[i]);
			bottomMap.put("bottomHeight", bottomHeight[i]);
			bottomMap.put("bottomFontSize", bottomFontSize[i]);
			bottomMap.put("bottomFontBold", bottomFontBold[i]);
			bottomMap.put("bottomFontUnder", bottomFontUnder[i]);
			bottomMap.put("bottomFontName", bottomFontName[i]);
			bottomMap.put("bottomFontColor", bottomFontColor[i]);
			bottomMap.put("bottomBackColor", bottomBackColor[i]);
			bottomMap.put("bottomBorder", bottomBorder[i]);
			bottomList.add(bottomMap);
		}
		bottomTextRows = bottomList.size();
	}

	public Map getTopConfig(int rowIdx) {
		return topList.get(rowIdx);
	}

	public String getTopConfig(int rowIdx, String config) {
		return topList.get(rowIdx).get(config);
	}

	/**
	 * get topTextRowsCount
	 *
	 * @return Top text row count
	 */
	public int getTopRows() {
		return topTextRows;
	}

	public Map getBottomConfig(int rowIdx) {
		return bottomList.get(rowIdx);
	}

	public String getBottomConfig(int rowIdx, String config) {
		return bottomList.get(rowIdx).get(config);
	}

	/**
	 * get bottomTextRowsCount
	 *
	 * @return Bottom text row count
	 */
	public int getBottomRows() {
		return bottomTextRows;
	}

	/**
	 * return comboValidation
	 * 
	 * @return comboValidation
	 */
	public int getComboValidation() {
		return comboValidation;
	}

	/**
	 * is comboValidation?
	 * 
	 * @return true/false
	 */
	public boolean isComboValidation() {
		return comboValidation == 1;
	}

	/**
	 * set comboValidation
	 * 
	 * @param comboValidation
	 *            int
	 */
	public void setComboValidation(int comboValidation) {
		this.comboValidation = comboValidation;
	}

	/**
	 * set comboValidation
	 * 
	 * @param comboValidation
	 *            String
	 */
	public void setComboValidation(String comboValidation) {
		if (comboValidation != null && !"".equals(comboValidation)) {
			try {
				this.comboValidation = Integer.parseInt(comboValidation);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return sumRow
	 * 
	 * @return sumRow List(idx of sum row)
	 */
	public List<Integer> getSumRow() {
		return sumRow;
	}

	/**
	 * set sumRow
	 * 
	 * @param sumRow
	 *            String
	 */
	public void setSumRow(String sumRow) {
		if (sumRow != null) {
			this.sumRow = new ArrayList<>();
			for (String x : sumRow.split("\\,", -1)) {
				try {
					if (isSumBottom) {
						if (Integer.parseInt(x) == 0) {
							// Any 0 in the list marks the sum row as placed on top. The flag never
							// returns to true.
							isSumBottom = false;
						}
					}
					this.sumRow.add(Integer.parseInt(x));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * return subSumRow
	 * 
	 * @return subSumRow List(idx of sum row)
	 */
	public List<Integer> getSubSumRow() {
		return subSumRow;
	}

	/**
	 * set subSumRow
	 * 
	 * @param subSumRow
	 *            String
	 */
	public void setSubSumRow(String subSumRow) {
		if (subSumRow != null) {
			this.subSumRow = new ArrayList<>();
			for (String x : subSumRow.split("\\,", -1)) {
				try {
					if (isSubSumBottom) {
						if (Integer.parseInt(x) == 0) {
							isSubSumBottom = false;
						}
						// With the total row on top, a subtotal index 1 also means the subtotal is
						// on top.
						if (!isSumBottom && Integer.parseInt(x) == 1) {
							isSubSumBottom = false;
						}
					}
					this.subSumRow.add(Integer.parseInt(x));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * return cumulateRow
	 * 
	 * @return cumulateRow List(idx of cumulate row)
	 */
	public List<Integer> getCumulateRow() {
		return cumulateRow;
	}

	/**
	 * set cumulate row
	 * 
	 * @param cumulateRow
	 *            row String
	 */
	public void setCumulateRow(String cumulateRow) {
		if (cumulateRow != null) {
			this.cumulateRow = new ArrayList<>();
			for (String x : cumulateRow.split("\\,", -1)) {
				try {
					// Entries that are not numeric, including empty ones from ",,", are skipped
					// silently.
					this.cumulateRow.add(Integer.parseInt(x));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * return allSumRows
	 * 
	 * @return sum, subtotal and cumulate row List
	 */
	public List<Integer> getAllSumRows() {
		// Built once and cached; later setter calls do not refresh it.
		if (allSumRows == null) {
			allSumRows = new ArrayList<>();
			for (Integer x : sumRow) {
				allSumRows.add(x);
			}
			for (Integer x : subSumRow) {
				allSumRows.add(x);
			}
			for (Integer x : cumulateRow) {
				allSumRows.add(x);
			}
		}
		return allSumRows;
	}

	/**
	 * return tempFile
	 * 
	 * @return tempFile String
	 */
	public String getTempFile() {
		return tempFile;
	}

	/**
	 * set tempFile
	 * 
	 * @param tempFile
	 *            String
	 */
	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * return tempRoot
	 * 
	 * @return tempRoot String
	 */
	public String getTempRoot() {
		if (tempRoot == null) {
			return "";
		} else {
			return tempRoot;
		}
	}

	/**
	 * set tempRoot
	 * 
	 * @param tempRoot
	 *            String
	 */
	public void setTempRoot(String tempRoot) {
		this.tempRoot = tempRoot;
	}

	/**
	 * return workbookPassword
	 * 
	 * @return workbookPassword String
	 */
	public String getWorkbookPassword() {
		return workbookPassword;
	}

	/**
	 * set workbookPassword
	 * 
	 * @param workbookPassword
	 *            String
	 */
	public void setWorkbookPassword(String workbookPassword) {
		this.workbookPassword = workbookPassword;
	}

	/**
	 * return numberTypeToText
	 * 
	 * @return numberTypeToText String
	 */
	public String getNumberTypeToText() {
		return numberTypeToText;
	}

	/**
	 * is numberTypeToText true
	 * 
	 * @return true/false
	 */
	public boolean isNumberTypeToText() {
		if (numberTypeToText == null || "".equals(numberTypeToText)) {
			return false;
		} else if ("true".equals(numberTypeToText.toLowerCase()) || "1".equals(numberTypeToText.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set numberTypeToText
	 * 
	 * @param numberTypeToText
	 *            String
	 */
	public void setNumberTypeToText(String numberTypeToText) {
		this.numberTypeToText = numberTypeToText;
	}

	/**
	 * return numberExMode
	 * 
	 * @return numberExMode String
	 */
	public String getNumberExMode() {
		return numberExMode;
	}

	/**
	 * is numberExMode true
	 * 
	 * @return true/false
	 */
	public boolean isNumberExMode() {
		if (numberExMode == null || "".equals(numberExMode)) {
			return false;
		} else if ("true".equals(numberExMode.toLowerCase()) || "1".equals(numberExMode.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set numberExMode
	 *
	 * @param numberExMode
	 *            String
	 */
	public void setNumberExMode(String numberExMode) {
		this.numberExMode = numberExMode;
	}

	/**
	 * return useFormula
	 *
	 * @return useFormula String
	 */
	public String getUseFormula() {
		return useFormula;
	}

	/**
	 * is useFormula true
	 *
	 * @return true/false
	 */
	public boolean isUseFormula() {
		if (useFormula == null || "".equals(useFormula)) {
			return false;
		} else if ("true".equals(useFormula.toLowerCase()) || "1".equals(useFormula.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set useFormula
	 *
	 * @param useFormula
	 *            String
	 */
	public void setUseFormula(String useFormula) {
		this.useFormula = useFormula;
	}

	/**
	 * return cellFormulas
	 * 
	 * @return cellFormulas Map
	 */
	public Map<String, String> getCellFormulas() {
		return this.cellFormulas;
	}

	/**
	 * return cellFormula of column
	 *
	 * @return cellFormula String
	 */
	public String getCellFormulas(String saveName) {
		if (this.cellFormulas != null) {
			return this.cellFormulas.get(saveName);
		} else {
			return "";
		}
	}

	/**
	 * return cellFormula of column
	 *
	 * @return cellFormula String
	 */
	public String getCellFormulas(int idx) {
		return getCellFormulas(getSaveName(idx));
	}

	/**
	 * set cellFormulas
	 * 
	 * @param cellFormulas
	 *            Map
	 */
	public void setCellFormulas(Map<String, String> cellFormulas) {
		this.cellFormulas = cellFormulas;
	}

	/**
	 * set cellFormulas
	 *
	 * @param cellFormulaStr
	 *            String
	 */
	public void setCellFormulas(String cellFormulaStr) {
		this.cellFormulas = new HashMap<>();
		if (cellFormulaStr != null && !"".equals(cellFormulaStr)) {
			for (String x : cellFormulaStr.split("#")) {
				// Entries are "#"-separated "saveName_formula". Only the text up to the second "_"
				// is kept.
				String[] m = x.split("_");
				if (m.length > 1) {
					this.cellFormulas.put(m[0], m[1]);
				}
			}
		}
	}

	/**
	 * return appendPrevSheet
	 * 
	 * @return appendPrevSheet String
	 */
	public String getAppendPrevSheet() {
		return appendPrevSheet;
	}

	/**
	 * is appendPrevSheet true
	 * 
	 * @return true/false
	 */
	public boolean isAppendPrevSheet() {
		if (appendPrevSheet == null || "".equals(appendPrevSheet)) {
			return false;
		} else if ("true".equals(appendPrevSheet.toLowerCase()) || "1".equals(appendPrevSheet)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set appendPrevSheet
	 * 
	 * @param appendPrevSheet
	 *            String
	 */
	public void setAppendPrevSheet(String appendPrevSheet) {
		this.appendPrevSheet = appendPrevSheet;
	}

	/**
	 * return numberFormatMode
	 * 
	 * @return numberFormatMode
	 */
	public int getNumberFormatMode() {
		return numberFormatMode;
	}

	/**
	 * set numberFormatMode
	 *
	 * @param numberFormatMode
	 *            String
	 */
	public void setNumberFormatMode(String numberFormatMode) {
		if (numberFormatMode != null && !"".equals(numberFormatMode)) {
			try {
				this.numberFormatMode = Integer.parseInt(numberFormatMode);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return imageProcessType
	 *
	 * @return imageProcessType
	 */
	public int getImageProcessType() {
		return imageProcessType;
	}

	/**
	 * set imageProcessType
	 *
	 * @param imageProcessType
	 *            String
	 */
	public void setImageProcessType(String imageProcessType) {
		if (imageProcessType != null && !"".equals(imageProcessType)) {
			try {
				this.imageProcessType = Integer.parseInt(imageProcessType);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get Column delimiter String
	 * 
	 * @return column delimiter String
	 */
	public String getColDelim() {
		return colDelim;
	}

	/**
	 * set Column delimiter String
	 * 
	 * @param colDelim
	 *            column delimiter String
	 */
	public void setColDelim(String colDelim) {
		this.colDelim = colDelim;
	}

	/**
	 * get Row delimiter String
	 * 
	 * @return row delimiter String
	 */
	public String getRowDelim() {
		return rowDelim;
	}

	/**
	 * set Row delimiter String
	 * 
	 * @param rowDelim
	 *            row delimiter String
	 */
	public void setRowDelim(String rowDelim) {
		this.rowDelim = rowDelim;
	}

	/**
	 * get parameter delimiter String
	 * 
	 * @return parameter delimiter String
	 */
	public String getDelimParam() {
		return delimParam;
	}

	/**
	 * set parameter delimiter String
	 * 
	 * @param delimParam
	 *            parameter delimiter String
	 */
	public void setDelimParam(String delimParam) {
		this.delimParam = delimParam;
	}

	/**
	 * get row delimiter String
	 * 
	 * @return row delimiter String
	 */
	public String getDelimRow() {
		return delimRow;
	}

	/**
	 * set row delimiter String
	 * 
	 * @param delimRow
	 *            row delimiter String
	 */
	public void setDelimRow(String delimRow) {
		this.delimRow = delimRow;
	}

	/**
	 * get title delimiter String
	 * 
	 * @return title delimiter String
	 */
	public String getDelimTitle() {
		return p.getDelimTitle();
	}

	/**
	 * get cell delimiter String
	 * 
	 * @return cell delimiter String
	 */
	public String getDelimCell() {
		return delimCell;
	}

	/**
	 * set cell delimiter String
	 * 
	 * @param delimCell
	 *            cell delimiter String
	 */
	public void setDelimCell(String delimCell) {
		this.delimCell = delimCell;
	}

	/**
	 * get cellData delimiter String
	 * 
	 * @return cellData delimiter String
	 */
	public String getDelimCellData() {
		return delimCellData;
	}

	/**
	 * set cellData delimiter String
	 * 
	 * @param delimCellData
	 *            cellData delimiter String
	 */
	public void setDelimCellData(String delimCellData) {
		this.delimCellData = delimCellData;
	}

	/**
	 * get IBC Map
	 * 
	 * @return IBC Map
	 */
	public Map<String, String> getIbcMap() {
		return ibcMap;
	}

	/**
	 * set IBC Map
	 * 
	 * @param ibcMap
	 *            IBC Map
	 */
	public void setIbcMap(Map<String, String> ibcMap) {
		this.ibcMap = ibcMap;
	}

	/**
	 * set IBC String Array(:ibcc,ibct format)
	 * 
	 * @param idx
	 *            column index
	 * @param src
	 *            ibc string
	 */
	public boolean setIbc(int idx, String[] src) {
		// Needs at least codes and texts. Extra elements are ignored.
		if (src.length >= 2) {
			setIbcc(idx, src[0]);
			setIbct(idx, src[1]);
			return true;
		}
		return false;
	}

	/**
	 * set IBCC String(:idx|idx ...)
	 * 
	 * @param idx
	 *            column index
	 * @param src
	 *            ibcc string
	 */
	public void setIbcc(int idx, String src) {
		if (ibcMap == null) {
			ibcMap = new HashMap<>();
		}
		ibcMap.put("IBCC_" + idx, src);
	}

	/**
	 * set IBC
	 * 
	 * @param key
	 *            IBC
	 * @param value
	 *            value
	 */
	public void setIbcct(String key, String value) {
		try {
			int idx = 0;
			// Accepts "IBCC_3"/"IBCT_3" and "3_IBCC"/"3_IBCT". Any other key ends up at column 0,
			// and a non-numeric index is ignored.
			if (key.indexOf("IBCC_") > -1 || key.indexOf("IBCT_") > -1) {
				idx = Integer.parseInt(key.split("_")[1]);
			} else if (key.indexOf("_IBCC") > -1 || key.indexOf("_IBCT") > -1) {
				idx = Integer.parseInt(key.split("_")[0]);
			}
			if (key.indexOf("IBCC") > -1) {
				setIbcc(idx, value);
			} else {
				setIbct(idx, value);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * set IBCT String(: text|text ...)
	 * 
	 * @param idx
	 *            column index
	 * @param src
	 *            ibct string
	 */
	public void setIbct(int idx, String src) {
		if (ibcMap == null) {
			ibcMap = new HashMap<>();
		}
		ibcMap.put("IBCT_" + idx, src);
	}

	/**
	 * get IBC String Array(:ibcc,ibct format)
	 * 
	 * @param idx
	 *            column index
	 * @return ibc string[]
	 */
	public String[] getIbc(int idx) {
		if (ibcMap != null && ibcMap.containsKey("IBCC_" + idx) && ibcMap.containsKey("IBCT_" + idx)) {
			return new String[]{ibcMap.get("IBCC_" + idx), ibcMap.get("IBCT_" + idx)};
		}
		return null;
	}

	/**
	 * get IBCC String Array
	 * 
	 * @param idx
	 *            column index
	 * @return String[]
	 */
	public String[] getIbcc(int idx) {
		if (ibcMap != null && ibcMap.containsKey("IBCC_" + idx)) {
			// Split with delimParam, which is a regex ("\\|" by default), so trailing empty codes
			// are dropped.
			return ibcMap.get("IBCC_" + idx).split(delimParam);
		}
		return null;
	}

	/**
	 * get IBCC String max length
	 * 
	 * @param idx
	 *            column index
	 * @return length
	 */
	public int getIbccLength(int idx) {
		String[] x = getIbcc(idx);
		int ret = 0;
		if (x != null && x.length > 0) {
			for (String t : x) {
				if (CommonUtil.getLength(t) > ret) {
					ret = CommonUtil.getLength(t);
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	/**
	 * get IBCC String
	 * 
	 * @param idx
	 *            column index which is start from 0
	 * @return String
	 */
	public String getIbcc(int idx, int num) {
		if (ibcMap != null && ibcMap.containsKey("IBCC_" + idx)) {
			// num must be within the split array, or it throws.
			return ibcMap.get("IBCC_" + idx).split(delimParam)[num];
		}
		return null;
	}

	/**
	 * get IBCT String Array
	 * 
	 * @param idx
	 *            column index which is start from 0
	 * @return String[]
	 */
	public String[] getIbct(int idx) {
		if (ibcMap != null && ibcMap.containsKey("IBCT_" + idx)) {
			return ibcMap.get("IBCT_" + idx).split(delimParam);
		}
		return null;
	}

	/**
	 * get IBCT String max length
	 * 
	 * @param idx
	 *            column index
	 * @return length
	 */
	public int getIbctLength(int idx) {
		String[] x = getIbct(idx);
		int ret = 0;
		if (x != null && x.length > 0) {
			for (String t : x) {
				if (CommonUtil.getLength(t) > ret) {
					ret = CommonUtil.getLength(t);
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	/**
	 * get IBCT String
	 * 
	 * @param idx
	 *            column index which is start from 0
	 * @return String
	 */
	public String getIbct(int idx, int num) {
		if (ibcMap != null && ibcMap.containsKey("IBCT_" + idx)) {
			return ibcMap.get("IBCT_" + idx).split(delimParam)[num];
		}
		return null;
	}

	public String getCodeText(String cellData) {
		int idx = 0;
		// Searches every column's codes. The first match in HashMap order wins, so equal codes in
		// different columns give an unpredictable text.
		for (String key : ibcMap.keySet()) {
			if (key.startsWith("IBCC_")) {
				try {
					idx = Integer.parseInt(key.split("_")[1]);
					String[] c = getIbcc(idx);
					String[] t = getIbct(idx);
					for (int i = 0; i < c.length; i++) {
						String code = c[i];
						if (cellData.equalsIgnoreCase(code)) {
							return t[i];
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return "";
	}

	public String getCodeText(int colIdx, String cellData) {
		String[] c = getIbcc(colIdx);
		String[] t = getIbct(colIdx);
		// Fails unless both code and text lists exist for colIdx. Texts must be at least as many
		// as codes.
		for (int i = 0; i < c.length; i++) {
			String code = c[i];
			if (cellData.equalsIgnoreCase(code)) {
				return t[i];
			}
		}
		return "";
	}

	/**
	 * split parameter String
	 * 
	 * @param src
	 *            parameter String
	 * @return String[]
	 */
	private String[] paramToArr(String src) {
		return src.split(delimParam, -1);
	}

	/**
	 * return multi lines of parameter
	 *
	 * @param src
	 *            parameter String
	 * @return String[]
	 */
	private String[] paramToMulti(String src) {
		return src.split(delimMulti, -1);
	}

	/**
	 * return cell values of row String
	 *
	 * @param src
	 *            row String
	 * @return String[]
	 */
	private String[] cellToArr(String src) {
		String[] arr;
		// An empty or null row yields one "" per column, so callers can index every column.
		if (src == null || "".equals(src)) {
			arr = new String[getSaveNames().size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = "";
			}
		} else {
			// The -1 limit keeps trailing empty cells, which keeps the cell count equal to the
			// column count.
			arr = src.split(delimCell, -1);
		}
		src = null;
		return arr;
	}

	/**
	 * return row String of cell values
	 *
	 * @param src
	 *            cell values
	 * @return row String
	 */
	private String arrToCell(String[] src) {
		String ret = "";
		// Pads missing values with "" and drops extras, so the row always has columnCount-1
		// delimiters.
		for (int i = 0; i < getColumnCount(); i++) {
			if (src.length > i) {
				ret += src[i];
			}
			if (i < getColumnCount() - 1) {
				ret += delimCell;
			}
		}
		return ret;
	}

	/**
	 * return list from String
	 * 
	 * @param src
	 *            parameter String
	 * @return List
	 */
	private List<String> stringToList(String src) {
		List<String> t = new ArrayList<>();
		for (String x : paramToArr(src)) {
			t.add(x);
		}
		return t;
	}

	private List<String> stringToMultiList(String src) {
		return stringToMultiList(src, 0);
	}

	private List<String> stringToMultiList(String src, int idx) {
		List<String> t = new ArrayList<>();
		String[] temp = paramToMulti(src);
		if (idx < temp.length) {
			String xx = temp[idx];
			for (String x : paramToArr(xx)) {
				t.add(x);
			}
			return t;
		} else {
			return t;
		}
	}

	/**
	 * return list per line from String
	 *
	 * @param src
	 *            parameter String
	 * @return List
	 */
	private List<List<String>> stringToMulti(String src) {
		List<List<String>> t = new ArrayList<>();
		String[] temp = paramToMulti(src);
		for (String x : temp) {
			List<String> t0 = new ArrayList<>();
			for (String x0 : paramToArr(x)) {
				t0.add(x0);
			}
			t.add(t0);
		}
		return t;
	}

	/**
	 * return Integer list from String
	 *
	 * @param src
	 *            parameter String
	 * @return List
	 */
	private List<Integer> stringToIntList(String src) {
		List<Integer> t = new ArrayList<>();
		for (String x : paramToArr(src)) {
			if (x != null && !"".equals(x)) {
				try {
					t.add(Integer.parseInt(x));
				} catch (Exception ex) {
					t.add(0);
				}
			} else {
				t.add(0);
			}
		}
		return t;
	}

	/**
	 * return Map from String
	 * 
	 * @param src
	 *            parameter String
	 * @return Map
	 */
	private Map<String, String> stringToMap(String src) {
		Map<String, String> map = new HashMap<>();
		String arr[] = paramToArr(src);
		for (int i = 0; i < arr.length; i++) {
			// Values past the column count are dropped.
			if (i < getColumnCount()) {
				map.put(getSaveName(i), arr[i]);
			}
		}
		return map;
	}

	/**
	 * return Map from multi line String
	 *
	 * @param src
	 *            parameter String
	 * @return Map
	 */
	private Map<String, String> stringToMultiMap(String src) {
		Map<String, String> map = new HashMap<>();
		String[] t = paramToMulti(src);
		for (int j = 0; j < t.length; j++) {
			String[] arr = paramToArr(t[j]);
			for (int i = 0; i < arr.length; i++) {
				if (i < getColumnCount()) {
					// Keys come from the matching save-name line, so a line with more values than
					// that line's names throws.
					map.put(getSaveMultiName(j, i), arr[i]);
				}
			}
		}
		return map;
	}

	/**
	 * return Map from String(number format)
	 * 
	 * @param src
	 *            parameter String
	 * @return Map
	 */
	private Map<String, String> stringToMapFormat(String src) {
		Map<String, String> map = new HashMap<>();
		String arr[] = paramToArr(src);
		for (int i = 0; i < arr.length; i++) {
			if (i < getColumnCount()) {
				if (arr[i] != null) {
					// Turns "#,###" into "#,##0" so that zero prints as 0. For example "#,###.00"
					// becomes "#,##0.00".
					if (arr[i].startsWith("#,###")) {
						arr[i] = arr[i].replace("#,###", "#,##0");
					}
				}
				map.put(getSaveName(i), arr[i]);
			}
		}
		return map;
	}

	/**
	 * return Map from multi line String(number format)
	 *
	 * @param src
	 *            parameter String
	 * @return Map
	 */
	private Map<String, String> stringToMapMultiFormat(String src) {
		Map<String, String> map = new HashMap<>();
		String[] t = paramToMulti(src);
		for (int j = 0; j < t.length; j++) {
			String[] arr = paramToArr(t[j]);
			for (int i = 0; i < arr.length; i++) {
				if (i < getColumnCount()) {
					if (arr[i] != null) {
						if (arr[i].startsWith("#,###")) {
							arr[i] = arr[i].replace("#,###", "#,##0");
						}
					}
					map.put(getSaveMultiName(j, i), arr[i]);
				}
			}
		}
		return map;
	}

	/**
	 * return Integer Map from String
	 * 
	 * @param src
	 *            parameter String
	 * @return Map
	 */
	private Map<String, Integer> stringToIntMap(String src) {
		Map<String, Integer> map = new HashMap<>();
		String arr[] = paramToArr(src);
		for (int i = 0; i < arr.length; i++) {
			if (i < getColumnCount()) {
				if (arr[i] != null && !"".equals(arr[i])) {
					// An unparsable width throws NumberFormatException to the caller. Empty
					// becomes 0.
					map.put(getSaveName(i), Integer.parseInt(arr[i]));
				} else {
					map.put(getSaveName(i), 0);
				}
			}
		}
		return map;
	}

	/**
	 * return row String data; the given map is cleared
	 *
	 * @param rowMap
	 *            cell data map of row
	 * @return row String data
	 */
	private String mapToRow(Map<String, String> rowMap) {
		String ret = "";
		for (int i = 0; i < getSaveNames().size(); i++) {
			String saveName = getSaveName(i);
			if (rowMap.containsKey(saveName)) {
				ret += rowMap.get(saveName);
			} else {
				ret += "";// empty
			}
			if (i < getSaveNames().size() - 1) {
				ret += delimCell;
			}
		}
		// Clears the caller's map, so maps passed to the row-mode setters cannot be reused.
		rowMap.clear();
		rowMap = null;
		return ret;
	}

	public Map<String, String> getRecordTypes() {
		return recordTypes;
	}

	public String getRecordType(int idx) {
		return recordTypes.get(getSaveName(idx));
	}

	public String getRecordType(int line, int idx) {
		return recordTypes.get(getSaveMultiName(line, idx));
	}

	public String getRecordType(String saveName) {
		return recordTypes.get(saveName);
	}

	public void setRecordTypes(Map<String, String> recordTypes) {
		this.recordTypes = recordTypes;
	}

	public void setRecordTypes(String src) {
		this.recordTypes = stringToMultiMap(src);
	}

	public Map<String, String> getRecordFormats() {
		return recordFormats;
	}

	public String getRecordFormat(int idx) {
		return getRecordFormat(getSaveName(idx));
	}

	public String getRecordFormat(int line, int idx) {
		return getRecordFormat(getSaveMultiName(line, idx));
	}

	public String getRecordFormat(String saveName) {
		if (recordFormats.containsKey(saveName)) {
			// ".#" becomes ".0", so "0.##" gives "0.0#". Masking keywords are removed, and the
			// rest is used as an Excel format.
			return null2Str(recordFormats.get(saveName)).replace(".#", ".0")
					.replace("PhoneNo", "").replace("CardNo", "").replace("IdNo", "").replace("SaupNo", "")
					.replace("PostNo", "");
		} else {
			return "";
		}
	}

	public void setRecordFormats(Map<String, String> recordFormats) {
		this.recordFormats = recordFormats;
	}

	public void setRecordFormats(String src) {
		this.recordFormats = stringToMapMultiFormat(src);
	}

	public Map<String, String> getRecordOrgFormats() {
		return recordOrgFormats;
	}

	public String getRecordOrgFormat(int idx) {
		return getRecordOrgFormat(getSaveName(idx));
	}

	public String getRecordOrgFormat(int line, int idx) {
		return getRecordOrgFormat(getSaveMultiName(line, idx));
	}

	public String getRecordOrgFormat(String saveName) {
		if (recordOrgFormats.containsKey(saveName)) {
			return CommonUtil.replace(
					CommonUtil.replace(
							CommonUtil.replace(
									CommonUtil.replace(
											CommonUtil.replace(CommonUtil.replace(
													null2Str(recordOrgFormats.get(saveName)), ".#", ".0"),
											"PhoneNo", ""), "CardNo", ""), "IdNo", ""), "SaupNo", ""), "PostNo",
					"");
		} else {
			return "";
		}
	}

	public void setRecordOrgFormats(Map<String, String> recordOrgFormats) {
		this.recordOrgFormats = recordOrgFormats;
	}

	public void setRecordOrgFormats(String src) {
		this.recordOrgFormats = stringToMultiMap(src);
	}

	public Map<String, String> getDatePatterns() {
		return datePatterns;
	}

	public String getDatePattern(int idx) {
		return datePatterns.get(getSaveName(idx));
	}

	public String getDatePattern(int line, int idx) {
		return datePatterns.get(getSaveMultiName(line, idx));
	}

	public String getDatePattern(String saveName) {
		return datePatterns.get(saveName);
	}

	public void setDatePatterns(Map<String, String> datePatterns) {
		this.datePatterns = datePatterns;
	}

	public void setDatePatterns(String src) {
		this.datePatterns = stringToMultiMap(src);
	}

	private SimpleDateFormat getDF(String pattern) {
		SimpleDateFormat sf;
		// Maps grid pattern names to Java patterns. Any other name, including null-free unknowns,
		// falls back to date and time. A null pattern throws.
		if (pattern.equals("YmdHmsFormat")) {
			sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} else if (pattern.equals("YmdHmFormat")) {
			sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else if (pattern.equals("YmdFormat")) {
			sf = new SimpleDateFormat("yyyy-MM-dd");
		} else if (pattern.equals("YmFormat")) {
			sf = new SimpleDateFormat("yyyy-MM");
		} else if (pattern.equals("MdFormat")) {
			sf = new SimpleDateFormat("MM-dd");
		} else if (pattern.equals("HmsFormat")) {
			sf = new SimpleDateFormat("HH:mm:ss");
		} else if (pattern.equals("HmFormat")) {
			sf = new SimpleDateFormat("HH:mm");
		} else {
			sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return sf;
	}

	public SimpleDateFormat getDateFormat(String saveName) {
		SimpleDateFormat df = getDF(getDatePattern(saveName));
		// A non-empty record format overrides the pattern name. An invalid format is ignored.
		if (getRecordFormat(saveName) != null && !"".equals(getRecordFormat(saveName))) {
			try {
				df = new SimpleDateFormat(getRecordFormat(saveName));
			} catch (Exception ex) {
			}
		}
		return df;
	}

	public SimpleDateFormat getDateFormat(int idx) {
		return getDateFormat(getSaveName(idx));
	}

	public String getDateText(String saveName, String value) {
		SimpleDateFormat df, xf;
		String tf;
		df = getDateFormat(saveName);
		// Strips separators from the pattern. A value whose length equals the stripped pattern,
		// such as 8 digits for yyyy-MM-dd, is read compactly and reformatted. Other values pass
		// through unchanged.
		tf = df.toPattern().replace(" ", "").replace("/", "").replace("-", "").replace(".", "").replace(":", "")
				.replace("\"", "");
		if (value.trim().length() == tf.length()) {
			xf = new SimpleDateFormat(tf);
			try {
				value = df.format(xf.parse(value));
			} catch (Exception ex) {
			}
		}
		return value;
	}

	public String getDateText(int idx, String value) {
		return getDateText(getSaveName(idx), value);
	}

	public Date getDateValue(String saveName, String value) {
		SimpleDateFormat df = getDateFormat(saveName);
		value = getDateText(saveName, value);
		try {
			return df.parse(value);
		} catch (Exception ex) {
			return null;
		}
	}

	public Date getDateValue(int idx, String value) {
		return getDateValue(getSaveName(idx), value);
	}

	public Map<String, Integer> getColWidths() {
		return colWidths;
	}

	public int getColWidth(int idx) {
		int width = -1;
		// -1 means no width configured for the column.
		if (getSaveName(idx) != null && colWidths.containsKey(getSaveName(idx))) {
			width = colWidths.get(getSaveName(idx));
		}
		return width;
	}

	public int getColWidth(String saveName) {
		int width = -1;
		if (colWidths.containsKey(saveName)) {
			width = colWidths.get(saveName);
		}
		return width;
	}

	public void setColWidths(Map<String, Integer> colWidths) {
		this.colWidths = colWidths;
	}

	public void setColWidths(String src) {
		this.colWidths = stringToIntMap(src);
	}

	public Map<String, Integer> getColVisibles() {
		return colVisibles;
	}

	public int getColVisible(int idx) {
		return colVisibles.get(getSaveName(idx));
	}

	public boolean isColVisible(int idx) {
		// Needs the column in colVisibles. 0 means hidden, any other value visible.
		return colVisibles.get(getSaveName(idx)) != 0;
	}

	public int getColVisible(String saveName) {
		return colVisibles.get(saveName);
	}

	public boolean isColVisible(String saveName) {
		return colVisibles.get(saveName) != 0;
	}

	public void setColVisibles(Map<String, Integer> colVisibles) {
		this.colVisibles = colVisibles;
	}

	public void setColVisibles(String src) {
		this.colVisibles = stringToIntMap(src);
	}

	public Map<String, String> getColAligns() {
		return colAligns;
	}

	public String getColAlign(int idx) {
		return colAligns.get(getSaveName(idx));
	}

	public String getColAlign(int line, int idx) {
		return colAligns.get(getSaveMultiName(line, idx));
	}

	public String getColAlign(String saveName) {
		if (colAligns.containsKey(saveName)) {
			return colAligns.get(saveName);
		} else {
			return "";
		}
	}

	public void setColAligns(Map<String, String> colAligns) {
		this.colAligns = colAligns;
	}

	public void setColAligns(String src) {
		this.colAligns = this.stringToMultiMap(src);
	}

	public Map<String, String> getColVAligns() {
		return colVAligns;
	}

	public String getColVAlign(int idx) {
		return colVAligns.get(getSaveName(idx));
	}

	public String getColVAlign(int line, int idx) {
		return colVAligns.get(getSaveMultiName(line, idx));
	}

	public String getColVAlign(String saveName) {
		if (colVAligns.containsKey(saveName)) {
			return colVAligns.get(saveName);
		} else {
			return "";
		}
	}

	public void setColVAligns(Map<String, String> colVAligns) {
		this.colVAligns = colVAligns;
	}

	public void setColVAligns(String src) {
		this.colVAligns = stringToMultiMap(src);
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public void setStartRow(String startRow) {
		if (startRow != null && !"".equals(startRow)) {
			try {
				this.startRow = Integer.parseInt(startRow);
			} catch (Exception e) {
			}
		}
	}

	public int getSheetNo() {
		return sheetNo;
	}

	public void setSheetNo(int sheetNo) {
		this.sheetNo = sheetNo;
	}

	public void setSheetNo(String sheetNo) {
		if (sheetNo != null && !"".equals(sheetNo)) {
			try {
				this.sheetNo = Integer.parseInt(sheetNo);
			} catch (Exception e) {
			}
		}
	}

	public int getStartCol() {
		return startCol;
	}

	public void setStartCol(int startCol) {
		this.startCol = startCol;
	}

	public void setStartCol(String startCol) {
		if (startCol != null && !"".equals(startCol)) {
			try {
				this.startCol = Integer.parseInt(startCol);
			} catch (Exception e) {
			}
		}
	}

	public String getHeaderFontName() {
		return headerFontName;
	}

	public void setHeaderFontName(String headerFontName) {
		this.headerFontName = headerFontName;
	}

	public int getHeaderFontSize() {
		return headerFontSize;
	}

	public void setHeaderFontSize(int headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public void setHeaderFontSize(String headerFontSize) {
		try {
			int d = Integer.parseInt(headerFontSize);
			if (d > 0) {
				this.headerFontSize = d;
			}
		} catch (Exception e) {
		}
	}

	public boolean isHeaderFontBold() {
		return headerFontBold;
	}

	public void setHeaderFontBold(boolean headerFontBold) {
		this.headerFontBold = headerFontBold;
	}

	public String getHeaderFontColor() {
		return headerFontColor;
	}

	public void setHeaderFontColor(String headerFontColor) {
		// "#RRGGBB" loses the "#". A numeric value that is not 6 characters is read as decimal and
		// written as hex, so "255" becomes "ff". A null argument throws here.
		if (headerFontColor != null && headerFontColor.length() == 7 && headerFontColor.startsWith("#")) {
			headerFontColor = headerFontColor.substring(1);
		}
		if (headerFontColor.length() != 6 && CommonUtil.isNumeric(headerFontColor)) {
			headerFontColor = Integer.toHexString(Integer.parseInt(headerFontColor));
		}
		this.headerFontColor = headerFontColor;
	}

	public String getDefaultFontName() {
		return defaultFontName;
	}

	public void setDefaultFontName(String defaultFontName) {
		this.defaultFontName = defaultFontName;
	}

	public int getDefaultFontSize() {
		return defaultFontSize;
	}

	public void setDefaultFontSize(int defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
	}

	public void setDefaultFontSize(String defaultFontSize) {
		try {
			int d = Integer.parseInt(defaultFontSize);
			if (d > 0) {
				this.defaultFontSize = d;
			}
		} catch (Exception e) {
		}
	}

	public boolean isDefaultFontBold() {
		return defaultFontBold;
	}

	public void setDefaultFontBold(boolean defaultFontBold) {
		this.defaultFontBold = defaultFontBold;
	}

	public void setWebServerDomain(String webServerDomain) {
		this.webServerDomain = webServerDomain;
	}

	public String getWebServerDomain() {
		return this.webServerDomain;
	}

	public String getDocOrientation() {
		return docOrientation;
	}

	public void setDocOrientation(String docOrientation) {
		this.docOrientation = docOrientation;
	}

	public ExcelPrintSetup getPrintSetup() {
		return printSetup;
	}

	public void setPrintSetup(ExcelPrintSetup printSetup) {
		this.printSetup = printSetup;
	}

	public void setPrintSetup(String printSetup) {
		if (printSetup != null) {
			this.printSetup = new ExcelPrintSetup();
			try {
				String[] _t;
				String key, val;
				double d;
				// Entries are "|"-separated "key=value" pairs, and keys match in any case. Entries
				// that are not exactly key=value are skipped.
				for (String str : printSetup.split("\\|")) {
					_t = str.split("=");
					if (_t.length == 2) {
						key = _t[0];
						val = _t[1];
						if ("PageSize".equalsIgnoreCase(key)) {
							this.printSetup.setPageSize(val);
						} else if ("Landscape".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setLandscape(true);
							} else {
								this.printSetup.setLandscape(false);
							}
						} else if ("AutoBreak".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setAutoBreak(true);
							} else {
								this.printSetup.setAutoBreak(false);
							}
						} else if ("FitToPage".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setFitToPage(true);
							} else {
								this.printSetup.setFitToPage(false);
							}
						} else if ("FitWidth".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setFitWidth(true);
							} else {
								this.printSetup.setFitWidth(false);
							}
						} else if ("FitHeight".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setFitHeight(true);
							} else {
								this.printSetup.setFitHeight(false);
							}
						} else if ("ColorPrint".equalsIgnoreCase(key)) {
							if ("true".equalsIgnoreCase(val) || "1".equals(val)) {
								this.printSetup.setColorPrint(true);
							} else {
								this.printSetup.setColorPrint(false);
							}
						} else if ("TopMargin".equalsIgnoreCase(key)) {
							// An unparsable margin is passed on as -1.
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setTopMargin(d);// margin
						} else if ("BottomMargin".equalsIgnoreCase(key)) {
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setBottomMargin(d);// margin
						} else if ("HeaderMargin".equalsIgnoreCase(key)) {
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setHeaderMargin(d);// margin
						} else if ("FooterMargin".equalsIgnoreCase(key)) {
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setFooterMargin(d);// margin
						} else if ("LeftMargin".equalsIgnoreCase(key)) {
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setLeftMargin(d);// margin
						} else if ("RightMargin".equalsIgnoreCase(key)) {
							d = -1.0;
							try {
								d = Double.parseDouble(val);
							} catch (Exception e0) {
							}
							this.printSetup.setRightMargin(d);// margin
						}
					}
				}
			} catch (Exception ex) {
				// Any unexpected failure leaves printSetup null instead of half-configured.
				this.printSetup = null;
			}
		}
	}

	public boolean isMultiLine() {
		return this.multiLine;
	}

	public int getMultiLineNum() {
		return this.multiLineNum;
	}

	public boolean getIsTreeSheet() {
		return isTreeSheet;
	}

	public void setIsTreeSheet(boolean isTreeSheet) {
		this.isTreeSheet = isTreeSheet;
	}

	public String getTreeChar() {
		return treeChar;
	}

	public void setTreeChar(String treeChar) {
		this.treeChar = treeChar;
	}

	public String getSheetFontName() {
		return sheetFontName;
	}

	/**
	 * set sheet font
	 *
	 * @param sheetFontName
	 *            String
	 */
	public void setSheetFontName(String sheetFontName) {
		this.sheetFontName = sheetFontName;
		// A non-empty font different from the default also becomes the default and header font.
		if (!"".equals(sheetFontName) && !this.defaultFontName.equals(sheetFontName)) {
			this.defaultFontName = sheetFontName;
			this.headerFontName = sheetFontName;
		}
	}

	public int getSheetFontSize() {
		return sheetFontSize;
	}

	/**
	 * set sheet font size
	 *
	 * @param sheetFontSize
	 *            int
	 */
	public void setSheetFontSize(int sheetFontSize) {
		this.sheetFontSize = sheetFontSize;
	}

	/**
	 * set sheet font size
	 *
	 * @param sheetFontSize
	 *            String
	 */
	public void setSheetFontSize(String sheetFontSize) {
		if (sheetFontSize != null && !"".equals(sheetFontSize)) {
			try {
				this.sheetFontSize = Integer.parseInt(sheetFontSize);
				// 0 is ignored for propagation. Other values replace the default and header sizes.
				if (this.sheetFontSize != this.defaultFontSize && this.sheetFontSize != 0) {
					this.defaultFontSize = this.sheetFontSize;
					this.headerFontSize = this.sheetFontSize;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get header background color
	 * 
	 * @return headerBackColor
	 */
	public String getHeaderBackColor() {
		return headerBackColor;
	}

	/**
	 * set header background color
	 * 
	 * @param headerBackColor
	 *            String
	 */
	public void setHeaderBackColor(String headerBackColor) {
		if (headerBackColor != null && headerBackColor.length() == 7 && headerBackColor.startsWith("#")) {
			headerBackColor = headerBackColor.substring(1);
		}
		if (headerBackColor.length() != 6 && CommonUtil.isNumeric(headerBackColor)) {
			headerBackColor = Integer.toHexString(Integer.parseInt(headerBackColor));
		}
		this.headerBackColor = headerBackColor;
	}

	/**
	 * get sum background color
	 * 
	 * @return sumBackColor
	 */
	public String getSumBackColor() {
		return sumBackColor;
	}

	/**
	 * set sum background color
	 * 
	 * @param sumBackColor
	 *            String
	 */
	public void setSumBackColor(String sumBackColor) {
		if (sumBackColor != null && sumBackColor.length() == 7 && sumBackColor.startsWith("#")) {
			sumBackColor = sumBackColor.substring(1);
		}
		if (sumBackColor.length() != 6 && CommonUtil.isNumeric(sumBackColor)) {
			sumBackColor = Integer.toHexString(Integer.parseInt(sumBackColor));
		}
		this.sumBackColor = sumBackColor;
	}

	/**
	 * get columns byte counts
	 *
	 * @return byte counts of all column
	 */
	public Map<String, String> getColLength() {
		return this.colLength;
	}

	/**
	 * get column byte count
	 *
	 * @return byte count of column
	 */
	public String getColLength(int idx) {
		return this.colLength.get(getSaveName(idx));
	}

	/**
	 * get column byte count
	 *
	 * @return byte count of column
	 */
	public String getColLength(int line, int idx) {
		return this.colLength.get(getSaveMultiName(line, idx));
	}

	/**
	 * get column byte count
	 *
	 * @return byte count of column
	 */
	public String getColLength(String saveName) {
		return this.colLength.get(saveName);
	}

	/**
	 * set columns byte counts
	 *
	 * @param colLength
	 *            byte counts of columns
	 */
	public void setColLength(Map<String, String> colLength) {
		this.colLength = colLength;
	}

	/**
	 * set columns byte counts from String
	 *
	 * @param src
	 *            byte counts String
	 */
	public void setColLength(String src) {
		this.colLength = stringToMultiMap(src);
		this.colLengthStr = src;
	}

	/**
	 * get column byte length String
	 *
	 * @return byte length of columns
	 */
	public String getColLengthStr() {
		return this.colLengthStr;
	}

	/**
	 * get colLength2Byte
	 *
	 * @return colLength2Byte
	 */
	public int getColLength2Byte() {
		return this.colLength2Byte;
	}

	/**
	 * set colLength2Byte
	 *
	 * @param colLength2Byte
	 *            int
	 */
	public void setColLength2Byte(int colLength2Byte) {
		this.colLength2Byte = colLength2Byte;
	}

	/**
	 * is colLength2Byte?
	 *
	 * @return true/false
	 */
	public boolean isColLength2Byte() {
		return this.colLength2Byte == 1;
	}

	/**
	 * set colLength2Byte
	 *
	 * @param colLength2Byte
	 *            boolean
	 */
	public void setColLength2Byte(boolean colLength2Byte) {
		this.colLength2Byte = colLength2Byte ? 1 : 0;
	}

	/**
	 * set setColLength2Byte
	 *
	 * @param colLength2Byte
	 *            String
	 */
	public void setColLength2Byte(String colLength2Byte) {
		if (colLength2Byte != null && !"".equals(colLength2Byte)) {
			try {
				this.colLength2Byte = Integer.parseInt(colLength2Byte);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get emptyChar String
	 *
	 * @return emptyChar
	 */
	public String getEmptyChar() {
		return this.emptyChar;
	}

	/**
	 * set emptyChar String
	 *
	 * @param emptyChar
	 *            String
	 */
	public void setEmptyChar(String emptyChar) {
		this.emptyChar = emptyChar;
	}

	/**
	 * get fillRight
	 *
	 * @return fillRight
	 */
	public int getFillRight() {
		return this.fillRight;
	}

	/**
	 * set fillRight
	 *
	 * @param fillRight
	 *            int
	 */
	public void setFillRight(int fillRight) {
		this.fillRight = fillRight;
	}

	/**
	 * is fillRight?
	 *
	 * @return true/false
	 */
	public boolean isFillRight() {
		return this.fillRight == 1;
	}

	/**
	 * set fillRight
	 *
	 * @param fillRight
	 *            boolean
	 */
	public void setFillRight(boolean fillRight) {
		this.fillRight = fillRight ? 1 : 0;
	}

	/**
	 * set setFillRight
	 *
	 * @param fillRight
	 *            String
	 */
	public void setFillRight(String fillRight) {
		if (fillRight != null && !"".equals(fillRight)) {
			try {
				this.fillRight = Integer.parseInt(fillRight);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get cutText
	 *
	 * @return cutText
	 */
	public int getCutText() {
		return this.cutText;
	}

	/**
	 * set cutText
	 *
	 * @param cutText
	 *            int
	 */
	public void setCutText(int cutText) {
		this.cutText = cutText;
	}

	/**
	 * is cutText?
	 *
	 * @return true/false
	 */
	public boolean isCutText() {
		return this.cutText == 1;
	}

	/**
	 * set cutText
	 *
	 * @param cutText
	 *            boolean
	 */
	public void setCutText(boolean cutText) {
		this.cutText = cutText ? 1 : 0;
	}

	/**
	 * set setCutText
	 *
	 * @param cutText
	 *            String
	 */
	public void setCutText(String cutText) {
		if (cutText != null && !"".equals(cutText)) {
			try {
				this.cutText = Integer.parseInt(cutText);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get downloadEncoding String
	 *
	 * @return downloadEncoding
	 */
	public String getDownloadEncoding() {
		return this.downloadEncoding;
	}

	/**
	 * set setDownloadEncoding
	 *
	 * @param downloadEncoding
	 *            String
	 */
	public void setDownloadEncoding(String downloadEncoding) {
		this.downloadEncoding = downloadEncoding;
	}

	// 공통 적용
	/**
	 * set configs of ibsheet
	 * 
	 * @param map
	 *            : config map
	 * @throws Exception
	 *             SaveNames, RecordTypes and RecordFormats all missing
	 */
	public void setSheetConfigMap(Map<String, String> map) throws Exception {
		/**
		 * step1. SaveNames(various configs use SaveNames Array)
		 */
		if (!map.containsKey("SaveNames")) {
			// Save names must exist first, because most column settings are keyed by them.
			String[] typesOrFormats = null;
			if (map.containsKey("RecordTypes")) {
				typesOrFormats = paramToArr(map.get("RecordTypes"));
			} else if (map.containsKey("RecordFormats")) {
				typesOrFormats = paramToArr(map.get("RecordFormats"));
			}
			if (typesOrFormats == null) {
				throw new Exception("SaveNames does not exists");
			} else {
				// Builds placeholders from the RecordTypes or RecordFormats count. Three entries
				// give "saveName_0|saveName_1|saveName_2".
				String ss = "";
				for (int i = 0; i < typesOrFormats.length; i++) {
					if (i > 0) {
						ss += delimParam;
					}
					ss += "saveName_" + i;
				}
				setSaveNames(ss);
			}
		} else {
			setSaveNames(map.get("SaveNames"));
		}
		/**
		 * step2. following configs are optional.
		 */
		for (String k : map.keySet()) {
			if ("downloadTokenValue".equalsIgnoreCase(k)) {
				setDownloadTokenValue(map.get(k));
			} else if ("BaseDir".equalsIgnoreCase(k)) {
				setBaseDir(map.get(k));
			} else if ("FileName".equalsIgnoreCase(k)) {
				setFileName(map.get(k));
			} else if ("ExtendParam".equalsIgnoreCase(k)) {
				setExtendParam(map.get(k));
			} else if ("ExcelRowHeight".equalsIgnoreCase(k)) {
				setExcelRowHeight(map.get(k));
			} else if ("ExcelHeaderRowHeight".equalsIgnoreCase(k)) {
				setExcelHeaderRowHeight(map.get(k));
			} else if ("SheetName".equalsIgnoreCase(k)) {
				setSheetName(map.get(k));
			} else if ("UserMerge".equalsIgnoreCase(k)) {
				setUserMerge(map.get(k));
			} else if ("DownCombo".equalsIgnoreCase(k)) {
				setDownCombo(map.get(k));
			} else if ("ReportXMLURL".equalsIgnoreCase(k)) {
				setReportXMLURL(map.get(k));
			} else if ("ReportXML".equalsIgnoreCase(k)) {
				setReportXML(map.get(k));
			} else if ("TextToGeneral".equalsIgnoreCase(k)) {
				setTextToGeneral(map.get(k));
			} else if ("WordWrap".equalsIgnoreCase(k)) {
				setWordWrap(map.get(k));
			} else if ("AutoSizeColumn".equalsIgnoreCase(k)) {
				setAutoSizeColumn(map.get(k));
			} else if ("Merge".equalsIgnoreCase(k)) {
				setMerge(map.get(k));
			} else if ("MergeMode".equalsIgnoreCase(k)) {
				setMergeMode(map.get(k));
			} else if ("Palette".equalsIgnoreCase(k)) {
				setPalette(map.get(k));
			} else if ("HeaderRows".equalsIgnoreCase(k)) {
				setHeaderRows(map.get(k));
			} else if ("SumStartRow".equalsIgnoreCase(k)) {
				setSumStartRow(map.get(k));
			} else if ("SumEndRow".equalsIgnoreCase(k)) {
				setSumEndRow(map.get(k));
			} else if ("DownHeader".equalsIgnoreCase(k)) {
				setDownHeader(map.get(k));
			} else if ("SheetDesign".equalsIgnoreCase(k)) {
				setSheetDesign(map.get(k));
			} else if ("TitleText".equalsIgnoreCase(k)) {
				setTitleText(map.get(k));
			} else if ("TitleAlign".equalsIgnoreCase(k)) {
				setTitleAlign(map.get(k));
			} else if ("TopText".equalsIgnoreCase(k)) {
				// Reads all ten Top* keys at once. Each must be present, or the split throws.
				setTopConfig(map.get("TopText"), map.get("TopAlign"), map.get("TopHeight"), map.get("TopFontSize"),
						map.get("TopFontBold"), map.get("TopFontUnder"), map.get("TopFontName"),
						map.get("TopFontColor"), map.get("TopBackColor"), map.get("TopBorder"));
			} else if ("BottomText".equalsIgnoreCase(k)) {
				setBottomConfig(map.get("BottomText"), map.get("BottomAlign"), map.get("BottomHeight"),
						map.get("BottomFontSize"), map.get("BottomFontBold"), map.get("BottomFontUnder"),
						map.get("BottomFontName"), map.get("BottomFontColor"), map.get("BottomBackColor"),
						map.get("BottomBorder"));
			} else if ("ComboValidation".equalsIgnoreCase(k)) {
				setComboValidation(map.get(k));
			} else if ("SumRow".equalsIgnoreCase(k)) {
				setSumRow(map.get(k));
			} else if ("SubSumRow".equalsIgnoreCase(k)) {
				setSubSumRow(map.get(k));
			} else if ("CumulateRow".equalsIgnoreCase(k)) {
				setCumulateRow(map.get(k));
			} else if ("TempFile".equalsIgnoreCase(k)) {
				setTempFile(map.get(k));
			} else if ("WorkbookPassword".equalsIgnoreCase(k)) {
				setWorkbookPassword(map.get(k));
			} else if ("AppendPrevSheet".equalsIgnoreCase(k)) {
				setAppendPrevSheet(map.get(k));
			} else if ("NumberFormatMode".equalsIgnoreCase(k)) {
				setNumberFormatMode(map.get(k));
			} else if ("ImageProcessType".equalsIgnoreCase(k)) {
				setImageProcessType(map.get(k));
			} else if ("StartRow".equalsIgnoreCase(k)) {
				setStartRow(map.get(k));
			} else if ("SheetNo".equalsIgnoreCase(k)) {
				setSheetNo(map.get(k));
			} else if ("StartCol".equalsIgnoreCase(k)) {
				setStartCol(map.get(k));
			} else if ("AllTypeToText".equalsIgnoreCase(k)) {
				setAllTypeToText(map.get(k));
			} else if ("ExcelFontSize".equalsIgnoreCase(k)) {
				setDefaultFontSize(map.get(k));
				setHeaderFontSize(map.get(k));
			} else if ("NumberTypeToText".equalsIgnoreCase(k)) {
				setNumberTypeToText(map.get(k));
			} else if ("NumberExMode".equalsIgnoreCase(k)) {
				setNumberExMode(map.get(k));
			} else if ("UseFormula".equalsIgnoreCase(k)) {
				setUseFormula(map.get(k));
			} else if ("CellFormula".equalsIgnoreCase(k)) {
				setCellFormulas(map.get(k));
			} else if ("PrintSetup".equalsIgnoreCase(k)) {
				setPrintSetup(map.get(k));
			} else if ("ColDelim".equalsIgnoreCase(k)) {
				setColDelim(map.get(k));
			} else if ("RowDelim".equalsIgnoreCase(k)) {
				setRowDelim(map.get(k));
			} else if ("ColLength".equalsIgnoreCase(k)) {
				setColLength(map.get(k));
			} else if ("ColLength2Byte".equalsIgnoreCase(k)) {
				setColLength2Byte(map.get(k));
			} else if ("EmptyChar".equalsIgnoreCase(k)) {
				setEmptyChar(map.get(k));
			} else if ("FillRight".equalsIgnoreCase(k)) {
				setFillRight(map.get(k));
			} else if ("CutText".equalsIgnoreCase(k)) {
				setCutText(map.get(k));
			} else if ("DownloadEncoding".equalsIgnoreCase(k)) {
				setDownloadEncoding(map.get(k));
			} else if ("DocOrientation".equalsIgnoreCase(k)) {
				setDocOrientation(map.get(k));
			} else if ("SheetFontName".equalsIgnoreCase(k)) {
				setSheetFontName(map.get(k));
			} else if ("SheetFontSize".equalsIgnoreCase(k)) {
				setSheetFontSize(map.get(k));
			} else if ("HeaderBackColor".equalsIgnoreCase(k)) {
				setHeaderBackColor(map.get(k));
			} else if ("SumBackColor".equalsIgnoreCase(k)) {
				setSumBackColor(map.get(k));
			} else if ("SaveNames".equalsIgnoreCase(k)) {
				// already handled in step1
			} else if ("ColAlign".equalsIgnoreCase(k)) {
				setColAligns(map.get(k));
			} else if ("ColVAlign".equalsIgnoreCase(k)) {
				setColVAligns(map.get(k));
			} else if ("RecordTypes".equalsIgnoreCase(k)) {
				setRecordTypes(map.get(k));
			} else if ("RecordFormats".equalsIgnoreCase(k)) {
				setRecordFormats(map.get(k));
			} else if ("RecordOrgFormats".equalsIgnoreCase(k)) {
				setRecordOrgFormats(map.get(k));
			} else if ("DatePattern".equalsIgnoreCase(k)) {
				setDatePatterns(map.get(k));
			} else if ("ColWidths".equalsIgnoreCase(k)) {
				setColWidths(map.get(k));
			} else if ("RowHeights".equalsIgnoreCase(k)) {
				setRowHeights(map.get(k));
			} else if ("ColVisibles".equalsIgnoreCase(k)) {
				setColVisibles(map.get(k));
			} else if (k.indexOf("IBC") > -1) {
				setIbcct(k, map.get(k));
			}
		}
		// Guarantees a non-null vertical-align map for getColVAlign.
		if (colVAligns == null) {
			Map<String, String> tmap = new HashMap<>();
			setColVAligns(tmap);
		}
		// The caller's config map is emptied.
		map.clear();
		map = null;
	}

	/**
	 * Frees the data maps. Configuration stays usable, but data getters then return null or fail.
	 */
	public void close() {
		if (cellDatas != null) {
			cellDatas.clear();
			cellDatas = null;
		}
		if (rowDatas != null) {
			rowDatas.clear();
			rowDatas = null;
		}
		if (cellDatasBG != null) {
			cellDatasBG.clear();
			cellDatasBG = null;
		}
		if (headers != null) {
			headers.clear();
			headers = null;
		}
	}

	public boolean isMerged(int r, int c) {
		// MergeMode 0 disables merge lookups regardless of the configured ranges.
		if (getMergeMode() == 0) {
			return false;
		}
		boolean ret = false;
		// Parsed ranges are used as given. The string-list path below shifts rows instead.
		if (mergedCell != null && mergedCell.size() > 0) {
			if (getMergedRange(r, c) != null) {
				return true;
			} else {
				return false;
			}
		} else if (getMergeList() != null) {
			int r1 = 0, c1 = 0;
			int r2 = 0, c2 = 0;
			for (int x = 0; x < getMergeList().size(); x++) {
				if (getMergeList().get(x).indexOf(",") > -1) {
					String[] t = getMergeList().get(x).split("\\,");
					if (t.length > 3) {
						r1 = Integer.parseInt(t[0]);
						c1 = Integer.parseInt(t[1]);
						r2 = Integer.parseInt(t[2]);
						c2 = Integer.parseInt(t[3]);
						// When headers are not written, grid rows are shifted up by headerRows.
						// With 2 header rows, "3,0,4,1" covers rows 1..2.
						if (!isDownHeader()) {
							r1 -= getHeaderRows();
							r2 -= getHeaderRows();
						}
						if ((r >= r1 && r <= r2) && (c >= c1 && c <= c2)) {
							return true;
						}
					}
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	public boolean isFooterMerged(int r, int c, List<String> footerMergeList) {
		if (getMergeMode() == 0) {
			return false;
		}
		boolean ret = false;
		if (footerMergeList != null) {
			int r1 = 0, c1 = 0;
			int r2 = 0, c2 = 0;
			for (int x = 0; x < footerMergeList.size(); x++) {
				if (footerMergeList.get(x).indexOf(",") > -1) {
					String[] t = footerMergeList.get(x).split("\\,");
					if (t.length > 3) {
						r1 = Integer.parseInt(t[0]);
						c1 = Integer.parseInt(t[1]);
						r2 = Integer.parseInt(t[2]);
						c2 = Integer.parseInt(t[3]);
						if (!isDownHeader()) {
							r1 -= getHeaderRows();
							r2 -= getHeaderRows();
						}
						if ((r >= r1 && r <= r2) && (c >= c1 && c <= c2)) {
							return true;
						}
					}
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	public String getMergeLength(int r, int c) {
		if (getMergeMode() == 0) {
			return "";
		}
		if (mergedCell != null && mergedCell.size() > 0) {
			int[] f = getMergedRange(r, c);
			if (f != null) {
				// Result is "rows:cols". For the range 1,2,3,4 this gives "3:3".
				return (f[2] - f[0] + 1) + ":" + (f[3] - f[1] + 1);
			} else {
				return "";
			}
		} else if (getMergeList() != null) {
			int r1 = 0, c1 = 0;
			int r2 = 0, c2 = 0;
			for (int x = 0; x < getMergeList().size(); x++) {
				if (getMergeList().get(x).indexOf(",") > -1) {
					String[] t = getMergeList().get(x).split("\\,");
					if (t.length > 3) {
						r1 = Integer.parseInt(t[0]);
						c1 = Integer.parseInt(t[1]);
						r2 = Integer.parseInt(t[2]);
						c2 = Integer.parseInt(t[3]);
						if (!isDownHeader()) {
							r1 -= getHeaderRows();
							r2 -= getHeaderRows();
						}
						if ((r >= r1 && r <= r2) && (c >= c1 && c <= c2)) {
							return (r2 - r1 + 1) + ":" + (c2 - c1 + 1);
						}
					}
				}
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * Unlike the other merge lookups, this ignores MergeMode and gives 1 for an unmerged cell.
	 */
	public int getMergeLengthCol(int r, int c) {
		if (mergedCell != null && mergedCell.size() > 0) {
			int[] f = getMergedRange(r, c);
			if (f != null) {
				return (f[3] - f[1] + 1);
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	public int getMergeLengthRow(int r, int c) {
		if (mergedCell != null && mergedCell.size() > 0) {
			int[] f = getMergedRange(r, c);
			if (f != null) {
				return (f[2] - f[0] + 1);
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * position of a cell inside its merged area: column part (l/m/r/o) + "_" + row part (t/m/b/o)
	 */
	public String getMergedType(int r, int c) {
		if (getMergeMode() == 0) {
			return "";
		}
		if (mergedCell != null && mergedCell.size() > 0) {
			String ret = "";
			int[] f = getMergedRange(r, c);
			if (f != null) {

				int r1 = f[0], c1 = f[1];
				int r2 = f[2], c2 = f[3];

				// Column part l/m/r or o for single-column ranges, then "_", then row part t/m/b
				// or o for single-row ranges. A cell outside every range gives "".
				if (r == r1 && r == r2 && c == c1 && c1 != c2) {
					ret = "l_o";
				} else if (r == r1 && r == r2 && c == c2 && c1 != c2) {
					ret = "r_o";
				} else if (r == r1 && r == r2 && c > c1 && c < c2) {
					ret = "m_o";
				} else if (r == r1 && r == r2 && c == c1 && c == c2) {
					ret = "o_o";
				} else if (r == r1 && c == c1 && r1 != r2 && c1 != c2) {
					ret = "l_t";
				} else if (r == r1 && c == c2 && r1 != r2 && c1 != c2) {
					ret = "r_t";
				} else if (r == r1 && c > c1 && c < c2 && r1 != r2) {
					ret = "m_t";
				} else if (r == r1 && c == c1 && c == c2 && r1 != r2) {
					ret = "o_t";
				} else if (r == r2 && c == c1 && r1 != r2 && c1 != c2) {
					ret = "l_b";
				} else if (r == r2 && c == c2 && r1 != r2 && c1 != c2) {
					ret = "r_b";
				} else if (r == r2 && c > c1 && c < c2 && r1 != r2) {
					ret = "m_b";
				} else if (r == r2 && c == c1 && c == c2 && r1 != r2) {
					ret = "o_b";
				} else if (r > r1 && r < r2 && c == c1 && c1 != c2) {
					ret = "l_m";
				} else if (r > r1 && r < r2 && c == c2 && c1 != c2) {
					ret = "r_m";
				} else if (r > r1 && r < r2 && c > c1 && c < c2) {
					ret = "m_m";
				} else if (r > r1 && r < r2 && c == c1 && c == c2) {
					ret = "o_m";
				}
			}
			return ret;
		} else if (getMergeList() != null) {
			int r1 = 0, c1 = 0;
			int r2 = 0, c2 = 0;
			for (int x = 0; x < getMergeList().size(); x++) {
				if (getMergeList().get(x).indexOf(",") > -1) {
					String[] t = getMergeList().get(x).split("\\,");
					if (t.length > 3) {
						r1 = Integer.parseInt(t[0]);
						c1 = Integer.parseInt(t[1]);
						r2 = Integer.parseInt(t[2]);
						c2 = Integer.parseInt(t[3]);
						if (!isDownHeader()) {
							r1 -= getHeaderRows();
							r2 -= getHeaderRows();
						}
						if ((r >= r1 && r <= r2) && (c >= c1 && c <= c2)) {
							if (r == r1 && r == r2 && c == c1 && c1 != c2) {
								return "l_o";
							} else if (r == r1 && r == r2 && c == c2 && c1 != c2) {
								return "r_o";
							} else if (r == r1 && r == r2 && c > c1 && c < c2) {
								return "m_o";
							} else if (r == r1 && r == r2 && c == c1 && c == c2) {
								return "o_o";
							} else if (r == r1 && c == c1 && r1 != r2 && c1 != c2) {
								return "l_t";
							} else if (r == r1 && c == c2 && r1 != r2 && c1 != c2) {
								return "r_t";
							} else if (r == r1 && c > c1 && c < c2 && r1 != r2) {
								return "m_t";
							} else if (r == r1 && c == c1 && c == c2 && r1 != r2) {
								return "o_t";
							} else if (r == r2 && c == c1 && r1 != r2 && c1 != c2) {
								return "l_b";
							} else if (r == r2 && c == c2 && r1 != r2 && c1 != c2) {
								return "r_b";
							} else if (r == r2 && c > c1 && c < c2 && r1 != r2) {
								return "m_b";
							} else if (r == r2 && c == c1 && c == c2 && r1 != r2) {
								return "o_b";
							} else if (r > r1 && r < r2 && c == c1 && c1 != c2) {
								return "l_m";
							} else if (r > r1 && r < r2 && c == c2 && c1 != c2) {
								return "r_m";
							} else if (r > r1 && r < r2 && c > c1 && c < c2) {
								return "m_m";
							} else if (r > r1 && r < r2 && c == c1 && c == c2) {
								return "o_m";
							} else {
								// In the list path, any in-range cell matched by no case is
								// treated as "o_o".
								return "o_o";
							}
						}
					}
				}
			}
			return "";
		} else {
			return "";
		}
	}

	public String getFooterMergedType(int r, int c, List<String> footerMergeList) {
		if (getMergeMode() == 0) {
			return "";
		}
		if (footerMergeList != null) {
			int r1 = 0, c1 = 0;
			int r2 = 0, c2 = 0;
			for (int x = 0; x < footerMergeList.size(); x++) {
				if (footerMergeList.get(x).indexOf(",") > -1) {
					String[] t = footerMergeList.get(x).split("\\,");
					if (t.length > 3) {
						r1 = Integer.parseInt(t[0]);
						c1 = Integer.parseInt(t[1]);
						r2 = Integer.parseInt(t[2]);
						c2 = Integer.parseInt(t[3]);
						if (!isDownHeader()) {
							r1 -= getHeaderRows();
							r2 -= getHeaderRows();
						}
						if ((r >= r1 && r <= r2) && (c >= c1 && c <= c2)) {
							if (r == r1 && r == r2 && c == c1 && c1 != c2) {
								return "l_o";
							} else if (r == r1 && r == r2 && c == c2 && c1 != c2) {
								return "r_o";
							} else if (r == r1 && r == r2 && c > c1 && c < c2) {
								return "m_o";
							} else if (r == r1 && r == r2 && c == c1 && c == c2) {
								return "o_o";
							} else if (r == r1 && c == c1 && r1 != r2 && c1 != c2) {
								return "l_t";
							} else if (r == r1 && c == c2 && r1 != r2 && c1 != c2) {
								return "r_t";
							} else if (r == r1 && c > c1 && c < c2 && r1 != r2) {
								return "m_t";
							} else if (r == r1 && c == c1 && c == c2 && r1 != r2) {
								return "o_t";
							} else if (r == r2 && c == c1 && r1 != r2 && c1 != c2) {
								return "l_b";
							} else if (r == r2 && c == c2 && r1 != r2 && c1 != c2) {
								return "r_b";
							} else if (r == r2 && c > c1 && c < c2 && r1 != r2) {
								return "m_b";
							} else if (r == r2 && c == c1 && c == c2 && r1 != r2) {
								return "o_b";
							} else if (r > r1 && r < r2 && c == c1 && c1 != c2) {
								return "l_m";
							} else if (r > r1 && r < r2 && c == c2 && c1 != c2) {
								return "r_m";
							} else if (r > r1 && r < r2 && c > c1 && c < c2) {
								return "m_m";
							} else if (r > r1 && r < r2 && c == c1 && c == c2) {
								return "o_m";
							} else {
								return "o_o";
							}
						}
					}
				}
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * return data as json data
	 * 
	 * @return IBSheet config json data
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONObject config = new JSONObject();
		/**
		 * Common Config Start
		 */
		config.put("downloadTokenValue", this.getDownloadTokenValue());
		config.put("BaseDir", this.getBaseDir());
		config.put("FileName", this.getFileName());
		config.put("ExtendParam", this.getExtendParam());
		config.put("ExcelRowHeight", this.getExcelRowHeight());
		config.put("ExcelHeaderRowHeight", this.getExcelHeaderRowHeight());

		config.put("SheetName", this.getSheetName());
		config.put("UserMerge", this.getUserMerge());
		config.put("DownCombo", this.getDownCombo());
		config.put("ReportXMLURL", this.getReportXMLURL());
		config.put("ReportXML", this.getReportXML());
		config.put("TextToGeneral", this.getTextToGeneral());
		config.put("WordWrap", this.getWordWrap());
		config.put("AutoSizeColumn", this.getAutoSizeColumn());
		config.put("Merge", this.getMerge());
		config.put("MergeMode", this.getMergeMode());
		config.put("Palette", this.getPalette());
		config.put("HeaderRows", this.getHeaderRows());
		config.put("SumStartRow", this.getSumStartRow());
		config.put("SumEndRow", this.getSumEndRow());
		config.put("DownHeader", this.getDownHeader());
		config.put("SheetDesign", this.getSheetDesign());
		config.put("TitleText", this.getTitleText());
		config.put("TitleAlign", this.getTitleAlign());
		config.put("ComboValidation", this.getComboValidation());
		config.put("SumRow", this.getSumRow());
		config.put("SubSumRow", this.getSubSumRow());
		config.put("CumulateRow", this.getCumulateRow());
		config.put("TempFile", this.getTempFile());
		config.put("WorkbookPassword", this.getWorkbookPassword());
		config.put("AppendPrevSheet", this.getAppendPrevSheet());
		config.put("NumberFormatMode", this.getNumberFormatMode());
		config.put("StartRow", this.getStartRow());
		config.put("SheetNo", this.getSheetNo());
		config.put("StartCol", this.getStartCol());
		config.put("AllTypeToText", this.getAllTypeToText());
		config.put("ExcelFontSize", this.getDefaultFontSize());
		config.put("NumberTypeToText", this.getNumberTypeToText());
		/**
		 * Common Config End
		 */

		/**
		 * Cell Config Start
		 */
		config.put("SaveNames", this.getSaveNames());
		config.put("ColAlign", this.getColAligns());
		config.put("ColVAlign", this.getColVAligns());
		config.put("RecordTypes", this.getRecordTypes());
		config.put("RecordFormats", this.getRecordFormats());
		config.put("RecordOrgFormats", this.getRecordOrgFormats());
		config.put("DatePattern", this.getDatePatterns());
		config.put("ColWidths", this.getColWidths());
		config.put("RowHeights", this.getRowHeights());
		config.put("ColVisibles", this.getColVisibles());
		config.put("Combo", this.getIbcMap());
		/**
		 * Cell config end
		 */
		json.put("config", config);
		json.put("header", getHeaders());
		return json;
	}

	public String toJsonString() {
		return toJson().toJSONString();
	}

	public CELL_TYPE getType(String saveName) {
		if (cellTypes == null) {
			cellTypes = new HashMap<>();
		}
		if (cellTypes.containsKey(saveName)) {
			return cellTypes.get(saveName);
		} else {
			// The type is derived once per save name and cached. Later config changes do not
			// refresh it.
			CELL_TYPE c = CellUtil.getType(this, saveName);
			cellTypes.put(saveName, c);
			return c;
		}
	}

	/**
	 * return merged range containing a cell; the last matching range wins
	 *
	 * @param r
	 *            row index
	 * @param c
	 *            column index
	 * @return range {r1, c1, r2, c2} or null
	 */
	private int[] getMergedRange(int r, int c) {
		int[] found = null;
		if (mergedCell != null) {
			for (int[] f : mergedCell.values()) {
				// Keeps scanning, so the last matching range in insertion order wins over earlier
				// overlapping ones.
				if (r >= f[0] && r <= f[2] && c >= f[1] && c <= f[3]) {
					found = f;
				}
			}
		}
		return found;
	}

	/**
	 * null to String
	 * 
	 * @param str
	 *            src
	 * @return converted null to empty string
	 */
	private String null2Str(String str) {
		if (str == null) {
			return "";
		} else {
			return str;
		}
	}
}
