/*
 * Reads a workbook styles part with SAX and fills one CellStyle with its number formats, fonts,
 * borders, fills and cell formats. startElement copies attributes into pending fields and uses
 * elem to decide which open container a child such as color or sz belongs to. endElement hands the
 * finished entry to CellStyle under the next id of its kind, then resets the pending fields.
 * Indexed colors become strings through colorList, which parse loads from the theme part beside
 * the styles file before parsing starts. The id counters are never reset, so a second parse on the
 * same instance continues the numbering.
 */
package com.calnelin.ibsheetLoader.loadExcel.parseXLSX;

import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The callbacks share mutable fields, so one instance serves one parse at a time, and getStyle is
 * complete only after that parse ends.
 */
public class StyleParser extends DefaultHandler {

	/**
	 * Receives every registered entry; it is created in the constructor and handed out by
	 * getStyle.
	 */
	private CellStyle cellStyle;
	/**
	 * Names the open container (xf, numFmt, font, border or fill); child elements are read only
	 * when it matches, and it becomes "" when a container closes.
	 */
	private String elem;
	/**
	 * Looked up by position for indexed attributes; after setColor(null) it is null, and lookups
	 * then give null or -1.
	 */
	private List<String> colorList;
	
	public StyleParser() {
		this(null);
	}

