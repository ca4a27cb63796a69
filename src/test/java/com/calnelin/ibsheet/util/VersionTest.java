/*
 * Captures standard output while Version.main runs, putting the console stream back in finally
 * even if main throws. The captured report is then checked for its banner, the sheet version, and
 * the POI class and jar lines.
 */
package com.calnelin.ibsheet.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The version report that Version.main prints.
 */
public class VersionTest {

	@Test
	public void mainPrintsTheVersionReport() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and UTF-8 match how the bytes are decoded after main returns.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String report = out.toString("UTF-8");
		assertTrue(report, report.startsWith("****") && report.contains("# " + Version.getSheetVersion()));
		assertTrue(report, report.contains("Class Info  : org.apache.poi.ss.usermodel.Workbook"));
		assertTrue(report, report.contains("POI Core Library ") && report.contains("poi-3.16.jar"));
	}
}
