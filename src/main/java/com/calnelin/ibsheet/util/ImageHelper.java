/*
 * Loads an image from a local path or URL, or renders it from SVG markup, and keeps its raw bytes,
 * decoded BufferedImage and pixel size. The constructor picks the loading route once, and
 * afterwards the getters only read the stored fields. Base64 text is built from the bytes on first
 * request and then cached. Bitmap bytes are the unchanged source bytes even when the decoded image
 * is rescaled, while SVG input is stored as freshly written PNG bytes. Static helpers rescale
 * images and flatten them onto a white RGB background.
 */
package com.calnelin.ibsheet.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.codec.binary.Base64;

public class ImageHelper {
	/**
	 * Source path or URL. It stays null when the instance is built from SVG markup, so getSuffix
	 * then returns null and getFileName returns an empty string.
	 */
	private String filePath;
	private Dimension dim;
	private int width = 0;
	private int height = 0;
	private String b64Encoded;
	private BufferedImage img;
	private byte[] bytes;

	/**
	 * When isSvg is true, src is SVG markup rather than a location, and it is rendered instead of
	 * read.
	 */
	public ImageHelper(String src, boolean isSvg) {
		if(!isSvg) {
			this.filePath = src;
			setImage();
		}else {
			setSvgImage(src);
		}
	}
	/**
	 * A non-null width rescales a decoded bitmap in proportion, or is handed to SVGHelper for SVG
	 * input; null keeps the natural size.
	 */
	public ImageHelper(String src, boolean isSvg, Float width) {
		if(!isSvg) {
			this.filePath = src;
			setImage(width);
		}else {
			setSvgImage(src, width);
		}
	}
	
	public ImageHelper(String path) {
		this.filePath = path;
		setImage();
	}

	public String getSuffix() {
		return getFileSuffix(this.filePath);
	}

	public String getFileName() {
		if (this.filePath != null) {
			// Keeps only the last '/'-separated segment after backslashes go through
			// CommonUtil.replace, so C:\img\a.png yields a.png.
			String[] f = CommonUtil.replace(this.filePath, "\\", "/").split("/");
			return f[f.length-1];
		}
		return "";
	}

	public Dimension getDim() {
		return dim;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getB64Str() {
		b64Encode();
		return b64Encoded;
	}

	public int getB64Size() {
		b64Encode();
		return b64Encoded.length();
	}

	/**
	 * Encodes only on the first call and reuses the cached string afterwards.
	 */
	private void b64Encode() {
		if (b64Encoded == null) {
			b64Encoded = new Base64().encodeAsString(bytes);
		}
	}

	public BufferedImage getImg() {
		return img;
	}

	public byte[] getBytes() {
		return bytes;
	}

	private void setImage(){
		setImage(null);
	}
	/**
	 * Reads the whole source into memory first so the original bytes are kept as they are, then
	 * decodes those bytes separately.
	 */
	private void setImage(Float imgWidth) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageInputStream stream = null;
		byte[] buf;
		int readNum;
		// An IOException from opening or reading is swallowed, so the fields keep their defaults:
		// bytes, img and dim stay null and width and height stay 0.
		try {
			// Any location whose lowercase form contains "http" is opened as a URL; everything
			// else is treated as a local file path.
			if (this.filePath.toLowerCase().indexOf("http") > -1) {
				URL url = new URL(this.filePath);
				stream = ImageIO.createImageInputStream(url.openStream());
			} else {
				stream = new FileImageInputStream(new File(this.filePath));
			}
			buf = new byte[1024];
			// Copies the stream in 1024-byte chunks until read reports -1 at end of input.
			while ((readNum = stream.read(buf)) != -1) {
				bos.write(buf, 0, readNum);
			}
			bos.flush();
			this.bytes = bos.toByteArray();
			img = ImageIO.read(new ByteArrayInputStream(bytes));
			if(imgWidth != null) {
				// The scale keeps the aspect ratio: asking for width 200 on a 400x300 image gives
				// scale 0.5 and a 200x150 result.
				float scale = (float)imgWidth / (float) img.getWidth();
				img = resize(img, scale);
			}
			// width, height and dim describe the decoded, possibly rescaled image, not the stored
			// bytes.
			width = img.getWidth();
			height = img.getHeight();
			this.dim = new Dimension(width, height);
		} catch (IOException e) {
		}finally {
			try {
				if(stream != null)
					stream.close();
				bos.close();
			}catch (Exception ex) {
			}
		}
	}

