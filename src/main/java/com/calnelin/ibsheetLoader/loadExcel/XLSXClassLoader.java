/*
 * Unzips an XLSX file into a per-instance temporary folder and reads the shared strings, the
 * workbook's sheet list and the styles from its xl folder. It then parses each sheet into per-row
 * maps of cell text, style id and cell type, keyed by CellUtil.getCellNum. The constructor keeps
 * these maps and also builds an IBWorkbook from them, with cells, column widths, merged ranges and
 * anchored images, before deleting the folder. getData later turns the kept maps into strings per
 * sheet and row, applying number and date formats from the parsed styles. It caches that result
 * until close.
 */
package com.calnelin.ibsheetLoader.loadExcel;

import com.calnelin.ibsheet.excel.xlsx.IBAnchor;
import com.calnelin.ibsheet.excel.xlsx.IBCell;
import com.calnelin.ibsheet.excel.xlsx.IBRow;
import com.calnelin.ibsheet.excel.xlsx.IBSheet;
import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;
import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;
import com.calnelin.ibsheet.util.ZipFileHandler;
import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.DrawingParser;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.RelIndexParser;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 이 클래스는 XLSX parsing 기능을 수행 합니다. (신버전 excel 클래스)
 *
 */
public class XLSXClassLoader implements IBSheetLoaderInterface {

	private boolean logWrite;
	
	public void setLog(boolean write){
		this.logWrite = write;
	}
	private IBWorkbook wb;
	
	/**
	 * Delegates with dateToTimeStamp false, so getData writes dates as formatted text rather than
	 * epoch milliseconds.
	 */
	public XLSXClassLoader(File file) throws Exception {
		this(file,false);
	}
	
