package com.calnelin.ibsheet7.ibsheet.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * XHTML to PDF through Down2Pdf (as down2pdf.jsp calls it) and Down2Pdf4Net (command line).
 */
public class Down2PdfTest {

	static final String XHTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><style type=\"text/css\">@page { size: landscape; }</style></head>"
			+ "<body><h1>Orders &amp; Stock</h1><table><tr><th>Item</th><th>Qty</th></tr>"
			+ "<tr><td>Apple</td><td>3</td></tr><tr><td>Pear</td><td>5</td></tr></table></body></html>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Posts settings, U+0005 and the XHTML (plus the one character Down2Pdf drops) as field Data. */
	static MockHttpServletResponse post(String settings, boolean useDTD) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/down2pdf.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("Data", settings + "\u0005" + XHTML + "\u0005");
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Pdf pdf = new Down2Pdf(req, res);
		pdf.setPageEncoding("UTF-8");
		if (useDTD) {
			pdf.down2pdf();
		} else {
			pdf.down2pdf_noneDTD();
		}
		return res;
	}

	static String text(PdfReader reader) throws Exception {
		return new PdfTextExtractor(reader).getTextFromPage(1);
	}

	@Test
	public void down2pdfGivesThePageTextInPortrait() throws Exception {
		MockHttpServletResponse res = post("<FileName>orders</FileName><DPI>1920</DPI><PageSize>A4</PageSize>"
				+ "<DocOrientation>portrait</DocOrientation><downloadTokenValue>1700000000000</downloadTokenValue>", true);

		assertEquals("attachment;filename=\"orders.pdf\";", res.getHeader("Content-Disposition"));
		assertEquals("1700000000000", res.getCookie("fileDownloadToken").getValue());
		PdfReader reader = new PdfReader(res.getContentAsByteArray());
		String text = text(reader);
		assertTrue(text, text.contains("Orders & Stock") && text.contains("Apple") && text.contains("Pear"));
		Rectangle page = reader.getPageSize(1);
		assertTrue("portrait", page.getWidth() < page.getHeight());
	}

	/** Without DPI and FileName the parser gives "": the defaults apply (was an empty response). */
	@Test
	public void noneDTDWithoutDpiOrFileNameUsesTheDefaults() throws Exception {
		MockHttpServletResponse res = post("<downloadTokenValue>1</downloadTokenValue>", false);

		assertEquals("attachment;filename=\"IBSheet.pdf\";", res.getHeader("Content-Disposition"));
		PdfReader reader = new PdfReader(res.getContentAsByteArray());
		assertTrue(text(reader).contains("Pear"));
		Rectangle page = reader.getPageSize(1);
		assertTrue("landscape", page.getWidth() > page.getHeight());
	}

	/** The dpi argument is optional (was ArrayIndexOutOfBoundsException). */
	@Test
	public void down2Pdf4NetWithoutDpi() throws Exception {
		File in = tmp.newFile("in.html");
		FileOutputStream out = new FileOutputStream(in);
		out.write(XHTML.getBytes("UTF-8"));
		out.close();
		File pdf = new File(tmp.getRoot(), "out.pdf");

		Down2Pdf4Net.main(new String[] { in.getPath(), pdf.getPath(), tmp.getRoot().getPath() + "/" });

		assertTrue(text(new PdfReader(pdf.getPath())).contains("Apple"));
	}
}
