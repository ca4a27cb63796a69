package com.calnelin.ibsheet7.ibsheet.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Grid packet (raw request body) to text through Down2Text, created and called the way down2text.jsp does.
 */
public class Down2TextTest {

	static final String ROWS = "\u0005Item\u007fQty\u0005Apple\u007f3\u0005사과\u007f12345\u0005";

	static MockHttpServletRequest post(String packet) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/down2text.jsp");
		req.setContentType("text/plain");
		req.setContent(packet.getBytes("UTF-8"));
		return req;
	}

	@Test
	public void delimitedSheetsWithUtf8Bom() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Text text = new Down2Text(post("\u0004<FileName>orders.csv</FileName><ColDelim>,</ColDelim><RecordTypes>Text|Int</RecordTypes>"
				+ "<downloadTokenValue>1700000000000</downloadTokenValue>" + ROWS + "\u0003<RecordTypes>Text</RecordTypes>\u0005Total\u0005"), res);
		text.setPageEncoding("UTF-8");
		text.setDownEncoding("UTF-8");
		text.setBomType(1);

		text.down2Text();

		assertEquals("application/octet-stream", res.getHeader("Content-Type"));
		assertEquals("attachment;filename=\"orders.csv\";", res.getHeader("Content-Disposition"));
		assertEquals("1700000000000", res.getCookie("fileDownloadToken").getValue());
		byte[] body = res.getContentAsByteArray();
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, new byte[] { body[0], body[1], body[2] });
		assertEquals("Item,Qty\r\nApple,3\r\n사과,12345\r\nTotal", new String(body, 3, body.length - 3, "UTF-8"));
	}

	@Test
	public void fixedWidthInTheDownloadEncoding() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Text text = new Down2Text(post("\u0004<FileName>orders</FileName><ColDelim>ColLength</ColDelim><ColLength>6|4</ColLength>"
				+ "<ColLength2Byte>1</ColLength2Byte><FillRight>1</FillRight><EmptyChar>_</EmptyChar><CutText>1</CutText>"
				+ "<RecordTypes>Text|Int</RecordTypes>" + ROWS), res);
		text.setPageEncoding("UTF-8");
		text.setDownEncoding("MS949");

		text.down2Text();

		assertEquals("attachment;filename=\"orders.txt\";", res.getHeader("Content-Disposition"));
		assertEquals("Item__Qty_\r\nApple_3___\r\n사과__1234", new String(res.getContentAsByteArray(), "MS949"));
		assertEquals(34, res.getContentAsByteArray().length); // 사과 in two bytes each
	}

	@Test
	public void textLineSeparatesTheRows() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Text text = new Down2Text(post("\u0004<FileName>orders.txt</FileName><RecordTypes>Text|Int</RecordTypes>" + ROWS), res);
		text.setPageEncoding("UTF-8");
		text.setDownEncoding("UTF-8");
		text.setTextLine("\n");

		text.down2Text();

		assertEquals("Item Qty\nApple 3\n사과 12345", new String(res.getContentAsByteArray(), "UTF-8"));
	}

	@Test(timeout = 20000)
	public void fullWidthPadThatDoesNotFitIsLeftOut() throws Exception {
		// padding overshot by one, cutting took the pad off again, and so on for ever
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Text text = new Down2Text(post("\u0004<FileName>orders</FileName><ColDelim>ColLength</ColDelim><ColLength>6|4</ColLength>"
				+ "<ColLength2Byte>1</ColLength2Byte><FillRight>1</FillRight><EmptyChar>\u3000</EmptyChar><CutText>1</CutText>"
				+ "<RecordTypes>Text|Int</RecordTypes>\u0005Item\u007fQty\u0005Pear\u007f3\u0005"), res);
		text.setPageEncoding("UTF-8");
		text.setDownEncoding("UTF-8");

		text.down2Text();

		assertEquals("Item\u3000Qty\r\nPear\u30003\u3000", new String(res.getContentAsByteArray(), "UTF-8"));
	}
}
