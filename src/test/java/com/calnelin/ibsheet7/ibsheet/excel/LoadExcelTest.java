/*
 * Builds small xls and xlsx workbooks with POI, wraps each in the multipart body the upload form
 * posts, and runs LoadExcel on it. The calls go setService, setPageEncoding, setTempFolder, then
 * writeToBrowser. Each test then checks the script that is answered: its result code and message,
 * and the row JSON cut out by rows(). The temporary folder is shared by every load within a test,
 * and it must be empty once they finish.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.calnelin.ibsheet7.util.LoadExcelCallbackInterface;

/**
 * Uploaded xls/xlsx to grid rows through LoadExcel, created and called the way loadexcel.jsp does.
 * The workbooks are made here with POI.
 */
public class LoadExcelTest {

	/**
	 * Each test gets a fresh directory, which load() passes to LoadExcel as its temp folder; the
	 * first test asserts that no file is left in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The grid's columns in another order than the file's (No, Item, Qty, Price). */
	static final String GRID = "<IBSheetID>sheet1</IBSheetID><HeaderRows>1</HeaderRows><HeaderText>Qty|Item|Price</HeaderText>"
			+ "<SaveName>qty|item|price</SaveName><RecordType>Int|Text|Text</RecordType><Append>0</Append>";

	/** One sheet: No, Item, Qty, Price; then (1, Apple, 3, 1.256) and (2, Pear, 5, 2.5). */
	static byte[] workbook(Workbook wb) throws Exception {
		Sheet s = wb.createSheet("Orders");
		// Numbers are written as doubles (see the else branch), yet the assertions expect "3", not
		// "3.0", for the Int column Qty.
		Object[][] rows = { { "No", "Item", "Qty", "Price" }, { 1, "Apple", 3, 1.256 }, { 2, "Pear", 5, 2.5 } };
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r);
			// Every row has exactly four cells, so the fixed bound never overruns a row.
			for (int c = 0; c < 4; c++) {
				if (rows[r][c] instanceof String) row.createCell(c).setCellValue((String) rows[r][c]);
				else row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// XSSFWorkbook writes xlsx bytes and HSSFWorkbook writes xls bytes, so the caller's choice
		// of class decides the format.
		wb.write(out);
		return out.toByteArray();
	}

