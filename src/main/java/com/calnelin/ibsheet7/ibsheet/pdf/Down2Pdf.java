/*
 * Turns XHTML posted in a request into a PDF download streamed back in the response. The caller
 * builds one instance per request, optionally calls the setters, then calls down2pdf or
 * down2pdf_noneDTD. Each of these runs parseData and then convert. parseData splits a header of
 * properties from the XHTML body, and header values for DPI, page size and orientation override
 * earlier setter values. It also sets the download headers and a token cookie. convert registers
 * fonts, picks a parsing path, sets the DPI from calcPageSize, and renders the PDF with Flying
 * Saucer and iText directly into the response stream.
 */
package com.calnelin.ibsheet7.ibsheet.pdf;

import com.calnelin.ibsheet7.util.Common;
import com.lowagie.text.DocumentException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.FSEntityResolver;

/**
 * <p>
 * Servlet implementation class Down2Pdf
 * </p>
 * 
 */
public class Down2Pdf extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private HttpServletRequest request_ = null;
	private HttpServletResponse response_ = null;
	/**
	 * Holds the request data with its final character removed; it is filled by parseData.
	 */
	private String data_ = "";
	private String ttfFolder_ = "";
	private String pageEncoding_ = "euc-kr";
	/**
	 * The rendering DPI used when no page size applies.
	 */
	private Integer dpi_ = 1920;
	private String pageSize;
	private boolean isLandscape = true;
	private Common common = new Common();

	/* timers */
	long t1 = 0, t2 = 0, t3 = 0, t4 = 0;
	/**
	 * A random UUID with the dashes stripped, leaving 32 hex characters per instance.
	 */
	private String uid = UUID.randomUUID().toString().replace("-", "");

	/**
	 * returns the unique identifier of this instance
	 * 
	 * @return
	 */
	public String getUID() {
		return this.uid;
	}

	/**
	 * Set once, at construction; getUpTime measures from this value.
	 */
	private long initTime = (new Date()).getTime();

	/**
	 * returns the time elapsed since this instance was created
	 * 
	 * @return
	 */
	public long getUpTime() {
		long currentTime = (new Date()).getTime();
		return currentTime - this.initTime;
	}

	/**
	 * Constructor for Down2Pdf.
	 * 
	 * @param request 
	 *            request of HttpServletRequest
	 * @param response 
	 *            response of HttpServletResponse
	 */
	public Down2Pdf(HttpServletRequest request, HttpServletResponse response) {
		// Only t1 is assigned in the shown code: it records the construction time in milliseconds.
		this.t1 = System.currentTimeMillis();

		this.request_ = request;
		this.response_ = response;
	}

	/**
	 * sets encoding of page
	 * 
	 * @param encoding 
	 *            encoding for page. default : euc-kr
	 */
	public void setPageEncoding(String encoding) {
		this.pageEncoding_ = encoding;
	}

	/**
	 * font path of TTF
	 * 
	 * @param path 
	 *            font file path
	 */
	public void setFontFolder(String path) {
		// Appends "/" unless the path already ends with either separator, so "C:\fonts" becomes
		// "C:\fonts/". An empty path throws, because substring is called with index -1.
		if (!"\\".equals(path.substring(path.length() - 1))
				&& !"/".equals(path.substring(path.length() - 1))) {
			path = path + "/";
		}

		this.ttfFolder_ = path;
	}

	/**
	 * DPI
	 * 
	 * @param dpi 
	 *            DPI(Dots Per Inch).
	 */
	public void setDPI(Integer dpi) {
		this.dpi_ = dpi;
	}

	/**
	 * sets the sizes such as A0, A1, B0, B1, ...
	 * 
	 * @param pageSize 
	 *            size of page
	 */
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * sets the page orientation
	 * 
	 * @param isLandscape 
	 *            landscape(true), portrait(false). default : landscape
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	/**
	 * Reads the "Data" parameter through Common using the page encoding. The text before the first
	 * \005 is the property header and the rest is returned as XHTML. A missing delimiter makes
	 * substring throw, which the caller wraps in an IOException.
	 */
	private String parseData() throws Exception {
		String data = common.getData(this.request_, this.pageEncoding_, "Data");
		// Drops exactly one trailing character: "info\005<html/>X" becomes "info\005<html/>".
		this.data_ = data.substring(0, data.length() - 1);

		int delimPos = this.data_.indexOf("\005");

		String info = this.data_.substring(0, delimPos);
		data = this.data_.substring(delimPos + 1);

		String downFileName = common.getPropValue(info, "FileName");
		String dpi = common.getPropValue(info, "DPI");
		String downloadTokenValue = common.getPropValue(info,
				"downloadTokenValue");
		String pageSize = common.getPropValue(info, "PageSize");

		String docOrientation = common.getPropValue(info, "DocOrientation");
		// The match ignores case. Any value other than landscape or portrait leaves the current
		// orientation as it is.
		if (docOrientation != null) {
			if ("landscape".equals(docOrientation.toLowerCase())) {
				this.isLandscape = true;
			} else if ("portrait".equals(docOrientation.toLowerCase())) {
				this.isLandscape = false;
			}
		}

		/* the parser gives "" for a missing key */
		if (dpi != null && !"".equals(dpi)) {
			// A non-numeric DPI value throws NumberFormatException and aborts the download.
			setDPI(Integer.parseInt(dpi));
		}
		if ((pageSize != null) && (!"".equals(pageSize))) {
			setPageSize(pageSize);
		}

		if (downFileName == null || "".equals(downFileName)) {
			downFileName = "IBSheet.pdf";
		}
		// The check is case-sensitive: "report" becomes "report.pdf", and "report.PDF" becomes
		// "report.PDF.pdf".
		if (downFileName.indexOf(".pdf") == -1) {
			downFileName = downFileName + ".pdf";
		}

		String browserName = common.getBrowser(this.request_);
		// Common chooses the file-name encoding for the detected browser; the result is put in
		// Content-Disposition.
		String encodingFileName = common.getEncodedFilename(downFileName,
				browserName);

		// Only for this one browser name does the content type carry an explicit UTF-8 charset.
		if ("Opera".equals(browserName)) {
			this.response_.setHeader("Content-Type",
					"application/octet-stream;charset=UTF-8");
		} else {
			this.response_.setHeader("Content-Type",
					"application/octet-stream");
		}

		this.response_.setHeader("Content-Disposition", "attachment;filename=\""
				+ encodingFileName + "\";");
		this.response_.setHeader("Content-Description", "IBSheet Generated Data");

		// The cookie echoes the header's token value under path "/", so it is visible to every
		// page on the site.
		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
		cookie.setPath("/");
		this.response_.addCookie(cookie);

		return data;
	}

	/**
	 * creates and writes XHTML of data in request object of Server, and then downloads it as PDF
	 * 
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void down2pdf() throws IOException, DocumentException {
		// parseData must run before convert writes any bytes: its headers and cookie can only be
		// added while the response is still uncommitted.
		try {
			ServletOutputStream output = this.response_.getOutputStream();

			convert(parseData(), output, true);
			output.flush();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Both the RuntimeException from convert and any parseData failure reach the caller as
			// an IOException.
			throw new IOException(e);
		}
	}

	/**
	 * parses the data in request object as XML without validation, and then
	 * downloads it as PDF
	 * 
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void down2pdf_noneDTD() throws IOException, DocumentException {
		// Identical to down2pdf except that the XHTML is parsed by a non-validating DOM builder
		// instead of by the renderer.
		try {
			ServletOutputStream output = this.response_.getOutputStream();

			convert(parseData(), output, false);
			output.flush();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Fonts are registered first, then the document is loaded, then the DPI is set, and only then
	 * is the layout done. The DPI must be in place before layout() computes page geometry.
	 */
	private void convert(String input, OutputStream os, boolean useDTD) {
		try {
			ITextRenderer renderer = new ITextRenderer();

			ITextFontResolver resolver = renderer.getFontResolver();
			// Each of three fixed TTF names is registered only if that file exists in the font
			// folder. Each is registered with Identity-H encoding and not embedded (third argument
			// false).
			File font = new File(this.ttfFolder_ + "malgun" + ".ttf");
			if (font.exists()) {
				resolver.addFont(this.ttfFolder_ + "malgun" + ".ttf", "Identity-H", false);
			}

			font = new File(this.ttfFolder_ + "gulim" + ".ttf");
			if (font.exists()) {
				resolver.addFont(this.ttfFolder_ + "gulim" + ".ttf", "Identity-H", false);
			}

			font = new File(this.ttfFolder_ + "gungsuh" + ".ttf");
			if (font.exists()) {
				resolver.addFont(this.ttfFolder_ + "gungsuh" + ".ttf", "Identity-H", false);
			}

			if (!this.isLandscape) {
				// Only the exact text "size: landscape;" is rewritten; any other spacing or casing
				// passes through unchanged.
				input = input.replace("size: landscape;", "size: portrait;");
			}

			if (useDTD) {
				renderer.setDocumentFromString(input);
			} else {
				DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

				fac.setNamespaceAware(false);
				fac.setValidating(false);
				/* request data must not pull in external entities; DTDs come only from the bundled catalog */
				fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fac.setXIncludeAware(false);
				DocumentBuilder builder = fac.newDocumentBuilder();
				// Unknown DTDs resolve to empty input through localEntityResolver, so parsing
				// never fetches a remote system ID.
				builder.setEntityResolver(localEntityResolver());

				// The string is turned into bytes with the page encoding, so an XML declaration
				// naming a different encoding would misread non-ASCII text.
				Document doc = builder.parse(new ByteArrayInputStream(input
						.getBytes(this.pageEncoding_)));
				renderer.setDocument(doc, null);
			}

			SharedContext sc = renderer.getSharedContext();
			sc.setDPI(calcPageSize());

			renderer.layout();
			renderer.createPDF(os);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is wrapped as unchecked so it can leave convert, which declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks the entity up in Flying Saucer's bundled catalog first. Anything the catalog doesn't
	 * know gets an empty source instead of a network or disk fetch.
	 */
	private EntityResolver localEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				InputSource source = FSEntityResolver.instance().resolveEntity(publicId, systemId);
				return source != null ? source : new InputSource(new StringReader(""));
			}
		};
	}

	/**
	 * A blank page size returns dpi_ unchanged. A recognised A0–A6 or B0–B6 name, matched
	 * case-insensitively, replaces it with a fixed value. Any other name also keeps dpi_.
	 */
	private int calcPageSize() {
		/* default is A4(ISO 216) */
		int dpi = this.dpi_;

		if ((this.pageSize == null) || ("".equals(this.pageSize))) {
			return dpi;
		}

		// For example, a page size of "b5" gives 1610 even after setDPI(3000), because the mapped
		// value takes precedence.
		if ("A0".equalsIgnoreCase(this.pageSize)) {
			dpi = 7688;
		} else if ("A1".equalsIgnoreCase(this.pageSize)) {
			dpi = 5430;
		} else if ("A2".equalsIgnoreCase(this.pageSize)) {
			dpi = 3840;
		} else if ("A3".equalsIgnoreCase(this.pageSize)) {
			dpi = 2715;
		} else if ("A4".equalsIgnoreCase(this.pageSize)) {
			dpi = 1920;
		} else if ("A5".equalsIgnoreCase(this.pageSize)) {
			dpi = 1355;
		} else if ("A6".equalsIgnoreCase(this.pageSize)) {
			dpi = 960;
		} else if ("B0".equalsIgnoreCase(this.pageSize)) {
			dpi = 9142;
		} else if ("B1".equalsIgnoreCase(this.pageSize)) {
			dpi = 6465;
		} else if ("B2".equalsIgnoreCase(this.pageSize)) {
			dpi = 4570;
		} else if ("B3".equalsIgnoreCase(this.pageSize)) {
			dpi = 3233;
		} else if ("B4".equalsIgnoreCase(this.pageSize)) {
			dpi = 2282;
		} else if ("B5".equalsIgnoreCase(this.pageSize)) {
			dpi = 1610;
		} else if ("B6".equalsIgnoreCase(this.pageSize)) {
			dpi = 1138;
		}

		return dpi;
	}
}
