package com.calnelin.ibsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;

import com.calnelin.ibsheet.excel.ProtectXLSX;
import com.calnelin.ibsheet.util.CommonUtil;

/**
 * Grid downloads through IBSheetDown, created and called the way the download JSP does.
 */
public class IBSheetDownTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String R = "\u0005";	// row delimiter
	static final String C = "\u007f";	// cell delimiter
	static final String BG = "\u0006";	// cell background colour suffix

	static final String ORDERS_CONFIG = "<FileName>orders.xlsx</FileName><SheetName>Orders</SheetName>"
			+ "<downloadTokenValue>1718000000000</downloadTokenValue><HeaderRows>1</HeaderRows>"
			+ "<SaveNames>item|qty|orderDate</SaveNames><RecordTypes>Text|Int|Date</RecordTypes>"
			+ "<RecordFormats>|#,###|yyyy-MM-dd</RecordFormats><ColWidths>120|60|90</ColWidths>"
			+ "<ColVisibles>1|1|1</ColVisibles><ColAlign>Left|Right|Center</ColAlign><SumRow></SumRow>";

	static final String ORDERS_ROWS = "\u0005Item\u007fQty\u007fOrder Date"
			+ "\u0005Apple\u007f1200\u007f2024-01-15\u0005Banana\u007f35\u007f20240116";

	/** ORDERS_CONFIG with another FileName and an ExtendParam. */
	static String orders(String fileName, String extendParam) {
		return ORDERS_CONFIG.replace("orders.xlsx", fileName) + "<ExtendParam>" + extendParam + "</ExtendParam>";
	}

	/** The request down.jsp gets: the packet as form field Data. */
	static MockHttpServletRequest request(String packet) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/down.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", packet);
		return req;
	}

	/** Posts the packet as form field Data and returns the response, as down.jsp answers it. */
	static MockHttpServletResponse download(String packet) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetDown down = new IBSheetDown(request(packet), res);
		down.downToBrowser();
		return res;
	}

	static Workbook workbook(byte[] bytes) throws Exception {
		return WorkbookFactory.create(new ByteArrayInputStream(bytes));
	}

	static String text(Sheet sheet, int row, int col) {
		return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
	}

	/** Header and the two ORDERS_ROWS rows from row 0 on, whatever the writer. */
	static void assertOrders(Sheet sheet) {
		assertEquals("Item", text(sheet, 0, 0));
		assertEquals("Order Date", text(sheet, 0, 2));
		assertEquals("Apple", text(sheet, 1, 0));
		assertEquals(1200, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
		assertEquals("#,##0", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
		assertEquals("2024-01-15", text(sheet, 1, 2));
		assertEquals("Banana", text(sheet, 2, 0));
		assertEquals(35, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
		assertEquals("2024-01-16", text(sheet, 2, 2));		// compact 20240116 reparsed
	}

	@Test
	public void xlsxDownloadHoldsHeaderAndRows() throws Exception {
		MockHttpServletResponse res = download(ORDERS_CONFIG + "<ExtendParam>USE_POI=true</ExtendParam>" + ORDERS_ROWS);

		assertNotNull(res.getCookie("fileDownloadToken"));
		assertEquals("1718000000000", res.getCookie("fileDownloadToken").getValue());
		assertEquals("attachment;filename=\"orders.xlsx\";", res.getHeader("Content-Disposition"));
		Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()));
		assertOrders(wb.getSheet("Orders"));
		wb.close();

		// in-memory XSSFWorkbook instead of the streaming one
		res = new MockHttpServletResponse();
		IBSheetDown down = new IBSheetDown(request(ORDERS_CONFIG + ORDERS_ROWS), res);
		down.setXlsxTempFolderMode(true);
		down.downToBrowser();
		wb = workbook(res.getContentAsByteArray());
		assertOrders(wb.getSheet("Orders"));
		wb.close();
	}

	@Test
	public void ownXlsxWriterShowsValuesStylesAndMerges() throws Exception {
		String rows = ORDERS_ROWS + R + "Banana" + C + "7" + C + "2024-01-17";
		for (String ext : new String[] { "USE_POI=false", "USE_POI=false&USE_TEMP_FILE=true&BUFFER=100" }) {
			Workbook wb = workbook(download(orders("orders.xlsx", ext) + "<Merge>2,0,3,0</Merge><MergeMode>1</MergeMode>"
					+ "<ColVisibles>1|1|0</ColVisibles>" + rows).getContentAsByteArray());
			Sheet sheet = wb.getSheet("Orders");
			assertOrders(sheet);
			assertEquals(7, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
			assertEquals("A3:A4", sheet.getMergedRegion(0).formatAsString());
			assertTrue(sheet.isColumnHidden(2));
			wb.close();
		}

		// an emoji cell and a user formula with text literals
		Workbook wb = workbook(download("<FileName>e.xlsx</FileName><SheetName>Orders</SheetName><HeaderRows>1</HeaderRows>"
				+ "<SaveNames>item|qty|level</SaveNames><RecordTypes>Text|Int|Int</RecordTypes><RecordFormats>||</RecordFormats>"
				+ "<ColWidths>120|60|60</ColWidths><ColVisibles>1|1|1</ColVisibles><ColAlign>Left|Right|Right</ColAlign><SumRow></SumRow>"
				+ "<UseFormula>1</UseFormula><CellFormula>level_IF(|qty|<100,\"low\",\"high\")</CellFormula>"
				+ "<ExtendParam>USE_POI=false</ExtendParam>" + R + "Item" + C + "Qty" + C + "Level" + R + "A\uD83D\uDE00" + C + "35" + C + "0")
				.getContentAsByteArray());
		assertEquals("A\uD83D\uDE00", text(wb.getSheet("Orders"), 1, 0));
		assertEquals("IF(B2<100,\"low\",\"high\")", wb.getSheet("Orders").getRow(1).getCell(2).getCellFormula());
		wb.close();
	}

	@Test
	public void xlsDownloadsThroughHssfAndJxl() throws Exception {
		// no SumRow tag: the handlers' log lines read its size
		String config = orders("orders.xls", "").replace("<SumRow></SumRow>", "");
		for (String ext : new String[] { "USE_POI=true", "USE_POI=false" }) {
			MockHttpServletResponse res = download(config.replace("<ExtendParam>", "<ExtendParam>" + ext) + ORDERS_ROWS);
			assertEquals("attachment;filename=\"orders.xls\";", res.getHeader("Content-Disposition"));
			Workbook wb = workbook(res.getContentAsByteArray());
			assertTrue(wb instanceof HSSFWorkbook);
			assertOrders(wb.getSheet("Orders"));
			wb.close();
		}
	}

	@Test
	public void csvAndTxtHoldTheCellTexts() throws Exception {
		String rows = R + "Item" + C + "Qty" + R + "Apple" + BG + "#FF0000" + C + "1200" + R + "Ba\"na" + C + "35";
		String config = "<SheetName>Orders</SheetName><HeaderRows>1</HeaderRows><SaveNames>item|qty</SaveNames>"
				+ "<RecordTypes>Text|Int</RecordTypes><RecordFormats>|</RecordFormats>";

		String csv = download("<FileName>orders.csv</FileName>" + config + rows).getContentAsString();
		assertEquals("\"Item\",\"Qty\"\r\n\"Apple\",\"1200\"\r\n\"Ba\"\"na\",\"35\"\r\n", csv);
		csv = download("<FileName>orders.csv</FileName><ExtendParam>ColDelim=;</ExtendParam>" + config + rows).getContentAsString();
		assertEquals("\"Item\";\"Qty\"\r\n\"Apple\";\"1200\"\r\n\"Ba\"\"na\";\"35\"\r\n", csv);

		// no RowDelim: tab and CRLF
		String txt = download("<FileName>orders.txt</FileName>" + config + rows).getContentAsString();
		assertEquals("Item\tQty\r\nApple\t1200\r\nBa\"na\t35\r\n", txt);
		txt = download("<FileName>orders.txt</FileName><ExtendParam>ColDelim=ColLength</ExtendParam>"
				+ "<ColLength>6|4</ColLength><EmptyChar>.</EmptyChar>" + config + rows).getContentAsString();
		assertEquals("Item..Qty.\r\nApple.1200\r\nBa\"na.35..\r\n", txt);
		txt = download("<FileName>orders.txt</FileName><ExtendParam>ColDelim=ColLength</ExtendParam>"
				+ "<ColLength>6|4</ColLength><EmptyChar>.</EmptyChar>" + config + R + "Item" + C + "Qty").getContentAsString();
		assertEquals("Item..Qty.\r\n", txt);		// header only
	}

	@Test(timeout = 10000)
	public void fixedLengthTxtStopsPaddingWhenAFullWidthPadWouldNotFit() throws Exception {
		byte[] txt = download("<FileName>o.txt</FileName><SheetName>Orders</SheetName><HeaderRows>1</HeaderRows>"
				+ "<SaveNames>item|qty</SaveNames><RecordTypes>Text|Int</RecordTypes><RecordFormats>|</RecordFormats>"
				+ "<ExtendParam>ColDelim=ColLength</ExtendParam><ColLength>5|4</ColLength><ColLength2Byte>1</ColLength2Byte>"
				+ "<CutText>1</CutText><EmptyChar>\u3000</EmptyChar>" + R + "Item" + C + "Qty" + R + "AB" + C + "1").getContentAsByteArray();
		assertEquals("ItemQty\r\nAB\u30001\u3000\r\n", new String(txt, "UTF-8"));
	}

	@Test
	public void jsonAndXmlHoldTheCellTexts() throws Exception {
		String packet = "<SheetName>Orders</SheetName><HeaderRows>1</HeaderRows><SaveNames>item|qty</SaveNames>"
				+ "<RecordTypes>Text|Int</RecordTypes><RecordFormats>|</RecordFormats><ExtendParam>ColumnType=1</ExtendParam>"
				+ R + "Item" + C + "Qty" + R + "Apple & <Pear>" + BG + "#FF0000" + C + "1200" + R + "Banana" + C + "35";

		JSONObject json = (JSONObject) new JSONParser().parse(download("<FileName>orders.json</FileName>" + packet).getContentAsString());
		JSONObject sheet = (JSONObject) ((JSONObject) json.get("sheet")).get("1");
		assertEquals("Orders", sheet.get("sheetName"));
		assertEquals("2", sheet.get("dataRows"));
		assertEquals("Apple & <Pear>", ((JSONObject) ((JSONObject) sheet.get("data")).get("0")).get("item"));
		assertEquals("35", ((JSONObject) ((JSONObject) sheet.get("data")).get("1")).get("qty"));
		assertEquals("Qty", ((JSONObject) ((JSONObject) sheet.get("header")).get("0")).get("qty"));

		byte[] xml = download("<FileName>orders.xml</FileName>" + packet).getContentAsByteArray();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		assertEquals("Orders", doc.getDocumentElement().getElementsByTagName("sheet").item(0).getAttributes().getNamedItem("sheetName").getNodeValue());
		assertEquals("Item", doc.getElementsByTagName("col").item(0).getTextContent());
		assertEquals("Apple & <Pear>", doc.getElementsByTagName("col").item(2).getTextContent());
		assertEquals("35", doc.getElementsByTagName("col").item(5).getTextContent());
	}

	@Test
	public void hmlHoldsTheCellsInATable() throws Exception {
		MockHttpServletResponse res = download(orders("orders.hml", "LANDSCAPE=false") + ORDERS_ROWS);
		assertEquals("attachment;filename=\"orders.hml\";", res.getHeader("Content-Disposition"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(res.getContentAsByteArray()));
		assertEquals("HWPML", doc.getDocumentElement().getTagName());
		assertEquals(9, doc.getElementsByTagName("CELL").getLength());
		assertEquals("Item", doc.getElementsByTagName("CHAR").item(0).getTextContent());
		assertEquals("20240116", doc.getElementsByTagName("CHAR").item(8).getTextContent());
		assertEquals("0", ((org.w3c.dom.Element) doc.getElementsByTagName("PAGEDEF").item(0)).getAttribute("Landscape"));
	}

	@Test
	public void zipHoldsTheFileAndLeavesNoTempFile() throws Exception {
		MockHttpServletResponse res = download(orders("zipcheck.xlsx", "ZIP_FILE=true") + ORDERS_ROWS);

		assertEquals("attachment;filename=\"zipcheck.xlsx.zip\";", res.getHeader("Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.getContentAsByteArray()));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("zipcheck.xlsx", entry.getName());
		Workbook wb = new XSSFWorkbook(zip);
		assertOrders(wb.getSheet("Orders"));
		wb.close();
		// neither the working directory nor the temp dir (or a folder in it) keeps the file
		List<File> left = new ArrayList<File>(Arrays.asList(new File(".").listFiles()));
		left.addAll(Arrays.asList(new File(CommonUtil.getTempDir()).listFiles()));
		for (File f : left) {
			assertFalse(f.getPath(), f.getName().endsWith("zipcheck.xlsx") || new File(f, "zipcheck.xlsx").exists());
		}
	}

	@Test
	public void serverRowsGoToFileAndStream() throws Exception {
		// data set on the server, rows appended, saved into a folder
		IBSheetDown down = new IBSheetDown();
		down.setData(ORDERS_CONFIG + R + "Item" + C + "Qty" + C + "Order Date");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item", "Apple\r");
		map.put("qty", 1200);
		map.put("orderDate", "2024-01-15");
		down.appendDataMap(map);
		down.appendDataList(new ArrayList<Object>(Arrays.asList("Banana", "35", "20240116")));
		down.appendDataArr(new Object[] { "Cherry", 7, "2024-01-17" });
		down.appendMultiData(Arrays.asList((Object) new String[] { "Date", "8", "2024-01-18" }));
		File dir = tmp.newFolder();
		down.saveToFile(dir.getPath());
		Workbook wb = workbook(Files.readAllBytes(new File(dir, "orders.xlsx").toPath()));
		Sheet sheet = wb.getSheet("Orders");
		assertOrders(sheet);
		assertEquals("Cherry", text(sheet, 3, 0));
		assertEquals("8", text(sheet, 4, 1));
		wb.close();

		// rows of two grids handed over as request attributes SHEETDATA and SHEETDATA1, written to a stream
		String second = ORDERS_CONFIG.replace("Orders", "Stock");
		MockHttpServletRequest req = request(ORDERS_CONFIG + R + "Item" + C + "Qty" + C + "Order Date" + "\u0003" + second + ORDERS_ROWS);
		List<Object> rows = new ArrayList<Object>();
		rows.add(new String[] { "Apple", "1200", "2024-01-15" });
		rows.add(new String[] { "Banana", "35", "2024-01-16" });
		req.setAttribute("SHEETDATA", rows);
		List<Object> more = new ArrayList<Object>();
		more.add(new ArrayList<Object>(Arrays.asList("Cherry", "7", "2024-01-17")));
		req.setAttribute("SHEETDATA1", more);
		down = new IBSheetDown(req, new MockHttpServletResponse());
		down.setDirectRequestData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		down.downToStream(out);
		wb = workbook(out.toByteArray());
		assertOrders(wb.getSheet("Orders"));
		assertEquals("Banana", text(wb.getSheet("Stock"), 2, 0));
		assertEquals("Cherry", text(wb.getSheet("Stock"), 3, 0));
		wb.close();
	}

	@Test
	public void serverDataWithAnUnknownExtensionIsText() throws Exception {
		IBSheetDown down = new IBSheetDown();
		down.setData(ORDERS_CONFIG.replace("orders.xlsx", "orders.dat") + ORDERS_ROWS);
		File dir = tmp.newFolder();
		down.saveToFile(dir.getPath());
		assertEquals("Item\tQty\tOrder Date\r\nApple\t1200\t2024-01-15\r\nBanana\t35\t20240116\r\n",
				new String(Files.readAllBytes(new File(dir, "orders.dat").toPath()), "UTF-8"));
	}

	/** Two sheets: titles, merges, combo texts and validation, a sum formula, a hidden column, print setup; a tree. */
	static String featurePacket(String fileName, String extendParam) {
		return "<FileName>" + fileName + "</FileName><SheetName>Orders</SheetName><HeaderRows>1</HeaderRows>"
				+ "<SaveNames>item|qty|status|memo</SaveNames><RecordTypes>Text|AutoSum|Combo|Text</RecordTypes>"
				+ "<RecordFormats>|#,###||</RecordFormats><ColWidths>120|60|70|50</ColWidths><ColVisibles>1|1|1|0</ColVisibles>"
				+ "<ColAlign>Left|Right|Center|Left</ColAlign><TitleText>Order Report</TitleText><TitleAlign>Center</TitleAlign>"
				+ "<UserMerge>0,0,1,4</UserMerge><Merge>1,0,2,0</Merge><MergeMode>1</MergeMode>"
				+ "<2_IBCC>A|B|C</2_IBCC><2_IBCT>Active|Blocked|Closed</2_IBCT><DownCombo>TEXT</DownCombo>"
				+ "<ComboValidation>1</ComboValidation><SumRow>3</SumRow><UseFormula>1</UseFormula>"
				+ "<PrintSetup>PageSize=A4|Landscape=1|TopMargin=2.54</PrintSetup><ExtendParam>" + extendParam + "</ExtendParam>"
				+ R + "Item" + C + "Qty" + C + "Status" + C + "Memo" + R + "Apple" + C + "1200" + C + "A" + C + "m1"
				+ R + "Apple" + C + "35" + C + "B" + C + "m2" + R + "Cherry" + BG + "#FFCC00" + C + "7" + C + "C" + C + "m3"
				+ R + "Total" + BG + "#EEEEEE" + C + "1242" + C + C
				+ "\u0003<FileName>" + fileName + "</FileName><SheetName>Tree</SheetName><HeaderRows>1</HeaderRows>"
				+ "<SaveNames>name|amount</SaveNames><RecordTypes>Text|Int</RecordTypes><RecordFormats>|</RecordFormats>"
				+ "<ColWidths>150|80</ColWidths><ColVisibles>1|1</ColVisibles><ColAlign>Left|Right</ColAlign>"
				+ R + "Name" + C + "Amount" + R + "\u0001Root" + C + "100" + R + "\u0001\u0001Child" + C + "60"
				+ R + "\u0001\u0001\u0001Leaf" + C + "60" + R + "\u0001\u0001Child 2" + C + "40" + R + "\u0001Root 2" + C + "5";
	}

	@Test
	public void excelFeaturesFromThePacket() throws Exception {
		String[][] writers = { { "f.xlsx", "" }, { "f.xlsx", "USE_POI=false" }, { "f.xls", "" }, { "f.xls", "USE_POI=false" } };
		for (String[] w : writers) {
			String which = w[0] + " " + w[1];
			Workbook wb = workbook(download(featurePacket(w[0], w[1])).getContentAsByteArray());
			Sheet sheet = wb.getSheet("Orders");
			assertEquals(which, "Order Report", text(sheet, 0, 0));
			assertEquals(which, "Item", text(sheet, 1, 0));
			List<String> merges = new ArrayList<String>();
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				merges.add(sheet.getMergedRegion(i).formatAsString());
			}
			assertTrue(which + merges, merges.containsAll(Arrays.asList("A1:D1", "A3:A4")));
			assertEquals(which, "Blocked", text(sheet, 3, 2));
			List<String> validated = new ArrayList<String>();
			for (DataValidation dv : sheet.getDataValidations()) {
				assertEquals(which, "Active,Blocked,Closed", String.join(",", dv.getValidationConstraint().getExplicitListValues()).replace(" ", ""));
				for (org.apache.poi.ss.util.CellRangeAddress a : dv.getRegions().getCellRangeAddresses()) {
					validated.add(a.formatAsString());
				}
			}
			assertTrue(which + validated, validated.contains("C3:C5") || validated.containsAll(Arrays.asList("C3", "C4", "C5")));
			assertTrue(which, sheet.isColumnHidden(3) || sheet.getColumnWidth(3) == 0);
			assertTrue(which, sheet.getPrintSetup().getLandscape());
			assertEquals(which, 9, sheet.getPrintSetup().getPaperSize());
			assertEquals(which, 1.0, sheet.getMargin(Sheet.TopMargin), 0.001);
			if (sheet.getRow(5).getCell(1) != null) {		// POI reads no formula cell that jxl wrote
				assertEquals(which, "SUM(B3:B5)", sheet.getRow(5).getCell(1).getCellFormula());
			}
			assertEquals(which, "…Root", text(wb.getSheet("Tree"), 1, 0));
			if (w[1].length() == 0) {		// outline only through POI
				assertEquals(which, 1, wb.getSheet("Tree").getRow(2).getOutlineLevel());
				assertEquals(which, 2, wb.getSheet("Tree").getRow(3).getOutlineLevel());
			}
			wb.close();
		}
	}

	@Test
	public void templateRowsOverflowIntoNamedCopies() throws Exception {
		File dir = tmp.newFolder();
		HSSFWorkbook tpl = new HSSFWorkbook();
		tpl.createSheet("Form").createRow(0).createCell(0).setCellValue("Form title");
		FileOutputStream fo = new FileOutputStream(new File(dir, "form.xls"));
		tpl.write(fo);
		fo.close();
		tpl.close();

		StringBuilder rows = new StringBuilder(R + "Item" + C + "Qty" + C + "Order Date");
		for (int i = 1; i <= 65600; i++) {
			rows.append(R).append("Item").append(i).append(C).append(i).append(C).append("2024-01-15");
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetDown down = new IBSheetDown(request(orders("orders.xls", "") + "<TempFile>form.xls</TempFile><SheetNo>0</SheetNo>" + rows), res);
		down.setTempRoot(dir.getPath());
		down.downToBrowser();
		Workbook wb = workbook(res.getContentAsByteArray());
		assertEquals(2, wb.getNumberOfSheets());
		assertEquals("Form", wb.getSheetName(0));
		assertEquals("Item65535", text(wb.getSheetAt(0), 65535, 0));
		assertEquals("Orders(1)", wb.getSheetName(1));
		assertEquals("Item65600", text(wb.getSheetAt(1), 65, 0));
		wb.close();
	}

	@Test
	public void chartSheetHoldsThePngPicture() throws Exception {
		String svg = URLEncoder.encode("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"300\">"
				+ "<rect x=\"10\" y=\"10\" width=\"200\" height=\"100\" fill=\"blue\"/></svg>", "UTF-8");
		Workbook wb = workbook(download(orders("chart.xlsx", "Svg=" + svg + "&ChartName=Sales") + ORDERS_ROWS).getContentAsByteArray());
		assertOrders(wb.getSheet("Orders"));
		assertEquals(1, ((XSSFDrawing) wb.getSheet("Sales").getDrawingPatriarch()).getShapes().size());
		PictureData pic = wb.getAllPictures().get(0);
		assertEquals(Workbook.PICTURE_TYPE_PNG, pic.getPictureType());
		assertEquals(800, ImageIO.read(new ByteArrayInputStream(pic.getData())).getWidth());
		wb.close();
	}

	@Test
	public void imageCellsBecomePictures() throws Exception {
		File dir = tmp.newFolder();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "dot.png"));
		String packet = "<FileName>pics.xlsx</FileName><SheetName>Pics</SheetName><HeaderRows>1</HeaderRows>"
				+ "<SaveNames>name|pic</SaveNames><RecordTypes>Text|Image</RecordTypes><RecordFormats>|</RecordFormats>"
				+ "<ColWidths>100|80</ColWidths><ColVisibles>1|1</ColVisibles><ColAlign>Left|Center</ColAlign>"
				+ "<ExtendParam>%s</ExtendParam>" + R + "Name" + C + "Picture" + R + "Dot" + C + "/dot.png" + R + "Again" + C + "/dot.png";
		for (String ext : new String[] { "", "USE_POI=false" }) {
			MockHttpServletResponse res = new MockHttpServletResponse();
			IBSheetDown down = new IBSheetDown(request(String.format(packet, ext)), res);
			down.setWebServerDomain(dir.getPath());		// image cells hold paths below this address
			down.downToBrowser();
			Workbook wb = workbook(res.getContentAsByteArray());
			assertEquals("Again", text(wb.getSheet("Pics"), 2, 0));
			assertEquals(2, ((XSSFDrawing) wb.getSheet("Pics").getDrawingPatriarch()).getShapes().size());
			assertEquals(ext, 1, wb.getAllPictures().size());
			wb.close();
		}
	}

	@Test
	public void passwordProtectedXlsxOpensWithThePassword() throws Exception {
		String packet = orders("locked.xlsx", "Custom=42") + "<WorkbookPassword>c2VjcmV0</WorkbookPassword>" + ORDERS_ROWS;
		MockHttpServletResponse res = new MockHttpServletResponse();
		// as down.jsp: read the settings before output, write to a temp file, send it encrypted
		IBSheetDown down = new IBSheetDown(request(packet), res);
		assertEquals("42", down.getExtendParam("custom"));
		assertEquals("locked.xlsx", down.getFileName());
		String pwd = down.getWorkbookPassword();
		assertEquals("c2VjcmV0", pwd);
		File file = tmp.newFile();
		down.downToStream(new FileOutputStream(file));
		down.setFileHeader();
		ProtectXLSX.encryptXLSX(null, pwd, file, res.getOutputStream());

		assertEquals("attachment;filename=\"locked.xlsx\";", res.getHeader("Content-Disposition"));
		POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(res.getContentAsByteArray()));
		Decryptor d = Decryptor.getInstance(new EncryptionInfo(fs));
		assertFalse(d.verifyPassword("wrong"));
		assertTrue(d.verifyPassword("secret"));
		Workbook wb = new XSSFWorkbook(d.getDataStream(fs));
		assertOrders(wb.getSheet("Orders"));
		wb.close();
	}

	@Test
	public void sheetWithoutRowDelimiterIsRefused() throws Exception {
		try {
			new IBSheetDown(request(ORDERS_CONFIG + "Item" + C + "Qty"), new MockHttpServletResponse());
			fail("a sheet without \\u0005 must be refused");
		} catch (IOException e) {
			assertEquals("invalid Excel Data", e.getMessage());
		}
	}
}