	/**
	 * A null argument builds a default list of 60 entries, the same as ThemeParser's defaults;
	 * otherwise the caller's list is stored itself, so setColor(int, String) writes into the
	 * caller's list.
	 */
	public StyleParser(List<String> colorList) {
		cellStyle = new CellStyle();
		if(colorList == null) {
			colorList = new ArrayList<String>();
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
		this.colorList = colorList;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	/**
	 * Example: on the default list getColor(1) gives "000000", while getColor(-1) and getColor(60)
	 * give null, as does any index when the list is null.
	 */
	protected String getColor(int idx) {
		if(colorList == null || idx <= -1 || colorList.size() <= idx) {
			return null;
		}else {
			return colorList.get(idx);
		}
	}
	/**
	 * indexOf returns the first match, so on the default list "FFFFFF" gives 0 even though it also
	 * sits at later positions; an absent color or a null list gives -1.
	 */
	protected int getColorIndex(String color) {
		if(colorList != null) {
			return colorList.indexOf(color);
		}else {
			return -1;
		}
	}
	/**
	 * Does nothing when the list is null; an index outside the list makes List.set throw
	 * IndexOutOfBoundsException.
	 */
	protected void setColor(int idx, String color) {
		if(colorList != null) {
			colorList.set(idx, color);
		}
	}
	/**
	 * Affects only later lookups; entries already added to the CellStyle keep the colors resolved
	 * before the swap.
	 */
	protected void setColor(List<String> colorList) {
		this.colorList = colorList;
	}
	
	/**
	 * styleId, fontId, fillId and borderId each start at 0 and rise by one per registered element,
	 * so ids follow document order with no gaps.
	 */
	private int styleId = 0;
	private int fontId = 0;
	private int fillId = 0;
	private int borderId = 0;
	/**
	 * Id and format code of the open numFmt element, passed to addNumFmt when it closes.
	 */
	private int numFmtId = 0;
	private String numFmt = "";
	/**
	 * Style attribute of each side of the open border; "" when the side has none.
	 */
	private String leftBorderStyle = "", rightBorderStyle = "", topBorderStyle= "", bottomBorderStyle= ""; 
	/**
	 * Color of the open font or border: colorIndex from an indexed attribute, color from an rgb
	 * attribute; when both are set, endElement uses the index.
	 */
	private int colorIndex = -1;
	private String color = "";
	/**
	 * Foreground and background of the open fill, each kept by index and by rgb string; -1 and ""
	 * mean not given.
	 */
	private int fgColorIndex = -1;
	private String fgColor = "";
	private int bgColorIndex = -1;
	private String bgColor = "";
	private String patternType = "";
	/**
	 * Alignment of the open xf; these are read only while elem is "xf".
	 */
	private String horizontal = "";
	private String vertical = "";
	private boolean wrapText = false;
	/**
	 * Indexes the open xf points to; -1 where the attribute is absent, and passed to addStyle as
	 * is.
	 */
	private int styleFontId = -1;
	private int styleFillId = -1;
	private int styleBorderId = -1;
	private int styleNumFmtId = -1;
	/**
	 * Starting values for the open font; endElement resets the font fields to these same values,
	 * so both places must change together.
	 */
	private int fontFamily = 2;
	private String fontName = "";
	private int fontSize = 10;
	private int charset = 129;
	private String scheme = "";
	private boolean bold = false;
	/**
	 * <cellStyleXfs></cellStyleXfs> skip
	 */
	private boolean hasXfid = false;
	/**
	 * <mc:AlternateContent></mc:AlternateContent> skip
	 */
	private boolean hasFall = false;
	/**
	 * True from the opening of cellXfs to its closing, with or without the x: prefix.
	 */
	private boolean inCellXfs = false;
	
	/**
	 * Every branch matches both the bare name and the x: prefixed name. mc:Fallback and cellXfs
	 * only set flags and sit outside the chain; the chain then handles at most one element per
	 * call.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Stays set until the next xf closes, and that xf is then not registered, wherever it
		// sits.
		if("mc:Fallback".equals(qName)){
			hasFall = true;
		}
		if("cellXfs".equals(qName) || "x:cellXfs".equals(qName)) {
			inCellXfs = true;
		}
		// Only xf elements inside cellXfs or carrying an xfId are registered in endElement, which
		// keeps the cellStyleXfs entries, which lack one, out of the style id sequence.
		if("xf".equals(qName) || "x:xf".equals(qName)) {
			// Marks xf as the open container, so a nested alignment element is read.
			elem = "xf";
			for (int i = 0; i < attributes.getLength(); i++) {
				if("numFmtId".equals(attributes.getQName(i))) {
					// Unlike the other numeric attributes these parses are not guarded, so a
					// non-numeric value throws NumberFormatException out of the parse.
					styleNumFmtId = Integer.parseInt(attributes.getValue(i));
				}else if("fontId".equals(attributes.getQName(i))) {
					styleFontId = Integer.parseInt(attributes.getValue(i));
				}else if("fillId".equals(attributes.getQName(i))) {
					styleFillId = Integer.parseInt(attributes.getValue(i));
				}else if("borderId".equals(attributes.getQName(i))) {
					styleBorderId = Integer.parseInt(attributes.getValue(i));	
				}else if("xfid".equals(attributes.getQName(i).toLowerCase())) {
					// Matched case-insensitively, so xfId and xfid both count.
					hasXfid = true;	
				}
			}
			return;
		}else if("numFmt".equals(qName) || "x:numFmt".equals(qName)) {
			elem = "numFmt";
			for (int i = 0; i < attributes.getLength(); i++) {
				if("numFmtId".equals(attributes.getQName(i))) {
					// A non-numeric id is ignored, and numFmtId keeps its earlier value because
					// endElement does not reset it.
					try {
						numFmtId = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}else if("formatCode".equals(attributes.getQName(i))) {
					numFmt = attributes.getValue(i);
				}
			}
			return;
		}else if("font".equals(qName) || "x:font".equals(qName)) {
			elem = "font";
			return;
		}else if("border".equals(qName) || "x:border".equals(qName)) {
			elem = "border";
			return;
		}else if("fill".equals(qName) || "x:fill".equals(qName)) {
			elem = "fill";
			return;
		}else if(("alignment".equals(qName) || "x:alignment".equals(qName) ) && "xf".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("horizontal".equals(attributes.getQName(i))) {
					horizontal = attributes.getValue(i);
				}else if("vertical".equals(attributes.getQName(i))) {
					vertical = attributes.getValue(i);
				}else if("wrapText".equals(attributes.getQName(i))) {
					// Only the exact value "1" turns wrapping on; "true" or "0" leaves it false.
					wrapText = "1".equals(attributes.getValue(i));
				}
			}
			return;
		}else if(("sz".equals(qName) || "x:sz".equals(qName)) && "font".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					// Only whole numbers are taken: val="11" sets 11, while val="10.5" fails
					// parseInt and the size keeps its current value, which is 10 after a reset.
					try {
						fontSize = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}
			}
			return;
		}else if(("color".equals(qName) || "x:color".equals(qName)) && "font".equals(elem)) {
			// indexed and rgb can both be set here; endElement then prefers the index.
			for (int i = 0; i < attributes.getLength(); i++) {
				if("indexed".equals(attributes.getQName(i))) {
					try {
						colorIndex = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}else if("rgb".equals(attributes.getQName(i))) {
					color = attributes.getValue(i);
				}
			}			
			return;
		}else if(("name".equals(qName) || "x:name".equals(qName)) && "font".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					fontName = attributes.getValue(i);
				}
			}
			return;
		}else if(("family".equals(qName) || "x:family".equals(qName)) && "font".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					try {
						fontFamily = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}
			}
			return;
		}else if(("scheme".equals(qName) || "x:scheme".equals(qName)) && "font".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					scheme = attributes.getValue(i);
				}
			}
		}else if(("charset".equals(qName) || "x:charset".equals(qName)) && "font".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("val".equals(attributes.getQName(i))) {
					try {
						charset = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}
			}
		}else if(("b".equals(qName) || "b".equals(qName)) && "font".equals(elem)) {
			bold = true;
		}else if(("patternFill".equals(qName) || "x:patternFill".equals(qName)) && "fill".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("patternType".equals(attributes.getQName(i))) {
					patternType = attributes.getValue(i);
				}
			}
			return;
		}else if(("fgColor".equals(qName) || "x:fgColor".equals(qName)) && "fill".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("indexed".equals(attributes.getQName(i))) {
					try {
						fgColorIndex = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}else if("rgb".equals(attributes.getQName(i))) {
					fgColor = attributes.getValue(i);
				}
			}
			return;
		}else if(("bgColor".equals(qName) || "x:bgColor".equals(qName)) && "fill".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("indexed".equals(attributes.getQName(i))) {
					try {
						bgColorIndex = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}else if("rgb".equals(attributes.getQName(i))) {
					bgColor = attributes.getValue(i);
				}
			}
			return;
		}else if(("left".equals(qName) || "x:left".equals(qName)) && "border".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("style".equals(attributes.getQName(i))) {
					leftBorderStyle = attributes.getValue(i);
				}
			}
			return;
		}else if(("right".equals(qName) || "x:right".equals(qName)) && "border".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("style".equals(attributes.getQName(i))) {
					rightBorderStyle = attributes.getValue(i);
				}
			}
			return;
		}else if(("top".equals(qName) || "x:top".equals(qName)) && "border".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("style".equals(attributes.getQName(i))) {
					topBorderStyle = attributes.getValue(i);
				}
			}
			return;
		}else if(("bottom".equals(qName) || "x:bottom".equals(qName)) && "border".equals(elem)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if("style".equals(attributes.getQName(i))) {
					bottomBorderStyle = attributes.getValue(i);
				}
			}
			return;
		}else if(("diagonal".equals(qName) || "x:diagonal".equals(qName)) && "border".equals(elem)) {
			// diagonal borders are ignored
			return;
		}else if(("color".equals(qName) || "x:color".equals(qName)) && "border".equals(elem)) {
			// These are the same fields a font color uses. Every side's color in a border writes
			// them, so the last color element read inside the border is the one kept.
			for (int i = 0; i < attributes.getLength(); i++) {
				if("indexed".equals(attributes.getQName(i))) {
					try {
						colorIndex = Integer.parseInt(attributes.getValue(i));
					}catch(Exception e) {}
				}else if("rgb".equals(attributes.getQName(i))) {
					color = attributes.getValue(i);
				}
			}			
			return;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("cellXfs".equals(qName) || "x:cellXfs".equals(qName)) {
			inCellXfs = false;
		}
		if("xf".equals(qName) || "x:xf".equals(qName)) {
			// Each registered xf takes the next styleId, so skipped xf elements leave no gap in
			// the numbering.
			if((hasXfid || inCellXfs) && !hasFall) {
				cellStyle.addStyle(styleId++, vertical, horizontal, styleFontId, styleFillId, styleBorderId, styleNumFmtId, wrapText);
			}
			// Reset happens for every xf, registered or not, so values from a skipped xf never
			// leak into the next one.
			horizontal = "";
			vertical = "";
			wrapText = false;
			styleFontId = -1;
			styleFillId = -1;
			styleBorderId = -1;
			styleNumFmtId = -1;
			elem = "";
			hasXfid = false;
			hasFall = false;
		}else if("numFmt".equals(qName) || "x:numFmt".equals(qName)) {
			// Uses the numFmtId read from the opening tag; only the format code is cleared here.
			cellStyle.addNumFmt(numFmtId, numFmt);
			numFmt = "";
			elem = "";
		}else if("font".equals(qName) || "x:font".equals(qName)) {
			// Example: a font with color indexed="1" is added with getColor(1), which is "000000"
			// on the default list. A font with only rgb="FF112233" passes that string through
			// unchanged. A font with neither passes "", left by the last reset.
			if(colorIndex > -1) {
				cellStyle.addFont(fontId++, fontFamily, fontName, fontSize, getColor(colorIndex), bold);
			}else {
				cellStyle.addFont(fontId++, fontFamily, fontName, fontSize, color, bold);
			}
			// charset and scheme are reset here but are never passed to addFont.
			fontFamily = 2;
			fontName = "";
			fontSize = 10;
			charset = 129;
			scheme = "";
			bold = false;
			elem = "";
		}else if("border".equals(qName) || "x:border".equals(qName)) {
			// As for fonts, the index wins over rgb; the color used is the last one read among the
			// border's sides.
			if(colorIndex > -1) {
				cellStyle.addBorder(borderId++, leftBorderStyle, rightBorderStyle, topBorderStyle, bottomBorderStyle, getColor(colorIndex));
			}else {
				cellStyle.addBorder(borderId++, leftBorderStyle, rightBorderStyle, topBorderStyle, bottomBorderStyle, color);
			}
			leftBorderStyle = rightBorderStyle = topBorderStyle = bottomBorderStyle = "";
			elem = "";
		}else if("fill".equals(qName) || "x:fill".equals(qName)) {
			// The fill's colour is its foreground, by index or rgb; without one, the background's.
			if(fgColorIndex > -1 || ("".equals(fgColor) && bgColorIndex > -1)) {
				// Example on the default list: fgColor indexed="3" gives getColor(3), "FF0000". No
				// fgColor with bgColor indexed="5" gives getColor(5). An fgColor rgb with a
				// bgColor index fails the test and passes the fg rgb string. Neither side set
				// passes bgColor, which is "".
				cellStyle.addFill(fillId++, "FFFFFF", getColor(fgColorIndex > -1 ? fgColorIndex : bgColorIndex), patternType);//TODO: "FFFFFF" 사용해야하나?
			}else {
				cellStyle.addFill(fillId++, "FFFFFF", "".equals(fgColor) ? bgColor : fgColor, patternType);//TODO: "FFFFFF" 사용해야하나?
			}
			fgColorIndex = -1;
			fgColor = "";
			bgColorIndex = -1;
			bgColor = "";
			patternType = "";
			elem = "";
		}
		
		// Every container close leaves elem as "", so the shared font and border color is cleared
		// before the next font or border begins.
		if("".equals(elem)) {
			colorIndex = -1;
			color = "";
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
	    super.endDocument();
	}
	
	/**
	 * Returns the live CellStyle, which is complete only once the parse has finished.
	 */
	public CellStyle getStyle() {
		return cellStyle;
	}
	
	/**
	 * Runs a whole parse: it loads the theme colors, then feeds the styles file to a new handler
	 * built on them.
	 */
	public static CellStyle parse(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Turns on the parser feature that rejects any DOCTYPE declaration, so a file containing
		// one fails with an exception instead of being read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		// Looks for theme/theme1.xml under the styles file's own folder. With ThemeParser's list,
		// indexed values 0 to 59 hit the defaults and 60 onward hit the theme's srgbClr values in
		// order.
		List<String> colorList = ThemeParser.parse(new File(file.getParent(), "theme/theme1.xml"));
        StyleParser sp = new StyleParser(colorList);
        parser.parse(file, sp);
        return sp.getStyle();
	}
	
}
