/*
 * Holds the print settings for an Excel sheet: paper size, orientation, page-fit flags, colour,
 * and six margins. Each margin is kept in centimetres, and its inch value is derived by
 * CommonUtil.cmToInch inside the matching setter. The inch fields can therefore only change
 * through those setters. getPageSizeUnit turns the page size name into the numeric code returned
 * to callers.
 */
package com.calnelin.ibsheet.excel;

import com.calnelin.ibsheet.util.CommonUtil;

public class ExcelPrintSetup {
	/**
	 * Stays null until setPageSize is called. While it is null, getPageSizeUnit returns 0.
	 */
	private String pageSize = null;		// A4 등...
	private boolean landscape = false;			// 가로 인쇄여부
	private boolean autoBreak = false;
	private boolean fitToPage = false;			// 페이지 균등 여부
	private boolean fitWidth = false;			//넓이 맞추기 ( 한페이지에 가로 맞춤)
	private boolean fitHeight = false;	
	private boolean colorPrint = true;   // 컬러로 인쇄할지 true면 칼라, false면 흑백
	
	// 여백 (cm 단위), -1이면 미설정
	private double topMargin = -1.0;
	private double bottomMargin = -1.0;
	private double headerMargin = -1.0;
	private double footerMargin = -1.0;
	private double leftMargin = -1.0;
	private double rightMargin = -1.0;

	/**
	 * No setter writes these fields directly. Each one keeps its -1 default until its centimetre
	 * twin is set.
	 */
	private double topMarginInch = -1.0;
	private double bottomMarginInch = -1.0;
	private double headerMarginInch = -1.0;
	private double footerMarginInch = -1.0;
	private double leftMarginInch = -1.0;
	private double rightMarginInch = -1.0;
	
	//getter, setter
	public String getPageSize() {
		return pageSize;
	}
	
	/**
	 * Compares the name without regard to case, so "a4" and "A4" both return 9. Null, or any name
	 * not listed (for example "A6" or "B3"), falls through to the default 0.
	 */
	public int getPageSizeUnit()
	{
		if(pageSize != null)
		{
			if("Letter".equalsIgnoreCase(pageSize)) 	return 1;		// 미국 프린터 전용
			else if("Legal".equalsIgnoreCase(pageSize)) 	return 5;		// 미국 프린터 전용
			else if("A3".equalsIgnoreCase(pageSize)) 	return 8;
			else if("A4".equalsIgnoreCase(pageSize)) 	return 9;
			else if("A5".equalsIgnoreCase(pageSize)) 	return 11;
			else if("B4".equalsIgnoreCase(pageSize)) 	return 12;
			else if("B5".equalsIgnoreCase(pageSize)) 	return 13;
		}
		
		return 0;		// 기본값 return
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
		// Computing the inch value here keeps both fields in step. Assigning topMargin without
		// this setter would leave getTopMarginInch returning a stale value.
		topMarginInch = CommonUtil.cmToInch(topMargin);
	}
	public double getBottomMargin() {
		return bottomMargin;
	}
	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
		// The same cm-to-inch pairing as the top margin. Each of the remaining margin setters
		// repeats this step for its own field.
		bottomMarginInch = CommonUtil.cmToInch(bottomMargin);
	}
	public double getHeaderMargin() {
		return headerMargin;
	}
	public void setHeaderMargin(double headerMargin) {
		this.headerMargin = headerMargin;
		headerMarginInch = CommonUtil.cmToInch(headerMargin);
	}
	public double getFooterMargin() {
		return footerMargin;
	}
	public void setFooterMargin(double footerMargin) {
		this.footerMargin = footerMargin;
		footerMarginInch = CommonUtil.cmToInch(footerMargin);
	}
	public double getLeftMargin() {
		return leftMargin;
	}
	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
		leftMarginInch = CommonUtil.cmToInch(leftMargin);
	}
	public double getRightMargin() {
		return rightMargin;
	}
	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
		rightMarginInch = CommonUtil.cmToInch(rightMargin);
	}

	/**
	 * These getters only read back the value derived in the setters. A margin never set still
	 * reports -1.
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
