/*
 * Holds the page layout options for printing an excel file, mostly as plain fields with getters
 * and setters. Only the page size name and the margins produce derived values. Each margin setter
 * stores the given value and, in the same call, its Common.cmToInch conversion in a parallel Inch
 * field, so the pair stays in step only through these setters. Margins start at -1, colour
 * printing starts true and every other flag starts false.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.Common;

/**
 * <p>
 * Print setup options to be applied to the excel file.
 * </p>
 *
 */
public class ExcelPrintSetup {

	private String pageSize = null;
	private boolean landscape = false;
	private boolean autoBreak = false;
	private boolean fitToPage = false;
	private boolean fitWidth = false;
	private boolean fitHeight = false;
	private boolean colorPrint = true;
	/**
	 * Every margin here and every Inch field below stays -1 until its setter runs; no code writes
	 * an Inch field except the matching margin setter.
	 */
	private double topMargin = -1;
	private double bottomMargin = -1;
	private double headerMargin = -1;
	private double footerMargin = -1;
	private double leftMargin = -1;
	private double rightMargin = -1;
	private double topMarginInch = -1;
	private double bottomMarginInch = -1;
	private double headerMarginInch = -1;
	private double footerMarginInch = -1;
	private double leftMarginInch = -1;
	private double rightMarginInch = -1;

	public String getPageSize() {
		return pageSize;
	}
	/** Excel paper size code of the page size, 0 when unknown. */
	public int getPageSizeUnit() {
		// A null name returns 0 before any string comparison, so no null check is needed by
		// callers.
		if(pageSize == null) return 0;
		// Matching ignores case, so "a4" and "A4" both return 9.
		if("Letter".equalsIgnoreCase(pageSize)) return 1;
		else if("Legal".equalsIgnoreCase(pageSize)) return 5;
		else if("A3".equalsIgnoreCase(pageSize)) return 8;
		else if("A4".equalsIgnoreCase(pageSize)) return 9;
		else if("A5".equalsIgnoreCase(pageSize)) return 11;
		else if("B4".equalsIgnoreCase(pageSize)) return 12;
		else if("B5".equalsIgnoreCase(pageSize)) return 13;
		// Any other name, for example "Tabloid", falls through to 0, the same result as null.
		return 0;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public boolean isLandscape() {
		return landscape;
	}
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}
	public boolean isAutoBreak() {
		return autoBreak;
	}
	public void setAutoBreak(boolean autoBreak) {
		this.autoBreak = autoBreak;
	}
	public boolean isFitToPage() {
		return fitToPage;
	}
	public void setFitToPage(boolean fitToPage) {
		this.fitToPage = fitToPage;
	}
	public boolean isFitWidth() {
		return fitWidth;
	}
	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
	}
	public boolean isFitHeight() {
		return fitHeight;
	}
	public void setFitHeight(boolean fitHeight) {
		this.fitHeight = fitHeight;
	}
	public boolean isColorPrint() {
		return colorPrint;
	}
	public void setColorPrint(boolean colorPrint) {
		this.colorPrint = colorPrint;
	}

	public double getTopMargin() {
		return topMargin;
	}
	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
		// The inch value is recomputed on every call, so it always follows the latest top margin
		// passed in.
		topMarginInch = Common.cmToInch(topMargin);
	}
	public double getBottomMargin() {
		return bottomMargin;
	}
	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
		bottomMarginInch = Common.cmToInch(bottomMargin);
	}
	public double getHeaderMargin() {
		return headerMargin;
	}
	public void setHeaderMargin(double headerMargin) {
		this.headerMargin = headerMargin;
		headerMarginInch = Common.cmToInch(headerMargin);
	}
	public double getFooterMargin() {
		return footerMargin;
	}
	public void setFooterMargin(double footerMargin) {
		this.footerMargin = footerMargin;
		footerMarginInch = Common.cmToInch(footerMargin);
	}
	public double getLeftMargin() {
		return leftMargin;
	}
	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
		leftMarginInch = Common.cmToInch(leftMargin);
	}
	public double getRightMargin() {
		return rightMargin;
	}
	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
		rightMarginInch = Common.cmToInch(rightMargin);
	}
	/**
	 * Returns -1 until setTopMargin has been called, because only that setter writes this field.
	 */
	public double getTopMarginInch() {
		return topMarginInch;
	}
	public double getBottomMarginInch() {
		return bottomMarginInch;
	}
	public double getHeaderMarginInch() {
		return headerMarginInch;
	}
	public double getFooterMarginInch() {
		return footerMarginInch;
	}
	public double getLeftMarginInch() {
		return leftMarginInch;
	}
	public double getRightMarginInch() {
		return rightMarginInch;
	}
}
