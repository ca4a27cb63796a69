package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.io.Reader;

/**
 * The SVG renderer under the name this package's callers use; the work is done by
 * com.calnelin.ibsheet.util.SVGHelper.
 */
public class SVGHelper extends com.calnelin.ibsheet.util.SVGHelper {

	/**
	 * Adds nothing; the reader is passed straight to the parent constructor.
	 */
	public SVGHelper(Reader svg) {
		super(svg);
	}
}
