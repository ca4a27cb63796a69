/*
 * Builds the XML text of one worksheet in an xlsx package. Rows are created in order and kept in a
 * list, and column widths, hidden columns, merge ranges, list validations, images and print
 * settings are collected beside them. toStringBuilder then renders all of it into a worksheet
 * document and sets each row entry to null as it is written. With a row buffer above 99, createRow
 * already writes finished rows to numbered temp files; with the workbook's temp-file option,
 * rendering writes chunks to numbered temp files. In both file modes the chunks are joined into
 * tmpFileName and the result holds that path instead of the XML, while styles, strings, images and
 * the uid come from the owning IBWorkbook.
 */
package com.calnelin.ibsheet.excel.xlsx;

import com.calnelin.ibsheet.excel.ExcelPrintSetup;
import com.calnelin.ibsheet.excel.xlsx.cell.CellString;
import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.excel.xlsx.cell.DataValidation;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class IBSheet {
	/**
	 * xlsx 파일에 생성되는 sheet객체
	 * @param sheetName sheet이름
	 * @param sheetNum sheet번호
	 * @param workbook 생성된 sheet가 포함된 IBWorkbook입력, header스타일을 위하여 필요함.
	 * */
	public IBSheet(String sheetName, int sheetNum, IBWorkbook workbook){
		// A row buffer of 0 leaves createRow keeping every row in memory until rendering.
		this(sheetName, sheetNum, workbook, 0);
	}
	public IBSheet(final String sheetName, final int sheetNum, final IBWorkbook workbook, final int rowBuffer){
		this.sheetName = sheetName;
		this.sheetNum = sheetNum;
		this.workbook = workbook;
		this.rows = new ArrayList<IBRow>();
		this.cellWidth = new HashMap<Integer, Integer>();
		this.cellHide = new HashMap<Integer, Boolean>();
		this.drawing = new IBDrawing(this);
		this.dataValidations = new ArrayList<DataValidation>();

		// Only values of 100 or more turn on spilling; bufferLast starts at rowBuffer, so the
		// first flush covers rows 0 to rowBuffer-1. Both branches create the file list and temp
		// name, because temp-file mode in toStringBuilder writes through them too.
		if (rowBuffer > 99) {
			this.rowBuffer = rowBuffer;
			this.bufferLast = rowBuffer;
			this.rowBufferFile = new ArrayList<String>();
			setFileName();
		} else {
			this.rowBufferFile = new ArrayList<String>();
			setFileName();
		}
		// The assignment caches the workbook's temp-file flag, and that flag also picks how many
		// rendered rows are gathered before each chunk is written.
		if(useTempFile = this.getWorkbook().useTempFile()){
			INITIAL_BUFFER_SIZE = 1000;
		} else {
			this.INITIAL_BUFFER_SIZE = 100;
		}
		this.rowBufferMemory = new ArrayList<String>();
	}

	/**
	 * 엑셀데이터를 메모리 대신 TEMP파일에 보관할지 여부 (IBWorkbook 설정)
	 * */
	private boolean useTempFile = false;
	/**
	 * In temp-file mode, rendering writes the gathered XML whenever the row index is a positive
	 * multiple of this value, e.g. at rows 1000, 2000 and so on.
	 */
	private int INITIAL_BUFFER_SIZE = 1000;
	
	/**
	 * xlsx파일 생성될때 출력되는 ROWS개수 지정으로 메모리 과부하 방어, 100 이상일 때만 적용
	 * */
	private int rowBuffer = 0;
	/**
	 * TEMP파일이름 목록, 마지막에 하나의 파일로 합쳐짐.
	 * */
	private List<String> rowBufferFile;
	/**
	 * 메모리에 보관하는 row 데이터
	 * */
	private List<String> rowBufferMemory;
	/**
	 * TEMP파일정보를 실제 writeIO시키기위한 beginRow 위치 정보, rowBuffer가 들어온 경우에만 값이 들어감.
	 * */
	private int bufferBegin = 0;
	/**
	 * TEMP파일정보를 실제 writeIO시키기위한 lastRow 위치 정보, rowBuffer가 들어온 경우에만 값이 들어감.
	 * */
	private int bufferLast = 0;
	
	private IBWorkbook workbook; 
	/**
	 * sheet생성시 입력하는 sheet이름
	 * */
	private String sheetName;
	/**
	 * sheet생성시 입력하는 sheet번호
	 * */
	private int sheetNum;
	/**
	 * Counts every row ever created, including rows whose list entry has since been set to null,
	 * so it always equals rows.size().
	 */
	private int rowCount = 0;
	/**
	 * sheet에 생성되는 row들의 리스트
	 * */
	private List<IBRow> rows;
	/**
	 * cellWidth설정하는 객체
	 * */
	private Map<Integer, Integer> cellWidth;
	/**
	 * Runs only while no name is set, so later calls keep the first path: temp dir + uid + a
	 * separator + the CommonUtil.getFileName form of the sheet name + "_" + sheet number + ".tmp".
	 * The separator is a backslash if the path so far already holds one, else a slash, and any
	 * existing file at that path is deleted so later appends start from empty.
	 */
	private void setFileName() {
		if (this.tmpFileName == null || "".equals(this.tmpFileName)) {
			this.tmpFileName = CommonUtil.getTempDir() + this.getUid();
			if (this.tmpFileName.indexOf("\\") > -1) {
				this.tmpFileName += "\\";
			} else {
				this.tmpFileName += "/";
			}
			this.tmpFileName += CommonUtil.getFileName(this.getSheetName()) + "_" + this.getSheetNum() + ".tmp";
			// 기존에 존재하는 파일 삭제
			CommonUtil.deleteFIle(tmpFileName);
		}
	}

	/**
	 * 숨김 처리된 column 정보
	 * */
	private Map<Integer, Boolean> cellHide;
	/**
	 * Holds the images placed on this sheet and renders the drawing part and its relationships.
	 */
	private IBDrawing drawing;
	private List<String> mergeCellList;
	private List<DataValidation> dataValidations;
	private String tmpFileName;

	/**
	 * Null means fixed default margins and no sheetPr or pageSetup elements in the output.
	 */
	private ExcelPrintSetup printSetup = null;
	
	public String getSheetName() {
		return sheetName;
	}
	public int getSheetNum() {
		return sheetNum;
	}
	public int getRowCount() {
		return rowCount;
	}
	/**
	 * An index below rowCount returns the stored entry, which is null once that row has been
	 * flushed to a file or rendered; otherwise new rows are appended through createRow().
	 */
	public IBRow createRow(int idx) throws Exception{
		if(idx < getRowCount()){
			return getRow(idx);
		} else {
			IBRow row = null;
			for(int i = 0 ; i < idx - getRowCount() + 1 ; i++){
				row = createRow();
			}
			return row;	
		}
	}
	public IBRow createRow() throws Exception{
		// Flushes when buffering is on, more than one row exists and the list size is a multiple
		// of rowBuffer. E.g. with rowBuffer 100, creating the 101st row writes rows 0-99 and moves
		// the window to 100-200. Row 0 is written but never released, because rendering reads its
		// cell count to build the cols element.
		if(rowBuffer > 0 && rowCount > 1 && rows.size() % rowBuffer == 0){
			StringBuilder sb = new StringBuilder(64);
			IBRow r = null;
			for (int i = bufferBegin; i < bufferLast; i++) {
				r = rows.get(i);
				if (r != null) {
					sb.append(r.toStringBuilder());
					if (i > 0) {
						r.close();
						r = null;
						close(i);
					}
				}
			}
			bufferBegin = bufferLast;
			bufferLast += rowBuffer;
			if (sb.length() > 0) {
				// The first flush reserves the ".rows.0" name for the sheet header that
				// toStringBuilder writes later, so row chunks start at ".rows.1"; each chunk is
				// numbered by the list size at that moment.
				if(rowBufferFile.size() == 0){
					rowBufferFile.add(tmpFileName + ".rows.0");
				}
				String nFileName = tmpFileName + ".rows." + rowBufferFile.size();
				rowBufferFile.add(nFileName);
				CommonUtil.appendFileChannel(nFileName, sb.toString());
			}
			sb.setLength(0);
			sb = null;
		}
		// The new row's index equals the count before incrementing, so list position and row index
		// stay the same.
		IBRow row = new IBRow(rowCount, this);
		rows.add(row);
		rowCount++;
		return row;
	}

	/**
	 * Returns null both for indexes past the end and for rows already released.
	 */
	public IBRow getRow(int idx){
		if(rows.size() > idx){
			return rows.get(idx);
		}
		return null;
	}
	protected List<IBRow> getRows(){
		return rows;
	}
	public void setRowHeight(int rowIdx, int height){
		if(getRow(rowIdx) != null){
			getRow(rowIdx).setRowHeight(height);
		}
	}
	/**
	 * -1 marks a missing or released row.
	 */
	public float getRowHeight(int rowIdx){
		if(getRow(rowIdx) != null){
			return getRow(rowIdx).getRowHeight();
		}
		return -1;
	}
	/**
	 * IBWorkbookd의 XLSXhandler객체
	 * */
	protected XLSXHelper getXlsxHandler(){
		return this.workbook.getXlsxHandler();
	}
	/**
	 * 입력받은 CellIndex의 column 숨김 설정
	 * */
	public void setCellHide(int cidx){
		// Only true is ever stored; setCellView removes the key, so any column never marked counts
		// as visible.
		this.cellHide.put(cidx, true);
	}
	
	/**
	 * 입력받은 CellIndex만 다시 보여지게 설정
	 * */
	public void setCellView(int cidx){
		if(this.cellHide.containsKey(cidx)){
			this.cellHide.remove(cidx);
		}
	}
	public boolean getCellView(int cidx){
		if(this.cellHide.containsKey(cidx))
			return false;
		return true;
	}
	
	public void setCellWidth(int cidx, int width){
		this.cellWidth.put(cidx, width);
	}
	/**
	 * -1 is returned both when no width was set and after setCellWidthAuto, and rendering treats
	 * both the same: width 10 with bestFit.
	 */
	public int getCellWidth(int cidx){
		if(this.cellWidth.containsKey(cidx)){
			return this.cellWidth.get(cidx);
		}
		return -1;
	}
	public void setCellWidthAuto(int cidx){
		this.cellWidth.put(cidx, -1);
	}

	/**
	 * IBWorkbook의 CellStyle객체
	 * */
	protected CellStyle getCellStyle(){
		return this.workbook.getCellStyle();
	}
	/**
	 * IBWorkbook의 CellString객체
	 * */
	protected CellString getCellString(){
		return this.workbook.getCellString();
	}

	/**
	 * Renders the worksheet in a fixed element order: optional sheetPr, dimension, views, format,
	 * cols, sheetData, merges, phonetic settings, validations, margins and page setup, then the
	 * drawing link. In file modes the XML is streamed into temp files and the returned builder
	 * holds only the joined file's path.
	 */
	public StringBuilder toStringBuilder() throws Exception{
		StringBuilder sb = new StringBuilder(64);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		sb.append("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		sb.append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");
		sb.append("xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" ");
		sb.append("mc:Ignorable=\"x14ac\" ");
		sb.append("xmlns:x14ac=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac\">");

		if (this.printSetup != null) {
			sb.append("<sheetPr>");
			sb.append(
					"<pageSetUpPr autoPageBreaks=\"" + (this.printSetup.isAutoBreak() ? "true" : "false") + "\""
						+ " fitToPage=\"" + (this.printSetup.isFitToPage() ? "true" : "false") + "\"/>"
			);
			sb.append("</sheetPr>");
		}

		// The dimension is always written as A1, whatever the data size.
		sb.append("<dimension ref=\"A1\"/>");
		sb.append("<sheetViews>");
		sb.append("<sheetView tabSelected=\"1\" workbookViewId=\"0\"/>");
		sb.append("</sheetViews>");
		sb.append("<sheetFormatPr defaultRowHeight=\"16.5\" x14ac:dyDescent=\"0.3\"/>");
		// Columns come from row 0's cell count only, mapping zero-based index i to min and max
		// i+1. E.g. width {2:20} and hidden {0:true} give column 3 width 20, and column 1 width
		// 10, bestFit and hidden. An exception stops the loop silently, keeping only the col
		// elements written so far.
		if(getRowCount() > 0){
			sb.append("<cols>");
			//<cols>
			// 	<col min="3" max="3" width="13.5859375" customWidth="1"/>
			//</cols>
			try{
				IBRow row = rows.get(0);
				for(int i = 0 ; i < row.getCellCount() ; i++){
					sb.append("<col min=\"");
					sb.append(i + 1);
					sb.append("\" max=\"");
					sb.append(i + 1);
					sb.append("\" customWidth=\"1\"");
					if(this.cellWidth.containsKey(i) && this.cellWidth.get(i) > 0){
						sb.append(" width=\"");
						sb.append(this.cellWidth.get(i));
						sb.append("\"");
					} else {
						sb.append(" width=\"10\"");
						sb.append(" bestFit=\"1\"");
					}
					if(this.cellHide.containsKey(i) && this.cellHide.get(i)){
						sb.append(" hidden=\"1\" ");
					}
					sb.append("/>");
				}
			}catch(Exception ignored){}
			sb.append("</cols>");
		}
		
		sb.append("<sheetData>");
		// In row-buffer mode ".rows.0" is already in the file list if a flush happened; if not,
		// the list is still empty and the closing chunk later appends to this same ".rows.0" file
		// after the header.
		if (rowBuffer > 0) {
			CommonUtil.appendFileChannel(tmpFileName + ".rows.0", sb.toString());
			sb.setLength(0);
		} else if(useTempFile){
			CommonUtil.appendFileChannel(tmpFileName + ".rows.0", sb.toString());
			rowBufferFile.add(tmpFileName + ".rows.0");
			sb.setLength(0);
		}
		for(int i = 0 ; i < rowCount ; i++){
			try{
				// Row 0 is skipped only in row-buffer mode after a flush, since that flush already
				// wrote it; rows released by earlier flushes fail the null test.
				if(rows.get(i) != null && !(rowBuffer > 0 && rowBufferFile.size() > 0 && i == 0)) {
					sb.append(rows.get(i).toStringBuilder());
					// Temp-file mode writes the XML gathered since the last write as the next
					// numbered chunk and empties the builder.
					if (useTempFile && i > 0 && i % INITIAL_BUFFER_SIZE == 0) {
						CommonUtil.appendFileChannel(tmpFileName + ".rows." + rowBufferFile.size(), sb.toString());
						rowBufferFile.add(tmpFileName + ".rows." + rowBufferFile.size());
						sb.setLength(0);
					}
				}
			} catch (Exception ignored) {
			}
			// Each row is released after its turn, even if rendering it threw, so a second render
			// yields no rows.
			close(i);
		}
		sb.append("</sheetData>");
		
		// Merges are written only once addMergeCell or setMergeCells has made the list.
		if(this.mergeCellList != null){
			sb.append("<mergeCells count=\"");
			sb.append(this.mergeCellList.size());
			sb.append("\">");
			for(String x : mergeCellList){
				sb.append("<mergeCell ref=\"");
				sb.append(x);
				sb.append("\"/>");
			}
			sb.append("</mergeCells>");
		}
		sb.append("<phoneticPr fontId=\"1\" type=\"noConversion\"/>");

		if(this.dataValidations != null && this.dataValidations.size() > 0){
			sb.append("<dataValidations count=\"");
			sb.append(this.dataValidations.size());
			sb.append("\">");
			for(DataValidation x : this.dataValidations){
				sb.append(x.toString());
			}
			sb.append("</dataValidations>");
		}


		// Without print setup, the fixed margins 0.7, 0.75 and 0.3 are written; with one, each
		// margin value above -1 is written in inches, and otherwise the same fixed value is used.
		if(this.printSetup == null){
			sb.append("<pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>");
		} else {
			sb.append(
					"<pageMargins "
					+ "left=\"" + (this.printSetup.getLeftMargin() > -1.0d ? this.printSetup.getLeftMarginInch() : "0.7") + "\""
					+ " right=\"" + (this.printSetup.getRightMargin() > -1.0d ? this.printSetup.getRightMarginInch() : "0.7") + "\""
					+ " top=\"" + (this.printSetup.getTopMargin() > -1.0d ? this.printSetup.getTopMarginInch() : "0.75") + "\""
					+ " bottom=\"" + (this.printSetup.getBottomMargin() > -1.0d ? this.printSetup.getBottomMarginInch() : "0.75") + "\""
					+ " header=\"" + (this.printSetup.getHeaderMargin() > -1.0d ? this.printSetup.getHeaderMarginInch() : "0.3") + "\""
					+ " footer=\"" + (this.printSetup.getFooterMargin() > -1.0d ? this.printSetup.getFooterMarginInch() : "0.3") + "\""
					+ " />");
			// blackAndWhite is the inverse of isColorPrint, and each fit flag is written as 1 or
			// 0.
			sb.append(
					"<pageSetup "
					+ "blackAndWhite=\"" + (this.printSetup.isColorPrint() ? "false" : "true") + "\""
					+ " fitToWidth=\"" + (this.printSetup.isFitWidth() ? "1" : "0") + "\""
					+ " fitToHeight=\"" + (this.printSetup.isFitHeight() ? "1" : "0") + "\""
					+ " orientation=\"" + (this.printSetup.isLandscape() ? "landscape" : "portrait") + "\""
					+ " paperSize=\"" + printSetup.getPageSizeUnit() + "\""
					+ " />");

		}
		// The drawing link with id rId1 is written even when the sheet has no images.
		sb.append("<drawing r:id=\"rId1\"/>");

		sb.append("</worksheet>");
		
		// The closing XML becomes the last numbered chunk, and joinFIlesChannel merges all listed
		// chunks into tmpFileName; the builder is then reset to hold only that path.
		if (rowBuffer > 0) {
			CommonUtil.appendFileChannel(tmpFileName + ".rows." + rowBufferFile.size(), sb.toString());
			rowBufferFile.add(tmpFileName + ".rows." + rowBufferFile.size());
			CommonUtil.joinFIlesChannel(rowBufferFile, tmpFileName, true);
			sb.setLength(0);
			sb.append(tmpFileName);
		} else if(useTempFile){
			CommonUtil.appendFileChannel(tmpFileName + ".rows." + rowBufferFile.size(), sb.toString());
			rowBufferFile.add(tmpFileName + ".rows." + rowBufferFile.size());
			CommonUtil.joinFIlesChannel(rowBufferFile, tmpFileName, true);
			sb.setLength(0);
			sb.append(tmpFileName);
		} else {
			// Memory mode returns the complete XML in the builder.
			rowBufferMemory.size();
		}
		
		return sb;
	}

	/**
	 * Joins the strings in rowBufferMemory as UTF-8 bytes, nulling each entry once written. The
	 * finally block clears the list and sets it to null even if writing failed.
	 */
	public byte[] getRowBufferFile() {
		BufferedWriter bw = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bw = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
			for(int i = 0 ; i < rowBufferMemory.size() ; i++){
				String x = rowBufferMemory.get(i);
				bw.write(x);
				rowBufferMemory.set(i, null);
			}
			String x = null;
			bw.flush();
			baos.flush();
		} catch (IOException ignored) {
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ignored) {
				}
				bw = null;
			}
			this.rowBufferMemory.clear();
			this.rowBufferMemory = null;
		}
		return baos.toByteArray();
	}
	/**
	 * In row-buffer mode the path is returned without rendering, and the joined file exists only
	 * after toStringBuilder has run. In temp-file mode toString already produced the file, and in
	 * memory mode the rendered XML is appended to it.
	 */
	public String toStringFile() throws Exception{
		if(rowBuffer > 0){
			return tmpFileName;
		}
		setFileName();
		String x = toString();
		if (!useTempFile) {
			CommonUtil.appendFileChannel(tmpFileName, x);
		}
		x = null;
		return tmpFileName;
	}
	
	@Override
	public String toString(){
		try {
			return toStringBuilder().toString();
		} catch (Exception ignored) {
			return "";
		}
	}
	public byte[] toBytes() throws Exception{
		return CommonUtil.sbToByte(toStringBuilder());
	}
	
	/**
	 * xl/drawings/drawing1.xml 내용
	 * */
	public StringBuilder toStringBuilderDrawing(){
		return drawing.toStringBuilder();
	}
	public String toStringDrawing(){
		return toStringBuilderDrawing().toString();
	}
	public byte[] toBytesDrawing(){
		return CommonUtil.sbToByte(toStringBuilderDrawing());
	}

	public StringBuilder toStringBuilderDrawingRel() {
		return drawing.toStringBuilderRel();
	}
	public String toStringDrawingRel() {
		return toStringBuilderDrawingRel().toString();
	}
	public byte[] toBytesDrawingRel() {
		return CommonUtil.sbToByte(toStringBuilderDrawingRel());
	}
	protected int getHeaderStyleId(){
		return workbook.getHeaderStyleId();
	}
	protected int getDefaultStyleId(){
		return workbook.getDefaultStyleId();
	}
	protected int getDefaultCenterStyleId(){
		return workbook.getDefaultCenterStyleId();
	}
	protected int getDefaultRightStyleId(){
		return workbook.getDefaultRightStyleId();
	}
	protected int getDefaultJustifyStyleId(){
		return workbook.getDefaultJustifyStyleId();
	}
	protected IBWorkbook getWorkbook(){
		return this.workbook;
	}
	/**
	 * Releases the name, rows, widths and file list; hidden columns, merges, validations and the
	 * drawing are left as they are.
	 */
	public void close(){
		this.sheetName = "";
		this.sheetNum = 0;
		if (rows != null) {
			rows.clear();
			rows = null;
		}
		if(cellWidth != null){
			cellWidth.clear();
			cellWidth = null;
		}
		if(rowBufferFile != null){
			rowBufferFile.clear();
			rowBufferFile = null;
		}
	}
	/**
	 * Setting the entry to null instead of removing it keeps list positions equal to row indexes
	 * and to rowCount.
	 */
	public void close(int idx){
		// 출력이 끝난 row 해제, 리스트의 크기는 유지
		rows.set(idx, null);
	}
	protected String getUid(){
		return this.workbook.getUid();
	}
	
	
	/**
	 * 가로, 세로 merge
	 * @param from merge하는 cell의 시작 위치
	 * @param to merge하는 cell의 끝 위치
	 * @param deleteCell 값 삭제 여부, 삭제 false의 경우 시작 cell의 입력된 데이터 복사
	 * 
	 * */
	public void addMergeCell(String from, String to, boolean deleteCell) throws Exception{
		int r1 = 0;
		int r2 = 0;
		int c1 = 0;
		int c2 = 0;
		// getCellRange is called once per coordinate, with element 0 read as the row and element 1
		// as the column.
		r1 = CellUtil.getCellRange(from)[0];
		c1 = CellUtil.getCellRange(from)[1];
		r2 = CellUtil.getCellRange(to)[0];
		c2 = CellUtil.getCellRange(to)[1];
		addMergeCell(r1, c1, r2, c2, deleteCell);
	}
	/**
	 * Rejects ranges whose end lies before their start, then records the reference from CellUtil's
	 * column and row forms. Every cell in the range except the top-left one is set to empty
	 * GENERAL data, or to a copy of the top-left value and type. A missing row or cell stops the
	 * fill silently, but the merge stays recorded.
	 */
	public void addMergeCell(int r1, int c1, int r2, int c2, boolean deleteCell) throws Exception{
		if(r2 < r1 || c2 < c1){
			throw new Exception("invalidated cells.");
		}
		if(this.mergeCellList == null){
			this.mergeCellList = new ArrayList<String>();
		}
		this.mergeCellList.add(CellUtil.getCidx(c1) + CellUtil.getRidx(r1) + ":" + CellUtil.getCidx(c2) + CellUtil.getRidx(r2));
		String cellData = "";
		CELL_TYPE c = CELL_TYPE.GENERAL;
		try{
			cellData = getRow(r1).getCell(c1).getCellData();
			c = getRow(r1).getCell(c1).getCellType();
			for(int i = r1 ; i <= r2 ; i++){
				for(int j = c1 ; j <= c2 ; j++){
					if(i < r1 + 1 && j < c1 + 1){
						continue;
					}
					if(deleteCell){
						getRow(i).getCell(j).setCellData("", CELL_TYPE.GENERAL);
					} else {
						getRow(i).getCell(j).setCellData(cellData, c);
					}
				}
			}
		}catch(Exception ignored){
		}
	}
	public List<String> getMergeCells(){
		return this.mergeCellList;
	}
	protected void setMergeCells(List<String> mergeCellList){
		this.mergeCellList = mergeCellList;
	}
	
	/**
	 * dataValidation 설정
	 * @param formula 생성할 리스트 값
	 * @param r1 select생성이 적용될 셀 시작 위치
	 * @param c1 select생성이 적용될 셀 시작 위치
	 * @param r2 select생성이 적용될 셀 끝 위치, 가로데이터(c1, c2)는 리스트 길이가 되므로 입력받지 않음.
	 * 
	 * */
	public void addDataValidation(String[] formula, int r1, int c1, int r2) throws Exception{
		// The validation gets the rows r1 to r2 and column c1, plus the list of allowed values.
		DataValidation d = new DataValidation();
		d.setCellRange(r1, c1, r2);
		d.setFormula(formula);
		this.dataValidations.add(d);
	}
	protected List<DataValidation> getDataValidations(){
		return this.dataValidations;
	}
	protected void setDataValidations(List<DataValidation> dataValidations){
		this.dataValidations = dataValidations;
	}
	
	/**
	 * Image 생성
	 * @param bytes 이미지 데이터
	 * */
	public int addImage(byte[] bytes, int r1, int c1, int r2, int c2) {
		// The workbook handler stores the bytes and returns the file name that the drawing anchors
		// between the two cells.
		String fileName = getXlsxHandler().getImage(bytes);
		return this.drawing.addImage(fileName, r1, c1, r2, c2, null);
	}
	public IBAnchor addImageAnchor(byte[] bytes, int r1, int c1, int r2, int c2) {
		String fileName = getXlsxHandler().getImage(bytes);
		return this.drawing.addImageAnchor(fileName, r1, c1, r2, c2, null);
	}

	/**
	 * Derives the end cell from the pixel size: width integer-divided by 61 gives columns, height
	 * by 17 gives rows, with at least one of each. E.g. 300x100 px at row 2, column 1 gives r2 = 2
	 * + 5 = 7 and c2 = 1 + 4 = 5. If decoding fails, the span stays 1x1.
	 */
	public int addImageAutoFit(byte[] bytes, int r1, int c1) {
		String fileName = getXlsxHandler().getImage(bytes);
		int r2 = r1 + 1;
		int c2 = c1 + 1;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			c2 = c1 + (img.getWidth() / 61);
			r2 = r1 + (img.getHeight() / 17);
			img = null;
			if (c2 <= c1) {
				c2 = c1 + 1;
			}
			if (r2 <= r1) {
				r2 = r1 + 1;
			}
		} catch (Exception ignored) {
		}
		return this.drawing.addImage(fileName, r1, c1, r2, c2, null);
	}
	/**
	 * Sizes the image in EMUs at 9525 per pixel, e.g. 200 px becomes 1,905,000, and anchors it to
	 * one cell. If ImageIO cannot decode the bytes, the exception sends the call to the cell-span
	 * method instead.
	 */
	public int addImage(byte[] bytes, int r1, int c1) {
		String fileName = getXlsxHandler().getImage(bytes);
		int cx = 0;
		int cy = 0;
		try{
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			cx = img.getWidth() * 9525;
			cy = img.getHeight() * 9525;
			img = null;
			return this.drawing.addImageOneCell(fileName, r1, c1, cx, cy, null);
		} catch (Exception ex) {
			return addImageAutoFit(bytes, r1, c1); // 이미지 찾지 못할 경우 기존 방식으로 실행하여 에러 처리
		}
	}
	
	public int getImageCount(){
		return this.drawing.getImgCount();
	}
	public byte[] getImageData(int idx){
		return getXlsxHandler().getImageData(idx);
	}
	public IBAnchor getImage(int idx){
		return this.drawing.getImage(idx);
	}
	public String getImageFileName(int idx){
		return getXlsxHandler().getImageFileName(idx);
	}
	public int[] getImagePosition(int idx){
		return this.drawing.getImagePosition(idx);
	}
	protected IBDrawing getDrawing(){
		return this.drawing;
	}
	protected void setDrawing(IBDrawing drawing){
		this.drawing = drawing;
	}

	public void setExcelPrintSetup(ExcelPrintSetup printSetup) {
		this.printSetup = printSetup;
	}
	public ExcelPrintSetup getExcelPrintSetup() {
		return this.printSetup;
	}
}
