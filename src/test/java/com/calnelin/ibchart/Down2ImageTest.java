/*
 * Tests Down2Image by building the chart form POST (svg, filename, width, type) and reading back
 * what it writes for each output type. `down` runs a download into a mock response, checks the
 * attachment name and returns the body. `landscapeFlag` parses HML output as XML and reads the
 * `Landscape` attribute of its first PAGEDEF element. Saved files go to a per-test temporary
 * folder and are read back from disk.
 */
package com.calnelin.ibchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

/**
 * Chart SVG to image through Down2Image, called the way chart.jsp and server code call it.
 */
public class Down2ImageTest {

	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
			+ "<rect x=\"10\" y=\"40\" width=\"30\" height=\"50\" fill=\"#3366cc\"/>"
			+ "<rect x=\"60\" y=\"20\" width=\"30\" height=\"70\" fill=\"#dc3912\"/>"
			+ "<text x=\"100\" y=\"15\">Sales 2024</text></svg>";

	/**
	 * The first four bytes of the standard PNG file signature, compared against the start of the
	 * picture stored in the xlsx.
	 */
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every request carries the same SVG and filename "sales", so only type and width change the
	 * output.
	 */
	static MockHttpServletRequest post(String type, String width) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibsheet/chart.jsp");
		req.setContentType("application/x-www-form-urlencoded");
		req.setParameter("svg", SVG);
		req.setParameter("filename", "sales");
		req.setParameter("width", width);
		req.setParameter("type", type);
		return req;
	}

	/** The body chart.jsp sends back; checks the download name. */
	static byte[] down(String type, String width, String fileName, boolean landscape) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Image image = new Down2Image(post(type, width), res);
		image.setPageEncoding("UTF-8");
		image.setLandscape(landscape);
		image.down2Image();
		// The download name is the filename parameter plus an extension chosen by type; jpeg gives
		// "sales.jpg", not "sales.jpeg".
		assertEquals("attachment;filename=\"" + fileName + "\";", res.getHeader("Content-Disposition"));
		return res.getContentAsByteArray();
	}

	static String landscapeFlag(byte[] hml) throws Exception {
		Element pageDef = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(hml)).getElementsByTagName("PAGEDEF").item(0);
		return pageDef.getAttribute("Landscape");
	}

	@Test
	public void eachTypeGivesItsFile() throws Exception {
		// The SVG is 200 by 100, so a requested width of 400 keeps the 2:1 ratio and gives a
		// height of 200.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(down("png", "400", "sales.png", true)));
		assertEquals(400, png.getWidth());
		assertEquals(200, png.getHeight());
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(down("jpeg", "300", "sales.jpg", true))).getWidth());
		// a width below 10 px is raised to 10
		assertEquals(10, ImageIO.read(new ByteArrayInputStream(down("png", "3", "sales.png", true))).getWidth());
		assertTrue(new String(down("pdf", "400", "sales.pdf", true), "ISO-8859-1").startsWith("%PDF-"));
		// For type svg the body is the posted SVG text itself, compared byte for byte as UTF-8.
		assertEquals(SVG, new String(down("svg", "400", "sales.svg", true), "UTF-8"));
		assertEquals("1", landscapeFlag(down("hml", "400", "sales.hml", true)));

		// For xlsx the chart is embedded as a picture, so the first picture's type, signature and
		// width are checked instead of the sheet cells.
		XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(down("xlsx", "400", "sales.xlsx", true)));
		XSSFPictureData pic = wb.getAllPictures().get(0);
		// the chart is a PNG and is stored as one
		assertEquals(Workbook.PICTURE_TYPE_PNG, pic.getPictureType());
		assertArrayEquals(PNG, Arrays.copyOf(pic.getData(), 4));
		assertEquals(400, ImageIO.read(new ByteArrayInputStream(pic.getData())).getWidth());
		wb.close();
	}

	@Test
	public void saveImageWritesTheFileAndOrientationFollowsSetLandscape() throws Exception {
		// The separator is appended because file names are concatenated straight onto this path.
		String dir = tmp.getRoot().getPath() + File.separator;
		// No setLandscape call here, so the saved HML below shows the default orientation.
		new Down2Image(post("png", "250"), new MockHttpServletResponse()).saveImage(dir);
		assertEquals(250, ImageIO.read(new File(dir + "sales.png")).getWidth());

		// orientation comes from setLandscape (landscape by default), for download and saved file alike
		new Down2Image(post("hml", "250"), new MockHttpServletResponse()).saveImage(dir);
		assertEquals("1", landscapeFlag(Files.readAllBytes(new File(dir + "sales.hml").toPath())));
		// Passing false to setLandscape turns the PAGEDEF flag from "1" to "0".
		assertEquals("0", landscapeFlag(down("hml", "250", "sales.hml", false)));
	}
}
