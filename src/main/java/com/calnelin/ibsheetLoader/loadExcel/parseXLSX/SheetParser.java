/*
 * Reads one worksheet part with SAX and keeps, for each 1-based row, maps from a cell reference
 * such as "B3" to its text, a CELL_TYPE and a style index. It also records column widths, merged
 * ranges, drawing relationship ids, and row and column counts. startElement opens rows and cells
 * and reads sheet-level elements, characters gathers value and formula text, and endElement
 * resolves shared-string indexes and stores each finished cell and row. Two flags drop rows past
 * maxRows and cells past maxCols. Shared strings must be set before parsing for text cells to be
 * resolved.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import com.calnelin.ibsheet.util.CELL_TYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SheetParser extends DefaultHandler {

	/**
	 * Index i holds sheet row i + 1; rows absent from the sheet are padded with null so the
	 * indexes stay aligned.
	 */
	private List<Map<String, String>> sheetData = null;
	private List<Map<String, CELL_TYPE>> sheetCellType;
	private List<Map<String, Integer>> sheetStyle;
	private Map<String, String> dataMap;
	private Map<String, CELL_TYPE> cellTypeMap;
	private Map<String, Integer> styleMap;
	/**
	 * Maps a row number to the end of its spans attribute; e.g. spans="1:5" on row 3 stores 3 ->
	 * 5.
	 */
	private Map<Integer, Integer> colsMap;
	/**
	 * Maps a zero-based column index to its width; a col element without a usable width stores -1.
	 */
	private Map<Integer, Float> cellWidth;
	/**
	 * Each entry is a ref split on ':', e.g. "A1:C3" becomes ["A1", "C3"].
	 */
	private List<String[]> mergeCell;
	private List<String> sharedString;
	private List<String> drawings;

	public SheetParser() {
		// With no shared strings, shared-string cells keep their numeric index as text and stay
		// OTHER.
		this(null);
	}

	public SheetParser(List<String> sharedString, int maxRows, int maxCols) {
		this(sharedString);
		this.maxRows = maxRows;
		this.maxCols = maxCols;
	}

	public void setSharedString(List<String> sharedString) {
		this.sharedString = sharedString;
	}
	
	public SheetParser(List<String> sharedString) {
		this.sharedString = sharedString;
		sheetData = new ArrayList<Map<String, String>>();
		sheetCellType = new ArrayList<Map<String, CELL_TYPE>>();
		sheetStyle = new ArrayList<Map<String, Integer>>();
		cellWidth = new HashMap<Integer, Float>();
		mergeCell = new ArrayList<String[]>();
		drawings = new ArrayList<String>();
		colsMap = new HashMap<Integer, Integer>();
	}

	private boolean open = false;
	private boolean fopen = false;

	/**
	 * noRowskip turns false at the first row numbered above maxRows and is never set back, so
	 * every later element is ignored. noColskip is reset at each row start and end, and turns
	 * false at the first cell past maxCols in that row.
	 */
	private boolean noRowskip = true;
	private boolean noColskip = true;

	private String idx;
	private CELL_TYPE cellType;
	private int cellStyle;
	private String cellString;
	private String formula;
	/**
	 * rowNum is the current 1-based row, rowCount the largest row number stored, cellNum the
	 * number of cells seen in row 1, and colCount the largest spans end.
	 */
	private int rowNum = 0;
	private int rowCount = 0;
	private int cellNum = 0;
	private int colCount = 0;

	/**
	 * The defaults are the largest row and column counts an .xlsx sheet allows; only the
	 * three-argument constructor narrows them.
	 */
	private int maxRows = 1048576;
	private int maxCols = 16384;

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("row".equals(qName) || "x:row".equals(qName)) {
			noColskip = true;
			// Checked before the skip flags are tested, so a row past the limit is dropped
			// together with its own start tag.
			if (Integer.parseInt(attributes.getValue("r")) > maxRows) {
				noRowskip = false;
			}
		}

		if (noRowskip) {
			if ("c".equals(qName) || "x:c".equals(qName)) {
				// The reference's digits are stripped and the letters converted; e.g. "AB12"
				// becomes "AB", which is 28.
				if (AlphabeticToNum(attributes.getValue("r").replaceAll("\\d",
						"")) > maxCols) {
					noColskip = false;
				}
			}

			if (noColskip) {
				if ("c".equals(qName) || "x:c".equals(qName)) {
					// Only cells in row 1 are counted, so getCellNum reports the width of the
					// first row.
					if (rowNum == 1) {
						cellNum++;
					}
					open = true;
					cellString = "";
					cellStyle = 0;
					// A cell without a t attribute stays FLOAT; OTHER marks a shared-string index
					// that endElement resolves.
					cellType = CELL_TYPE.FLOAT;

					for (int i = 0; i < attributes.getLength(); i++) {
						if ("r".equals(attributes.getQName(i))) {
							idx = attributes.getValue(i);
						} else if ("s".equals(attributes.getQName(i))) {
							cellStyle = Integer.parseInt(attributes.getValue(i));
						} else if ("t".equals(attributes.getQName(i))) {
							if ("inlineStr".equals(attributes.getValue(i))) {
								cellType = CELL_TYPE.TEXT;
							} else if ("s".equals(attributes.getValue(i))) {
								cellType = CELL_TYPE.OTHER;
							} else if ("n".equals(attributes.getValue(i))) {
								cellType = CELL_TYPE.FLOAT;
							} else if ("str".equals(attributes.getValue(i))
									|| "b".equals(attributes.getValue(i))
									|| "e".equals(attributes.getValue(i))) {
								cellType = CELL_TYPE.TEXT;
							}
						}
					}

					return;
				} else if ("f".equals(qName)) {
					// Formula text goes to formula rather than cellString, so cellString holds
					// only the cell's value.
					fopen = true;
					formula = "";
					return;
				} else if ("row".equals(qName) || "x:row".equals(qName)) {
					dataMap = new HashMap<String, String>();
					cellTypeMap = new HashMap<String, CELL_TYPE>();
					styleMap = new HashMap<String, Integer>();
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("r".equals(attributes.getQName(i))) {
							try {
								int x = Integer.parseInt(attributes.getValue(i));
								if (x != rowNum)
									rowNum = x;
							} catch (Exception e) {

							}
						}
						if ("spans".equals(attributes.getQName(i))) {
							try {
								colsMap.put(rowNum, Integer.parseInt(
										attributes.getValue(i).split(":")[1]));
							} catch (Exception e) {

							}
						}
					}

					return;
				} else if ("col".equals(qName) || "x:col".equals(qName)) {
					int min = -1;
					int max = -1;
					float width = 0;
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("min".equals(attributes.getQName(i))) {
							try {
								// min and max are 1-based in the sheet and stored 0-based; e.g.
								// min="2" max="4" width="12.5" sets keys 1, 2 and 3 to 12.5.
								min = Integer.parseInt(attributes.getValue(i))
										- 1;
							} catch (Exception e) {
							}
						} else if ("max".equals(attributes.getQName(i))) {
							try {
								max = Integer.parseInt(attributes.getValue(i))
										- 1;
							} catch (Exception e) {

							}
						} else if ("width".equals(attributes.getQName(i))) {
							try {
								width = Float.parseFloat(attributes.getValue(i));
							} catch (Exception e) {

							}
						}
					}

					// A missing or unparsable min, or a max below min, stores no width.
					if (min > -1 && max >= min) {
						if (width == 0)
							width = -1;

						for (int i = min; i <= max; i++) {
							cellWidth.put(i, width);
						}
					}

					return;
				} else if ("mergeCell".equals(qName) || "x:mergeCell".equals(qName)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						if ("ref".equals(attributes.getQName(i))) {
							try {
								mergeCell.add(attributes.getValue(i).split(":"));
							} catch (Exception e) {

							}
						}
					}
					return;
				} else if ("drawing".equals(qName) || "x:drawing".equals(qName)) {
					for (int i = 0; i < attributes.getLength(); i++) {
						// The attribute name is lowercased before comparing, so r:id matches in
						// any letter case.
						if ("r:id".equals(attributes.getQName(i).toLowerCase())) {
							drawings.add(attributes.getValue(i));
						}
					}
					return;
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("row".equals(qName) || "x:row".equals(qName)) {
			// Reset before the skip test so that a row whose trailing columns were dropped does
			// not affect the next row.
			noColskip = true;
		}
		if (noRowskip) {
			if (noColskip) {
				if ("c".equals(qName) || "x:c".equals(qName)) {
					open = false;
				} else if ("f".equals(qName)) {
					fopen = false;
				} else if ("row".equals(qName) || "x:row".equals(qName)) {
					// Pads with null until this row lands at index rowNum - 1; e.g. with 2 rows
					// stored and rowNum 5, indexes 2 and 3 get null and the row goes to index 4.
					if (sheetData.size() == rowNum - 1) {
						sheetData.add(dataMap);
						sheetCellType.add(cellTypeMap);
						sheetStyle.add(styleMap);
					} else if (sheetData.size() < rowNum - 1) {
						for (int i = sheetData.size(); i < rowNum - 1; i++) {
							sheetData.add(null);
							sheetCellType.add(null);
							sheetStyle.add(null);
						}
						sheetData.add(dataMap);
						sheetCellType.add(cellTypeMap);
						sheetStyle.add(styleMap);
					} else {
						// A row number that is already stored has its data map replaced.
						sheetData.set(rowNum - 1, dataMap);
						sheetCellType.add(cellTypeMap);
						sheetStyle.add(styleMap);
					}
					if (rowNum > rowCount)
						rowCount = rowNum;
					if (colsMap.containsKey(rowNum)
							&& colsMap.get(rowNum) > colCount)
						colCount = colsMap.get(rowNum);
				}

				else if ("drawing".equals(qName)) {

				} else if ("x:drawing".equals(qName)) {

				}

				// Runs after the cell close above, using the type, style and text gathered since
				// the cell's start tag.
				if ("c".equals(qName) || "x:c".equals(qName)) {
					// string
					if (cellType == CELL_TYPE.OTHER && sharedString != null) {
						try {
							int sid = Integer.parseInt(cellString);
							// An index outside the list leaves the index text in place, yet the
							// type still becomes TEXT; a non-numeric value throws inside the try
							// and leaves the type OTHER.
							if (sharedString.size() > sid) {
								cellString = sharedString.get(sid);
								cellString = cellString.replaceAll("_x0000_",
										"");
							}
							cellType = CELL_TYPE.TEXT;
						} catch (Exception e) {

						}
					} else if (cellType == CELL_TYPE.FLOAT && cellString != null && cellString.indexOf(".") < 0)
						cellType = CELL_TYPE.INT;
					
					dataMap.put(idx, cellString);
					cellTypeMap.put(idx, cellType);
					styleMap.put(idx, cellStyle);
				}
			}
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (open) {
			if (fopen) {
				formula += new String(ch, start, length);
			} else {
				// SAX may deliver one text node in several calls, so each piece is appended rather
				// than assigned.
				cellString += new String(ch, start, length);
			}
		}
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public List<Map<String, String>> getData() {
		return sheetData;
	}

	public List<Map<String, CELL_TYPE>> getType() {
		return sheetCellType;
	}

	public List<Map<String, Integer>> getStyle() {
		return sheetStyle;
	}

	public Map<Integer, Float> getCellWidth() {
		return cellWidth;
	}

	public List<String[]> getMergeCell() {
		return mergeCell;
	}

	/**
	 * Returns the highest row number stored, not the number of row elements.
	 */
	public int getRowNum() {
		return rowCount;
	}

	public int getCellNum() {
		return cellNum;
	}

	public int getColCount() {
		return colCount;
	}
	
	public List<String> getDrawings() {
		return drawings;
	}

	public static List<Map<String, String>> parse(File file, List<String> sharedString)
			throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		SheetParser sheet = new SheetParser(sharedString);
		parser.parse(file, sheet);
		return sheet.getData();
	}
	
	public static List<Map<String, String>> parse(File file)
			throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		// For xl/worksheets/sheet1.xml the shared strings are read from xl/sharedStrings.xml, two
		// directory levels up.
		SheetParser sheet = new SheetParser(StringParser.parse(
				new File(file.getParentFile().getParent(), "sharedStrings.xml")));
		parser.parse(file, sheet);
		return sheet.getData();
	}

	public static double AlphabeticToNum(String str) {

		str = new StringBuffer(str).reverse().toString();
		char[] chrArr = str.toCharArray();

		double rtnValue = 0;

		for (int i = 0; i < chrArr.length; i++) {
			if (i == 0) {

				// Subtracting 64 maps 'A' to 1 and 'Z' to 26, and each letter further left weighs
				// 26 times more; so "AB", reversed to "BA", gives 2 + 1 * 26 = 28.
				rtnValue += (double) (chrArr[i] - 64);
			} else {
				rtnValue += (double) (chrArr[i] - 64) * Math.pow(26, i);// 제곱(i승)
																		// 함수
			}
		}

		return rtnValue;
	}

}
