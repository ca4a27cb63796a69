/*
 * Checks that Version.getVersion returns a report that opens with a row of asterisks, names the
 * ibsheet7 build, and lists library classes such as POI's Workbook and commons-codec's
 * DigestUtils.
 */
package com.calnelin.ibsheet7.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The library version report that Version.main prints.
 */
public class VersionTest {

	@Test
	public void reportNamesTheBannerAndEachLibraryJar() throws Exception {
		String report = Version.getVersion();

		assertTrue(report, report.startsWith("****") && report.contains("# ibsheet7-1.1.48"));
		// The class line and the jar path line must be joined by a bare \n, so changing the
		// report's line separator fails this check.
		assertTrue(report, report.contains("Class Info  : org.apache.poi.ss.usermodel.Workbook\njar path    : "));
		assertTrue(report, report.contains("Required Version : POI 3.8 beta3 or later"));
		assertTrue(report, report.contains("Class Info  : org.apache.commons.codec.digest.DigestUtils"));
	}
}
