/*
 * In-memory model of a table for HML output. It is an ordered list of rows, and each row holds a
 * header flag, a height and a list of cells carrying text, width, height and alignment. Rows are
 * appended with the addRow variants, which return the new row's index. That index is then passed
 * to addCell, addCellsArray and the getters. Column-wide setters walk every row, and the column
 * count is read from the first row alone.
 */
package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.util.ArrayList;
import java.util.List;

public class HmlTable {
	/**
	 * Keeps isHeader and rowHeight in step with its cells: addCell stamps both on each new cell,
	 * setRowHeight updates existing cells, and getCells refreshes both before returning the list.
	 */
	class HmlRow{
		private boolean isHeader;
		private int rowHeight;
	
		public HmlRow(boolean isHeader, int rowHeight){
			setHeader(isHeader);
			setRowHeight(rowHeight);
			cells = new ArrayList<HmlCell>();
		}
		
		private List<HmlCell> cells = null;
		
		public int colSize(){
			return cells.size();
		}
		
		public boolean isHeader() {
			return isHeader;
		}
		public void setHeader(boolean isHeader) {
			this.isHeader = isHeader;
		}
		public int getRowHeight() {
			return rowHeight;
		}
		public void setRowHeight(int rowHeight) {
			this.rowHeight = rowHeight;
			// The constructor calls this before the cell list is created, so cells is still null
			// then and the guard skips the loop.
			if(cells != null){
				for(HmlCell c : cells){
					c.setCellHeight(rowHeight);
				}
			}
		}
		public List<HmlCell> getCells() {
			if(cells != null){
				for(HmlCell c : cells){
					c.setHeader(isHeader);
					c.setCellHeight(rowHeight);
				}
			}
			return cells;
		}
		private String[] arr;
		private int[] arrWidth;
		private String[] arrAlign;
		
		/**
		 * Each call builds a new array in cell order, stores it in the field and returns it, so
		 * the result follows the cells as they are at call time.
		 */
		public String[] getCellsTextArray(){
			arr = new String[cells.size()];
			for(int i=0; i<cells.size(); i++){
				arr[i] = cells.get(i).getText();
			}
			return arr;
		}
		public String[] getCellsAlignArray(){
			arrAlign = new String[cells.size()];
			for(int i=0; i<cells.size(); i++){
				arrAlign[i] = cells.get(i).getCellAlign();
			}
			return arrAlign;
		}

		public int[] getCellsWidthArray(){
			arrWidth = new int[cells.size()];
			for(int i=0; i<cells.size(); i++){
				arrWidth[i] = cells.get(i).getCellWidth();
			}
			return arrWidth;
		}
		
		public void setCells(List<HmlCell> cells) {
			this.cells = cells;
		}

		/**
		 * A cellNum of -1 appends and returns the new last index. Any other value inserts at that
		 * position and shifts later cells right; List.add throws if cellNum exceeds the size.
		 * Example: with 3 cells, addCell(1, ...) returns 1 and the former cell 1 becomes cell 2.
		 */
		private int addCell(int cellNum, String text, int cellWidth, String cellAlign) {
			HmlCell cell = new HmlCell();
			cell.setCellWidth(cellWidth);
			cell.setCellHeight(rowHeight);
			cell.setHeader(isHeader);
			cell.setText(text);
			cell.setCellAlign(cellAlign);
			
			if(cellNum == -1){
				cells.add(cell);
				return cells.size()-1;
			}else{
				cells.add(cellNum, cell);
				return cellNum;
			}
			
		}

		/**
		 * The public overloads always append, using the table-level defaults for any width or
		 * alignment not given.
		 */
		public int addCell(String text) {
			return addCell(-1, text, defaultCellWidth, defaultCellAlign);
		}

		public int addCell(String text, int cellWidth) {
			return addCell(-1, text, cellWidth, defaultCellAlign);
		}
		public int addCell(String text, int cellWidth, String cellAlign) {
			return addCell(-1, text, cellWidth, cellAlign);
		}
		public HmlCell getCell(int cellNum){
			return cells.get(cellNum);
		}
		public void setCellValue(int cellNum, String text){
			cells.get(cellNum).setText(text);
		}
	}
	class HmlCell{
		private String text;

		private boolean isHeader;
		private int cellWidth;
		private int cellHeight;
		private String cellType;
		private String cellAlign = "";
		
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isHeader() {
			return isHeader;
		}

		public void setHeader(boolean isHeader) {
			this.isHeader = isHeader;
		}

		public int getCellWidth() {
			return cellWidth;
		}

		public void setCellWidth(int cellWidth) {
			this.cellWidth = cellWidth;
		}

		public int getCellHeight() {
			return cellHeight;
		}

		public void setCellHeight(int cellHeight) {
			this.cellHeight = cellHeight;
		}

		public String getCellType() {
			return cellType;
		}

		public void setCellType(String cellType) {
			this.cellType = cellType;
		}

		public String getCellAlign() {
			return cellAlign;
		}

