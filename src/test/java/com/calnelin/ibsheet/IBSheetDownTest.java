package com.calnelin.ibsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Grid downloads through IBSheetDown, created and called the way the download JSP does.
 */
public class IBSheetDownTest {

	static final String ORDERS_CONFIG = "<FileName>orders.xlsx</FileName><SheetName>Orders</SheetName>"
			+ "<downloadTokenValue>1718000000000</downloadTokenValue><HeaderRows>1</HeaderRows>"
			+ "<SaveNames>item|qty|orderDate</SaveNames><RecordTypes>Text|Int|Date</RecordTypes>"
			+ "<RecordFormats>|#,###|yyyy-MM-dd</RecordFormats><ColWidths>120|60|90</ColWidths>"
			+ "<ColVisibles>1|1|1</ColVisibles><ColAlign>Left|Right|Center</ColAlign><SumRow></SumRow>";

	static final String ORDERS_ROWS = "\u0005Item\u007fQty\u007fOrder Date"
			+ "\u0005Apple\u007f1200\u007f2024-01-15\u0005Banana\u007f35\u007f20240116";

	/** Posts the packet as form field Data and returns the response, as down.jsp answers it. */
	static MockHttpServletResponse download(String packet) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/down.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", packet);
		MockHttpServletResponse res = new MockHttpServletResponse();
		IBSheetDown down = new IBSheetDown(req, res);
		down.downToBrowser();
		return res;
	}

	@Test
	public void xlsxDownloadHoldsHeaderAndRows() throws Exception {
		MockHttpServletResponse res = download(ORDERS_CONFIG + "<ExtendParam>USE_POI=true</ExtendParam>" + ORDERS_ROWS);

		assertNotNull(res.getCookie("fileDownloadToken"));
		assertEquals("1718000000000", res.getCookie("fileDownloadToken").getValue());
		Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()));
		Sheet sheet = wb.getSheet("Orders");
		DataFormatter f = new DataFormatter();
		assertEquals("Item", f.formatCellValue(sheet.getRow(0).getCell(0)));
		assertEquals("Order Date", f.formatCellValue(sheet.getRow(0).getCell(2)));
		assertEquals("Apple", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals(1200, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
		assertEquals("Banana", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals(35, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
		wb.close();
	}
}
