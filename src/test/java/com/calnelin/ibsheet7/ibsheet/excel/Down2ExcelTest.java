package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;


/**
 * Grid packets to xlsx/xls through Down2Excel, called in the order down2excel.jsp uses.
 */
public class Down2ExcelTest {

	static final String R = "\u0005", C = "\u007f", F = "\u0006", S = "\u0003";
	static final String ORDERS = "<SheetName>Orders</SheetName><HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes>"
			+ R + "Item" + C + "Qty" + R + "Apple" + C + "3" + R;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MockHttpServletResponse res;
	DataFormatter fmt = new DataFormatter();

	/** As down2excel.jsp: setService, setPageEncoding, setData(getData()), makeExcel, ProtectXLSX, close; reads the body back. */
	Workbook download(Down2Excel down, String packet, String password) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/down2excel.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", packet);
		res = new MockHttpServletResponse();
		down.setService(req, res);
		down.setPageEncoding("UTF-8");
		down.setWebRoot(tmp.getRoot().getPath());
		down.setTempRoot(tmp.getRoot().getPath());
		down.setData(down.getData());
		Workbook wb = down.makeExcel();
		ProtectXLSX.encryptXLSX(tmp.getRoot().getPath(), down.getWorkbookPassword(), wb, down.getOutputStream());
		down.close();
		return WorkbookFactory.create(new ByteArrayInputStream(res.getContentAsByteArray()), password);
	}

	String text(Sheet sheet, int row, int col) {
		return fmt.formatCellValue(sheet.getRow(row).getCell(col));
	}

	@Test
	public void xlsxSheetMatchesPacket() throws Exception {
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.newFolder("img"), "a.png"));
		String packet = "<FileName>orders.xlsx</FileName><downloadTokenValue>333</downloadTokenValue><SheetName>Orders</SheetName>"
				+ "<TitleText>Order list</TitleText><HeaderRows>2</HeaderRows><RecordTypes>Text|Int|Float|Date|Combo</RecordTypes>"
				+ "<RecordFormats>|#,###|#,##0.00|yyyy-MM-dd|</RecordFormats><ColWidths>120|60|80|90|70</ColWidths><RowHeights>30|20|18</RowHeights>"
				+ "<Merge>0,0,1,0 0,1,0,2</Merge><MergeMode>1</MergeMode><ComboValidation>1</ComboValidation>"
				+ "<4_IBCC>O|C</4_IBCC><4_IBCT>Open|Closed</4_IBCT><SumRow>3</SumRow>"
				+ R + "Item" + C + "Amount" + C + "Amount" + C + "Date" + C + "State" + R + "Item" + C + "Qty" + C + "Price" + C + "Date" + C + "State"
				+ R + "Apple" + C + "1200" + C + "1.5" + C + "20240115" + C + "Open" + R + "Pear" + C + "5" + C + "2.25" + C + "2024-01-16" + C + "Closed"
				+ R + "<image>/img/a.png</image>" + C + "7" + C + "3" + C + "20240117" + C + "Open"
				+ R + "Total" + F + F + "Text" + F + "Center" + F + "1" + F + "2" + F + C + C + "6.75" + F + F + "Float" + F + "Right" + F + F + F + "#,##0.00" + C + C + R;
		Workbook wb = download(new Down2Excel(), packet, null);

		assertTrue(wb instanceof XSSFWorkbook);
		assertEquals("333", res.getCookie("fileDownloadToken").getValue());
		assertEquals("attachment;filename=\"orders.xlsx\";", res.getHeader("Content-Disposition"));
		Sheet sheet = wb.getSheet("Orders");
		assertEquals("Order list", text(sheet, 0, 0));
		assertEquals("Qty", text(sheet, 2, 1));
		assertEquals("1,200", text(sheet, 3, 1));
		assertEquals("1.50", text(sheet, 3, 2));
		Cell date = sheet.getRow(4).getCell(3);
		assertTrue(DateUtil.isCellDateFormatted(date));
		assertEquals("2024-01-16", fmt.formatCellValue(date));
		assertEquals("6.75", text(sheet, 6, 2));
		assertEquals("[A2:A3, A7:B7, B2:C2]", merges(sheet));
		DataValidation dv = sheet.getDataValidations().get(0);
		assertArrayEquals(new String[] { "Open", "Closed" }, dv.getValidationConstraint().getExplicitListValues());
		assertEquals(3, dv.getRegions().countRanges());
		assertEquals("", text(sheet, 5, 0));
		assertEquals(1, ((XSSFSheet) sheet).getDrawingPatriarch().getShapes().size());
		assertEquals(30f, sheet.getRow(1).getHeightInPoints(), 0);
		assertTrue(sheet.getColumnWidth(0) > sheet.getColumnWidth(1));
	}

	static String merges(Sheet sheet) {
		java.util.List<String> l = new java.util.ArrayList<String>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) l.add(sheet.getMergedRegion(i).formatAsString());
		java.util.Collections.sort(l);
		return l.toString();
	}

	@Test
	public void xlsAndStreamingXlsxHoldSheetsTextsAndAppendedRows() throws Exception {
		String packet = "<downloadTokenValue>4</downloadTokenValue><SheetName>First</SheetName><HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes>"
				+ "<TopText>Top line</TopText><TopFontBold>1</TopFontBold><BottomText>Bottom note</BottomText>" + R + "Item" + C + "Qty" + R + "Apple" + C + "3" + R
				+ S + "<downloadTokenValue>4</downloadTokenValue><SheetName>Next</SheetName><HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes>" + R + "A" + C + "B" + R + "a" + C + "1" + R
				+ S + "<downloadTokenValue>4</downloadTokenValue><AppendPrevSheet>1</AppendPrevSheet><HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes>" + R + "More" + C + "N" + R + "m1" + C + "9" + R;
		Workbook[] books = { download(new Down2Excel(), "<FileName>multi.xls</FileName>" + packet, null),
				download(new Down2Excel(true), "<FileName>multi.xlsx</FileName>" + packet, null) };
		assertTrue(books[0] instanceof HSSFWorkbook);
		assertTrue(books[1] instanceof XSSFWorkbook);
		for (Workbook wb : books) {
			assertEquals(2, wb.getNumberOfSheets());
			Sheet first = wb.getSheet("First");
			assertEquals("Top line", text(first, 0, 0));
			assertEquals("Apple", text(first, 2, 0));
			assertEquals("Bottom note", text(first, 3, 0));
			assertEquals("[A1:B1, A4:B4]", merges(first));
			Sheet next = wb.getSheet("Next");
			assertEquals("a", text(next, 1, 0));
			assertEquals("More", text(next, 3, 0));
			assertEquals(9, next.getRow(4).getCell(1).getNumericCellValue(), 0);
		}
	}

	@Test
	public void templateFromTempRootKeepsItsCellsAndGetsDates() throws Exception {
		HSSFWorkbook tpl = new HSSFWorkbook();
		tpl.createSheet("Report").createRow(0).createCell(0).setCellValue("Monthly report");
		FileOutputStream out = new FileOutputStream(tmp.newFile("tpl.xls"));
		tpl.write(out);
		out.close();
		Workbook wb = download(new Down2Excel(), "<FileName>tpl.xls</FileName><downloadTokenValue>5</downloadTokenValue><SheetName>Report</SheetName>"
				+ "<TempFile>tpl.xls</TempFile><StartRow>2</StartRow><StartCol>1</StartCol><HeaderRows>1</HeaderRows><RecordTypes>Text|Date</RecordTypes>"
				+ "<RecordFormats>|yyyy-MM-dd</RecordFormats>" + R + "Item" + C + "Date" + R + "Apple" + C + "20240115" + R, null);
		Sheet sheet = wb.getSheet("Report");
		assertEquals("Monthly report", text(sheet, 0, 0));
		assertEquals("Item", text(sheet, 2, 1));
		// an xls cell's own style is index 15; the template code used to keep it and the date came out as 45306
		assertEquals("2024-01-15", text(sheet, 3, 2));
	}

	@Test
	public void rowOverflowGoesOnToANewSheet() throws Exception {
		StringBuilder p = new StringBuilder("<FileName>big.xls</FileName><downloadTokenValue>6</downloadTokenValue><SheetName>Big</SheetName>"
				+ "<HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes>" + R + "Item" + C + "Qty");
		for (int i = 1; i <= 65540; i++) p.append(R).append("r").append(i).append(C).append(i);
		p.append(R).append(S).append("<downloadTokenValue>6</downloadTokenValue><SheetName>Next</SheetName><HeaderRows>1</HeaderRows>"
				+ "<RecordTypes>Text|Int</RecordTypes>" + R + "H1" + C + "H2" + R + "n1" + C + "1" + R);
		Workbook wb = download(new Down2Excel(), p.toString(), null);
		assertEquals("Big", wb.getSheetName(0));
		assertEquals("r65533", text(wb.getSheetAt(0), 65533, 0));
		// the overflow sheet took the next packet sheet's name, and that sheet kept POI's default one
		assertEquals("Big (2)", wb.getSheetName(1));
		assertEquals("r65534", text(wb.getSheetAt(1), 0, 0));
		assertEquals("r65540", text(wb.getSheetAt(1), 6, 0));
		assertEquals("n1", text(wb.getSheet("Next"), 1, 0));
	}

	@Test
	public void chartsFromSvgBecomePictureSheets() throws Exception {
		String svg = URLEncoder.encode("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"200\"><rect x=\"10\" y=\"10\" width=\"100\" height=\"150\" fill=\"blue\"/></svg>", "UTF-8");
		Workbook wb = download(new Down2Excel(), "<FileName>chart.xlsx</FileName><downloadTokenValue>7</downloadTokenValue>"
				+ "<ExtendParam>Svg=" + svg + "&ChartName=Sales&ChartPos=1</ExtendParam>" + ORDERS, null);
		assertEquals("Sales", wb.getSheetName(0));
		assertEquals("Orders", wb.getSheetName(1));
		assertEquals(1, ((XSSFSheet) wb.getSheetAt(0)).getDrawingPatriarch().getShapes().size());
	}

	@Test
	public void printSetupFromPacketAndFromSetPrintSetup() throws Exception {
		// no downloadTokenValue: setDownFinish used to re-read the packet and drop the sheet info, so PrintSetup was lost
		String packet = "<FileName>p.xlsx</FileName><PrintSetup>PageSize=A4|Landscape=1</PrintSetup>" + ORDERS;
		Sheet sheet = download(new Down2Excel(), packet, null).getSheetAt(0);
		assertEquals(9, sheet.getPrintSetup().getPaperSize());
		assertTrue(sheet.getPrintSetup().getLandscape());

		Down2Excel down = new Down2Excel();
		ExcelPrintSetup printSetup = new ExcelPrintSetup();
		printSetup.setPageSize("A3");
		down.setPrintSetup(printSetup);
		sheet = download(down, packet, null).getSheetAt(0);
		assertEquals(8, sheet.getPrintSetup().getPaperSize());
		assertTrue(!sheet.getPrintSetup().getLandscape());
	}

	@Test
	public void passwordWorkbookAndGetters() throws Exception {
		Down2Excel down = new Down2Excel();
		Workbook wb = download(down, "<FileName>secret</FileName><WorkbookPassword>U2VjcmV0MQ==</WorkbookPassword>"
				+ "<ExtendParam>user=kim&dept=sales</ExtendParam>" + ORDERS, "Secret1");
		assertEquals("Apple", text(wb.getSheet("Orders"), 1, 0));
		// asked after makeExcel, as the JSP does; without downloadTokenValue these threw a NullPointerException
		assertEquals("U2VjcmV0MQ==", down.getWorkbookPassword());
		assertEquals("sales", down.getExtendParam("dept"));
		assertEquals("secret.xlsx", down.getDownloadFileName());
		assertTrue(down.getUID().matches("[0-9a-f]{32}"));
		assertTrue(down.getUpTime() >= 0);
	}

	@Test
	public void streamingWorkbookIsWrittenWithDeleteTempFile() throws Exception {
		// makeExcel's own setDownFinish deleted the SXSSF sheet files before the workbook was written
		Down2Excel down = new Down2Excel(true);
		down.setDeleteTempFile(true);
		Workbook wb = download(down, "<FileName>s.xlsx</FileName><downloadTokenValue>8</downloadTokenValue>" + ORDERS, null);
		assertEquals("Apple", text(wb.getSheet("Orders"), 1, 0));
	}

	@Test
	public void recordTypesCountFromTheFirstDataRowAfterTitleLines() throws Exception {
		Workbook wb = download(new Down2Excel(), "<FileName>t.xlsx</FileName><downloadTokenValue>9</downloadTokenValue><TitleText>One\u0002Two</TitleText>"
				+ "<HeaderRows>1</HeaderRows><RecordTypes>Text|Int^Int|Text^Text|Text</RecordTypes>"
				+ R + "A" + C + "B" + R + "a" + C + "1" + R + "2" + C + "b" + R + "c" + C + "d" + R + "x" + C + "4" + R, null);
		Sheet sheet = wb.getSheetAt(0);
		assertEquals("One", text(sheet, 0, 0));
		assertEquals(Cell.CELL_TYPE_NUMERIC, sheet.getRow(3).getCell(1).getCellType());
		assertEquals(Cell.CELL_TYPE_NUMERIC, sheet.getRow(4).getCell(0).getCellType());
		assertEquals(Cell.CELL_TYPE_STRING, sheet.getRow(5).getCell(1).getCellType());
		assertEquals(Cell.CELL_TYPE_NUMERIC, sheet.getRow(6).getCell(1).getCellType());
	}

	@Test(timeout = 20000)
	public void sheetWithoutHeaderAndDataRowsEnds() throws Exception {
		// a continue inside do-while(true) skipped the isStop break: sheets were made until memory ran out
		Workbook wb = download(new Down2Excel(), "<FileName>e.xlsx</FileName><downloadTokenValue>1</downloadTokenValue>"
				+ "<SheetName>Empty</SheetName><RecordTypes>Text|Int</RecordTypes>" + R, null);
		assertEquals(1, wb.getNumberOfSheets());
		assertEquals("Empty", wb.getSheetName(0));
	}
}
