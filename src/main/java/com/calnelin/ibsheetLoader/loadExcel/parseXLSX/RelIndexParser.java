/*
 * Reads a relationships part with SAX and collects the Target and Id attributes of each
 * Relationship element into two lists in document order. The static parse pairs the two lists by
 * position into [Target, Id] arrays. DrawingParser searches these pairs to turn an image id into a
 * file name.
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

public class RelIndexParser extends DefaultHandler {

	/**
	 * Target values, added once for each Relationship that carries a Target attribute.
	 */
	private List<String> sheetFiles;
	/**
	 * Id values, kept in step with the targets only by their position.
	 */
	private List<String> sheetIndexes;

	public RelIndexParser() {
		sheetFiles = new ArrayList<String>();
		sheetIndexes = new ArrayList<String>();
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("Relationship".equals(qName)) {

			for (int i = 0; i < attributes.getLength(); i++) {
				if ("Target".equals(attributes.getQName(i))) {
					sheetFiles.add(attributes.getValue(i));
				} else if ("Id".equals(attributes.getQName(i))) {
					sheetIndexes.add(attributes.getValue(i));
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public List<String> getFiles() {
		return sheetFiles;
	}

	public List<String> getIndexes() {
		return sheetIndexes;
	}

	public static List<String[]> parse(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		RelIndexParser sp = new RelIndexParser();
		parser.parse(file, sp);
		List<String[]> rtn = new ArrayList<String[]>();
		for (int i = 0; i < sp.getFiles().size(); i++) {
			// Element 0 is the Target and element 1 the Id; DrawingParser depends on this order.
			rtn.add(new String[] { sp.getFiles().get(i), sp.getIndexes().get(i) });
		}
		return rtn;
	}
}