	/**
	 * All parsing happens here, so the getters only read state; any unzip, SAX setup or parse
	 * failure is thrown from the constructor. The random UUID gives each instance its own
	 * extraction folder.
	 */
	public XLSXClassLoader(File file,boolean dateToTimeStamp) throws Exception {
		wb = new IBWorkbook();
		wb.setRowBuffer(-1);
		wb.setUseTempFile(false);
		this.dateToTimeStamp = dateToTimeStamp;
		sheets = new ArrayList<List<Map<String,String>>>();
		sheetStyles = new ArrayList<List<Map<String,Integer>>>();
		sheetTypes = new ArrayList<List<Map<String,CELL_TYPE>>>();
		tempFolder = CommonUtil.getTempDir() + UUID.randomUUID().toString();
		
		ZipFileHandler.unzip(file, tempFolder);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// external entities are not resolved for uploaded documents
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    // One parser instance is reused for the shared strings and for every sheet.
	    SAXParser parser = spf.newSAXParser();
	   
		StringParser sp = new StringParser();
		
		File baseDir = new File(tempFolder);
		File sheetPath = new File(tempFolder,"xl");
		// Only regular files directly inside xl are examined here; worksheet files sit in
		// subfolders and are reached through the paths listed in workbook.xml.
		if(sheetPath.exists()){
			File[] fileList = sheetPath.listFiles();
			
			for(File tempFile:fileList){
				if (!tempFile.isFile()) {
					continue;
				}
				String tempFileName = tempFile.getName();
				
				if("sharedStrings.xml".equals(tempFileName)){
					parser.parse(tempFile, sp);
					sharedString = sp.getStrings();
				}
				else if("workbook.xml".equals(tempFileName)){
					sheetNames = new ArrayList<String>();
					sheetFiles = new ArrayList<String>();
					// Each entry holds the sheet name at [0] and the sheet file path relative to
					// xl at [1]; null placeholders keep the three per-sheet lists aligned by
					// index, so a sheet whose file is skipped stays null.
					List<String[]> t = WorkbookParser.parse(tempFile);
					for(String[] x:t){
						sheets.add(null);
						sheetStyles.add(null);
						sheetTypes.add(null);
						sheetNames.add(x[0]);
						sheetFiles.add(x[1]);
					}
				}
				else if("styles.xml".equals(tempFileName)){
					// The parsed styles are also kept in cs, which getData uses to look up number
					// formats.
					cs = StyleParser.parse(tempFile);
					wb.setCellStyle(cs);
				}	
			}
		}
		
		
		// Sheets are parsed only after the first loop, so the shared strings are loaded whatever
		// order listFiles returned.
		for(int ii=0;ii<sheetNames.size();ii++){
			File fx = new File(sheetPath,sheetFiles.get(ii));
			if(!fx.exists() || !isInside(baseDir, fx)){
				continue;
			}
			SheetParser sheet = new SheetParser(sharedString);
			parser.parse(fx, sheet);
			List<Map<String,Integer>> sheetStyle = sheet.getStyle();
			List<Map<String,String>> sheetData = sheet.getData();
			List<Map<String,CELL_TYPE>> sheetCellType = sheet.getType();
			
			sheets.set(ii, sheetData);
			sheetStyles.set(ii, sheetStyle);
			sheetTypes.set(ii, sheetCellType);
			
			IBSheet s = wb.createSheet(sheetNames.get(ii));
			
			
			for(int i=0;i<sheetData.size();i++){
				// A row is created before the null check, so an empty data row still gives an
				// empty IBRow and later rows keep their positions.
				IBRow row = s.createRow();
				Map<String,String> cellData = sheetData.get(i);
				Map<String,Integer> cellStyle = sheetStyle.get(i);
				Map<String,CELL_TYPE> cellType = sheetCellType.get(i);
				
				if(cellData==null){
					continue;
				}
				// Columns are walked from 0 until every stored cell is found, creating a cell for
				// each index including gaps, with at most 16384 columns; cells at columns 0 and 3
				// give four cells, with 1 and 2 carrying null data.
				for(int j=0,found=0;found<cellData.size() && j<16384;j++){
					IBCell cell = row.createCell();
					String key = CellUtil.getCellNum(i, j);
					if(cellData.containsKey(key)){
						found++;
					}
					cell.setCellData(cellData.get(key),cellType.get(key));
					if(!cellStyle.containsKey(key)){
						// inherit the style of the nearest styled cell above in the same column
						for(int x=i;x>-1;x--){
							key = CellUtil.getCellNum(x, j);
							
							// The search takes the first styled row at or above i; if none styles
							// this column, no style id is set on the cell.
							if(sheetStyle.get(x).containsKey(key)){
								cell.setCellStyleId(sheetStyle.get(x).get(key));
								break;
							}
						}
						
					}
					else{
						cell.setCellStyleId(cellStyle.get(key));
					}
					
					cell.setWidth(-1);
					
				}
			}
			// Widths are stored as floats and cut to int; a failure on one column is swallowed so
			// the remaining widths are still applied.
			if(sheet.getCellWidth()!=null){
				for(int i:sheet.getCellWidth().keySet()){
					try{
						float f = sheet.getCellWidth().get(i);
						s.setCellWidth(i, (int)f);;
					}
					catch(Exception e){
						
					}
				}
			}
			if(sheet.getMergeCell()!=null){
				for(String[] arr:sheet.getMergeCell()){
					
					// arr[0] and arr[1] are passed as the two ends of the merged range.
					s.addMergeCell(arr[0], arr[1], false);
				}
			}
			if(sheet.getDrawings()!=null){
				// The relationships file sits in a _rels folder beside the sheet and is named
				// after it, e.g. worksheets/_rels/sheet1.xml.rels.
				File se = new File(fx.getParent(),"_rels/" + fx.getName() + ".rels");
				if(se.exists()){
					List<String[]> ff = RelIndexParser.parse(se);
					// Each drawing id from the sheet is matched against the relationship entries,
					// id at [1] and target at [0]; with no match the filename stays empty.
					for(int i=0;i<sheet.getDrawings().size();i++){
						String idx = sheet.getDrawings().get(i);
						String filename = "";
						for(String[] x:ff){
							if(idx.equals(x[1])){
								filename = x[0];
								break;
							}
						}
						// A target containing ".." loses its first three characters, so
						// "../drawings/drawing1.xml" becomes "drawings/drawing1.xml" and resolves
						// under xl.
						if(filename.indexOf("..")>-1){
							filename = filename.substring(3);
						}
						File sx = new File(sheetPath,filename);
						if(sx.exists() && isInside(baseDir, sx)){
							List<IBAnchor> ll = DrawingParser.parse(sx);
							for(IBAnchor ia:ll){
								if(ia.getFileName().indexOf("..")>-1){
									ia.setFileName(ia.getFileName().substring(3));
								}
								File media = new File(sheetPath,ia.getFileName());
								if(media.exists() && isInside(baseDir, media)){
									ImageHelper ih = new ImageHelper(media.getAbsolutePath());
									// Images whose width or height read as zero are not added.
									if(ih!=null && ih.getWidth()>0 && ih.getHeight()>0){
										if(ia.getC2()<0){
											s.addImage(ih.getBytes(), ia.getR1(),ia.getC1());	// one-cell anchor, image size
										}else{
											s.addImage(ih.getBytes(), ia.getR1(),ia.getC1(),ia.getR2(),ia.getC2());
										}
									}
								}
							}
						}
					}
				}
					
			}
		}
		sp = null;
		parser = null;
		// The extracted files are no longer needed once all sheet data is held in memory.
		CommonUtil.deleteDir(tempFolder);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first; requiring a
	 * separator after the base stops a sibling such as /tmp/abcd from matching base /tmp/abc.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.startsWith(basePath + File.separator);
	}
	
