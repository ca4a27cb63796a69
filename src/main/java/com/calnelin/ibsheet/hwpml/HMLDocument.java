package com.calnelin.ibsheet.hwpml;

import com.calnelin.ibsheet7.ibsheet.hwpml.HMLHelper;

import java.io.OutputStream;

/**
 * Hangul HWPML document builder (HMLHelper), which can also write itself to any output stream.
 */
public class HMLDocument extends HMLHelper {
	private String encoding;

	/**
	 * @param encoding charset of the XML; "" means UTF-8
	 * @param isLandscape page orientation
	 */
	public HMLDocument(String encoding, boolean isLandscape) throws Exception {
		super(encoding, isLandscape);
		// Kept so the bytes written match the charset the XML declaration names.
		this.encoding = encoding;
	}

	/**
	 * Writes the XML in the charset its declaration names (UTF-8 when the encoding is ""). Sets no
	 * headers and leaves the stream open.
	 */
	public void toStream(OutputStream out) throws Exception {
		// An unknown charset name makes getBytes throw UnsupportedEncodingException.
		out.write(getXML().getBytes("".equals(encoding) ? "UTF-8" : encoding));
	}
}
