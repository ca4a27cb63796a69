/*
 * Builds one JSON object in memory from sheet data and writes it out as a single string when the
 * download ends. Each addSheet call turns one sheet's header rows and data rows into nested
 * objects keyed by row index. It then files the result under "sheet", keyed by the number of
 * sheets added so far. Nothing reaches the output until finish, which writes the text, closes the
 * writer and then drops the tree through close. Every addSheet call must therefore come before
 * finish.
 */
package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CellUtil;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonHandler implements IBSheetHandlerInterface {
	private List<IBSheetData> sheets;
	private String encoding;
	private String fileName;
	private OutputStream os;
	/**
	 * Root of the output tree, whose only key is "sheet"; it becomes null after close, and
	 * getBytes then returns null.
	 */
	private JSONObject jsonData;
	/**
	 * Picks the key for each cell: 0 uses the column index as text, 1 the save name, and 2 the
	 * value of CellUtil.getCidx; it persists across sheets, so a sheet without a ColumnType
	 * parameter keeps the previous sheet's choice.
	 */
	private int columnType = 0;

	private OutputStreamWriter writer = null;

	private boolean logWrite;
	private IBSheetDown parent;

	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}

	public void setParent(IBSheetDown parent) {
		this.parent = parent;
	}

	/**
	 * The file stream is reached only through writer, and os stays null on this path.
	 */
	public JsonHandler(String encoding, String fileName) throws Exception {
		this.encoding = encoding;
		this.fileName = fileName;
		init(new FileOutputStream(new File(fileName)));
	}

	public JsonHandler(String encoding, OutputStream out) throws Exception {
		this.encoding = encoding;
		this.os = out;
		init(out);
	}

	private void init(OutputStream out) throws Exception {
		this.writer = new OutputStreamWriter(out, encoding);
		this.jsonData = new JSONObject();
		this.sheets = new ArrayList<IBSheetData>();
	}

	/**
	 * Encodes with the platform default charset of String.getBytes, not with the configured
	 * encoding.
	 */
	public byte[] getBytes() throws Exception {
		if (jsonData != null) {
			return jsonData.toJSONString().getBytes();
		} else {
			return null;
		}
	}

	/**
	 * addSheet adds the sheet before it reads this count, so sheet keys start at "1".
	 */
	@Override
	public int getSheetNum() {
		return (this.sheets == null ? 0 : this.sheets.size());
	}

	/**
	 * Each parser is closed only after addSheet has read its sheet, in list order.
	 */
	public void addSheetParser(final List<IBSheetDataParser> parserList) throws Exception {
		if (parserList != null) {
			for (IBSheetDataParser row : parserList) {
				this.addSheet(row.getSheetData());
				row.close();
				row = null;
			}
		}
	}

	@SuppressWarnings({ "unchecked"})
	@Override
	public void addSheet(IBSheetData sheetData) throws Exception {
		JSONObject tmpSheet = new JSONObject();
		if (sheets == null) {
			sheets = new ArrayList<IBSheetData>();
		}
		sheets.add(sheetData);

		// A value other than "1" or "2" resets the choice to 0, while an absent or empty value
		// leaves the earlier setting.
		if (sheetData.getExtendParam("ColumnType") != null && !"".equals(sheetData.getExtendParam("ColumnType"))) {
			if ("1".equals(sheetData.getExtendParam("ColumnType"))) {
				columnType = 1;
			} else if ("2".equals(sheetData.getExtendParam("ColumnType"))) {
				columnType = 2;
			} else {
				columnType = 0;
			}
		}

		tmpSheet.put("sheetName", sheetData.getSheetName());
		if (sheetData.isDownHeader()) {
			JSONObject headerObj = new JSONObject();
			for (int i = 0; i < sheetData.getHeaderRows(); i++) {
				JSONObject headerRowObj = new JSONObject();
				// The column count comes from the save names; with columnType 1, duplicate save
				// names share one key, and the later column replaces the earlier one.
				for (int j = 0; j < sheetData.getSaveNames().size(); j++) {
					if (columnType == 0) {
						headerRowObj.put(String.valueOf(j), sheetData.getHeaders(i, j));
					} else if (columnType == 1) {
						headerRowObj.put(sheetData.getSaveNames().get(j), sheetData.getHeaders(i, j));
					} else if (columnType == 2) {
						headerRowObj.put(CellUtil.getCidx(j), sheetData.getHeaders(i, j));
					}
				}
				headerObj.put(String.valueOf(i), headerRowObj);
			}
			tmpSheet.put("header", headerObj);
			// Row keys "0".."n-1" are distinct, so this text equals the header row count.
			tmpSheet.put("headerRows", String.valueOf(headerObj.size()));
		} else {
			tmpSheet.put("headerRows", "0");
			// Without a downloaded header, the "header" key still exists and holds null.
			tmpSheet.put("header", null);
		}

		JSONObject dataObj = new JSONObject();
		String[] cellArr = null;
		String cellVal = null;
		for (int i = 0; i < sheetData.getDataRows(); i++) {
			JSONObject rowObj = new JSONObject();
			// Row mode fetches a whole row array once per row, while map mode asks getCellData for
			// each cell.
			if (sheetData.useRowMode()) {
				cellArr = sheetData.getCellArray(i);
			}
			for (int j = 0; j < sheetData.getSaveNames().size(); j++) {
				if (sheetData.useRowMode()) {
					// Short rows are padded: a 3-cell row with 5 save names gives "" for columns 3
					// and 4.
					if (cellArr.length > j) {
						// text only, without the background-colour suffix (as in map mode)
						cellVal = cellArr[j].split(sheetData.getDelimCellData(), -1)[0];
					} else {
						cellVal = "";
					}
				} else {
					cellVal = sheetData.getCellData(i, j, true);
				}
				if (columnType == 0) {
					rowObj.put(String.valueOf(j), cellVal);
				} else if (columnType == 1) {
					rowObj.put(sheetData.getSaveNames().get(j), cellVal);
				} else if (columnType == 2) {
					rowObj.put(CellUtil.getCidx(j), cellVal);
				}
			}
			dataObj.put(String.valueOf(i), rowObj);
		}
		tmpSheet.put("data", dataObj);
		tmpSheet.put("dataRows", String.valueOf(dataObj.size()));

		// Example: the first sheet lands at sheet."1" and the second at sheet."2", because
		// getSheetNum already counts the current sheet.
		if (jsonData.containsKey("sheet")) {
			((JSONObject) jsonData.get("sheet")).put(String.valueOf(getSheetNum()), tmpSheet);
		} else {
			JSONObject ss = new JSONObject();
			ss.put(String.valueOf(getSheetNum()), tmpSheet);
			jsonData.put("sheet", ss);
		}
		sheetData.close();
		sheetData = null;
	}

	@Override
	public void finish() throws Exception {
		if (writer != null) {
			// The whole document is written in one call, and closing the writer also closes the
			// stream it wraps.
			writer.write(jsonData.toJSONString());
			writer.flush();
			writer.close();
		}
		close();
	}

	@Override
	public void close() {
		this.parent = null;
		if (jsonData != null) {
			jsonData = null;
		}
	}

	public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

	}

	@Override
	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

	}

	public void addChart(Map<String, String> extendParamMap) throws Exception {

	}
}
