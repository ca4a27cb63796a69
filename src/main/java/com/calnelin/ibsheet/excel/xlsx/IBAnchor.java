package com.calnelin.ibsheet.excel.xlsx;

/**
 * One picture anchor of a drawing part. c1/r1 and c2/r2 are 0-based column and row indexes of the
 * from and to cells; the *off offsets and cx/cy are EMU (9525 per pixel). c2 and r2 of -1 mark a
 * one-cell anchor sized by cx/cy (see IBDrawing.addImageOneCell). id is the relationship id of the
 * picture and fileName the media file it points to.
 */
public class IBAnchor {
	/**
	 * All indexes default to 0, so an anchor left unset sits at the first cell with zero offsets.
	 */
	private int c1;
	private int r1;
	private int c2;
	private int r2;
	private int c1off;
	private int r1off;
	private int c2off;
	private int r2off;
	/**
	 * For a one-cell anchor a 100 by 50 pixel picture gives cx = 952500 and cy = 476250.
	 */
	private int cx;
	private int cy;
	// Empty rather than null: readers compare and cut these strings without a null check.
	private String id = "";
	private String fileName = "";

	public IBAnchor() {
	}

	public int getC1() {
		return c1;
	}
	/**
	 * The setters do not check their values. The -1 marker and negative numbers are stored as
	 * given.
	 */
	public void setC1(int c1) {
		this.c1 = c1;
	}
	public int getR1() {
		return r1;
	}
	public void setR1(int r1) {
		this.r1 = r1;
	}
	public int getC2() {
		return c2;
	}
	public void setC2(int c2) {
		this.c2 = c2;
	}
	public int getR2() {
		return r2;
	}
	public void setR2(int r2) {
		this.r2 = r2;
	}
	public int getC1off() {
		return c1off;
	}
	public void setC1off(int c1off) {
		this.c1off = c1off;
	}
	public int getR1off() {
		return r1off;
	}
	public void setR1off(int r1off) {
		this.r1off = r1off;
	}
	public int getC2off() {
		return c2off;
	}
	public void setC2off(int c2off) {
		this.c2off = c2off;
	}
	public int getR2off() {
		return r2off;
	}
	public void setR2off(int r2off) {
		this.r2off = r2off;
	}
	public int getCx() {
		return cx;
	}
	public void setCx(int cx) {
		this.cx = cx;
	}
	public int getCy() {
		return cy;
	}
	public void setCy(int cy) {
		this.cy = cy;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
