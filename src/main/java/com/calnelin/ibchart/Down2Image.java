/*
 * Turns chart data posted in the request into a file of the requested type, either streamed to the
 * servlet response as an attachment or saved to disk. makeImage reads the svg, filename, width and
 * type parameters, rewrites type to a MIME-style value and appends the matching extension. For
 * PNG, JPEG and Excel output only, it also rasterizes the SVG into an ImageHelper. The private
 * down2Image calls makeImage itself, then encodes the result into the given stream and closes it.
 */
package com.calnelin.ibchart;

import com.calnelin.ibsheet.excel.xlsx.IBSheet;
import com.calnelin.ibsheet.excel.xlsx.IBWorkbook;
import com.calnelin.ibsheet.hwpml.HMLDocument;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;

public class Down2Image {

	private HttpServletRequest req;
	private HttpServletResponse res;
	private boolean isUTF8 = true;
	/**
	 * Used to read the request parameters and for HML output; stays empty unless setPageEncoding
	 * is called first.
	 */
	private String encoding = "";
	private String destFileName = "";
	private String imageType = "";
	private String svg = "";
	private String fileName = "";
	/**
	 * Keeps its previous value when the width parameter is missing or not a number.
	 */
	private Float imageWidth = 0.0f;
	private ImageHelper imgHelper;
	private boolean isLandscape = true;

	public Down2Image(HttpServletRequest request, HttpServletResponse response) {
		req = request;
		res = response;
	}

	public void setPageEncoding(String p_encoding) {
		this.encoding = p_encoding;
		// The match ignores case, so "UTF-8" and "utf-8" both count; a null argument throws
		// NullPointerException.
		if(p_encoding.toLowerCase().equals("utf-8")) isUTF8 = true;
		else isUTF8 = false;
	}

	public String getPageEncoding() {
		return this.encoding;
	}

	private void down2Image(OutputStream out, boolean isResponse) throws Exception
	{
		BufferedImage img = null;
		if(makeImage()) {
			if(imgHelper != null) {
				img = imgHelper.getImg();
				// Caps raster width at 8000 pixels: a 10000-wide image gets scale 0.8 and becomes
				// 8000 wide. Only raster types have an imgHelper.
				if(img.getWidth() > 8000) {
					float scale = 8000f / img.getWidth();
					img = ImageHelper.resize(img, scale);
				}
			}
			if(isResponse) {
				// Clears any buffered output and headers before the attachment headers are set.
				res.reset();
				// set content type
				String browserName = CommonUtil.getBrowser(req);				
				destFileName = CommonUtil.getEncodedFilename(req, fileName);

				if ("Opera".equals(browserName)) {
					res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
				} else {
					res.setHeader("Content-Type", "application/octet-stream");
				}

				res.setHeader("Content-Disposition", "attachment;filename=\""
						+ destFileName + "\";");
				res.setHeader("Content-Description", "JSP Generated Data");
			}

			// makeImage has already rewritten imageType to values such as "image/jpeg" or
			// "application/xls". These still contain the tested substrings, so the same branch is
			// chosen in both methods.
			if(imageType.toLowerCase().indexOf("jpg") > -1 || imageType.toLowerCase().indexOf("jpeg") > -1) {
				img = ImageHelper.getJpeg(img);
				ImageIO.write(img, "jpg", out);
			}
			else if(imageType.toLowerCase().indexOf("pdf") > -1){
				// PDF is transcoded from the SVG text itself rather than from the raster image,
				// with external resources disallowed.
				TranscoderInput input = new TranscoderInput(new StringReader(svg));
				TranscoderOutput output = null;
				output = new TranscoderOutput(out);
				PDFTranscoder transcoder = new PDFTranscoder();
				transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
				transcoder.transcode(input, output);
			}
			else if(imageType.toLowerCase().indexOf("xls") > -1 || imageType.toLowerCase().indexOf("excel") > -1){
				boolean usePoi = true;
				try {
					// Probes for POI at runtime. A missing class or a linkage Error switches to
					// the IBWorkbook writer; both writers place the rasterized bytes at position
					// 1,1.
					Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
				} catch(java.lang.ClassNotFoundException e) {
					// POI jar file is not included.
					usePoi = false;
				} catch(java.lang.Error error) {
					// not supported POI version.
					usePoi = false;
				}
				if(usePoi) {
					DownExcelPOI.down(out, this.imgHelper.getBytes());
				} else {
					//IBExcel for NoPOI
 					IBWorkbook wb = new IBWorkbook();
 					IBSheet s = wb.createSheet();
 					s.addImage(this.imgHelper.getBytes(), 1, 1);
					wb.saveTo(out);
					wb.close();
					
				}
			}
			else if(imageType.toLowerCase().indexOf("svg") > -1 ){
				// SVG is always written as UTF-8, whatever the page encoding.
				out.write(svg.getBytes("UTF-8"));
			}
			else if(imageType.toLowerCase().indexOf("hml") > -1){
				HMLDocument helper = new HMLDocument(encoding, isLandscape);
				helper.makeHml();
				helper.addLine("");
				helper.addSvgImage(this.svg, 1.0);
				helper.addLine("");
				helper.toStream(out);
			}
			else {
				ImageIO.write(img, "png", out);
			}
			// The stream is closed here, and failures while closing are ignored.
			try {
				out.flush();
				out.close();
			} catch(Exception e1) {

			}
		}
	}

