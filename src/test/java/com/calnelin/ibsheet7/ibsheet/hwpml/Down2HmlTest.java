package com.calnelin.ibsheet7.ibsheet.hwpml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Grid packet to HWPML through Down2Hml, created and called the way down2hml.jsp does.
 */
public class Down2HmlTest {

	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
			+ "<rect x=\"10\" y=\"10\" width=\"80\" height=\"80\" fill=\"#3366cc\"/></svg>";

	static final String ORDERS = "<FileName>orders</FileName><SheetName>Orders</SheetName><TitleText>Orders</TitleText>"
			+ "<HeaderRows>1</HeaderRows><downloadTokenValue>1700000000002</downloadTokenValue>"
			+ "<ColWidths>60|40</ColWidths><ColAlign>Left|Right</ColAlign><RecordTypes>Text|Int</RecordTypes>";

	static final String ROWS = "\u0005Item\u007fQty\u0005Apple & <Pear>\u007f3\u0005Pear\u007f5\u0005";

	static final String STOCK = "<SheetName>Stock</SheetName><HeaderRows>1</HeaderRows>"
			+ "<downloadTokenValue>1700000000002</downloadTokenValue><RecordTypes>Text|Int</RecordTypes>"
			+ "\u0005Store\u007fCount\u0005North\u007f10\u0005South\u007f20\u0005";

	static Down2Hml create(String packet, MockHttpServletResponse res) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/down2hml.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", packet);
		Down2Hml hml = new Down2Hml(req, res);
		hml.setPageEncoding("UTF-8");
		return hml;
	}

	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String chars(Document doc) {
		StringBuilder sb = new StringBuilder();
		NodeList l = doc.getElementsByTagName("CHAR");
		for (int i = 0; i < l.getLength(); i++) {
			sb.append(l.item(i).getTextContent()).append('|');
		}
		return sb.toString();
	}

	/** Two sheets and an ExtendParam chart; cell text keeps "&" and "<" (was escaped twice). */
	@Test
	public void makeHMLGivesATablePerSheetAndTheChart() throws Exception {
		String svg = URLEncoder.encode(SVG, "UTF-8");
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Hml hml = create(ORDERS + "<ExtendParam>svg=" + svg + "</ExtendParam>" + ROWS + "\u0003" + STOCK, res);
		hml.makeHML();
		hml.down2File();

		assertEquals("attachment;filename=\"orders.hml\";", res.getHeader("Content-Disposition"));
		assertEquals("1700000000002", res.getCookie("fileDownloadToken").getValue());
		Document doc = parse(res.getContentAsByteArray());
		assertEquals("2.8", doc.getDocumentElement().getAttribute("Version"));
		assertEquals(2, doc.getElementsByTagName("TABLE").getLength());
		assertEquals("Orders|Item|Qty|Apple & <Pear>|3|Pear|5|Store|Count|North|10|South|20|", chars(doc));
		Element item = (Element) doc.getElementsByTagName("BINITEM").item(0);
		assertEquals("png", item.getAttribute("Format"));
		assertTrue(doc.getElementsByTagName("BINDATA").item(0).getTextContent().startsWith("iVBOR"));
	}

	/** makeHMLImage before makeHML reads the packet first (was a NullPointerException). */
	@Test
	public void makeHMLImageBeforeMakeHML() throws Exception {
		Down2Hml hml = create(ORDERS + ROWS, new MockHttpServletResponse());
		hml.makeHMLImage(URLEncoder.encode(SVG, "UTF-8"), "Chart", "");
		hml.makeHML();

		Document doc = parse(hml.down2String().getBytes("UTF-8"));
		assertEquals(1, doc.getElementsByTagName("PICTURE").getLength());
		assertEquals(1, doc.getElementsByTagName("TABLE").getLength());
		assertEquals("Chart|Orders|Item|Qty|Apple & <Pear>|3|Pear|5|", chars(doc));
	}

	/** Each title line is a line above the table (the second one became the header row, "\u0005" went into the XML). */
	@Test
	public void twoLineTitleStaysOutOfTheTable() throws Exception {
		Down2Hml hml = create(ORDERS.replace("<TitleText>Orders", "<TitleText>Line1\u0002Line2") + ROWS, new MockHttpServletResponse());
		hml.makeHML();

		Document doc = parse(hml.down2String().getBytes("UTF-8"));
		assertEquals("Line1|Line2|Item|Qty|Apple & <Pear>|3|Pear|5|", chars(doc));
		Element table = (Element) doc.getElementsByTagName("TABLE").item(0);
		assertEquals("ItemQty", table.getElementsByTagName("ROW").item(0).getTextContent());
	}
}
