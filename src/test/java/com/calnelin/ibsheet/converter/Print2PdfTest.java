package com.calnelin.ibsheet.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Grid print page to PDF through Print2Pdf, called the way print2pdf.jsp and server code call it.
 */
public class Print2PdfTest {

	static final String XHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><style type=\"text/css\">"
			+ "@page { size: landscape; margin: 1cm; }</style></head><body><h1>Order report</h1>"
			+ "<table><tr><td>Item</td><td>Qty</td></tr><tr><td>Apple</td><td>1200</td></tr>"
			+ "<tr><td>Banana</td><td>35</td></tr></table></body></html>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Field Data: settings, U+0005, the XHTML and one last character that Print2Pdf drops. */
	static MockHttpServletRequest post(String settings) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/print2pdf.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", settings + "\u0005" + XHTML + "X");
		return req;
	}

	static String text(PdfReader pdf) throws Exception {
		return new PdfTextExtractor(pdf).getTextFromPage(1);
	}

	@Test
	public void printGivesThePageTextAsPdf() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Print2Pdf pdf = new Print2Pdf(post("<FileName>orders</FileName><downloadTokenValue>1718000000000</downloadTokenValue>"
				+ "<PageSize>A4</PageSize><DocOrientation>portrait</DocOrientation>"), res);
		pdf.setPageEncoding("UTF-8");
		pdf.print();
		pdf.close();

		assertEquals("attachment;filename=\"orders.pdf\";", res.getHeader("Content-Disposition"));
		assertEquals("1718000000000", res.getCookie("fileDownloadToken").getValue());
		PdfReader reader = new PdfReader(res.getContentAsByteArray());
		String text = text(reader);
		assertTrue(text, text.contains("Order report") && text.contains("Apple") && text.contains("Banana"));
		Rectangle page = reader.getPageSizeWithRotation(1);
		assertEquals(595, page.getWidth(), 1);		// A4 portrait
		assertEquals(842, page.getHeight(), 1);
	}

	@Test
	public void saveToWritesPdfOrHtml() throws Exception {
		String dir = tmp.getRoot().getPath();

		// a posted DPI does not hide the posted PageSize; landscape by default
		Print2Pdf pdf = new Print2Pdf(post("<FileName>a3.pdf</FileName><DPI>960</DPI><PageSize>A3</PageSize>"), null);
		pdf.setPageEncoding("UTF-8");
		pdf.saveTo(dir);
		PdfReader reader = new PdfReader(new File(dir, "a3.pdf").getPath());
		assertTrue(text(reader).contains("Banana"));
		assertEquals(1191, reader.getPageSizeWithRotation(1).getWidth(), 1);
		assertEquals(842, reader.getPageSizeWithRotation(1).getHeight(), 1);

		// the XHTML checked by the JDK parser instead of the DTD path
		pdf = new Print2Pdf(post("<FileName>checked.pdf</FileName>"), null);
		pdf.setPageEncoding("UTF-8");
		pdf.setUseDTD(false);
		pdf.saveTo(dir);
		assertTrue(text(new PdfReader(new File(dir, "checked.pdf").getPath())).contains("Order report"));

		// an .html name gives the page itself, without the last character
		pdf = new Print2Pdf(post("<FileName>orders.html</FileName>"), null);
		pdf.saveTo(dir);
		assertEquals(XHTML, new String(Files.readAllBytes(new File(dir, "orders.html").toPath()), "EUC-KR"));
	}
}
