/*
 * Builds an .xlsx package in memory. Template XML parts are read from the classpath into DOM
 * documents, and each new sheet is registered by patching the workbook, relationship, content-type
 * and app-properties documents. Callers then supply sheet, drawing, shared-string and style
 * content through the finalize methods, as builders, strings, bytes or file paths. makeZip
 * serializes every document and adds all collected parts to a ZipFileHandler. The maps are keyed
 * by zip entry path and makeZip sets them to null, so createSheet and the finalize steps must all
 * come before a single makeExcelFile or makeExcelToStream call.
 */
package com.calnelin.ibsheet.excel.xlsx;

import com.calnelin.ibsheet.util.ZipFileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XLSXHelper {
	/**
	 * Classpath folder that every template name passed to readResource is resolved under.
	 */
	private final String RESOURCE_PATH = "xlsx_resource/";
	private DocumentBuilderFactory df;
	private DocumentBuilder db;
	public XLSXHelper() throws ParserConfigurationException, SAXException, IOException {
		init();
	}
	/**
	 * Count of sheets created so far; it also supplies the 1-based number in each new sheet's part
	 * names, relationship ids and sheetId.
	 */
	private int sheetNum = 0;
	/**
	 * Maps each sheet's unique name to its 0-based tab position, which createSheet shifts when a
	 * sheet is inserted.
	 */
	private Map<String, Integer> sheetNames;
	private Map<String, byte[]> images;

	/**
	 * Parsed template documents keyed by their zip entry path; they stay editable until makeZip
	 * serializes them.
	 */
	private Map<String, Document> xl_xml;
	/**
	 * Part content keyed by zip entry path, in builder, string, byte and file-path form; a null
	 * value is a placeholder that makeZip skips.
	 */
	private Map<String, StringBuilder> xlStrings;
	private Map<String, String> xlStringStrs;
	private Map<String, byte[]> xlStringByte;
	private Map<String, String> xlFiles;

	private void init() throws ParserConfigurationException, SAXException, IOException{
		this.df = DocumentBuilderFactory.newInstance();
		this.db = df.newDocumentBuilder();
		// The created and modified stamps in core.xml both get this one timestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		String dt = sdf.format(new Date());
		xl_xml = new HashMap<String, Document>();
		xlStrings = new HashMap<String, StringBuilder>();
		xlStringStrs = new HashMap<String, String>();
		xlStringByte = new HashMap<String, byte[]>();
		xlFiles = new HashMap<String, String>();
		
		// Loading order matters only in that core.xml and app.xml must be loaded before they are
		// edited here and in createSheet.
		addResource("[Content_Types].xml");
		// The zip entry "_rels/.rels" is filled from the template resource "_rels/_.rels".
		addResource("_rels/.rels", "_rels/_.rels");
		addResource("docProps/core.xml");
		Document core = xl_xml.get("docProps/core.xml");
		core.getElementsByTagName("dcterms:created").item(0).setTextContent(dt);
		core.getElementsByTagName("dcterms:modified").item(0).setTextContent(dt);
		addResource("docProps/app.xml");

		addResource("xl/workbook.xml");
		addResource("xl/theme/theme1.xml");

		addResource("xl/_rels/workbook.xml.rels");
		
		// A fresh helper starts with no sheets, so the first createSheet gets number 1.
		sheetNum = 0;
		sheetNames = new HashMap<String, Integer>();
	}

	/**
	 * Returns an empty string for a null document instead of failing in the transformer.
	 */
	public String getXML(Document xmlDoc) throws Exception {
		if (xmlDoc != null) {
			return toString(xmlDoc);
		}
		return "";
	} 

	/**
	 * Builds a new transformer on each call, writing UTF-8 with standalone="no" in the XML
	 * declaration.
	 */
	private Transformer getTr() throws Exception{
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		return transformer;
	}

	/**
	 * Serializes the document to an XML string.
	 */
	private String toString(Document doc) throws Exception {
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		getTr().transform(domSource, result);
		
		return writer.toString();
	}
	/**
	 * Parses a template from the classpath under RESOURCE_PATH.
	 */
	private Document readResource(String filePath) throws SAXException, IOException{
		InputStream is = getClass().getClassLoader().getResourceAsStream(new StringBuilder(RESOURCE_PATH).append(filePath).toString());
		Document doc = db.parse(is);
		return doc;
	}
	/**
	 * The first document loaded under a path wins; later calls for the same path do not reread or
	 * reset it.
	 */
	private void addResource(String path) throws SAXException, IOException {
		if (xl_xml == null) {
			xl_xml = new HashMap<String, Document>();
		}
		if (!xl_xml.containsKey(path)) {
			xl_xml.put(path, readResource(path));
		}
	}
	/**
	 * Separates the zip entry name (key) from the template it is read from, so one template can
	 * seed several parts, as with the per-sheet rels files.
	 */
	private void addResource(String key, String path) throws SAXException, IOException {
		if (xl_xml == null) {
			xl_xml = new HashMap<String, Document>();
		}
		if (!xl_xml.containsKey(key)) {
			xl_xml.put(key, readResource(path));
		}
	}
	private ZipFileHandler makeZip() throws Exception{
		ZipFileHandler zip = new ZipFileHandler();
		// Each DOM is serialized to text and then dropped from the map to release memory before
		// the other parts are added.
		for (String k : xl_xml.keySet()) {
			zip.addFile(k, toString(xl_xml.get(k)));
			xl_xml.put(k, null);
		}
		xl_xml = null;
		
		// Only non-null entries are written, so placeholders from createSheet produce no zip entry
		// unless a finalize step replaced them.
		if (xlStrings != null) {
			for (String k : xlStrings.keySet()) {
				if (xlStrings.get(k) != null) {
					zip.addFile(k, xlStrings.get(k));
				}
			}
			xlStrings = null;
		}
		if (xlStringStrs != null) {
			for (String k : xlStringStrs.keySet()) {
				if (xlStringStrs.get(k) != null) {
					zip.addFile(k, xlStringStrs.get(k));
				}
			}
			xlStringStrs = null;
		}
		if (xlStringByte != null) {
			for (String k : xlStringByte.keySet()) {
				if (xlStringByte.get(k) != null) {
					zip.addFile(k, xlStringByte.get(k));
				}
			}
			xlStringByte = null;
		}
		if (xlFiles != null) {
			for (String k : xlFiles.keySet()) {
				// A path is added only when it names an existing regular file; an exception on one
				// entry is swallowed and the loop moves on.
				try {
					if (xlFiles.get(k) != null) {
						File f = new File(xlFiles.get(k));
						if (f.isFile()) {
							zip.addFile(k, f);
						}
					}
				} catch (Exception e) {}
			}
			xlFiles = null;
		}
		if (images != null) {
			for (String k : images.keySet()) {
				try {
					if (images.get(k) != null) {
						// Image keys are bare file names, so they are placed under xl/media/ here.
						zip.addFile(new StringBuilder("xl/media/").append(k).toString(), images.get(k));
					}
				} catch (Exception e) {}
			}
			images = null;
		}
		return zip;
	}
	public void makeExcelFile(String fileName) throws Exception {
		makeZip().makeZipFile(fileName);
	}
	public void makeExcelToStream(OutputStream out) throws Exception {
		makeZip().writeZipFile(out);
	}
	public void createSheet(String sheetName) throws SAXException, IOException{
		createSheet(sheetName, -1);
	}
	/**
	 * A sheetPos of -1, or one no existing sheet holds, appends at position sheetNum. A position
	 * already in use shifts that sheet and all later ones up by one. Example: with A=0 and B=1,
	 * createSheet("C", 1) makes B=2 and C=1.
	 */
	public void createSheet(String sheetName, int sheetPos) throws SAXException, IOException{
		boolean isInsert = false;
		if (sheetPos > -1 && sheetNames.containsValue(sheetPos)) {
			for(String key: sheetNames.keySet()) {
				if (sheetNames.get(key) >= sheetPos) {
					sheetNames.put(key, sheetNames.get(key) + 1);
				}
			}
			isInsert = true;
		} else if (sheetPos > -1 && !sheetNames.containsValue(sheetPos)) {
			sheetPos = sheetNum;
		} else {
			sheetPos = sheetNum;
		}
		String nSheetName = sheetName;
		int sidx = 1;
		// Duplicate names get a counter suffix on the requested name: a second "Data" becomes
		// "Data(1)", a third "Data(2)".
		while(sheetNames.containsKey(nSheetName)) {
			nSheetName = new StringBuilder(String.valueOf(sheetName)).append("(").append(sidx++).append(")").toString();
		}
		sheetName = nSheetName;
		sheetNames.put(nSheetName, sheetPos);
		// Part files are numbered by creation count, not by tab position, so an inserted sheet
		// still gets the next free number.
		sheetNum++;
		
		// Placeholder entries reserve the sheet part; makeZip skips them until a finalize step
		// stores content under the same key.
		xlStrings.put(new StringBuilder("xl/worksheets/sheet").append(sheetNum).append(".xml").toString(), null);
		xlFiles.put(new StringBuilder("xl/worksheets/sheet").append(sheetNum).append(".xml").toString(), null);

		Document w = xl_xml.get("docProps/app.xml");

		// In app.xml the first vt:i4 under HeadingPairs holds the sheet count, and the
		// TitlesOfParts vector gets its size updated and the new name appended at its end.
		Element el = (Element)w.getElementsByTagName("HeadingPairs").item(0);
		el = (Element)el.getElementsByTagName("vt:i4").item(0);
		el.setTextContent(String.valueOf(sheetNum));
		
		el = (Element)w.getElementsByTagName("TitlesOfParts").item(0);
		el = (Element)el.getElementsByTagName("vt:vector").item(0);
		el.setAttribute("size", String.valueOf(sheetNum));
		
		Element t = w.createElement("vt:lpstr");
		t.setTextContent(sheetName);
		el.appendChild(t);

		// Relationship rId<n> in the workbook rels is what the sheet element's r:id refers to, so
		// both use the same sheetNum.
		w = xl_xml.get("xl/_rels/workbook.xml.rels");
		el = (Element)w.getElementsByTagName("Relationships").item(0);
		t = w.createElement("Relationship");
		t.setAttribute("Id", new StringBuilder("rId").append(sheetNum).toString());
		t.setAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet");
		t.setAttribute("Target", new StringBuilder("worksheets/sheet").append(sheetNum).append(".xml").toString());
		el.appendChild(t);

		w = xl_xml.get("xl/workbook.xml");
		el = (Element)w.getElementsByTagName("sheets").item(0);
		t = w.createElement("sheet");
		t.setAttribute("name", sheetName);
		t.setAttribute("sheetId", String.valueOf(sheetNum));
		t.setAttribute("r:id", new StringBuilder("rId").append(sheetNum).toString());
		if (isInsert) {
			NodeList nl = el.getElementsByTagName("sheet");
			// On insert the new element goes before the sheet element currently at sheetPos. In
			// the example above it lands before B, giving A, C, B.
			for(int i=0;i<nl.getLength();i++) {
				if (i == sheetPos) {
					el.insertBefore(t, nl.item(i));
					break;
				}
			}
		} else {
			el.appendChild(t);
		}

		// Every sheet gets content-type overrides for its worksheet part and for its drawing part.
		w = xl_xml.get("[Content_Types].xml");
		el = (Element)w.getElementsByTagName("Types").item(0);
		t = w.createElement("Override");
		t.setAttribute("PartName", new StringBuilder("/xl/worksheets/sheet").append(sheetNum).append(".xml").toString());
		t.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
		el.appendChild(t);
		
		t = w.createElement("Override");
		t.setAttribute("PartName", new StringBuilder("/xl/drawings/drawing").append(sheetNum).append(".xml").toString());
		t.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml");
		el.appendChild(t);

		// Each sheet's rels file is a copy of the shared template, keyed by the sheet number.
		addResource(new StringBuilder("xl/worksheets/_rels/sheet").append(sheetNum).append(".xml.rels").toString(), "xl/worksheets/_rels/_sheet.xml.rels");
		
		xlStrings.put(new StringBuilder("xl/drawings/drawing").append(sheetNum).append(".xml").toString(), null);
		xlFiles.put(new StringBuilder("xl/drawings/drawing").append(sheetNum).append(".xml").toString(), null);
		xlStrings.put(new StringBuilder("xl/drawings/_rels/drawing").append(sheetNum).append(".xml.rels").toString(), null);
		xlFiles.put(new StringBuilder("xl/drawings/_rels/drawing").append(sheetNum).append(".xml.rels").toString(), null);
		
		// The rels file links the sheet to its drawing part under the fixed id rId1.
		w = xl_xml.get(new StringBuilder("xl/worksheets/_rels/sheet").append(sheetNum).append(".xml.rels").toString());
		t = w.createElement("Relationship");
		t.setAttribute("Id", "rId1");
		t.setAttribute("Target", new StringBuilder("../drawings/drawing").append(sheetNum).append(".xml").toString());
		t.setAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing");
		
		el = (Element)w.getElementsByTagName("Relationships").item(0);
		el.appendChild(t);
	}
	/**
	 * Looks up the name whose stored position equals idx and removes by name; an unknown position
	 * throws IOException.
	 */
	public void removeSheet(int idx) throws SAXException, IOException {
		if (!sheetNames.containsValue(idx)) throw new IOException("invalid sheetNum");
		String sheetName = null;
		for(String key: sheetNames.keySet()) {
			if (sheetNames.get(key) == idx) {
				sheetName = key;
				break;
			}
		}
		if (sheetName != null) {
			removeSheet(sheetName);
		} else{
			throw new IOException("invalid sheetName");
		}
	}
	public void removeSheet(String sheetName) throws SAXException, IOException {
		if (!sheetNames.containsKey(sheetName)) {
			throw new IOException("invalid sheetName");
		} else {
			int ss = sheetNames.get(sheetName);
			// The part key is the stored position plus one, the same mapping the finalize steps
			// use.
			xlStrings.remove(new StringBuilder("xl/worksheets/sheet").append(ss+1).append(".xml").toString());
			xlFiles.remove(new StringBuilder("xl/worksheets/sheet").append(ss+1).append(".xml").toString());

			Document w = xl_xml.get("xl/workbook.xml");
			Element sheets = (Element)w.getElementsByTagName("sheets").item(0);
			NodeList nl = w.getElementsByTagName("sheet");
			// Removes every sheet element whose name attribute matches.
			for (int i=0; i<nl.getLength(); i++) {
				Element el = (Element)nl.item(i);
				if (el.hasAttribute("name") && el.getAttribute("name").equals(sheetName)) {
					sheets.removeChild(el);
				}
			}
		}
	}
	/**
	 * Each finalize step stores content under the part path for sheet idx + 1, so idx 0 writes
	 * xl/worksheets/sheet1.xml and replaces any placeholder there.
	 */
	protected void finalizeStep1_Sheet(int idx, StringBuilder sheets) {
		xlStrings.put(new StringBuilder("xl/worksheets/sheet").append(idx + 1).append(".xml").toString(), sheets);
	}
	protected void finalizeStep1_Sheet(int idx, String sheetStr) {
		xlStringStrs.put(new StringBuilder("xl/worksheets/sheet").append(idx + 1).append(".xml").toString(), sheetStr);
	}	
	protected void finalizeStep1_Sheet(int idx, byte[] bytes) {
		xlStringByte.put(new StringBuilder("xl/worksheets/sheet").append(idx + 1).append(".xml").toString(), bytes);
	}
	protected void finalizeStep1_1_Drawings(int idx, StringBuilder drawings) {
		xlStrings.put(new StringBuilder("xl/drawings/drawing").append(idx + 1).append(".xml").toString(), drawings);
	}
	protected void finalizeStep1_2_DrawingRels(int idx, StringBuilder drawings) {
		xlStrings.put(new StringBuilder("xl/drawings/_rels/drawing").append(idx + 1).append(".xml.rels").toString(), drawings);
	}	
	protected void finalizeStep2_SharedString(StringBuilder sharedString) {
		xlStrings.put("xl/sharedStrings.xml", sharedString);
	}
	protected void finalizeStep3_Styles(StringBuilder styles) {
		xlStrings.put("xl/styles.xml", styles);
	}
	/**
	 * A file-path form: makeZip reads the file named here when it builds the package.
	 */
	protected void finalizeStep1_SheetFile(int idx, String fileName) {
		xlFiles.put(new StringBuilder("xl/worksheets/sheet").append(idx + 1).append(".xml").toString(), fileName);
	}
	protected void finalizeStep2_SharedStringFile(String fileName) {
		xlFiles.put("xl/sharedStrings.xml", fileName);
	}
	protected void finalizeStep3_StylesFile(String fileName) {
		xlFiles.put("xl/styles.xml", fileName);
	}
	private String addImage(byte[] bytes) {
		if (images == null) {
			images = new HashMap<String, byte[]>();
		}
		// New keys count up from the map size, so the first image is image1.jpeg, the second
		// image2.jpeg.
		int idx = images.size() + 1;
		String key = new StringBuilder("image").append(idx).append(".jpeg").toString();
		images.put(key, bytes);
		return key;
	}
	public String getImage(byte[] bytes) {
		if (images == null) {
			images = new HashMap<String, byte[]>();
		}
		for (String key: images.keySet()) {
			if (images.get(key) != null) {
				// For arrays, equals compares identity, so only the same array instance reuses a
				// key; another array with equal bytes gets a new image entry.
				if (images.get(key).equals(bytes)) {
					return key;
				}
			}
		}
		return addImage(bytes);
	}
	/**
	 * Takes a 1-based index: 1 maps to image1.jpeg. Returns null when no such image exists.
	 */
	public String getImageFileName(int idx) {
		String key = new StringBuilder("image").append(idx).append(".jpeg").toString();
		if (images != null) {
			if (images.containsKey(key)) {
				return key;
			}
		}
		return null;
	}
	/**
	 * Takes a 0-based index, unlike getImageFileName: 0 reads image1.jpeg. Returns null when
	 * absent.
	 */
	public byte[] getImageData(int idx) {
		String key = new StringBuilder("image").append(idx + 1).append(".jpeg").toString();
		if (images != null) {
			if (images.containsKey(key)) {
				return images.get(key);
			}
		}
		return null;
	}
}
