/*
 * Collects the image anchors of one sheet and renders the sheet's drawing XML together with its
 * relationships part. Each add method builds an IBAnchor from cell position, file name and
 * relationship id, appends it to the list and returns either its index or the anchor.
 * toStringBuilder writes a one-cell anchor when both end coordinates are -1 or below and a
 * two-cell anchor otherwise. toStringBuilderRel writes one relationship per anchor, in the same
 * order and with the same ids, so r:embed and Relationship Id match. close() discards the list, so
 * it has to be the last call.
 */
package com.calnelin.ibsheet.excel.xlsx;

import java.util.ArrayList;
import java.util.List;

public class IBDrawing {
	private IBSheet sheet;
	/**
	 * Counts every add call and feeds the default "rId" ids, so the first image gets rId1.
	 */
	private int imgCnt = 0;
	private List<IBAnchor> images;
	
	public IBDrawing(IBSheet sheet){
		this.sheet = sheet;
		this.images = new ArrayList<IBAnchor>();
	}
	
	public String getSheetName() {
		return sheet.getSheetName();
	}

	public int getSheetNum() {
		return sheet.getSheetNum();
	}
	
	public int getImgCount(){
		return this.imgCnt;
	}
	
	public IBAnchor getImage(int idx){
		// An out-of-range index, or a drawing already closed, gives null rather than an exception.
		if(this.images != null && this.images.size() > idx) return this.images.get(idx);
		return null;
	}
	
