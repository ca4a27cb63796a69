package com.calnelin.ibsheet7.ibsheet.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Uploaded csv/txt to grid rows through LoadText, created and called the way loadtext.jsp does.
 */
public class LoadTextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String GRID = "<HeaderRows>1</HeaderRows><MaxCols>3</MaxCols><HeaderText>Item|Qty|Day</HeaderText><SaveName>item|qty|day</SaveName>"
			+ "<RecordType>Text|Int|Date</RecordType><RecordFormat>||yyyy-MM-dd</RecordFormat><DatePattern>||YmdFormat</DatePattern><Append>0</Append>";

	/** Posts ColumnTag, then the file, and returns what loadtext.jsp prints. */
	String load(String columnTag, String fileName, byte[] file) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("--BND\r\nContent-Disposition: form-data; name=\"ColumnTag\"\r\n\r\n" + columnTag + "\r\n--BND\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
		b.write(file);
		b.write("\r\n--BND--\r\n".getBytes("UTF-8"));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/loadtext.jsp");
		req.setContentType("multipart/form-data; boundary=BND");
		req.setContent(b.toByteArray());
		LoadText text = new LoadText(req, new MockHttpServletResponse());
		text.setPageEncoding("utf-8");
		text.setLoadEncoding("UTF-8");
		text.setTempFolder(tmp.getRoot().getPath() + File.separator);
		text.setRemoveBom(true);
		return text.LoadText();
	}

	@Test
	public void csvColumnsFollowTheGridHeaderAndDatesItsPattern() throws Exception {
		String answer = load("<Deli>,</Deli><Mode>HeaderMatch</Mode>" + GRID, "orders.csv",
				"\uFEFFQty,Item,Day\r\n3,Apple,2024-01-05\r\n5,Pear,2024-01-06\r\n".getBytes("UTF-8"));

		assertEquals("<html><head><script>var targetWnd = null; if(opener!=null) {targetWnd = opener;} else {targetWnd = parent;} "
				+ "targetWnd.gJson='{data:[[{qty:\"3\",item:\"Apple\",day:\"20240105\"},{qty:\"5\",item:\"Pear\",day:\"20240106\"},]]}';"
				+ "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].DoSearchScript('gJson',{type:'TEXT', Append:'0'});</script></head></body></html>", answer);
		assertEquals(0, tmp.getRoot().list().length);

		// a column more in the file than in the grid, without MaxCols, was out of bounds
		answer = load("<Deli>,</Deli><Mode>HeaderMatch</Mode>" + GRID.replace("<MaxCols>3</MaxCols>", ""), "orders.csv",
				"Item,Qty,Day,Note\r\nApple,3,2024-01-05,x\r\n".getBytes("UTF-8"));
		assertTrue(answer, answer.contains("'{data:[[{item:\"Apple\",qty:\"3\",day:\"20240105\",},]]}'"));
	}

	@Test
	public void fixedWidthRowsGoByPostMessage() throws Exception {
		String answer = load("<Deli>ColLength</Deli><ColLength>6|3|8</ColLength><FillRight>1</FillRight><Mode>NoHeader</Mode>"
				+ "<SheetID>sheet1</SheetID><StatusCol>sStatus</StatusCol>" + GRID.replace("yyyy-MM-dd", "yyyyMMdd"), "orders.txt",
				"Apple 3  20240105\r\nPear  12 20240106\r\n".getBytes("UTF-8"));

		assertEquals("<html><head><script>window.parent.postMessage('IBSheetOnLoadExcel^sheet1^2^TEXT^Append=0\u0003{data:[["
				+ "{sStatus:\"I\",item:\"Apple\",qty:\"3\",day:\"20240105\"},{sStatus:\"I\",item:\"Pear\",qty:\"12\",day:\"20240106\"},]]}', '*'); "
				+ "</script></head></html>", answer);

		// a line shorter than the widths threw StringIndexOutOfBoundsException and broke the answer
		answer = load("<Deli>ColLength</Deli><ColLength>6|3|8</ColLength><FillRight>1</FillRight><Mode>NoHeader</Mode>"
				+ "<SheetID>sheet1</SheetID>" + GRID.replace("yyyy-MM-dd", "yyyyMMdd"), "orders.txt", "Apple 3  20240105\r\nPear  12\r\n".getBytes("UTF-8"));
		assertTrue(answer, answer.contains("^2^TEXT^Append=0\u0003{data:[[{item:\"Apple\",qty:\"3\",day:\"20240105\"},{item:\"Pear\",qty:\"12\",day:\"\"},]]}'"));
	}

	@Test
	public void tabDelimiterSentAsEscapeSplitsOnTabs() throws Exception {
		String answer = load("<Deli>\\t</Deli><Mode>HeaderMatch</Mode>" + GRID, "orders.txt", "Item\tQty\tDay\nApple\t3\t\n".getBytes("UTF-8"));

		assertTrue(answer, answer.contains("'{data:[[{item:\"Apple\",qty:\"3\",day:\"\"},]]}'"));
	}

	@Test
	public void crossDomainFormPostsTheFieldTheReaderReads() throws Exception {
		String answer = load("<CrossDomain>1</CrossDomain>" + GRID, "orders.txt", new byte[0]);

		assertTrue(answer, answer.startsWith("<form id=iform action='loadtext.jsp'"));
		assertTrue(answer, answer.contains("<textarea name='ColumnTag'>"));
	}
}
