/*
 * Drives chart SVG export two ways. post builds a multipart request by hand, sets the encoding and
 * output folder on a Down2Image, and calls down2Image; the tests then check the response headers,
 * the PNG width, and the hml XML. The last test writes the SVG to a file and runs
 * Down2Image4Net.main, which produces an xls with one picture.
 */
package com.calnelin.ibsheet7.ibchart.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Chart SVG to files through Down2Image (as chart.jsp calls it) and Down2Image4Net (command line).
 */
public class Down2ImageTest {

	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
			+ "<rect x=\"10\" y=\"10\" width=\"80\" height=\"80\" fill=\"#3366cc\"/></svg>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Posts the multipart fields svg, filename, width and type the way the chart does. */
	MockHttpServletResponse post(String type, String encoding) throws Exception {
		// Each part is a boundary line, a Content-Disposition header, a blank line, the value and
		// CRLF, and the body ends with --BND--. The boundary must match the one declared in the
		// Content-Type below.
		StringBuilder body = new StringBuilder();
		String[][] fields = { { "svg", SVG }, { "filename", "sales" }, { "width", "400" }, { "type", type } };
		for (String[] f : fields) {
			body.append("--BND\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n")
					.append(f[1]).append("\r\n");
		}
		body.append("--BND--\r\n");
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet7/chart.jsp") {
			@Override
			public void setCharacterEncoding(String enc) {
				// the mock would append it to the Content-Type header (and so to cos's boundary); a container does not
			}
		};
		req.setContentType("multipart/form-data; boundary=BND");
		// The body is always UTF-8, whatever page encoding the test passes in.
		req.setContent(body.toString().getBytes("UTF-8"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Image image = new Down2Image(req, res);
		image.setPageEncoding(encoding);
		// Sends any file that Down2Image writes into the temporary folder, so the PNG test can
		// check that nothing is left behind.
		image.setPath(tmp.getRoot().getPath());
		image.down2Image();
		return res;
	}

	@Test
	public void pngOfTheRequestedWidth() throws Exception {
		MockHttpServletResponse res = post("image/png", "UTF-8");

		assertEquals("attachment;filename=sales.png;", res.getHeader("Content-Disposition"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(res.getContentAsByteArray()));
		// The SVG is 200 wide and the width field asks for 400, so the image is scaled to the
		// requested width; the height is not checked.
		assertEquals(400, img.getWidth());
		assertEquals(0, tmp.getRoot().list().length);
	}

	/** The saved hml is written in its declared encoding (was UTF-8 bytes under EUC-KR), its image as png. */
	@Test
	public void hmlInThePageEncoding() throws Exception {
		MockHttpServletResponse res = post("hml", "EUC-KR");

		assertEquals("attachment;filename=sales.hml;", res.getHeader("Content-Disposition"));
		// The parser decodes the bytes using the encoding in the XML declaration, so the date
		// check below passes only when the bytes match that declaration.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(res.getContentAsByteArray()));
		assertEquals("EUC-KR", doc.getXmlEncoding());
		String date = doc.getElementsByTagName("DATE").item(0).getTextContent(); // Korean date, e.g. "2024년 1월 15일 월요일"
		assertTrue(date, date.contains("\ub144"));
		assertEquals("png", ((Element) doc.getElementsByTagName("BINITEM").item(0)).getAttribute("Format"));
	}

	@Test
	public void down2Image4NetXls() throws Exception {
		File svg = tmp.newFile("chart.svg");
		FileOutputStream out = new FileOutputStream(svg);
		out.write(SVG.getBytes("UTF-8"));
		out.close();
		// Only a path is made here; main creates the xls.
		File xls = new File(tmp.getRoot(), "chart.xls");

		// The arguments are the SVG path, the output path, the width and the content type, in that
		// order.
		Down2Image4Net.main(new String[] { svg.getPath(), xls.getPath(), "300", "application/xls" });

		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls));
		assertEquals(1, wb.getAllPictures().size());
		// The side file, named as the output path plus an underscore, must be gone once main
		// returns.
		assertFalse("the jpeg is deleted", new File(xls.getPath() + "_").exists());
		wb.close();
	}
}
