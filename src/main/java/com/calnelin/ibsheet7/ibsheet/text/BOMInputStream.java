package com.calnelin.ibsheet7.ibsheet.text;

import java.io.InputStream;

/**
 * Input stream that recognises a leading byte order mark (commons-io BOMInputStream). The longest
 * matching mark wins, so UTF-32LE is not taken for UTF-16LE. The charset is not chosen from the
 * mark: the caller picks it.
 */
public class BOMInputStream extends org.apache.commons.io.input.BOMInputStream {

	/**
	 * @param in the stream to read
	 * @param include true keeps the mark in the data, false removes it
	 * @param boms the marks to recognise
	 */
	public BOMInputStream(InputStream in, boolean include, TextOption.ByteOrderMark... boms) {
		// The TextOption marks are handed to commons-io as they are, so the parent does all
		// detection and skipping.
		super(in, include, boms);
	}
}
