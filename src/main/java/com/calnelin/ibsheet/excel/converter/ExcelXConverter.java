/*
 * Converts in the opposite direction from an xlsx file to a jxl WritableWorkbook. transform()
 * parses the file through XLSXClassLoader into an IBWorkbook. It creates one writable sheet per
 * parsed sheet at the same index, then copies cells as text labels, merged ranges and images.
 * convert() builds the writable workbook on the given stream and runs the transform. The returned
 * workbook has not been written or closed, so the caller still has to do both before the stream
 * holds any output.
 */
package com.calnelin.ibsheet.excel.converter;

import com.calnelin.ibsheet.excel.xlsx.IBAnchor;
import com.calnelin.ibsheet.excel.xlsx.IBCell;
import com.calnelin.ibsheet.excel.xlsx.IBRow;
import com.calnelin.ibsheet.excel.xlsx.IBSheet;
import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheetLoader.loadExcel.XLSXClassLoader;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ExcelXConverter {
	/**
	 * Parsed source workbook, set by transform() and read by its per-sheet helper.
	 */
	private IBWorkbook wb;
	private File workbookOld = null;
	private WritableWorkbook workbookNew = null;
	private int lastColumn = 0;
	private Map<Integer, WritableCellFormat> styleMap = new HashMap<Integer, WritableCellFormat>();

	public File getWorkbookOld() {
		return workbookOld;
	}

	public void setWorkbookOld(File workbookOld) {
		this.workbookOld = workbookOld;
	}

	public WritableWorkbook getWorkbookNew() {
		return workbookNew;
	}

	public void setWorkbookNew(WritableWorkbook workbookNew) {
		this.workbookNew = workbookNew;
	}

	public void transform() throws Exception {
		wb = XLSXClassLoader.parse(workbookOld);
		for (int i = 0; i < wb.getSheetNum(); i++) {
			// The index argument places each new sheet at the same position it had in the source.
			WritableSheet sheet = workbookNew.createSheet(wb.getSheetName(i), i);
			transform(wb.getSheet(i), sheet);
		}
	}

	private void transform(IBSheet sheetOld, WritableSheet sheetNew) throws Exception {
		for (int i = 0; i < sheetOld.getRowCount(); i++) {
			IBRow row = sheetOld.getRow(i);
			// Cells are walked up to getCellCount, and slots the row holds as null still get an
			// empty label, so every position up to that count is written.
			for (int j = 0; j < row.getCellCount(); j++) {
				IBCell cellOld = row.getCell(j);
				WritableCell cellNew = null;

				if (cellOld != null) {
					// jxl Label takes the column first and then the row, which is why j comes
					// before i.
					cellNew = new Label(j, i, cellOld.getCellData());
				} else {
					cellNew = new Label(j, i, "");
				}
				sheetNew.addCell(cellNew);
			}
		}
		
		// A sheet without merged ranges has no list at all.
		for(String m : sheetOld.getMergeCells() == null ? new java.util.ArrayList<String>() : sheetOld.getMergeCells()){
			// Each entry must contain a colon, as in "A1:C3": x[0] is the top-left reference and
			// x[1] the bottom-right.
			String[] x=m.split(":");
			// jxl mergeCells takes column then row, so element 1 of each getCellRange result is
			// passed before element 0.
			sheetNew.mergeCells(CellUtil.getCellRange(x[0])[1], CellUtil.getCellRange(x[0])[0], CellUtil.getCellRange(x[1])[1], CellUtil.getCellRange(x[1])[0]);
		}
		
		for(int i=0;i<sheetOld.getImageCount();i++){
			IBAnchor ia=sheetOld.getImage(i);
			// Anchors with no image bytes are skipped rather than written as empty images.
			if(ia==null || sheetOld.getImageData(i) == null) continue;
			// WritableImage takes a width and height in cells, so an anchor from column 1 to
			// column 4 becomes a width of 3.
			sheetNew.addImage(new WritableImage(ia.getC1(), ia.getR1(), ia.getC2()-ia.getC1(), ia.getR2()-ia.getR1(), sheetOld.getImageData(i)) );
		}
	}
	
	public static WritableWorkbook convert(File workbookOld, OutputStream os)throws Exception {
		WritableWorkbook workbookNew = Workbook.createWorkbook(os);
		ExcelXConverter converter = new ExcelXConverter();
		converter.setWorkbookOld(workbookOld);
		converter.setWorkbookNew(workbookNew);
		converter.transform();
		converter = null;
		return workbookNew;
	}

}
