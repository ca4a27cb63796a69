package com.calnelin.ibsheet.excel.xlsx;

import com.calnelin.ibsheet.excel.xlsx.cell.CellString;
import com.calnelin.ibsheet.excel.xlsx.cell.CellStyle;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IBWorkbook {

	public IBWorkbook() throws Exception {
		this(-1, false);
	}

	/**
	 * rowBuffer only takes effect from 100 upward; useTempFile set here overrides the field's
	 * initial true.
	 */
	public IBWorkbook(int rowBuffer, boolean useTempFile) throws Exception {
		uid = UUID.randomUUID().toString();
		xlsx = new XLSXHelper();
		sheets = new ArrayList<>();
		sheetIdx = new ArrayList<>();
		// Styles and strings are keyed by this workbook's uid, which is also the name of the temp
		// folder that close() removes.
		cellStyle = new CellStyle(uid);
		cellString = new CellString(uid);
		setRowBuffer(rowBuffer);
		this.useTempFile = useTempFile;
	}

	private boolean useTempFile = true;

	protected boolean useTempFile() {
		return useTempFile;
	}

	public void setUseTempFile(boolean useTempFile) {
		this.useTempFile = useTempFile;
	}

	private int rowBuffer = 0;

	/**
	 *
	 * @param rowBuffer
	 *            workbook으로 생성된 모든 시트의 flush row 수 대량 데이터 작업시 사용합니다. (100 이상일 때만 적용)
	 */
	public void setRowBuffer(int rowBuffer) {
		// Values of 99 or less are ignored and the previous value is kept, so -1 from the default
		// constructor leaves the buffer at 0, which means no buffering.
		if (rowBuffer > 99) {
			this.rowBuffer = rowBuffer;
		}
	}

	private XLSXHelper xlsx;
	private List<IBSheet> sheets;
	private List<String> sheetIdx;

	/* sheet create */
	private int sheetNum = 0;
	private CellStyle cellStyle;
	private CellString cellString;
	private Map<String, Integer> styleMap;

	private String uid;

	/**
	 * [sheet 생성]
	 *
	 * @param sheetName
	 *            [시트 이름]
	 * @param useDefaultStyle
	 *            [기본 스타일] (header, default, center, right, justify)
	 * @param sheetPos
	 *            [시트 위치] (-1 이면 기본 위치)
	 * @throws Exception
	 */
	public IBSheet createSheet(String sheetName, boolean useDefaultStyle, int sheetPos) throws Exception {
		// The default and header styles are registered only once, by the first sheet that asks for
		// them; later sheets reuse the same style ids.
		if (useDefaultStyle) {
			if (headerStyleId == -1) {
				// font name, font size, font color, header font bold, fgcolor, header style cell fill
				setHeaderStyle("돋움", 10, "FFFFFFFF", true, "FF000080", true, true, true);
			}
			if (defaultStyleId == -1) {
				setDefaultStyle("돋움", 10, "FF000000", false, "FF000000", false, true, true);
			}
		}

		// Sheet names must be unique; the match is exact and case-sensitive, as with List.indexOf.
		if (sheetIdx.indexOf(sheetName) > -1) {
			throw new IOException("exist sheetName");
		}

		// The sheet is given its creation count as its number, and this value is not renumbered
		// after removeSheet.
		IBSheet s = new IBSheet(sheetName, sheetNum, this, rowBuffer);
		sheetIdx.add(sheetName);
		sheets.add(s);

		sheetNum++;

		// 시트를 생성 시킨다. 파일의 내용은 fin() 과정에서 생성한다.
		getXlsxHandler().createSheet(sheetName, sheetPos);

		return s;
	}

	public IBSheet createSheet(String sheetName, boolean useDefaultStyle) throws Exception {
		return createSheet(sheetName, useDefaultStyle, -1);
	}

	public IBSheet createSheet(String sheetName, int sheetPos) throws Exception {
		return createSheet(sheetName, true, sheetPos);
	}
	public IBSheet createSheet(String sheetName) throws Exception {
		return createSheet(sheetName, true, -1);
	}
	public IBSheet createSheet(int sheetPos) throws Exception {
		// The default name comes from the count, so after a removal it can repeat an existing name
		// and createSheet then throws "exist sheetName".
		String sheetName = "Sheet" + (sheetNum + 1);
		return createSheet(sheetName, sheetPos);
	}
	public IBSheet createSheet() throws Exception {
		return createSheet(-1);
	}

	/**
	 * [sheet 조회]
	 *
	 * @param sheetName
	 *            [시트 이름]
	 * @return IBSheet 워크북의 Sheet 이름으로 IBSheet를 가져옵니다. sheetName이 존재하지 않으면 내부에서 throw
	 *         new IOException("there is no sheetName [" + sheetName + "]")
	 * @throws IOException
	 */
	public IBSheet getSheet(String sheetName) throws IOException {
		// A missing name gives -1, so the IOException is thrown here before sheets.get could fail.
		if (sheetIdx.indexOf(sheetName) < 0) {
			throw new IOException("there is no sheetName [" + sheetName + "]");
		}

		return sheets.get(sheetIdx.indexOf(sheetName));
	}

	/**
	 * @param idx
	 *            [시트 순서(0 ~ n)]
	 * @return IBSheet 워크북의 Sheet 순서(0 ~ n)로 IBSheet를 가져옵니다. 해당 순서의 시트 이름이 없으면 내부에서
	 *         throw new IOException("there is no sheet [" + idx + "]")
	 * @throws IOException
	 */
	public IBSheet getSheet(int idx) throws IOException {
		// An out-of-range idx throws IndexOutOfBoundsException from the list before this null
		// check is reached.
		if (sheetIdx.get(idx) == null) {
			throw new IOException("there is no sheet [" + idx + "]");
		}
		return sheets.get(idx);
	}

	/**
	 * [시트 이름으로 시트 순서를 돌려줍니다.] getSheetNum
	 *
	 * @return int 워크북의 Sheet 이름으로 시트 순서를 가져옵니다. 시트이름이 존재하지 않으면 -1 값을 돌려줍니다.
	 */
	public int getSheetNum(String sheetName) {
		return sheetIdx.indexOf(sheetName);
	}

	/**
	 * [시트 순서로 시트 이름을 돌려줍니다.] getSheetName
	 *
	 * @return String 워크북의 Sheet 순서(0 ~ n)로 시트 이름을 가져옵니다. 시트 순서가 존재하지 않으면 에러가 발생합니다.
	 */
	public String getSheetName(int idx) {
		return sheetIdx.get(idx);
	}

	/**
	 * @return int 워크북의 시트 개수를 가져옵니다.
	 */
	public int getSheetNum() {
		return sheetNum;
	}

	/**
	 * [xlsx 파일을 생성한다.]
	 *
	 * @param fileName
	 *            엑셀 파일 패스 및 파일 이름
	 * @throws Exception
	 *             io exception 이 발생할때 throw
	 */
	public void saveTo(String fileName) throws Exception {
		fin();

		getXlsxHandler().makeExcelFile(fileName);
	}

	/**
	 * [OutputStream에 작성합니다.]
	 *
	 * @param out
	 * @throws Exception
	 */
	public void saveTo(OutputStream out) throws Exception {
		fin();

		getXlsxHandler().makeExcelToStream(out);
	}

	/**
	 * [bytes 로 getter 합니다.]
	 *
	 * @return
	 * @throws Exception
	 */
	public byte[] getBytes() throws Exception {
		ByteArrayOutputStream bos = null;
		byte[] d;
		try {
			bos = new ByteArrayOutputStream();
			fin();
			getXlsxHandler().makeExcelToStream(bos);
			d = bos.toByteArray();
		} finally {
			if (bos != null) {
				bos.close();
			}
		}

		return d;
	}

	/**
	 * [사용을 종료할때 sheet, 중간 산출물들을 클렌징합니다.]
	 *
	 */
	public void close() {
		removeTmpFolder();

		xlsx = null;
		sheets = null;
		sheetIdx = null;
		sheetNum = 0;
	}

	/**
	 *
	 * @throws Exception
	 * @throws IOException
	 *             [파일을 출력하기 전에 사전 작업을 진행합니다.]
	 */
	private void fin() throws Exception {
		// Each sheet's XML is handed off and then the sheet slot is nulled by close(i), so fin()
		// can run only once per workbook; a second saveTo or getBytes would hit a null sheet.
		StringBuilder sb = null;
		for (int i = 0; i < getSheetNum(); i++) {
			// With a temp file, or with a row buffer, the sheet body goes out through the file
			// path; only the unbuffered in-memory case passes the StringBuilder itself.
			if (useTempFile) {
				getXlsxHandler().finalizeStep1_SheetFile(i, getSheet(i).toStringBuilder().toString());
			} else {
				if (rowBuffer > 0) {
					getXlsxHandler().finalizeStep1_SheetFile(i, getSheet(i).toStringBuilder().toString());
				} else {
					getXlsxHandler().finalizeStep1_Sheet(i, getSheet(i).toStringBuilder());
				}
			}

			sb = getSheet(i).toStringBuilderDrawing();
			getXlsxHandler().finalizeStep1_1_Drawings(i, sb);

			sb = getSheet(i).toStringBuilderDrawingRel();
			getXlsxHandler().finalizeStep1_2_DrawingRels(i, sb);
			sb = null;

			close(i);
		}

		/* CellString, CellStyle 을 생성시킨다. */
		sb = getCellString().toStringBuilder();
		getXlsxHandler().finalizeStep2_SharedString(sb);

		sb = cellStyle.toStringBuilder();
		getXlsxHandler().finalizeStep3_Styles(sb);

		sb = null;
	}

	protected XLSXHelper getXlsxHandler() {
		return xlsx;
	}

	public CellStyle getCellStyle() {
		return cellStyle;
	}

	public void setCellStyle(CellStyle cellStyle) {
		// The new style table is tied to this workbook's uid before it replaces the old one; style
		// ids created earlier still refer to the old table.
		cellStyle.setUid(uid);
		this.cellStyle = cellStyle;
	}

	protected CellString getCellString() {
		return cellString;
	}

	private int headerStyleId = -1;
	private int defaultStyleId = -1, defaultCenterStyleId, defaultRightStyleId, defaultJustifyStyleId;

	private String d_fontName;
	private int d_fontSize;
	private String d_fontColor;
	private boolean d_isBold;

	private String d_fgColor;
	private boolean d_isFill;
	private boolean d_isBorder;

	private String tmpFileName;

	protected int getHeaderStyleId() {
		return headerStyleId;
	}

	protected int getDefaultStyleId() {
		return defaultStyleId;
	}

	protected int getDefaultCenterStyleId() {
		return defaultCenterStyleId;
	}

	protected int getDefaultRightStyleId() {
		return defaultRightStyleId;
	}

	protected int getDefaultJustifyStyleId() {
		return defaultJustifyStyleId;
	}

	/**
	 *
	 * @param headerFontName
	 * @param headerFontSize
	 * @param headerFontColor
	 *            AARRGGBB
	 * @param isBold
	 * @param fgColor
	 *            AARRGGBB
	 * @param isFill
	 * @param isBorder
	 */
	public void setHeaderStyle(String headerFontName, int headerFontSize, String headerFontColor, boolean isBold, String fgColor,
			boolean isFill, boolean wrapText, boolean isBorder) {
		headerStyleId = cellStyle.createStyle("center", "center",
				cellStyle.createFont(2, headerFontName, headerFontSize, headerFontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"), -1, true);
	}

	/**
	 *
	 * @param fontName
	 * @param fontSize
	 * @param fontColor
	 *            AARRGGBB
	 * @param isBold
	 * @param fgColor
	 *            AARRGGBB
	 * @param isFill
	 * @param isBorder
	 */
	public void setDefaultStyle(String fontName, int fontSize, String fontColor, boolean isBold, String fgColor,
			boolean isFill, boolean wrapText, boolean isBorder) {
		this.d_fontName = fontName;
		this.d_fontSize = fontSize;
		this.d_fontColor = fontColor;
		this.d_isBold = isBold;
		this.d_fgColor = fgColor;
		this.d_isFill = isFill;
		this.d_isBorder = isBorder;

		defaultStyleId = cellStyle.createStyle("center", "left",
				cellStyle.createFont(2, fontName, fontSize, fontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"), -1, wrapText);
		defaultCenterStyleId = cellStyle.createStyle("center", "center",
				cellStyle.createFont(2, fontName, fontSize, fontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"), -1, wrapText);
		defaultRightStyleId = cellStyle.createStyle("center", "right",
				cellStyle.createFont(2, fontName, fontSize, fontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"), -1, wrapText);
		defaultJustifyStyleId = cellStyle.createStyle("center", "justify",
				cellStyle.createFont(2, fontName, fontSize, fontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"), -1, wrapText);
	}

	/**
	 * [numFmt 이 지정된 defalut right 정렬 style을 등록합니다.]
	 *
	 * @param numFmt
	 *            [예) #,##0.000]
	 * @return
	 */
	protected int createDefaultStyleNumFmt(String numFmt) {
		if (styleMap == null) {
			styleMap = new HashMap<String, Integer>();
		}

		if (styleMap.containsKey(numFmt)) {
			return styleMap.get(numFmt);
		}

		// Uses the values saved by setDefaultStyle; if that was never called, the font name and
		// colors are null here.
		int t = cellStyle.createStyle("center", "right",
				cellStyle.createFont(2, d_fontName, d_fontSize, d_fontColor, d_isBold),
				d_isFill ? cellStyle.createFill("FFFFFFFF", d_fgColor, "solid") : cellStyle.createFill("FFFFFFFF", d_fgColor, "none"),
				d_isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"),
				cellStyle.createNumFmt(numFmt), true);
		styleMap.put(numFmt, t);

		return t;
	}

	/**
	 *
	 * @param fontName
	 * @param fontSize
	 * @param fontColor AARRGGBB
	 * @param isBold
	 * @param fgColor AARRGGBB
	 * @param isFill
	 * @param isBorder
	 * @return
	 */
	public int createStyle(String fontName, int fontSize, String fontColor, boolean isBold, String fgColor,
			boolean isFill, boolean wrapText, boolean isBorder, String align, String numFmt) {
		return cellStyle.createStyle("center", align,
				cellStyle.createFont(2, fontName, fontSize, fontColor, isBold),
				isFill ? cellStyle.createFill("FFFFFFFF", fgColor, "solid") : cellStyle.createFill("FFFFFFFF", fgColor, "none"),
				isBorder ? cellStyle.createBorder("thin") : cellStyle.createBorder("none"),
				cellStyle.createNumFmt(numFmt), wrapText);
	}

	/**
	 * [sheet 객체를 제거합니다.]
	 * @param sheetName
	 */
	public void close(String sheetName) {
		int idx = getSheetNum(sheetName);
		close(idx);

		if (styleMap != null) {
			styleMap.clear();
			styleMap = null;
		}
	}

	/**
	 * [sheet 객체를 제거합니다.]
	 * @param idx
	 */
	public void close(int idx) {
		// Only the slot is nulled; the name stays in sheetIdx, so getSheet(idx) then returns null
		// instead of throwing.
		sheets.set(idx, null);
	}

	/**
	 * [sheet 을 삭제합니다.]
	 * @param idx
	 */
	public void removeSheet(int idx) {
		if (sheets.size() > idx) {
			// Removing shifts every later sheet down one index.
			sheets.remove(idx); sheetNum--;
			if (sheetIdx.size() > idx) {
				sheetIdx.remove(idx);
			}

			try {
				getXlsxHandler().removeSheet(idx);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * [sheet uid]
	 * @return	String
	 */
	protected String getUid() {
		return uid;
	}

	/**
	 * cellstring & cellstyle 생성시 임시 파일을 제거한다.
	 */
	private void removeTmpFolder() {
		tmpFileName = CommonUtil.getTempDir() + getUid();
		CommonUtil.deleteDir(tmpFileName);
	}

	/**
	 *
	 * [sheet복사] 첫번째 시트 IBWorkbook에 추가하기 (Sheet + next number)
	 *
	 * @return IBSheet
	 */
	public IBSheet cloneSheet() throws Exception {
		return cloneSheet(0, null);
	}

	/**
	 *
	 * [sheet복사] 첫번째 시트 IBWorkbook에 추가하기
	 *
	 * @param sheetName
	 * @return IBSheet
	 */
	public IBSheet cloneSheet(String sheetName) throws Exception {
		return cloneSheet(0, sheetName);
	}

	/**
	 *
	 * @param idx
	 * @return IBSheet
	 */
	public IBSheet cloneSheet(int idx) throws Exception {
		return cloneSheet(idx, null);
	}

	/**
	 *
	 * [sheet복사] 시트 복사하기
	 *
	 * @param idx
	 * @param sheetName
	 * @return IBSheet
	 */
	public IBSheet cloneSheet(int idx, String sheetName) throws Exception {
		IBSheet sheetOld = null;
		IBSheet sheet;

		// An out-of-range idx still creates a sheet, but an empty one, and a null name then falls
		// back to the "Sheet" + (n+1) default.
		if (this.sheets.size() > idx) {
			sheetOld = this.sheets.get(idx);
			if (sheetName == null || "".equals(sheetName)) {
				// The new name is derived from the source sheet's name, for example by raising a
				// trailing number.
				sheetName = CellUtil.getNextSheetName(getSheetName(idx));
			}
		}

		sheet = createSheet(sheetName);

		if (sheetOld != null) {
			// lastnum ends up as the widest row's cell count, and the column visibility and width
			// are copied only for columns below it.
			int lastnum = 0;
			for (IBRow rowOld : sheetOld.getRows()) {
				lastnum = (rowOld.getCellCount() > lastnum) ? rowOld.getCellCount() : lastnum;

				IBRow row = sheet.createRow();
				row.setRowHeight(rowOld.getRowHeight());

				for (IBCell cellOld : rowOld.getCells()) {
					// Cells are copied by data, style id and type; style ids stay valid because
					// both sheets share this workbook's CellStyle.
					row.createCell(cellOld.getCellData(), cellOld.getCellStyleId(), cellOld.getCellType());
				}

			}
			// Merges and drawing are handed over by reference from the source sheet.
			sheet.setMergeCells(sheetOld.getMergeCells());

			for (int i=0; i < lastnum; i++) {
				if (!sheetOld.getCellView(i)) {
					sheet.setCellHide(i);
				}
			}
			for (int i=0; i < lastnum; i++) {
				sheet.setCellWidth(i, sheetOld.getCellWidth(i));
			}
			sheet.setDrawing(sheetOld.getDrawing());
		}

		return sheet;
	}

}
