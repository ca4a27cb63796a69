/*
 * Holds one worksheet cell: its position, its value as a string, a type, a style id and an
 * optional formula. It serializes all of these as a single <c> element of worksheet XML. The
 * constructor derives the column letters through CellUtil and the 1-based row label from the row's
 * zero-based number, and takes the row's default style when given -1. Style setters hand the
 * current id to the row's shared CellStyle and store the id it returns. Width calls go through the
 * row to the sheet, so they act on the whole column.
 */
package com.calnelin.ibsheet.excel.xlsx;

import com.calnelin.ibsheet.excel.xlsx.cell.CellString;
import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;

import java.util.Date;

public class IBCell {
	/**
	 * Chooses inline strings over the shared string table when text-like cells are written.
	 */
	private boolean useInlineStr = true;
	
	private IBRow row;
	private int cellNum;
	private String cIdx;
	private int rowNum;
	private String rowIdx;
	private String cellData;
	private CELL_TYPE cellType;
	/**
	 * A value of -1 is turned into the row's default style only in the constructor; the setters
	 * store whatever they are given.
	 */
	private int cellStyleId = -1;
	private String formula = null;

	public IBCell(int cellNum, IBRow row) {
		this(cellNum, row, null, CELL_TYPE.GENERAL, -1);
	}
	public IBCell(int cellNum, IBRow row, String cellData) {
		this(cellNum, row, cellData, CELL_TYPE.GENERAL, -1);
	}
	public IBCell(int cellNum, IBRow row, String cellData, CELL_TYPE cellType, int cellStyleId) {
		this.cellNum = cellNum;
		// Must follow the cellNum assignment, because the column letters are derived from it.
		setCidx();
		this.row = row;
		this.rowNum = row.getRowNum();
		// Rows are stored zero-based, but the cell reference needs the 1-based label, so row 0
		// becomes "1" and column 0 gives "A1".
		this.rowIdx = String.valueOf(rowNum+1);
		this.cellType = cellType;
		this.cellData = cellData;
		if(cellStyleId == -1)  this.cellStyleId = row.getDefaultStyleId();
		else this.cellStyleId = cellStyleId;
	}
	
	private void setCidx() {
		this.cIdx = CellUtil.getCidx(cellNum);
	}
	
	/**
	 * Uppercases everything except text inside double quotes, toggling at each quote, so
	 * sum(a1,"ab") becomes SUM(A1,"ab").
	 */
	private static String upperOutsideQuotes(String f) {
		StringBuilder out = new StringBuilder(f.length());
		boolean inStr = false;
		for (char ch : f.toCharArray()) {
			if (ch == '"') inStr = !inStr;
			out.append(inStr ? ch : Character.toUpperCase(ch));
		}
		return out.toString();
	}
	
	public String getSheetName() {
		return row.getSheetName();
	}

	public int getSheetNum() {
		return row.getSheetNum();
	}
	
	public int getRowNum() {
		return rowNum;
	}
	
	public int getCellNum() {
		return cellNum;
	}

	public String getCellData() {
		return cellData;
	}

	public CELL_TYPE getCellType() {
		return cellType;
	}

	public void setCellData(String cellData, CELL_TYPE cellType) {
		this.cellData = cellData;
		this.cellType = cellType;
	}
	public void setCellData(Float cellData, CELL_TYPE cellType) {
		// The Float argument picks String.valueOf(Object), so 1.5f becomes "1.5" and a null Float
		// becomes the text "null".
		this.cellData = String.valueOf(cellData);
		this.cellType = cellType;
	}
	public void setCellData(Integer cellData, CELL_TYPE cellType) {
		this.cellData = String.valueOf(cellData);
		this.cellType = cellType;
	}
	public void setCellData(Date cellData, CELL_TYPE cellType) {
		// Dates are stored as milliseconds since the epoch, and that number is written as the cell
		// value.
		this.cellData = String.valueOf(cellData.getTime());
		this.cellType = cellType;
	}
	
	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	public String getFormula() {
		return formula;
	}
	
	public void setWidth(int width) {
		// Width belongs to the sheet's column, so this changes every cell sharing cellNum.
		getRow().getSheet().setCellWidth(cellNum, width);
	}
	
	public int getWidth() {
		return getRow().getSheet().getCellWidth(cellNum);
	}
	
	public void setWidthAuto() {
		getRow().getSheet().setCellWidthAuto(cellNum);
	}
	
	public int getCellStyleId() {
		return cellStyleId;
	}

	public void setCellStyleId(int cellStyleId) {
		this.cellStyleId = cellStyleId;
	}
	public void setCellStyle(CellStyle.Style style) {
		this.cellStyleId = style.getId();
	}
	public void setCellStyle(String fontName, int fontSize,
						String fontColor, boolean isBold, 
						String fgColor, boolean isFill,
						boolean wrapText, boolean isBorder, 
						String align, String numFmt){
		// Builds a style in the workbook and keeps only the id it returns.
		this.cellStyleId = getRow().getSheet().getWorkbook().createStyle(fontName, fontSize, fontColor, isBold, fgColor, isFill, wrapText, isBorder, align, numFmt);
	}
	public void setNumFmt(String numFmt){
		// Like the other style setters below, this passes the current id to CellStyle and keeps
		// the returned id as the cell's style.
		this.cellStyleId = getCellStyle().setCellNumFmt(cellStyleId, numFmt);
	}
	public void setAsText(){
		this.cellStyleId = getCellStyle().setCellAsText(cellStyleId);
	}
	
