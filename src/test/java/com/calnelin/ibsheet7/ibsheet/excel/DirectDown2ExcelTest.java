package com.calnelin.ibsheet7.ibsheet.excel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

/**
 * Server-fed rows through DirectDown2Excel, as directdown2excel.jsp supplies them.
 */
public class DirectDown2ExcelTest {

	static final String R = "\u0005", C = "\u007f";
	static final String LAYOUT = "<FileName>direct.xlsx</FileName><downloadTokenValue>1</downloadTokenValue><SheetName>Direct</SheetName><HeaderRows>1</HeaderRows>"
			+ "<RecordTypes>Seq|Text|Int|Text</RecordTypes><RecordFormats>||#,###|PhoneNo</RecordFormats><SaveNames>seq|item|qty|phone</SaveNames>"
			+ R + "No" + C + "Item" + C + "Qty" + C + "Phone" + R;
	DataFormatter fmt = new DataFormatter();

	static Map<String, String> row(String item, String qty, String phone) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("item", item);
		m.put("qty", qty);
		m.put("phone", phone);
		return m;
	}

	Workbook download(MockHttpServletRequest req, String packet, DirectDown2ExcelCallbackInterface cb) throws Exception {
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", packet);
		MockHttpServletResponse res = new MockHttpServletResponse();
		DirectDown2Excel down = new DirectDown2Excel();
		down.setService(req, res);
		down.setPageEncoding("UTF-8");
		down.setData(down.getData());
		if (cb != null) down.EventRegistration(cb);
		Workbook wb = down.makeDirectExcel();
		ProtectXLSX.encryptXLSX(System.getProperty("java.io.tmpdir"), down.getWorkbookPassword(), wb, down.getOutputStream());
		down.close();
		return new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()));
	}

	String text(Sheet sheet, int row, int col) {
		return fmt.formatCellValue(sheet.getRow(row).getCell(col));
	}

	@Test
	public void rowsFromRequestAttributes() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/directdown2excel.jsp");
		req.setAttribute("SHEETDATA", Arrays.asList(row("Apple", "1200", "0212345678"), row("Pear", "5", "01012345678")));
		req.setAttribute("SHEETDATA1", Arrays.asList(row("Plum", "7", "")));
		Workbook wb = download(req, LAYOUT + "\u0003<downloadTokenValue>1</downloadTokenValue><SheetName>Second</SheetName><HeaderRows>1</HeaderRows>"
				+ "<RecordTypes>Text|Int</RecordTypes><SaveNames>item|qty</SaveNames>" + R + "Item" + C + "Qty" + R, null);
		Sheet sheet = wb.getSheet("Direct");
		assertEquals("Qty", text(sheet, 0, 2));
		assertEquals("1", text(sheet, 1, 0));
		assertEquals("1,200", text(sheet, 1, 2));
		assertEquals("02-1234-5678", text(sheet, 1, 3));
		assertEquals("2", text(sheet, 2, 0));
		assertEquals("010-1234-5678", text(sheet, 2, 3));
		assertEquals("Plum", text(wb.getSheet("Second"), 1, 0));
	}

	@Test
	public void rowsFromCallbackPages() throws Exception {
		Workbook wb = download(new MockHttpServletRequest("POST", "/ibsheet7/directdown2excel.jsp"), LAYOUT, new DirectDown2ExcelCallbackInterface() {
			public List<Map<String, String>> pageCallback(int pageNum) {
				if (pageNum > 3) return null;
				return Arrays.asList(row("P" + pageNum + "a", String.valueOf(pageNum), ""), row("P" + pageNum + "b", String.valueOf(pageNum * 10), ""));
			}
		});
		Sheet sheet = wb.getSheet("Direct");
		assertEquals("P1a", text(sheet, 1, 1));
		assertEquals("P2b", text(sheet, 4, 1));
		assertEquals("30", text(sheet, 6, 2));
		// Seq counts on over the pages (it started again at 0 on every page after the first)
		assertEquals("3", text(sheet, 3, 0));
		assertEquals("6", text(sheet, 6, 0));
	}
}
