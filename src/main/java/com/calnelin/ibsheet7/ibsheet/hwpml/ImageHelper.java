/*
 * Loads one picture and keeps it as Base64 text plus its pixel width and height, ready to embed in
 * HWPML. A file path or an http URL is read as raw bytes. SVG markup is rendered to a white-backed
 * PNG instead. All work happens in the constructor, so the getters only return stored state. SVG
 * input leaves filePath null, and getSuffix and getFileName rely on that to report "png" and an
 * empty name. If loading fails, the fields keep their defaults: null text and dimension, and zero
 * width and height.
 */
package com.calnelin.ibsheet7.ibsheet.hwpml;

import org.apache.xerces.impl.dv.util.Base64;

import java.awt.Color;
import java.awt.Dimension;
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

/**
 * <p>
 * A Helper for a image of HWPML.
 * </p>
 * 
 */
public class ImageHelper {
	/**
	 * Null only for SVG input. The suffix and file name are both derived from it.
	 */
	private String filePath;
	private Dimension dim;
	/**
	 * For a file or URL this is the source bytes unchanged. For SVG it is the PNG bytes that
	 * setSvgImage produced.
	 */
	private String b64Encoded;
	/**
	 * Width and height stay 0 until an image has been decoded successfully.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Constructor for ImageHelper.
	 * 
	 * @param src
	 *            image src, url
	 * @param isSvg
	 *            content type (true : svg)
	 */
	public ImageHelper(String src, boolean isSvg) {
		// The SVG branch never assigns filePath, so it keeps its null default.
		if (!isSvg) {
			this.filePath = src;
			setImage();
		} else {
			setSvgImage(src);
		}
	}

	/**
	 * Constructor for ImageHelper.
	 * 
	 * @param path
	 *            image file path, url
	 */
	public ImageHelper(String path) {
		this.filePath = path;
		setImage();
	}

	/**
	 * extension of image
	 * 
	 * @return
	 */
	public String getSuffix() {
		if (this.filePath == null) {
			return "png"; // SVG input has no file; setSvgImage stores it as PNG
		}
		return getFileSuffix(this.filePath);
	}

	/**
	 * file name of image
	 * 
	 * @return
	 */
	public String getFileName() {
		if (this.filePath != null) {
			String[] f = this.filePath.replace("\\", "/").split("/");
			return f[f.length - 1];
		}

		return "";
	}

	/**
	 * image size
	 * 
	 * @return
	 */
	public Dimension getDim() {
		return this.dim;
	}

	/**
	 * image width
	 * 
	 * @return
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * image height
	 * 
	 * @return
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * Base64 encoded string value of image
	 * 
	 * @return
	 */
	public String getB64Str() {
		return this.b64Encoded;
	}

	/**
	 * Base64 encoded size of image
	 * 
	 * @return
	 */
	public int getB64Size() {
		// This counts encoded characters, not image bytes: every 3 source bytes become 4
		// characters, so a 3000-byte file gives 4000.
		return this.b64Encoded.length();
	}

	/**
	 * Copies the whole source into memory first, then decodes the dimensions from that copy, so
	 * the stream is read only once.
	 */
	private void setImage() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageInputStream stream = null;

