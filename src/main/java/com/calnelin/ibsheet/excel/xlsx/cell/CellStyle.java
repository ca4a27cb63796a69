/*
 * Builds the styles part of an XLSX workbook in memory and writes it out as SpreadsheetML XML.
 * Fonts, fills, borders, number formats and cell formats each live in a list with a matching map
 * from a composite string key to an index, so the create methods hand back the existing index for
 * a repeated request. The setCell methods never change a stored format: they read it, create the
 * one changed component, and return the index of a format that differs only in that part. Only
 * when toStringBuilder, toBytes or toStringFile runs are the lists serialized, in list order, with
 * each count taken from the list size.
 */
package com.calnelin.ibsheet.excel.xlsx.cell;

import com.calnelin.ibsheet.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellStyle {
	
	/**
	 * Stays true unless the constructor receives a null uid; it decides whether the default fonts,
	 * borders, fills and format 0 are seeded.
	 */
	private boolean generated = true;
	/**
	 * Identifies this style set; setFileName uses it as the directory segment of the temporary
	 * file path.
	 */
	private String 					uid;
	/**
	 * Filled only by createStyle, so formats appended through addStyle are never found here and do
	 * not count toward the 64000 cap.
	 */
	private Map<String, Integer> 	styleMap;
	/**
	 * Like styleMap, these maps are written only by the create methods; the add methods append to
	 * the lists alone.
	 */
	private Map<String, Integer> 	fontMap;
	private Map<String, Integer> 	borderMap;
	private Map<String, Integer> 	fillMap;
	private Map<String, Integer> 	numFmtMap;
	/**
	 * For styles, fonts, fills and borders a created entry's id equals its position in the list,
	 * and position is what the written XML relies on.
	 */
	private List<Style> 			styleList;
	private List<StyleFont> 		fontList;
	private List<StyleBorder> 		borderList;
	private List<StyleFill> 		fillList;
	private List<StyleNumFmt> 		numFmtList;
	
	/**
	 * Set by setFileName and kept so toStringFile can return the path it wrote.
	 */
	private String 					tmpFileName;
	
	public CellStyle() {
		this(null);
	}
	
	/**
	 * With a non-null uid the lists are seeded with explicit ids 0 and 1 and style 0; with a null
	 * uid every list starts empty and the caller must add all entries itself.
	 */
	public CellStyle(String uid) {
		if (uid == null) {
			this.generated = false;
		} else {
			this.uid = uid;
		}
		
		this.styleMap 	= new HashMap<>();
		this.fontMap 	= new HashMap<>();
		this.borderMap 	= new HashMap<>();
		this.fillMap 	= new HashMap<>();
		this.numFmtMap 	= new HashMap<>();
		
		this.styleList 	= new ArrayList<>();
		this.fontList 	= new ArrayList<>();
		this.borderList = new ArrayList<>();
		this.fillList 	= new ArrayList<>();
		this.numFmtList = new ArrayList<>();
		
		// The defaults go through the add methods, so they fill positions 0 and 1 and the next
		// createFont, createFill or createBorder returns 2. Asking createFont for a font identical
		// to a default still adds a new entry, because the defaults have no map key.
		if (generated) {
			// 폰트 : 맑은 고딕 10pt
			this.addFont(0, 2, "맑은 고딕", 10, "FF000000", false);
			// 폰트 : 돋움 10pt
			this.addFont(1, 2, "돋움", 10, "FF000000", false);
			
			// 테두리 없음
			this.addBorder(0, null);
			// 테두리 있음
			this.addBorder(1, "thin");
			
			// 배경 없음
			this.addFill(0, null, null, null);
			// 배경 있음
			this.addFill(1, null, null, "gray125");
			
			// 0번 스타일 지정 (디폴트)
			// 수직 가운데 정렬, 수평 왼쪽 정렬, 맑은 고딕 10pt, 배경 없음, 테두리 없음, 일반, 텍스트 줄 바꿈 설정
			this.addStyle(0, "center", "left", 0, 0, 0, -1, true);
		}
	}
	
	/**
	 * Returns the index of a format with these settings, adding one when the key is new, or -1
	 * once 64000 formats have been created here. The default settings give the key
	 * "center_left_0_0_0_-1"; a first new key on a seeded sheet, where styleList holds one entry,
	 * gets id 1.
	 */
	public int createStyle(String valign, String halign, int fontId, int fillId, int borderId, int numFmtId, boolean wrapText) {
		if (this.styleMap.size() == 64000) return -1;
		
		String k = valign + "_" + halign + "_" + fontId + "_" + fillId + "_" + borderId + "_" + numFmtId;
		if (this.styleMap.containsKey(k)) {
			return this.styleMap.get(k);
		} else {
			// Using the list size keeps id equal to position as long as any earlier addStyle calls
			// were made in id order.
			int id = this.styleList.size();
			this.styleMap.put(k, id);
			this.styleList.add(new Style(id, valign, halign, fontId, fillId, borderId, numFmtId, wrapText));
			return id;
		}
	}
	
	/**
	 * Copies every setting of styleId except the fill. The requested color goes into the fill's
	 * foreground slot, which a solid pattern paints with, while "FFFFFF" fills the background
	 * slot. An unknown styleId makes getStyle return null and this call throw
	 * NullPointerException; if the fill cap has been reached the new format carries fillId -1,
	 * which Style.toStringBuilder leaves out.
	 */
	public int setCellBGColor(int styleId, String bgColor) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign, s.fontId,
				this.createFill("FFFFFF", bgColor, "solid"), s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * createBorder keys by the style name alone, so asking for "thin" on many styles reuses one
	 * border entry.
	 */
	public int setCellBorder(int styleId, String borderStyle) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign, s.fontId,
				s.fillId, this.createBorder(borderStyle), s.numFmtId, s.wrapText);
	}
	
	/**
	 * The new font comes from the short createFont overload, so italic, strike and underline of
	 * the old font are not kept; they reset to false with an empty underline style.
	 */
	public int setCellFont(int styleId, String fontName, int fontSize, String fontColor, boolean bold) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(fontName, fontSize, fontColor, bold),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * Builds the font wholly from the arguments; the overload used fixes the family at 2.
	 */
	public int setCellFont(int styleId, String fontName, int fontSize, String fontColor, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(fontName, fontSize, fontColor, bold, italic, strike, underline, underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * Each single-property setter below reads the current font through getFont, copies its name,
	 * size, color and flags except the one it changes, and lets createFont reuse or add the
	 * result. The new font always gets family 2, whatever family the old font had. A fontId with
	 * no matching entry makes getFont return null and the copy throw NullPointerException.
	 */
	public int setCellFontColor(int styleId, String fontColor) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, fontColor, f.bold, f.italic, f.strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontSize(int styleId, int fontSize) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, fontSize, f.fontColor, f.bold, f.italic, f.strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontName(int styleId, String fontName) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(fontName, f.fontSize, f.fontColor, f.bold, f.italic, f.strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontBold(int styleId, boolean bold) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, f.fontColor, bold, f.italic, f.strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontItalic(int styleId, boolean italic) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, f.fontColor, f.bold, italic, f.strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontStrike(int styleId, boolean strike) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, f.fontColor, f.bold, f.italic, strike, f.underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	public int setCellFontUnderline(int styleId, boolean underline) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, f.fontColor, f.bold, f.italic, f.strike, underline, f.underlineStyle),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * Stores the underline style "double" whether the flag is on or off, so turning it off here
	 * yields a font key distinct from the one setCellFontUnderline(false) would give, though both
	 * write no underline.
	 */
	public int setCellFontUnderlineDbl(int styleId, boolean underline) {
		Style s = this.getStyle(styleId);
		StyleFont f = this.getFont(s.fontId);
		return this.createStyle(s.valign, s.halign,
				this.createFont(f.fontName, f.fontSize, f.fontColor, f.bold, f.italic, f.strike, underline, "double"),
				s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * createNumFmt deduplicates the string, so the id is 176 or above, or -1 after 250 formats; a
	 * -1 ends up in the style and its numFmtId attribute is omitted on output.
	 */
	public int setCellNumFmt(int styleId, String numFmt) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign, s.fontId, s.fillId, s.borderId, this.createNumFmt(numFmt), s.wrapText);
	}
	
	/**
	 * Sets numFmtId to the fixed id 49 without adding any entry to numFmtList, so getNumFmt on the
	 * result returns null unless addNumFmt has added an entry with id 49.
	 */
	public int setCellAsText(int styleId) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, s.halign, s.fontId, s.fillId, s.borderId, 49, s.wrapText);
	}
	
	/**
	 * Only the horizontal alignment changes; vertical alignment, font, fill, border, format and
	 * wrap flag stay.
	 */
	public int setCellAlign(int styleId, String align) {
		Style s = this.getStyle(styleId);
		return this.createStyle(s.valign, align, s.fontId, s.fillId, s.borderId, s.numFmtId, s.wrapText);
	}
	
	/**
	 * The overloads all funnel into the nine-argument createFont, defaulting the family to 2 and,
	 * in the short forms, italic, strike and underline to false with an empty underline style.
	 */
	public int createFont(String fontName, int fontSize, String fontColor, boolean bold) {
		return this.createFont(2, fontName, fontSize, fontColor, bold);
	}
	
	public int createFont(int fontFamily, String fontName, int fontSize, String fontColor, boolean bold) {
		return this.createFont(fontFamily, fontName, fontSize, fontColor, bold, false, false, false, "");
	}
	
	public int createFont(String fontName, int fontSize, String fontColor, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
		return this.createFont(2, fontName, fontSize, fontColor, bold, italic, strike, underline, underlineStyle);
	}
	
	/**
	 * Every field is part of the key, so fonts differing only in underlineStyle get separate
	 * entries even with underline off. Returns -1 once 512 fonts have been created through this
	 * method.
	 */
	public int createFont(int fontFamily, String fontName, int fontSize, String fontColor, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
		if (this.fontMap.size() == 512) return -1;
		
		String k = fontFamily + "_" + fontName + "_" + fontSize + "_" + fontColor + "_" + bold + "_" + italic + "_" + strike + "_" + underline + "_" + underlineStyle;
		if (this.fontMap.containsKey(k)) {
			return this.fontMap.get(k);
		} else {
			int id = this.fontList.size();
			this.fontMap.put(k, id);
			this.fontList.add(new StyleFont(id, fontFamily, fontName, fontSize, fontColor, bold, italic, strike, underline, underlineStyle));
			return id;
		}
	}
	
	/**
	 * A null style is a valid HashMap key and gives an entry whose four sides are written empty.
	 * Returns -1 after 256 created borders.
	 */
	public int createBorder(String borderStyle) {
		if (this.borderMap.size() == 256) return -1;
		
		String k = borderStyle;
		if (this.borderMap.containsKey(k)) {
			return this.borderMap.get(k);
		} else {
			int id = this.borderList.size();
			this.borderMap.put(k, id);
			this.borderList.add(new StyleBorder(id, borderStyle));
			return id;
		}
	}
	
	/**
	 * Example: createFill("FFFFFF", "FFFF0000", "solid") uses the key "FFFFFF_FFFF0000_solid".
	 * Returns -1 after 256 created fills.
	 */
	public int createFill(String bgColor, String fgColor, String patternType) {
		if (this.fillMap.size() == 256) return -1;
		
		String k = bgColor + "_" + fgColor + "_" + patternType;
		if (this.fillMap.containsKey(k)) {
			return this.fillMap.get(k);
		} else {
			int id = this.fillList.size();
			this.fillMap.put(k, id);
			this.fillList.add(new StyleFill(id, bgColor, fgColor, patternType));
			return id;
		}
	}
	
	// 176 ~ 425
	public int createNumFmt(String numFmt) {
		// The map keeps the raw string while StyleNumFmt stores an escaped copy, so lookups
		// compare exactly what callers pass in.
		if (this.numFmtMap.size() == 250) return -1;
		
		String k = numFmt;
		if (this.numFmtMap.containsKey(k)) {
			return this.numFmtMap.get(k);
		} else {
			// The first created format gets 176; entries appended earlier through addNumFmt also
			// raise this base, since the id comes from the list size.
			int id = this.numFmtList.size() + 176;
			this.numFmtMap.put(k, id);
			this.numFmtList.add(new StyleNumFmt(id, numFmt));
			return id;
		}
	}
	
	/**
	 * The add methods take a caller-chosen id and bypass both the key maps and the caps. For
	 * styles, fonts, fills and borders the XML carries position, not id, so entries must be added
	 * in ascending id order starting at the current list size.
	 */
	public void addStyle(int id, String valign, String halign, int fontId, int fillId, int borderId, int numFmtId, boolean wrapText) {
		this.styleList.add(new Style(id, valign, halign, fontId, fillId, borderId, numFmtId, wrapText));
	}
	
	public void addFont(int id, int fontFamily, String fontName, int fontSize, String fontColor, boolean bold) {
		this.fontList.add(new StyleFont(id, fontFamily, fontName, fontSize, fontColor, bold, false, false, false, ""));
	}
	
	public void addFont(int id, int fontFamily, String fontName, int fontSize, String fontColor, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
		this.fontList.add(new StyleFont(id, fontFamily, fontName, fontSize, fontColor, bold, italic, strike, underline, underlineStyle));
	}
	
	public void addBorder(int id, String borderStyle) {
		this.borderList.add(new StyleBorder(id, borderStyle));
	}
	
	public void addBorder(int id, String borderStyle, String color) {
		this.borderList.add(new StyleBorder(id, borderStyle, color));
	}
	
	public void addBorder(int id, String leftBorderStyle, String rightBorderStyle, String topBorderStyle, String bottomBorderStyle, String color) {
		this.borderList.add(new StyleBorder(id, leftBorderStyle, rightBorderStyle, topBorderStyle, bottomBorderStyle, color));
	}
	
	public void addFill(int id, String bgColor, String fgColor, String patternType) {
		this.fillList.add(new StyleFill(id, bgColor, fgColor, patternType));
	}
	
	public void addNumFmt(int id, String numFmt) {
		this.numFmtList.add(new StyleNumFmt(id, numFmt));
	}
	
	/**
	 * Writes the sections in the order the SpreadsheetML schema requires: number formats, fonts,
	 * fills, borders, cell style formats, cell formats, cell styles, then fixed trailing parts.
	 * The number-format section is written even when empty, as a count of 0.
	 */
	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		sb.append("<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		sb.append("xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" ");
		sb.append("xmlns:x14ac=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac\" ");
		sb.append("mc:Ignorable=\"x14ac\">");
		
		sb.append("<numFmts count=\"" + this.numFmtList.size() + "\">");
		for (StyleNumFmt x : this.numFmtList) {
			sb.append(x.toStringBuilder());
		}
		sb.append("</numFmts>");
		
		sb.append("<fonts count=\"" + this.fontList.size() + "\">");
		for (StyleFont x : this.fontList) {
			sb.append(x.toStringBuilder());
		}
		sb.append("</fonts>");
		
		sb.append("<fills count=\"");
		sb.append(this.fillList.size());
		sb.append("\">");
		for (StyleFill x : this.fillList) {
			sb.append(x.toStringBuilder());
		}
		sb.append("</fills>");
		
		sb.append("<borders count=\"");
		sb.append(this.borderList.size());
		sb.append("\">");
		for (StyleBorder x : this.borderList) {
			sb.append(x.toStringBuilder());
		}
		sb.append("</borders>");
		
		// A single base format at index 0; each Style writes an xfid of 0 pointing at it.
		sb.append("<cellStyleXfs count=\"1\">");
		sb.append("<xf borderId=\"0\" fillId=\"0\" fontId=\"0\" numFmtId=\"0\">");
		sb.append("<alignment vertical=\"center\"/>");
		sb.append("</xf>");
		sb.append("</cellStyleXfs>");
		
		// Formats are written in list order, so a style index used in the sheet selects the entry
		// at that position; the styleId attribute each Style writes does not change this.
		sb.append("<cellXfs count=\"");
		sb.append(this.styleList.size());
		sb.append("\">");
		for (Style x : this.styleList) {
			sb.append(x.toStringBuilder());
		}
		sb.append("</cellXfs>");
		
		// One named style bound to base format 0.
		sb.append("<cellStyles count=\"1\">");
		sb.append("<cellStyle builtinId=\"0\" name=\"표준\" xfId=\"0\"/>");
		sb.append("</cellStyles>");
		
		sb.append("<dxfs count=\"0\"/>");
		
		sb.append("<tableStyles count=\"0\" defaultPivotStyle=\"PivotStyleLight16\" defaultTableStyle=\"TableStyleMedium2\"/>");
		
		sb.append("<extLst>");
		sb.append("<ext xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\" ");
		sb.append("uri=\"{EB79DEF2-80B8-43e5-95BD-54CBDDF9020C}\">");
		sb.append("<x14:slicerStyles defaultSlicerStyle=\"SlicerStyleLight1\"/>");
		sb.append("</ext>");
		sb.append("</extLst>");
		sb.append("</styleSheet>");
		
		return sb;
	}
	
	public String toString() {
		return this.toStringBuilder().toString();
	}
	
	/**
	 * Same XML as toString, converted by CommonUtil.sbToByte.
	 */
	public byte[] toBytes() {
		return CommonUtil.sbToByte(this.toStringBuilder());
	}
	
	/**
	 * setFileName must run first: it builds tmpFileName and passes it to CommonUtil.deleteFIle
	 * before appendFileChannel writes the whole stylesheet to that same path, which is then
	 * returned.
	 */
	public String toStringFile() throws Exception {
		this.setFileName();
		CommonUtil.appendFileChannel(this.tmpFileName, this.toStringBuilder().toString());
		return this.tmpFileName;
	}
	
	protected String getUid() {
		return this.uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Searches by stored id rather than by list position, so it also finds formats added with
	 * addStyle under any id; returns null when none matches. getFont below works the same way.
	 */
	public Style getStyle(int idx) {
		for (Style s : this.styleList) {
			if (s.id == idx) {
				return s;
			}
		}
		return null;
	}
	
	public StyleFont getFont(int idx) {
		for (StyleFont s : this.fontList) {
			if (s.id == idx) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Takes a number-format id, 176 upward for created ones, and returns the unescaped format
	 * string or null.
	 */
	public String getNumFmt(int idx) {
		for (StyleNumFmt s : this.numFmtList) {
			if (s.id == idx) {
				return s.getNumFmt();
			}
		}
		return null;
	}
	
	/**
	 * The path is temp dir, uid, a separator and "Style.tmp"; a backslash anywhere in the first
	 * part selects a backslash separator, otherwise "/". With a temp dir of "/tmp/" and uid "abc"
	 * this gives "/tmp/abc/Style.tmp".
	 */
	private void setFileName() {
		this.tmpFileName = CommonUtil.getTempDir() + this.getUid();
		if (this.tmpFileName.indexOf("\\") > -1) {
			this.tmpFileName += "\\";
		} else {
			this.tmpFileName += "/";
		}
		this.tmpFileName += "Style.tmp";
		
		CommonUtil.deleteFIle(this.tmpFileName);
	}
	
	/**
	 * One cell format: alignment, wrap flag and indices into fonts, fills, borders and number
	 * formats, where an index of -1 is left out of the XML.
	 */
	public class Style {
		public Style(int id, String valign, String halign, int fontId, int fillId, int borderId, int numFmtId, boolean wrapText) {
			this.id 		= id;
			
			this.valign 	= valign;
			this.halign 	= halign;
			this.fontId 	= fontId;
			this.fillId 	= fillId;
			this.borderId 	= borderId;
			this.numFmtId 	= numFmtId;
			this.wrapText 	= wrapText;
		}
		
		private int id;
		protected String valign;
		protected String halign;
		protected boolean wrapText 	= true;
		protected int fontId;
		protected int fillId;
		protected int borderId;
		protected int numFmtId;
		
		/**
		 * Each index is written with its apply flag only when it is 0 or more. Vertical alignment
		 * falls back to "center" when valign is null or empty, horizontal is omitted in that case,
		 * and both are lowercased, so "Center" and "LEFT" become center and left.
		 */
		public StringBuilder toStringBuilder() {
			StringBuilder sb = new StringBuilder();
			sb.append("<xf styleId=\"");
			sb.append(this.id);
			sb.append("\" xfid=\"0\" ");
			if (this.fontId > -1) {
				sb.append("fontId=\"");
				sb.append(this.fontId);
				sb.append("\" applyFont=\"1\" ");
			}
			if (this.fillId > -1) {
				sb.append("fillId=\"");
				sb.append(this.fillId);
				sb.append("\" applyFill=\"1\" ");
			}
			if (this.borderId > -1) {
				sb.append("borderId=\"");
				sb.append(this.borderId);
				sb.append("\" applyBorder=\"1\" ");
			}
			if (this.numFmtId > -1) {
				sb.append("numFmtId=\"");
				sb.append(this.numFmtId);
				sb.append("\" applyNumberFormat=\"1\" ");
			}
			sb.append("applyAlignment=\"1\">");
			
			sb.append("<alignment vertical=\"");
			sb.append(this.valign != null && !"".equals(this.valign) ? valign.toLowerCase() : "center");
			if (this.halign != null && !"".equals(this.halign)) {
				sb.append("\" horizontal=\"");
				sb.append(this.halign.toLowerCase());
			}
			sb.append("\" wrapText=\"");
			sb.append(this.wrapText ? "1" : "0");
			sb.append("\"/>");
			
			sb.append("</xf>");
			return sb;
		}
		
		public String toString() {
			return this.toStringBuilder().toString();
		}
		
		public int getId() {
			return this.id;
		}
		
		/**
		 * Reads the enclosing CellStyle's numFmtList through the outer instance; returns null for
		 * numFmtId -1 or any id not in that list.
		 */
		public String getNumFmt() {
			for (StyleNumFmt s : CellStyle.this.numFmtList) {
				if (s.id == this.numFmtId) {
					return s.getNumFmt();
				}
			}
			return null;
		}
		
		public int getNumFmtId() {
			return this.numFmtId;
		}
	}
	
	/**
	 * A font entry whose color is either an RGB string or, through the third constructor, a
	 * palette index; fontColorIndex -1 means the string is used.
	 */
	class StyleFont {
		private int id;
		protected String fontName;
		protected int fontSize;
		protected int fontFamily;
		protected String fontColor;
		protected int fontColorIndex = -1;
		protected boolean bold;
		protected boolean italic 		= false;
		protected boolean strike 		= false;
		protected boolean underline 	= false;
		protected String underlineStyle = "";
		
		public StyleFont(int id, int fontFamily, String fontName, int fontSize, String fontColor, boolean bold) {
			this(id, fontFamily, fontName, fontSize, fontColor, bold, false, false, false, "");
		}
		
		public StyleFont(int id, int fontFamily, String fontName, int fontSize, String fontColor, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
			this.id 			= id;
			this.fontFamily 	= fontFamily;
			this.fontName 		= fontName;
			this.fontSize 		= fontSize;
			this.fontColor 		= fontColor;
			this.bold 			= bold;
			
			this.italic = italic;
			this.strike = strike;
			this.underline = underline;
			this.underlineStyle = underlineStyle;
		}
		
		public StyleFont(int id, int fontFamily, String fontName, int fontSize, int fontColorIndex, boolean bold, boolean italic, boolean strike, boolean underline, String underlineStyle) {
			this.id 			= id;
			this.fontFamily 	= fontFamily;
			this.fontName 		= fontName;
			this.fontSize 		= fontSize;
			this.fontColorIndex = fontColorIndex;
			this.bold 			= bold;
			
			this.italic = italic;
			this.strike = strike;
			this.underline = underline;
			this.underlineStyle = underlineStyle;
		}
		
		/**
		 * Italic, strike and underline come before name, family and size, then exactly one color
		 * element in priority order: indexed when fontColorIndex is 0 or more, rgb when fontColor
		 * is non-empty, else theme 1. An underline with an empty style writes a bare u element;
		 * with "double" it writes that value. Bold is appended last.
		 */
		public StringBuilder toStringBuilder() {
			StringBuilder sb = new StringBuilder();
			sb.append("<font>");
			if (this.italic) {
				sb.append("<i/>");
			}
			if (this.strike) {
				sb.append("<strike/>");
			}
			if (this.underline) {
				sb.append("<u");
				if (this.underlineStyle != null && !"".equals(this.underlineStyle)) {
					sb.append(" val=\"" + this.underlineStyle + "\"");
				}
				sb.append("/>");
			}
			
			sb.append("<name val=\"");
			sb.append(this.fontName);
			sb.append("\"/>");
			
			sb.append("<family val=\"");
			sb.append(this.fontFamily);
			sb.append("\"/>");
			
			sb.append("<sz val=\"");
			sb.append(this.fontSize);
			sb.append("\"/>");
			
			if (this.fontColorIndex > -1) {
				sb.append("<color indexed=\"");
				sb.append(this.fontColorIndex);
				sb.append("\"/>");
			} else if (this.fontColor != null && !"".equals(this.fontColor)) {
				sb.append("<color rgb=\"");
				sb.append(this.fontColor);
				sb.append("\"/>");
			} else {
				// theme 인덱스 1
				sb.append("<color theme=\"1\"/>");
			}
			
			sb.append("<charset val=\"129\"/>"); // 한글 문자셋 : 129
			
			if (this.bold) {
				sb.append("<b/>");
			}
			sb.append("</font>");
			return sb;
		}
		
		public String toString() {
			return this.toStringBuilder().toString();
		}
	}
	
	/**
	 * The index fields start at -1, so the string colors apply unless the index constructor was
	 * used.
	 */
	class StyleFill {
		private int id;
		protected String bgColor;
		protected String fgColor;
		protected int fgColorIndex = -1;
		protected int bgColorIndex = -1;
		protected String patternType;
		
		public StyleFill(int id, String bgColor, String fgColor, String patternType) {
			this.id = id;
			this.bgColor = bgColor;
			this.fgColor = fgColor;
			this.patternType = patternType;
		}
		
		public StyleFill(int id, int bgColorIndex, int fgColorIndex, String patternType) {
			this.id = id;
			this.bgColorIndex = bgColorIndex;
			this.fgColorIndex = fgColorIndex;
			this.patternType = patternType;
		}
		
		/**
		 * A null, empty or "none" pattern writes an empty none pattern and ignores both colors.
		 * Otherwise foreground precedes background, each preferring its index over its rgb string
		 * and omitted when neither is set; the seeded "gray125" fill with no colors writes only
		 * the pattern.
		 */
		public StringBuilder toStringBuilder() {
			StringBuilder sb = new StringBuilder();
			sb.append("<fill>");
			
			if (this.patternType != null && !"".equals(this.patternType) && !"none".equals(this.patternType)) {
				sb.append("<patternFill patternType=\"");
				sb.append(this.patternType);
				sb.append("\">");
				
				if (this.fgColorIndex > -1) {
					sb.append("<fgColor ");
					sb.append("indexed=\"");
					sb.append(this.fgColorIndex);
					sb.append("\"/>");
				} else if (this.fgColor != null && !"".equals(this.fgColor)) {
					sb.append("<fgColor ");
					sb.append("rgb=\"");
					sb.append(this.fgColor);
					sb.append("\"/>");
				}
				
				if (this.bgColorIndex > -1) {
					sb.append("<bgColor ");
					sb.append("indexed=\"");
					sb.append(this.bgColorIndex);
					sb.append("\"/>");
				} else if (this.bgColor != null && !"".equals(this.bgColor)) {
					sb.append("<bgColor ");
					sb.append("rgb=\"");
					sb.append(this.bgColor);
					sb.append("\"/>");
				}
				sb.append("</patternFill>");
			} else {
				sb.append("<patternFill patternType=\"none\"/>");
			}
			
			sb.append("</fill>");
			return sb;
		}
		
		public String toString() {
			return this.toStringBuilder().toString();
		}
	}
	
	/**
	 * Holds either one style for all four sides or a style per side, with one color shared by all
	 * sides.
	 */
	class StyleBorder {
		private int id;
		protected String borderStyle;
		protected String color = null;
		protected int colorIndex = -1;
		
		private String leftBorderStyle;
		private String rightBorderStyle;
		private String topBorderStyle;
		private String bottomBorderStyle;
		
		public StyleBorder(int id, String borderStyle) {
			this.id = id;
			this.borderStyle = borderStyle;
		}
		
		public StyleBorder(int id, String borderStyle, int colorIndex) {
			this.id = id;
			this.borderStyle = borderStyle;
			this.colorIndex = colorIndex;
		}
		
		public StyleBorder(int id, String borderStyle, String color) {
			this.id = id;
			this.borderStyle = borderStyle;
			this.color = color;
		}
		
		public StyleBorder(int id, String leftBorderStyle, String rightBorderStyle, String topBorderStyle, String bottomBorderStyle, String color) {
			this.id = id;
			this.leftBorderStyle = leftBorderStyle;
			this.rightBorderStyle = rightBorderStyle;
			this.topBorderStyle = topBorderStyle;
			this.bottomBorderStyle = bottomBorderStyle;
			this.color = color;
		}
		
		/**
		 * Sides are written when the shared style is set and not "none", or when any side style is
		 * set. Each side takes its own style if present, else the shared one, and all sides share
		 * one color element: indexed, then rgb, then automatic. With only a left style of "thin"
		 * and no color, left gets style thin and the other three sides get no style, each with an
		 * automatic color. The diagonal is always empty.
		 */
		public StringBuilder toStringBuilder() {
			StringBuilder sb = new StringBuilder();
			sb.append("<border>");
			
			// 테두리가 존재하면
			if ((this.borderStyle != null && !"".equals(this.borderStyle) && !"none".equals(this.borderStyle))
					|| (this.leftBorderStyle != null && !"".equals(this.leftBorderStyle))
					|| (this.rightBorderStyle != null && !"".equals(this.rightBorderStyle))
					|| (this.topBorderStyle != null && !"".equals(this.topBorderStyle))
					|| (this.bottomBorderStyle != null && !"".equals(this.bottomBorderStyle))) {
				String colorEl = "<color auto=\"1\"/>";
				
				// 색상 설정 (indexed 인덱스)
				if (this.colorIndex > -1) {
					colorEl = "<color indexed=\"" + String.valueOf(this.colorIndex) + "\"/>";
				} else if (this.color != null && !"".equals(this.color)) {
					colorEl = "<color rgb=\"" + this.color + "\"/>";
				} else {
					// Automatic 설정
					colorEl = "<color auto=\"1\"/>";
				}
				
				// left border
				sb.append("<left");
				if (this.leftBorderStyle != null && !"".equals(this.leftBorderStyle)) {
					sb.append(" style=\"");
					sb.append(this.leftBorderStyle);
					sb.append("\"");
				} else if (this.borderStyle != null && !"".equals(this.borderStyle)) {
					sb.append(" style=\"");
					sb.append(this.borderStyle);
					sb.append("\"");
				}
				sb.append(">");
				sb.append(colorEl);
				sb.append("</left>");
				
				// right border
				sb.append("<right");
				if (this.rightBorderStyle != null && !"".equals(this.rightBorderStyle)) {
					sb.append(" style=\"");
					sb.append(this.rightBorderStyle);
					sb.append("\"");
				} else if (this.borderStyle != null && !"".equals(this.borderStyle)) {
					sb.append(" style=\"");
					sb.append(this.borderStyle);
					sb.append("\"");
				}
				sb.append(">");
				sb.append(colorEl);
				sb.append("</right>");
				
				// top border
				sb.append("<top");
				if (this.topBorderStyle != null && !"".equals(this.topBorderStyle)) {
					sb.append(" style=\"");
					sb.append(this.topBorderStyle);
					sb.append("\"");
				} else if (this.borderStyle != null && !"".equals(this.borderStyle)) {
					sb.append(" style=\"");
					sb.append(this.borderStyle);
					sb.append("\"");
				}
				sb.append(">");
				sb.append(colorEl);
				sb.append("</top>");
				
				// bottom border
				sb.append("<bottom");
				if (this.bottomBorderStyle != null && !"".equals(this.bottomBorderStyle)) {
					sb.append(" style=\"");
					sb.append(this.bottomBorderStyle);
					sb.append("\"");
				} else if (this.borderStyle != null && !"".equals(this.borderStyle)) {
					sb.append(" style=\"");
					sb.append(this.borderStyle);
					sb.append("\"");
				}
				sb.append(">");
				sb.append(colorEl);
				sb.append("</bottom>");
				
				// diagonal border
				sb.append("<diagonal/>");
			} else {
				sb.append("<left/><right/><top/><bottom/><diagonal/>");
			}
			sb.append("</border>");
			return sb;
		}
		
		public String toString() {
			return this.toStringBuilder().toString();
		}
	}
	
	class StyleNumFmt {
		private int id;
		protected String numFmt;
		
		public StyleNumFmt(int id, String numFmt) {
			this.id 	= id;
			// The value is escaped once here so toStringBuilder can place it straight into an
			// attribute. getNumFmt reverses these replacements.
			this.numFmt = numFmt
							.replace("&", "&amp;")
							.replace("\"", "&quot;")
							.replace("<", "&lt;")
							.replace(">", "&gt;")
							.replace("'", "&apos;");
		}
		
		/**
		 * Writes the id and the format exactly as stored; the value was already escaped by the
		 * constructor.
		 */
		public StringBuilder toStringBuilder() {
			StringBuilder sb = new StringBuilder();
			sb.append("<numFmt numFmtId=\"");
			sb.append(this.id);
			sb.append("\" formatCode=\"");
			sb.append(this.numFmt);
			sb.append("\"/>");
			return sb;
		}
		
		public String toString() {
			return this.toStringBuilder().toString();
		}
		
		/**
		 * The ampersand entity must be undone last: a caller's literal "&lt;" is stored as
		 * "&amp;lt;", and undoing the ampersand first would produce "&lt;", which the next replace
		 * would turn into "<".
		 */
		public String getNumFmt() {
			return this.numFmt
					.replace("&quot;", "\"")
					.replace("&lt;", "<")
					.replace("&gt;", ">")
					.replace("&apos;", "'")
					.replace("&amp;", "&");
		}
	}
}