	private CellStyle cs;
	private List<String> sharedString;
	private List<String> sheetNames;
	private List<String> sheetFiles;
	/**
	 * Indexed first by sheet, then by row; each row map is keyed by the cell reference from
	 * CellUtil.getCellNum, and the three lists run in parallel.
	 */
	private List<List<Map<String,String>>> sheets; 
	private List<List<Map<String,Integer>>> sheetStyles; 
	private List<List<Map<String,CELL_TYPE>>> sheetTypes; 
	private String tempFolder;
	private boolean dateToTimeStamp = false;
	
	/**
	 * Clearing the cache means a later getData call rebuilds the lists from the stored maps.
	 */
	public void close(){
		if(tempFolder!=null){
			CommonUtil.deleteDir(tempFolder);	
		}
		if(dataList!=null){
			dataList.clear();
			dataList = null;
		}
	}
	
	
	/**
	 * Counts every sheet listed in workbook.xml, including those whose file was skipped and stay
	 * null.
	 */
	public int getSheetNum() {
		if(sheets!=null){
			return sheets.size();
		}
		else{
			return 0;
		}
	}
	
	public List<String> getSheetNames(){
		return sheetNames;
	}
	public void print() {
		if(sheets==null){
			return;
		}
		for(int snum=0;snum<sheets.size();snum++){
			List<Map<String,String>> sheetData = sheets.get(snum);
			if(sheetData==null){
				continue;
			}
			for(int i=0;i<sheetData.size();i++){
				Map<String,String> cellData = sheetData.get(i);
				if(cellData==null){
					continue;
				}
				for(int j=0;j<cellData.size();j++){
					String key = CellUtil.getCellNum(i, j);
					if(cellData.containsKey(key)){
						System.out.print("SHEET " + snum + " row " + i + " cell " + j + " = ");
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
	 * The first call builds and caches the result; later calls return the same list whatever
	 * argument is passed.
	 */
	public List<List<List<String>>> getData(boolean mergeProcess) throws IOException {
		if(dataList!=null){
			return dataList;
		}
		else{
			dataList = new ArrayList<List<List<String>>>();
		}
		if(sheets!=null){
			for(int snum=0;snum<sheets.size();snum++){
				List<Map<String,String>> sheetData = sheets.get(snum);
				List<Map<String,Integer>> sheetStyle = sheetStyles.get(snum);
				List<Map<String,CELL_TYPE>> sheetType = sheetTypes.get(snum);
				// Null sheets and null rows add no entry, so output positions can shift relative
				// to sheet and row indexes.
				if(sheetData==null){
					continue;
				}
				List<List<String>> rows = new ArrayList<List<String>>();
				for(int i=0;i<sheetData.size();i++){
					Map<String,String> cellData = sheetData.get(i);
					Map<String,Integer> cellStyle = sheetStyle.get(i);
					Map<String,CELL_TYPE> cellType = sheetType.get(i);
					
					if(cellData==null){
						continue;
					}
					List<String> cells = new ArrayList<String>();
		
					for(int j=0,found=0;found<cellData.size() && j<16384;j++){
						String key = CellUtil.getCellNum(i, j);
						String fs;
						if(cellData.containsKey(key)){
							found++;
							String cellText = cellData.get(key);
							int numFmtId;
							// A missing style, style id or cs ends in the catch, giving no format
							// and id -1, so the cell is treated as plain text below.
							try{
								fs = cs.getStyle(cellStyle.get(key)).getNumFmt();	
								numFmtId = cs.getStyle(cellStyle.get(key)).getNumFmtId();
							}
							catch(Exception e){
								fs = null;
								numFmtId = -1;
							}
							// built-in date/time number formats
							if(numFmtId!=-1 && numFmtId<176 && 
							   ((numFmtId>=14 && numFmtId<=22)||
							    (numFmtId>=27 && numFmtId<=36)||
							    (numFmtId>=50 && numFmtId<=58)||
							    false)){
								// Text with a decimal point carries a time fraction and gets date
								// and time, e.g. "45000.5" uses "yyyy-MM-dd HH:mm:ss"; "45000"
								// uses "yyyy-MM-dd".
								if(cellText!=null && cellText.indexOf(".")>-1){
									fs = "yyyy-MM-dd HH:mm:ss";
								}else{
									if(cellText!=null){
										fs = "yyyy-MM-dd";
									}
								}
							
							}	
							// Without a format the value is still tidied: "3.0" becomes "3", while
							// text that is not an int after the replace is kept.
							if(fs==null || cellText==null || "".equals(cellText.trim())){
								if(cellText!=null && cellText.endsWith(".0")){
									try{
										cellText = cellText.replace(".0", "");
										cells.add(String.valueOf(Integer.parseInt(cellText)));
									}
									catch(Exception e){
										cells.add(cellText);
									}		
								}else{
									cells.add(cellText);
								}
								continue;
							}
							// A numeric format containing "." keeps the raw text. Otherwise the
							// value is reduced to an int, e.g. "3.0" becomes "3", and text that
							// does not parse as an int is kept.
							if(fs.indexOf("0")>-1 || fs.indexOf("#")>-1 ){
								if(fs.indexOf(".")>-1){
									cells.add(cellText);	
								}	
								else{
									if(cellText.endsWith(".0")){
										cellText = cellText.replace(".0", "");
									}
									try{
										cells.add(String.valueOf(Integer.parseInt(cellText)));
									}
									catch(NumberFormatException e){
										cells.add(cellText);
									}
								}
							}
							else if(fs.toLowerCase().indexOf("y")>-1 || 
									fs.toLowerCase().indexOf("m")>-1 ||
									fs.toLowerCase().indexOf("d")>-1){
								// Escaped format letters are unescaped, e.g. "yyyy\-mm\-dd"
								// becomes "yyyy-MM-dd". An "m" followed by a backslash, or any "m"
								// in a format without hours or seconds, is turned into the month
								// letter "M".
								fs = fs.replace("yy\\", "yy").
								   		replace("mm\\", "MM").
								   		replace("dd\\", "dd").
								   		replace("y\\", "y").
								   		replace("m\\", "M").
								   		replace("d\\", "d");
								// Without hours or seconds every "m" means month, e.g. "mm/dd"
								// becomes "MM/dd"; with "h" or "s" present the lowercase "m" stays
								// as minutes.
								if(fs.toLowerCase().indexOf("h")<0 && fs.toLowerCase().indexOf("s")<0){
									fs = fs.replace("m", "M");
								}
								if(fs.indexOf("\"")>-1 || fs.indexOf("\\")>-1){
									fs = fs.replace("\"", "").replace("\\", "");
								}
								// Text containing quotes or backslashes is taken as
								// already-formatted date text, parsed with fs only when timestamps
								// are wanted.
								if(cellText.indexOf("\"")>-1 || cellText.indexOf("\\")>-1){
									cellText = cellText.replace("\"", "").replace("\\", "");
									if(dateToTimeStamp){
										SimpleDateFormat sf = new SimpleDateFormat(fs);
										Date d;
										try {
											d = sf.parse(cellText);
											cells.add(String.valueOf(d.getTime()));
										} catch (ParseException e) {
											cells.add(cellText);
										}
									}
									else{
										cells.add(cellText);	
									}
								}
								else{
									try{
										// Otherwise the text is read as an Excel serial number; a
										// lone "h" is widened to "HH" for a 24-hour clock, and
										// non-numeric text falls into the catch and is kept.
										Date d = CommonUtil.getJavaDate(Double.parseDouble(cellText));	
										if(fs.indexOf("hh")<0 && fs.indexOf("h")>-1){
											fs = fs.replace("h", "HH");
										}
										SimpleDateFormat sf = new SimpleDateFormat(fs);
										if(dateToTimeStamp){
											cells.add(String.valueOf(d.getTime()));
										}
										else{
											cells.add(sf.format(d));
										}
									}
									catch(Exception e){
										cells.add(cellText);
									}	
								}
								
							}
							else{
								// Formats with neither digit placeholders nor date letters, such
								// as "@", keep the raw text.
								cells.add(cellText);
							}
							   
						}
						else{
							// Missing columns give empty strings, so list positions match column
							// indexes up to the last stored cell.
							cells.add("");
						}
						
					}
					
					rows.add(cells);
				}
				dataList.add(rows);
			}
		}
		return dataList;
	}


	public IBWorkbook getWb() {
		return wb;
	}
	
	/**
	 * Builds a loader and returns only its workbook; the loader with its stored maps is then
	 * dropped.
	 */
	public static IBWorkbook parse(File file) throws Exception {
		XLSXClassLoader loader = new XLSXClassLoader(file);
		return loader.getWb();
	}
}
