/*
 * Reads a workbook part with SAX and collects each sheet element's name and relationship id into
 * two parallel lists, in document order. parse2 pairs them as {name, id}. parse also reads the
 * relationships file in _rels beside the workbook and returns {name, file, id}, where file comes
 * from the first relationship entry whose second field equals the id, or is "" when none does.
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

public class WorkbookParser extends DefaultHandler {
	
	/**
	 * Filled in step with sheetIndexes and read back by position, so each sheet element must carry
	 * both attributes or the pairing shifts.
	 */
	private List<String> sheetNames = new ArrayList<String>();
	private List<String> sheetIndexes = new ArrayList<String>();
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if("sheet".equals(qName) || "x:sheet".equals(qName)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				// Attribute names are lowercased before the compare, so Name and R:Id match too;
				// an id under any prefix other than r: is not collected.
				if("name".equals(attributes.getQName(i).toLowerCase())) {
					sheetNames.add(attributes.getValue(i));
				}else if("r:id".equals(attributes.getQName(i).toLowerCase())) {
					sheetIndexes.add(attributes.getValue(i));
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
	
	public List<String> getNames() {
		return sheetNames;
	}
	
	public List<String> getIndexes() {
		return sheetIndexes;
	}
	
	public static List<String[]> parse2(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		WorkbookParser sp = new WorkbookParser();        
        parser.parse(file, sp);
        List<String[]> ret = new ArrayList<String[]>();
        // Relies on names and ids having equal counts; more names than ids makes get(i) throw
        // IndexOutOfBoundsException.
        for(int i=0; i<sp.getNames().size(); i++) {
        	ret.add(new String[]{sp.getNames().get(i), sp.getIndexes().get(i)});
        }
        return ret;
	}
	
	public static List<String[]> parse(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		WorkbookParser sp = new WorkbookParser();        
        parser.parse(file, sp);
        List<String[]> ret = new ArrayList<String[]>();
        // Each entry is matched on its second element against the sheet id, and its first element
        // is taken as the file name.
        List<String[]> rels = RelIndexParser.parse(new File(file.getParent(), "_rels/workbook.xml.rels"));
        for(int i=0; i<sp.getNames().size(); i++) {
        	String idx = sp.getIndexes().get(i);
        	// Stays "" when no relationship carries this id, so the caller gets an empty file name
        	// instead of an error.
        	String filename = "";
        	// find the sheet's file by its relationship id
        	for(String[] x : rels) {
        		if(idx.equals(x[1])) {
        			filename = x[0];
        			break;
        		}
        	}
        	ret.add(new String[]{sp.getNames().get(i), filename, sp.getIndexes().get(i)});
        }
        return ret;
	}
	
}