	private void setImage2() {
		String suffix = getFileSuffix(this.filePath);
		Iterator<ImageReader> iter = ImageIO.getImageReadersBySuffix(suffix);
		ImageReader reader = null;
		ImageInputStream stream = null;
		ByteArrayOutputStream bos = null;
		if (iter.hasNext()) {
			reader = iter.next();
		} else {
			return;
		}
		try {
			if (this.filePath.toLowerCase().indexOf("http") > -1) {
				URL url = new URL(this.filePath);
				stream = ImageIO.createImageInputStream(url.openStream());
			} else {
				stream = new FileImageInputStream(new File(this.filePath));
			}
			bos = new ByteArrayOutputStream();
			reader.setInput(stream);
			width = reader.getWidth(reader.getMinIndex());
			height = reader.getHeight(reader.getMinIndex());
			this.dim = new Dimension(width, height);
			img = reader.read(0);
			reader.dispose();
			ImageIO.write(img, suffix, bos);
			bos.flush();
			this.bytes = bos.toByteArray();

		} catch (IOException e) {
		}finally {
			try {
				if(stream != null)
					stream.close();
				bos.close();
			}catch (Exception ex) {
			}
		}
	}

	private void setSvgImage(String svg) {
		setSvgImage(svg, null);
	}
	private void setSvgImage(String svg, Float svgWidth) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Every literal "undefined" in the markup becomes "100" before parsing.
		svg = svg.replace("undefined", "100");
		SVGHelper r = null;
		if(svgWidth == null) {
			r = new SVGHelper(new StringReader(svg));
		}else {
			r = new SVGHelper(new StringReader(svg), svgWidth);
		}
		// The white background fills transparent areas of the rendered SVG.
		r.setBackgroundColor(java.awt.Color.white);
		try {
			this.img = r.createBufferedImage();
			width = img.getWidth();
			height = img.getHeight();
			this.dim = new Dimension(width, height);
			// SVG results are stored as PNG bytes, so bytes hold the rendered picture rather than
			// the markup.
			ImageIO.write(img, "png", bos);
			bos.flush();
			this.bytes = bos.toByteArray();
		} catch (Exception e) {
		}finally {
			try {
				bos.close();
			}catch (Exception ex) {
			}
		}
	}

	private void saveSvgImage(String svg) {
		JPEGTranscoder transcoder = new JPEGTranscoder();
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_XML_PARSER_CLASSNAME, "org.apache.crimson.parser.XMLReaderImpl");
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0));
		BufferedImage img = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			TranscoderInput input = new TranscoderInput(new StringReader(svg));
			TranscoderOutput output = new TranscoderOutput(new FileOutputStream(this.filePath));
			transcoder.transcode(input, output);
			img = ImageIO.read(new File(this.filePath));
			width = img.getWidth();
			height = img.getHeight();
			this.dim = new Dimension(width, height);
			ImageIO.write(img, "png", bos);
			bos.flush();
			this.bytes = bos.toByteArray();
		} catch (Exception e) {
		}finally {
			try {
				bos.close();
			}catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the text after the last dot: "img/a.png" gives "png", a path with no dot gives an
	 * empty string, and a null path gives null.
	 */
	private String getFileSuffix(String path) {
		String result = null;
		if (path != null) {
			result = "";
			if (path.lastIndexOf('.') != -1) {
				result = path.substring(path.lastIndexOf('.'));
				if (result.startsWith(".")) {
					result = result.substring(1);
				}
			}
		}
		return result;
	}

	/**
	 * Drawing onto a TYPE_INT_RGB image with a white fill turns transparent pixels white, since
	 * that type has no alpha channel.
	 */
	public static BufferedImage getJpeg(BufferedImage img) {
		BufferedImage nImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		nImg.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
		return nImg;
	}
	/**
	 * Scales to exactly the given size, ignoring the aspect ratio, into an ARGB image so
	 * transparency survives.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
		BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = dimg.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();
		return dimg;
	}
	/**
	 * Both sides are multiplied by scale and truncated by the int cast, so 101x51 at scale 0.5
	 * becomes 50x25.
	 */
	public static BufferedImage resize(BufferedImage img, float scale) {
		int width = img.getWidth();
		int height = img.getHeight();
		int newW = (int) (width * scale);
		int newH = (int) (height * scale);
		Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
		BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = dimg.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();
		return dimg;
	}

}
