package com.calnelin.ibsheet.excel;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.excel.xlsx.IBAnchor;
import com.calnelin.ibsheet.excel.xlsx.IBCell;
import com.calnelin.ibsheet.excel.xlsx.IBRow;
import com.calnelin.ibsheet.excel.xlsx.IBSheet;
import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;
import com.calnelin.ibsheet.util.SVGHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class XLSXHandler  implements IBSheetHandlerInterface {
	private boolean logWrite;
	private IBSheetDown parent;
	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}
	public void setParent(IBSheetDown parent) {
		this.parent = parent ;
	}
	public XLSXHandler(OutputStream out, int rowBuffer, boolean useRowMode, boolean useTempFile, boolean useSimpleMode) throws Exception {
		os = out;
		this.useRowMode = useRowMode;
		this.useSimpleMode = useSimpleMode;
		this.rowBuffer = rowBuffer;
		this.useTempFile = useTempFile;
		this.wb = new IBWorkbook(rowBuffer, useTempFile);
		sheetNames = new ArrayList<String>();
	}
	public XLSXHandler(String fileName, int rowBuffer, boolean useRowMode, boolean useTempFile, boolean useSimpleMode) throws Exception {
		this(new FileOutputStream(new File(fileName)), rowBuffer, useRowMode, useTempFile, useSimpleMode);
	}
	private int rowBuffer = 0;
	private boolean useTempFile = false;
	private boolean useRowMode = false;
	private boolean useSimpleMode = false;
	private boolean useDesignFile = false;
	private List<IBSheetData> sheets;
	private Map<String, IBSheet> sheetMap;
	private int sheetNum = 0;
	private Map<String, ImageHelper> imageMap;
	private List<String> sheetNames;
	private OutputStream os = null;
	private boolean finished = false;
	private IBWorkbook wb = null;
	private List<String> chartNames = new ArrayList<String>();
	private int chartindex = 1;
    private String webServerDomain;
    
	public int getSheetNum() {
		return sheetNum;
	}
	public byte[] getBytes() throws Exception {
		if (!finished) {
			throw new IOException("workbook opened, try this after finish it.");
		} 
		return wb.getBytes();
	}
	public void finish() throws Exception {
		finished = true;
		if (os != null) wb.saveTo(os);
		
	}
	public void close() {
		parent = null;
		if (sheetMap != null) { sheetMap.clear(); sheetMap = null; }
		wb.close();
		wb = null;
		if (sheets == null) return;
		for(IBSheetData s:sheets) {
			s.close();
			s = null;
		}
		sheets.clear();
		sheets = null;	
	}
	public void addSheetParser(List<IBSheetDataParser> sheets) throws Exception {
		if (sheets==null) return;
		for(IBSheetDataParser x:sheets) { 
			addSheet(x.getSheetData());
			
			x.close(); 
			x = null; 
		}
		sheets.clear();
		sheets = null;
	}
	private IBSheet lastSheet = null;
	public void addSheet(IBSheetData s) throws Exception  {
		CommonUtil.log("XLSX addSheet " + s.getSheetName(), logWrite);
        if (s.getWebServerDomain() != null && !"".equals(s.getWebServerDomain())){
            webServerDomain = s.getWebServerDomain();
        }
		int sheetStartRow = 0;
		IBSheet sheet = null;
		IBSheet[] designs = null;
		String sheetName = null;

		/* 시트 관리 */
		if (sheets == null) sheets = new ArrayList<IBSheetData>();
		sheets.add(s);

		if (s.getTempFile() != null && !"".equals(s.getTempFile())) {
			if (s.getTempRoot() != null && !"".equals(s.getTempRoot())) {
				if (!s.getTempRoot().endsWith("/") && !s.getTempRoot().endsWith("\\")) {
					if (s.getTempRoot().indexOf("\\") > -1) {
						s.setTempRoot(s.getTempRoot() + "\\"); 
					} else {
						s.setTempRoot(s.getTempRoot() + "/"); 
					}
				}
			}
			File f = new File(s.getTempRoot() + s.getTempFile());
			if (f != null && f.isFile() && f.exists() ) {
				useDesignFile = true;
				if (s.getTempFile().toLowerCase().endsWith(".xlsx")) {
					useDesignFile = false;
				} else {
					useDesignFile = false;
				}
			}
		}
		boolean isBorder = true;
		if (s.getSheetDesign() == 2 || s.getSheetDesign() == 3) isBorder = false;
		// 하나의 시트
		String cellBG = "FFFFFF";
		String footerCellType = "";
		String footerCellAlign = "";
		String cellRowSpan = "";
		String cellColSpan = "";
		String footerMergeValue = "";
		String cellTextString = "";
		int footerStartRow = 0;
		int footerStRow = 0;
		List<String> footerMergeList = new ArrayList<String>();
		String cellFormat = "";
		
		String headerBG = "FFFFFF";
		String headerFontColor = "000000";
		if (s.getHeaderBackColor() != null && !"".equals(s.getHeaderBackColor())) {
			headerBG = s.getHeaderBackColor();
		}
		if (s.getHeaderFontColor() != null && !"".equals(s.getHeaderFontColor())) {
			headerFontColor = s.getHeaderFontColor();
		}
		wb.setDefaultStyle(s.getDefaultFontName(), s.getDefaultFontSize(), "FF000000", s.isDefaultFontBold(), cellBG, "FFFFFF".equals(cellBG) == false, s.isWordWrap(), isBorder);
		wb.setHeaderStyle(s.getHeaderFontName(), s.getHeaderFontSize(), headerFontColor, s.isHeaderFontBold(), headerBG, "FFFFFF".equals(headerBG.toUpperCase()) == false, s.isWordWrap(), isBorder);
		CommonUtil.log("Download Option : StartRow = " + s.getStartRow(), logWrite);
		CommonUtil.log("Download Option : Down Header = " + s.isDownHeader(), logWrite);
		CommonUtil.log("Download Option : Header Rows = " + s.getHeaderRows(), logWrite);
		CommonUtil.log("Download Option : Sum Rows = " + s.getSumRow().size() , logWrite );
		CommonUtil.log("Download Option : Title Rows = " + s.getTitleRows() , logWrite );
		CommonUtil.log("Download Option : TopArea Rows = " + s.getTopRows() , logWrite );
		CommonUtil.log("Download Option : BottomArea Rows = " + s.getBottomRows() , logWrite );
		int rowIdx = 0;
		int dataRowIdx = 0;
		/* 칼럼의 시작 */
		int startCol = s.getStartCol();
		
		int[] colLength = new int[s.getSaveNames().size()];
		// Header Row까지의 row 수합계
		int headerRows = (s.isDownHeader() ? s.getHeaderRows() : 0) + s.getTitleRows() + s.getTopRows() + s.getStartRow();
		
		// 최대 row 수 : 1,000,000 - header row (Sum 포함) - bottom row 수
		int maxRowNum = 1000000 - headerRows - s.getBottomRows()  ;
		
		List<Integer> rowNums = new ArrayList<Integer>();
		if (s.getDataRows() > maxRowNum) {
			for(int i = 0; i < s.getDataRows() / maxRowNum; i++)
				rowNums.add(maxRowNum);
			
			if (s.getDataRows() % maxRowNum > 0) 
				rowNums.add(s.getDataRows() % maxRowNum);
		} else {
			rowNums.add(s.getDataRows());
		}
		// 시트 뒤로 붙이기 START
		if (lastSheet != null && s.isAppendPrevSheet() && (((int)rowNums.get(0)) + lastSheet.getRowCount()) > maxRowNum) {
			int overflow = ((int)(rowNums.get(0))) + lastSheet.getRowCount() - maxRowNum;
			rowNums.set(0, maxRowNum - lastSheet.getRowCount());
			if (rowNums.size() > 1) {
				int lastNum = rowNums.get(rowNums.size() - 1);
				if (lastNum + overflow > maxRowNum) {
					rowNums.set(rowNums.size() - 1, maxRowNum);
					rowNums.add(lastNum + overflow - maxRowNum);
				} else {
					rowNums.set(rowNums.size() - 1, lastNum + overflow);
				}
			} else {
				rowNums.add(overflow);	
			}
		}
		// 시트 뒤로 붙이기 END
		
		String cellText = "";
		String recordFormat = "";
		String cellAlign = "";
		// 한 시트마다 - 시트 생성 및 타이틀 생성
		IBRow row = null;
		IBCell cell = null; 
		List<String> saveNames = s.getSaveNames();
		
		for (int snum = 0; snum < rowNums.size() ; snum++) {
			int r = rowNums.get(snum);
			// 시트 생성
			sheetName = s.getSheetName();
			if (lastSheet != null && sheets.size() > 0) {
				int _ss = 1;
				String nSheetName = sheetName;
				while (sheetNames.indexOf(nSheetName) > -1) {
					nSheetName = sheetName + _ss;
					_ss++;
				}
				sheetName = nSheetName;
			}
			if (snum > 0) sheetName = sheetName + "(" + snum + ")";
			if (sheetNames.indexOf(sheetName) > -1) sheetName = sheetName + "(0)";
			sheetNames.add(sheetName);
			// Create Sheet AND defaultCellStyle AND Cell Width Setting
			
			sheetStartRow = 0;
			if (lastSheet != null && s.isAppendPrevSheet() && snum == 0) {
				sheet = lastSheet;
				sheetStartRow = sheet.getRowCount();
			} else {
				if (useDesignFile) {
					if (snum==0) {
						designs = new IBSheet[rowNums.size()];
						for(int i = 0; i<rowNums.size();i++) {
							if (i==0) {
								designs[0] = wb.getSheet(s.getSheetNo());
							} else {
								designs[i] = wb.cloneSheet(s.getSheetNo(), sheetName);
							}
						}
					}
					sheet = designs[snum];
				} else {
					sheet = wb.createSheet(sheetName);
				}
			}
			
			lastSheet = sheet;
			ExcelPrintSetup setup = null;
			if (s.getPrintSetup() != null) setup = s.getPrintSetup();
			if (parent.getPrintSetup() != null) setup = parent.getPrintSetup();
			if (setup != null) sheet.setExcelPrintSetup(setup);
			if (sheetMap == null) sheetMap = new HashMap<String, IBSheet>();
			sheetMap.put(s.getId(), sheet);
			
			if (startCol > 0) {
				for(int i=0; i<startCol; i++) sheet.setCellWidthAuto(i);
			}
			
			for(String saveName:saveNames) {
				int colIdx = s.getColumnIndex(saveName);
				if (s.isAutoSizeColumn()) {
					int x = (int) ((colLength[colIdx] * 7 * 72 / 96 / s.getDefaultFontSize()) * 4.3) ;
					if (x < 6) x = 6;
					sheet.setCellWidth(colIdx+startCol, (x *1) / 2 + 1) ;
				} else {
					int cellWidth = s.getColWidth(colIdx)  ;
					if (cellWidth > 0)
						sheet.setCellWidth(colIdx+startCol, (int) (cellWidth * 72 / 96 / 10 * 2.17) );
				}
				if (s.isColVisible(saveName) == false) sheet.setCellHide(colIdx+startCol);
			}
			if (sheetStartRow > 0) {
				for(int i = 0; i < sheetStartRow; i++) {
					row = sheet.getRow(i);
					if (row == null) {
						row = sheet.createRow(i);
						row.setRowHeight(-1f);
					}
					if (startCol > 0) {
						for(int j = 0; j < startCol; j++) {
							if (row.getCell(j) == null) {
								cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
								cell.setBorder("none");
							}
						}
					}
					
					for(int j = 0; j < saveNames.size(); j++) {
						if (row.getCell(j + startCol) == null) {
							cell = writeCell(row, j + startCol, "", CELL_TYPE.TEXT, "", "center");
							cell.setBorder("none");
						}
					}
				}
			}
			// Header 영역 + TITLE + TOP OVER_SHEET
			if (headerRows > 0) {
				// OVER_SHEET Area
				if (s.getStartRow() > 0) {
					for(int i = 0; i < s.getStartRow(); i++) {
						row = sheet.getRow(i + sheetStartRow);
						if (row == null) {
							row = sheet.createRow(i + sheetStartRow);
							
							if (s.getRowHeight() > 0) row.setRowHeight(s.getRowHeight());
							else row.setRowHeight(-1f);
						}
						if (startCol > 0) {
							for(int j = 0; j < startCol; j++) {
								if (row.getCell(j) == null) {
									cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
									cell.setBorder("none");
								}
							}
						}
						
						for(int j = 0; j < saveNames.size(); j++) {
							if (row.getCell(j + startCol) == null) {
								cell = writeCell(row, j + startCol, "", CELL_TYPE.TEXT, "", "center");
								cell.setBorder("none");
							}
						}
					}
				}
				// Title Area
				if (s.getTitleRows() > 0) {
					for(int i=0; i<s.getTitleRows(); i++) {
						row = sheet.getRow(i + s.getStartRow() + sheetStartRow) ;
						if (row == null) {
							row = sheet.createRow(i + s.getStartRow() + sheetStartRow);
							
							if (s.getRowHeight() > 0) row.setRowHeight(s.getRowHeight());
							else row.setRowHeight(-1f);
						}
						if (startCol > 0) {
							for(int j = 0; j < startCol; j++) {
								if (row.getCell(j) == null) {
									cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
									cell.setBorder("none");
								}
							}
						}
						for(int j=0; j<saveNames.size(); j++) {
							cell = writeCell(row, (j+startCol), s.getTitleText(i, j), CELL_TYPE.TEXT, "", s.getTitleAlign());
							cell.setBorder("none");
						}
					}
				}
				// Top OVER_WORKSHEET 영역
				if (s.getTopRows() > 0) {
					for(int i = 0; i < s.getTopRows(); i++) {
						row = sheet.getRow(i + s.getTitleRows() + s.getStartRow() + sheetStartRow);
						if (row == null) {
							row = sheet.createRow(i + s.getTitleRows() + s.getStartRow() + sheetStartRow);
							
							int topRowHeight = Integer.parseInt(s.getTopConfig(i, "topHeight"));
							if (topRowHeight  > 0) {
								row.setRowHeight(topRowHeight);
							} else if (s.getRowHeight() > 0) {
								row.setRowHeight(s.getRowHeight());
							} else {
								row.setRowHeight(-1f);
							}
						}
						if (startCol > 0) {
							for(int j = 0; j < startCol; j++) {
								if (row.getCell(j) == null) {
									cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
									cell.setBorder("none");
								}
							}
						}
						for(int j = 0; j < saveNames.size(); j++) {
							cell = row.createCell(j + startCol);
							if (j == 0) cell.setCellData(s.getTopConfig(i, "topText"), CELL_TYPE.TEXT);
							getTitleStyle(cell, s, i, true);
						}
					}
				}
				// Header Row 출력
				for(int i = 0; i < headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(); i++) {
					row = sheet.createRow(i + s.getStartRow() + s.getTitleRows() + s.getTopRows() + sheetStartRow);
					if (s.getHeaderRowHeight(i) > 0) row.setRowHeight(s.getHeaderRowHeight(i));
					else if (s.getRowHeight() > 0) row.setRowHeight(s.getRowHeight());
					if (startCol > 0) {
						for(int j = 0; j < startCol; j++) {
							if (row.getCell(j) == null) {
								cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
							}
						}
					}
					int colIdx = 0;
					for(String saveName:saveNames) {
						cell = row.createHeader(s.getHeaders(i, saveName));
						colLength[colIdx] = CommonUtil.getLength(s.getHeaders(i, saveName));
						
						// Header Cell 배경색
						if (s.getHeaderBackColor()==null || "".equals(s.getHeaderBackColor())) {
							cellBG = s.getHeadersBG(i, saveName);
							if (cellBG != null && !"".equals(cellBG) && !"FFFFFF".equals(cellBG)) cell.setBGColor(cellBG);
						}
						colIdx++;
					}
				}
			}
			if (r>0) {
				int rIdx = 0;
				boolean isMerged = false;
				String merge = null;
				String mergeLength = null;
				String[] rowData = null;
				String formula = null;
				// row for cell type & format & align
				CELL_TYPE[][] carr = new CELL_TYPE[s.getMultiLineNum()][s.getColumnCount()];
				String[][] rarr = new String[s.getMultiLineNum()][s.getColumnCount()];
				String[][] aarr = new String[s.getMultiLineNum()][s.getColumnCount()];
				for(int i = 0; i < s.getMultiLineNum(); i++) {
					for(int x = 0; x < s.getColumnCount(); x++) {
						carr[i][x] = s.getType(s.getSaveMultiName(i,x));
						rarr[i][x] = s.getRecordFormat(s.getSaveMultiName(i,x));
						aarr[i][x] = s.getColAlign(s.getSaveMultiName(i,x));
					}
				}
				int colIdx = 0;
				for(int i = 0; i < r; i++ ){
					colIdx = 0;
					rIdx = i ;
					for (int k = 0; k < snum; k++) rIdx += rowNums.get(k) ;
					
					row = sheet.createRow(i + headerRows+sheetStartRow);
					if (s.getRowHeight(rowIdx)>0) row.setRowHeight(s.getRowHeight(rowIdx));
					if (startCol > 0) {
						for(int j = 0; j < startCol; j++) {
							
							if (row.getCell(j) == null) {
								cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
							}
						}
					}
					
					if (useRowMode) rowData = s.getCellArray(rIdx, true);
					
					for (String saveName : saveNames) {
						formula = null;
						if (useRowMode) {
							if (rowData.length > colIdx) cellText = rowData[colIdx]; 
							else cellText = ""; 
						} else {
							cellText = s.getCellData(rIdx, saveName, true);
						}
						
						String nSaveName = saveName;
						if (s.isMultiLine()) {
							nSaveName = s.getSaveMultiName(dataRowIdx, colIdx);	
						}
						
						if (cellText != null && !"".equals(cellText)  && cellText.indexOf("\r") > -1)
							cellText = cellText.replaceAll("\r",""); // \r 제거
					
						// 배경색
						cellTextString = cellText;
						cellBG = null;
						cellRowSpan = "";
						cellColSpan = "";
						if(cellText != null && !"".equals(cellText) && cellText.indexOf("\u0006")>-1){
							String[] t = cellText.split("\u0006",-1);
							cellText = t[0];
							cellBG = "FF"+t[1].toUpperCase();
							
							if (cellTextString.split("\u0006",-1).length == 7 && "".equals(t[1])) {
								cellBG = "";
							}
							/* summary box style: bg=1,celltype=2,align=3,rowspan=4,colspan=5,format=6 */
							if (t.length > 2) {
								footerCellType = t[2];
								footerCellAlign = t[3];
								cellRowSpan = t[4];
								cellColSpan = t[5];
								cellFormat = t[6];

								if (cellRowSpan != null && !"".equals(cellRowSpan)) {
									footerStartRow = rIdx;
								}
								if (cellColSpan != null && !"".equals(cellColSpan)) {
									footerStartRow = rIdx;
								}
							}
						}
						if (s.getMergeMode() > 0) {
							int rowSpan = 1;
							int colSpan = 1;
							
							if (cellRowSpan != null && !"".equals(cellRowSpan)) {
								try { rowSpan = Integer.parseInt(cellRowSpan); } catch (Exception ex) { if (logWrite) ex.printStackTrace(); }
							}
							if (cellColSpan != null && !"".equals(cellColSpan)) {
								try { colSpan = Integer.parseInt(cellColSpan); } catch (Exception ex) { if (logWrite) ex.printStackTrace(); }
							}
							if (rowSpan >= 2 || colSpan >= 2) {
								int startRow = footerStartRow + s.getHeaderRows();
								rowSpan = (startRow + rowSpan - 1);
								colSpan = (colIdx + colSpan - 1);
								if (startRow <= rowSpan && colIdx <= colSpan) {
									footerMergeValue = startRow + "," + colIdx + "," + rowSpan + "," + colSpan;
									footerMergeList.add(footerMergeValue);	
								}
							}
						}
						
						// Cell 타입 확인하여 Style 생성 및 셀형식(POI)에 따라 Cell 생성 
						if (useSimpleMode) {	
							cell = writeCell(row, (colIdx+startCol), cellText);	
						} else {
							CELL_TYPE c = carr[dataRowIdx][colIdx];
							recordFormat = rarr[dataRowIdx][colIdx];
							cellAlign = aarr[dataRowIdx][colIdx];
							isMerged = s.isMerged(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow() , colIdx);
				
							String numberFormat = null;
							if (c == CELL_TYPE.INT || c == CELL_TYPE.FLOAT) {
								if (s.getNumberFormatMode() == 1) {
									if(cellText.indexOf(".") > -1) {
										c = CELL_TYPE.FLOAT;
										numberFormat = "float";
									} else {
										c = CELL_TYPE.INT;
										numberFormat = "int";
										if (recordFormat.indexOf(".") > -1) {
											
										}
									}
								} else if (s.getNumberFormatMode() == 2) {
									numberFormat = "general";
									recordFormat = "";
								}
							} else if (c == CELL_TYPE.COMBO) {
								if (cellText != null && "TEXT".equalsIgnoreCase(s.getDownCombo())) {
									String x = s.getCodeText(colIdx, cellText);
									if (x != null && !"".equals(x)) cellText = x;
								}
							}
	
							if (s.isAutoSizeColumn()) {
								int _len = CommonUtil.getLength(cellText); 
								if (c == CELL_TYPE.DATE) {
									_len = CommonUtil.getLength(recordFormat);
								}
								if (c != CELL_TYPE.IMAGE && c != CELL_TYPE.COMBO && colLength[colIdx] < _len)
									colLength[colIdx] = _len ;
								else if (c == CELL_TYPE.COMBO && i == 0) {
									int len = 0;
									if ("CODE".equalsIgnoreCase(s.getDownCombo())) len = s.getIbccLength(colIdx);
									else len = s.getIbctLength(colIdx);
									if (colLength[colIdx] < len) colLength[colIdx] = len;
								}
							}
							if(cellTextString.split("\u0006",-1).length == 7){
								
								if ("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType)) {
									if (s.getNumberFormatMode() == 1) {
										if(cellText.indexOf(".") > -1) {
											c = CELL_TYPE.FLOAT;
											numberFormat = "float";
										} else {
											c = CELL_TYPE.INT;
											numberFormat = "int";
										}
									} else if (s.getNumberFormatMode() == 2) {
										numberFormat = "general";
										recordFormat = "";
									} else {
										if ("Float".equalsIgnoreCase(footerCellType)) {
											c = CELL_TYPE.FLOAT;
											numberFormat = "float";
										} else {
											c = CELL_TYPE.INT;
											numberFormat = "int";
										}
									}
									
								} else {
									c = CELL_TYPE.GENERAL;
									numberFormat = "general";
									recordFormat = "";
								}
								
								if (footerStRow == 0) {
									if (s.getSumRow().size() == 0) {
										footerStRow = rIdx + headerRows;
									} else {
										footerStRow = rIdx + headerRows - 1;
									}
								}
								isMerged  = s.isFooterMerged(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx, footerMergeList);
							}
							if(cellTextString.split("\u0006",-1).length == 7){
								if (!"".equals(footerCellAlign)) {
									if ("center".equalsIgnoreCase(footerCellAlign)) {
										cellAlign = "center";
									} else if ("right".equalsIgnoreCase(footerCellAlign)) {
										cellAlign = "right";
									} else if ("left".equalsIgnoreCase(footerCellAlign)) {
										cellAlign = "left";
									} else {
										cellAlign = "justify";
									} 
								} else {
									if ("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType)) {
										cellAlign = "right";
									} else {
										cellAlign = "justify";
									}
								}
							}
							if (cellTextString.split("\u0006",-1).length == 7) {
								if(s.getNumberFormatMode() == 2) {
									recordFormat = "";
								} else
									recordFormat = cellFormat;
							}
							// Summary Formula
							if(s.isUseFormula() 
									&& (c == CELL_TYPE.INT || c == CELL_TYPE.FLOAT)
									&& cellText != null && !"".equals(cellText)){
								if(s.getAllSumRows().contains(i) && !s.isMultiLine()){
									int sRow = headerRows+sheetStartRow;
									int lRow = i + headerRows+sheetStartRow -1;
									if(s.getSumRow().contains(i)){
										String formulaFunc = "";
										if("AutoSum".equals(s.getRecordType(nSaveName)) 
												|| "AutoAvg".equals(s.getRecordType(nSaveName))){
											if("AutoSum".equals(s.getRecordType(nSaveName)))
												formulaFunc = "SUM(";
											else
												formulaFunc = "AVERAGE(";
											if(s.getIsSumBottom()){ // 아래 Sum 걸릴때
												if(s.getSubSumRow().size() > 0){
													formula = "";
													for(int sridx=0;sridx<s.getSubSumRow().size();sridx++){
														if(s.getIsSubSumBottom()){ // 중간 합계 아래 걸릴경우
															if(sridx ==0){
																sRow = headerRows+sheetStartRow;
																lRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
																formula = formulaFunc
																		+CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
																
															}else if((int)s.getSubSumRow().get(sridx-1)+1 
																	!= (int)s.getSubSumRow().get(sridx)){
																sRow = (int) s.getSubSumRow().get(sridx-1) + headerRows+sheetStartRow +1;
																lRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
																formula += formulaFunc+
																		CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}
														}else{
															if(sridx == (s.getSubSumRow().size()-1)){
																sRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
																lRow = r - 2 + headerRows+sheetStartRow;
																formula += formulaFunc+
																		CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}else if((int)s.getSubSumRow().get(sridx)+1 
																	!= (int)s.getSubSumRow().get(sridx+1)){
																sRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
																lRow = (int) s.getSubSumRow().get(sridx+1) + headerRows+sheetStartRow -1;
																formula += formulaFunc+
																		CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}
														}
													}
													formula = formula.substring(0,formula.length()-1);
												}else{ // 아래 Sum 걸리고 중간합계 안걸릴때
													sRow = headerRows+sheetStartRow;
													lRow = r - 2 + headerRows+sheetStartRow;
													
													formula = formulaFunc
															+CellUtil.getCellNum(sRow,(colIdx+startCol))
															+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
															+")";
												}
											}else{// 아래 Sum 안걸릴때(중간합계만 걸릴때)
												if(s.getSubSumRow().size()>0){
													formula = "";
													for(int sridx=0;sridx<s.getSubSumRow().size();sridx++){
														if(s.getIsSubSumBottom()){
															if(sridx == 0){
																sRow = headerRows+sheetStartRow +1;
																lRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
																formula = formulaFunc
																		+CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
																
															}else if((int)s.getSubSumRow().get(sridx-1)+1 
																	!= (int)s.getSubSumRow().get(sridx)){
																sRow = (int) s.getSubSumRow().get(sridx-1) + headerRows+sheetStartRow +1;
																lRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
																formula += formulaFunc
																		+CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}
														}else{
															if(sridx == (s.getSubSumRow().size()-1)){
																sRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
																lRow = r - 1 + headerRows+sheetStartRow;
																formula += formulaFunc
																		+CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}else if((int)s.getSubSumRow().get(sridx)+1 
																	!= (int)s.getSubSumRow().get(sridx+1)){
																sRow = (int) s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
																lRow = (int) s.getSubSumRow().get(sridx+1) + headerRows+sheetStartRow -1;
																formula += formulaFunc
																		+CellUtil.getCellNum(sRow,(colIdx+startCol))
																		+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
																		+")+";
															}
														}
													}
													formula = formula.substring(0,formula.length()-1);
												}else{ // 모두 안걸릴때
													sRow = headerRows+sheetStartRow +1;
													lRow = r - 1 + headerRows+sheetStartRow;
													formula = formulaFunc
															+CellUtil.getCellNum(sRow,(colIdx+startCol))
															+":"+CellUtil.getCellNum(lRow,(colIdx+startCol))
															+")";
												}
											}
										}
									}
								}else{
									// User Formula가 삽입될 부분
									formula = s.getCellFormulas(saveName);
									if(formula != null && !"".equals(formula)){
										String cc = "";
										String _sn = "";
										int _c = 0;
										for(String _saveName : saveNames){
											_c = saveNames.indexOf(_saveName);
											_sn = "|"+_saveName+"|";
											cc = CellUtil.getCellNum(i + headerRows+sheetStartRow,_c+startCol);
											formula = formula.replace(_sn,cc);
										}
									}
								}
							} 
							if (isMerged == false) {
								if (c == CELL_TYPE.IMAGE) {
									cell = writeCell(row, (colIdx+startCol), cellText, c, recordFormat, cellAlign);
									addImage(sheet, cellText, i + headerRows + sheetStartRow, colIdx + startCol, i + headerRows + sheetStartRow + 1, colIdx + 1 + startCol);	
									cell.setCellData("", CELL_TYPE.GENERAL);
								} else {
									cell = writeCell(row, (colIdx+startCol), cellText, c, recordFormat, cellAlign);	
								}
							} else {
								merge = s.getMergedType(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow() , colIdx);
								mergeLength = s.getMergeLength(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow() , colIdx);		
								if(cellTextString.split("\u0006",-1).length == 7){
									merge  = s.getFooterMergedType(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx, footerMergeList);
								}
								if (c == CELL_TYPE.IMAGE) {
									cell = writeCell(row, (colIdx+startCol), cellText, c, recordFormat, cellAlign);
									if ("".equals(merge) || "l_t".equals(merge) || "l_o".equals(merge) || "o_t".equals(merge) || "o_o".equals(merge)) {
										int r2 = CommonUtil.getIntL(mergeLength);
										int c2 = CommonUtil.getIntR(mergeLength);
										addImage(sheet, cellText, i + headerRows, colIdx + startCol, i + headerRows + r2, colIdx + c2 + startCol);	
									}
									cell.setCellData("", CELL_TYPE.GENERAL);
								} else if (s.getMergeMode() == 1) {
									cell = writeCell(row, (colIdx+startCol), cellText, c, recordFormat, cellAlign);
								} else if (s.getMergeMode() == 2) {
									if ("".equals(merge) || "l_t".equals(merge) || "l_o".equals(merge) || "o_t".equals(merge) || "o_o".equals(merge)) {
										cell = writeCell(row, (colIdx+startCol), cellText, c, recordFormat, cellAlign);
									} else {
										cell = writeCell(row, (colIdx+startCol), "", c, recordFormat, cellAlign);	
									}
								}
							}
							
						}
						
						if (cellBG != null && !"".equals(cellBG) && !"FFFFFF".equals(cellBG)) {
							cell.setBGColor(cellBG);	
						}
						cell.setFormula(formula);				
						colIdx++;
					}
					rowIdx++;
					processImage();
					if (s.isMultiLine()) {
						dataRowIdx++;
						if (dataRowIdx == s.getMultiLineNum()) dataRowIdx = 0;
					}
				}
			}
			if (s.isAutoSizeColumn()) {
				for(String saveName:saveNames) {
					int colIdx = s.getColumnIndex(saveName);
					int x = (int) ((colLength[colIdx] * 7 * 72 / 96 / s.getDefaultFontSize()) * 4.3) ;
					if (x < 6) x = 6;
					sheet.setCellWidth(colIdx+startCol, (x *1) / 2 + 1) ;
				}
			}
			// Summary 및 Bottom over sheet Drawing
			int bottomStartRow=sheet.getRowCount();
			int bottomRow=0;
				
			//Bottom OVER_WORKSHEET 영역
			if (s.getBottomRows() > 0) {
				for(int i=0; i<s.getBottomRows(); i++) {
					bottomRow = bottomStartRow + i;
					row = sheet.getRow(bottomRow);
					if (row == null) {
						row = sheet.createRow(bottomRow);

						int bottomRowHeight = Integer.parseInt(s.getBottomConfig(i, "bottomHeight"));
						if (bottomRowHeight  > 0) {
							row.setRowHeight(bottomRowHeight);
						} else if (s.getRowHeight() > 0) {
							row.setRowHeight(s.getRowHeight());
						} else {
							row.setRowHeight(-1f);
						}
					}
					if (startCol > 0) {
						for(int j = 0; j < startCol; j++) {
							if (row.getCell(j) == null) {
								cell = writeCell(row, j, "", CELL_TYPE.TEXT, "", "center");
								cell.setBorder("none");
							}
						}
					}
					for(int j = 0; j < saveNames.size(); j++) {
						cell = row.createCell(j + startCol);
						if (j == 0) cell.setCellData(s.getBottomConfig(i, "bottomText"), CELL_TYPE.TEXT);
						getTitleStyle(cell, s, i, false);
					}
				}
			}
			// Validation 처리
			if (s.isComboValidation()) {
				String[] formula = null;
				for(int j = 0; j < s.getMultiLineNum(); j++) {
					for(int i = 0 ; i < saveNames.size() ; i++){
						String saveName;
						if(s.getMultiLineNum()==1)
							saveName = s.getSaveName(i) ;
						else saveName = s.getSaveMultiName(j, i) ;
						
						if (s.getType(saveName) == CELL_TYPE.COMBO) {
							if(s.getMultiLineNum()==1){
								if ("CODE".equalsIgnoreCase(s.getDownCombo())) formula = s.getIbcc(i);
								else formula = s.getIbct(i);
							}else{
								int multiRow = 0;
								if(j == 0) multiRow = j + i; 
								else multiRow = saveNames.size() + i;
								if ("CODE".equalsIgnoreCase(s.getDownCombo())) formula = s.getIbcc(multiRow);
								else formula = s.getIbct(multiRow);	
							}
							if (formula != null) {
								int maxNum = 0;
								if (headerRows == 1) maxNum = rowIdx;
								else maxNum = rowIdx + headerRows - 1;
								
								if(footerStRow == 0){
									if(s.getSumRow().size() == 0){
										footerStRow = maxNum + s.getMultiLineNum();
									}else{
										footerStRow = maxNum;
									}
								}
								for(int rownum = headerRows+j; rownum<=maxNum;rownum += s.getMultiLineNum()){
									int rowNum = 0;
									if (headerRows == 1) rowNum = rownum-s.getMultiLineNum();
									else{
										if(s.getMultiLineNum()==1){
											int headerRow = headerRows - 1;
											rowNum = rownum-s.getMultiLineNum() -headerRow;
										}
										else rowNum = rownum-s.getMultiLineNum();
									}
									// Summary 부분 공백처리
									if(!s.getAllSumRows().contains(rowNum) && rownum < footerStRow )
										sheet.addDataValidation(formula, rownum + sheetStartRow, i+startCol, rownum + sheetStartRow);							
								}
							}
						}						
					}
				}
			}
			// Title 부분의 Header Merge 처리
			if (s.getTitleRows() > 0 && s.getUserMergeList() != null && s.getUserMergeList().size() > 0) {
				int r1 = 0;
				int c1 = 0;
				int r2 = 0;
				int c2 = 0;
				for(int x = 0; x < s.getUserMergeList().size(); x++) {
					if (s.getUserMergeList().get(x).indexOf(",") > -1) {
						String[] t = s.getUserMergeList().get(x).split("\\,");
						if (t.length > 3) {
							r1 = Integer.parseInt(t[0]) + sheetStartRow;
							c1 = Integer.parseInt(t[1]);
							r2 = (r1 - 1) + Integer.parseInt(t[2]) ;
							c2 = (c1 - 1) + Integer.parseInt(t[3]) ;
							sheet.addMergeCell(r1, c1, r2, c2, true);
						}
					}
				}
			}
			// Top OVER_SHEET Merge	
			if (s.getTopRows() > 0 ) {
				for(int i = s.getTitleRows() + s.getStartRow() + sheetStartRow; i < s.getTopRows() + s.getTitleRows() + s.getStartRow() + sheetStartRow; i++) {
					sheet.addMergeCell(i, 0+startCol, i, s.getColumnCount() - 1+startCol, false);
				}
			}
			// Bottom OVER_SHEET Merge
			if (s.getBottomRows() > 0) {
				for(int i=bottomStartRow;i<s.getBottomRows()+bottomStartRow;i++){
					sheet.addMergeCell(i, 0+startCol, i, s.getColumnCount() - 1+startCol, false);
				}
			}
			if (s.getMergeList() != null) { /* 데이터 영역 Merge 처리 */
				int r1 = 0;
				int c1 = 0;
				int r2 = 0;
				int c2 = 0;
				
				for(int x=0;x<s.getMergeList().size();x++){
					if(s.getMergeList().get(x).indexOf(",")> -1){
						String[] t = s.getMergeList().get(x).split("\\,");
						if (t.length > 3) {
							r1 = Integer.parseInt(t[0]);
							c1 = Integer.parseInt(t[1]);
							r2 = Integer.parseInt(t[2]);
							c2 = Integer.parseInt(t[3]);
							
							if (!s.isDownHeader()) {
								r1 = r1 - (int)s.getHeaderRows();
								r2 = r2 - (int)s.getHeaderRows();
							}
							
							// MergeCell Specified Row이므로, Title Row + Start Row 제외한 나머지를 적용해줌
							r1 = r1 + s.getTitleRows() + s.getStartRow() + s.getTopRows() + sheetStartRow;
							r2 = r2 + s.getTitleRows() + s.getStartRow() + s.getTopRows() + sheetStartRow;
							if (r1 <= 1000000 && r2 <= 1000000)	{
								sheet.addMergeCell(r1, c1+startCol, r2, c2+startCol, (s.getMergeMode() == 2));	
							}
						}
					}
				}
			}
			// Sum Merge
			if (footerMergeList != null) { 
				int r1 = 0;
				int c1 = 0;
				int r2 = 0;
				int c2 = 0;
				for(int x=0;x<footerMergeList.size();x++){
					if(footerMergeList.get(x).indexOf(",")> -1){
						String[] t = footerMergeList.get(x).split("\\,");
						if (t.length > 3) {
							r1 = Integer.parseInt(t[0]);
							c1 = Integer.parseInt(t[1]);
							r2 = Integer.parseInt(t[2]);
							c2 = Integer.parseInt(t[3]);
							
							// MergeCell Specified Row이므로, Title Row + Start Row 제외한 나머지를 적용해줌
							r1 = r1 + s.getTitleRows() + s.getStartRow() + s.getTopRows() + sheetStartRow;
							r2 = r2 + s.getTitleRows() + s.getStartRow() + s.getTopRows() + sheetStartRow;
							if (r1 <= 1000000 && r2 <= 1000000)	{
								sheet.addMergeCell(r1, c1+startCol, r2, c2+startCol, (s.getMergeMode() == 2));	
							}
						}
					}
				}
			}		
			processImage();
			CommonUtil.log("Sheet Finalize Index=" + sheetNum + ", SheetName=" + sheetName + ", total rows=" + sheet.getRowCount(), logWrite);
			sheetNum++;
		}
	}
	private IBCell writeCell(IBRow row, int cNum, String cellText) throws IOException {
		IBCell cell = null;
		cell = row.createCell(cellText);
		return cell;
	} 
	private IBCell writeCell(IBRow row, int cNum, String cellText, CELL_TYPE cellType, String recordFormat, String cellAlign) throws IOException {
		if (cellType == CELL_TYPE.CHECK) {
			if ("1".equals(cellText) || "0".equals(cellText)) {
				cellType = CELL_TYPE.INT;
			} else {
				cellType = CELL_TYPE.GENERAL;
			}
		}
		if (cellType == CELL_TYPE.DATE) {
			if (cellText != null && cellText.trim().length() != recordFormat.length()) {
				try {
					SimpleDateFormat sf = new SimpleDateFormat(recordFormat);
					if (cellText.indexOf("/") < 0 && cellText.indexOf("-") < 0 && cellText.indexOf(":") < 0 && cellText.indexOf(".") < 0) {
						String tf = recordFormat.replace(" ", "").replace("/", "").replace("-", "").replace(".", "").replace(":", "").replace("\"", "");	
						if (cellText.trim().length() == tf.length()) {
							SimpleDateFormat xf = new SimpleDateFormat(tf);
							cellText = sf.format(xf.parse(cellText));
						}	
					}
				} catch (Exception ex) {
					if (logWrite) ex.printStackTrace();
				}
			}
			try {
				SimpleDateFormat df = new SimpleDateFormat(recordFormat);
				if (cellText != null && !"".equals(cellText)) {
					Date d = df.parse(cellText);
					cellText = String.valueOf(CommonUtil.getExcelDate(d));
					if (recordFormat.indexOf("\\")<0 && recordFormat.indexOf("-") <= -1) {
						if (recordFormat.indexOf("/") > -1) recordFormat = recordFormat.replace("/", "\\/");
						else if (recordFormat.indexOf(".") > -1) recordFormat = recordFormat.replace(".", "\\.");
						else if (recordFormat.indexOf(":") > -1) recordFormat = recordFormat.replace(":", "\\:");
						else recordFormat = "yyyy\\-MM\\-dd";
					}
				} else {
					cellType = CELL_TYPE.GENERAL;
					recordFormat = "";
				}
			} catch (Exception ex) {
				if (logWrite) ex.printStackTrace();
				cellType = CELL_TYPE.GENERAL;
				recordFormat = "";
			}
		}
		
		IBCell cell = row.createCell(cNum);
		if (cellType == CELL_TYPE.FLOAT || cellType ==  CELL_TYPE.INT) {
			if (!CommonUtil.isNumeric(cellText)) {
				cellType = CELL_TYPE.GENERAL;	
			} else {
				if(cellType == CELL_TYPE.INT && recordFormat.indexOf(".") > -1){
					recordFormat = CommonUtil.numberFormatReplace(recordFormat,true);
				}else{
					recordFormat = CommonUtil.numberFormatReplace(recordFormat);
				}
				
				if(sheets.get(sheets.size()-1).isNumberExMode() 
						&& (recordFormat.endsWith("0") || recordFormat.endsWith("#"))) {
					if(recordFormat.indexOf(".")>-1 && recordFormat.endsWith("#")){
						String[] arr = recordFormat.split("[.]", -1);
						if(arr.length>1)
							recordFormat = arr[0]+"."+arr[1].replaceAll("#", "0");
					}
					recordFormat = recordFormat+"_ ";
				}
					
				if (recordFormat != null && !"".equals(recordFormat)) cell.setNumFmt(recordFormat);
			}
		} else if (cellType == CELL_TYPE.DATE) {
			if (recordFormat != null && !"".equals(recordFormat)) cell.setNumFmt(recordFormat);
		} else if (cellType == CELL_TYPE.TEXT) {
			cell.setAsText();
		}
		cell.setCellData(cellText, cellType);
		cell.setAlign(cellAlign);
		return cell;
	}
	
	private ImageHelper getImg(String path) {
		if (imageMap == null) imageMap = new HashMap<String, ImageHelper>();
		if (imageMap.containsKey(path)) return imageMap.get(path);
		
		String url;
        if (webServerDomain != null && !"".equals(webServerDomain))
            url = webServerDomain + path;
        else url = CommonUtil.getDomain() + path;
        			
		try {
			ImageHelper ih = new ImageHelper(url);
			imageMap.put(path, ih);
			return ih;	
		} catch (Exception ex) {
			if (logWrite) ex.printStackTrace();
			imageMap.put(path, null);
			return null;
		}
	}
	private Set<Map<String,String>> imageProcessQueue = null;

	private void addImage(IBSheet sheet, String path, int r1, int c1, int r2, int c2) {
		if (imageProcessQueue == null) {
			imageProcessQueue = new HashSet<Map<String,String>>();
		}
		Map<String, String> imageProcessMap = new HashMap<String, String>();
		imageProcessMap.put("path", path);
		imageProcessMap.put("r1", String.valueOf(r1));
		imageProcessMap.put("c1", String.valueOf(c1));
		imageProcessMap.put("r2", String.valueOf(r2));
		imageProcessMap.put("c2", String.valueOf(c2));
		imageProcessQueue.add(imageProcessMap);
	}
	private void processImage() throws Exception {
		if (imageProcessQueue != null && imageProcessQueue.size() > 0) {
			boolean process = true;
			// Append Image Process
			for(Map<String, String> imageProcessMap:imageProcessQueue) {
				String path = (String) imageProcessMap.get("path");
				int r1 = Integer.parseInt(imageProcessMap.get("r1"));
				int c1 = Integer.parseInt(imageProcessMap.get("c1"));
				int r2 = Integer.parseInt(imageProcessMap.get("r2"));
				int c2 = Integer.parseInt(imageProcessMap.get("c2"));
				if (imageProcessMap.containsKey("process")) continue;
				if (r2 <= 0 || (lastSheet != null && lastSheet.getRow(r2-1) != null)) {
					try {
						appendImage(lastSheet, path, r1, c1, r2, c2);
						imageProcessMap.put("process", "ok");
					} catch (Exception ex) {
						if (logWrite) ex.printStackTrace();
						process = false;
					}
				} else {
					process = false;
					break;
				}
			}
			if (process) imageProcessQueue = null;
		}
	}
	private void appendImage(IBSheet sheet, String path, int r1, int c1, int r2, int c2) throws Exception {
		ImageHelper ih = getImg(path);
		if (ih == null || ih.getWidth() <= 0 || ih.getHeight() <= 0) return ;

		int imageProcessType = 0;
		imageProcessType = sheets.get(sheets.size()-1).getImageProcessType();
		if (parent != null && parent.getImageProcessType() > -1) imageProcessType = parent.getImageProcessType();
		IBAnchor anchor = sheet.addImageAnchor(ih.getBytes(), r1, c1, r2, c2);
		int pixel = 9525;
		anchor.setC1off(pixel);
		anchor.setR1off(pixel);
		if (imageProcessType > 0) {
			anchor.setC2(c2-1);
			anchor.setR2(r2-1);
			int rowHeight = 0;
			int colWidth = 0;
			
			rowHeight = getRowHeight(sheet, r1, r2); 
			colWidth = getColWidth(sheet, c1, c2);
			int imgWidth = ih.getWidth();
			int imgHeight = ih.getHeight();
			double scale = 1;
			double scaleX = (double) colWidth / imgWidth;
			double scaleY = (double) rowHeight / imgHeight;	
			scaleX = Math.floor(scaleX * 100)/100;
			scaleY = Math.floor(scaleY * 100)/100;
			scale = scaleY < scaleX ? scaleY : scaleX;
			if (imageProcessType == 1 && scale > 1) {
				scale = 1;
			} else if (imageProcessType == 3 && scale < 1) {
				scale = 1;
				if (scaleY < 1) {
					int val = rowHeight ;
					while( val < imgHeight) {
						sheet.getRow(r1).setRowHeight(sheet.getRow(r1).getRowHeight() + 1);
						val = getRowHeight(sheet, r1, r2) ;
					}
					rowHeight = val;
				}
				if (scaleX < 1) {
					int val = colWidth ;
					while ( val < imgWidth) {
						sheet.setCellWidth(c1, sheet.getCellWidth(c1) + 1);
						val = getColWidth(sheet, c1, c2);
					}
					colWidth = val;
				}
			}
			int dx1=0;
			int dy1=0;
			int dx2=0;
			int dy2=0;
			int imgScaleWidth = (int)(imgWidth * scale);
			int imgScaleHeight = (int)(imgHeight * scale);
			dx1 = (colWidth - imgScaleWidth) / 2;
			dy1 = (rowHeight - imgScaleHeight) / 2;
			if (dx1 == 0){
				dx1 = 1;
				dy1++;
			}
			if (dy1 == 0){
				dy1 = 1;
				dx1++ ;
			}
			dx2 = dx1 + imgScaleWidth;
			dy2 = dy1 + imgScaleHeight;
			
			if (r2>r1+1) {
				int _r = r1;
				while ( _r <= r2) {
					if (dy1 > getRowHeight(sheet, r1, _r + 1)) {_r ++ ;continue;} else{ break; }
				}
				int _dy1 = dy1 - getRowHeight(sheet, r1, _r);
				if (dy1 > 0) { 
					dy1 = _dy1; dy2 = dy1 + imgScaleHeight; 
					if (r1 != _r) { r1 = _r; anchor.setR1(r1); } 
				};
				
				_r = r1;
				int _dy2 = dy2;

				while(_r <= r2) {
					if (_dy2 > getRowHeight(sheet, _r, _r+1)) {
						_dy2 -= getRowHeight(sheet, _r, _r+1);
						_r ++;
						continue;
					} else {
						break;
					}
				}
				if (_dy2 > 0) { r2 = _r+1; dy2 = _dy2; anchor.setR2(_r); }
			}
			if (c2>c1+1) {
				int _c = c1;
				while (dx1 > getColWidth(sheet, c1, _c+1)) {_c ++ ;continue;} 
				dx1 -= getColWidth(sheet, c1, _c);
				dx2 = dx1 + imgScaleWidth;
				if (c1 != _c) { c1 = _c; anchor.setC1(c1); }
				
				_c = c1;
				int _dx2 = dx2;
				while(_dx2 > getColWidth(sheet, _c, _c+1)) {
					_dx2 -= getColWidth(sheet, _c, _c+1);
					_c ++;
					continue;
				}
				c2 = _c+1;
				dx2 = _dx2;
				anchor.setC2(_c);	
			}
			anchor.setC1off(dx1 * pixel);
			anchor.setR1off(dy1 * pixel);
			anchor.setC2off(dx2 * pixel);
			anchor.setR2off(dy2 * pixel);
		}
		
	}
	private void getTitleStyle(IBCell cell, IBSheetData s, int rowIdx, boolean isTop) {
		String align;
		String fontSize;
		boolean fontBold;
		boolean fontUnder;
		String fontName;
		String fontColor;
		String backColor;
		boolean border;
		
		int excelFontSize = s.getDefaultFontSize();
		if (isTop) {
			align = s.getTopConfig(rowIdx, "topAlign");
			fontSize = s.getTopConfig(rowIdx, "topFontSize");
			fontBold = "1".equals(s.getTopConfig(rowIdx, "topFontBold")) ? true : false;
			fontUnder = "1".equals(s.getTopConfig(rowIdx, "topFontUnder")) ? true : false;
			fontName = s.getTopConfig(rowIdx, "topFontName");
			fontColor = s.getTopConfig(rowIdx, "topFontColor");
			backColor = s.getTopConfig(rowIdx, "topBackColor");
			border = "1".equals(s.getTopConfig(rowIdx, "topBorder")) ? true : false;
		} else {
			align = s.getBottomConfig(rowIdx, "bottomAlign");
			fontSize = s.getBottomConfig(rowIdx, "bottomFontSize");
			fontBold = "1".equals(s.getBottomConfig(rowIdx, "bottomFontBold")) ? true : false;
			fontUnder = "1".equals(s.getBottomConfig(rowIdx, "bottomFontUnder")) ? true : false;
			fontName = s.getBottomConfig(rowIdx, "bottomFontName");
			fontColor = s.getBottomConfig(rowIdx, "bottomFontColor");
			backColor = s.getBottomConfig(rowIdx, "bottomBackColor");
			border = "1".equals(s.getBottomConfig(rowIdx, "bottomBorder")) ? true : false;
		}
		if (!"".equals(fontSize) || fontSize != null) {
			try {
				int d = Integer.parseInt(fontSize);
				if (d > 0) {
					excelFontSize = d ;
				} else {
					excelFontSize = s.getDefaultFontSize();
				}
			} catch (Exception ex) { if (logWrite) ex.printStackTrace(); }
		}
		
		if ("".equals(fontName) || fontName == null) fontName = s.getDefaultFontName();
		if ("".equals(fontColor) || fontColor == null) fontColor = "000000";
		if ("".equals(backColor) || backColor == null) backColor = "FFFFFF";
		if (fontColor.startsWith("#")) fontColor = fontColor.substring(1);
		if (backColor.startsWith("#")) backColor = backColor.substring(1);
		
		cell.setFontUnderline(fontUnder);
		cell.setCellStyle(fontName, excelFontSize, fontColor, fontBold, backColor, true, true, border,align,"");
	}
	
	public void addChart(Map<String, String> extendParamMap) throws Exception {
		try {
			String svg = extendParamMap.get("Svg");
			String chartPos = extendParamMap.get("ChartPos");
			addChart(svg, chartPos, extendParamMap);
		} catch (Exception e) {
			if (logWrite)
				e.printStackTrace();
		}
	}
	
	public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {
		try {
			String chartPos = extendParamMap.get("ChartPos");
			addChart(svg, chartPos, extendParamMap);
		} catch (Exception e) {
			if (logWrite)
				e.printStackTrace();
		}
	}
	
	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {
		try {
			String imageWidth = extendParamMap.get("ImageWidth");
			String chartName = extendParamMap.get("ChartName");

			int width = 800;
			int chartN = 0;
			String name = "Chart";
			
			if (svg != null && !"".equals(svg)) {
				svg = URLDecoder.decode(svg, "UTF-8").replace("undefined", "100");
				if(chartPos != null && !"".equals(chartPos)) {
					chartN = Integer.parseInt(chartPos);
				}
				
				String[] arSVG = svg.split("\\|");
				int chartLen = arSVG.length;
				String[] arrChartName = new String[chartLen];
				if (chartName != null && !"".equals(chartName)) {
					arrChartName = chartName.split("\\|");
				}	
				String[] arrImageWidth = new String[chartLen];
				if (imageWidth != null && !"".equals(imageWidth)) {
					arrImageWidth = imageWidth.split("\\|");
				}
				
				for (int i = 0 ; i< chartLen ; i++){
					try {
						if (arrImageWidth.length > i){
							if (arrImageWidth[i] != null && !"".equals(arrImageWidth[i])){
								width = Integer.parseInt(arrImageWidth[i]);
								if(width < 400 || width > 8000) {
									width = 800;
								}	
							}
						} else {
							width = 800;
						}
						
						if(arrChartName.length > i) {
							name = arrChartName[i];
						} else {
							name = "Chart";
						}
					} catch (Exception e) {
						if (logWrite)
							e.printStackTrace();
					}
					
					name = getChartName(name);
					svg2Image(wb, arSVG[i], name, chartN, width, i);
				}
			}
		} catch (Exception e) {
			if (logWrite)
				e.printStackTrace();
		}
	}
	
	private void svg2Image(IBWorkbook workbook, String svg, String chartName, int chartPos, int width, int chartIndex) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SVGHelper svgHelper = new SVGHelper(new StringReader(svg));
		svgHelper.setBackgroundColor(Color.white);
		svgHelper.setImageWidth(width);
		BufferedImage img = null;
		byte[] bytes = null;
		try {
			img = svgHelper.createBufferedImage();
			ImageIO.write(img, "png", bos);
			bos.flush();
			bytes = bos.toByteArray();
		} catch (Exception e) {
			if (logWrite)
				e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
				if (logWrite)
					ex.printStackTrace();
			}
		}
		
		IBSheet sheet = null;
		if(chartPos == 1) {
			sheet = workbook.createSheet(chartName, chartIndex++);
		}else
			sheet = workbook.createSheet(chartName);
		sheet.addImage(bytes, 1, 1);
	}
	
	private String getChartName(String name) {
		String newChartName = name;
		while(true) {
			if(newChartName == null || "".equals(newChartName)) {
				newChartName = "Chart";
			}
			if(chartNames.contains(newChartName.toLowerCase()) == true) { // 차트이름 중복처리
				newChartName = newChartName + " (" + chartindex++ +")";
			} else if(sheetNames.contains(newChartName.toLowerCase()) == true) { // 차트이름과 시트이름 동시체크
				newChartName = newChartName + " (" + chartindex++ +")";
			} else {
				chartNames.add(newChartName.toLowerCase());
				break;
			}
		}
		return newChartName;
	}
	/*********************************************************************************************/
	/*************************************  이미지 관련 START  ****************************************/
	
	// 이미지 영역 길이 구하기 
	private int getRowHeight(IBSheet sheet, int r1, int r2) {
		int rowHeight = 0;
		
		for(int i=r1;i<r2;i++) {
			if (sheet.getRow(i) != null) {
				rowHeight += sheet.getRow(i).getRowHeight();	
			} else rowHeight += 21;
		}
		rowHeight = rowHeight + (rowHeight / 3);

		return rowHeight;
	}
	private int getColWidth(IBSheet sheet, int c1, int c2) {
		int colWidth = 0;
		
		for(int i=c1;i<c2;i++) {
			colWidth += sheet.getCellWidth(i); 
		}
		colWidth = (int) (colWidth * 110 * 10 / 2.17 / 72);
		return colWidth;
	}
	
	/*************************************  이미지 관련 END  ****************************************/
}