	/*
	=====================================================================
	===============                  drawingX.xml            ============
	=====================================================================
	*/
	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		sb.append("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" ");
		sb.append("xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" ");
		sb.append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
		
		// Zero-based position of the anchor; getPictStr increments its own copy, so picture ids
		// start at 1.
		int idx = 0;
		
		for(IBAnchor d : this.images) {
			// Both c2 and r2 must be -1 or below; if only one is, the two-cell form is written
			// with a negative end.
			if(d.getC2() <= -1 && d.getR2() <= -1){
				sb.append("<xdr:oneCellAnchor>");
				sb.append("<xdr:from>");
				sb.append("<xdr:col>" + d.getC1() + "</xdr:col>");
				sb.append("<xdr:colOff>" + d.getC1off() + "</xdr:colOff>");
				sb.append("<xdr:row>" + d.getR1() + "</xdr:row>");
				sb.append("<xdr:rowOff>" + d.getR1off() + "</xdr:rowOff>");
				sb.append("</xdr:from>");
				// The one-cell form is sized by cx and cy, which are written exactly as they were
				// stored.
				sb.append("<xdr:ext cx=\"" + d.getCx() + "\" cy=\"" + d.getCy() + "\"/>");
				
				sb.append(getPictStr(d, idx));
				
				sb.append("<xdr:clientData/>");
				sb.append("</xdr:oneCellAnchor>");
			}else{
				sb.append("<xdr:twoCellAnchor editAs=\"twoCell\">");
				sb.append("<xdr:from>");
				sb.append("<xdr:col>" + d.getC1() + "</xdr:col>");
				sb.append("<xdr:colOff>" + d.getC1off() + "</xdr:colOff>");
				sb.append("<xdr:row>" + d.getR1() + "</xdr:row>");
				sb.append("<xdr:rowOff>" + d.getR1off() + "</xdr:rowOff>");
				sb.append("</xdr:from>");
				sb.append("<xdr:to>");
				sb.append("<xdr:col>" + d.getC2() + "</xdr:col>");
				sb.append("<xdr:colOff>" + d.getC2off() + "</xdr:colOff>");
				sb.append("<xdr:row>" + d.getR2() + "</xdr:row>");
				sb.append("<xdr:rowOff>" + d.getR2off() + "</xdr:rowOff>");
				sb.append("</xdr:to>");
				
				sb.append(getPictStr(d, idx));
				
				sb.append("<xdr:clientData/>");
				sb.append("</xdr:twoCellAnchor>");
			}
			idx++;
		}
		
		sb.append("</xdr:wsDr>");

		return sb;
	}
	
	private String getPictStr(IBAnchor d, int idx){
		StringBuilder sb = new StringBuilder();
		sb.append("<xdr:pic>");

		sb.append("<xdr:nvPicPr>");
		// Only the id differs between pictures; the name and description are the same for each.
		sb.append("<xdr:cNvPr id=\"" + (++idx) + "\" name=\"Picture 1\" descr=\"Picture\"/>");
		sb.append("<xdr:cNvPicPr>");
		sb.append("<a:picLocks noChangeAspect=\"true\"/>");
		sb.append("</xdr:cNvPicPr>");
		sb.append("</xdr:nvPicPr>");

		sb.append("<xdr:blipFill>");
		// This id must equal the Relationship Id written by toStringBuilderRel for the image to
		// resolve.
		sb.append("<a:blip r:embed=\"" + d.getId() + "\"/>");
		sb.append("<a:stretch>");
		sb.append("<a:fillRect/>");
		sb.append("</a:stretch>");
		sb.append("</xdr:blipFill>");

		sb.append("<xdr:spPr>");
		sb.append("<a:xfrm>");
		sb.append("<a:off x=\"0\" y=\"0\"/>");
		sb.append("<a:ext cx=\"0\" cy=\"0\"/>");
		sb.append("</a:xfrm>");
		sb.append("<a:prstGeom prst=\"rect\">");
		sb.append("<a:avLst/>");
		sb.append("</a:prstGeom>");
		sb.append("</xdr:spPr>");

		sb.append("</xdr:pic>");
		
		return sb.toString();
	}

	@Override
	public String toString() {
		return this.toStringBuilder().toString();
	}
	
	/*
	=====================================================================
	===============                  drawingX.xml.rels            ============
	=====================================================================
	*/
	public StringBuilder toStringBuilderRel() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

		for(IBAnchor d: this.images) {
			sb.append("<Relationship Id=\"" + d.getId() + "\" ");
			// Image files are looked up in the media folder one level above the drawing part.
			sb.append("Target=\"../media/" + d.getFileName() + "\" ");
			sb.append("Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" />");
		}

		sb.append("</Relationships>");
		
		return sb;
	}

	public String toStringRel() {
		return this.toStringBuilderRel().toString();
	}
	
	protected IBSheet getSheet() {
		return sheet;
	}

	public void close(){
		this.images = null;
	}
	public void close(int idx){
		this.images.set(idx, null);
	}
	protected String getUid(){
		return sheet.getUid();
	}
	
	public int addImage(String fileName, int r1, int c1, int r2, int c2, String id){
		imgCnt++;
		
		IBAnchor d = new IBAnchor();
		d.setC1(c1); d.setR1(r1); d.setC2(c2); d.setR2(r2);
		d.setFileName(fileName);

		// A non-empty id given by the caller replaces the counter-based default.
		if(id != null && !"".equals(id)){
			d.setId(id);
		}else{
			d.setId("rId"+imgCnt );
		}
		images.add(d);
		
		// Returns the list index of the new anchor, so the first add returns 0.
		return imgCnt-1;
	}
	/**
	 * Same as addImage, but hands back the anchor itself so the caller can set its remaining
	 * fields directly.
	 */
	public IBAnchor addImageAnchor(String fileName, int r1, int c1, int r2, int c2, String id){
		imgCnt++;
		IBAnchor d = new IBAnchor();
		d.setC1(c1); d.setR1(r1); d.setC2(c2); d.setR2(r2);
		d.setFileName(fileName);
		if(id != null && !"".equals(id)){
			d.setId(id);
		}else{
			d.setId("rId"+imgCnt);
		}
		images.add(d);
		
		return d;
	}
	public int addImage(String fileName, int r1, int c1, int r2, int c2){
		return addImage(fileName, r1, c1 ,r2, c2, null);
	}
	//c2 and r2 of -1 mark a one-cell anchor sized by cx/cy
	public int addImageOneCell(String fileName, int r1, int c1, int cx, int cy, String id){
		imgCnt++;

		IBAnchor d = new IBAnchor();
		d.setC1(c1);
		d.setR1(r1);
		d.setCx(cx); d.setCy(cy);

		// The -1 ends are what toStringBuilder tests to choose the one-cell form.
		d.setC2(-1);
		d.setR2(-1);
		
		d.setFileName(fileName);
		
		if(id != null && !"".equals(id)){
			d.setId(id);
		}else{
			d.setId("rId"+imgCnt );
		}
		images.add(d);
		
		return imgCnt-1;
	}
	public int addImageOneCell(String fileName, int r1, int c1, int cx, int cy){
		return addImageOneCell(fileName, r1, c1 ,cx, cy, null);
	}
	
	//取得圖片位置
	public int[] getImagePosition(int idx){
		// The result is ordered row, column, end row, end column, and holds -1 ends for one-cell
		// anchors.
		if(this.images != null && this.images.size() > idx){
			IBAnchor d = this.images.get(idx);
			return new int[]{d.getR1(), d.getC1(), d.getR2(), d.getC2()};
		}else{
			// An out-of-range index gives all zeros, which is indistinguishable from an anchor at
			// the first cell.
			return new int[4];
		}
	}

}
