package com.calnelin.ibsheet.excel.xlsx.cell;

import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;

/**
 * One list (drop-down) validation of a worksheet, written as a dataValidation element inside the
 * sheet's dataValidations. It covers column c1 from row r1 to row r2 (0-based).
 */
public class DataValidation {
	/** Excel rejects the whole file when an explicit list is longer than this. */
	private static final int MAX_LIST_LENGTH = 255;

	private int r1;
	private int c1;
	private int r2;
	private String formula = "";

	public DataValidation() {
	}

	/**
	 * @param r1 first row of the range
	 * @param c1 column of the range
	 * @param r2 last row of the range; the list length takes the place of a second column
	 */
	public void setCellRange(int r1, int c1, int r2) {
		this.r1 = r1;
		this.c1 = c1;
		this.r2 = r2;
	}

	/**
	 * The items are joined with "," into one explicit list. Items that would take the list past
	 * 255 characters are left out, so the file still opens.
	 */
	public void setFormula(String[] formula) {
		StringBuilder sb = new StringBuilder();
		for (String x : formula) {
			// Counts the comma that would come before x. The first item that does not fit ends the
			// list, so shorter items after it are dropped too: at 250 characters a 4-character
			// item fits (250+1+4=255), a 5-character one does not.
			if (sb.length() + (sb.length() > 0 ? 1 : 0) + x.length() > MAX_LIST_LENGTH) {
				break;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(x);
		}
		this.formula = sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<dataValidation type=\"list\" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\" sqref=\"");
		sb.append(CellUtil.getCellNum(r1, c1));
		// A one-row range is written as a single cell reference.
		if (r2 != r1) {
			sb.append(":");
			sb.append(CellUtil.getCellNum(r2, c1));
		}
		sb.append("\">");
		// A quote inside the list literal is doubled, as in any Excel string literal.
		sb.append("<formula1>");
		sb.append(CommonUtil.getXmlStr("\"" + formula.replace("\"", "\"\"") + "\""));
		sb.append("</formula1>");
		sb.append("</dataValidation>");
		return sb.toString();
	}
}
