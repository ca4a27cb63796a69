/*
 * Converts a local XHTML file into a PDF file from the command line. The arguments are the input
 * path, the output path, the font folder, and an optional DPI that defaults to 4000. Any
 * conversion failure prints the stack trace and exits with status 1. Fewer than three arguments
 * throw before conversion starts.
 */
package com.calnelin.ibsheet7.ibsheet.pdf;

import com.lowagie.text.DocumentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Convert html + css to PDF using Flying Saucer and iText. Outputs one PDF
 * for the html file passed in
 * 
 */
public class Down2Pdf4Net {
	public static void main(String[] args) throws IOException,
			DocumentException {
		String input = args[0];
		String output = args[1];
		String ttfFolder = args[2];

		Integer dpi = Integer.valueOf(4000);
		if (args.length > 3) {
			dpi = Integer.valueOf(Integer.parseInt(args[3]));
		}

		convert(input, output, ttfFolder, dpi);
	}

	private static void convert(String input, String output, String ttfFolder,
			Integer dpi) {
		try {
			// Passing the input as a file URL gives the renderer a base against which relative
			// images and stylesheets resolve.
			String url = new File(input).toURI().toURL().toString();
			OutputStream os = new FileOutputStream(output);

			ITextRenderer renderer = new ITextRenderer();

			ITextFontResolver resolver = renderer.getFontResolver();
			// The folder is joined directly to the font name, so it must already end with a path
			// separator.
			File font = new File(ttfFolder + "malgun" + ".ttf");
			if (font.exists()) {
				resolver.addFont(ttfFolder + "malgun" + ".ttf", "Identity-H",
						false);
			}

			font = new File(ttfFolder + "gulim" + ".ttf");
			if (font.exists()) {
				resolver.addFont(ttfFolder + "gulim" + ".ttf", "Identity-H",
						false);
			}

			font = new File(ttfFolder + "gungsuh" + ".ttf");
			if (font.exists()) {
				resolver.addFont(ttfFolder + "gungsuh" + ".ttf", "Identity-H",
						false);
			}

			renderer.setDocument(url);

			SharedContext sc = renderer.getSharedContext();
			sc.setDPI(dpi.intValue());

			renderer.layout();
			renderer.createPDF(os);

			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
