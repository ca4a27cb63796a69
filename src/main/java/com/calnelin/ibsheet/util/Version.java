/*
 * Builds diagnostic text about this library and about the POI and XMLBeans jars on the classpath.
 * A fixed banner of version strings comes first. After it, each probe class adds its jar path and
 * the title and version read from that jar's manifest. getPOIVersion adds where two POI classes
 * were loaded from. getPOIVersionD separately turns POI's manifest version into a comparable
 * number and caches it in a static field.
 */
package com.calnelin.ibsheet.util;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.XmlBeans;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookPr;

@SuppressWarnings({"rawtypes", "unused"})
public final class Version {
	
	private static final String jar_version_ 	= "ibsheet7-2.0.68";
	private static final String sheet_version_ 	= "IBSheet(H) 7.0.13.61-20160812-16-M~";
	private static final String chart_version_ 	= "IBCahrt(H) 7.0.0.0-20130808-15~";
	
	private static final String delim_ = 		  "********************************************************************************\n";	
	// Banner framed by the star delimiter, which getJarInfo also appends after each jar block so
	// the blocks read as separate sections.
	private static final String version_ = 		delim_
												+ "# " + jar_version_ + "\n"
												+ "# " + sheet_version_ + "\n"
												+ "# " + chart_version_ + "\n" 
												+ delim_;
	
	public static String getVersion() throws Exception {
		return getJarVersion() + getPOIVersion();
	}
	
	public static String getSheetVersion() throws Exception {
		return jar_version_;
	}
	
	public static void main(String[] arg) throws Exception {
		System.out.println(getVersion());
	}
	
	public static String getPOIVersion() throws Exception {
		String ret = "";
		
		ClassLoader classloader;

		classloader = POIFSFileSystem.class.getClassLoader();
		// For a class inside a jar, the resource path looks like file:/lib/poi.jar!/org/..., and
		// cutting just after the first .jar leaves the jar location. A class loaded from a
		// directory keeps its full path.
		URL res = classloader.getResource("org/apache/poi/poifs/filesystem/POIFSFileSystem.class");
		String path = res.getPath();

		if (path.indexOf(".jar") > -1) {
			path = path.substring(0, path.indexOf(".jar")+4);
		}

		ret += "POI Core Library "+path;

		classloader = POIXMLDocument.class.getClassLoader();
		res = classloader.getResource("org/apache/poi/POIXMLDocument.class");
		path = res.getPath();
		
		if (path.indexOf(".jar") > -1) {
			path = path.substring(0, path.indexOf(".jar")+4);
		}
		ret += "\nPOI OOXML Library "+path;
		
		return ret;
	}
	
	
	public static String getJarVersion() throws Exception	{
		StringBuilder sb = new StringBuilder();
		
		String requiredVersion = "";
		
		requiredVersion ="POI 3.8 beta3 or later";
		sb.append(Version.getJarInfo(requiredVersion, Workbook.class));
		
		requiredVersion ="POI 3.8 beta3 or later";
		sb.append(Version.getJarInfo(requiredVersion, POIXMLDocument.class));
	
		requiredVersion ="POI 3.8 beta3 or later";
		sb.append(Version.getJarInfo(requiredVersion, CTWorkbookPr.class));
		
		requiredVersion ="POI 3.8 beta3 or later";
		sb.append(Version.getJarInfo(requiredVersion, CTWorkbook.class));
		
		requiredVersion ="XMLBeans 2.3.0 or later";
		sb.append(Version.getJarInfo(requiredVersion, XmlBeans.class));
		
		
		return version_ + sb.toString();
	}
	
	
	// Finds the jar through the class's code source location and reads its manifest main
	// attributes. If the class was not loaded from a readable jar, opening or reading it throws,
	// and the exception reaches the caller.
	private static String getJarInfo(String requiredVersion, Class classInfo) throws Exception {
		String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

		JarFile jar =  new JarFile(new File(jarPath));

		Manifest mf = jar.getManifest();
		Attributes mainAtt =  mf.getMainAttributes();
		
		String jar_version = mainAtt.getValue("Implementation-Version");
		String jar_title   = mainAtt.getValue("Implementation-Title");
		
		StringBuilder sb = new StringBuilder();
		
		// Absent manifest entries become empty strings, so the line prints blank rather than null.
		if ( jar_version == null ) jar_version = "";
		if ( jar_title == null ) jar_title = "";


		sb.append("Class Info  : " + classInfo.getName() + "\n");
		sb.append("jar path    : " + jarPath + "\n");
		sb.append("jar Version : " + jar_title + " " + jar_version + "\n");
		if ( ! requiredVersion.equals("")) {
			sb.append("Required Version : " + requiredVersion + "\n");			
		}		
		sb.append(delim_);			
		
		return sb.toString();
	}


	// Zero means not yet computed. Both a parsed version and the failure value -1 are nonzero, so
	// later calls return either one without reading the jar again.
	private static double poiVersion = 0.0d;
	public static double getPOIVersionD() throws Exception {
		if ( poiVersion != 0.0d) return poiVersion;
		
		try {
			Class classInfo = Class.forName("org.apache.poi.poifs.filesystem.POIFSFileSystem");
			String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
	
			JarFile jar =  new JarFile(new File(jarPath));
	
			Manifest mf = jar.getManifest();
			Attributes mainAtt =  mf.getMainAttributes();
			
			// Only major and minor survive: 3.9.1 becomes 3.09 and 3.10 becomes 3.1 as a double,
			// so 3.09 < 3.1. A null value or one without a dot throws, and the catch stores -1.
			String version = mainAtt.getValue("Implementation-Version");
			
			// pad a one-digit minor version so "3.9" compares below "3.10"
			if (version.split("[.]")[1].length() == 1) {
				version = version.split("[.]")[0] + "." + "0" + version.split("[.]")[1];
			} else {
				version = version.split("[.]")[0] + "." + version.split("[.]")[1];
			}
	
			// Double.parseDouble accepts a trailing d type suffix, so 3.09d parses as 3.09.
			poiVersion = Double.parseDouble(version+"d");
		}	catch(Exception ex) {
			poiVersion = -1.0d;
		}
		
		return poiVersion;
	}
	
}
