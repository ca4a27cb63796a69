package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CommonUtil;
import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVHandler implements IBSheetHandlerInterface {
	private String fileType = "csv";
	private List<IBSheetData> sheets;
	private String encoding = "UTF-8";
	private String fileName;
	private OutputStream os;
	private boolean ownStream = false;
	private CSVWriter csv = null;
	private OutputStreamWriter writer = null;

	private ByteArrayOutputStream baos = null;

	private char csvSpliter = ',';
	private String csvFullSpliter = ",";
	private String csvFullSpliterBehind = "";
	private int csvSpliterLen = 1;
	private char csvQuote = '\"';
	private char csvEscape = '\"';
	private String csvLine = "\r\n";

	private boolean useColDelim = true;
	private boolean chkFullSize = true;
	private boolean autoLength = false;
	private boolean appendRight = true;
	private String emptyChar = " ";
	private boolean cutText = false;

	private boolean logWrite;
	private IBSheetDown parent;

	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}

	public void setParent(IBSheetDown parent) {
		this.parent = parent;
	}

	public void setFileSpliter(char fileSpliter) {
		this.csvSpliter = fileSpliter;
		this.csvFullSpliter = String.valueOf(fileSpliter);
		this.csvFullSpliterBehind = "";
		this.csvSpliterLen = 1;
	}

	public void setFileSpliter(String fileSpliter) {
		this.csvSpliter = fileSpliter.charAt(0);
		this.csvFullSpliter = fileSpliter;
		char[] temp = fileSpliter.toCharArray();
		this.csvSpliterLen = temp.length;
		if (temp.length > 1) {
			char[] temp2 = new char[temp.length - 1];
			for (int i = 1; i < temp.length; i++) {
				temp2[i - 1] = temp[i];
			}
			this.csvFullSpliterBehind = String.valueOf(temp2);
		} else {
			this.csvFullSpliterBehind = "";
		}
	}

	public void setFileSpliterTab() {
		setFileSpliter('\t');
	}

	public void setFileQuoteNull() {
		this.csvQuote = '\0';
	}

	public void setFileQuote(char fileQuote) {
		this.csvQuote = fileQuote;
	}

	public void setFileEscapeNull() {
		this.csvEscape = '\0';
	}

	public void setFileEscape(char fileEscape) {
		this.csvEscape = fileEscape;
	}

	public void setFileLine(String fileLine) {
		this.csvLine = fileLine;
	}

	public CSVHandler(String fileName) throws Exception {
		this(null, null, new FileOutputStream(new File(fileName)), true);
		this.ownStream = true;
	}

	public CSVHandler(String fileType, String encoding, String fileName) throws Exception {
		this(fileType, encoding, new FileOutputStream(new File(fileName)), true);
		this.ownStream = true;
	}

	public CSVHandler(String fileType, String encoding, OutputStream out) throws Exception {
		this(fileType, encoding, out, true);
	}
	
	public CSVHandler(OutputStream out) throws Exception {
		this(null, null, out, true);
	}

	public CSVHandler(String fileType, String encoding, OutputStream out, boolean useStream) throws Exception {
		if (fileType != null && !"".equals(fileType)) {
			this.fileType = fileType;
		}
		if (encoding != null && !"".equals(encoding)) {
			this.encoding = encoding;
		}
		this.os = out;
		if (useStream) {
			baos = new ByteArrayOutputStream();
			init();
		} else {
			init();
		}
	}

	public void init() throws Exception {
		if (baos != null) {
			writer = new OutputStreamWriter(baos, encoding);
		} else {
			writer = new OutputStreamWriter(os, encoding);
		}
		csv = new CSVWriter(writer, csvSpliter, csvQuote, csvEscape, csvLine);
	}

	public byte[] getBytes() throws Exception {
		if (baos != null) {
			return baos.toByteArray();
		} else {
			return null;
		}
	}

	@Override
	public int getSheetNum() {
		return 0;
	}

	public void addSheetParser(final List<IBSheetDataParser> sheets) throws Exception {
		if (sheets != null) {
			for (IBSheetDataParser sheetData : sheets) {
				this.addSheet(sheetData.getSheetData());
				sheetData.close();
				sheetData = null;
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void addSheet(final IBSheetData sheetData) throws Exception {
		if (sheets == null) {
			sheets = new ArrayList<IBSheetData>();
		}
		sheets.add(sheetData);

		boolean crMode = false;
		if (!"csv".equals(fileType)) {
			crMode = true;
		}

		if ("ColLength".equals(csvFullSpliter)) {
			useColDelim = false;
			if (sheetData.isColLength2Byte()) {
				chkFullSize = true;
			} else {
				chkFullSize = false;
			}
			if (sheetData.getColLengthStr() != null && !"".equals(sheetData.getColLengthStr())) {
				autoLength = false;
			} else {
				autoLength = true;
			}
			if (sheetData.getEmptyChar() != null && !"".equals(sheetData.getEmptyChar())) {
				this.emptyChar = sheetData.getEmptyChar().substring(0, 1);
			}
			appendRight = sheetData.isFillRight();
			cutText = sheetData.isCutText();
		} else {
			useColDelim = true;
		}

		List<String[]> rows = sheetData.getCellArray();
		// col Size
		Map<Integer, Integer> colLengthMap = new HashMap<Integer, Integer>();
		String[] temp = null;
		if (!useColDelim) {
			if (autoLength) {
				if (sheetData.isDownHeader()) {
					for (int i = 0; i < sheetData.getHeaderRows(); i++) {
						temp = getArr(sheetData.getHeaderArray(i), crMode);
						for (int j = 0; j < temp.length; j++) {
							if (!colLengthMap.containsKey(j) || colLengthMap.containsKey(j) && CommonUtil.getLength(temp[j], chkFullSize) + 1 > colLengthMap.get(j)) {
								colLengthMap.put(j, CommonUtil.getLength(temp[j], chkFullSize) + 1);
							}
						}
					}
				}

				for (String[] row : rows) {
					temp = getArr(row, crMode);
					for (int j = 0; j < temp.length; j++) {
						if (!colLengthMap.containsKey(j) || colLengthMap.containsKey(j) && CommonUtil.getLength(temp[j], chkFullSize) + 1 > colLengthMap.get(j)) {
							colLengthMap.put(j, CommonUtil.getLength(temp[j], chkFullSize) + 1);
						}
					}
				}
			} else {
				if (rows.size() > 0 || sheetData.isDownHeader() && sheetData.getHeaderRows() > 0) {
					temp = rows.size() > 0 ? rows.get(0) : sheetData.getHeaderArray(0);
					for (int j = 0; j < temp.length; j++) {
						if (sheetData.getColLength(j) != null) {
							colLengthMap.put(j, Integer.parseInt("0" + sheetData.getColLength(j)));
						} else {
							colLengthMap.put(j, 0);
						}
					}
				}
			}
		}

		if (sheetData.isDownHeader()) {
			for (int i = 0; i < sheetData.getHeaderRows(); i++) {
				if (!this.useColDelim) {
					temp = this.getArr(sheetData.getHeaderArray(i), crMode);
					for (int j = 0; j < temp.length; j++) {
						temp[j] = toLength(temp[j], colLengthMap.get(j));
					}
					csv.writeNext(useColDelim ? temp : new String[] { String.join("", temp) }, true);
				} else {
					csv.writeNext(this.getArr(sheetData.getHeaderArray(i), crMode), true);
				}
			}
		}

		for (String[] row : rows) {
			if (!useColDelim) {
				temp = getArr(row, crMode);
				for (int j = 0; j < temp.length; j++) {
					temp[j] = toLength(temp[j], colLengthMap.get(j));
				}
				csv.writeNext(useColDelim ? temp : new String[] { String.join("", temp) }, true);
			} else {
				csv.writeNext(getArr(row, crMode), true);
			}
		}
		rows.clear();
		rows = null;
		sheetData.close();
	}

	private String[] getArr(String[] arr, boolean crMode) {
		// \n -> " ", \r -> ""
		String[] cells = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			if (crMode) {
				cells[i] = CommonUtil.replace(CommonUtil.replace(arr[i], "\n", " "), "\r", "");
			} else {
				cells[i] = arr[i];
			}
			if (cells[i] == null) {
				cells[i] = "";
			}
			if (cells[i].indexOf("\u0006") > -1) {
				// keep only the text before the first separator
				cells[i] = cells[i].substring(0, cells[i].indexOf("\u0006"));
			}
			if (useColDelim && i > 0 && csvSpliterLen > 1) {
				cells[i] = csvFullSpliterBehind + cells[i];
			}
		}
		return cells;
	}

	@Override
	public void finish() throws Exception {
		// Closing the CSVWriter flushes and closes the writer it wraps.
		if (csv != null) {
			csv.flush();
			csv.close();
			csv = null;
		}

		if (baos != null) {
			if (os != null) {
				baos.flush();
				baos.close();
				os.write(baos.toByteArray());
			}
		}
		if (ownStream && os != null) {
			os.close();
			os = null;
		}
	}

	@Override
	public void close() {
		this.parent = null;
		if (this.csv != null) {
			try {
				this.csv.flush();
				this.csv.close();
			} catch (IOException e) {
				if (logWrite) {
					e.printStackTrace();
				}
			}
			this.csv = null;
		}
		if (this.ownStream && this.os != null) {
			try {
				this.os.close();
			} catch (IOException e) {
				if (logWrite) {
					e.printStackTrace();
				}
			}
			this.os = null;
		}
	}

	public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

	}

	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

	}

	public void addChart(Map<String, String> extendParamMap) throws Exception {

	}

	private String toLength(String src, int maxLength) {
		String ret = src;
		if (src == null) {
			ret = "";
		}
		// pad up to maxLength, then cut back if allowed; padding is re-checked after each cut
		while (true) {
			if (CommonUtil.getLength(ret, chkFullSize) < maxLength && (!this.cutText || CommonUtil.getLength(ret + this.emptyChar, chkFullSize) <= maxLength)) {
				if (this.appendRight) {
					ret = ret + this.emptyChar;
				} else {
					ret = this.emptyChar + ret;
				}
				continue;
			}
			if (!this.cutText || CommonUtil.getLength(ret, chkFullSize) <= maxLength) {
				return ret;
			}
			ret = ret.substring(0, ret.length() - 1);
		}
	}
}
