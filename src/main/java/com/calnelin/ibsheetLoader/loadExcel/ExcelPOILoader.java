/*
 * Loads an Excel workbook with Apache POI and turns the cells of its first sheets into a cached
 * list of sheets, each a list of rows of cell strings. The constructor opens the file, picks the
 * HSSF or XSSF reader and records the sheet names within the sheet limit. getData does the real
 * work on its first call: it reads every sheet up to the row, column and sheet limits, formats
 * date cells as text or epoch milliseconds, and cleans up numeric text. It can also copy each
 * merged region's top-left value into the region's empty cells. Later calls return the same list
 * until close drops it together with the workbook.
 */
package com.calnelin.ibsheetLoader.loadExcel;

import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelPOILoader implements IBSheetLoaderInterface {
	
	/**
	 * When true, date cells are stored as the epoch milliseconds of the date, as a string, instead
	 * of text in a date pattern.
	 */
	private boolean dateToTimeStamp = false;
	
	/**
	 * Stream the constructor reads the workbook from; inside getData's cell loop a local String
	 * named fs shadows this field.
	 */
	private FileInputStream fs;
	private Workbook wb;

	//default is 0 (no max)
	private int maxRows = 0;
	private int maxColumns = 0;
	private int maxWorkSheets = 0;
	
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	
	private boolean logWrite;
	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}
	
	/**
	 * Closes the workbook only when it implements Closeable and ignores any IOException from it,
	 * then drops the cached data. After this, getData finds wb null and builds a new empty list.
	 */
	public void close() {

		if ( wb != null ) {
			try {
				if ( wb instanceof Closeable ) {
					((Closeable)wb).close ();
				}
			} catch ( IOException x ) {
				// nothing special
			}
			
			wb = null;
		}
		
		if ( dataList != null ) {
			dataList.clear ();
			dataList = null;
		}

	}
	
	public ExcelPOILoader(File file, String fileType, boolean dateToTimeStamp ) throws IOException { 		
		// The three-argument form sets no row or column limit and caps sheets at 100.
		this ( file, fileType, dateToTimeStamp, 0, 0, 100 );
	}
	
	public ExcelPOILoader(File file, String fileType ) throws IOException {
		this ( file, fileType, false );
	}

	/**
	  * Loading Excel data
	  * @param maxRows : Limit to load Rows
	  * @param maxColumns : Limit to load Columns
	  * @param maxWorkSheets : Limit to load Worksheets 
	  */
	public ExcelPOILoader(File file, String fileType, boolean dateToTimeStamp, int maxRows, int maxColumns, int maxWorkSheets) throws IOException { 		
		fs = new FileInputStream(file);
		// Only the exact lowercase types "xls" and "xlt" go straight to HSSF. Any other type tries
		// XSSF first and falls back to HSSF when POI reports the content is not OOXML.
		if ( "xls".equals ( fileType ) || "xlt".equals ( fileType ) ) {
			wb = new HSSFWorkbook ( fs );
		} else {
			try {
				wb = new XSSFWorkbook ( fs);
			} catch ( POIXMLException x ) { // not readable as OOXML, try the HSSF format
				wb = new HSSFWorkbook ( fs );
			} catch ( IOException x ) {
				throw x;
			}
		}
		
		this.maxRows = maxRows;
		this.maxColumns = maxColumns;
		this.maxWorkSheets = maxWorkSheets;
		// Only sheets that fall inside the limit get names, so getSheetNames and getSheetNum
		// agree; for example, 3 sheets with a limit of 100 give 3 names.
		int sheetCnt = (this.maxWorkSheets>0) ? Math.min(wb.getNumberOfSheets(), this.maxWorkSheets) : wb.getNumberOfSheets();
		sheetNames = new ArrayList<String>();
		for ( int snum = 0; snum < sheetCnt; snum++ ) {
			sheetNames.add (wb.getSheetAt(snum).getSheetName());
		}
		this.dateToTimeStamp = dateToTimeStamp;
		
	}
	
	public ExcelPOILoader(File file) throws IOException {
		// The type comes from a substring search of the lowercased name, so both "Data.XLSX" and
		// "a.xltx.tmp" become "xlsx". Any other name, such as .xls or .xlsm, is passed on as
		// "xls".
		this ( file, ( file.getName().toLowerCase().indexOf(".xlsx") > -1 ||  file.getName().toLowerCase().indexOf(".xltx") > -1 ) ? "xlsx" : "xls", false );
	}
	
	public ExcelPOILoader(File file,  boolean dateToTimeStamp ) throws IOException {
		this ( file, ( file.getName().toLowerCase().indexOf(".xlsx") > -1 ||  file.getName().toLowerCase().indexOf(".xltx") > -1 ) ? "xlsx" : "xls", dateToTimeStamp );
	}

	/**
	 * Uses the same sheet cap as the constructor, so the count matches the size of getSheetNames.
	 */
	public int getSheetNum() {
		if(wb!=null)
			return ( this.maxWorkSheets > 0 ) ? Math.min( wb.getNumberOfSheets(), this.maxWorkSheets) : wb.getNumberOfSheets();
		else
			return 0;
	}
	
	//worksheet names in spread
	private List<String> sheetNames;
	public List<String> getSheetNames() {
		return sheetNames;
	}

	public void print() throws IOException {
		
		List<List<List<String>>> datalist = this.getData();
		List<String> r;
		List<List<String>> s;
		for( int snum = 0; snum < datalist.size(); snum++ ) {
			s = datalist.get(snum);
			for( int i = 0; i < s.size(); i++ ) {
				r = s.get(i);
				for( int j = 0; j < r.size(); j++ ) {
				}
			}
		}
		
	}

	// 병합 cell 여부 검색
	// return : 0 최상위, 1 최상위 아닌 다른 cell, 2 최좌, -1 해당없음
	private int isMerged ( Sheet sheet, List<CellRangeAddress> mergeList, int r, int c ) {

		// Regions are scanned in list order and the first test that matches decides the result.
		// The first test is the region's top-left cell. The second test checks only the row (r
		// inside rows r1+1..r2) and the third checks only the column, each with no check on the
		// other axis.
		int r1, r2, c1, c2;
		if ( mergeList != null ) {
			Iterator iterator = mergeList.iterator ();
			CellRangeAddress ra;
			while ( iterator.hasNext () ) {
				ra = (CellRangeAddress) iterator.next ();
				r1 = ra.getFirstRow ();
				r2 = ra.getLastRow ();
				c1 = ra.getFirstColumn ();
				c2 = ra.getLastColumn ();

				if ( r == r1 && c == c1 ) {
					// First cell of merged cell
					return 0;
				} else if ( r > r1 && r <= r2 ) {
					// Row below the first row of merged cell
					return 1;
				} else if ( c > c1 && c <= c2 ) {
					// Column right of the first column of merged cell
					return 2;
				}
			}
		}

		return -1;

	}
	
	// cell 값 검색
	private Cell getMergedFirstCell ( Sheet sheet, List<CellRangeAddress> mergeList, int r, int c ) {

		// Returns the top-left cell of the first region whose rectangle holds (r, c), or null when
		// mergeList is null or no region holds it.
		int r1, r2, c1, c2;
		if ( mergeList != null ) {
			Iterator iterator = mergeList.iterator ();
			CellRangeAddress ra;
			while ( iterator.hasNext () ) {
				ra = (CellRangeAddress) iterator.next ();
				r1 = ra.getFirstRow ();
				r2 = ra.getLastRow ();
				c1 = ra.getFirstColumn ();
				c2 = ra.getLastColumn ();

				if ( r >= r1 && c >= c1 && r <= r2 && c <= c2 ) {
					return sheet.getRow ( r1).getCell ( c1 );
				}
			}
		}

		return null;

	}
	
	// All sheet data
	// Result -> dataMap[sheet#[row#[cell#]]]
	private List<List<List<String>>> dataList = null; 
	public List<List<List<String>>> getData() throws IOException {
		return getData(false);
	}
	/**
	 * The first call fixes the result: its mergeProcess value is baked into the cached list, so a
	 * later getData(true) after getData() returns the unmerged data.
	 */
	public List<List<List<String>>> getData( boolean mergeProcess ) throws IOException {
		
		if ( dataList != null ) {
			// 한 번만 파일 다 읽고 다른 처리는 이것을 사용 - 재사용성
			// 다른 파일을 읽을 것입니다, 재사용을 위해 다시 빈 ExcelLoader객체를 등록해야 한다.
			return dataList;
		}
		
		dataList = new ArrayList<List<List<String>>> ();

		if ( wb != null ) {

			// A limit of 0 reads every sheet; a positive limit reads at most that many sheets,
			// counted from sheet 0.
			int sheetCnt = ( maxWorkSheets != 0 ) ? Math.min ( wb.getNumberOfSheets (), maxWorkSheets ) : wb
						.getNumberOfSheets ();
			
			// Draw all worksheet data
			for ( int snum = 0; snum < sheetCnt; snum++ ) {
				Sheet sheet = wb.getSheetAt ( snum );
				
				if ( sheet != null ) { // sheet
					List<List<String>> rows = new ArrayList<List<String>> ();
					// Empty rows are added before the sheet's first used row so that the list
					// index equals the sheet's row number.
					if ( sheet.getFirstRowNum () > 0 ) {
						for ( int i = 0; i < sheet.getFirstRowNum (); i++ ) {
							// If the first line is not where you started, you will need to make up an empty one
							List<String> cells = new ArrayList<String> ();
							rows.add ( cells );
						}
					}
					// maxRows caps the row index, not the number of rows after the first used one.
					// For example, with maxRows 10 and last row 50, rows 0..9 are read.
					int rowCnt = ( maxRows != 0 ) ? Math.min ( maxRows, sheet.getLastRowNum() + 1 )
							: sheet.getLastRowNum() + 1;
					int colCnt=0;
				
					for ( int i = sheet.getFirstRowNum (); i < rowCnt; i++ ) {						
						Row row = sheet.getRow(i);
						// Missing rows in the middle are padded with an empty row, so row indices
						// keep matching sheet row numbers.
						if ( row == null ) {
							rows.add ( new ArrayList<String> () );
						}
						if ( row != null ) {
							List<String> cells = new ArrayList<String> ();
													
							// getLastCellNum is one past the last cell index, and the loop below
							// runs to colCnt inclusive. With maxColumns 5, colCnt is 4 and columns
							// 0..4 are read.
							colCnt = ( maxColumns != 0 ) ? Math.min ( maxColumns - 1, row.getLastCellNum () )
									: row.getLastCellNum();

							// Without a column limit, the index at getLastCellNum finds no cell,
							// so it adds a trailing "", which the step after the loop removes.
							for ( int j = 0; j <= colCnt; j++ ) {																
								Cell cell = row.getCell ( j);
								if ( cell != null ) { // cell																
									boolean useBuiltIn = false;
									
									// The numeric format index and the format string decide both
									// the date detection and the pattern used below.
									short numFmt = cell.getCellStyle().getDataFormat();
									
									String fs = cell.getCellStyle().getDataFormatString();
                                  
									try {
										
										// A cell is treated as a date when POI reports a
										// date-formatted number, when the format text contains
										// "yy" or "dd", or when the format index is 55 or 56.
										// Non-numeric cells can pass through the last two tests.
										if ( ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted ( cell) )
												|| ( fs != null && !"".equals ( fs ) && ( fs.indexOf ( "yy" ) > -1 || fs.indexOf ( "dd" ) > -1 ) )
												|| numFmt == 55 || numFmt == 56) {										
											
											// For built-in formats below 176, the pattern falls
											// back to yyyy-MM-dd when it has no "mm", "dd" or
											// "hh". Index 14 is forced to yyyy-MM-dd and index 22
											// to yyyy-MM-dd HH:mm.
											if ( numFmt < 176 ) { // Built-in
												useBuiltIn = true;
												if ( fs != null && !"".equals ( fs ) ) {
													if ( fs.toLowerCase ().indexOf ( "mm" ) < 0 && fs.toLowerCase ().indexOf ( "dd" ) < 0
															&& fs.toLowerCase ().indexOf ( "hh" ) < 0 ) {
														fs = "yyyy-MM-dd";
													}
												} else {
													fs = "yyyy-MM-dd";
												}
												if ( numFmt == 14 ) {
													fs = "yyyy-MM-dd";
												} else if ( numFmt == 22 ) {
													fs = "yyyy-MM-dd HH:mm";
												}
											}

											// Excel format -> SimpleDateFormat pattern
											fs = fs.replace ( "yy\\", "yy" ).replace ( "mm\\", "MM" ).replace ( "dd\\", "dd" )
													.replace ( "y\\", "y" ).replace ( "m\\", "M" ).replace ( "d\\", "d" );
											// Quote marks and any remaining backslashes are
											// stripped, so quoted or escaped characters stay in
											// the pattern unquoted.
											if ( fs.indexOf ( "\"" ) > -1 ) {
												fs = fs.replace ( "\"", "" );
											}
											if ( fs.indexOf ( "\\" ) > -1 ) {
												fs = fs.replace ( "\\", "" );
											}
											// "hh" becomes "HH"; otherwise every "h" becomes "HH",
											// so "h:mm" turns into "HH:mm".
											if ( fs.indexOf ( "hh" ) > -1 ) {
												fs = fs.replace ( "hh", "HH" );
											} else if ( fs.indexOf ( "h" ) > -1 ) {
												fs = fs.replace ( "h", "HH" );
											}
											// Only "mm" that sits next to a day or year part, or
											// that is part of "mmm", becomes a month. For example,
											// "dd/mm/yyyy hh:mm" ends as "dd/MM/yyyy HH:mm", and
											// the minutes keep "mm".
											if(fs.indexOf("mmm")> -1) fs = fs.replace("mmmm", "MMMM").replace("mmm", "MMM");
											if(fs.indexOf("mm/dd")> -1) fs = fs.replace("mm/dd", "MM/dd");
											if(fs.indexOf("mm-dd")> -1) fs = fs.replace("mm-dd", "MM-dd");
											if(fs.indexOf("mm.dd")> -1) fs = fs.replace("mm.dd", "MM.dd");
											if(fs.indexOf("dd/mm")> -1) fs = fs.replace("dd/mm", "dd/MM");
											if(fs.indexOf("dd-mm")> -1) fs = fs.replace("dd-mm", "dd-MM");
											if(fs.indexOf("dd.mm")> -1) fs = fs.replace("dd.mm", "dd.MM");
											if(fs.indexOf("ddmm")> -1) fs = fs.replace("ddmm", "ddMM");
											if(fs.indexOf("yy/mm")> -1) fs = fs.replace("yy/mm", "yy/MM");
											if(fs.indexOf("yy-mm")> -1) fs = fs.replace("yy-mm", "yy-MM");
											if(fs.indexOf("yy.mm")> -1) fs = fs.replace("yy.mm", "yy.MM");
											if(fs.indexOf("mm/yy")> -1) fs = fs.replace("mm/yy", "MM/yy");
											if(fs.indexOf("mm-yy")> -1) fs = fs.replace("mm-yy", "MM-yy");
											if(fs.indexOf("mm.yy")> -1) fs = fs.replace("mm.yy", "MM.yy");
											if(fs.indexOf("mmdd")> -1) fs = fs.replace("mmdd", "MMdd");
											if(fs.indexOf("yymm")> -1) fs = fs.replace("yymm", "yyMM");
											if(fs.indexOf("mmyy")> -1) fs = fs.replace("mmyy", "MMyy");
											
											// Date type, a conversion error may occur when parsing Date
											
											try {
												
												// If reading the date or building the pattern
												// throws, the catch stores the plain number for
												// numeric cells and the string value for other
												// cells.
												if(dateToTimeStamp)
													cells.add ( String.valueOf ( cell.getDateCellValue().getTime() ) );
												else {
													SimpleDateFormat sf = new SimpleDateFormat ( fs );
													cells.add ( sf.format ( cell.getDateCellValue () ) );
												}
												
											} catch ( Exception ex ) {
												// If the date format is wrong..
												if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC ) {
													cells.add ( String.valueOf ( cell.getNumericCellValue() ) );
												} else {
													cells.add ( cell.getStringCellValue() );
												}
												
											}

										} else if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC ) {

											// Scientific notation such as "1.0E7" is replaced by
											// switching the cell to string type and reading that
											// text back.
											String t = String.valueOf ( cell.getNumericCellValue() );
											if ( t.indexOf ( "E" ) > -1 || t.indexOf ( "[+]" ) > -1) { // 1.0, 1.0E+6 등 오류 처리
												cell.setCellType ( Cell.CELL_TYPE_STRING );
												t = cell.getStringCellValue ();
											}
											
											if ( fs != null && fs.indexOf ( "." ) > -1 ) {
												t = CommonUtil.fixExcelValue ( t );
												cells.add ( t );
											} else {
												// If it is an integer, it becomes double, so put it in an integer.
												t = CommonUtil.fixExcelValue ( t );
												// With no "." in the format, a trailing ".0" is
												// dropped, so 42.0 with format "General" gives "42".
												if ( t.endsWith ( ".0" ) )
													t = t.replace ( ".0", "" );
												cells.add ( t);
											}

										} else if ( cell.getCellType() == Cell.CELL_TYPE_FORMULA ) {
											try {
												// Reads the formula's cached numeric result. When
												// that read throws, the catch stores the string
												// value instead.
												String t = String.valueOf ( cell.getNumericCellValue ());
												if ( t.indexOf ( "E" ) > -1 || t.indexOf ( "[+]" ) > -1 ) { // 1.0, 1.0E+6 등 오류 처리
													cell.setCellType ( Cell.CELL_TYPE_STRING );
													t = cell.getStringCellValue ();
												}
												if ( fs != null && fs.indexOf ( "." ) > -1 ) {
													cells.add ( t );
												} else {
													if ( t.endsWith ( ".0" ) )
														t = t.replace ( ".0", "" );
													cells.add ( t );
												}
											} catch ( Exception ex ) {
												cells.add ( cell.getStringCellValue () );
											}
										} else if ( cell.getCellType() == Cell.CELL_TYPE_STRING) {
											cells.add ( cell.getStringCellValue() );
										} else if ( cell.getCellType() == Cell.CELL_TYPE_BLANK) {
											cells.add ( "" );
										} else {
											try {
												cells.add ( cell.getStringCellValue() );
											} catch ( Exception ex ) {
												cells.add ( "" );
											}
										}
									} catch ( Exception ex ) {
										// This is the last fallback for any failure in the type
										// handling: the string value if it can be read, otherwise
										// "".
										try {
											cells.add ( cell.getStringCellValue());
										} catch ( Exception ex2 ) {
											cells.add ( "" );
										}
									}								
								} else { 
									// cell==null;
									cells.add ( "" );																	
								}
							}
							
							// Only one trailing "" is removed, so a row ending in several blank
							// cells keeps all of them but the last.
							if ( cells.size () > 0 && "".equals ( cells.get ( cells.size () - 1 ) ) ) {
								// Empty cell break 되는 문제 해결우해..
								cells.remove ( cells.size () - 1 );
							} 
							
							rows.add ( cells );
							
						}
					}
					
					// This step works on the built string lists, so it runs after every row of the
					// sheet is read and sees values already formatted.
					if(mergeProcess) {
						// fill empty cells of each merged region with the value of its first cell
						CellRangeAddress ra = null;
						int r1, r2, c1, c2;
						String val = null;
						for( int i = 0; i < sheet.getNumMergedRegions(); i++ ) {
							ra = sheet.getMergedRegion(i);
							r1 = ra.getFirstRow();
							r2 = ra.getLastRow();
							c1 = ra.getFirstColumn();
							c2 = ra.getLastColumn();
							val = null;
							// The fill is bounds-checked because rows may be shorter than the
							// merged region.
							if(rows.size() > r1 && rows.get(r1).size() > c1)
								val = rows.get(r1).get(c1);
							// Only cells that exist in the lists and hold "" or null are filled.
							// Cells past a row's end are left missing, and non-empty cells keep
							// their own text.
							if(val != null) {
								for(int r = r1; r <= r2; r++){
									for(int c = c1; c <= c2; c++){
										if(rows.size() > r && rows.get(r).size() > c)
											if(rows.get(r).get(c) == null || "".equals(rows.get(r).get(c)))
												rows.get(r).set(c, val);
									}
								}
							}
						}
					}

					dataList.add(rows);
				}
			}

		}
				
		// The returned list is the cache itself, so changes a caller makes to it show in later
		// calls.
		return dataList;

	}
	
}
