/*
 * Loads an XLSX workbook by unzipping it into a temporary folder and SAX-parsing the shared
 * strings, the workbook's sheet list, the styles and then each listed sheet file. The results are
 * kept in parallel per-sheet lists that share one index: cell text, style indices, cell types,
 * column counts and merge ranges. The constructor does all of the parsing and deletes the
 * temporary folder before it returns. getData later turns the stored cell maps into rows of
 * display strings, using the number and date formats from the parsed styles, and can copy
 * merged-cell values. It caches that result until close clears it.
 */
package com.calnelin.ibsheetLoader.loadExcel;

import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ZipFileHandler;
import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.SheetParser;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.StringParser;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.StyleParser;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.WorkbookParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XLSXLoader implements IBSheetLoaderInterface {

	private boolean logWrite;

	/**
	 * One entry per kept sheet, holding a list of row maps keyed by cell reference; the digits of
	 * a key give the row and the letters give the column. An entry stays null when its sheet file
	 * was not found or resolved outside the temporary folder.
	 */
	private List<List<Map<String, String>>> sheets;

	/**
	 * Per-cell style indices with the same shape as sheets; getData resolves each one through
	 * cs.getStyle.
	 */
	private List<List<Map<String, Integer>>> sheetStyles;

	private List<List<Map<String, CELL_TYPE>>> sheetTypes;

	private List<Integer> sheetCols;

	/**
	 * Each entry is a start and end cell reference of a merged range; getData reads them only when
	 * mergeProcess is true.
	 */
	private List<List<String[]>> sheetMerges;

	private String tempFolder;

	private List<String> sheetNames;

	private List<String> sheetFiles;

	/**
	 * Stays null when the archive has no sharedStrings.xml; it is handed to every SheetParser.
	 */
	private List<String> sharedString;

	public void setLog(boolean ilog) {
		this.logWrite = ilog;
	}

	public XLSXLoader(File file) throws Exception {

		// The defaults match the Excel worksheet limits of 1048576 rows and 16384 columns, cap the
		// workbook at 100 sheets and leave dates as formatted text.
		this(file, false, 1048576 , 16384 , 100 );

	}

	public XLSXLoader(File file, int maxRow, int maxCol, int maxWorkSheet)
			throws Exception {
		this(file, false, maxRow, maxCol, maxWorkSheet);

	}

	public XLSXLoader(File file, boolean dateToTimeStamp, int maxRow,
			int maxCol, int maxWorkSheet) throws Exception {
		this.dateToTimeStamp = dateToTimeStamp;

		sheets = new ArrayList<List<Map<String, String>>>();
		sheetStyles = new ArrayList<List<Map<String, Integer>>>();
		sheetTypes = new ArrayList<List<Map<String, CELL_TYPE>>>();
		sheetCols = new ArrayList<Integer>();
		sheetMerges = new ArrayList<List<String[]>>();

		// A random UUID gives each loader its own folder, so two instances never unzip into the
		// same place.
		tempFolder = CommonUtil.getTempDir() + UUID.randomUUID().toString();
		ZipFileHandler.unzip(file, tempFolder);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Turning off external entities keeps the parser from loading content that the unzipped
		// XML points to outside itself.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		StringParser sp = new StringParser();

		File sheetPath = new File(tempFolder, "xl");

		// Only plain files directly under xl are handled here; the sheet files in subfolders are
		// reached later through sheetFiles.
		if (sheetPath.exists()) {
			for (File tempFile : sheetPath.listFiles()) {
				if (!tempFile.isFile()) {
					continue;
				}
				String parentFolder = tempFile.getParent();
				String tempFileName = tempFile.getName();

				if ("sharedStrings.xml".equals(tempFileName)) {
					parser.parse(tempFile, sp);
					sharedString = sp.getStrings();
				} else if ("workbook.xml".equals(tempFileName)) {
					sheetNames = new ArrayList<String>();
					sheetFiles = new ArrayList<String>();
					List<String[]> t = WorkbookParser.parse(tempFile);
					for (String[] x : t) {
						// These null placeholders keep all five per-sheet lists aligned with
						// sheetNames, so the later set(i, ...) calls work even for a sheet that is
						// never parsed.
						sheets.add(null);
						sheetStyles.add(null);
						sheetTypes.add(null);
						sheetCols.add(null);
						sheetMerges.add(null);

						sheetNames.add(x[0]);
						sheetFiles.add(x[1]);
						// The check runs after the add, so at most maxWorkSheet sheets are kept.
						// With 120 sheets and a limit of 100, only the first 100 are kept.
						if (sheetNames.size() >= maxWorkSheet) {
							break;
						}
					}

				} else if ("styles.xml".equals(tempFileName)) {
					cs = StyleParser.parse(tempFile);
				}
			}
		}

		// This loop runs only after the whole folder scan, so sharedString is already set before
		// any SheetParser receives it, whatever order listFiles returned.
		for (int i = 0; i < sheetNames.size(); i++) {

			File f = new File(sheetPath, sheetFiles.get(i));
			// A sheet path that uses ".." to resolve outside the temporary folder is not parsed,
			// and its entries stay null.
			if (f.exists() && isInside(new File(tempFolder), f)) {

				SheetParser sheet = new SheetParser(sharedString, maxRow,
						maxCol);
				parser.parse(f, sheet);
				sheets.set(i, sheet.getData());
				sheetStyles.set(i, sheet.getStyle());
				sheetTypes.set(i, sheet.getType());
				sheetCols.set(i, sheet.getColCount());
				sheetMerges.set(i, sheet.getMergeCell());
			}

		}

		sp = null;
		parser = null;
		// The parsed data stays in memory after the unzipped files are removed.
		CommonUtil.deleteDir(tempFolder);

	}

	private boolean dateToTimeStamp = false;

	private CellStyle cs;

	/**
	 * Canonical paths resolve ".." and links before the comparison. The separator is appended so
	 * that a folder "abc" does not count as containing a sibling "abcd".
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath)
				|| path.startsWith(basePath + File.separator);
	}

	/**
	 * Clearing dataList means the next getData call rebuilds its rows from the stored sheet maps.
	 */
	public void close() {
		if (tempFolder != null) {
			CommonUtil.deleteDir(tempFolder);
		}

		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
	}

	/**
	 * The count includes placeholder entries for sheets that were never parsed.
	 */
	public int getSheetNum() {
		if (sheets != null) {
			return sheets.size();
		}
		return 0;
	}

	public List<String> getSheetNames() {
		return sheetNames;
	}

	/**
	 * The column index runs only up to the number of entries in the row map. A row holding cells
	 * in columns A and D therefore prints only column A.
	 */
	public void print() {
		if (sheets == null) {
			return;
		}
		for (int snum = 0; snum < sheets.size(); snum++) {
			List<Map<String, String>> sheetData = sheets.get(snum);
			if (sheetData == null) {
				continue;
			}
			for (int i = 0; i < sheetData.size(); i++) {

				Map<String, String> cellData = sheetData.get(i);

				if (cellData == null) {
					continue;
				}
				for (int j = 0; j < cellData.size(); j++) {
					String key = CellUtil.getCellNum(i, j);
					if (cellData.containsKey(key)) {
						System.out.print("SHEET " + snum + " row " + i
								+ " cell " + j + " = ");
						System.out.print(cellData.get(key));
						System.out.print("\r\n");
					}

				}
			}
		}
	}


	private List<List<List<String>>> dataList = null;

	public List<List<List<String>>> getData() throws IOException {
		return this.getData(false);
	}

	/**
	 * The first call decides mergeProcess. Later calls return the cached list whatever flag they
	 * pass.
	 */
	public List<List<List<String>>> getData(boolean mergeProcess)
			throws IOException {
		if (dataList != null) {
			return dataList;
		}
		dataList = new ArrayList<List<List<String>>>();

		if (sheets != null) {
			for (int snum = 0; snum < sheets.size(); snum++) {
				List<Map<String, String>> sheetData = sheets.get(snum);
				List<Map<String, Integer>> sheetStyle = sheetStyles.get(snum);
				List<Map<String, CELL_TYPE>> sheetType = sheetTypes.get(snum);
				List<String[]> sheetMerge = sheetMerges.get(snum);

				if (sheetData == null) {
					continue;
				}
				List<List<String>> rows = new ArrayList<List<String>>();
				for (int i = 0; i < sheetData.size(); i++) {

					Map<String, String> cellData = sheetData.get(i);
					// Style and type lists can be shorter than the data list; an empty map makes
					// later lookups return null instead of failing.
					Map<String, Integer> cellStyle = sheetStyle.size() > i ? sheetStyle
							.get(i)
							: new HashMap<String, Integer>();
					Map<String, CELL_TYPE> cellType = sheetType.size() > i ? sheetType
							.get(i) : new HashMap<String, CELL_TYPE>();

					if (cellData != null) {
						// The width is the highest column index found in this row's keys plus one.
						// Keys in columns A and C give three cells, and the missing B becomes "".
						int sheetColCount = 0;
						for (String _key : cellData.keySet()) {
							if (CellUtil.getCellNum(_key.replaceAll("[0-9]", "")) >= sheetColCount) {
								sheetColCount = CellUtil.getCellNum(_key
										.replaceAll("[0-9]", "")) + 1;
							}
						}

						List<String> cells = new ArrayList<String>();
						for (int j = 0; j < sheetColCount; j++) {
							String key = CellUtil.getCellNum(i, j);

							if (cellData.containsKey(key)) {
								String cellText = cellData.get(key);

								String fs = null;
								// A null style index, a missing style or a null cs throws here and
								// leaves fs null, so the cell falls through to the unformatted
								// branch.
								try {
									fs = this.cs.getStyle(
											cellStyle.get(key)).getNumFmt();
								} catch (Exception e) {
									fs = null;
								}

								try {
									int numFmtId = this.cs.getStyle(
											cellStyle.get(key)).getNumFmtId();
									// For ids outside the built-in date ranges listed below, fs
									// keeps the format string read from styles.
									if (numFmtId != -1 && numFmtId < 176) {

										// built-in date/time number format ids
										if (((numFmtId >= 14) && (numFmtId <= 22))
												|| ((numFmtId >= 27) && (numFmtId <= 36))
												|| ((numFmtId >= 50) && (numFmtId <= 58))) {
											// A fractional serial value carries a time of day, so
											// it gets date and time; a whole one ("45306" or
											// "45306.0") gets the date only.
											if ((cellText != null)
													&& (cellText.indexOf(".") > -1) && !cellText.endsWith(".0")) {
												fs = "yyyy-MM-dd HH:mm:ss";
											} else if (cellText != null) {
												fs = "yyyy-MM-dd";
											}
										}
									}
								} catch (Exception e) {
									fs = null;
								}

								// Blank or empty text skips formatting and goes to the unformatted
								// branch.
								if ((fs != null)
										&& (cellText != null) && !("".equals(cellText.trim())) ) {
									// Formats containing 0 or # are numeric. The fixed date
									// patterns chosen above contain neither, so they reach the
									// date branch instead.
									if ((fs.indexOf("0") > -1)
											|| (fs.indexOf("#") > -1)) {

										if (fs.indexOf(".") > -1) {
											cells.add(CommonUtil.fixExcelValue(cellText));
										} else {

											// With no decimal point in the format, "12.6" is
											// rounded as a float to "13". Text that still fails
											// Integer.parseInt, such as values beyond the int
											// range, is kept as it is.
											try {
												if (cellText.indexOf(".") > -1) {
													cellText = Math
															.round(Float
																	.parseFloat(cellText))
															+ "";
												}
												cells.add(String
														.valueOf(Integer
																.parseInt(cellText)));
											} catch (Exception e) {
												cells.add(cellText);
											}
										}

									} else if (((fs.toLowerCase().indexOf("y") > -1)
											|| (fs.toLowerCase().indexOf("m") > -1) || (fs
												.toLowerCase().indexOf("d") > -1))) {


										// These replacements turn an Excel date format into a
										// SimpleDateFormat pattern. They drop escape backslashes
										// and quotes, map hours to HH, and change mm to MM
										// wherever it sits next to a day or year.
										fs = fs
												.replace("yy\\", "yy")
												.replace("mm\\", "MM")
												.replace("dd\\", "dd")
												.replace("y\\", "y")
												.replace("m\\", "M")
												.replace("d\\", "d");

										if (fs.indexOf("\"") > -1)
											fs = fs.replace("\"", "");
										if (fs.indexOf("\\") > -1)
											fs = fs.replace("\\", "");

										if (fs.indexOf("hh") > -1)
											fs = fs.replace("hh", "HH");
										else if (fs.indexOf("h") > -1)
											fs = fs.replace("h", "HH");

										if (fs.indexOf("mm/dd") > -1)
											fs = fs.replace("mm/dd",
													"MM/dd");
										if (fs.indexOf("mm-dd") > -1)
											fs = fs.replace("mm-dd",
													"MM-dd");
										if (fs.indexOf("mm.dd") > -1)
											fs = fs.replace("mm.dd",
													"MM.dd");

										if (fs.indexOf("dd/mm") > -1)
											fs = fs.replace("dd/mm",
													"dd/MM");
										if (fs.indexOf("dd-mm") > -1)
											fs = fs.replace("dd-mm",
													"dd-MM");
										if (fs.indexOf("dd.mm") > -1)
											fs = fs.replace("dd.mm",
													"dd.MM");
										if (fs.indexOf("ddmm") > -1)
											fs = fs.replace("ddmm", "ddMM");

										if (fs.indexOf("yy/mm") > -1)
											fs = fs.replace("yy/mm",
													"yy/MM");
										if (fs.indexOf("yy-mm") > -1)
											fs = fs.replace("yy-mm",
													"yy-MM");
										if (fs.indexOf("yy.mm") > -1)
											fs = fs.replace("yy.mm",
													"yy.MM");
										if (fs.indexOf("mm/yy") > -1)
											fs = fs.replace("mm/yy",
													"MM/yy");
										if (fs.indexOf("mm-yy") > -1)
											fs = fs.replace("mm-yy",
													"MM-yy");
										if (fs.indexOf("mm.yy") > -1)
											fs = fs.replace("mm.yy",
													"MM.yy");

										if (fs.indexOf("mmdd") > -1)
											fs = fs.replace("mmdd", "MMdd");
										if (fs.indexOf("yymm") > -1)
											fs = fs.replace("yymm", "yyMM");
										if (fs.indexOf("mmyy") > -1)
											fs = fs.replace("mmyy", "MMyy");

										// Without hours or seconds every "m" is a month.
										if (fs.indexOf("H") < 0 && fs.indexOf("s") < 0)
											fs = fs.replace("m", "M");

										// Text containing quotes or backslashes is treated as
										// literal date text rather than a serial number, so it is
										// only parsed, with fs, when timestamps are wanted.
										if ((cellText.indexOf("\"") > -1)
												|| (cellText.indexOf("\\") > -1)) {
											cellText = cellText.replace(
													"\"", "").replace("\\", "");

											if (dateToTimeStamp == true) {
												SimpleDateFormat sf = new SimpleDateFormat(
														fs);
												try {
													Date d = sf
															.parse(cellText);
													cells.add(String
															.valueOf(d
																	.getTime()));
												} catch (ParseException e) {
													cells.add(cellText);
												}
											} else {
												cells.add(cellText);
											}

										} else {
											// Otherwise the text is read as an Excel serial
											// number; text that is not numeric falls to the catch
											// and is kept raw.
											try {

												Date d = CommonUtil
														.getJavaDate(Double
																.parseDouble(cellText));
												if (fs.indexOf("hh") < 0
														&& fs.indexOf("h") > -1)
												{
													fs = fs.replace("h",
															"HH");
												}
												SimpleDateFormat sf = new SimpleDateFormat(
														fs);
												// The timestamp is the milliseconds value from
												// Date.getTime, and the formatted pattern is not
												// used in that case.
												if (dateToTimeStamp == true)
													cells.add(String
															.valueOf(d
																	.getTime()));
												else
													cells.add(sf
															.format(d));
											} catch (Exception e) {
												cells.add(cellText);
											}
										}

									} else {
										// Formats with no 0, #, y, m or d, such as "General" or
										// "@", pass the text through unchanged.
										cells.add(cellText);
									}

								} else {
									// Unformatted whole numbers drop a trailing ".0", so "3.0"
									// becomes "3" while "2.5" stays as it is.
									if (cellText.endsWith(".0")) {
										try {
											cellText = cellText.replace(".0", "");
											cells.add(String.valueOf(Integer.parseInt(cellText)));
										} catch (Exception e) {
											cells.add(cellText);
										}

									} else {
										cells.add(cellText);
									}
								}
							}
							else {
								// Absent cells are filled with "", so every row list has exactly
								// its computed width.
								cells.add("");
							}
						}
						rows.add(cells);
					} else {
						// A null row still adds an empty list, which keeps each list index equal
						// to its row index for the merge step.
						rows.add(new ArrayList<String>());
					}
				}
				// Each merged range copies its top-left value into any null or empty cell inside
				// it. Cells beyond a row's length are not added. For a merge of A1:B2 with "x" in
				// A1, all four cells become "x" when the rows are wide enough.
				if (mergeProcess && sheetMerge != null) {
					String[] ra = null;
					int r1 = 0;
					int r2 = 0;
					int c1 = 0;
					int c2 = 0;
					int[] rc1;
					int[] rc2;
					String val = null;
					for (int i = 0; i < sheetMerge.size(); i++) {
						ra = sheetMerge.get(i);
						if(ra !=null && ra.length >=2){
							rc1 = CellUtil.getCellRange(ra[0]);
							rc2 = CellUtil.getCellRange(ra[1]);
							r1 = rc1[0];
							c1 = rc1[1];
							r2 = rc2[0];
							c2 = rc2[1];
							val = null;
							// When the top-left cell lies outside the built rows, val stays null
							// and the whole range is skipped.
							if (rows.size() > r1 && rows.get(r1).size() > c1) {
								val = rows.get(r1).get(c1);
							}
							if (val != null) {
								for (int r = r1; r <= r2; r++) {
									for (int c = c1; c <= c2; c++) {
										if (rows.size() > r
												&& rows.get(r).size() > c
												&& (rows.get(r).get(c) == null || ""
												.equals(rows.get(r).get(c)))) {
											rows.get(r).set(c, val);
										}
									}
								}
							}
						}

					}
				}

				// Sheets skipped for null data are not added here, so an index into dataList can
				// differ from the sheet's index in sheetNames.
				dataList.add(rows);
				}
		}
		return dataList;
	}

}
