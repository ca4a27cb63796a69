/*
 * Tests that DirectLoadExcel turns an uploaded xls into rows for server code and forwards them to
 * the page named by FP in ExtendParam. Each test builds a multipart upload with the LoadExcelTest
 * helpers and runs it through directLoad. The rows and the extra parameters are then read back
 * from the request, and the forward target from the response.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Uploaded xls to rows for server code through DirectLoadExcel, called the way directloadexcel.jsp does.
 */
public class DirectLoadExcelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Calls DirectLoadExcel as directloadexcel.jsp does; the request keeps the rows and the response the forward. */
	MockHttpServletResponse directLoad(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		DirectLoadExcel excel = new DirectLoadExcel();
		excel.setService(req, res);
		excel.setPageEncoding("UTF-8");
		// The JUnit temporary folder is used with a trailing separator, so any temp files land in
		// a folder that is removed after each test.
		excel.setTempFolder(tmp.getRoot().getPath() + File.separator);
		excel.directLoad();
		return res;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rowsReachTheForwardPageAsSheetData() throws Exception {
		MockHttpServletRequest req = LoadExcelTest.upload(LoadExcelTest.GRID + "<ExtendParam>FP=/ibsheet7/loadresult.jsp&Who=me</ExtendParam>",
				"orders.xls", LoadExcelTest.workbook(new HSSFWorkbook()));

		MockHttpServletResponse res = directLoad(req);

		// The forward target is FP with an IBResult query added, holding the result fragment (Code
		// 1, ExcelDone).
		assertEquals("/ibsheet7/loadresult.jsp?IBResult=\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"},", res.getForwardedUrl());
		// ExtendParam pairs other than FP, such as Who=me, become request attributes under their
		// own names.
		assertEquals("me", req.getAttribute("Who"));
		List<Map<String, String>> rows = (List<Map<String, String>>) req.getAttribute("SHEETDATA");
		assertEquals(2, rows.size());
		assertEquals("Apple", rows.get(0).get("item"));
		assertEquals("1.256", rows.get(0).get("price"));
		assertEquals("5", rows.get(1).get("qty"));
	}

	@Test
	public void withoutForwardPageOrWithOneInWebInfNothingIsForwarded() throws Exception {
		MockHttpServletRequest req = LoadExcelTest.upload(LoadExcelTest.GRID, "orders.xls", LoadExcelTest.workbook(new HSSFWorkbook()));

		MockHttpServletResponse res = directLoad(req);

		// Without FP the call neither forwards nor writes anything to the response body.
		assertNull(res.getForwardedUrl());
		assertEquals("", res.getContentAsString());

		// An FP inside WEB-INF must be refused with an IOException instead of being forwarded to.
		req = LoadExcelTest.upload(LoadExcelTest.GRID + "<ExtendParam>FP=/WEB-INF/web.xml</ExtendParam>", "orders.xls",
				LoadExcelTest.workbook(new HSSFWorkbook()));
		try {
			directLoad(req);
			fail();
		} catch (IOException ex) {
			assertEquals("FP is not valid.", ex.getMessage());
		}
	}
}
