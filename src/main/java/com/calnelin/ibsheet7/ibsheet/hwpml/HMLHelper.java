/*
 * Builds an HWPML document in memory as a DOM tree and writes it out as XML, either to a file or
 * as a download in a servlet response. makeHml must run first: it creates a HEAD holding a mapping
 * table of fonts, border fills, character shapes, paragraph shapes and named styles, one BODY
 * section and a TAIL, and it reads the font, color, orientation and margin settings at that
 * moment. The public add methods then append paragraphs, tables and pictures to that section,
 * looking up paragraph-shape and style ids by style name in the table makeHml built. Pictures also
 * register their base64 data in the TAIL and the mapping table. getXML, saveFile and toStream
 * serialize whatever tree exists at the time of the call, using a Transformer set to the
 * configured encoding.
 */
package com.calnelin.ibsheet7.ibsheet.hwpml;

import com.calnelin.ibsheet7.util.Common;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HMLHelper {
	/**
	 * The document under construction; null until makeHml runs, which is what getXML and saveFile
	 * test before serializing.
	 */
	private Document xmlDoc;
	/**
	 * Both are replaced on every getTr call, so they only hold the Transformer used by the most
	 * recent serialization.
	 */
	private TransformerFactory tf;
	private Transformer transformer;
	/**
	 * Read only by makeSection, so it must be fixed through a constructor before makeHml; it
	 * selects which page dimension becomes maxWidth and which becomes maxHeight.
	 */
	private boolean isLandscape = false;

	/**
	 * Id of the section makeSection appended last; every public add method targets this section,
	 * and with a single makeSection call it stays 0.
	 */
	private int lastSectionNum = 0;

	/**
	 * Kept as fields so later calls can extend the tree: addLine searches hmlBody for sections,
	 * putImageSource adds BINDATASTORAGE to hmlTail and BINDATALIST to mapping.
	 */
	private Element hmlHead, hmlBody, hmlTail, hmlRoot, mapping;
	/**
	 * Each list mirrors the elements its make method appended and is created on that method's
	 * first call; styleList is what getParaNum and getStyleNum search, and fontList keeps only the
	 * Hangul FONT of each makeFontFace call.
	 */
	private List<Element> parashapeList, styleList, fontList, charList, borderList;
	/**
	 * Header colors are decimal color strings; the setters convert web colors through getHColor,
	 * and makeHml copies the values into the header char shape and border fill, so they must be
	 * set before makeHml.
	 */
	private String headerFontColor = "0";
	private String headerBgColor = "14462854";
	private boolean headerFontBold = false;

	/**
	 * Font names and heights (height strings such as "1000") are read once by makeHml when it
	 * builds the font faces and char shapes.
	 */
	private String fontDataName = "함초롬돋움";
	private String fontDataHeight = "1000";
	private String fontheaderName = "함초롬바탕";
	private String fontHeaderHeight = "1000";

	/**
	 * Border fill ids assigned by makeHml; makeHeaderBorder numbers from 1, so they end up 1, 2
	 * and 3.
	 */
	private int borderNone = 0;
	private int borderSolid = 0;
	private int borderHeader = 0;

	/**
	 * Font ids returned by makeFontFace during makeHml: 0, 1 and 2, one per call in call order.
	 */
	private int fontNone = 0;
	private int fontData = 0;
	private int fontHeader = 0;

	/**
	 * Char shape ids assigned by makeHml: charNone is 1, charData 2 and charHeader 7, because the
	 * unassigned calls around them also take ids.
	 */
	private int charNone = 0;
	private int charData = 0;
	private int charHeader = 0;

	/**
	 * Count of lines added; while it is 0 the next line is written into the section's first
	 * paragraph instead of a new one.
	 */
	private int totalLines = 0;

	/**
	 * Every instance id handed out so far, so getInstId never returns the same value twice for
	 * this helper.
	 */
	private Set<Integer> instIds;

	/**
	 * Multiplier applied per image unit in makeImage, together with the caller's scale.
	 */
	private int ppx = 74;
	private int pph = 283;
	/**
	 * Page size used to clamp table and picture sizes; makeSection resets both, swapping them when
	 * isLandscape is set.
	 */
	private int maxWidth = 59528;
	private int maxHeight = 84188;
	/**
	 * Margin defaults; makeSection writes them into PAGEMARGIN once, while makeTable and makeImage
	 * read the current values each time they clamp a size.
	 */
	private int marginTop = 2843;
	private int marginBottom = 2843;
	private int marginLeftRight = 2843;

	/**
	 * Set this before makeHml for the page margin to change; a later call only changes the
	 * clamping limits of tables and pictures added afterwards.
	 */
	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMarginLeftRight(int marginLeftRight) {
		this.marginLeftRight = marginLeftRight;
	}

	/**
	 * Used both as the Transformer's ENCODING property and as the charset for turning the XML
	 * string into bytes, so the declaration and the bytes agree.
	 */
	private String xmlEncoding = "UTF-8";

	/**
	 * The constructors only store settings; nothing is built until makeHml.
	 */
	public HMLHelper(String encoding, boolean isLandscape) throws Exception {
		this.xmlEncoding = encoding;
		this.isLandscape = isLandscape;
	}

	public HMLHelper(String encoding) throws Exception {
		this.xmlEncoding = encoding;
	}

	public HMLHelper(boolean isLandscape) throws Exception {
		this.isLandscape = isLandscape;
	}

	public HMLHelper() throws Exception {
	}

	/**
	 * Returns the live tree, so changes made through it show up in the next getXML, saveFile or
	 * toStream.
	 */
	public Document getXmlDoc() {
		return xmlDoc;
	}

	/**
	 * Each call creates a new Document and reassigns the root, head, body, tail and mapping
	 * fields, so elements built against an earlier document cannot be appended to the new one.
	 */
	public void makeHml() throws Exception {

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		xmlDoc = domBuilder.newDocument();
		xmlDoc.setXmlVersion("1.0");
		hmlRoot = xmlDoc.createElement("HWPML");
		hmlRoot.setAttribute("Style", "embed");
		hmlRoot.setAttribute("SubVersion", "8.0.0.0");
		hmlRoot.setAttribute("Version", "2.8");
		hmlHead = xmlDoc.createElement("HEAD");
		// SecCnt matches the single section that makeSection adds below.
		hmlHead.setAttribute("SecCnt", "1");
		Element docSum = xmlDoc.createElement("DOCSUMMARY");
		Element dateEl = xmlDoc.createElement("DATE");
		Date now = new Date();
		// The DATE text is the full Korean-locale date followed by the time with the AM/PM marker.
		DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Locale.KOREAN);
		SimpleDateFormat sdf = new SimpleDateFormat(" a hh:mm:ss", Locale.KOREAN);
		dateEl.setTextContent(format.format(now) + sdf.format(now));
		docSum.appendChild(dateEl);
		hmlHead.appendChild(docSum);
		Element docSetting = xmlDoc.createElement("DOCSETTING");
		Element beginNum = xmlDoc.createElement("BEGINNUMBER");

		beginNum.setAttribute("Endnote", "1");
		beginNum.setAttribute("Equation", "1");
		beginNum.setAttribute("Footnote", "1");
		beginNum.setAttribute("Page", "1");
		beginNum.setAttribute("Picture", "1");
		beginNum.setAttribute("Table", "1");
		Element caret = xmlDoc.createElement("CARETPOS");
		caret.setAttribute("List", "0");
		caret.setAttribute("Para", "2");
		caret.setAttribute("Pos", "0");
		docSetting.appendChild(beginNum);
		docSetting.appendChild(caret);
		hmlHead.appendChild(docSetting);
		// Stored in a field because putImageSource appends BINDATALIST to it after makeHml has
		// finished.
		mapping = xmlDoc.createElement("MAPPINGTABLE");

		// 매핑 테이블 - 폰트
		Element mapFace = xmlDoc.createElement("FACENAMELIST");
		// makeFontFace appends one FONT to each of the seven language lists and returns the Hangul
		// index; the first call creates the lists, so the three calls return 0, 1 and 2.
		fontNone = makeFontFace(mapFace, "한컴바탕", "ttf", "1", "0", "2", "1", "1", "0", "1", "6", "1"); // 0

		fontData = makeFontFace(mapFace, fontDataName, "ttf", "1", "0", "2", "1", "1", "4", "1", "5", "1");// 1
		fontHeader = makeFontFace(mapFace, fontheaderName, "ttf", "1", "0", "2", "1", "1", "4", "1", "5", "1");// 2

		// Border 목록
		Element mapBorder = xmlDoc.createElement("BORDERFILLLIST");
		// 1
		borderNone = makeHeaderBorder(mapBorder, "0", "0", "0", "0", "0", "0", "false", "0", "false", "None", "0.1");
		// 2
		borderSolid = makeHeaderBorder(mapBorder, "0", "0", "0", "0", "0", "0", "false", "0", "false", "Solid", "0.1",
				"0", "4294967295", "4278190080");
		// 3
		borderHeader = makeHeaderBorder(mapBorder, "0", "0", "0", "0", "0", "0", "false", "0", "false", "Solid", "0.1",
				"0", headerBgColor, "10066329");

		// The three border fills above got ids 1 (no line, no fill), 2 (solid, with a fill brush)
		// and 3 (solid, filled with headerBgColor).
		Element mapChar = xmlDoc.createElement("CHARSHAPELIST");
		// This first char shape takes id 0 and its id is dropped; it and the shapes with ids 3 to
		// 6 only fill positions in the list.
		makeHeaderChar(mapChar, borderNone + "", "1000", "4294967295", "0", "0", "false", "false", fontNone, "0",
				false); // 0
		// Char shapes reference border fill 1 and the font ids from above; charNone becomes 1 and
		// charData 2, with charData using the configured data font height.
		charNone = makeHeaderChar(mapChar, borderNone + "", "1000", "4294967295", "0", "0", "false", "false", fontNone,
				"0", false); // 1
		charData = makeHeaderChar(mapChar, borderNone + "", fontDataHeight, "4294967295", "0", "0", "false", "false",
				fontData, "0", false); // 2

		makeHeaderChar(mapChar, borderNone + "", "1000", "4294967295", "0", "0", "false", "false", fontNone, "0",
				false); // 3
		makeHeaderChar(mapChar, borderNone + "", "900", "4294967295", "0", "0", "false", "false", fontNone, "0", false); // 4
		makeHeaderChar(mapChar, borderNone + "", "900", "4294967295", "0", "0", "false", "false", fontNone, "0", false); // 5
		makeHeaderChar(mapChar, borderNone + "", "900", "4294967295", "0", "0", "false", "false", fontNone, "-5",
				false); // 6
		// Id 7; the only char shape that takes the header text color and bold setting, read from
		// the fields at this moment.
		charHeader = makeHeaderChar(mapChar, borderNone + "", fontHeaderHeight, "4294967295", "0", headerFontColor,
				"false", "false", fontHeader, "0", headerFontBold); // 7

		// Two tab definitions with ids 0 and 1; the outline paragraph shapes below refer to TabDef
		// "1".
		Element mapTab = xmlDoc.createElement("TABDEFLIST");
		makeHeaderTab(mapTab, "false", "false");
		makeHeaderTab(mapTab, "true", "false");

		// makeHeaderNumber numbers from 1, so this single numbering gets id 1.
		Element mapNum = xmlDoc.createElement("NUMBERINGLIST");
		makeHeaderNumber(mapNum, "0");

		Element mapPara = xmlDoc.createElement("PARASHAPELIST");
		Element mapStyle = xmlDoc.createElement("STYLELIST");

		// para and style hold the id just created; each style is built right after its paragraph
		// shape so it can reference it.
		int para = 0;
		int style = 0;

		// Paragraph shape 0 is shared by styles 0 and 1; later shapes are each used by the one or
		// two styles that follow them.
		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "160"); // 0
		style = makeHeaderStyle(mapStyle, charNone + "", "Normal", "1042", "0", "바탕글", para + "", "Para"); // 0
		style = makeHeaderStyle(mapStyle, charNone + "", "Page Number", "1042", "0", "쪽 번호", para + "", "Para");// 1

		para = makeHeaderPara(mapPara, "Left", "false", "false", "KeepWord", "false", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 1
		style = makeHeaderStyle(mapStyle, charNone + "", "Memo", "1042", "0", "메모", para + "", "Para"); // 2

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "-2620", "0", "130"); // 2

		style = makeHeaderStyle(mapStyle, charNone + "", "Footnote", "1042", "0", "각주", para + "", "Para");// 3
		style = makeHeaderStyle(mapStyle, charNone + "", "Endnote", "1042", "0", "미주", para + "", "Para");// 4

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "false", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "150"); // 3
		style = makeHeaderStyle(mapStyle, charNone + "", "Header", "1042", "0", "머리말", para + "", "Para"); // 5

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "6", "Break", "false", "true", "1", "Baseline", "false", "0", "14000", "160"); // 4
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 7", "1042", "0", "개요 7", para + "", "Para"); // 6

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "5", "Break", "false", "true", "1", "Baseline", "false", "0", "12000", "160"); // 5
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 6", "1042", "0", "개요 6", para + "", "Para"); // 7

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "4", "Break", "false", "true", "1", "Baseline", "false", "0", "10000", "160"); // 6
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 5", "1042", "0", "개요 5", para + "", "Para"); // 8

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "3", "Break", "false", "true", "1", "Baseline", "false", "0", "8000", "160"); // 7
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 4", "1042", "0", "개요 4", para + "", "Para"); // 9

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "2", "Break", "false", "true", "1", "Baseline", "false", "0", "6000", "160"); // 8
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 3", "1042", "0", "개요 3", para + "", "Para"); // 10

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "1", "Break", "false", "true", "1", "Baseline", "false", "0", "4000", "160"); // 9
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 2", "1042", "0", "개요 2", para + "", "Para"); // 11

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "20", "false", "Outline",
				"false", "false", "0", "Break", "false", "true", "1", "Baseline", "false", "0", "2000", "160"); // 10
		style = makeHeaderStyle(mapStyle, charNone + "", "Outline 1", "1042", "0", "개요 1", para + "", "Para"); // 12

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "3000", "160"); // 11
		// The body styles 13 to 16 (본문, 본문중앙, 본문좌측, 본문우측) use charData and paragraph shapes 11 to
		// 14; addLine picks among them by alignment.
		style = makeHeaderStyle(mapStyle, charData + "", "Body", "1042", "0", "본문", para + "", "Para"); // 13

		para = makeHeaderPara(mapPara, "Center", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "3000", "160"); // 12
		style = makeHeaderStyle(mapStyle, charData + "", "BodyCenter", "1042", "0", "본문중앙", para + "", "Para"); // 14

		para = makeHeaderPara(mapPara, "Left", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "3000", "160"); // 13
		style = makeHeaderStyle(mapStyle, charData + "", "BodyLeft", "1042", "0", "본문좌측", para + "", "Para"); // 15

		para = makeHeaderPara(mapPara, "Right", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "3000", "160"); // 14
		style = makeHeaderStyle(mapStyle, charData + "", "BodyRight", "1042", "0", "본문우측", para + "", "Para"); // 16

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "3000", "160"); // 15
		style = makeHeaderStyle(mapStyle, charNone + "", "Title", "1042", "0", "타이틀", para + "", "Para"); // 17

		para = makeHeaderPara(mapPara, "Center", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 16
		// Style 18 (표헤더) is the only style using charHeader; table cells look up 표헤더, 표내용, 표좌측,
		// 표중앙 and 표우측 by these names.
		style = makeHeaderStyle(mapStyle, charHeader + "", "THeader", "1042", "0", "표헤더", para + "", "Para");// 18

		para = makeHeaderPara(mapPara, "Justify", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 17
		style = makeHeaderStyle(mapStyle, charData + "", "TBody", "1042", "0", "표내용", para + "", "Para");// 19

		para = makeHeaderPara(mapPara, "Left", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 18
		style = makeHeaderStyle(mapStyle, charData + "", "TBodyL", "1042", "0", "표좌측", para + "", "Para");// 20

		para = makeHeaderPara(mapPara, "Center", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 19
		style = makeHeaderStyle(mapStyle, charData + "", "TBodyC", "1042", "0", "표중앙", para + "", "Para");// 21

		para = makeHeaderPara(mapPara, "Right", "false", "false", "KeepWord", "true", "0", "false", "None", "false",
				"false", "0", "Break", "false", "true", "0", "Baseline", "false", "0", "0", "130"); // 20
		style = makeHeaderStyle(mapStyle, charData + "", "TBodyR", "1042", "0", "표우측", para + "", "Para");// 22

		// The lists are attached in this order; putImageSource may later append BINDATALIST after
		// STYLELIST.
		mapping.appendChild(mapFace);
		mapping.appendChild(mapBorder);
		mapping.appendChild(mapChar);
		mapping.appendChild(mapTab);
		mapping.appendChild(mapNum);
		mapping.appendChild(mapPara);
		mapping.appendChild(mapStyle);
		hmlHead.appendChild(mapping);

		// Every layout-compatibility flag is written explicitly as false.
		Element comp = xmlDoc.createElement("COMPATIBLEDOCUMENT");
		comp.setAttribute("TargetProgram", "None");
		Element layout = xmlDoc.createElement("LAYOUTCOMPATIBILITY");
		layout.setAttribute("AdjustBaselineInFixedLinespacing", "false");
		layout.setAttribute("AdjustBaselineOfObjectToBottom", "false");
		layout.setAttribute("AdjustLineheightToFont", "false");
		layout.setAttribute("AdjustMarginFromAdjustLineheight", "false");
		layout.setAttribute("AdjustParaBorderOffsetWithBorder", "false");
		layout.setAttribute("AdjustParaBorderfillToSpacing", "false");
		layout.setAttribute("AdjustVertPosOfLine", "false");
		layout.setAttribute("ApplyAtLeastToPercent100Pct", "false");
		layout.setAttribute("ApplyCharSpacingToCharGrid", "false");
		layout.setAttribute("ApplyExtendHeaderFooterEachSection", "false");
		layout.setAttribute("ApplyFontWeightToBold", "false");
		layout.setAttribute("ApplyFontspaceToLatin", "false");
		layout.setAttribute("ApplyMinColumnWidthTo1mm", "false");
		layout.setAttribute("ApplyNextspacingOfLastPara", "false");
		layout.setAttribute("ApplyParaBorderToOutside", "false");
		layout.setAttribute("ApplyPrevspacingBeneathObject", "false");
		layout.setAttribute("ApplyTabPosBasedOnSegment", "false");
		layout.setAttribute("BaseCharUnitOfIndentOnFirstChar", "false");
		layout.setAttribute("BaseCharUnitOnEAsian", "false");
		layout.setAttribute("BaseLinespacingOnLinegrid", "false");
		layout.setAttribute("BreakTabOverLine", "false");
		layout.setAttribute("ConnectParaBorderfillOfEqualBorder", "false");
		layout.setAttribute("DoNotAdjustEmptyAnchorLine", "false");
		layout.setAttribute("DoNotAdjustWordInJustify", "false");
		layout.setAttribute("DoNotAlignLastForbidden", "false");
		layout.setAttribute("DoNotAlignLastPeriod", "false");
		layout.setAttribute("DoNotAlignWhitespaceOnRight", "false");
		layout.setAttribute("DoNotApplyAutoSpaceEAsianEng", "false");
		layout.setAttribute("DoNotApplyAutoSpaceEAsianNum", "false");
		layout.setAttribute("DoNotApplyColSeparatorAtNoGap", "false");
		layout.setAttribute("DoNotApplyExtensionCharCompose", "false");
		layout.setAttribute("DoNotApplyGridInHeaderFooter", "false");
		layout.setAttribute("DoNotApplyHeaderFooterAtNoSpace", "false");
		layout.setAttribute("DoNotApplyImageEffect", "false");
		layout.setAttribute("DoNotApplyLinegridAtNoLinespacing", "false");
		layout.setAttribute("DoNotApplyShapeComment", "false");
		layout.setAttribute("DoNotApplyStrikeoutWithUnderline", "false");
		layout.setAttribute("DoNotApplyVertOffsetOfForward", "false");
		layout.setAttribute("DoNotApplyWhiteSpaceHeight", "false");
		layout.setAttribute("DoNotFormattingAtBeneathAnchor", "false");
		layout.setAttribute("DoNotHoldAnchorOfTable", "false");
		layout.setAttribute("ExtendLineheightToOffset", "false");
		layout.setAttribute("ExtendLineheightToParaBorderOffset", "false");
		layout.setAttribute("ExtendVertLimitToPageMargins", "false");
		layout.setAttribute("FixedUnderlineWidth", "false");
		layout.setAttribute("OverlapBothAllowOverlap", "false");
		layout.setAttribute("TreatQuotationAsLatin", "false");
		layout.setAttribute("UseInnerUnderline", "false");
		layout.setAttribute("UseLowercaseStrikeout", "false");
		comp.appendChild(layout);
		hmlHead.appendChild(comp);

		// hmlBody must exist before makeSection, which counts and appends to its children.
		hmlBody = xmlDoc.createElement("BODY");
		makeSection();

		// The TAIL starts with only the script block; BINDATASTORAGE is added on the first
		// picture.
		hmlTail = xmlDoc.createElement("TAIL");
		Element scriptEl = xmlDoc.createElement("SCRIPTCODE");
		scriptEl.setAttribute("Type", "JScript");
		scriptEl.setAttribute("Version", "1.0");
		Element scriptHead = xmlDoc.createElement("SCRIPTHEADER");
		scriptHead.setTextContent("\n"
				+ "var Documents = XHwpDocuments;\n"
				+ "var Document = Documents.Active_XHwpDocument;\n");
		scriptEl.appendChild(scriptHead);
		Element scriptSource = xmlDoc.createElement("SCRIPTSOURCE");
		scriptSource.setTextContent("\n"
				+ "function OnDocument_New()\n"
				+ "{\n"
				+ "    //todo : \n"
				+ "}\n");
		scriptEl.appendChild(scriptSource);
		hmlTail.appendChild(scriptEl);

		// HEAD, BODY and TAIL are attached in that order, and the root becomes the document
		// element last.
		hmlRoot.appendChild(hmlHead);
		hmlRoot.appendChild(hmlBody);
		hmlRoot.appendChild(hmlTail);
		xmlDoc.appendChild(hmlRoot);
	} // xmlDoc이 작성됨

	/**
	 * Serializes the tree on every call; returns an empty string when makeHml has not run.
	 */
	public String getXML() throws Exception {
		if (xmlDoc != null)
			return toString(xmlDoc);
		else
			return "";
	}

	/**
	 * Returns false when there is no document or when serializing or writing throws, and true once
	 * the bytes are written.
	 */
	public boolean saveFile(String fileName) {
		try {
			if (xmlDoc == null)
				return false;
			saveXML(fileName);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * A new factory and Transformer are made per call, so encoding changes between calls are
	 * picked up.
	 */
	private Transformer getTr() throws Exception {
		tf = TransformerFactory.newInstance();
		transformer = tf.newTransformer();

		transformer.setOutputProperty(OutputKeys.ENCODING, xmlEncoding.toUpperCase());
		// The declaration written first names the encoding from the ENCODING property above.
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		return transformer;
	}

	// 파일로 저장
	private void saveXML(String fileName) throws Exception {
		// The XML is built as a string first, then converted to bytes and copied to the file in
		// 1024-byte chunks.
		OutputStream out = new FileOutputStream(fileName);
		// the bytes follow the declared encoding (the Transformer declares UTF-8 for an empty one)
		InputStream in = new ByteArrayInputStream(getXML().getBytes("".equals(xmlEncoding) ? "UTF-8" : xmlEncoding)); // 입력스트림에 넣는다.
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();

		out.close();
	}

	/**
	 * Transforms the DOM into a StringWriter; the resulting string carries the XML declaration
	 * produced by getTr's settings.
	 */
	private String toString(Document doc) throws Exception {
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		getTr().transform(domSource, result);
		return writer.toString();
	}

	/**
	 * Sends the XML as an attachment: headers first, then resetBuffer, then the bytes copied to
	 * the servlet stream, which is closed at the end.
	 */
	public void toStream(HttpServletRequest req, HttpServletResponse res, String fileName) throws Exception {
		Common common = new Common();
		// Adds ".hml" only when the name contains no ".hml" anywhere, so "report" becomes
		// "report.hml" while "a.hml.bak" stays unchanged.
		if (fileName.indexOf(".hml") < 0) {
			fileName += ".hml";
		}
		// The browser name that Common reports decides how the download file name is encoded and
		// whether the content type carries a charset.
		String browserName = common.getBrowser(req);
		String encodingFileName = common.getEncodedFilename(fileName, browserName);
		if ("Opera".equals(browserName)) {
			res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			res.setHeader("Content-Type", "application/octet-stream");
		}
		res.setHeader("Content-Disposition", "attachment;filename=\"" + encodingFileName + "\";");
		// Clears any body content already buffered while keeping the headers set above; the
		// servlet API throws if the response is already committed.
		res.resetBuffer();

		ServletOutputStream out = res.getOutputStream();

		byte[] data;
		// With an empty encoding the bytes come from the platform default charset.
		if (!xmlEncoding.equals("")) {
			data = getXML().getBytes(xmlEncoding);
		} else {
			data = getXML().toString().getBytes();
		}

		InputStream in = new ByteArrayInputStream(data);
		byte[] outputByte = new byte[4096];
		// copy binary content to output stream
		int bytesRead = 0;
		while ((bytesRead = in.read(outputByte, 0, 4096)) != -1) {
			out.write(outputByte, 0, bytesRead);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * Returns the ParaShape attribute of the first style whose Name matches, with null or empty
	 * meaning 본문 and "0" when no style matches; getParaNum("표헤더") gives "16".
	 */
	private String getParaNum(String name) {// 문단 번호
		if (name == null || "".equals(name))
			name = "본문";
		Iterator iterator = styleList.iterator();
		Element el;
		while (iterator.hasNext()) {
			el = (Element) iterator.next();
			if (el.hasAttribute("Name")) {
				if (name.equals(el.getAttribute("Name"))) {
					return el.getAttribute("ParaShape");
				}
			}
		}
		return "0";
	}

	/**
	 * Same search as getParaNum but returns the style's own Id; getStyleNum("표헤더") gives "18" and
	 * getStyleNum("본문") gives "13".
	 */
	private String getStyleNum(String name) { // 스타일 번호
		if (name == null || "".equals(name))
			name = "본문";
		Iterator iterator = styleList.iterator();
		Element el;
		while (iterator.hasNext()) {
			el = (Element) iterator.next();
			if (el.hasAttribute("Name")) {
				if (name.equals(el.getAttribute("Name"))) {
					return el.getAttribute("Id");
				}
			}
		}
		return "0";
	}

	/*
	 * 스타일(STYLE)을 추가하고 스타일 번호를 반환한다.
	 */
	private int makeHeaderStyle(Element list, String CharShape, String EngName, String LangId, String LockForm,
			String Name, String ParaShape, String Type) {
		// Ids count from 0 using the number of children already in the list, which equals the
		// element count because only elements are appended.
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("STYLE");
		el.setAttribute("Id", String.valueOf(count));
		el.setAttribute("Name", Name);
		el.setAttribute("EngName", EngName);
		el.setAttribute("CharShape", CharShape);
		el.setAttribute("LangId", LangId);
		el.setAttribute("LockForm", LockForm);
		// NextStyle points at the style itself.
		el.setAttribute("NextStyle", String.valueOf(count));
		el.setAttribute("ParaShape", ParaShape);
		el.setAttribute("Type", Type);
		list.appendChild(el);
		// The list's Count attribute is rewritten on every append so it always matches the number
		// of children.
		list.setAttribute("Count", String.valueOf(count + 1));
		if (styleList == null)
			styleList = new ArrayList<Element>();
		styleList.add(el);
		return count;
	}

	/*
	 * <NUMBERING Id="1" Start="0"> 번호
	 */
	private int makeHeaderNumber(Element list, String Start) {
		// Unlike styles, numberings are numbered from 1; the first call gets Id 1 and returns 1.
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("NUMBERING");
		el.setAttribute("Id", String.valueOf(count + 1));
		el.setAttribute("Start", Start);
		list.appendChild(el);
		list.setAttribute("Count", String.valueOf(count + 1));
		return (count + 1);
	}

	/*
	 * <TABDEF Id="0" AutoTabLeft="false" AutoTabRight="false"/> 탭
	 */
	private int makeHeaderTab(Element list, String AutoTabLeft, String AutoTabRight) {
		// Tab definitions are numbered from 0, like styles.
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("TABDEF");
		el.setAttribute("Id", String.valueOf(count));
		el.setAttribute("AutoTabLeft", AutoTabLeft);
		el.setAttribute("AutoTabRight", AutoTabRight);
		list.appendChild(el);
		list.setAttribute("Count", String.valueOf(count + 1));
		return count;
	}

	/*
	 * 테두리/배경(BORDERFILL)을 추가하고 Id(1부터 시작)를 반환한다.
	 */
	private int makeHeaderBorder(Element list, String BackSlash, String BreakCellSeparateLine, String CenterLine,
			String CounterBackSlash, String CounterSlash, String CrookedSlash, String Shadow, String Slash,
			String ThreeD, String borderType, String borderPx) {

		// Passes empty strings for the three fill values, so the overload below writes no
		// FILLBRUSH.
		return makeHeaderBorder(list, BackSlash, BreakCellSeparateLine, CenterLine, CounterBackSlash, CounterSlash,
				CrookedSlash, Shadow, Slash, ThreeD, borderType, borderPx, "", "", "");
	}

	private int makeHeaderBorder(Element list, String BackSlash, String BreakCellSeparateLine, String CenterLine,
			String CounterBackSlash, String CounterSlash, String CrookedSlash, String Shadow, String Slash,
			String ThreeD, String borderType, String borderPx, String Alpha, String FaceColor, String HatchColor) {
		// Border fills are numbered from 1: the first call in makeHml returns 1, which char shapes
		// and PARABORDER use as "no border".
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("BORDERFILL");
		el.setAttribute("Id", String.valueOf(count + 1));
		el.setAttribute("BackSlash", BackSlash);
		el.setAttribute("BreakCellSeparateLine", BreakCellSeparateLine);
		el.setAttribute("CenterLine", CenterLine);
		el.setAttribute("CounterBackSlash", CounterBackSlash);
		el.setAttribute("CounterSlash", CounterSlash);
		el.setAttribute("CrookedSlash", CrookedSlash);
		el.setAttribute("Shadow", Shadow);
		el.setAttribute("Slash", Slash);
		el.setAttribute("ThreeD", ThreeD);

		Element borderLeft = xmlDoc.createElement("LEFTBORDER");
		borderLeft.setAttribute("Type", borderType);
		borderLeft.setAttribute("Width", borderPx + "mm");
		el.appendChild(borderLeft);

		Element borderRight = xmlDoc.createElement("RIGHTBORDER");
		borderRight.setAttribute("Type", borderType);
		borderRight.setAttribute("Width", borderPx + "mm");
		el.appendChild(borderRight);

		Element borderTop = xmlDoc.createElement("TOPBORDER");
		borderTop.setAttribute("Type", borderType);
		borderTop.setAttribute("Width", borderPx + "mm");
		el.appendChild(borderTop);

		Element borderBottom = xmlDoc.createElement("BOTTOMBORDER");
		borderBottom.setAttribute("Type", borderType);
		borderBottom.setAttribute("Width", borderPx + "mm");
		el.appendChild(borderBottom);

		Element dig = xmlDoc.createElement("DIAGONAL");
		dig.setAttribute("Type", "Solid");
		dig.setAttribute("Width", "0.1mm");
		el.appendChild(dig);

		// A FILLBRUSH is written only when at least one of the three fill values is non-empty; in
		// makeHml that gives a brush to ids 2 and 3 but not to id 1.
		if ((Alpha != null && !"".equals(Alpha)) || (FaceColor != null && !"".equals(FaceColor))
				|| (HatchColor != null && !"".equals(HatchColor))) {
			if (Alpha == null && "".equals(Alpha))
				Alpha = "0";
			if (FaceColor == null && "".equals(FaceColor))
				FaceColor = "4294967295";
			if (HatchColor == null && "".equals(HatchColor))
				HatchColor = "4278190080";

			Element fill = xmlDoc.createElement("FILLBRUSH");
			Element windowBrush = xmlDoc.createElement("WINDOWBRUSH");
			windowBrush.setAttribute("Alpha", Alpha);
			windowBrush.setAttribute("FaceColor", FaceColor);
			windowBrush.setAttribute("HatchColor", HatchColor);
			fill.appendChild(windowBrush);
			el.appendChild(fill);
		}

		list.appendChild(el);
		list.setAttribute("Count", String.valueOf(count + 1));
		if (borderList == null)
			borderList = new ArrayList<Element>();
		borderList.add(el);
		return (count + 1);
	}

	/*
	 * 문단 모양(PARASHAPE)을 추가하고 Id를 반환한다.
	 */
	private int makeHeaderPara(Element list, String Align, String AutoSpaceEAsianEng, String AutoSpaceEAsianNum,
			String BreakLatinWord, String BreakNonLatinWord, String Condense, String FontLineHeight, String HeadingType,
			String KeepLines, String KeepWithNext, String Level, String LineWrap, String PageBreakBefore,
			String SnapToGrid, String TabDef, String VerAlign, String WidowOrphan, String Indent, String Left,
			String LineSpacing) {
		// Paragraph shape ids count from 0 in creation order, which is what the para + ""
		// arguments of makeHeaderStyle rely on.
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("PARASHAPE");
		el.setAttribute("Id", String.valueOf(count));
		el.setAttribute("Align", Align);
		el.setAttribute("AutoSpaceEAsianEng", AutoSpaceEAsianEng);
		el.setAttribute("AutoSpaceEAsianNum", AutoSpaceEAsianNum);
		el.setAttribute("BreakLatinWord", BreakLatinWord);
		el.setAttribute("BreakNonLatinWord", BreakNonLatinWord);
		el.setAttribute("Condense", Condense);
		el.setAttribute("FontLineHeight", FontLineHeight);
		el.setAttribute("HeadingType", HeadingType);
		el.setAttribute("KeepLines", KeepLines);
		el.setAttribute("KeepWithNext", KeepWithNext);
		el.setAttribute("Level", Level);
		el.setAttribute("LineWrap", LineWrap);
		el.setAttribute("PageBreakBefore", PageBreakBefore);
		el.setAttribute("SnapToGrid", SnapToGrid);
		el.setAttribute("TabDef", TabDef);
		el.setAttribute("VerAlign", VerAlign);
		el.setAttribute("WidowOrphan", WidowOrphan);

		Element margin = xmlDoc.createElement("PARAMARGIN");
		margin.setAttribute("Indent", Indent);
		margin.setAttribute("Left", Left);
		margin.setAttribute("LineSpacing", LineSpacing);
		// Line spacing is always given as a percentage, for example "160" or "130" from makeHml.
		margin.setAttribute("LineSpacingType", "Percent");
		margin.setAttribute("Next", "0");
		margin.setAttribute("Prev", "0");
		margin.setAttribute("Right", "0");
		el.appendChild(margin);

		Element border = xmlDoc.createElement("PARABORDER");
		// Every paragraph shape points at border fill 1, the no-line fill that makeHml creates
		// first.
		border.setAttribute("BorderFill", "1");
		border.setAttribute("Connect", "false");
		border.setAttribute("IgnoreMargin", "false");
		el.appendChild(border);

		list.appendChild(el);
		list.setAttribute("Count", String.valueOf(count + 1));
		if (parashapeList == null)
			parashapeList = new ArrayList<Element>();
		parashapeList.add(el);
		return count;
	}

	/*
	 * 글자 모양(CHARSHAPE)을 추가하고 Id를 반환한다.
	 * BorderFillId 테두리, 배경 isBold 굵게
	 */
	private int makeHeaderChar(Element list, String BorderFillId, String Height, String ShadeColor, String SymMark,
			String TextColor, String UseFontSpace, String UseKerning, int fontId, String charSpacing, boolean isBold) {

		// Char shape ids count from 0; the returned id is what TEXT elements put in CharShape.
		int count = list.getChildNodes().getLength();
		Element el = xmlDoc.createElement("CHARSHAPE");
		el.setAttribute("Id", String.valueOf(count));
		el.setAttribute("BorderFillId", BorderFillId);
		el.setAttribute("Height", Height);
		el.setAttribute("ShadeColor", ShadeColor);
		el.setAttribute("SymMark", SymMark);
		el.setAttribute("TextColor", TextColor);
		el.setAttribute("UseFontSpace", UseFontSpace);
		el.setAttribute("UseKerning", UseKerning);

		// 폰트 설정부
		Element font = xmlDoc.createElement("FONTID");
		// The same font index is used for all seven languages, which works because makeFontFace
		// gives a font the same index in every language list.
		font.setAttribute("Hangul", fontId + "");
		font.setAttribute("Hanja", fontId + "");
		font.setAttribute("Japanese", fontId + "");
		font.setAttribute("Latin", fontId + "");
		font.setAttribute("Other", fontId + "");
		font.setAttribute("Symbol", fontId + "");
		font.setAttribute("User", fontId + "");
		el.appendChild(font);

		Element ratio = xmlDoc.createElement("RATIO");
		ratio.setAttribute("Hangul", "100");
		ratio.setAttribute("Hanja", "100");
		ratio.setAttribute("Japanese", "100");
		ratio.setAttribute("Latin", "100");
		ratio.setAttribute("Other", "100");
		ratio.setAttribute("Symbol", "100");
		ratio.setAttribute("User", "100");
		el.appendChild(ratio);

		Element spacing = xmlDoc.createElement("CHARSPACING");
		spacing.setAttribute("Hangul", charSpacing);
		spacing.setAttribute("Hanja", charSpacing);
		spacing.setAttribute("Japanese", charSpacing);
		spacing.setAttribute("Latin", charSpacing);
		spacing.setAttribute("Other", charSpacing);
		spacing.setAttribute("Symbol", charSpacing);
		spacing.setAttribute("User", charSpacing);
		el.appendChild(spacing);

		Element size = xmlDoc.createElement("RELSIZE");
		size.setAttribute("Hangul", "100");
		size.setAttribute("Hanja", "100");
		size.setAttribute("Japanese", "100");
		size.setAttribute("Latin", "100");
		size.setAttribute("Other", "100");
		size.setAttribute("Symbol", "100");
		size.setAttribute("User", "100");
		el.appendChild(size);

		Element offset = xmlDoc.createElement("CHAROFFSET");
		offset.setAttribute("Hangul", "0");
		offset.setAttribute("Hanja", "0");
		offset.setAttribute("Japanese", "0");
		offset.setAttribute("Latin", "0");
		offset.setAttribute("Other", "0");
		offset.setAttribute("Symbol", "0");
		offset.setAttribute("User", "0");
		el.appendChild(offset);

		// Bold is expressed by the presence of an empty BOLD child; without it the shape is
		// regular weight.
		if (isBold) {// 굵게
			Element bold = xmlDoc.createElement("BOLD");
			el.appendChild(bold);
		}

		list.appendChild(el);
		list.setAttribute("Count", String.valueOf(count + 1));
		if (charList == null)
			charList = new ArrayList<Element>();
		charList.add(el);
		return count;
	}

	/*
	 * 언어별 FONTFACE 마다 폰트를 추가하고 Hangul 폰트의 Id를 반환한다.
	 */
	private int makeFontFace(Element list, String fontName, String fontType, String ArmStyle, String Contrast,
			String FamilyType, String Letterform, String Midline, String Proportion, String StrokeVariation,
			String Weight, String XHeight) {
		// Returns the Hangul index of the new font, or 0 if no Hangul list was touched.
		int ret = 0;
		String[] fontLang = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };
		Element[] fontEls = new Element[7];

		// Collects any existing FONTFACE per language so repeated calls append to the same seven
		// lists instead of creating new ones.
		NodeList fontFace = list.getElementsByTagName("FONTFACE");
		for (int i = 0; i < fontFace.getLength(); i++) {
			try {
				Element t = (Element) fontFace.item(i);
				if (t.hasAttribute("Lang")) {
					for (int j = 0; j < fontLang.length; j++) {
						if (fontLang[j].equals(t.getAttribute("Lang"))) {
							fontEls[j] = t;
						}
					}
				}
			} catch (Exception e) {
				continue;
			}

		}
		// Creates the language lists still missing, in the fixed order Hangul, Latin, Hanja,
		// Japanese, Other, Symbol, User.
		for (int j = 0; j < fontEls.length; j++) {
			if (fontEls[j] == null) {
				fontEls[j] = xmlDoc.createElement("FONTFACE");
				fontEls[j].setAttribute("Count", "0");
				fontEls[j].setAttribute("Lang", fontLang[j]);
				list.appendChild(fontEls[j]);
			}
		}

		if (fontList == null)
			fontList = new ArrayList<Element>();

		for (int j = 0; j < fontEls.length; j++) {
			if (fontEls[j] == null) {
				continue;
			}
			// The new FONT's Id is its position in that language list, and the list's Count is
			// raised to match.
			int count = fontEls[j].getChildNodes().getLength();
			Element newFont = xmlDoc.createElement("FONT");
			newFont.setAttribute("Id", String.valueOf(count));
			newFont.setAttribute("Name", fontName);
			newFont.setAttribute("Type", fontType);

			Element newFontType = xmlDoc.createElement("TYPEINFO");
			newFontType.setAttribute("ArmStyle", ArmStyle);
			newFontType.setAttribute("Contrast", Contrast);
			newFontType.setAttribute("FamilyType", FamilyType);
			newFontType.setAttribute("Letterform", Letterform);
			newFontType.setAttribute("Midline", Midline);
			newFontType.setAttribute("Proportion", Proportion);
			newFontType.setAttribute("StrokeVariation", StrokeVariation);
			newFontType.setAttribute("Weight", Weight);
			newFontType.setAttribute("XHeight", XHeight);
			newFont.appendChild(newFontType);

			fontEls[j].appendChild(newFont);
			fontEls[j].setAttribute("Count", String.valueOf(count + 1));
			// Only the Hangul entry is kept in fontList and reported back; on the second makeHml
			// call it is 1, and so on.
			if ("Hangul".equals(fontLang[j])) {
				fontList.add(newFont);
				ret = count;
			}
		}
		return ret;
	}

	/*
	 * 구역(SECTION)과 구역 정의(SECDEF, COLDEF)를 담은 첫 문단을 만든다.
	 */
	private void makeSection() {
		// Builds one SECTION whose first P/TEXT holds the section definition and column
		// definition; addLine's first line later writes its text into this same paragraph.
		Element body = hmlBody;
		int count = body.getChildNodes().getLength();

		Element section = xmlDoc.createElement("SECTION");
		// The section Id is the number of sections already in the body, 0 for the first, and it
		// becomes the target of the add methods.
		section.setAttribute("Id", String.valueOf(count));
		lastSectionNum = count;

		// p
		Element p1 = xmlDoc.createElement("P");
		p1.setAttribute("ColumnBreak", "false");
		p1.setAttribute("PageBreak", "false");

		// text
		Element t1 = xmlDoc.createElement("TEXT");

		// secDef
		Element sec = xmlDoc.createElement("SECDEF");
		sec.setAttribute("CharGrid", "0");
		sec.setAttribute("FirstBorder", "false");
		sec.setAttribute("FirstFill", "false");
		sec.setAttribute("LineGrid", "0");
		sec.setAttribute("OutlineShape", "1");
		sec.setAttribute("SpaceColumns", "1134");
		sec.setAttribute("TabStop", "8000");
		sec.setAttribute("TextDirection", "0");
		sec.setAttribute("TextVerticalWidthHead", "0");

		Element secStartNum = xmlDoc.createElement("STARTNUMBER");
		secStartNum.setAttribute("Equation", "0");
		secStartNum.setAttribute("Figure", "0");
		secStartNum.setAttribute("Page", "0");
		secStartNum.setAttribute("PageStartsOn", "Both");
		secStartNum.setAttribute("Table", "0");
		sec.appendChild(secStartNum);

		Element secHide = xmlDoc.createElement("STARTNUMBER");
		secHide.setAttribute("Border", "false");
		secHide.setAttribute("EmptyLine", "false");
		secHide.setAttribute("Fill", "false");
		secHide.setAttribute("Footer", "false");
		secHide.setAttribute("Header", "false");
		secHide.setAttribute("MasterPage", "false");
		secHide.setAttribute("PageNumPos", "false");
		sec.appendChild(secHide);

		// 페이지 정의
		Element secPageDef = xmlDoc.createElement("PAGEDEF");
		secPageDef.setAttribute("GutterType", "LeftOnly");
		secPageDef.setAttribute("Width", "59528");
		secPageDef.setAttribute("Height", "84188");

		// PAGEDEF keeps the same Width and Height either way and only flags Landscape; the
		// helper's own clamping limits are swapped instead, so in landscape a table may be 84188 -
		// 2 * 2843 = 78502 wide.
		if (isLandscape) {
			maxWidth = 84188;
			maxHeight = 59528;
			secPageDef.setAttribute("Landscape", "1");
		} else {
			maxWidth = 59528;
			maxHeight = 84188;
			secPageDef.setAttribute("Landscape", "0");
		}

		Element secPageMargin = xmlDoc.createElement("PAGEMARGIN");
		// Header and footer offsets reuse marginBottom; left and right share marginLeftRight.
		secPageMargin.setAttribute("Bottom", marginBottom + "");
		secPageMargin.setAttribute("Footer", marginBottom + "");
		secPageMargin.setAttribute("Gutter", "0");
		secPageMargin.setAttribute("Header", marginBottom + "");
		secPageMargin.setAttribute("Left", marginLeftRight + "");
		secPageMargin.setAttribute("Right", marginLeftRight + "");
		secPageMargin.setAttribute("Top", marginTop + "");

		secPageDef.appendChild(secPageMargin);
		sec.appendChild(secPageDef);

		Element secFoot = xmlDoc.createElement("FOOTNOTESHAPE");
		sec.appendChild(secFoot);
		Element secFootAutoNum = xmlDoc.createElement("AUTONUMFORMAT");
		secFootAutoNum.setAttribute("SuffixChar", ")");
		secFootAutoNum.setAttribute("Superscript", "false");
		secFootAutoNum.setAttribute("Type", "Digit");
		secFoot.appendChild(secFootAutoNum);

		Element secFootNoteLine = xmlDoc.createElement("NOTELINE");
		secFootNoteLine.setAttribute("Color", "7");
		secFootNoteLine.setAttribute("Length", "5cm");
		secFootNoteLine.setAttribute("Type", "Solid");
		secFootNoteLine.setAttribute("Width", "0.12mm");
		secFoot.appendChild(secFootNoteLine);

		Element secFootNoteSpacing = xmlDoc.createElement("NOTESPACING");
		secFootNoteSpacing.setAttribute("AboveLine", "850");
		secFootNoteSpacing.setAttribute("BelowLine", "567");
		secFootNoteSpacing.setAttribute("BetweenNotes", "283");
		secFoot.appendChild(secFootNoteSpacing);

		Element secFootNoteNumber = xmlDoc.createElement("NOTENUMBERING");
		secFootNoteNumber.setAttribute("NewNumber", "1862");
		secFootNoteNumber.setAttribute("Type", "Continuous");
		secFoot.appendChild(secFootNoteNumber);

		Element secFootNotePlace = xmlDoc.createElement("NOTEPLACEMENT");
		secFootNotePlace.setAttribute("BeneathText", "false");
		secFootNotePlace.setAttribute("Place", "EachColumn");
		secFoot.appendChild(secFootNotePlace);

		Element secEnd = xmlDoc.createElement("ENDNOTESHAPE");
		sec.appendChild(secEnd);

		Element secEndAutoNum = xmlDoc.createElement("AUTONUMFORMAT");
		secEndAutoNum.setAttribute("SuffixChar", ")");
		secEndAutoNum.setAttribute("Superscript", "false");
		secEndAutoNum.setAttribute("Type", "Digit");
		secEnd.appendChild(secEndAutoNum);

		Element secEndNoteLine = xmlDoc.createElement("NOTELINE");
		secEndNoteLine.setAttribute("Length", "14692344");
		secEndNoteLine.setAttribute("Type", "Solid");
		secEndNoteLine.setAttribute("Width", "0.12mm");
		secEnd.appendChild(secEndNoteLine);

		Element secEndNoteSpacing = xmlDoc.createElement("NOTESPACING");
		secEndNoteSpacing.setAttribute("AboveLine", "850");
		secEndNoteSpacing.setAttribute("BelowLine", "567");
		secEndNoteSpacing.setAttribute("BetweenNotes", "0");
		secEnd.appendChild(secEndNoteSpacing);

		Element secEndNoteNumber = xmlDoc.createElement("NOTENUMBERING");
		secEndNoteNumber.setAttribute("NewNumber", "17703");
		secEndNoteNumber.setAttribute("Type", "Continuous");
		secEnd.appendChild(secEndNoteNumber);

		Element secEndNotePlace = xmlDoc.createElement("NOTEPLACEMENT");
		secEndNotePlace.setAttribute("BeneathText", "false");
		secEndNotePlace.setAttribute("Place", "EndOfDocument");
		secEnd.appendChild(secEndNotePlace);

		Element secBorder1 = xmlDoc.createElement("PAGEBORDERFILL");
		secBorder1.setAttribute("FillArea", "Paper");
		secBorder1.setAttribute("FooterInside", "false");
		secBorder1.setAttribute("HeaderInside", "false");
		secBorder1.setAttribute("TextBorder", "true");
		secBorder1.setAttribute("Type", "Both");
		sec.appendChild(secBorder1);

		Element secBorder1Offset = xmlDoc.createElement("PAGEOFFSET");
		secBorder1Offset.setAttribute("Bottom", "1417");
		secBorder1Offset.setAttribute("Left", "1417");
		secBorder1Offset.setAttribute("Right", "1417");
		secBorder1Offset.setAttribute("Top", "1417");
		secBorder1.appendChild(secBorder1Offset);

		Element secBorder2 = xmlDoc.createElement("PAGEBORDERFILL");
		secBorder2.setAttribute("FillArea", "Paper");
		secBorder2.setAttribute("FooterInside", "false");
		secBorder2.setAttribute("HeaderInside", "false");
		secBorder2.setAttribute("TextBorder", "true");
		secBorder2.setAttribute("Type", "Even");
		sec.appendChild(secBorder2);

		Element secBorder2Offset = xmlDoc.createElement("PAGEOFFSET");
		secBorder2Offset.setAttribute("Bottom", "1417");
		secBorder2Offset.setAttribute("Left", "1417");
		secBorder2Offset.setAttribute("Right", "1417");
		secBorder2Offset.setAttribute("Top", "1417");
		secBorder2.appendChild(secBorder2Offset);

		Element secBorder3 = xmlDoc.createElement("PAGEBORDERFILL");
		secBorder3.setAttribute("FillArea", "Paper");
		secBorder3.setAttribute("FooterInside", "false");
		secBorder3.setAttribute("HeaderInside", "false");
		secBorder3.setAttribute("TextBorder", "true");
		secBorder3.setAttribute("Type", "Odd");
		sec.appendChild(secBorder3);

		Element secBorder3Offset = xmlDoc.createElement("PAGEOFFSET");
		secBorder3Offset.setAttribute("Bottom", "1417");
		secBorder3Offset.setAttribute("Left", "1417");
		secBorder3Offset.setAttribute("Right", "1417");
		secBorder3Offset.setAttribute("Top", "1417");
		secBorder3.appendChild(secBorder3Offset);

		// SECDEF and COLDEF both go into the first TEXT run of the section's first paragraph.
		t1.appendChild(sec);

		Element col = xmlDoc.createElement("COLDEF");
		col.setAttribute("Count", "1");
		col.setAttribute("Layout", "Left");
		col.setAttribute("SameGap", "0");
		col.setAttribute("SameSize", "true");
		col.setAttribute("Type", "Newspaper");

		t1.appendChild(col);

		p1.appendChild(t1);
		section.appendChild(p1);
		body.appendChild(section);
	}

	/**
	 * Adds a justified body line to the current section; the two-argument form chooses center,
	 * left or right by name, ignoring case.
	 */
	public void addLine(String str) {
		addLine(lastSectionNum, str, null);
	}

	public void addLine(String str, String Align) {
		addLine(lastSectionNum, str, null, Align);
	}

	private void addtable(Element table) {
		addLine(lastSectionNum, "", table);
	}

	private void addImage(Element img) {
		addLine(lastSectionNum, "", img);
	}

	/**
	 * Picture lines are empty text lines that carry the PICTURE element inside their TEXT run.
	 */
	public void addImage(String filePath) {
		addLine(lastSectionNum, "", makeImage(filePath, 1.0));
	}

	/**
	 * Same as addImage but asks ImageHelper to treat the source as SVG.
	 */
	public void addSvgImage(String svgSrc, double scale) {
		addLine(lastSectionNum, "", makeImage(svgSrc, true, scale));
	}

	public void addImage(String filePath, double scale) {
		addLine(lastSectionNum, "", makeImage(filePath, scale));
	}

	private void addLine(String str, Element table) {
		addLine(lastSectionNum, str, table);
	}

	private void addLine(int sectionNum, String str, Element table) {
		addLine(sectionNum, str, table, ""); // Justify
	}

	/**
	 * Places str, and an optional table or picture element, in the section whose Id matches
	 * sectionNum; any exception is caught at the end and the call then adds nothing.
	 */
	private void addLine(int sectionNum, String str, Element table, String Align) {
		// Returns quietly when makeHml has not run or the body has no section.
		if (hmlBody == null || !hmlBody.hasChildNodes())
			return;

		Element section = null;
		NodeList bl = hmlBody.getChildNodes();
		try {
			Element el;
			// Body children are all SECTION elements here, so the cast holds; the match is on the
			// string form of sectionNum.
			for (int i = 0; i < bl.getLength(); i++) {
				el = (Element) bl.item(i);
				if (el.hasAttribute("Id")) {
					if (String.valueOf(sectionNum).equals(el.getAttribute("Id"))) {
						section = el;
						break;
					}
				}
			}

			// An unknown section number falls back to the first section.
			if (section == null) {
				section = (Element) bl.item(0);
			}
			// Any section made by makeSection has at least one P, the one holding SECDEF; without
			// one the throw below is caught and nothing is added.
			NodeList bs = section.getElementsByTagName("P");
			if (bs != null && bs.getLength() > 0) {

				// The very first line reuses the section's definition paragraph, setting its
				// paragraph shape and style from the alignment: null, empty or "justify" give 본문,
				// otherwise 본문중앙, 본문좌측 or 본문우측.
				if (totalLines == 0) {
					Element p = (Element) bs.item(0);
					if (Align == null || "".equals(Align) || "justify".equals(Align.toLowerCase())) {
						p.setAttribute("ParaShape", getParaNum("본문"));
						p.setAttribute("Style", getStyleNum("본문"));
					} else {
						if ("center".equals(Align.toLowerCase())) {
							p.setAttribute("ParaShape", getParaNum("본문중앙"));
							p.setAttribute("Style", getStyleNum("본문중앙"));
						} else if ("left".equals(Align.toLowerCase())) {
							p.setAttribute("ParaShape", getParaNum("본문좌측"));
							p.setAttribute("Style", getStyleNum("본문좌측"));
						} else if ("right".equals(Align.toLowerCase())) {
							p.setAttribute("ParaShape", getParaNum("본문우측"));
							p.setAttribute("Style", getStyleNum("본문우측"));
						}

					}
					Element t = null;
					Element c = null;
					// The first TEXT found is the one holding SECDEF and COLDEF, so the CHAR lands
					// after them in the same run.
					if (p.getElementsByTagName("TEXT").getLength() > 0) {
						t = (Element) p.getElementsByTagName("TEXT").item(0);
						if (p.getElementsByTagName("CHAR").getLength() > 0) {
							c = (Element) p.getElementsByTagName("CHAR").item(0);
						} else {
							c = xmlDoc.createElement("CHAR");
						}
					} else {
						t = xmlDoc.createElement("TEXT");
						c = xmlDoc.createElement("CHAR");
					}
					// The text is set even when it is empty; the check below decides whether the
					// CHAR is attached at all.
					c.setTextContent(toXmlStr(str));
					t.setAttribute("CharShape", charData + "");
					// An empty string still writes a TEXT run but leaves out the CHAR child, so
					// table and picture lines carry no text node.
					if (!(str == null || "".equals(str)))
						t.appendChild(c);
					// Re-appending nodes that already have this parent only moves them to the end,
					// which is harmless here since they are the last children.
					p.appendChild(t);

					section.appendChild(p);
					// A table or picture goes into the TEXT run after any CHAR, so it follows the
					// text in the same paragraph.
					if (table != null) {
						t.appendChild(table);
					}
					totalLines++;
					return;
				}

				// From the second line on, each call creates a new paragraph through putText with
				// the style chosen by alignment.
				if (Align == null || "".equals(Align) || "justify".equals(Align.toLowerCase())) {
					putText(section, str, "본문", table);
				} else {
					if ("center".equals(Align.toLowerCase())) {
						putText(section, str, "본문중앙", table);
					} else if ("left".equals(Align.toLowerCase())) {
						putText(section, str, "본문좌측", table);
					} else if ("right".equals(Align.toLowerCase())) {
						putText(section, str, "본문우측", table);
					}
				}
			} else {
				// Caught by the empty catch below, so a section without paragraphs leaves the
				// document and totalLines unchanged.
				throw new Exception("section invalid");
			}

		} catch (Exception e) {

		}
		return;
	}

	/**
	 * Creates a new paragraph at the end of the section using the paragraph shape and style of the
	 * named style, with a data char shape run.
	 */
	private void putText(Element section, String str, String textType, Element table) {
		Element p = xmlDoc.createElement("P");
		p.setAttribute("ParaShape", getParaNum(textType));
		p.setAttribute("Style", getStyleNum(textType));
		Element t = xmlDoc.createElement("TEXT");
		t.setAttribute("CharShape", charData + "");
		Element c = xmlDoc.createElement("CHAR");
		c.setTextContent(toXmlStr(str));
		// An empty or null string leaves the run without a CHAR, which is how table and picture
		// lines carry only the object.
		if (!(str == null || "".equals(str)))
			t.appendChild(c);
		p.appendChild(t);
		section.appendChild(p);
		totalLines++;
		// The object follows the CHAR, if any, inside the same TEXT run; totalLines has already
		// been counted either way.
		if (table != null) {
			t.appendChild(table);
		}
	}

	/**
	 * Returns the text as it is: setTextContent and the Transformer escape XML-reserved characters
	 * themselves, so escaping here as well wrote "&" as "&amp;amp;".
	 */
	private String toXmlStr(String src) {// xml에서 쓰이는 예약어 변환
		return src;
	}

	// 테이블
	public void addtable(String[][] header, String[][] str, int cellWidth, int rowHeight) {
		// Builds the table first, then adds it as an empty justified body line in the current
		// section.
		addLine(lastSectionNum, "", makeTable(header, str, cellWidth, rowHeight));
	}

	private Element makeTable(String[][] header, String[][] str, int Width, int Height) {

		// Default table settings: border fill borderSolid, no cell spacing, page break "Cell", and
		// repeated header rows.
		return makeTable(header, str, Width, Height, borderSolid + "", "0", "Cell", "true");
	}

	private Element makeTable(String[][] header, String[][] str, int cellWidth, int rowHeight, String BorderFill,
			String CellSpacing, String PageBreak, String RepeatHeader) {
		// header may be null, but str must hold at least one row, because its first row fixes the
		// column count.
		int rowNum;
		if (header != null) {
			rowNum = str.length + header.length;
		} else {
			rowNum = str.length;
		}
		int cellNum = str[0].length;

		// calcWidth is the width each cell actually gets; it only changes when the table is
		// narrowed below.
		int calcWidth = cellWidth;
		int Width = cellWidth * cellNum;
		// Narrows a table that would exceed the text width: 6 columns of 10000 give 60000 > 59528
		// - 5686 = 53842, so Width becomes 53842 and each cell 53842 / 6 = 8973, with the
		// remainder dropped.
		if (Width > (maxWidth - marginLeftRight * 2)) { // 본문 폭을 넘을 때
			Width = (maxWidth - marginLeftRight * 2);
			calcWidth = Width / cellNum;
		}

		int Height = rowHeight * rowNum;
		// Shortens rows the same way: 51 rows of 2000 give 102000 > 84188 - 5686 = 78502, so
		// Height becomes 78502 and each row 78502 / 51 = 1539.
		if (Height > (maxHeight - (marginTop + marginBottom))) { // 본문 높이를 넘을 때
			Height = (maxHeight - (marginTop + marginBottom));
			rowHeight = Height / rowNum;
		}

		Element el = makeTableElement(Width, Height);
		el.setAttribute("RowCount", rowNum + "");
		el.setAttribute("ColCount", cellNum + "");
		el.setAttribute("BorderFill", BorderFill);
		el.setAttribute("CellSpacing", CellSpacing);
		el.setAttribute("PageBreak", PageBreak);
		el.setAttribute("RepeatHeader", RepeatHeader);

		// Data rows are addressed after the header rows, so with 2 header rows the first data row
		// gets RowAddr 2.
		int idx = 0;
		if (header != null) {
			idx = header.length;
			for (int i = 0; i < header.length; i++) {
				// Header rows here reach the six-argument makeCell, so they take the 표헤더 paragraph
				// shape and style but border fill borderSolid and char shape charData;
				// makeHeaderCell is used only on the HmlTable path.
				el.appendChild(makeRow(i, calcWidth, rowHeight, "표헤더", header[i]));
			}
		}
		for (int i = 0; i < str.length; i++) {
			el.appendChild(makeRow(i + idx, calcWidth, rowHeight, "표내용", str[i]));
		}
		return el;
	}

	public void addtable(HmlTable tb) {
		addLine(lastSectionNum, "", makeTable(tb));
	}

	/**
	 * Uses the same defaults as the array version but takes every size, width, alignment and
	 * header flag from the HmlTable.
	 */
	private Element makeTable(HmlTable tb) {
		return makeTable(tb, borderSolid + "", "0", "Cell", "true");
	}

	private Element makeTable(HmlTable tb, String BorderFill, String CellSpacing, String PageBreak,
			String RepeatHeader) {

		// Sizes come from the HmlTable as given; unlike the array path they are not clamped to the
		// page.
		int Width = tb.getTableWidth();
		int Height = tb.getTableHeight();

		Element el = makeTableElement(Width, Height);
		el.setAttribute("RowCount", tb.getRowSize() + "");
		el.setAttribute("ColCount", tb.getColSize() + "");
		el.setAttribute("BorderFill", BorderFill);
		el.setAttribute("CellSpacing", CellSpacing);
		el.setAttribute("PageBreak", PageBreak);
		el.setAttribute("RepeatHeader", RepeatHeader);

		for (int i = 0; i < tb.getRowSize(); i++) {
			// Rows that HmlTable marks as headers use makeHeaderCell, which takes border fill
			// borderHeader and char shape charHeader.
			if (tb.isHeaderRow(i)) {
				el.appendChild(makeHeaderRow(i, tb.getCellsWidthArray(i), tb.getRowHeight(i), tb.getCellsTextArray(i)));
			} else {
				el.appendChild(makeRow(i, tb.getCellsWidthArray(i), tb.getRowHeight(i), tb.getCellsAlignArray(i),
						tb.getCellsTextArray(i)));
			}
		}
		return el;
	}

	/**
	 * Builds the TABLE element with its margins, shape object, size and position; row and column
	 * counts and border settings are added by the caller.
	 */
	private Element makeTableElement(int Width, int Height) {
		Element el = xmlDoc.createElement("TABLE");

		Element margin = xmlDoc.createElement("INSIDEMARGIN");
		margin.setAttribute("Top", "141");
		margin.setAttribute("Bottom", "141");
		margin.setAttribute("Left", "510");
		margin.setAttribute("Right", "510");
		el.appendChild(margin);

		Element shape = xmlDoc.createElement("SHAPEOBJECT");
		// Tables take ids from the upper range of getInstId, which is disjoint from the range used
		// for picture shape components.
		shape.setAttribute("InstId", String.valueOf(getInstId()));
		shape.setAttribute("Lock", "false");
		shape.setAttribute("NumberingType", "Table");
		shape.setAttribute("TextWrap", "TopAndBottom");
		shape.setAttribute("ZOrder", "5");
		el.appendChild(shape);

		Element size = xmlDoc.createElement("SIZE");
		size.setAttribute("Width", Width + "");
		size.setAttribute("Height", Height + "");
		size.setAttribute("WidthRelTo", "Absolute");
		size.setAttribute("HeightRelTo", "Absolute");
		size.setAttribute("Protect", "false");
		shape.appendChild(size);

		Element omargin = xmlDoc.createElement("OUTSIDEMARGIN");
		omargin.setAttribute("Top", "283");
		omargin.setAttribute("Bottom", "283");
		omargin.setAttribute("Left", "0");
		omargin.setAttribute("Right", "0");
		shape.appendChild(omargin);

		Element position = xmlDoc.createElement("POSITION");
		position.setAttribute("AffectLSpacing", "true");
		position.setAttribute("AllowOverlap", "false");
		position.setAttribute("FlowWithText", "true");
		position.setAttribute("HoldAnchorAndSO", "false");
		position.setAttribute("HorzAlign", "Left");
		position.setAttribute("HorzOffset", "0");
		position.setAttribute("HorzRelTo", "Column");
		position.setAttribute("TreatAsChar", "false");
		position.setAttribute("VertAlign", "Top");
		position.setAttribute("VertOffset", "0");
		position.setAttribute("VertRelTo", "Para");
		shape.appendChild(position);

		return el;
	}

	/**
	 * Every cell in the row gets the same width and style name; the cell count is the length of
	 * that row's array.
	 */
	private Element makeRow(int rowIdx, int cellWidth, int rowHeight, String textType, String[] str) {
		Element cell = xmlDoc.createElement("ROW");

		for (int i = 0; i < str.length; i++) {
			cell.appendChild(makeCell(rowIdx, i, cellWidth, rowHeight, textType, str[i]));
		}
		return cell;
	}

	/**
	 * cellWidths must be at least as long as str, since each cell reads its own width by column
	 * index.
	 */
	private Element makeRow(int rowIdx, int[] cellWidths, int rowHeight, String textType, String[] str) {
		Element cell = xmlDoc.createElement("ROW");

		for (int i = 0; i < str.length; i++) {
			cell.appendChild(makeCell(rowIdx, i, cellWidths[i], rowHeight, textType, str[i]));
		}
		return cell;
	}

	private Element makeHeaderRow(int rowIdx, int[] cellWidths, int rowHeight, String[] str) {
		Element cell = xmlDoc.createElement("ROW");

		for (int i = 0; i < str.length; i++) {
			cell.appendChild(makeHeaderCell(rowIdx, i, cellWidths[i], rowHeight, str[i]));
		}
		return cell;
	}

	/**
	 * Maps each cell's alignment word to a table style name; the match is case-sensitive, so
	 * "left" falls to 표내용.
	 */
	private Element makeRow(int rowIdx, int[] cellWidths, int rowHeight, String[] textTypes, String[] str) {
		Element cell = xmlDoc.createElement("ROW");
		String textType = "표내용";
		for (int i = 0; i < str.length; i++) {
			try {
				// If textTypes is null or shorter than str, the exception is swallowed and the
				// cell keeps the style of the previous cell, or 표내용 for the first.
				textType = textTypes[i];
				if ("Left".equals(textType)) {
					textType = "표좌측";
				} else if ("Center".equals(textType)) {
					textType = "표중앙";
				} else if ("Right".equals(textType)) {
					textType = "표우측";
				} else {
					textType = "표내용";
				}
			} catch (Exception e) {
			}
			cell.appendChild(makeCell(rowIdx, i, cellWidths[i], rowHeight, textType, str[i]));
		}
		return cell;
	}

	/**
	 * Ordinary cells use border fill borderSolid and char shape charData.
	 */
	private Element makeCell(int rowIdx, int cellIdx, int cellWidth, int rowHeight, String textType, String str) {

		return makeCell(rowIdx, cellIdx, cellWidth, rowHeight, borderSolid, textType, charData, str);
	}

	private Element makeHeaderCell(int rowIdx, int cellIdx, int cellWidth, int rowHeight, String str) {
		return makeCell(rowIdx, cellIdx, cellWidth, rowHeight, borderHeader, "표헤더", charHeader, str);
	}

	/**
	 * Every cell spans exactly one row and one column, and its paragraph shape and style come from
	 * the style name looked up in styleList.
	 */
	private Element makeCell(int rowIdx, int cellIdx, int cellWidth, int rowHeight, int BorderFill, String textType,
			int charType, String str) {
		Element cell = xmlDoc.createElement("CELL");
		cell.setAttribute("RowAddr", rowIdx + "");
		cell.setAttribute("ColAddr", cellIdx + "");
		cell.setAttribute("Width", cellWidth + "");
		cell.setAttribute("Height", rowHeight + "");
		cell.setAttribute("BorderFill", BorderFill + "");
		cell.setAttribute("ColSpan", "1");
		cell.setAttribute("RowSpan", "1");
		cell.setAttribute("Dirty", "false");
		cell.setAttribute("Editable", "false");
		cell.setAttribute("HasMargin", "false");
		cell.setAttribute("Header", "false");
		cell.setAttribute("Protect", "false");

		Element para = xmlDoc.createElement("PARALIST");
		para.setAttribute("LineWrap", "Break");
		para.setAttribute("LinkListID", "0");
		para.setAttribute("LinkListIDNext", "0");
		para.setAttribute("TextDirection", "0");
		// Cell content is centered vertically.
		para.setAttribute("VertAlign", "Center");
		cell.appendChild(para);

		Element p = xmlDoc.createElement("P");
		p.setAttribute("ParaShape", getParaNum(textType));
		p.setAttribute("Style", getStyleNum(textType));
		Element t = xmlDoc.createElement("TEXT");
		t.setAttribute("CharShape", charType + "");

		Element c = xmlDoc.createElement("CHAR");
		c.setTextContent(toXmlStr(str));
		// Unlike body lines, a cell always gets a CHAR, even for empty text.
		t.appendChild(c);
		p.appendChild(t);
		para.appendChild(p);
		return cell;
	}

	/*
	 * 그림(PICTURE) 요소를 만들고 이미지 데이터를 BINDATASTORAGE에 넣는다.
	 */
	private Element makeImage(String src, double scale) {
		return makeImage(src, false, scale);
	}

	/**
	 * ImageHelper supplies the image's width, height, base64 data, data size and format suffix
	 * used throughout this method.
	 */
	private Element makeImage(String src, boolean isSvg, double scale) {
		ImageHelper imgSrc = new ImageHelper(src, isSvg);

		// With scale 1.0 an image 400 wide becomes 400 * 74 = 29600, which is under the 53842 text
		// width and is kept as is.
		double scaleM = scale * ppx;

		// Each dimension is clamped on its own, so a very wide image is narrowed without its
		// height shrinking to match.
		int scaleWidth = (int) (imgSrc.getWidth() * scaleM);
		if (scaleWidth > (maxWidth - marginLeftRight * 2))
			scaleWidth = (maxWidth - marginLeftRight * 2);
		int scaleHeight = (int) (imgSrc.getHeight() * scaleM);
		if (scaleHeight > (maxHeight - (marginTop + marginBottom)))
			scaleHeight = (maxHeight - (marginTop + marginBottom));

		String scaleW = String.valueOf(scaleWidth);
		String scaleH = String.valueOf(scaleHeight);

		Element pic = xmlDoc.createElement("PICTURE");
		pic.setAttribute("Reverse", "false");

		// The four corners of the image rectangle, clockwise from the top left, use the scaled
		// width and height.
		Element imgRect = xmlDoc.createElement("IMAGERECT");
		imgRect.setAttribute("X0", "0");
		imgRect.setAttribute("X1", scaleW);
		imgRect.setAttribute("X2", scaleW);
		imgRect.setAttribute("X3", "0");
		imgRect.setAttribute("Y0", "0");
		imgRect.setAttribute("Y1", "0");
		imgRect.setAttribute("Y2", scaleH);
		imgRect.setAttribute("Y3", scaleH);
		pic.appendChild(imgRect);

		Element imgClip = xmlDoc.createElement("IMAGECLIP");
		imgClip.setAttribute("Top", "0");
		imgClip.setAttribute("Bottom", "34140");
		imgClip.setAttribute("Left", "0");
		imgClip.setAttribute("Right", "54600");
		pic.appendChild(imgClip);

		Element imgMargin = xmlDoc.createElement("INSIDEMARGIN");
		imgMargin.setAttribute("Top", "0");
		imgMargin.setAttribute("Bottom", "0");
		imgMargin.setAttribute("Left", "0");
		imgMargin.setAttribute("Right", "0");
		pic.appendChild(imgMargin);

		Element imgInfo = xmlDoc.createElement("IMAGE");
		// putImageSource is called here, so building the picture already stores its data in the
		// TAIL and mapping table and returns the BinItem number.
		imgInfo.setAttribute("BinItem", String.valueOf(putImageSource(imgSrc)));
		imgInfo.setAttribute("Alpha", "0");
		imgInfo.setAttribute("Bright", "0");
		imgInfo.setAttribute("Contrast", "0");
		imgInfo.setAttribute("Effect", "RealPic");
		pic.appendChild(imgInfo);

		Element imgShape = xmlDoc.createElement("SHAPECOMPONENT");
		// The inner shape component draws from the lower id range, 0 to 99999999, while the outer
		// SHAPEOBJECT below uses the upper range.
		imgShape.setAttribute("InstID", String.valueOf(getInstId(false)));
		imgShape.setAttribute("GroupLevel", "0");
		imgShape.setAttribute("HorzFlip", "false");
		imgShape.setAttribute("VertFlip", "false");
		// The scaled size is recorded as the original size too, so the picture is not rescaled
		// relative to it.
		imgShape.setAttribute("OriWidth", scaleW);
		imgShape.setAttribute("OriHeight", scaleH);
		imgShape.setAttribute("XPos", "0");
		imgShape.setAttribute("YPos", "0");

		Element rotate = xmlDoc.createElement("ROTATIONINFO");
		rotate.setAttribute("Angle", "0");
		rotate.setAttribute("CenterX", "10200");
		rotate.setAttribute("CenterY", "6374");
		imgShape.appendChild(rotate);

		Element render = xmlDoc.createElement("RENDERINGINFO");
		Element trans = xmlDoc.createElement("TRANSMATRIX");
		trans.setAttribute("E1", "1.00000");
		trans.setAttribute("E2", "0.00000");
		trans.setAttribute("E3", "0.00000");
		trans.setAttribute("E4", "0.00000");
		trans.setAttribute("E5", "1.00000");
		trans.setAttribute("E6", "0.00000");
		render.appendChild(trans);

		Element sca = xmlDoc.createElement("SCAMATRIX");
		sca.setAttribute("E1", "1.00000");
		sca.setAttribute("E2", "0.00000");
		sca.setAttribute("E3", "0.00000");
		sca.setAttribute("E4", "0.00000");
		sca.setAttribute("E5", "1.00000");
		sca.setAttribute("E6", "0.00000");
		render.appendChild(sca);

		Element rot = xmlDoc.createElement("ROTMATRIX");
		rot.setAttribute("E1", "1.00000");
		rot.setAttribute("E2", "0.00000");
		rot.setAttribute("E3", "0.00000");
		rot.setAttribute("E4", "0.00000");
		rot.setAttribute("E5", "1.00000");
		rot.setAttribute("E6", "0.00000");
		render.appendChild(rot);
		imgShape.appendChild(render);
		pic.appendChild(imgShape);

		Element img = xmlDoc.createElement("SHAPEOBJECT");
		img.setAttribute("InstID", String.valueOf(getInstId()));
		img.setAttribute("Lock", "false");
		img.setAttribute("NumberingType", "Figure");
		img.setAttribute("TextFlow", "BothSides");
		img.setAttribute("TextWrap", "Square");
		img.setAttribute("ZOrder", "2");

		Element imgSize = xmlDoc.createElement("SIZE");
		imgSize.setAttribute("Width", scaleW);
		imgSize.setAttribute("Height", scaleH);
		imgSize.setAttribute("WidthRelTo", "Absolute");
		imgSize.setAttribute("HeightRelTo", "Absolute");
		imgSize.setAttribute("Protect", "false");
		img.appendChild(imgSize);

		Element imgOMargin = xmlDoc.createElement("OUTSIDEMARGIN");
		imgOMargin.setAttribute("Top", "0");
		imgOMargin.setAttribute("Bottom", "0");
		imgOMargin.setAttribute("Left", "0");
		imgOMargin.setAttribute("Right", "0");
		img.appendChild(imgOMargin);

		Element imgPosition = xmlDoc.createElement("POSITION");
		imgPosition.setAttribute("AffectLSpacing", "true");
		imgPosition.setAttribute("AllowOverlap", "true");
		imgPosition.setAttribute("FlowWithText", "true");
		imgPosition.setAttribute("TreatAsChar", "true");
		imgPosition.setAttribute("HoldAnchorAndSO", "false");
		imgPosition.setAttribute("HorzAlign", "Left");
		// Horizontal offset centers the picture on the full page width: (59528 - 29600) / 2 =
		// 14964 for the 400-wide example.
		imgPosition.setAttribute("HorzOffset", String.valueOf((maxWidth - scaleWidth) / 2));
		imgPosition.setAttribute("HorzRelTo", "Paper");
		imgPosition.setAttribute("VertAlign", "Top");
		imgPosition.setAttribute("VertOffset", "3000");
		imgPosition.setAttribute("VertRelTo", "Paper");
		img.appendChild(imgPosition);

		// The comment text reports the dimensions ImageHelper returned, before scaling.
		Element imgComm = xmlDoc.createElement("SHAPECOMMENT");
		imgComm.setTextContent("그림입니다.\n" + "원본 그림의 이름: a.jpg\n" + "원본 그림의 크기: 가로 " + imgSrc.getWidth()
				+ "pixel, 세로 " + imgSrc.getHeight() + "pixel");
		img.appendChild(imgComm);

		pic.appendChild(img);

		return pic;
	}

	/**
	 * Returns the 1-based number that both the new BINDATA Id and its BINITEM use, or -1 when
	 * makeHml has not created the TAIL.
	 */
	private int putImageSource(ImageHelper img) {
		if (hmlTail == null)
			return -1;

		Element bindStorage = null;
		// The storage element is created on the first picture and reused afterwards.
		if (hmlTail.getElementsByTagName("BINDATASTORAGE").getLength() > 0) {
			bindStorage = (Element) hmlTail.getElementsByTagName("BINDATASTORAGE").item(0);
		} else {
			bindStorage = xmlDoc.createElement("BINDATASTORAGE");
			hmlTail.appendChild(bindStorage);
		}
		// count is taken before appending, so the first picture gets Id 1, the second Id 2.
		int count = bindStorage.getChildNodes().getLength();
		int size = img.getB64Size();
		Element bindData = xmlDoc.createElement("BINDATA");
		bindStorage.appendChild(bindData);
		bindData.setAttribute("Encoding", "Base64");
		bindData.setAttribute("Id", String.valueOf(count + 1));
		bindData.setTextContent(img.getB64Str());
		bindData.setAttribute("Size", String.valueOf(size));

		// 매핑 테이블에 BINITEM 등록
		Element mappedData = null;
		// BINDATALIST is created lazily and appended at the end of the mapping table, after
		// STYLELIST.
		if (mapping.getElementsByTagName("BINDATALIST").getLength() > 0) {
			mappedData = (Element) mapping.getElementsByTagName("BINDATALIST").item(0);
		} else {
			mappedData = xmlDoc.createElement("BINDATALIST");
			mapping.appendChild(mappedData);
		}
		Element bindItem = xmlDoc.createElement("BINITEM");
		// BinData repeats the storage Id; since this method adds exactly one BINDATA and one
		// BINITEM per call, both lists grow together.
		bindItem.setAttribute("BinData", String.valueOf(count + 1));
		bindItem.setAttribute("Format", img.getSuffix());
		bindItem.setAttribute("Type", "Embedding");
		mappedData.appendChild(bindItem);
		// Count is recomputed from the actual children rather than incremented.
		mappedData.setAttribute("Count", String.valueOf(mappedData.getChildNodes().getLength()));
		return count + 1;
	}

	// 랜덤 생성기
	private int getInstId() {
		return getInstId(true);
	}

	/**
	 * With mode true the id lies between 2000000000 and 2099999999, still within int range; with
	 * false between 0 and 99999999.
	 */
	private int getInstId(boolean mode) {
		if (instIds == null)
			instIds = new HashSet<Integer>();
		int instId = 0;

		// Draws again until it finds a value not in instIds, then records it so it is never
		// reused.
		while (true) {
			Random rd = new Random();
			instId = rd.nextInt(100000000);
			if (mode)
				instId = (instId + 2000000000);
			if (!instIds.contains(instId)) {
				instIds.add(instId);
				return instId;
			}
		}
	}

	// set 전용 메서드
	public void setHeaderFontColor(String headerFontColor) {
		// Converts a web color such as "#FF8000" to the decimal form used by the document; it only
		// affects documents built by a later makeHml.
		if (headerFontColor != null && !"".equals(headerFontColor))
			this.headerFontColor = getHColor(headerFontColor);
	}

	public void setHeaderBgColor(String headerBgColor) {
		// Same conversion for the header cell background, which makeHml writes into border fill 3.
		if (headerBgColor != null && !"".equals(headerBgColor))
			this.headerBgColor = getHColor(headerBgColor);
	}

	public void setHeaderFontBold(boolean headerFontBold) {
		this.headerFontBold = headerFontBold;
	}

	public void setFontDataName(String fontDataName) {
		if (fontDataName != null && !"".equals(fontDataName))
			this.fontDataName = fontDataName;
	}

	public void setFontDataHeight(String fontDataHeight) {
		if (fontDataHeight != null && !"".equals(fontDataHeight))
			this.fontDataHeight = fontDataHeight;
	}

	public void setFontDataHeight(short fontDataHeight) {
		// Takes a whole size and multiplies it by 100, so 10 becomes "1000", the default value; 0
		// leaves the current height.
		if (fontDataHeight != 0)
			this.fontDataHeight = String.valueOf(fontDataHeight * 100);
	}

	public void setFontheaderName(String fontheaderName) {
		if (fontheaderName != null && !"".equals(fontheaderName))
			this.fontheaderName = fontheaderName;
	}

	public void setFontHeaderHeight(String fontHeaderHeight) {
		if (fontHeaderHeight != null && !"".equals(fontHeaderHeight))
			this.fontHeaderHeight = fontHeaderHeight;
	}

	public void setFontHeaderHeight(short fontHeaderHeight) {
		// Same scaling for the header font: 12 becomes "1200".
		if (fontHeaderHeight != 0)
			this.fontHeaderHeight = String.valueOf(fontHeaderHeight * 100);
	}

	// Web Color to HWP color
	private String getHColor(String webColor) {
		// Reorders a six-digit hex color from red-green-blue to blue-green-red and returns it as a
		// decimal string.
		String t = webColor;
		// Removes every "#" in the string, not only the leading one.
		if (t.startsWith("#"))
			t = t.replace("#", "");
		try {
			if (t.length() == 6) {
				String r = t.substring(0, 2);
				String g = t.substring(2, 4);
				String b = t.substring(4, 6);
				// For "FF8000", r is FF, g is 80 and b is 00, so the hex becomes "0x000080FF".
				String hex = "0x00" + b + g + r;
				// Parsing "000080FF" in base 16 gives 33023, which is returned as "33023".
				int rgb = Integer.parseInt(hex.replace("0x", ""), 16);
				t = String.valueOf(rgb);
			}
		} catch (Exception e) {
		}
		// A string that is not six characters long, or fails to parse, comes back unchanged apart
		// from the removed "#".
		return t;
	}
}
