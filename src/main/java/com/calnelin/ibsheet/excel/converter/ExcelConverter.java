/*
 * Converts a legacy workbook read through the jxl library into an IBWorkbook. For each source
 * sheet it creates a target sheet of the same name and copies every row cell by cell as plain
 * text. It then sets column widths, copies merged ranges and finally copies images. convert(File)
 * is the entry point: it opens the file, wires both workbooks into a fresh converter and runs
 * transform(). lastColumn is shared by all sheets and only ever grows, so width copying for a
 * sheet also covers the widest row of any earlier sheet.
 */
package com.calnelin.ibsheet.excel.converter;

import com.calnelin.ibsheet.excel.xlsx.IBCell;
import com.calnelin.ibsheet.excel.xlsx.IBRow;
import com.calnelin.ibsheet.excel.xlsx.IBSheet;
import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;
import com.calnelin.ibsheet.util.CELL_TYPE;
import jxl.Cell;
import jxl.Image;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;

import java.io.File;
import java.io.IOException;

public class ExcelConverter {
	private Workbook workbookOld = null;
	private IBWorkbook workbookNew = null;
	private int lastColumn = 0;
	
	public Workbook getWorkbookOld() {
		return workbookOld;
	}
	public void setWorkbookOld(Workbook workbookOld) {
		this.workbookOld = workbookOld;
	}
	public IBWorkbook getWorkbookNew() {
		return workbookNew;
	}
	public void setWorkbookNew(IBWorkbook workbookNew) {
		this.workbookNew = workbookNew;
	}
	
	public void transform() throws Exception {
		// Sheets keep their source order because each createSheet call follows the jxl index.
		for(int i=0;i<workbookOld.getNumberOfSheets();i++) {
			Sheet sheetOld = workbookOld.getSheet(i);
			IBSheet sheetNew = workbookNew.createSheet(sheetOld.getName());
			transform(sheetOld,sheetNew);
			for(int j=0;j<sheetOld.getNumberOfImages();j++) {
				Image img = sheetOld.getDrawing(j);
				if(img==null || img.getImageData() == null) continue;
				// jxl image positions are doubles, and the int casts truncate them, so an image at
				// row 2.0 with height 3.5 ends at row (int)5.5 = 5.
				sheetNew.addImage(img.getImageData(), (int)img.getRow(), (int)img.getColumn(), (int)(img.getRow()+img.getHeight()), (int)(img.getColumn()+img.getWidth()));
			}
		}
	}

	/**
	 * Rows come first because the width loop reads lastColumn, which is only known after every row
	 * has been copied.
	 */
	private void transform(Sheet sheetOld,IBSheet sheetNew) throws Exception {
        for(int i=0; i<sheetOld.getRows(); i++) {
        	IBRow rowNew = sheetNew.createRow();
        	transform(sheetOld,i,rowNew);
        }
        // Widths run from column 0 up to the widest row seen so far, including rows of earlier
        // sheets.
        for(int i=0;i<lastColumn;i++) {
        	sheetNew.setCellWidth(i,sheetOld.getColumnWidth(i));
        }
        for(Range r : sheetOld.getMergedCells()) {
        	sheetNew.addMergeCell(r.getTopLeft().getRow(), r.getTopLeft().getColumn(), r.getBottomRight().getRow(), r.getBottomRight().getColumn(), false);
        }
    }
	
	private void transform(Sheet sheetOld, int rowNum, IBRow rowNew) throws IOException {
        Cell[] row = sheetOld.getRow(rowNum);
        // jxl returns only as many cells as the row actually uses, so rows can differ in length.
        for(Cell cell : row) {
        	IBCell cellNew = rowNew.createCell();
            transform(cell,cellNew);
        }
        // The running maximum keeps the widest row, for example 3 then 7 then 5 cells leaves 7.
        lastColumn = Math.max(lastColumn, row.length);
    }
	
	/**
	 * jxl getContents gives the cell's displayed text, so numbers, dates and formulas all arrive
	 * as strings typed GENERAL.
	 */
	private void transform(Cell cellOld, IBCell cellNew) throws IOException {
		String value = cellOld.getContents();
		cellNew.setCellData(value, CELL_TYPE.GENERAL);
    }
	
	public static IBWorkbook convert(File f) throws Exception {
    	IBWorkbook workbookNew = new IBWorkbook();
    	ExcelConverter converter = new ExcelConverter();
    	converter.setWorkbookOld(Workbook.getWorkbook(f));
    	converter.setWorkbookNew(workbookNew);
    	converter.transform();
    	converter = null;
		return workbookNew;
    }
	
}
