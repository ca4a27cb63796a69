/*
 * Builds a DOM document whose root IBSheet element gains one sheet element per addSheet call, and
 * serializes it to text with an identity Transformer. Each sheet holds a header element and a data
 * element with numbered row elements. Their col children carry the column index, the
 * CellUtil.getCidx value and the save name as attributes, and the cell text as content. The
 * document stays in memory until finish writes it through the writer in the configured encoding;
 * close then drops it, so all sheets must be added before finish.
 */
package com.calnelin.ibsheet.text;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CellUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHandler implements IBSheetHandlerInterface {
	private List<IBSheetData> sheets;
	private String encoding;
	private String fileName;
	private OutputStream os;
	private DocumentBuilderFactory df;
	private DocumentBuilder db;
	private Document xmlDoc;
	private TransformerFactory tf;
	private Transformer transformer;

	private OutputStreamWriter writer = null;

	private boolean logWrite;
	private IBSheetDown parent;

	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}

	public void setParent(IBSheetDown parent) {
		this.parent = parent;
	}

	public XMLHandler(String encoding, String fileName) throws Exception {
		this.encoding = encoding;
		this.fileName = fileName;
		init(new FileOutputStream(new File(fileName)));
	}

	public XMLHandler(String encoding, OutputStream out) throws Exception {
		this.encoding = encoding;
		this.os = out;
		init(out);
	}

	/**
	 * Creates the root element up front, so addSheet finds it on every call.
	 */
	private void init(OutputStream out) throws Exception {
		this.writer = new OutputStreamWriter(out, encoding);
		this.sheets = new ArrayList<IBSheetData>();
		df = DocumentBuilderFactory.newInstance();
		db = df.newDocumentBuilder();
		xmlDoc = db.newDocument();
		xmlDoc.setXmlVersion("1.0");
		xmlDoc.setXmlStandalone(true);
		Element el = xmlDoc.createElement("IBSheet");
		xmlDoc.appendChild(el);
	}

	/**
	 * Encodes with the same encoding that getTr names in the XML declaration; returns null once
	 * close has dropped the document.
	 */
	public byte[] getBytes() throws Exception {
		if (xmlDoc != null) {
			return getXML().getBytes(encoding);
		} else {
			return null;
		}
	}

	@Override
	public int getSheetNum() {
		return (this.sheets == null ? 0 : this.sheets.size());
	}

	public void addSheetParser(final List<IBSheetDataParser> parserList) throws Exception {
		if (parserList != null) {
			for (IBSheetDataParser row : parserList) {
				this.addSheet(row.getSheetData());
				row.close();
				row = null;
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void addSheet(IBSheetData sheetData) throws Exception {
		Element tmpSheet = xmlDoc.createElement("sheet");
		if (sheets == null) {
			sheets = new ArrayList<IBSheetData>();
		}
		sheets.add(sheetData);

		tmpSheet.setAttribute("sheetName", sheetData.getSheetName());
		// sheetNum is read after the sheet is added, so the first sheet is numbered 1.
		tmpSheet.setAttribute("sheetNum", String.valueOf(getSheetNum()));
		// Both the header and the data element are emitted even when empty, each with its row
		// count as an attribute.
		Element headerObj = xmlDoc.createElement("header");
		Element dataObj = xmlDoc.createElement("data");
		if (sheetData.isDownHeader()) {
			for (int i = 0; i < sheetData.getHeaderRows(); i++) {
				Element headerRowObj = xmlDoc.createElement("row");
				headerRowObj.setAttribute("id", String.valueOf(i));
				// The column count comes from the save names, so every header row gets one col per
				// save name.
				for (int j = 0; j < sheetData.getSaveNames().size(); j++) {
					Element headerColObj = xmlDoc.createElement("col");
					headerColObj.setAttribute("id", String.valueOf(j));
					headerColObj.setAttribute("excel", CellUtil.getCidx(j));
					headerColObj.setAttribute("saveName", sheetData.getSaveNames().get(j));
					headerColObj.setTextContent(sheetData.getHeaders(i, j));
					headerRowObj.appendChild(headerColObj);
				}
				headerObj.appendChild(headerRowObj);
			}
			// Reports getHeaderRows here; without a downloaded header, the element stays empty
			// with "0".
			headerObj.setAttribute("headerRows", String.valueOf(sheetData.getHeaderRows()));
		} else {
			headerObj.setAttribute("headerRows", "0");
		}

		String[] cellArr = null;
		String cellVal = null;
		for (int i = 0; i < sheetData.getDataRows(); i++) {
			Element dataRowObj = xmlDoc.createElement("row");
			dataRowObj.setAttribute("id", String.valueOf(i));
			// Row mode fetches a whole row array once per row, while map mode asks getCellData for
			// each cell.
			if (sheetData.useRowMode()) {
				cellArr = sheetData.getCellArray(i);
			}
			for (int j = 0; j < sheetData.getSaveNames().size(); j++) {
				if (sheetData.useRowMode()) {
					// Short rows are padded: a 3-cell row with 5 save names gets empty col
					// elements for columns 3 and 4.
					if (cellArr.length > j) {
						// text only, without the background-colour suffix (as in map mode)
						cellVal = cellArr[j].split(sheetData.getDelimCellData(), -1)[0];
					} else {
						cellVal = "";
					}
				} else {
					cellVal = sheetData.getCellData(i, j, true);
				}
				Element dataColObj = xmlDoc.createElement("col");
				dataColObj.setAttribute("id", String.valueOf(j));
				dataColObj.setAttribute("excel", CellUtil.getCidx(j));
				dataColObj.setAttribute("saveName", sheetData.getSaveNames().get(j));
				dataColObj.setTextContent(cellVal);
				dataRowObj.appendChild(dataColObj);
			}
			dataObj.appendChild(dataRowObj);
		}
		// Equals the number of row elements appended by the loop above.
		dataObj.setAttribute("dataRows", String.valueOf(sheetData.getDataRows()));
		tmpSheet.appendChild(headerObj);
		tmpSheet.appendChild(dataObj);
		// All reads from sheetData are finished by this point, and the DOM already holds every
		// value it needs.
		sheetData.close();
		sheetData = null;
		Element root = null;
		// getElementsByTagName returns matches in document order, so item(0) is the root created
		// in init.
		if (xmlDoc.getElementsByTagName("IBSheet").getLength() > 0) {
			root = (Element) xmlDoc.getElementsByTagName("IBSheet").item(0);
		} else {
			root = xmlDoc.createElement("IBSheet");
			xmlDoc.appendChild(root);
		}
		root.appendChild(tmpSheet);
	}

	@Override
	public void finish() throws Exception {
		if (writer != null) {
			writer.write(getXML());
			writer.flush();
			writer.close();
		}
		// close clears the document afterwards, so getXML then returns an empty string.
		close();
	}

	@Override
	public void close() {
		this.parent = null;
		if (this.xmlDoc != null) {
			this.xmlDoc = null;
		}
	}

	/**
	 * Serializes the full document on every call, and nothing is cached.
	 */
	public String getXML() throws Exception {
		if (xmlDoc != null) {
			return toString(xmlDoc);
		} else {
			return "";
		}
	}

	/**
	 * Builds a new factory and transformer on each call; the declaration names the configured
	 * encoding in upper case, so utf-8 becomes UTF-8.
	 */
	private Transformer getTr() throws Exception {
		tf = TransformerFactory.newInstance();
		transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding.toUpperCase());
		// This output property sets the standalone value written in the serialized declaration.
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		return transformer;
	}

	/**
	 * An identity transform of the DOM into a StringWriter, which yields the document text
	 * including its XML declaration.
	 */
	private String toString(Document doc) throws Exception {
		DOMSource domSource = new DOMSource(doc);
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		getTr().transform(domSource, sr);
		return sw.toString();
	}

	public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {

	}

	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {

	}

	public void addChart(Map<String, String> extendParamMap) throws Exception {

	}
}