	/** Multipart body as the grid's upload form posts it: ColumnTag, then file. */
	static MockHttpServletRequest upload(String columnTag, String fileName, byte[] file) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The boundary BND must match the one declared in the Content-Type below. The ColumnTag
		// part comes first and the file part second, each separated by CRLF as multipart requires.
		b.write(("--BND\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n--BND\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		b.write(file);
		// A closing delimiter with a trailing "--" ends the body.
		b.write("\r\n--BND--\r\n".getBytes("UTF-8"));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/loadexcel.jsp");
		req.setContentType("multipart/form-data; boundary=BND");
		req.setContent(b.toByteArray());
		return req;
	}

	/** Calls LoadExcel as loadexcel.jsp does and returns the answer. */
	String load(LoadExcel excel, MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		excel.setService(req, res);
		excel.setPageEncoding("UTF-8");
		// The folder path is given with a trailing separator.
		excel.setTempFolder(tmp.getRoot().getPath() + File.separator);
		excel.writeToBrowser();
		return res.getContentAsString();
	}

	static String rows(String answer) {
		// The offset 9 is the length of "data":[[, so the result is the row objects without their
		// enclosing brackets. The answer must contain both markers, or substring throws or cuts in
		// the wrong place.
		return answer.substring(answer.indexOf("\"data\":[[") + 9, answer.indexOf("]]}'"));
	}

	@Test
	public void xlsxAndXlsRowsFeedTheGridUnderItsSaveNames() throws Exception {
		// The second element is appended to the ColumnTag. The three cases are default xlsx, xlsx
		// with UseDOM set, and xls.
		String[][] uploads = { { "orders.xlsx", "" }, { "orders.xlsx", "<UseDOM>1</UseDOM>" }, { "orders.xls", "" } };
		for (String[] u : uploads) {
			byte[] file = workbook(u[0].endsWith("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook());
			String answer = load(new LoadExcel(), upload(GRID + u[1], u[0], file));

			assertTrue(answer, answer.contains("targetWnd['sheet1_gJson']='{\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"},"));
			assertTrue(answer, answer.endsWith("targetWnd['sheet1'].DoSearchScript('sheet1_gJson', {Type:'EXCEL', Append:'0'});</script></head></body></html>"));
			// xlsx through SAX read each sheet twice (POI 3.16 SheetIterator) and gave every row twice
			assertEquals(u[0] + u[1], "{\"qty\":\"3\",\"item\":\"Apple\",\"price\":\"1.256\"},{\"qty\":\"5\",\"item\":\"Pear\",\"price\":\"2.5\"}", rows(answer));
		}
		// After three loads, no uploaded file may remain in the temp folder.
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void startColKeepsTheColumnFormatOnTheXlsxStreamingPath() throws Exception {
		// With StartCol 2, reading starts at the file's second column (Item), so the three save
		// names take Item, Qty and Price. The format #,##0.00 turns 1.256 into "1.26", and the
		// expected output keeps 2.5 as "2.5".
		String tag = "<Mode>HeaderSkip</Mode><StartCol>2</StartCol><HeaderRows>1</HeaderRows><SaveName>item|qty|price</SaveName>"
				+ "<RecordType>Text|Int|Float</RecordType><RecordFormat>||#,##0.00</RecordFormat>";

		String answer = load(new LoadExcel(), upload(tag, "orders.xlsx", workbook(new XSSFWorkbook())));

		assertEquals("{\"item\":\"Apple\",\"qty\":\"3\",\"price\":\"1.26\"},{\"item\":\"Pear\",\"qty\":\"5\",\"price\":\"2.5\"}", rows(answer));
	}

	@Test
	public void eachRecordRowIsSentUnderItsOwnSaveNames() throws Exception {
		// SaveName and RecordType hold two sets separated by "^". The expected output gives the
		// first data row item|qty and the second name|count. MaxCols 2 keeps only Item and Qty.
		String tag = "<Mode>HeaderSkip</Mode><StartCol>2</StartCol><HeaderRows>1</HeaderRows><SaveName>item|qty^name|count</SaveName>"
				+ "<RecordType>Text|Int^Text|Int</RecordType><MaxCols>2</MaxCols>";

		String answer = load(new LoadExcel(), upload(tag, "orders.xls", workbook(new HSSFWorkbook())));

		assertEquals("{\"item\":\"Apple\",\"qty\":\"3\"},{\"name\":\"Pear\",\"count\":\"5\"}", rows(answer));
	}

	@Test
	public void registeredCallbackSeesAndChangesEachRow() throws Exception {
		// The builder is final so the anonymous callback can append to it.
		final StringBuilder seen = new StringBuilder();
		LoadExcel excel = new LoadExcel();
		excel.EventRegistration(new LoadExcelCallbackInterface() {
			public void callback(HashMap<String, String> row) {
				// The row map is keyed by save names, and sStatus is expected to hold "I" for both
				// rows.
				seen.append(row.get("item")).append(row.get("sStatus"));
				// Changing the map changes what is sent, as the assertion on qty "0" shows.
				row.put("qty", "0");
			}
		});

		// The replacements insert a Status column after Qty. The header becomes
		// Qty|Status|Item|Price, the save names qty|sStatus|item|price, and the types
		// Int|Status|Text|Text.
		String answer = load(excel, upload(GRID.replace("Qty|", "Qty|Status|").replace("qty|", "qty|sStatus|")
				.replace("Int|", "Int|Status|") + "<StatusCol>sStatus</StatusCol>", "orders.xlsx", workbook(new XSSFWorkbook())));

		assertEquals("AppleIPearI", seen.toString());
		assertTrue(answer, rows(answer).startsWith("{\"qty\":\"0\",\"sStatus\":\"I\",\"item\":\"Apple\""));
	}

	@Test
	public void moreRowsThanMaxRowsAnswersOverMaxRow() throws Exception {
		LoadExcel excel = new LoadExcel();
		// The limit is one row, but the workbook has two data rows.
		excel.setMaxRows(1);

		String answer = load(excel, upload(GRID, "orders.xlsx", workbook(new XSSFWorkbook())));

		assertTrue(answer, answer.contains("{\"Result\" : {\"Code\":-1, \"Message\":\"OverMaxRow\"},\"data\":[[]]}"));
	}

	@Test
	public void crossDomainFormPostsTheFieldTheReaderReads() throws Exception {
		// The file is empty. The answer is expected to be a form that reposts the ColumnTag with
		// CrossDomainChecked added, HTML-escaped inside the textarea.
		String answer = load(new LoadExcel(), upload(GRID + "<CrossDomain>1</CrossDomain>", "orders.xlsx", new byte[0]));

		assertTrue(answer, answer.startsWith("<form id=iform action='loadexcel.jsp'"));
		assertTrue(answer, answer.contains("<textarea name='ColumnTag'>"));
		assertTrue(answer, answer.contains("&lt;CrossDomainChecked&gt;1&lt;/CrossDomainChecked&gt;"));
	}

	@Test
	public void requestWithoutContentTypeGetsOnlyTheClickScript() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		LoadExcel excel = new LoadExcel();
		// This request is a GET with no content type and no body.
		excel.setService(new MockHttpServletRequest("GET", "/ibsheet7/loadexcel.jsp"), res);

		excel.writeToBrowser(); // no setPageEncoding: the default must be usable

		assertTrue(res.getContentAsString().startsWith("<script type='text/javascript'>try { parent.document.getElementById('IBSheetLoadExcelFileFinder').click();}"));
	}

	/** An xls of rows "a|b" ("" a row with one blank cell, an empty cell blank) with one merged range. */
	static byte[] xls(String merge, String... rows) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet s = wb.createSheet("Orders");
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r);
			// split drops trailing empty strings. An empty row string therefore yields one blank
			// cell, and "|3" yields a blank cell A followed by "3".
			String[] cells = rows[r].split("\\|");
			// An empty part still gets a cell, left blank.
			for (int c = 0; c < cells.length; c++) if (!"".equals(cells[c])) row.createCell(c).setCellValue(cells[c]); else row.createCell(c);
		}
		// Ranges use A1 notation, so "A5:A6" covers column A of 0-based rows 4 and 5.
		s.addMergedRegion(CellRangeAddress.valueOf(merge));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	@Test
	public void mergeBelowSkippedEmptyRowsKeepsItsRows() throws Exception {
		// empty rows are skipped by default; they were not counted (merge one row off), and the shift
		// was tested against the already moved rows (merge lost its last row)
		String tag = "<IBSheetID>sheet1</IBSheetID><HeaderRows>1</HeaderRows><HeaderText>Item|Qty</HeaderText><SaveName>item|qty</SaveName>"
				+ "<RecordType>Text|Int</RecordType><Merge>1</Merge>";

		// Rows 2 and 3 are empty. The merge spans "b|2" and "|3", so the blank item of the last
		// row is expected to read "b".
		String answer = load(new LoadExcel(), upload(tag, "m.xls", xls("A5:A6", "Item|Qty", "a|1", "", "", "b|2", "|3")));
		assertEquals("{\"item\":\"a\",\"qty\":\"1\"},{\"item\":\"b\",\"qty\":\"2\"},{\"item\":\"b\",\"qty\":\"3\"}", rows(answer));

		// Three empty rows lie above the merge A7:A8 ("c|3" and "|4"), and the fourth row is
		// expected to take item "c".
		answer = load(new LoadExcel(), upload(tag, "m.xls", xls("A7:A8", "Item|Qty", "", "a|1", "", "b|2", "", "c|3", "|4")));
		assertEquals("{\"item\":\"a\",\"qty\":\"1\"},{\"item\":\"b\",\"qty\":\"2\"},{\"item\":\"c\",\"qty\":\"3\"},{\"item\":\"c\",\"qty\":\"4\"}", rows(answer));
	}
}
