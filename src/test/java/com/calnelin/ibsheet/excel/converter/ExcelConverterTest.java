/*
 * Builds one workbook fixture, converts it to the other Excel format, and reads the result back
 * with POI to check that the same content survived. The xls to xlsx test writes the fixture with
 * HSSF, passes the file to ExcelConverter.convert and saves the returned IBWorkbook into a byte
 * stream. The xlsx to xls test writes it with XSSF and passes the file to ExcelXConverter.convert,
 * which fills a jxl WritableWorkbook bound to a byte stream. Both tests then open the bytes and
 * run the same assertOrders checks.
 */
package com.calnelin.ibsheet.excel.converter;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;

import jxl.write.WritableWorkbook;

/**
 * xls to xlsx (ExcelConverter) and xlsx to xls (ExcelXConverter), called the way server code calls them.
 */
public class ExcelConverterTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards; orders writes its fixture file
	 * there so the converters read from real files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sheet "Orders": a merged title over A1:B1, a header, two rows, column A 20 chars wide, a PNG; sheet "Empty". */
	private File orders(Workbook wb, String name) throws Exception {
		Sheet s = wb.createSheet("Orders");
		s.createRow(0).createCell(0).setCellValue("Order list");
		s.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		Row r = s.createRow(1);
		r.createCell(0).setCellValue("Item");
		r.createCell(1).setCellValue("Qty");
		r = s.createRow(2);
		r.createCell(0).setCellValue("Apple");
		r.createCell(1).setCellValue(1200);
		r = s.createRow(3);
		r.createCell(0).setCellValue("Banana");
		r.createCell(1).setCellValue(35);
		// Column widths are in 1/256ths of a character, so 20 * 256 = 5120 means 20 characters;
		// the xlsx test divides by 256 to get about 20 back. Column B keeps its default width,
		// which that test expects to be narrower.
		s.setColumnWidth(0, 20 * 256);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 by 20 image is enough, because the checks only count pictures and never look
		// at pixels.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		// Zero-based columns 3 to 5 and rows 1 to 4 place the picture at D2:F5, to the right of
		// the A:B data cells.
		anchor.setCol1(3);
		anchor.setRow1(1);
		anchor.setCol2(5);
		anchor.setRow2(4);
		s.createDrawingPatriarch().createPicture(anchor, wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
		// A sheet with no rows checks that the converters keep a sheet that has no cells, and in
		// second place, since assertOrders expects exactly two sheets.
		wb.createSheet("Empty");
		// The source workbook is written and closed here, so the caller only gets back the file
		// path the converters read.
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		wb.close();
		return f;
	}

	/**
	 * Closes the workbook it is given, so callers must read anything else, such as column widths,
	 * before calling it.
	 */
	private static void assertOrders(Workbook wb) throws Exception {
		DataFormatter fmt = new DataFormatter();
		assertEquals(2, wb.getNumberOfSheets());
		Sheet s = wb.getSheetAt(0);
		assertEquals("Orders", s.getSheetName());
		assertEquals("Empty", wb.getSheetName(1));
		assertEquals("Order list", fmt.formatCellValue(s.getRow(0).getCell(0)));
		assertEquals("Item", fmt.formatCellValue(s.getRow(1).getCell(0)));
		assertEquals("Apple", fmt.formatCellValue(s.getRow(2).getCell(0)));
		// cell text only: POI writes the xlsx value 1200 as "1200.0"
		assertEquals(1200, Double.parseDouble(fmt.formatCellValue(s.getRow(2).getCell(1))), 0);
		assertEquals("Banana", fmt.formatCellValue(s.getRow(3).getCell(0)));
		assertEquals(35, Double.parseDouble(fmt.formatCellValue(s.getRow(3).getCell(1))), 0);
		// The only merge is row 0, columns 0 to 1, which formats as A1:B1.
		assertEquals(1, s.getNumMergedRegions());
		assertEquals("A1:B1", s.getMergedRegion(0).formatAsString());
		// getAllPictures counts the picture data stored in the workbook, not the drawing shapes on
		// the sheet.
		assertEquals(1, wb.getAllPictures().size());
		wb.close();
	}

	@Test
	public void xlsToXlsxKeepsTextWidthsAndMerges() throws Exception {
		File xls = orders(new HSSFWorkbook(), "orders.xls");

		IBWorkbook wb = ExcelConverter.convert(xls);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.saveTo(out);
		wb.close();

		XSSFWorkbook x = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		// The widths are read before assertOrders because that call closes x.
		double widthA = x.getSheetAt(0).getColumnWidth(0) / 256.0;
		double widthB = x.getSheetAt(0).getColumnWidth(1) / 256.0;
		assertOrders(x);
		// A tolerance of one character allows for rounding when the width is carried over.
		assertEquals(20, widthA, 1.0);
		assertEquals(true, widthB < widthA);
	}

	@Test
	public void xlsxToXlsKeepsTextAndMerges() throws Exception {
		File xlsx = orders(new XSSFWorkbook(), "orders.xlsx");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The returned workbook holds the converted content, but its bytes reach out only through
		// write(), and close must come after write.
		WritableWorkbook w = ExcelXConverter.convert(xlsx, out);
		w.write();
		w.close();

		// Parsing the bytes with HSSFWorkbook also shows that the output is binary xls.
		assertOrders(new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())));
	}
}
