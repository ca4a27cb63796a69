/*
 * Reads the shared strings part with SAX into a list whose positions are the indexes that
 * shared-string cells store. SheetParser uses it to replace such a cell's index with its text. All
 * text inside each si element is joined, so a string split into rich text runs comes back as one
 * value.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringParser extends DefaultHandler {

	private List<String> sharedString;
	public StringParser() {
		sharedString = new ArrayList<String>();
	}

	private boolean open = false;
	private String cellString;
	
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("si".equals(qName) || "x:si".equals(qName)) {
			open = true;
			// Reset for each item so text never carries over from the previous one; an si with no
			// text yields "".
			cellString = "";
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("si".equals(qName) || "x:si".equals(qName)) {
			open = false;
			// Added in document order, which keeps each string's list position equal to its index.
			sharedString.add(cellString);			
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (open) {
			cellString += new String(ch, start, length);
		}
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public List<String> getStrings() {
		return sharedString;
	}

	
	public static List<String> parse(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		StringParser sp = new StringParser();
		parser.parse(file, sp);
		return sp.getStrings();
	}
}
