/*
 * Builds a one-sheet XLSX workbook with POI that holds the given bytes as a PNG picture. The
 * picture is anchored at zero-based column 1, row 1, that is cell B2. The workbook is written to
 * out and then closed; Down2Image closes out afterwards.
 */
package com.calnelin.ibchart;

import java.io.OutputStream;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the chart image into an xlsx workbook using POI.
 */

public class DownExcelPOI {
	
	public static void down(OutputStream out, byte[] bytes) throws Exception {
		
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		
		int picIndex = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
		Drawing drawing = sheet.createDrawingPatriarch();
		
		ClientAnchor anchor = new XSSFClientAnchor();
		anchor.setCol1(1);
		anchor.setRow1(1);
		
		XSSFPicture picture = (XSSFPicture)drawing.createPicture(anchor, picIndex);
		// Sizes the anchor to the picture's own dimensions, so it is not squeezed into one cell.
		picture.resize();
		workbook.write(out);
		workbook.close();
	}
}
