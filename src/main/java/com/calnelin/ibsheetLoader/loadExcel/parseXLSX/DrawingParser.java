/*
 * Reads one drawing part of an .xlsx package with SAX and turns each one-cell or two-cell anchor
 * into an IBAnchor. Each IBAnchor holds the start and end column and row indexes, their offsets,
 * and the embedded image's relationship id. The callbacks share the fields below as a small state
 * machine. An anchor start tag creates the current anchor, from and to choose which corner later
 * numbers fill, and each number element gathers text until its end tag parses it. The static parse
 * then maps each id to a file name through the drawing's relationships part.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import com.calnelin.ibsheet.excel.xlsx.IBAnchor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DrawingParser extends DefaultHandler {
	/**
	 * Anchors in document order; an anchor is added only when its closing tag is seen.
	 */
	private List<IBAnchor> drawings = new ArrayList<IBAnchor>();
	/**
	 * The anchor being filled; it is replaced at each anchor start tag and used by every later
	 * callback until the next one.
	 */
	private IBAnchor d;
	/**
	 * Any value other than "from" makes position elements fill the second corner.
	 */
	private String mode;
	/**
	 * Name of the open position element, cleared when it closes, so characters keeps text only
	 * inside col, colOff, row and rowOff.
	 */
	private String rc;
	private String cellString;

	public DrawingParser() {

	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("xdr:twoCellAnchor".equals(qName)) {
			d = new IBAnchor();
		} else if ("xdr:oneCellAnchor".equals(qName)) {
			d = new IBAnchor();	// no xdr:to: c2 and r2 of -1 mark a one-cell anchor
			d.setC2(-1);
			d.setR2(-1);
		} else if ("xdr:from".equals(qName)) {
			mode = "from";
			return;
		} else if ("xdr:to".equals(qName)) {
			mode = "to";
			return;
		} else if ("xdr:col".equals(qName)) {
			rc = "col";
			cellString = "";
			return;
		} else if ("xdr:colOff".equals(qName)) {
			rc = "colOff";
			cellString = "";
			return;
		} else if ("xdr:row".equals(qName)) {
			rc = "row";
			cellString = "";
			return;
		} else if ("xdr:rowOff".equals(qName)) {
			rc = "rowOff";
			cellString = "";
			return;
		} else if ("a:blip".equals(qName)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if ("r:embed".equals(attributes.getQName(i))) {
					d.setId(attributes.getValue(i));
				}
			}
			return;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("xdr:twoCellAnchor".equals(qName) || "xdr:oneCellAnchor".equals(qName)) {
			drawings.add(d);
		} else if ("xdr:col".equals(qName)) {
			if ("from".equals(mode)) {
				// The text goes through Integer.parseInt, so it must be a plain integer; e.g.
				// <xdr:col>3</xdr:col> under from sets c1 to 3.
				d.setC1(Integer.parseInt(cellString));
			} else {
				d.setC2(Integer.parseInt(cellString));
			}
			rc = "";
			cellString = "";
			return;
		} else if ("xdr:colOff".equals(qName)) {
			if ("from".equals(mode)) {
				d.setC1off(Integer.parseInt(cellString));
			} else {
				d.setC2off(Integer.parseInt(cellString));
			}
			rc = "";
			cellString = "";
			return;
		} else if ("xdr:row".equals(qName)) {
			if ("from".equals(mode)) {
				d.setR1(Integer.parseInt(cellString));
			} else {
				d.setR2(Integer.parseInt(cellString));
			}
			rc = "";
			cellString = "";
			return;
		} else if ("xdr:rowOff".equals(qName)) {
			if ("from".equals(mode)) {
				d.setR1off(Integer.parseInt(cellString));
			} else {
				d.setR2off(Integer.parseInt(cellString));
			}
			rc = "";
			cellString = "";
			return;
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if ("col".equals(rc) || "colOff".equals(rc) || "row".equals(rc) || "rowOff".equals(rc)) {
			cellString += new String(ch, start, length);
		}
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public List<IBAnchor> getDrawings() {
		return drawings;
	}

	public static List<IBAnchor> parse(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With disallow-doctype-decl enabled, parsing throws on any input that declares a DOCTYPE.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		DrawingParser sp = new DrawingParser();
		parser.parse(file, sp);
		List<IBAnchor> rtn = sp.getDrawings();
		
		// For xl/drawings/drawing1.xml the relationships are read from
		// xl/drawings/_rels/drawing1.xml.rels.
		File se = new File(file.getParent(), "_rels/"+ file.getName() + ".rels");
		if (se.exists()) {
			List<String[]> ff = RelIndexParser.parse(se);
			for (int i = 0; i < rtn.size(); i++) {
				String idx = rtn.get(i).getId();
				String filename = "";
				for (String[] x : ff) {
					// Each pair from RelIndexParser is [Target, Id]; the anchor's r:embed id is
					// matched against the Id, and the Target becomes the file name, or an empty
					// string when no Id matches.
					if (idx.equals(x[1])) {
						filename = x[0];
						break;
					}
				}
				rtn.get(i).setFileName(filename);
			}
			
			return rtn;
		} else {
			return rtn;
		}
	}
}
