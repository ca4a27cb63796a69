package com.calnelin.ibsheet.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Reader;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Renders an SVG document to a BufferedImage with Batik. The transcoder keeps the rendered image
 * instead of encoding it, so the caller decides how to write it (PNG, JPEG, embedded in a file).
 * The SVG comes from the request, so external resources are never loaded.
 */
public class SVGHelper extends ImageTranscoder {
	/**
	 * A later hint for the same key replaces the earlier one, so this overrides a width given to
	 * the constructor.
	 */
	private Reader svg;
	private BufferedImage image;

	/**
	 * Renders at the SVG's own size unless setImageWidth is called.
	 * 
	 * @param svg SVG source, read once by createBufferedImage
	 */
	public SVGHelper(Reader svg) {
		this(svg, null);
	}

	/**
	 * @param svg SVG source, read once by createBufferedImage
	 * @param width image width in pixels; null or not above 0 keeps the SVG's own size
	 */
	public SVGHelper(Reader svg, Float width) {
		this.svg = svg;
		addTranscodingHint(KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
		if (width != null && width > 0) {
			addTranscodingHint(KEY_WIDTH, width);
		}
	}

	/**
	 * Fills the image with this color before the SVG is painted on it.
	 */
	public void setBackgroundColor(Color color) {
		addTranscodingHint(KEY_BACKGROUND_COLOR, color);
	}

	/**
	 * Width of the image in pixels; the height follows the SVG's aspect ratio.
	 */
	public void setImageWidth(int width) {
		addTranscodingHint(KEY_WIDTH, Float.valueOf(width));
	}

	/**
	 * Parses and renders the SVG. The reader is consumed, so this can be called once.
	 * 
	 * @return the rendered image
	 * @throws TranscoderException when the SVG cannot be parsed or rendered
	 */
	public BufferedImage createBufferedImage() throws TranscoderException {
		// The null output is never used, because writeImage only stores the image. The image is
		// set by the time transcode returns normally.
		transcode(new TranscoderInput(svg), null);
		return image;
	}

	@Override
	public BufferedImage createImage(int w, int h) {
		// ARGB keeps an alpha channel, so anything the SVG leaves unpainted stays transparent
		// unless setBackgroundColor was called.
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Keeps the rendered image; nothing is written to the (null) output.
	 */
	@Override
	public void writeImage(BufferedImage img, TranscoderOutput output) {
		this.image = img;
	}
}