		try {
			// Any path containing "http" anywhere, in any letter case, is opened as a URL;
			// everything else is opened as a local file.
			if (this.filePath.toLowerCase().indexOf("http") > -1) {
				URL url = new URL(this.filePath);
				stream = ImageIO.createImageInputStream(url.openStream());

			} else {
				stream = new FileImageInputStream(new File(this.filePath));
			}

			byte[] buf = new byte[1024];
			int readNum;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((readNum = stream.read(buf)) != -1) {
				bos.write(buf, 0, readNum);
			}

			bos.flush();

			byte[] bytes = bos.toByteArray();
			this.b64Encoded = Base64.encode(bytes);

			// Decodes from the buffered bytes because the stream has already been consumed by the
			// copy loop.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));

			this.width = img.getWidth();
			this.height = img.getHeight();
			this.dim = new Dimension(this.width, this.height);

		} catch (IOException e) {
		} finally {
			try {
				if (stream != null)
					stream.close();
				bos.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Picks the first ImageIO reader registered for the path's suffix. If there is none, nothing
	 * is loaded and all fields keep their defaults.
	 */
	private void setImage2() {
		String suffix = getFileSuffix(this.filePath);
		Iterator<ImageReader> iter = ImageIO.getImageReadersBySuffix(suffix);

		ImageReader reader = null;
		ImageInputStream stream = null;

		ByteArrayOutputStream bos = null;

		if (iter.hasNext()) {
			reader = iter.next();
			try {
				if (this.filePath.toLowerCase().indexOf("http") > -1) {
					URL url = new URL(this.filePath);
					stream = ImageIO.createImageInputStream(url.openStream());

				} else {
					stream = new FileImageInputStream(new File(this.filePath));
				}

				bos = new ByteArrayOutputStream();

				reader.setInput(stream);
				// Width and height come from the first image index the reader reports, before any
				// pixels are decoded.
				this.width = reader.getWidth(reader.getMinIndex());
				this.height = reader.getHeight(reader.getMinIndex());
				this.dim = new Dimension(this.width, this.height);

				BufferedImage img = reader.read(0);
				reader.dispose();

				// Re-encodes the decoded pixels in the suffix's format, so the Base64 holds
				// re-encoded bytes rather than the file's own bytes.
				ImageIO.write(img, suffix, bos);
				bos.flush();

				byte[] bytes = bos.toByteArray();
				this.b64Encoded = Base64.encode(bytes);

			} catch (IOException e) {
			} finally {
				try {
					if (stream != null)
						stream.close();
					bos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Rasterises the SVG markup through SVGHelper and stores the result as PNG. Any exception
	 * leaves the fields unset.
	 */
	@SuppressWarnings("deprecation")
	private void setSvgImage(String svg) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// svg to img
		SVGHelper r = new SVGHelper(new StringReader(svg));
		// The background is filled white before rendering.
		r.setBackgroundColor(new Color(255, 255, 255));
		BufferedImage img = null;

		try {
			img = r.createBufferedImage();
			this.width = img.getWidth();
			this.height = img.getHeight();
			this.dim = new Dimension(this.width, this.height);

			ImageIO.write(img, "png", bos);
			bos.flush();

			byte[] bytes = bos.toByteArray();
			this.b64Encoded = Base64.encode(bytes);
		} catch (Exception e) {
		} finally {
			try {
				bos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Transcodes the SVG to a JPEG file written at filePath, so filePath must be set before
	 * calling. It then reads that file back and re-encodes it as PNG.
	 */
	@SuppressWarnings("unused")
	private void saveSvgImage(String svg) {

		JPEGTranscoder transcoder = new JPEGTranscoder();
		// The transcoder is pointed at a specific XML parser class, and JPEG quality is set to
		// 1.0, the top of its range.
		transcoder
				.addTranscodingHint(
						JPEGTranscoder.KEY_XML_PARSER_CLASSNAME,
						"org.apache.crimson.parser.XMLReaderImpl");
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
				new Float(1.0F));
		BufferedImage img = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			TranscoderInput input = new TranscoderInput(new StringReader(svg));
			TranscoderOutput output = new TranscoderOutput(
					new FileOutputStream(this.filePath));

			transcoder.transcode(input, output);

			img = ImageIO.read(new File(this.filePath));
			this.width = img.getWidth();
			this.height = img.getHeight();
			this.dim = new Dimension(this.width, this.height);

			ImageIO.write(img, "png", bos);
			bos.flush();

			byte[] bytes = bos.toByteArray();
			this.b64Encoded = Base64.encode(bytes);
		} catch (Exception e) {
		} finally {
			try {
				bos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", "readme" gives "", and a null
	 * path gives null.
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
}
