/*
 * Models one worksheet row: it owns an ordered list of cells and turns them into an XLSX row XML
 * element. Every createCell overload ends in the four-argument version, which gives the new cell
 * the next position from cellCount. Style ids come from the owning sheet or, for number formats,
 * from its workbook. toStringBuilder writes the row attributes and then each cell's own XML in
 * creation order, so it must run before close discards the cell list.
 */
package com.calnelin.ibsheet.excel.xlsx;

import com.calnelin.ibsheet.excel.xlsx.cell.CellString;
import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.util.CELL_TYPE;

import java.util.ArrayList;
import java.util.List;

/**
 * @filename : IBRow.java
 */
public class IBRow {

    private IBSheet sheet;

    private int rowNum;     // Row Number
    private String rowIdx;

    public IBRow(int rowNum, IBSheet sheet) {
        this.rowNum = rowNum;
        // rowNum is zero-based while the XML r attribute is one-based, so row number 0 is written
        // as "1".
        this.rowIdx = String.valueOf(this.rowNum + 1);     // Row Index = Row Number + 1
        this.sheet = sheet;

        this.cells = new ArrayList<IBCell>();
    }

    /**
     * -1 means no custom height; toStringBuilder writes ht and customHeight only when the height
     * is positive.
     */
    private float rowHeight = -1;      // Row 의 Height
    /**
     * Kept equal to the number of cells appended and used as the index of the next new cell.
     */
    private int cellCount = 0;     // Cell 의 개수 i=0~count
    private List<IBCell> cells;      // Created Cells

    public String getSheetName() {
        return this.sheet.getSheetName();
    }

    public int getSheetNum() {
        return this.sheet.getSheetNum();
    }

    public int getRowNum() {
        return rowNum;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setRowHeight(float height) {
        this.rowHeight = height;
    }

    public float getRowHeight() {
        return this.rowHeight;
    }

    /**
     * Returns the cell at the given index, creating empty cells up to it if needed.
     */
    public IBCell createCell(int idx) {
        // An index already in range returns that cell; otherwise empty general cells are appended
        // until the index exists.
        if (idx < this.getCellCount()) {
            return getCell(idx);
        }
        IBCell cell = null;
        // For example, with 2 cells and idx 4, missing is 3, so cells 2, 3 and 4 are created and
        // cell 4 is returned.
        int missing = idx - this.getCellCount() + 1;
        for (int i = 0; i < missing; i++) {
            cell = createCell();
        }
        return cell;
    }

    public IBCell createCell() {
        return createCell(null, -1, CELL_TYPE.GENERAL);
    }

    public IBCell createCell(String cellData) {
        return createCell(cellData, -1, CELL_TYPE.GENERAL);
    }

    public IBCell createCell(String cellData, CELL_TYPE cellType) {
        return createCell(cellData, -1, cellType);
    }

    public IBCell createCell(String cellData, int cellStyle, CELL_TYPE cellType) {
        // The new cell takes cellCount before the increment, so indices run without gaps from 0.
        IBCell cell = new IBCell(this.cellCount, this, cellData, cellType, cellStyle);
        cells.add(cell);
        this.cellCount++;
        return cell;
    }

    public IBCell createCellCenter(String cellData, CELL_TYPE cellType) {
        return createCell(cellData, this.getDefaultCenterStyleId(), cellType);
    }

    public IBCell createCellRight(String cellData, CELL_TYPE cellType) {
        return createCell(cellData, this.getDefaultRightStyleId(), cellType);
    }

    public IBCell createCellJustify(String cellData, CELL_TYPE cellType) {
        return createCell(cellData, this.getDefaultJustifyStyleId(), cellType);
    }

    public IBCell createFormattedCell(String cellData, CELL_TYPE cellType, String numberFormat) {
        // A null or empty format uses style -1; otherwise the workbook creates a style for that
        // format and its id is used.
        if (numberFormat == null || "".equals(numberFormat)) {
            return createCell(cellData, -1, cellType);
        } else {
            return createCell(cellData, this.getSheet().getWorkbook().createDefaultStyleNumFmt(numberFormat), cellType);
        }
    }

    public IBCell createHeader(String cellData) {
        return createCell(cellData, this.getHeaderStyleId(), CELL_TYPE.TEXT);
    }

    public IBCell getCell(int idx) {
        // An index at or past the end returns null instead of throwing.
        if (cells.size() > idx) {
            return cells.get(idx);
        }
        return null;
    }

    protected List<IBCell> getCells() {
        return cells;
    }

    protected CellStyle getCellStyle() {
        return this.sheet.getCellStyle();
    }

    protected CellString getCellString() {
        return this.sheet.getCellString();
    }

    /**
     * Creates a String representation of the content of this <code>IBRow</code>
     *
     * @return the String based on <code>StringBuilder</code>
     */
    public StringBuilder toStringBuilder() {
        StringBuilder sb = new StringBuilder(64);

        sb.append("<row r=\"");
        sb.append(this.rowIdx);
        // spans covers columns 1 through cellCount, so three cells give "1:3".
        sb.append("\" spans=\"1:").append(cellCount).append("\" ");

        if (this.rowHeight > 0) {
            sb.append("ht=\"").append(this.rowHeight).append("\" ").append("customHeight=\"1\" ");
        }

        sb.append("x14ac:dyDescent=\"0.3\">");

        // Cells are written in list order, which matches their indices.
        for (int j = 0; j < cellCount; j++) {
            IBCell ibCell = cells.get(j);
            sb.append(ibCell.toStringBuilder());
        }

        sb.append("</row>");

        return sb;
    }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }

    protected int getHeaderStyleId() {
        return this.sheet.getHeaderStyleId();
    }

    protected int getDefaultStyleId() {
        return this.sheet.getDefaultStyleId();
    }

    protected int getDefaultCenterStyleId() {
        return this.sheet.getDefaultCenterStyleId();
    }

    protected int getDefaultRightStyleId() {
        return this.sheet.getDefaultRightStyleId();
    }

    protected int getDefaultJustifyStyleId() {
        return this.sheet.getDefaultJustifyStyleId();
    }

    protected IBSheet getSheet() {
        return this.sheet;
    }

    /**
     * Empties and drops the cell list and resets the row number to 0.
     */
    public void close() {
        this.rowNum = 0;
        if (cells != null) {
            cells.clear();
            cells = null;
        }
    }

    /**
     * Puts null in the cell's place rather than removing it, so the list size, cellCount and later
     * cell indices stay the same.
     */
    public void close(int cidx) {
        cells.set(cidx, null);
    }

    protected String getUid() {
        return this.sheet.getUid();
    }
}
