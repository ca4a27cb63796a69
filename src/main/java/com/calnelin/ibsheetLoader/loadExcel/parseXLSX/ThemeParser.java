/*
 * Builds the color list used to resolve indexed colors: 60 fixed entries, then the val of every
 * a:srgbClr element in the theme document, in the order they appear. parse runs one theme file
 * through a fresh handler and returns its list, or the defaults alone when the file does not
 * exist. The first theme color therefore sits at index 60, where StyleParser's getColor finds it.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThemeParser extends DefaultHandler {

	/**
	 * Grows during the parse; getColorList returns this same list, not a copy.
	 */
	private List<String> colorList = new ArrayList<String>();
	
	/**
	 * These 60 entries match StyleParser's built-in list, so indexes below 60 resolve the same way
	 * whether or not a theme was read.
	 */
	public ThemeParser() {
		// default colors; theme colors are appended after these
		colorList.add("FFFFFF");
		colorList.add("000000");
		colorList.add("FFFFFF");
		colorList.add("FF0000");
		colorList.add("00FF00");
		colorList.add("0000FF");
		colorList.add("FFFF00");
		colorList.add("FF00FF");
		colorList.add("00FFFF");
		colorList.add("800000");
		colorList.add("008000");
		colorList.add("000080");
		colorList.add("808000");
		colorList.add("800080");
		colorList.add("008080");
		colorList.add("C0C0C0");
		colorList.add("808080");
		colorList.add("9999FF");
		colorList.add("993366");
		colorList.add("FFFFCC");
		colorList.add("CCFFFF");
		colorList.add("660066");
		colorList.add("FF8080");
		colorList.add("0066CC");
		colorList.add("CCCCFF");
		colorList.add("000080");
		colorList.add("FF00FF");
		colorList.add("FFFF00");
		colorList.add("00FFFF");
		colorList.add("800080");
		colorList.add("800000");
		colorList.add("008080");
		colorList.add("0000FF");
		colorList.add("00CCFF");
		colorList.add("CCFFFF");
		colorList.add("CCFFCC");
		colorList.add("FFFF99");
		colorList.add("99CCFF");
		colorList.add("FF99CC");
		colorList.add("CC99FF");
		colorList.add("FFCC99");
		colorList.add("3366FF");
		colorList.add("33CCCC");
		colorList.add("99CC00");
		colorList.add("FFCC00");
		colorList.add("FF9900");
		colorList.add("FF6600");
		colorList.add("666699");
		colorList.add("969696");
		colorList.add("003366");
		colorList.add("339966");
		colorList.add("003300");
		colorList.add("333300");
		colorList.add("993300");
		colorList.add("993366");
		colorList.add("333399");
		colorList.add("333333");
		colorList.add("FFFFFF");
		colorList.add("FFFFFF");
		colorList.add("FFFFFF");
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only the exact qName a:srgbClr counts, wherever it sits in the document; other color
		// elements add no entry, so positions from 60 onward count srgbClr elements alone.
		if("a:srgbClr".equals(qName)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					colorList.add(attributes.getValue(i));
				}
			}
			return;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
	    super.endDocument();
	}
	
	public List<String> getColorList() {
		return colorList;
	}
	
	public static List<String> parse(File file) throws Exception {
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
	        ThemeParser sp = new ThemeParser();
	        parser.parse(file, sp);
	        return sp.getColorList();
		}catch (FileNotFoundException ex) {
			return new ThemeParser().getColorList();
		}
	}
	
}