	public void down2Image() throws Exception {
		down2Image(res.getOutputStream(), true);
	}

	/**
	 * path is prepended as is, so it needs a trailing separator, and only the last part of the
	 * filename is kept: with path "/tmp/" and filename "a/chart.png" the file is /tmp/chart.png.
	 * Calling makeImage first ensures fileName has its extension before the stream is opened.
	 */
	public void saveImage(String path) throws Exception {
		if(this.fileName == null || "".equals(this.fileName)) {
			makeImage();
		}
		down2Image(new FileOutputStream(path+new File(this.fileName).getName()), false);
	}

	private Map<String, String> dataMap = null;

	private boolean makeImage() throws Exception {
		
		if(dataMap == null) {
			dataMap = CommonUtil.getRequestMap(req, encoding);
		}
		if(dataMap != null) {
			svg = dataMap.get("svg");
			svg = CommonUtil.replace(svg, "undefined", "100");
			fileName = dataMap.get("filename");
			try {
				// The parsed width is clamped to 10..8000, so "12000" becomes 8000 and "5" becomes
				// 10.
				imageWidth = new Float( dataMap.get("width") );
				if(imageWidth > 8000) {
					imageWidth = 8000f;
				} else if(imageWidth < 10) {
					imageWidth = 10f;
				}
			} catch(Exception e1){

			}

			// type and filename must be present, since toLowerCase on a missing value throws. Any
			// type matching none of the branches, including an empty one, falls back to PNG.
			imageType = dataMap.get("type");
			boolean createImg = false;
			if(imageType.toLowerCase().indexOf("jpg") > -1 || imageType.toLowerCase().indexOf("jpeg") > -1) {
				imageType = "image/jpeg";
				if( !fileName.toLowerCase().endsWith(".jpeg") && !fileName.toLowerCase().endsWith(".jpg")) {
					fileName = fileName+".jpg";
				}

				createImg = true;
			}
			else if(imageType.toLowerCase().indexOf("pdf") > -1){
				imageType = "application/pdf";
				if( !fileName.toLowerCase().endsWith(".pdf")) {
					fileName = fileName+".pdf";
				}

				createImg = false;
			}
			else if(imageType.toLowerCase().indexOf("xls") > -1 || imageType.toLowerCase().indexOf("excel") > -1){
				imageType = "application/xls";
				if( !fileName.toLowerCase().endsWith(".xlsx") && !fileName.toLowerCase().endsWith(".xlsx")) {
					fileName = fileName+".xlsx";
				}

				createImg = true;
			} else if(imageType.toLowerCase().indexOf("svg") > -1 ){
				imageType = "image/svg";
				if( !fileName.toLowerCase().endsWith(".svg")) {
					fileName = fileName+".svg";
				}

				createImg = false;
			}
			else if(imageType.toLowerCase().indexOf("hml") > -1){
				imageType = "application/hml";
				if( !fileName.toLowerCase().endsWith(".hml")) {
					fileName = fileName+".hml";
				}

				createImg = false;
			}
			else {
				imageType = "image/png";
				if( !fileName.toLowerCase().endsWith(".png")) {
					fileName = fileName+".png";
				}

				createImg = true;
			}

			// Non-raster types reset imgHelper to null so an image from an earlier call is not
			// reused.
			if(createImg) {
				imgHelper = new ImageHelper(svg, true, this.imageWidth);
			} else {
				imgHelper = null;
			}

			return true;
		}
		return false;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}
}
