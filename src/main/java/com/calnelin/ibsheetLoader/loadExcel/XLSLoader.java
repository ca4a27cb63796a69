/*
 * Reads every sheet of an .xls file through jxl into cell text, normalizing date cells with Java
 * date patterns built from each cell's Excel format. The constructor opens the workbook and
 * records all sheet names. getData builds and caches the whole result on its first call, and close
 * releases both the workbook and the cache. The static excelMonthToJava helper decides which runs
 * of "m" in a format mean month and which mean minutes. The same merged-region fill as the POI
 * loader runs when requested.
 */
package com.calnelin.ibsheetLoader.loadExcel;

import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;
import jxl.Cell;
import jxl.CellType;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.DateFormats;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads .xls workbooks through jxl (JExcelApi) into a sheet -> row -> cell list of strings. It
 * caches the result the same way ExcelPOILoader does, and has no row, column or sheet limits.
 */
public class XLSLoader implements IBSheetLoaderInterface {
	
	/**
	 * When true, every date result is written as the epoch milliseconds of the parsed date instead
	 * of text.
	 */
	private boolean dateToTimeStamp = false;
	
	private Workbook wb;
	
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	
	@SuppressWarnings("unused")
	private boolean logWrite;
	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}
	
	/**
	 * Closes the jxl workbook and clears the cache. getData after this returns a new empty list
	 * because wb is null.
	 */
	public void close() {
		
	    if ( wb != null ) {
            wb.close();
            wb = null;
        }
	    
	    if ( dataList != null ) {
	        dataList.clear ();
	        dataList = null;
	    }
		
	}
	
	/**
	 * Any exception from jxl when opening the file is passed to the caller. Names are taken for
	 * every sheet, since this loader has no sheet limit.
	 */
	public XLSLoader(File file, boolean dateToTimeStamp ) throws Exception {
	    wb = Workbook.getWorkbook ( file );
	    sheetNames = new ArrayList<String>();
	    for ( int snum = 0; snum < wb.getNumberOfSheets (); snum++ ) {
	        sheetNames.add (wb.getSheet (snum).getName ());
	    }
	    this.dateToTimeStamp = dateToTimeStamp;
	}
	
	public XLSLoader(File file) throws Exception {
        this ( file, false );
    }
	
	// Excel "m" means minutes only after an hour part or before a seconds part; otherwise month.
	private static String excelMonthToJava( String fs ) {
	    // Each run of 'm' is judged on its own. The scan goes back over non-date characters to the
	    // nearest y, m, d, h or s, and forward the same way. For example, "yyyy-mm-dd hh:mm:ss"
	    // becomes "yyyy-MM-dd hh:mm:ss".
	    StringBuilder sb = new StringBuilder ( fs );
	    for ( int i = 0; i < sb.length (); i++ ) {
	        if ( sb.charAt ( i ) != 'm' ) continue;
	        int e = i;
	        while ( e < sb.length () && sb.charAt ( e ) == 'm' ) e++;
	        int p = i - 1;
	        while ( p >= 0 && "ymdhs".indexOf ( Character.toLowerCase ( sb.charAt ( p ) ) ) < 0 ) p--;
	        int n = e;
	        while ( n < sb.length () && "ymdhs".indexOf ( Character.toLowerCase ( sb.charAt ( n ) ) ) < 0 ) n++;
	        // A run counts as minutes when the nearest date letter before it is h or H, or the
	        // nearest one after it is s or S. Every other run becomes an uppercase month run of
	        // the same length.
	        boolean minutes = ( p >= 0 && ( sb.charAt ( p ) == 'h' || sb.charAt ( p ) == 'H' ) )
	                || ( n < sb.length () && ( sb.charAt ( n ) == 's' || sb.charAt ( n ) == 'S' ) );
	        if ( !minutes ) {
	            for ( int k = i; k < e; k++ ) sb.setCharAt ( k, 'M' );
	        }
	        // Jumps past the whole run so that its later letters are not judged again.
	        i = e - 1;
	    }
	    return sb.toString ();
	}
	
	/**
	 * Counts every sheet in the workbook, matching the size of getSheetNames.
	 */
	public int getSheetNum() {
		if(wb!=null)
			return wb.getNumberOfSheets();
		else
			return 0;
	}
	
	//worksheet names in spread
	private List<String> sheetNames;
	public List<String> getSheetNames() {
		return sheetNames;
	}

	/**
	 * Prints every cached cell, one line each, to standard output, building the cache first if
	 * needed.
	 */
	public void print() throws IOException {
		
		List<List<List<String>>> datalist = this.getData();
		List<String> r;
		List<List<String>> s;
		for( int snum = 0; snum < datalist.size(); snum++ ) {
			s = datalist.get(snum);
			for( int i = 0; i < s.size(); i++ ) {
				r = s.get(i);
				for( int j = 0; j < r.size(); j++ ) {
					System.out.println("SHEET "+snum+" row "+i+" cell "+j+" = "+r.get(j));
				}
			}
		}
		
	}

	// result -> dataMap[sheet#[row#[cell#]]]
	private List<List<List<String>>> dataList = null; 
	public List<List<List<String>>> getData() throws IOException {
	    return getData(false);
	}
	/**
	 * The first call fixes the result: mergeProcess on later calls has no effect until close
	 * clears the cache.
	 */
	public List<List<List<String>>> getData( boolean mergeProcess ) throws IOException {
	    
        if ( dataList != null ) {
            // 한 번만 파일 다 읽고 다른 처리는 이것을 사용 - 재사용성
            // 다른 파일을 읽을 것입니다, 재사용을 위해 다시 빈 ExcelLoader객체를 등록해야 한다.
            return dataList;
        }
        
        dataList = new ArrayList<List<List<String>>> ();
		
		if(wb!=null) {
			// got dataMap[sheet#[row#[cell#]]]
			List<List<String>> rows;
			Sheet sheet;
			List<String> cells;			
			boolean isDate = false;
			String fs;
			
			for( int snum = 0; snum < wb.getNumberOfSheets (); snum++ ) {
				sheet = wb.getSheet(snum);
				if(sheet!=null) { //sheet
					rows = new ArrayList<List<String>>();

					// Every row index is visited, so list positions match sheet row numbers. Each
					// row is read across the sheet's full column count.
					for ( int i = 0; i < sheet.getRows (); i++ ) {
					    if ( sheet.getRow(i) != null ) {

					        // make a row
		                    cells = new ArrayList<String>();
							
                            for ( int j = 0; j < sheet.getColumns (); j++ ) {
                                // add cells of rows
                                Cell cell = sheet.getCell ( j, i );
                                if ( cell != null ) {
                                    isDate = false;
                                    
                                    // The text jxl shows for the cell is the value that is parsed
                                    // and stored, not the raw number.
                                    String cellText = cell.getContents ();
                                    
                                    try {
                                        // Any failure while reading the format, including the
                                        // DisplayFormat cast, sets fs to null. That routes a
                                        // NUMBER cell to the date-serial branch below.
                                        fs = cell.getCellFormat ().getFormat ().getFormatString ();
                                        String fs2 = "";
                                        String _fs = "";
                                        // The two built-in date formats are changed from their
                                        // displayed month-first text (jxl shows M/d/yy) to a
                                        // year-first form. If parsing fails, the text and format
                                        // stay as they were.
                                        if ( fs != null && ((jxl.biff.DisplayFormat) cell.getCellFormat ().getFormat ()).getFormatIndex () == DateFormats.FORMAT1.getFormatIndex () ) {
                                            _fs = "M/d/yy";
                                            fs2 = "yyyy-MM-dd";
                                        } else if ( fs != null && ((jxl.biff.DisplayFormat) cell.getCellFormat ().getFormat ()).getFormatIndex () == DateFormats.FORMAT9.getFormatIndex () ) {
                                            _fs = "M/d/yy H:mm";
                                            fs2 = "yyyy-MM-dd HH:mm";
                                        }
                                        // fs2 is set only when one of the two indexes matched. For
                                        // example, "3/7/21" parsed as M/d/yy becomes "2021-03-07",
                                        // and fs becomes the year-first pattern used by the checks
                                        // below.
                                        if ( !"".equals ( fs2 ) ) {
                                            // convert to yyyy-MM-dd based format
                                            try {
                                                SimpleDateFormat sf = new SimpleDateFormat ( _fs );
                                                Date d = sf.parse ( cellText );
                                                sf = new SimpleDateFormat ( fs2 );
                                                cellText = sf.format ( d );
                                                fs = fs2;
                                            } catch ( Exception ex ) {

                                            }

                                        }
                                        
                                    } catch ( Exception ex ) {
                                        fs = null;
                                    }
                                    
                                    // Any format that mentions year, month, day, hour or second
                                    // gets its escapes removed and its month runs converted.
                                    if ( fs != null && ( fs.toLowerCase ().indexOf ( "yy" )>-1 || fs.toLowerCase ().indexOf ( "mm" )>-1
                                            || fs.toLowerCase ().indexOf ( "dd" )>-1
                                            || fs.toLowerCase ().indexOf ( "hh" )>-1 || fs.toLowerCase ().indexOf ( "ss" )>-1 ) ) {
                                        fs = excelMonthToJava ( fs.replace ( "yy\\", "yy" ).replace ( "mm\\", "MM" ).replace ( "dd\\", "dd" )
                                                .replace ( "y\\", "y" ).replace ( "m\\", "M" ).replace ( "d\\", "d" ) );
                                        // isDate is set only for formats that hold quote marks.
                                        // Quotes and backslashes are then removed from both the
                                        // pattern and the text, so they still match each other.
                                        if ( fs.indexOf ( "\"" ) > -1 ) {
                                            isDate = true;
                                            fs = fs.replace ( "\"", "" ).replace ( "\\", "" );
                                            cellText = cellText.replace ( "\"", "" ).replace ( "\\", "" );
                                        }
                                    }
                                    
                                    // The text is parsed with the pattern and written back out
                                    // with the same pattern, unless timestamps are requested.
                                    if ( cell.getType() == CellType.DATE || isDate ) {
                                        try {
                                            // A single "h" becomes "HH" only when no "hh" is
                                            // present, so "h:mm" is parsed as "HH:mm".
                                            if ( fs.indexOf ( "hh" ) < 0 && fs.indexOf ( "h" ) > -1 ) {
                                                fs = fs.replace ( "h", "HH" );
                                            }
                                            SimpleDateFormat sf = new SimpleDateFormat ( fs );
                                            Date d = sf.parse ( cellText );
                                            if ( dateToTimeStamp ) {
                                                cells.add ( String.valueOf ( d.getTime () ) );
                                            } else {
                                                cells.add ( sf.format ( d ) );
                                            }
                                        } catch ( ParseException ex ) {
                                            // if starting with dd
                                            if ( fs.startsWith ( "dd" ) ) {
                                                // Text whose pattern starts with "dd" is reduced to
                                                // digits. Spaces are removed, and "/" and "-" are
                                                // treated as separators before each part is padded.
                                                cellText = cellText.replace ( " ", "" ).replace ( "/", "." ).replace ( "-", "." );
                                                if ( cellText.indexOf ( "." ) > -1 ) {
                                                    String xx = "";
                                                    // Each part shorter than two characters gets a
                                                    // leading zero, so "5/3/2021" becomes "05032021".
                                                    for ( String t : cellText.split ( "\\.", -1 ) ) {
                                                        if ( t.length () < 2 )
                                                            t = "0" + t;
                                                        xx += t;
                                                    }
                                                    cellText = xx;
                                                }
                                                cellText = cellText.replace ( ".", "" );
                                                // Eight digits select yyyyMMdd, six select yyMMdd
                                                // and fourteen select yyyyMMddHHmmss. Other lengths
                                                // keep the current pattern. A successful parse is
                                                // written as yyyy-MM-dd, and a failed one keeps the
                                                // digits.
                                                if ( cellText.length () == 6 ) {
                                                    fs = "yyMMdd";
                                                } else if ( cellText.length () == 8 ) {
                                                    fs = "yyyyMMdd";
                                                } else if ( cellText.length () == 14 ) {
                                                    fs = "yyyyMMddHHmmss";
                                                }
                                                SimpleDateFormat sf = new SimpleDateFormat ( fs );
                                                try {
                                                    Date d = sf.parse ( cellText );
                                                    fs = "yyyy-MM-dd";
                                                    sf = new SimpleDateFormat ( fs );
                                                    cellText = sf.format ( d );
                                                    cells.add ( cellText );
                                                } catch ( ParseException x ) {
                                                    cells.add ( cellText );
                                                }
                                            } else {
                                                cells.add ( cellText );
                                            }
                                        }
                                    } else {
                                        // A number with no readable format is treated as an Excel
                                        // date serial through CommonUtil.getJavaDate. The raw text
                                        // is kept only if that conversion throws.
                                        if ( fs == null && cell.getType() == CellType.NUMBER ) {
                                            // If you don't have the format check long date
                                            try {
                                                Date d = CommonUtil.getJavaDate ( Double.parseDouble ( cellText ) );
                                                fs = "yyyy-MM-dd";
                                                if ( dateToTimeStamp ) {
                                                    cells.add ( String.valueOf ( d.getTime () ) );
                                                } else {
                                                    SimpleDateFormat sf = new SimpleDateFormat ( fs );
                                                    cells.add ( sf.format ( d ) );
                                                }
                                            } catch ( Exception ex ) {
                                                cells.add ( cellText );
                                            }
                                        } else {
                                            // Outside the date branches, every cell type stores
                                            // its displayed text unchanged.
                                            if ( cell.getType() == CellType.NUMBER ) {
                                                cells.add ( cellText );
                                            } else if ( cell.getType() == CellType.LABEL ) {
                                                cells.add ( cellText );
                                            } else if ( cell.getType() == CellType.EMPTY ) {
                                                cells.add ( cellText );
                                            } else {
                                                try {
                                                    cells.add ( cellText );
                                                } catch ( Exception ex ) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            rows.add(cells);                            
						}
									
					}

					// The fill uses the string lists after all rows are built, so merged cells
					// receive the already formatted value of the top-left cell.
					if ( mergeProcess ) {
						// fill empty cells of each merged region with the value of its first cell
						Range ra = null;
						int r1, r2, c1, c2;
						String val = null;
						for ( int i = 0; i < sheet.getMergedCells ().length; i++ ) {
							ra = sheet.getMergedCells ()[i];
							r1 = ra.getTopLeft ().getRow ();
							c1 = ra.getTopLeft ().getColumn ();
							r2 = ra.getBottomRight ().getRow ();
							c2 = ra.getBottomRight ().getColumn ();
							val = null;
							// A region whose top-left cell is past the built lists is skipped.
							// Inside a region, only existing cells holding "" or null are
							// overwritten.
							if ( rows.size () > r1 && rows.get ( r1 ).size () > c1 )
								val = rows.get ( r1 ).get ( c1 );
							if ( val != null ) {
								for ( int r = r1; r <= r2; r++ ) {
									for ( int c = c1; c <= c2; c++ ) {
										if ( rows.size () > r && rows.get ( r ).size () > c )
											if ( rows.get ( r ).get ( c ) == null || "".equals ( rows.get ( r ).get ( c ) ) )
												rows.get ( r ).set ( c, val );
									}
								}
							}
						}
					}

					// Each non-null sheet adds exactly one entry, in workbook order.
					dataList.add(rows);
					
				}		
				
			}
			
		}
		
		// The cache itself is returned, so a caller's changes to it show in every later call.
		return dataList;
				
	}
	
}
