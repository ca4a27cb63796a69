package com.calnelin.ibsheet.hwpml;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet7.ibsheet.hwpml.HmlTable;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Writes every sheet into one Hangul HWPML (.hml) document: the title lines of the sheet, then
 * one table of its header and data rows. The document is built at the first sheet, because the
 * orientation and the header and font settings are fixed when it is made. It is written out on
 * finish.
 */
public class HMLHandler implements IBSheetHandlerInterface {
	private OutputStream os;
	private HMLDocument hml;
	private int sheetNum = 0;
	private boolean isLandscape = true;

	private boolean logWrite;
	private IBSheetDown parent;

	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}

	public void setParent(IBSheetDown parent) {
		this.parent = parent;
	}

	/**
	 * Only takes effect before the first sheet is added.
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	public HMLHandler(OutputStream out) throws Exception {
		this.os = out;
	}

	/**
	 * Returns null before the first sheet and after finish or close.
	 */
	public byte[] getBytes() throws Exception {
		if (hml != null) {
			return hml.getXML().getBytes("UTF-8");
		} else {
			return null;
		}
	}

	@Override
	public int getSheetNum() {
		return sheetNum;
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

	/**
	 * Sizes are in HWP units: pixels * 80; a column without a width gets 3000 and a row without a
	 * height 700. Hidden columns are left out. The table is only added when the sheet has data
	 * rows.
	 */
	@Override
	public void addSheet(IBSheetData sheetData) throws Exception {
		if (hml == null) {
			hml = new HMLDocument("UTF-8", isLandscape);
			hml.setHeaderBgColor(sheetData.getHeaderBackColor());
			hml.setHeaderFontColor(sheetData.getHeaderFontColor());
			hml.setHeaderFontBold(sheetData.isHeaderFontBold());
			hml.setFontheaderName(sheetData.getHeaderFontName());
			hml.setFontHeaderHeight((short) sheetData.getHeaderFontSize());
			hml.setFontDataName(sheetData.getDefaultFontName());
			hml.setFontDataHeight((short) sheetData.getDefaultFontSize());
			hml.makeHml();
		}
		sheetNum++;

		// 제목표시 : cells of a title row are separated by DEL
		for (int r = 0; r < sheetData.getTitleRows(); r++) {
			hml.addLine(sheetData.getTitleText(r).replace("\u007f", " "), sheetData.getTitleAlign());
		}

		int colCount = sheetData.getSaveNames().size();
		HmlTable tb = new HmlTable();
		float h;
		if (sheetData.isDownHeader()) {
			for (int i = 0; i < sheetData.getHeaderRows(); i++) {
				h = sheetData.getHeaderRowHeight(i);
				int rnum = tb.addHeaderRow(h > 0 ? (int) (h * 80) : 700);
				String[] cells = sheetData.getHeaderArray(i);
				for (int j = 0; j < colCount; j++) {
					if (sheetData.isColVisible(j)) {
						tb.addCell(rnum, cells[j].replace("\r", "").replace("\n", ""), 3000);
					}
				}
			}
		}

		String[] cellArr;
		String cellVal;
		for (int i = 0; i < sheetData.getDataRows(); i++) {
			h = sheetData.getRowHeight(i);
			int rnum = tb.addDataRow(h > 0 ? (int) (h * 80) : 700);
			cellArr = sheetData.getCellArray(i, true);
			for (int j = 0; j < colCount; j++) {
				if (sheetData.isColVisible(j)) {
					cellVal = (cellArr.length > j && cellArr[j] != null) ? cellArr[j] : "";
					// A row string may carry "\u0006" + background color (and summary settings)
					// after the text
					if (cellVal.indexOf("\u0006") > -1) {
						cellVal = cellVal.substring(0, cellVal.indexOf("\u0006"));
					}
					tb.addCell(rnum, cellVal.replace("\r", "").replace("\n", ""), 3000);
				}
			}
		}

		// 테이블 생성
		if (sheetData.getDataRows() > 0) {
			int c = 0;
			for (int j = 0; j < colCount; j++) {
				if (sheetData.isColVisible(j)) {
					if (sheetData.getColWidth(j) > 0) {
						tb.setCellWidth(c, sheetData.getColWidth(j) * 80); // *80 은 hwp 기준 크기
					}
					String align = sheetData.getColAlign(j);
					tb.setCellAlign(c, (align == null || "".equals(align)) ? "Left" : align);
					c++;
				}
			}
			hml.addtable(tb);
		}
		sheetData.close();
		sheetData = null;
	}

	/**
	 * Writes the document, then closes the stream and drops the document.
	 */
	@Override
	public void finish() throws Exception {
		if (hml != null) {
			hml.toStream(os);
		}
		os.flush();
		os.close();
		close();
	}

	@Override
	public void close() {
		this.parent = null;
		if (hml != null) {
			hml = null;
		}
	}

	/**
	 * Adds the chart below the sheets added so far. The SVG is URL-encoded, as ExtendParam sends
	 * it.
	 */
	public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {
		if (hml != null && svg != null && !"".equals(svg)) {
			hml.addSvgImage(URLDecoder.decode(svg, "UTF-8").replace("undefined", "100"), 1.0);
		}
	}

	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {
		addChart(svg, extendParamMap);
	}

	public void addChart(Map<String, String> extendParamMap) throws Exception {

	}
}