	public void setBGColor(String bgColor) {
		this.cellStyleId = getCellStyle().setCellBGColor(cellStyleId, bgColor);
	}
	
	public void setBorder(String borderStyle) {
		this.cellStyleId = getCellStyle().setCellBorder(cellStyleId, borderStyle);
	}
	
	public void setAlign(String align) {
		this.cellStyleId = getCellStyle().setCellAlign(cellStyleId, align);
	}
	
	public void setFont(String fontName, int fontSize, String fontColor, boolean bold) {
		this.cellStyleId = getCellStyle().setCellFont(cellStyleId, fontName, fontSize, fontColor, bold);
	}
	public void setFontColor(String fontColor) {
		this.cellStyleId = getCellStyle().setCellFontColor(cellStyleId, fontColor);
	}
	public void setFontSize(int fontSize) {
		this.cellStyleId = getCellStyle().setCellFontSize(cellStyleId, fontSize);
	}
	public void setFontName(String fontName) {
		this.cellStyleId = getCellStyle().setCellFontName(cellStyleId, fontName);
	}
	public void setFontBold(boolean bold) {
		this.cellStyleId = getCellStyle().setCellFontBold(cellStyleId, bold);
	}
	public void setFontItalic(boolean italic) {
		this.cellStyleId = getCellStyle().setCellFontItalic(cellStyleId, italic);
	}
	public void setFontStrike(boolean strike) {
		this.cellStyleId = getCellStyle().setCellFontStrike(cellStyleId, strike);
	}
	public void setFontUnderline(boolean underline) {
		this.cellStyleId = getCellStyle().setCellFontUnderline(cellStyleId, underline);
	}
	public void setFontUnderlineDbl(boolean underline) {
		this.cellStyleId = getCellStyle().setCellFontUnderlineDbl(cellStyleId, underline);
	}
	


	/**
	 * Builds the <c> element with reference and style, and then one of three bodies. Null or empty
	 * data gives an empty <v/>. Text-like types give an inline string. Every other type gives an
	 * optional formula followed by the raw value, for example INT "42" at B3 with style 5 gives <c
	 * r="B3" s="5" t="n"><v>42</v></c>.
	 */
	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("<c r=\"");
		sb.append(cIdx);
		sb.append(rowIdx);
		sb.append("\" s=\""); 
		sb.append(cellStyleId);//used style cell
		sb.append("\"");
		
		// An empty cell still carries its style, so formatting survives even without a value.
		if(cellData == null || "".equals(cellData)){
			sb.append(">");
			sb.append("<v/>");
		}else{
			if(cellType == CELL_TYPE.GENERAL || cellType == CELL_TYPE.TEXT
				|| cellType == CELL_TYPE.COMBO || cellType == CELL_TYPE.CHECK
				|| cellType == CELL_TYPE.IMAGE || cellType == CELL_TYPE.OTHER){
				
				if(useInlineStr){
					sb.append(" t=\"inlineStr\"><is><t>");
					sb.append(CommonUtil.getXmlStr(cellData));
					sb.append("</t></is>");
				}else{
					sb.append(" t=\"s\">");
					sb.append("<v>");
					// The value written is whatever addString returns for this text in the row's
					// CellString.
					sb.append(getCellString().addString(cellData));
					sb.append("</v>");
				}
			}else{
				// The formula is written uppercased outside string literals, and cellData follows it as the cached value.
				if(formula != null && !"".equals(formula)){
					sb.append(">");
					sb.append("<f>");
					sb.append(CommonUtil.getXmlStr(upperOutsideQuotes(formula)));
					sb.append("</f>");
				}else if(cellType==CELL_TYPE.FLOAT||cellType==CELL_TYPE.INT||cellType==CELL_TYPE.DATE){
					sb.append(" t=\"n\"");
					sb.append(">");
				}else{
					sb.append(">");
				}
				sb.append("<v>");
				// The cached value is written as stored, without the getXmlStr pass that formulas
				// and inline text get.
				sb.append(cellData);
				sb.append("</v>");
			}
		}
		
		
		sb.append("</c>");
		
		return sb;
	}

	@Override
	public String toString() {
		return this.toStringBuilder().toString();
	}
	
	protected String getCidx(){
		return cIdx;
	}
	
	/**
	 * Style, string table and default style ids all come from the owning row, so a cell cannot be
	 * used without one.
	 */
	protected CellStyle getCellStyle(){
		return this.row.getCellStyle();
	}
	protected CellStyle.Style getStyle(){
		return this.row.getCellStyle().getStyle(cellStyleId);
	}
	
	protected CellString getCellString(){
		return this.row.getCellString();
	}
	
	protected int getHeaderStyleId(){
		return this.row.getHeaderStyleId();
	}
	protected int getDefaultStyleId(){
		return this.row.getDefaultStyleId();
	}
	protected int getDefaultCenterStyleId(){
		return this.row.getDefaultCenterStyleId();
	}
	protected int getDefaultRightStyleId(){
		return this.row.getDefaultRightStyleId();
	}
	protected int getDefaultJustifyStyleId(){
		return this.row.getDefaultJustifyStyleId();
	}
	
	protected IBRow getRow(){
		return this.row;
	}
	
	protected String getUid(){
		return this.row.getUid();
	}
	
	

}
