package com.calnelin.ibsheet7.ibsheet.text;

/**
 * Options of the text load and download.
 */
public class TextOption {

	/**
	 * The byte order marks a text file may start with, with the bytes Down2Text.writeBOM writes.
	 * They are commons-io marks, so BOMInputStream can match them.
	 */
	public static class ByteOrderMark extends org.apache.commons.io.ByteOrderMark {
		private static final long serialVersionUID = 1L;

		/**
		 * The UTF-32LE mark begins with the same two bytes as UTF-16LE, so the longer mark must be
		 * tried first.
		 */
		public static final ByteOrderMark UTF_8 = new ByteOrderMark("UTF-8", 0xEF, 0xBB, 0xBF);
		public static final ByteOrderMark UTF_16BE = new ByteOrderMark("UTF-16BE", 0xFE, 0xFF);
		public static final ByteOrderMark UTF_16LE = new ByteOrderMark("UTF-16LE", 0xFF, 0xFE);
		public static final ByteOrderMark UTF_32BE = new ByteOrderMark("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF);
		public static final ByteOrderMark UTF_32LE = new ByteOrderMark("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00);
		public static final ByteOrderMark UTF_EBCDIC = new ByteOrderMark("UTF-EBCDIC", 0xDD, 0x73, 0x66, 0x73);
		public static final ByteOrderMark BOCU_1 = new ByteOrderMark("BOCU-1", 0xFB, 0xEE, 0x28);
		public static final ByteOrderMark SCSU = new ByteOrderMark("SCSU", 0x0E, 0xFE, 0xFF);

		/**
		 * Bytes are given as int values from 0 to 255. The charset name is what is reported when
		 * the mark is matched.
		 */
		public ByteOrderMark(String charsetName, int... bytes) {
			super(charsetName, bytes);
		}
	}
}
