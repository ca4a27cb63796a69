package com.calnelin.ibsheetLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.calnelin.ibsheet.excel.xlsx.IBAnchor;
import com.calnelin.ibsheetLoader.loadExcel.parseXLSX.DrawingParser;

/**
 * Uploads through IBSheetLoad, created and called the way load.jsp and loadDirect.jsp (or server code) do.
 * Input files are made here: workbooks with POI, csv and txt as bytes.
 */
public class IBSheetLoadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String ORDERS = "<SheetID>s1</SheetID><HeaderRows>1</HeaderRows><SaveName>item|qty|orderDate</SaveName>"
			+ "<HeaderText>Item|Qty|Order Date</HeaderText><Append>0</Append>";

	static final String ORDER_ROWS = "[{\"item\":\"Apple\",\"qty\":\"1200\",\"orderDate\":\"2024-01-15\"},"
			+ "{\"item\":\"Banana\",\"qty\":\"35\",\"orderDate\":\"2024-01-16\"},"
			+ "{\"item\":\"Cherry\",\"qty\":\"7.5\",\"orderDate\":\"2024-01-17\"}]";

	static final String REGION = "<SheetID>s2</SheetID><HeaderRows>1</HeaderRows><SaveName>region|item</SaveName>"
			+ "<HeaderText>Region|Item</HeaderText><WorkSheetName>Region</WorkSheetName>";

	static final String REGION_ROWS = "[{\"region\":\"East\",\"item\":\"Apple\"},{\"region\":\"East\",\"item\":\"Banana\"},"
			+ "{\"region\":\"West\",\"item\":\"Cherry\"}]";

	static final byte[] CSV = "Item,Qty,Order Date\r\nApple,1200,2024-01-15\r\nBanana,35,2024-01-16\r\n".getBytes();

	/** Sheet "Orders" (header, 3 rows, dates in built-in format 14) and sheet "Region" (A2:A3 merged). */
	static byte[] workbook(Workbook wb) throws IOException {
		CellStyle date = wb.createCellStyle();
		date.setDataFormat((short) 14);
		Sheet s = wb.createSheet("Orders");
		fill(s.createRow(0), "Item", "Qty", "Order Date");
		String[] item = { "Apple", "Banana", "Cherry" };
		double[] qty = { 1200, 35, 7.5 };
		for (int r = 1; r <= 3; r++) {
			Row row = s.createRow(r);
			row.createCell(0).setCellValue(item[r - 1]);
			row.createCell(1).setCellValue(qty[r - 1]);
			Cell d = row.createCell(2);
			d.setCellValue(new GregorianCalendar(2024, 0, 14 + r).getTime());
			d.setCellStyle(date);
		}
		s = wb.createSheet("Region");
		fill(s.createRow(0), "Region", "Item");
		fill(s.createRow(1), "East", "Apple");
		fill(s.createRow(2), "", "Banana");
		fill(s.createRow(3), "West", "Cherry");
		s.addMergedRegion(new CellRangeAddress(1, 2, 0, 0));
		return bytes(wb);
	}

	static byte[] bytes(Workbook wb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	/** The xlsx with the text of one part changed. */
	static byte[] edit(byte[] xlsx, String part, String from, String to) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			byte[] b = IOUtils.toByteArray(in);
			out.putNextEntry(new ZipEntry(e.getName()));
			out.write(part.equals(e.getName()) ? new String(b, "UTF-8").replace(from, to).getBytes("UTF-8") : b);
		}
		out.close();
		return bytes.toByteArray();
	}

	static void fill(Row row, String... values) {
		for (int c = 0; c < values.length; c++) {
			if (!"".equals(values[c])) row.createCell(c).setCellValue(values[c]);
		}
	}

	/** A multipart post as the grid sends it: ColumnTag, then the part "file" (left out when name is null). */
	static MockHttpServletRequest upload(String columnTag, String name, byte[] file) throws IOException {
		String b = "----p4aBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n").getBytes("UTF-8"));
		if (name != null) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(file);
			body.write("\r\n".getBytes());
		}
		body.write(("--" + b + "--\r\n").getBytes());
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/load.jsp");
		req.setContentType("multipart/form-data; boundary=" + b);
		req.setContent(body.toByteArray());
		return req;
	}

	/** load.jsp: writeToBrowser, then close; the page as UTF-8 text. */
	static String toBrowser(IBSheetLoad load, MockHttpServletResponse res) throws Exception {
		try {
			load.writeToBrowser();
		} finally {
			load.close();
		}
		return new String(res.getContentAsByteArray(), "UTF-8");
	}

	static String toBrowser(String columnTag, String name, byte[] file) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		return toBrowser(new IBSheetLoad(upload(columnTag, name, file), res), res);
	}

	/** The JSON message of a postMessage page: {"Result":..., "data":...}. */
	static JSONObject message(String page) throws Exception {
		String js = page.substring(page.indexOf('\u0003') + 1, page.lastIndexOf("', '*')"));
		return (JSONObject) new JSONParser().parse(js.replace("\\'", "'").replace("\\\\", "\\"));
	}

	static Object json(String text) throws Exception {
		return new JSONParser().parse(text);
	}

	static void assertRows(String expectedJson, String page) throws Exception {
		assertEquals(json(expectedJson), message(page).get("data"));
	}

	File file(String name, byte[] content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	// ---- file to grid ---------------------------------------------------------------------------------

	/**
	 * xls and xlsx through POI, and with USE_POI=false through XLSLoader (jxl) and XLSXLoader: the same rows.
	 * Catches the jxl date read as year 0024, the xlsx number taking the date style of the cell before it,
	 * and the whole xlsx date serial "45306.0" given a 00:00:00 time.
	 */
	@Test
	public void excelUploadGivesRowsUnderSaveNames() throws Exception {
		byte[] xlsx = workbook(new XSSFWorkbook());
		byte[] xls = workbook(new HSSFWorkbook());
		String page = toBrowser(ORDERS, "orders.xlsx", xlsx);
		assertTrue(page, page.startsWith("<!doctype html><head><script>window.parent.postMessage('IBSheetOnLoadExcel^s1^4^EXCEL^Append=0\u0003"));
		assertEquals(json("{\"Code\":1,\"Message\":\"ExcelDone\"}"), message(page).get("Result"));
		assertRows(ORDER_ROWS, page);
		assertRows(ORDER_ROWS, toBrowser(ORDERS, "orders.xls", xls));
		String noPoi = "<ExtendParam>USE_POI=false</ExtendParam>";
		assertRows(ORDER_ROWS, toBrowser(ORDERS + noPoi, "orders.xlsx", xlsx));
		assertRows(ORDER_ROWS, toBrowser(ORDERS + noPoi, "orders.xls", xls));
		// merged cells are filled from their top-left cell, in every loader
		assertRows(REGION_ROWS, toBrowser(REGION, "orders.xls", xls));
		assertRows(REGION_ROWS, toBrowser(REGION + noPoi, "orders.xlsx", xlsx));
		assertRows(REGION_ROWS, toBrowser(REGION + noPoi, "orders.xls", xls));
	}

	/** csv (comma, or Deli) and tab-separated txt, whose charset (here EUC-KR) is detected. */
	@Test
	public void csvAndTextUploadGiveRows() throws Exception {
		String two = "[{\"item\":\"Apple\",\"qty\":\"1200\",\"orderDate\":\"2024-01-15\"},"
				+ "{\"item\":\"Banana\",\"qty\":\"35\",\"orderDate\":\"2024-01-16\"}]";
		assertRows(two, toBrowser(ORDERS, "orders.csv", CSV));
		byte[] semi = new String(CSV).replace(',', ';').getBytes();
		assertRows(two, toBrowser(ORDERS + "<Deli>;</Deli>", "orders.csv", semi));
		byte[] txt = "Item\tQty\tOrder Date\r\n사과\t1200\t2024-01-15\r\n바나나\t35\t2024-01-16\r\n".getBytes("EUC-KR");
		String page = toBrowser(ORDERS, "orders.txt", txt);
		assertRows(two.replace("Apple", "사과").replace("Banana", "바나나"), page);
	}

	/**
	 * POI xlsx: a missing row before a merged region (A3:A4) keeps the merge fill on its own rows, and the
	 * built-in format 15 (d-mmm-yy) gives the month name (it gave "15-003-24").
	 */
	@Test
	public void poiXlsxMissingRowAndMonthNameFormat() throws Exception {
		Workbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("Region");
		fill(s.createRow(0), "Region", "Item", "Day");
		fill(s.createRow(2), "East", "Apple");
		fill(s.createRow(3), "", "Banana");
		fill(s.createRow(4), "West", "Cherry");
		s.addMergedRegion(new CellRangeAddress(2, 3, 0, 0));
		Date day = new GregorianCalendar(2024, 2, 15).getTime();
		Cell d = s.getRow(4).createCell(2);
		d.setCellValue(day);
		d.setCellStyle(wb.createCellStyle());
		d.getCellStyle().setDataFormat((short) 15);
		String page = toBrowser(REGION.replace("region|item<", "region|item|day<").replace("Region|Item<", "Region|Item|Day<"),
				"region.xlsx", bytes(wb));
		assertRows("[{\"region\":\"East\",\"item\":\"Apple\"},{\"region\":\"East\",\"item\":\"Banana\"},"
				+ "{\"region\":\"West\",\"item\":\"Cherry\",\"day\":\"" + new SimpleDateFormat("d-MMM-yy").format(day) + "\"}]", page);
	}

	/**
	 * USE_POI=false xlsx (XLSXLoader): cells in two-letter columns (AA, AB) are kept (the row width counted
	 * only the first letter), and cellXfs entries without xfId keep their date format (the serial came back); a cut
	 * off archive throws its unzip error.
	 */
	@Test
	public void xlsxWithoutPoiWideRowsAndStylesWithoutXfId() throws Exception {
		Workbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("Wide");
		for (int r = 0; r < 2; r++) {
			Row row = s.createRow(r);
			row.createCell(0).setCellValue(r == 0 ? "Item" : "Apple");
			row.createCell(26).setCellValue(r == 0 ? "Qty" : "1200");
			row.createCell(27).setCellValue(r == 0 ? "Code" : "AA");
		}
		String noPoi = "<ExtendParam>USE_POI=false</ExtendParam>";
		String page = toBrowser("<SheetID>s1</SheetID><HeaderRows>1</HeaderRows><SaveName>item|qty|code</SaveName>"
				+ "<ColumnMapping>1|27|28</ColumnMapping>" + noPoi, "wide.xlsx", bytes(wb));
		assertRows("[{\"item\":\"Apple\",\"qty\":\"1200\",\"code\":\"AA\"}]", page);
		byte[] xlsx = edit(workbook(new XSSFWorkbook()), "xl/styles.xml", " xfId=\"0\"", "");
		assertRows(ORDER_ROWS, toBrowser(ORDERS + noPoi, "orders.xlsx", xlsx));
		try {
			toBrowser(ORDERS + noPoi, "orders.xlsx", Arrays.copyOf(xlsx, xlsx.length / 2));
			fail();
		} catch (Exception ex) {
			assertTrue(ex.toString(), ex instanceof IOException);	// the archive's own error, not a later one
		}
	}

	/** HEADERMATCH, NOHEADER, HEADERSKIP, ColumnMapping, StartRow/EndRow/StartCol and StatusCol. */
	@Test
	public void columnBindingOptions() throws Exception {
		byte[] xlsx = workbook(new XSSFWorkbook());
		String names = "<SheetID>s1</SheetID><HeaderRows>1</HeaderRows><SaveName>item|qty|orderDate</SaveName>";
		// header match: grid order differs from the file, spaces are ignored
		String page = toBrowser("<SheetID>s1</SheetID><HeaderRows>1</HeaderRows><SaveName>orderDate|item</SaveName>"
				+ "<HeaderText>OrderDate|It em</HeaderText>", "orders.xlsx", xlsx);
		assertRows("[{\"item\":\"Apple\",\"orderDate\":\"2024-01-15\"},{\"item\":\"Banana\",\"orderDate\":\"2024-01-16\"},"
				+ "{\"item\":\"Cherry\",\"orderDate\":\"2024-01-17\"}]", page);
		// NOHEADER binds by position and keeps the header row as data
		List<?> rows = (List<?>) message(toBrowser(names + "<Mode>NOHEADER</Mode>", "orders.xlsx", xlsx)).get("data");
		assertEquals(4, rows.size());
		assertEquals(json("{\"item\":\"Item\",\"qty\":\"Qty\",\"orderDate\":\"Order Date\"}"), rows.get(0));
		assertRows(ORDER_ROWS, toBrowser(names + "<Mode>HEADERSKIP</Mode>", "orders.xlsx", xlsx));
		// ColumnMapping: 1-based file column per SaveName
		page = toBrowser(names + "<ColumnMapping>2|1|3</ColumnMapping>", "orders.xlsx", xlsx);
		assertEquals(json("{\"item\":\"1200\",\"qty\":\"Apple\",\"orderDate\":\"2024-01-15\"}"), ((List<?>) message(page).get("data")).get(0));
		// StartRow is the header row (1-based), EndRow the last row index, StartCol the first column (1-based)
		page = toBrowser(names + "<Mode>HEADERSKIP</Mode><StartRow>2</StartRow><EndRow>2</EndRow><StartCol>2</StartCol>", "orders.xlsx", xlsx);
		assertRows("[{\"qty\":\"35\",\"orderDate\":\"2024-01-16\"}]", page);
		// StatusCol gets "I"
		page = toBrowser("<SheetID>s1</SheetID><HeaderRows>1</HeaderRows><SaveName>status|item</SaveName>"
				+ "<HeaderText>Status|Item</HeaderText><StatusCol>status</StatusCol>", "orders.csv", CSV);
		assertRows("[{\"status\":\"I\",\"item\":\"Apple\"},{\"status\":\"I\",\"item\":\"Banana\"}]", page);
	}

	/** Fixed-width txt: ColLength, EmptyChar/FillRight, and ColLength2Byte for wide characters. */
	@Test
	public void fixedWidthTextUpload() throws Exception {
		String cfg = "<SheetID>s1</SheetID><Mode>NOHEADER</Mode><SaveName>item|qty|code</SaveName><ColLength>10|5|2</ColLength>"
				+ "<EmptyChar> </EmptyChar><FillRight>1</FillRight>";
		byte[] txt = "Apple     01200AA\r\nBanana    00035BB\r\n".getBytes();
		assertRows("[{\"item\":\"Apple\",\"qty\":\"01200\",\"code\":\"AA\"},{\"item\":\"Banana\",\"qty\":\"00035\",\"code\":\"BB\"}]",
				toBrowser(cfg, "fixed.txt", txt));
		txt = "사과      01200AA\r\n바나나    00035BB\r\n".getBytes("UTF-8");
		assertRows("[{\"item\":\"사과\",\"qty\":\"01200\",\"code\":\"AA\"},{\"item\":\"바나나\",\"qty\":\"00035\",\"code\":\"BB\"}]",
				toBrowser(cfg + "<ColLength2Byte>1</ColLength2Byte>", "fixed.txt", txt));
		// a line shorter than the widths: the fields past its end are empty (the whole load failed)
		assertRows("[{\"item\":\"Banana\",\"qty\":\"00035\",\"code\":\"\"}]", toBrowser(cfg, "fixed.txt", "Banana    00035\r\n".getBytes()));
	}

	/** setMaxRows, setMaxColumns and setStrictHeaderMatch answer with their codes; setMaxFileSize throws. */
	@Test
	public void limitsAnswerWithErrorCodes() throws Exception {
		byte[] xlsx = workbook(new XSSFWorkbook());
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetLoad load = new IBSheetLoad(upload(ORDERS, "orders.xlsx", xlsx), res);
		load.setMaxRows(2);
		assertEquals(json("{\"Result\":{\"Code\":-1,\"Message\":\"OverMaxRow\"}}"), message(toBrowser(load, res)));
		res = new MockHttpServletResponse();
		load = new IBSheetLoad(upload(ORDERS, "orders.xlsx", xlsx), res);
		load.setMaxColumns(2);
		assertEquals(json("{\"Code\":-3,\"Message\":\"maxColumns[2] over\"}"), message(toBrowser(load, res)).get("Result"));
		res = new MockHttpServletResponse();
		load = new IBSheetLoad(upload(ORDERS.replace("Order Date<", "Price<"), "orders.xlsx", xlsx), res);
		load.setStrictHeaderMatch(true);
		assertEquals(json("{\"Code\":-2,\"Message\":\"NoMatchedHeader\"}"), message(toBrowser(load, res)).get("Result"));
		load = new IBSheetLoad(upload(ORDERS, "orders.xlsx", xlsx), new MockHttpServletResponse());
		load.setMaxFileSize(1);
		try {
			load.writeToBrowser();
			fail();
		} catch (Exception ex) {
			assertEquals("-10^OverMaxFileSize", ex.getMessage());
		} finally {
			load.close();
		}
	}

	/** FULLLOAD sends every worksheet as Col0..ColN (WorkSheetCount caps it); FULLTEXT the raw text. */
	@Test
	public void fullLoadAndFullText() throws Exception {
		byte[] xls = workbook(new HSSFWorkbook());
		String page = toBrowser("<SheetID>s1</SheetID><Mode>FULLLOAD</Mode>", "orders.xls", xls);
		assertTrue(page.contains("postMessage('IBSheetOnLoadFullExcel^s1^4^EXCEL^Append=0"));
		JSONObject m = message(page);
		assertEquals("excel", m.get("fileType"));
		assertEquals("orders.xls", m.get("fileName"));
		List<?> sheets = (List<?>) m.get("sheetData");
		assertEquals(2, sheets.size());
		assertEquals(json("{\"Col0\":\"Banana\",\"Col1\":\"35\",\"Col2\":\"2024-01-16\"}"), ((List<?>) ((Map<?, ?>) sheets.get(0)).get("data")).get(2));
		assertEquals("Region", ((Map<?, ?>) sheets.get(1)).get("sheetName"));
		m = message(toBrowser("<SheetID>s1</SheetID><Mode>FULLLOAD</Mode><WorkSheetCount>1</WorkSheetCount>", "orders.xls", xls));
		assertEquals(1, ((List<?>) m.get("sheetData")).size());
		m = message(toBrowser("<SheetID>s1</SheetID><Mode>FULLTEXT</Mode>", "orders.csv", CSV));
		assertEquals("text", m.get("fileType"));
		assertEquals(new String(CSV), ((Map<?, ?>) ((List<?>) m.get("sheetData")).get(0)).get("data"));
	}

	/** Without SheetID the script names the grid object by IBSheetID (it used the empty id). */
	@Test
	public void withoutSheetIdTheScriptNamesTheGrid() throws Exception {
		String page = toBrowser(ORDERS.replace("SheetID>s1</SheetID", "IBSheetID>grid1</IBSheetID"), "orders.csv", CSV);
		assertTrue(page, page.contains("targetWnd.grid1_gJson='{\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"},\"data\": [{"));
		assertTrue(page, page.contains("targetWnd['grid1'].DoSearchScript('grid1_gJson', {Type:'EXCEL', Append:'0'});"));
	}

	// ---- bootstrap pages ------------------------------------------------------------------------------

	@Test
	public void bootstrapPages() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ibsheet/load.jsp");
		MockHttpServletResponse res = new MockHttpServletResponse();
		String page = toBrowser(new IBSheetLoad(req, res), res);
		assertTrue(page, page.contains("parent.document.getElementById('IBSheetLoadExcelFileFinder').click();"));
		assertEquals("no-cache", res.getHeader("Cache-Control"));
		// the same request once more (ibClick set) gets nothing
		res = new MockHttpServletResponse();
		assertEquals("", toBrowser(new IBSheetLoad(req, res), res));

		// CrossDomain=1: the upload form with the config marked as checked, the FileExt check and the XSS filter
		page = toBrowser("<SheetID>a</SCRIPT>b</SheetID><CrossDomain>1</CrossDomain><FileExt>xls|xlsx</FileExt>"
				+ "<LoadExcelUrl>up.jsp?x=</script></LoadExcelUrl>", "orders.csv", CSV);
		page = page.substring(0, page.indexOf("</script>\r\n"));	// the form page (a mock response takes writes after close)
		assertTrue(page, page.startsWith("<form id=iform action='up.jsp?x=&lt;/IB_XSS_script' enctype='multipart/form-data' method='post'>"));
		assertTrue(page, page.contains("&lt;CrossDomainChecked>1&lt;/CrossDomainChecked>"));
		assertTrue(page, page.contains("var allowfileExt  = 'xls|xlsx';"));
		assertTrue(page, page.contains("postMessage('IBSheetLoadFileExtError^EXCEL^a\\u003c/IB_XSS_scriptb', '*');"));
		assertFalse(page, page.contains("</SCRIPT>b"));
	}

	// ---- server code ----------------------------------------------------------------------------------

	/** getJsonString (decoded with the set encoding), directLoadExcel per grid, writeJsonToBrowser. */
	@Test
	public void jsonStringDirectLoadAndJsonToBrowser() throws Exception {
		byte[] csv = "Item,Qty\r\n사과,1\r\n배,2\r\n".getBytes();
		IBSheetLoad load = new IBSheetLoad(upload(ORDERS, "orders.csv", csv), new MockHttpServletResponse());
		load.setEncoding("EUC-KR");
		assertEquals(json("[{\"item\":\"사과\",\"qty\":\"1\"},{\"item\":\"배\",\"qty\":\"2\"}]"), json(load.getJsonString()));
		load.close();

		MockHttpServletResponse res = new MockHttpServletResponse();
		load = new IBSheetLoad(upload(ORDERS + "\u0003" + REGION, "orders.xlsx", workbook(new XSSFWorkbook())), res);
		List<Map<String, String>> rows = load.directLoadExcel();
		assertEquals(json(ORDER_ROWS), rows);
		assertEquals(json(REGION_ROWS), load.directLoadExcel(1));
		rows.remove(0);
		load.writeJsonToBrowser(JSONArray.toJSONString(rows));
		load.close();
		String page = new String(res.getContentAsByteArray(), "UTF-8");
		assertTrue(page, page.contains("postMessage('IBSheetOnLoadExcel^s1^2^EXCEL^Append=0\u0003"));
		assertEquals(2, ((List<?>) message(page).get("data")).size());
	}

	/**
	 * sendDirectTo / sendDirectToFP: SHEETDATA, SHEETDATA1 (as IBSheetDown.setDirectRequestData reads them), then forward;
	 * never to an FP in WEB-INF.
	 */
	@Test
	public void sendDirectForwardsRowsPerGrid() throws Exception {
		byte[] xlsx = workbook(new XSSFWorkbook());
		MockHttpServletRequest req = upload(ORDERS + "<ExtendParam>FP=loadResult.jsp</ExtendParam>\u0003" + REGION, "orders.xlsx", xlsx);
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetLoad load = new IBSheetLoad(req, res);
		load.sendDirectToFP();
		load.close();
		assertEquals("loadResult.jsp", res.getForwardedUrl());
		assertEquals(json(ORDER_ROWS), req.getAttribute("SHEETDATA"));
		assertEquals(json(REGION_ROWS), req.getAttribute("SHEETDATA1"));
		assertNull(req.getAttribute("SHEETDATA2"));
		assertEquals("loadResult.jsp", req.getAttribute("FP"));

		res = new MockHttpServletResponse();
		load = new IBSheetLoad(upload(ORDERS, "orders.csv", CSV), res);
		load.sendDirectTo("other.jsp");
		load.close();
		assertEquals("other.jsp", res.getForwardedUrl());
		load = new IBSheetLoad(upload(ORDERS, "orders.csv", CSV), new MockHttpServletResponse());
		try {
			load.sendDirectToFP();
			fail();
		} catch (Exception ex) {
			assertEquals("URL is null", ex.getMessage());
		} finally {
			load.close();
		}
		res = new MockHttpServletResponse();
		load = new IBSheetLoad(upload(ORDERS + "<ExtendParam>FP=%2e%2e/WEB-INF/web.xml</ExtendParam>", "orders.csv", CSV), res);
		try {
			load.sendDirectToFP();
			fail();
		} catch (Exception ex) {
			assertEquals("FP is not valid.", ex.getMessage());
		} finally {
			load.close();
		}
		assertNull(res.getForwardedUrl());
	}

	/** writeTo(path) and writeToStream(out): the "data" fragment per grid. */
	@Test
	public void writeToFileAndStream() throws Exception {
		String expected = "\"data\": [{\"item\":\"Apple\",\"qty\":\"1200\",\"orderDate\":\"2024-01-15\"}";
		IBSheetLoad load = new IBSheetLoad(upload(ORDERS, "orders.csv", CSV), new MockHttpServletResponse());
		File out = new File(tmp.getRoot(), "rows.txt");
		load.writeTo(out.getPath());
		load.close();
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, text.startsWith(expected) && text.endsWith("]"));
		load = new IBSheetLoad(upload(ORDERS, "orders.csv", CSV), new MockHttpServletResponse());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		load.writeToStream(bytes);
		load.close();
		assertEquals(text, bytes.toString());
	}

	/**
	 * A file already on the server: setData(config, path) without a request, setData(path) with the config
	 * from the request, the ServerFile tag (only in the upload temp folder), each by its own type; close() leaves
	 * the file in place.
	 */
	@Test
	public void serverFileLoadsByItsOwnType() throws Exception {
		File xlsx = file("orders.xlsx", workbook(new XSSFWorkbook()));
		IBSheetLoad load = new IBSheetLoad();
		load.setData(ORDERS, xlsx.getPath());
		assertEquals(json(ORDER_ROWS), json(load.getJsonString()));
		load.close();
		assertTrue(xlsx.exists());

		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/load.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("ColumnTag", ORDERS);
		MockHttpServletResponse res = new MockHttpServletResponse();
		load = new IBSheetLoad(req, res);
		load.setData(xlsx.getPath());
		assertRows(ORDER_ROWS, toBrowser(load, res));

		String page = toBrowser(ORDERS + "<ServerFile>" + xlsx.getPath() + "</ServerFile>", null, null);
		assertRows(ORDER_ROWS, page);
		assertTrue(xlsx.exists());
		File outside = new File("target", "outside.csv");	// not in the upload temp folder
		Files.write(outside.toPath(), CSV);
		try {
			toBrowser(ORDERS + "<ServerFile>" + outside.getAbsolutePath() + "</ServerFile>", null, null);
			fail();
		} catch (Exception ex) {
			assertEquals("ServerFile is not valid.", ex.getMessage());
		}
		assertTrue(outside.exists());
	}

	/**
	 * loadFile(path) on a request without a file: that file is the source, and close() leaves it; after an
	 * upload it loads the path by its own type; a missing path throws.
	 */
	@Test
	public void loadFileUsesThePathsType() throws Exception {
		File xlsx = file("orders.xlsx", workbook(new XSSFWorkbook()));
		MockHttpServletRequest req = upload(ORDERS, null, null);
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetLoad load = new IBSheetLoad(req, res);
		load.loadFile(xlsx.getPath());
		req.setContent(new byte[0]);	// a container's body is read once
		assertEquals(json(ORDER_ROWS), json(load.getJsonString()));
		assertEquals("", res.getContentAsString());	// no upload form written before the rows
		load.close();
		assertTrue(xlsx.exists());

		load = new IBSheetLoad(upload(ORDERS, "other.csv", CSV), new MockHttpServletResponse());
		load.loadFile(xlsx.getPath());
		assertEquals(json(ORDER_ROWS), json(load.getJsonString()));
		try {
			load.loadFile(new File(tmp.getRoot(), "missing.xlsx").getPath());
			fail();
		} catch (FileNotFoundException ex) {
			// expected
		}
		load.close();
	}

	/** The upload itself: temp file, names, ExtendParam (any case), SheetID; close() deletes the temp file. */
	@Test
	public void uploadedFileAndParams() throws Exception {
		MockHttpServletRequest req = upload(ORDERS + "<ExtendParam>USE_POI=true&mode=x</ExtendParam>", "orders.csv", CSV);
		IBSheetLoad load = new IBSheetLoad(req, new MockHttpServletResponse());
		File f = load.getUploadFile();
		assertTrue(f.exists());
		assertTrue(new String(Files.readAllBytes(f.toPath())).equals(new String(CSV)));
		assertEquals("orders.csv", load.getFileName());
		assertTrue(load.getUploadFileName().endsWith(".csv"));
		assertEquals("true", load.getExtendParam("use_poi"));
		assertEquals("", load.getExtendParam("nothing"));
		assertEquals("s1", load.getSheetID());
		assertEquals("true", req.getAttribute("USE_POI"));
		load.close();
		assertFalse(f.exists());
	}

	/** XLSXTest(out): the upload read by XLSXClassLoader and written back as xlsx, fills with their foreground colour. */
	@Test
	public void xlsxTestWritesTheWorkbookBack() throws Exception {
		IBSheetLoad load = new IBSheetLoad(upload(ORDERS, "orders.xlsx", workbook(new XSSFWorkbook())), new MockHttpServletResponse());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		load.XLSXTest(out);
		load.close();
		Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		DataFormatter f = new DataFormatter();
		assertEquals("Orders", wb.getSheetAt(0).getSheetName());
		assertEquals("Banana", f.formatCellValue(wb.getSheetAt(0).getRow(2).getCell(0)));
		assertEquals("35", f.formatCellValue(wb.getSheetAt(0).getRow(2).getCell(1)));
		assertEquals(1, wb.getSheet("Region").getNumMergedRegions());
		wb.close();

		XSSFWorkbook fills = new XSSFWorkbook();
		Row row = fills.createSheet("Fills").createRow(0);
		XSSFCellStyle indexed = fills.createCellStyle(), rgb = fills.createCellStyle();
		indexed.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		rgb.setFillForegroundColor(new XSSFColor(new byte[] { (byte) 255, 0, 0 }));
		rgb.setFillBackgroundColor(IndexedColors.AUTOMATIC.getIndex());	// a solid fill as Excel writes it
		indexed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		rgb.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		row.createCell(0).setCellStyle(indexed);
		row.createCell(1).setCellStyle(rgb);
		load = new IBSheetLoad(upload(ORDERS, "fills.xlsx", bytes(fills)), new MockHttpServletResponse());
		out.reset();
		load.XLSXTest(out);
		load.close();
		XSSFWorkbook back = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		row = back.getSheetAt(0).getRow(0);
		assertNotNull(((XSSFCellStyle) row.getCell(0).getCellStyle()).getFillForegroundXSSFColor());
		assertEquals("FFFF0000", ((XSSFCellStyle) row.getCell(1).getCellStyle()).getFillForegroundXSSFColor().getARGBHex());
		back.close();
	}

	/** A one-cell picture anchor (no xdr:to) starts its own anchor instead of failing or overwriting. */
	@Test
	public void drawingWithOneCellAnchor() throws Exception {
		String a = "<xdr:from><xdr:col>%d</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>%d</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>";
		String xml = "<xdr:wsDr xmlns:xdr=\"x\" xmlns:a=\"a\" xmlns:r=\"r\">"
				+ "<xdr:oneCellAnchor>" + String.format(a, 1, 2) + "<xdr:ext cx=\"1\" cy=\"1\"/><a:blip r:embed=\"rId1\"/></xdr:oneCellAnchor>"
				+ "<xdr:twoCellAnchor>" + String.format(a, 3, 4) + String.format(a, 5, 6).replace("from>", "to>")
				+ "<a:blip r:embed=\"rId2\"/></xdr:twoCellAnchor></xdr:wsDr>";
		List<IBAnchor> anchors = DrawingParser.parse(file("drawing1.xml", xml.getBytes()));
		assertEquals(2, anchors.size());
		assertEquals("1 2 -1 -1 rId1", anchors.get(0).getC1() + " " + anchors.get(0).getR1() + " " + anchors.get(0).getC2() + " "
				+ anchors.get(0).getR2() + " " + anchors.get(0).getId());
		assertEquals("3 4 5 6 rId2", anchors.get(1).getC1() + " " + anchors.get(1).getR1() + " " + anchors.get(1).getC2() + " "
				+ anchors.get(1).getR2() + " " + anchors.get(1).getId());
	}
}