		public void setCellAlign(String cellAlign) {
			this.cellAlign = cellAlign;
		}
		
	}
	/**
	 * Defaults are used for rows added without a height, and for cells added without a width or
	 * alignment.
	 */
	private List<HmlRow> rows = null;
	private int defaultRowHeight = 3000;
	private int defaultCellWidth = 7000;
	private String defaultCellAlign = "Left";
	public HmlTable(){
		rows = new ArrayList<HmlRow>();
	}
	/**
	 * Only the default row height changes; cell width and alignment keep their defaults.
	 */
	public HmlTable(int rowHeight){
		defaultRowHeight = rowHeight;
		rows = new ArrayList<HmlRow>();
	}
	
	/**
	 * table the row size
	 * @return
	 */
	public int getRowSize(){
		return rows.size();
	}
	
	/**
	 * table row's first cells size
	 * @return
	 */
	public int getColSize(){
		// Counts only the first row's cells and returns 0 for an empty table; rows of other
		// lengths are not checked.
		if(rows.size() > 0){
			return rows.get(0).colSize();
		}else{
			return 0;
		}
	}
	
	/**
	 * Sums the first row's cell widths; rows.get(0) throws on an empty table.
	 */
	public int getTableWidth(){
		int w=0;
		for(HmlCell c : rows.get(0).getCells()){
			w+=c.getCellWidth();
		}
		return w;
	}
	
	public int getTableHeight(){
		int h=0;
		for(HmlRow r : rows){
			h+=r.getRowHeight();
		}
		return h;
	}

	public String[] getCellsTextArray(int rowNum){
		return getRow(rowNum).getCellsTextArray();
	}
	public String[] getCellsAlignArray(int rowNum){
		return getRow(rowNum).getCellsAlignArray();
	}
	
	public int[] getCellsWidthArray(int rowNum){
		return getRow(rowNum).getCellsWidthArray();
	}
	
	public int getRowHeight(int rowNum){
		return getRow(rowNum).getRowHeight();
	}
	public String getCellAlign(int rowNum, int cellNum){
		return getRow(rowNum).getCell(cellNum).getCellAlign();
	}
	
	public int addRow(boolean isHeader, int rowHeight){
		HmlRow row = new HmlRow(isHeader, rowHeight);
		rows.add(row);
		return rows.size()-1;
	}
	public int addRow(boolean isHeader){
		return addRow(isHeader, defaultRowHeight);
	}
	public int addHeaderRow(int rowHeight){
		return addRow(true, rowHeight);
	}
	public int addHeaderRow(){
		return addRow(true);
	}
	public int addDataRow(int rowHeight){
		return addRow(false, rowHeight);
	}
	public int addDataRow(){
		return addRow(false);
	}
	public int addCell(int rowNum, String text, int cellWidth){
		return getRow(rowNum).addCell(text, cellWidth);
	}
	/**
	 * Every text gets the default width of 7000, to be replaced column by column through
	 * setCellWidth. Example: {"a","b"} adds cells 0 and 1, both 7000 wide.
	 */
	public void addCellsArray(int rowNum, String[] cellText){
		for(String t : cellText){
			getRow(rowNum).addCell(t, defaultCellWidth);
		}
	}

	private HmlRow getRow(int rowNum) {
		return rows.get(rowNum);
	}
	
	public boolean isHeaderRow(int rowNum){
		return getRow(rowNum).isHeader();
	}
	public void setCellText(int rowNum, int cellNum, String text){
		getRow(rowNum).getCell(cellNum).setText(text);
	}

	public void setRowHeight(int rowNum, int rowHeight) {
		getRow(rowNum).setRowHeight(rowHeight);
	}
	private HmlCell getCell(int rowNum, int cellNum){
		return getRow(rowNum).getCell(cellNum);
	}
	public int getCellWidth(int rowNum, int cellNum){
		return getCell(rowNum, cellNum).getCellWidth();
	}
	public String getCellText(int rowNum, int cellNum){
		return getCell(rowNum, cellNum).getText();
	}

	private void setCellWidthOne(int rowNum, int cellNum, int cellWidth){
		getRow(rowNum).getCell(cellNum).setCellWidth(cellWidth);
	}
	/**
	 * Sets column cellNum in every row, header rows included; a row with fewer than cellNum+1
	 * cells makes getCell throw IndexOutOfBoundsException.
	 */
	public void setCellWidth(int cellNum, int cellWidth){
		for(HmlRow r : rows){
			r.getCell(cellNum).setCellWidth(cellWidth);
		}
	}
	/**
	 * Header rows are skipped, so their cells keep the alignment they were given when added; data
	 * rows need at least cellNum+1 cells.
	 */
	public void setCellAlign(int cellNum, String cellAlign){
		for(HmlRow r : rows){
			if(!r.isHeader){
				r.getCell(cellNum).setCellAlign(cellAlign);
			}
		}
	}
	/**
	 * Each inner array of header becomes one header row of default-width cells, appended after any
	 * existing rows.
	 */
	public void convert(String[][] header, String[][] str){
		int rnum;
		for(String[] r : header){
			rnum = addHeaderRow();
			for(int j=0; j<r.length ; j++){
				addCell(rnum, r[j], defaultCellWidth);
			}
		}
	}
	
}
