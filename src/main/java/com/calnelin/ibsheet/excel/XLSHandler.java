package com.calnelin.ibsheet.excel;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;
import com.calnelin.ibsheet.util.SVGHelper;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.PageOrientation;
import jxl.format.PaperSize;
import jxl.format.Pattern;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * jxl 기반으로 excel 파일 생성을 직접 하는 클래스
 * 
 */
public class XLSHandler implements IBSheetHandlerInterface {

	private List<IBSheetData> sheets;
	
	private Map<String, WritableSheet> sheetMap;
	
	private int sheetNum = 0;
	
	private WritableWorkbook wb;
	
	private List<String> sheetNames;
	
	private boolean finished = false;
	
	private OutputStream os;
	
	private boolean useDesignFile = false;

	private Map<String, WritableCellFormat> formatMap;

    private Map<String, ImageHelper> imageMap;
    
    private List<String> chartNames = new ArrayList<String>();
    
    private int chartindex = 1;

    private final static double CELL_DEFAULT_HEIGHT = 17;
    private final static double CELL_DEFAULT_WIDTH = 64;

	public void setLog(boolean log) {
		this.logWrite = log;
	}

	private boolean logWrite;
    
    private IBSheetDown parent;

    public void setParent(IBSheetDown parent) {
        this.parent = parent;
    }

    public XLSHandler(OutputStream outputStream, boolean useRowMode, boolean useSimpleMode) throws IOException {
	    this.useRowMode = useRowMode;
	    this.useSimpleMode = useSimpleMode;
        this.os = outputStream;
        this.wb = Workbook.createWorkbook(outputStream);
        this.sheetNames = new ArrayList<String>();
    }
    
    public XLSHandler(String fileName, boolean useRowMode, boolean useSimpleMode) throws IOException {
      this(new FileOutputStream(new File(fileName)), useRowMode, useSimpleMode);
    }

	private boolean useRowMode = false;

	private boolean useSimpleMode = false;

    private String webServerDomain;

	@Override
	public byte[] getBytes() throws IOException {
		if( !this.finished ) {
			throw new IOException("workbook opened, try this after finish it.");
		}
		byte[] d =  null;
		ByteArrayOutputStream bos = null;
		File f = new File(CommonUtil.getTempDir() + UUID.randomUUID().toString()+".xls");
		wb.setOutputFile(f);
		wb.write();
		if(f != null) {
			FileInputStream fis = null;
			
			try{
				fis = new FileInputStream(f);
				bos = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				int len = 0;
				while( (len = fis.read(buf)) != -1 ){
					bos.write(buf, 0, len);
				}
				d = bos.toByteArray();

			}finally{
				if(fis != null)	fis.close();
				if(bos != null) bos.close();
				f.delete();
			}
			bos.flush();
	        d = bos.toByteArray();
	        bos.close();
	        return d;
		}else {

		  throw new IOException("workbook finished, check your outputstream");
		}
	}
	
    @Override
	public void close() {
        this.parent = null;
    	if(sheetMap!=null){
    		sheetMap.clear();
    		sheetMap = null;
    	}
    	if(wb != null){
    		this.wb = null;
    	}

    	for(IBSheetData s : sheets) {
			s.close();
		}
		sheets = null;
	}

	@Override
	public int getSheetNum() {
		return this.sheetNum;
	}
	
    @Override
	public void addSheetParser(List<IBSheetDataParser> sheets) throws Exception {
    	if(sheets != null) {
			for(IBSheetDataParser x : sheets) {
				this.addSheet(x.getSheetData());
				x.close();
				x=null;
			}
    	}else {
			return;
		}
	}
	
	private WritableSheet lastSheet = null;
	
	/**
	 * Sheet를 추가하면서, 데이터를 채우고, 디자인 작업도 함께 일괄 처리한다. 
	 */
	@Override
	@SuppressWarnings("all")
	public void addSheet(IBSheetData s) throws Exception {
		CommonUtil.log("XLS addSheet "+s.getSheetName(), this.logWrite);

        if( s.getWebServerDomain() != null && !"".equals(s.getWebServerDomain()) ) {
            webServerDomain = s.getWebServerDomain();
        }

		int sheetStartRow = 0;
		
		WritableSheet sheet = null;
		WritableSheet[] designs = null;
		String sheetName = null;
		if(this.sheets == null){
			this.sheets = new ArrayList<IBSheetData>();
		}

		this.sheets.add(s);
		
		//현재 sheet가 디자인 파일을 사용하는지 여부를 판단
		if(s.getTempFile() != null && !"".equals(s.getTempFile()) ) {
			if(s.getTempRoot() != null && !"".equals(s.getTempRoot()) && !s.getTempRoot().endsWith("/") && !s.getTempRoot().endsWith("\\") ){
				if(s.getTempRoot().indexOf("\\") >-1 ){
					s.setTempRoot(s.getTempRoot() + "\\");
				}else{
					s.setTempRoot(s.getTempRoot() + "/");
				}
			}

			File f = new File(s.getTempRoot() + s.getTempFile());
			if(f != null && f.isFile() && f.exists()){

                this.useDesignFile = true;
                try{
                    if( s.getTempFile().toLowerCase().endsWith(".xlsx") ){
		            	this.useDesignFile = false;
                	}else{
                		this.useDesignFile = false;
                	}
                }catch(Exception ex){
                	if( logWrite ) {
                		ex.printStackTrace();
                	}
                }
			}
		}
		
		CommonUtil.log("Download Option : StartRow = "+s.getStartRow(), this.logWrite);
		CommonUtil.log("Download Option : Down Header = "+s.isDownHeader(), this.logWrite);
		CommonUtil.log("Download Option : Header Rows = "+s.getHeaderRows(), this.logWrite);
		CommonUtil.log("Download Option : Sum Rows = "+s.getSumRow().size(), this.logWrite);
		CommonUtil.log("Download Option : Title Rows = "+s.getTitleRows(), this.logWrite);
		CommonUtil.log("Download Option : TopArea Rows = "+s.getTopRows(), this.logWrite);
		CommonUtil.log("Download Option : BottomArea Rows = "+s.getBottomRows(), this.logWrite);

		int rowIdx = 0;

		int dataRowIdx = 0;

		int startCol = s.getStartCol();
		
		int colLength[] = new int[s.getSaveNames().size()];

		int headerRows = ((s.isDownHeader()?s.getHeaderRows():0) + s.getTitleRows() + s.getTopRows() + s.getStartRow());
		
		int maxRowNum = 65535 - headerRows - s.getBottomRows();

		List<Integer> rowNums = new ArrayList<Integer>();
		if( s.getDataRows() > maxRowNum ){
			for(int i =0; i < s.getDataRows() / maxRowNum ; i++ ){
				rowNums.add(maxRowNum);
			}
		  	if( s.getDataRows() % maxRowNum > 0 ){
				rowNums.add(s.getDataRows() % maxRowNum);
			}
		}else{
		  	rowNums.add(s.getDataRows());
		}

		if( lastSheet != null && s.isAppendPrevSheet() ) {
			if( rowNums.get(0) + lastSheet.getRows() > maxRowNum ){
				int overflow = rowNums.get(0) + lastSheet.getRows() - maxRowNum;
				rowNums.set(0, (maxRowNum - lastSheet.getRows()));
				if(rowNums.size() > 1) {
					int lastNum = rowNums.get(rowNums.size()-1);
					if(lastNum + overflow > maxRowNum) {
						rowNums.set(rowNums.size()-1, maxRowNum);
						rowNums.add(lastNum + overflow - maxRowNum);
					}else {
						rowNums.set(rowNums.size()-1, lastNum + overflow);
					}
				}else {
					rowNums.add(overflow);
				}
			}
		}

		String cellText = "";
		String cellBG = "";
        String footerCellType = "";
        String footerCellAlign = "";

		String cellRowSpan = "";
		String cellColSpan = "";
        String cellFormat = "";
        String footerMergeValue = "";

		String cellTextString = "";
		
		int footerStartRow = 0 ;
		
		int footerStRow = 0 ;
		
		List<String> footerMergeList = new ArrayList<String>();
        String recordFormat = "";

        WritableCell cell = null;
        List<String> saveNames = s.getSaveNames();
		for(int snum =0; snum < rowNums.size(); snum++){  
			int r = rowNums.get(snum);
			sheetName = s.getSheetName();
			
			if(lastSheet != null && sheets.size() > 0){
				int _ss = 1;
				String nSheetName = sheetName;
				while( sheetNames.indexOf(nSheetName) > -1 ){
					nSheetName = sheetName + _ss++;
				}
				sheetName = nSheetName;
			}
			if(snum > 0){
				sheetName = sheetName + "("+(snum)+")";
			}
			if( sheetNames.indexOf(sheetName) >-1 ){
				sheetName = sheetName + "(0)";
			}

			sheetNames.add(sheetName);
			
			sheetStartRow = 0;

			if(lastSheet != null && s.isAppendPrevSheet() && snum ==0 ){
				sheet = lastSheet;
				sheetStartRow = sheet.getRows();
			}else if(useDesignFile){
				if(snum ==0) {
					designs = new WritableSheet[rowNums.size()];
					for(int i =0; i < rowNums.size(); i++){
						if(i==0){
							designs[0] = wb.getSheet(s.getSheetNo());
						}else {
							wb.copySheet(s.getSheetNo(), sheetName, i+s.getSheetNo());
							designs[i] = wb.getSheet(i+s.getSheetNo());
						}
					}
				}
				sheet = designs[snum];
			}else if(lastSheet != null){
				sheet = wb.createSheet(sheetName, wb.getNumberOfSheets());
			}else {
				sheet = wb.createSheet(sheetName, snum);            
			}

			lastSheet = sheet;

			ExcelPrintSetup setup = null;
			if( s.getPrintSetup() != null ) {
				setup = s.getPrintSetup();
			}
			if( parent.getPrintSetup() != null ) {
				setup = parent.getPrintSetup();
			}
			
			if( setup != null ) {
				SheetSettings ps = sheet.getSettings();
			    if( setup.getPageSizeUnit() == 1 ) {
			    	ps.setPaperSize(PaperSize.LETTER);
			    }else if( setup.getPageSizeUnit() == 5 ) {
			    	ps.setPaperSize(PaperSize.LEGAL);
			    }else if( setup.getPageSizeUnit() == 8 ) {
			    	ps.setPaperSize(PaperSize.A3);
			    }else if( setup.getPageSizeUnit() == 9 ) {
			    	ps.setPaperSize(PaperSize.A4);
			    }else if( setup.getPageSizeUnit() == 11 ) {
			    	ps.setPaperSize(PaperSize.A5);
			    }else if( setup.getPageSizeUnit() == 12 ) {
			    	ps.setPaperSize(PaperSize.B4);
			    }else if( setup.getPageSizeUnit() == 13 ) {
			    	ps.setPaperSize(PaperSize.B5);
			    }
			    ps.setPageBreakPreviewMode(setup.isAutoBreak());
			    ps.setFitToPages(setup.isFitToPage());
			    ps.setFitWidth(setup.isFitWidth()?1:0);
			    ps.setFitHeight(setup.isFitHeight()?1:0);
			    ps.setOrientation( setup.isLandscape()?PageOrientation.LANDSCAPE:PageOrientation.PORTRAIT);

				if(setup.getTopMargin() > -1) {
					ps.setTopMargin(setup.getTopMarginInch());
				}
				if(setup.getBottomMargin() > -1) {
					ps.setBottomMargin(setup.getBottomMarginInch());
				}
				if(setup.getHeaderMargin() > -1) {
					ps.setHeaderMargin(setup.getHeaderMarginInch());
				}
				if(setup.getFooterMargin() > -1) {
					ps.setFooterMargin(setup.getFooterMarginInch());
				}
				if(setup.getLeftMargin() > -1) {
					ps.setLeftMargin(setup.getLeftMarginInch());
				}
				if(setup.getRightMargin() > -1) {
					ps.setRightMargin(setup.getRightMarginInch());
				}

			}
			
			if(this.sheetMap == null){
				this.sheetMap = new HashMap<String, WritableSheet>();
			}
			this.sheetMap.put(s.getId(), sheet);

			for(String saveName : saveNames) {
				int colIdx = s.getColumnIndex(saveName);
				if(s.isAutoSizeColumn()){						
				    int x = (int) (colLength[colIdx] * 7 * 72 / 96 / s.getDefaultFontSize() * 4.3);
				    if(x < 6) {
                        x = 6;
                    }
					sheet.setColumnView(colIdx+startCol, x);
				}else{
					int cellWidth = s.getColWidth(colIdx);
					if( cellWidth > 0) {
						sheet.setColumnView(colIdx+startCol, (int)(cellWidth  * 72 / 96 / 10 * 2.17));
					}
				}
				if( !s.isColVisible(saveName) ){
					sheet.setColumnView(colIdx+startCol, 0);
				}
			}

			if( headerRows > 0 ){
				if(s.getStartRow() > 0){
					for(int i=0; i < s.getStartRow(); i++ ) {
						boolean cr = false;
						if( startCol > 0 ) {
							for(int j = 0; j < startCol; j++) {
								if( sheet.getCell(j, (i +sheetStartRow) ) == null ) {
									cell = new Label(j, (i +sheetStartRow),"");
									sheet.addCell(cell);
									cr=true;
								}
							}
						}
						
						for(int j=0; j < saveNames.size() ; j++) {
							if( sheet.getCell((j+startCol),(i +sheetStartRow)) == null ){
								cell = new Label((j+startCol),(i +sheetStartRow),"");
								sheet.addCell(cell);
							}
						}
						if( cr && s.getRowHeight() > 0f ) {
							sheet.setRowView(i+sheetStartRow, (int)(s.getRowHeight() * 20));
						}
					}
				}
				if(s.getTitleRows() > 0){
					for(int i=0; i < s.getTitleRows() ; i++ ){
						boolean cr = false;
						if( startCol > 0 ) {
							for(int j = 0; j < startCol; j++) {
								if( sheet.getCell(j, (i +s.getStartRow()+sheetStartRow) ) == null ) {
									cell = new Label(j, (i +s.getStartRow()+sheetStartRow),"");
									sheet.addCell(cell);
									cr=true;
								}
							}
						}
						for(int j=0; j < saveNames.size() ; j++) {
							cell = (WritableCell) sheet.getCell((j+startCol),(i +s.getStartRow()+sheetStartRow));
							int x = s.getSheetDesign();
                            s.setSheetDesign(2);
                            cell = new Label((j+startCol),(i +s.getStartRow()+sheetStartRow), s.getTitleText(i,j), getFormatAlign(s, s.getTitleAlign()));
                            s.setSheetDesign(x);
							sheet.addCell(cell);
						}
						if( cr && s.getRowHeight() > 0f ) {
							sheet.setRowView(i+s.getStartRow()+sheetStartRow, (int)(s.getRowHeight() * 20));
						}
					}
				}
				if(s.getTopRows() > 0){
					for(int i=0; i < s.getTopRows() ; i++ ){
						boolean cr = false;
						if( startCol > 0 ) {
							for(int j = 0; j < startCol; j++) {
								if( sheet.getCell(j, (i +s.getTitleRows()+s.getStartRow()+sheetStartRow) ) == null ) {
									cell = new Label(j, (i +s.getTitleRows()+s.getStartRow()+sheetStartRow),"");
									sheet.addCell(cell);
									cr=true;
								}
							}
						}
						for(int j=0; j < saveNames.size() ; j++) {
							cell = (WritableCell) sheet.getCell((j+startCol),(i +s.getTitleRows()+s.getStartRow()+sheetStartRow));
							int x = s.getSheetDesign();
                            if(!"1".equals(s.getTopConfig(i, "topBorder"))){
                            	s.setSheetDesign(2);
                            }

							if(j==0){
		                        cell = new Label((j+startCol),(i +s.getTitleRows()+s.getStartRow()+sheetStartRow), s.getTopConfig(i, "topText"), getTitleStyle(s,i,true));
							}else{
		                        cell = new Label((j+startCol),(i +s.getTitleRows()+s.getStartRow()+sheetStartRow), "", getTitleStyle(s,i,true));
							}
                            s.setSheetDesign(x);
							sheet.addCell(cell);
						}
						
						float topRowHeight = Float.parseFloat(s.getTopConfig(i, "topHeight"));
						if( !cr && topRowHeight >0 ) {
							sheet.setRowView(i+s.getTitleRows()+s.getStartRow()+sheetStartRow, (int)(topRowHeight * 20));
						}else if( !cr && s.getRowHeight() >0 ) {
							sheet.setRowView(i+s.getTitleRows()+s.getStartRow()+sheetStartRow, (int)(s.getRowHeight() * 20));
						}
					}
				}

				for(int i=0; i < (headerRows- s.getTitleRows() - s.getTopRows() - s.getStartRow()); i++ ){
					if( startCol > 0 ) {
						for(int j = 0; j < startCol; j++) {
							if( sheet.getCell(j, (i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow) ) == null ) {
								cell = new Label(j, (i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow),"");
								sheet.addCell(cell);
							}
						}
					}
					int colIdx = 0;
					for(String saveName : saveNames) {
						cell = (WritableCell) sheet.getCell((colIdx+startCol),(i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow));
						cell = new Label(
								colIdx+startCol,
								i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow,
								s.getHeaders(i,saveName), 
								getHeaderFormat(s, saveName, s.getHeadersBG(i, saveName))
								);
						sheet.addCell(cell);
						colLength[colIdx] = CommonUtil.getLength(s.getHeaders(i,saveName));
						
						colIdx ++;
					}
					if(s.getHeaderRowHeight(i) > 0) {
						sheet.setRowView(i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow, (int)(s.getHeaderRowHeight(i) * 20));
					}else if(s.getRowHeight() > 0) {
						sheet.setRowView(i +s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow, (int)(s.getRowHeight() * 20));
					}
				}
			}

			if( r > 0 ){
				int rIdx = 0;
                boolean isMerged = false;
                String merge = null;
                String mergeLength = null;
                String[] rowData=null;
                String formula = null;
				CELL_TYPE carr[][] = new CELL_TYPE[s.getMultiLineNum()][s.getColumnCount()];
				String rarr[][] = new String[s.getMultiLineNum()][s.getColumnCount()];
				String aarr[][] = new String[s.getMultiLineNum()][s.getColumnCount()];
				for(int i = 0; i < s.getMultiLineNum(); i ++) {
					for(int x = 0; x < s.getColumnCount(); x++) {
						carr[i][x] = s.getType(s.getSaveMultiName(i, x));
						rarr[i][x] = s.getRecordFormat(s.getSaveMultiName(i, x));
						aarr[i][x] = s.getColAlign(s.getSaveMultiName(i, x));
					}
				}
				int colIdx = 0;
				int rowOffset = 0;
				for(int k = 0; k < snum; k++) {
					rowOffset += rowNums.get(k);
				}
			    for(int i = 0 ; i < r; i++ ){
                	colIdx = 0;
					int rowNum = i + headerRows+sheetStartRow;
                    if( snum==0 ) {
                        rIdx = i;
                    }else {
                    	rIdx = i + rowOffset;
                    }
                    
                    if(useRowMode) {
                    	rowData = s.getCellArray(rIdx, true);
                    }

					if( startCol > 0 ) {
						for(int j = 0; j < startCol; j++) {
							if( sheet.getCell(j, rowNum) == null ) {
								cell = new Label(j, rowNum,"");
								sheet.addCell(cell);
							}
						}
					}
                    
                    for(String saveName : saveNames) {
    					formula = null;
    					if(useRowMode) {
    	                	if(rowData.length > colIdx) {
    	                		cellText = rowData[colIdx];
    	                	}else {
    	                		cellText = "";
    	                	}
						}else {
	                    	cellText = s.getCellData(rIdx,saveName, true);
						}
						
                    	String nSaveName = saveName;
						if( s.isMultiLine() ) {
							nSaveName = s.getSaveMultiName(dataRowIdx, colIdx);
						}

                    	if(cellText != null && !"".equals(cellText) && cellText.indexOf("\r") >-1) {
	                    	cellText = cellText.replaceAll("\r", "");
                    	}
						
            			cellTextString = cellText;
 
                		cellBG = null;
                		cellRowSpan = "";
                		cellColSpan = "";
                		
                		if( cellText != null && !"".equals(cellText) && cellText.indexOf('\u0006') >-1 ) {
                    		String[] t = cellText.split("\u0006", -1);
            				cellText = t[0];
    						cellBG = t[1].toUpperCase();
            				
        					if(t.length > 2) {
        						footerCellType = t[2];
        						footerCellAlign = t[3];
        						cellRowSpan = t[4];
        						cellColSpan = t[5];
        						cellFormat = t[6];
        						
        						if(cellRowSpan != null && !"".equals(cellRowSpan)){
        							footerStartRow = rIdx;
        						}
        						
        						if(cellColSpan != null && !"".equals(cellColSpan)){
        							footerStartRow = rIdx;
        						}
        						
        					}
            			}
                    	
                    	cell = (WritableCell) sheet.getCell(colIdx+startCol, rowNum);
                    	if(s.getMergeMode() > 0) {
		            		int rowSpan =1;
		            		int colSpan =1;
		            		
		            		if(cellRowSpan != null && !"".equals(cellRowSpan)) {
		            			try{
		            				rowSpan = Integer.parseInt(cellRowSpan);
		            			}catch(Exception ex) {
		            				if(logWrite) ex.printStackTrace();
		            			}
		            		}
		            		if(cellColSpan != null && !"".equals(cellColSpan)) {
		            			try{
		            				colSpan = Integer.parseInt(cellColSpan);
		            			}catch(Exception ex) {
		            				if(logWrite) ex.printStackTrace();
		            			}
		            		}
		            		if(rowSpan >= 2 || colSpan >= 2) {
		            			
		        				int startRow = footerStartRow+s.getHeaderRows();
		            			rowSpan =startRow + rowSpan - 1;
		            			colSpan =colIdx + colSpan -1;

		            			if(startRow <= rowSpan && colIdx <= colSpan) {
		            				footerMergeValue = startRow + "," + colIdx + "," + rowSpan + "," + colSpan;
		            				footerMergeList.add(footerMergeValue);
		            			}
		            		}
		            			
                    	}
                    	
                    	if(useSimpleMode) {
                    		cell = new Label(colIdx+startCol,rowNum,cellText);
                    	}else {
                        	CELL_TYPE c = carr[dataRowIdx][colIdx];
                           	recordFormat = rarr[dataRowIdx][colIdx];
                           	isMerged = s.isMerged(rIdx+headerRows-s.getTitleRows()-s.getTopRows()-s.getStartRow(), colIdx);
                        	if(s.isAutoSizeColumn()){
                        		if( c != CELL_TYPE.IMAGE && c != CELL_TYPE.COMBO 
                        				&& colLength[colIdx] < CommonUtil.getLength(cellText) ) {
						            colLength[colIdx] = CommonUtil.getLength(cellText);
                        		}else if( c== CELL_TYPE.COMBO 
                        				&& i == 0 ) {
                        			int len = 0;
                        			if("CODE".equalsIgnoreCase(s.getDownCombo())) {
                        				len = s.getIbccLength(colIdx);
                        			}else {
                        				len = s.getIbctLength(colIdx);
                        			}
                        			
                        			if( colLength[colIdx] < len ) {
                        				colLength[colIdx] = len;
                        			}
                        		}
						       }

                        	String numberFormat = null ; 
                        	if(c==CELL_TYPE.INT || c==CELL_TYPE.FLOAT) {
                           		if(s.getNumberFormatMode()==1) {
                                	if(cellText.indexOf(".") >-1 ) {
										c = CELL_TYPE.FLOAT;
										numberFormat = "float";
								   	}else{
								    	c = CELL_TYPE.INT;
								    	numberFormat = "int";
						               	if(recordFormat.indexOf(".")>-1)
						               		;
								   	}
                           		}else if(s.getNumberFormatMode()==2) {
							    	numberFormat = "general";
                           			recordFormat = "";
                           		}
                        	}else if(c == CELL_TYPE.COMBO && cellText != null ) {
                        		if( "TEXT".equalsIgnoreCase(s.getDownCombo()) ) {
                        			String x = s.getCodeText(colIdx, cellText);
                        			if( x != null && !"".equals(x) ) {
                        			  cellText = x;
                        			}
                        		}
                        	}
                        	
                          	if(cellTextString.split("\u0006", -1).length==7) {
                          		if("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType) ) {
									if(s.getNumberFormatMode()==1){
						               if(cellText.indexOf(".")>-1) {
											c = CELL_TYPE.FLOAT;
											numberFormat = "float";
                                       }else{
											c = CELL_TYPE.INT;
											numberFormat = "int";
                                       }
									}else if(s.getNumberFormatMode()==2){
										numberFormat = "general";
										recordFormat = "";
									}else {
						                 if("Float".equalsIgnoreCase(footerCellType)){
									       	c = CELL_TYPE.FLOAT;
									       	numberFormat = "float";
						                 }else{
									       	c = CELL_TYPE.INT;
									       	numberFormat = "int";
						                 }
                                	}
                          		}else {
                      				c = CELL_TYPE.GENERAL;
									numberFormat = "general";
                            		 recordFormat = "";
                         		}

                        		if(footerStRow==0){
                        			if(s.getSumRow().size() ==0) {
                        				footerStRow = rIdx + headerRows;
                        			}else {
                        				footerStRow = rIdx + headerRows -1;
                        			}
                        		}
                        		
                        		isMerged = s.isFooterMerged(rIdx+headerRows-s.getTitleRows()-s.getTopRows()-s.getStartRow(), colIdx, footerMergeList);
                        	}

                    //formula 사용한 자동합계 처리
                        	if(s.isUseFormula() && 
                        			(c == CELL_TYPE.INT || c == CELL_TYPE.FLOAT) && 
                        					cellText != null && !"".equals(cellText) ){

    							if( s.getAllSumRows().contains(i) 
    									&& s.isMultiLine()  == false) {
    								
				            		int sRow = headerRows+sheetStartRow;
				            		int lRow = i + headerRows+sheetStartRow-1;

    								if(s.getSumRow().contains(i)) {
    	            					String f = "";
    	            					if("AutoSum".equals(s.getRecordType(nSaveName)) ||
    	            							"AutoAvg".equals(s.getRecordType(nSaveName))){
    	            						if("AutoSum".equals(s.getRecordType(nSaveName)))
    	            							f = "SUM(";
    	            						else
    	            							f = "AVERAGE(";
    	            							
                        					if(s.getIsSumBottom()){
                        						if(s.getSubSumRow().size()>0){
                        							formula = "";
                        							for(int sridx=0 ; sridx< s.getSubSumRow().size();sridx++){
						                              if(s.getIsSubSumBottom()){
			                                             if(sridx==0){
						                                   sRow = headerRows+sheetStartRow;
						                                   lRow = s.getSubSumRow().get(sridx) + headerRows +sheetStartRow -1;
						                                   formula = f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                 }else if(s.getSubSumRow().get(sridx-1) + 1 != s.getSubSumRow().get(sridx)){
						                                   sRow = s.getSubSumRow().get(sridx-1) + headerRows+sheetStartRow +1;
						                                   lRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
												           formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                 }
						                                }else{
					                                    if(sridx == s.getSubSumRow().size()-1){
							                                  sRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
							                                  lRow = r-2 + headerRows+sheetStartRow;
							                                  formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                    }else if(s.getSubSumRow().get(sridx) + 1 != s.getSubSumRow().get(sridx +1)){
						                                      sRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
						                                      lRow =s.getSubSumRow().get(sridx+1) + headerRows+sheetStartRow -1;
								                              formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                    }
						                                }
                        							}
					                          formula = formula.substring(0,formula.length()-1); 
    		                        			}else{
                        						  sRow = headerRows+sheetStartRow;
						                          lRow = r-2 + headerRows+sheetStartRow;
    		                                      formula =f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")";
    		                        			}
                        					}else{
                        						if(s.getSubSumRow().size()>0){
                        							formula = "";
                        							for(int sridx=0 ; sridx< s.getSubSumRow().size();sridx++){
						                              if(s.getIsSubSumBottom()){
			                                             if(sridx==0){
						                                   sRow = headerRows+sheetStartRow +1;
						                                   lRow = s.getSubSumRow().get(sridx) + headerRows +sheetStartRow -1;
						                                   formula = f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                 }else if(s.getSubSumRow().get(sridx-1) + 1 != s.getSubSumRow().get(sridx)){
						                                   sRow = s.getSubSumRow().get(sridx-1) + headerRows+sheetStartRow +1;
						                                   lRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow -1;
												           formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                 }
						                                }else{
					                                    if(sridx == s.getSubSumRow().size()-1){
							                                  sRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
							                                  lRow = r-1 + headerRows+sheetStartRow;
							                                  formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                    }else if(s.getSubSumRow().get(sridx) + 1 != s.getSubSumRow().get(sridx +1)){
						                                      sRow = s.getSubSumRow().get(sridx) + headerRows+sheetStartRow +1;
						                                      lRow =s.getSubSumRow().get(sridx+1) + headerRows+sheetStartRow -1;
								                              formula = formula + f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")+";
						                                    }
						                                }
                        							}
					                          formula = formula.substring(0,formula.length()-1); 
    		                        			}else{
                        						  sRow = headerRows+sheetStartRow+1;
						                          lRow = r-1 + headerRows+sheetStartRow;
    		                                      formula =f+ CellUtil.getCellNum(sRow,colIdx+startCol)+":" +CellUtil.getCellNum(lRow,colIdx+startCol)+")";
    		                        			}
                        					}
                    		            }
    								}
    							}else{
                            	  formula= s.getCellFormulas(saveName);
                            	  if(formula !=null && !"".equals(formula)){
                            		String cc = "";
                            		String _sn = "";
                            		int _c = 0;
    						      	for(String _saveName : saveNames) {
                            		  _c = saveNames.indexOf(_saveName);
                            		  _sn = "|" + _saveName + "|";
                           		      cc = CellUtil.getCellNum(i+headerRows+sheetStartRow, _c+startCol);
                            		  formula = formula.replace(_sn, cc);
                            		}
    						   }
    						}
						   }

                    		if(isMerged == false){
                              if(c==CELL_TYPE.IMAGE) {
                                cell = new Label(
                                  colIdx+startCol,
                                  rowNum,
                                  "", 
                                  this.getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType) );
                                addImage(sheet, cellText, rowNum, colIdx + startCol, 1, 1 );
                              }else{  	
                            	cell = writeCell(rowNum, colIdx+startCol, cellText, c, recordFormat, 
                                  getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat),
                                  formula
                                );
 							 }
                            }else{
                              merge = s.getMergedType(rIdx+headerRows-s.getTitleRows()-s.getTopRows()-s.getStartRow(),colIdx);
    						  mergeLength = s.getMergeLength(rIdx+headerRows-s.getTitleRows()-s.getTopRows()-s.getStartRow(),colIdx);
    						  if(cellTextString.split("\u0006", -1).length==7){
    							 merge = s.getFooterMergedType(rIdx+headerRows-s.getTitleRows()-s.getTopRows()-s.getStartRow(),colIdx, footerMergeList);
    						  }		
                            if(c==CELL_TYPE.IMAGE) {
                              cell = new Label(
                                colIdx+startCol,
                                rowNum,
                                "", 
                                this.getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType) );
                              
                              if("".equals(merge)||"l_t".equals(merge)||"l_o".equals(merge)||"o_t".equals(merge)||"o_o".equals(merge)){
                                int r2 = CommonUtil.getIntL(mergeLength);
                                int c2 = CommonUtil.getIntR(mergeLength);
                                addImage(sheet, cellText, rowNum, colIdx + startCol, r2, c2 );
                              }
                            }else if(s.getMergeMode()==1){
                              cell = writeCell(rowNum, colIdx+startCol, cellText, c, recordFormat, 
                                  this.getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat),
                                  formula
                                );

                            }else if(s.getMergeMode()==2){
                              if("".equals(merge)||"l_t".equals(merge)||"l_o".equals(merge)||"o_t".equals(merge)||"o_o".equals(merge)){
                                cell = writeCell(rowNum, colIdx+startCol, cellText, c, recordFormat, 
                                	this.getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat),
                                	formula
                                  );

                              }else{
                                cell = new Label(colIdx+startCol, rowNum, "", 
                                    this.getFormat(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType,numberFormat) );
                              }
                            }
                		}
                    	}
					  
                    	try{
                    		if( cell != null ) {
                    			sheet.addCell(cell);
                    		}else {
	                    		sheet.addCell(new Label(
	                    				colIdx+startCol, 
	                    				rowNum, 
	                    				"", 
	                    				getFormat(s,nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType))
	                    				);
                    		}
                    	}catch(Exception ex){
            				if(logWrite) ex.printStackTrace();
                    		sheet.addCell(new Label(
                    				colIdx+startCol, 
                    				rowNum, 
                    				"", 
                    				getFormat(s,nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType))
                    				);
                    	}
                    	colIdx++;
                    }
                    
                    if( s.getRowHeight(rowIdx) > 0 ){
                      sheet.setRowView(rowNum, (int)(s.getRowHeight(rowIdx) * 20));
                    }
				    rowIdx ++;
				    
                    processImage();
                    if(s.isMultiLine()) {
                    	dataRowIdx++;
                    	if(dataRowIdx == s.getMultiLineNum()) {
                    		dataRowIdx = 0;
                    	}
                    }
                }
			
			}
			if(s.isAutoSizeColumn()){
				for(String saveName : saveNames) {
					int colIdx = s.getColumnIndex(saveName);
					int x = (int) (colLength[colIdx] * 7 * 72 / 96 / s.getDefaultFontSize() * 4.3);
					if(x < 6) {
						x = 6;
					}
					if( s.isColVisible(saveName) ){
						sheet.setColumnView(colIdx+startCol, x);
					}
				}
			}
			int bottomStartRow = sheet.getRows();
			int bottomRow = 0;
            if(s.getBottomRows() > 0){
                for(int i=0; i < s.getBottomRows() ; i++ ){
                	boolean cr =false;
  					bottomRow = bottomStartRow +i;
	            	if( startCol > 0 ) {
						for(int j = 0; j < startCol; j++) {
							if( sheet.getCell(j, bottomRow) == null ) {
								cell = new Label(j, bottomRow,"");
								sheet.addCell(cell);
								cr = true;
							}
						}
					}
	            	for(int j=0; j < saveNames.size() ; j++) {
	            		cell = (WritableCell) sheet.getCell((j+startCol),bottomRow);
	                    int x = s.getSheetDesign();
	                    if(!"1".equals(s.getBottomConfig(i, "bottomBorder"))){
	                    	s.setSheetDesign(2);
	                    }
                        if(j==0){
	                    cell = new Label((j+startCol),bottomRow, s.getBottomConfig(i, "bottomText"), getTitleStyle(s,i,false));
                    	}else{
	                    cell = new Label((j+startCol),bottomRow, "", getTitleStyle(s,i,false));
                    	}
	                    s.setSheetDesign(x);
	                    sheet.addCell(cell);
	            	}
	                float bottomRowHeight = Float.parseFloat(s.getBottomConfig(i, "bottomHeight"));
					if( !cr && bottomRowHeight >0 ) {
						sheet.setRowView(bottomRow, (int)(bottomRowHeight * 20));
					}else if( !cr && s.getRowHeight() >0 ) {
						sheet.setRowView(bottomRow, (int)( s.getRowHeight() * 20));
					}
               }
            }
            
        	if( s.isComboValidation() == true ){
        		String[] formula = null;

                for(int j = 0; j < s.getMultiLineNum(); j++) {
                	for(int i=0; i < saveNames.size(); i++ ){
	                	String saveName;
	                	if(s.getMultiLineNum() == 1)
	                		saveName = s.getSaveName(i);
	                	else{
	                		saveName = s.getSaveMultiName(j, i);
	                	}
	                	
		        		if( s.getType(saveName) == CELL_TYPE.COMBO ){
		                    if(s.getMultiLineNum() == 1){
			                    if("CODE".equalsIgnoreCase(s.getDownCombo()) ) {
			  	        		    formula = s.getIbcc(i);
								}else {
			  	        		    formula = s.getIbct(i);
								}
		                    }else{
                              int multiRow = 0;
		                      if(j == 0){
		                        multiRow = j + i;
		                      }else{
		                  		multiRow = saveNames.size()+i;
		                      }
		                      if("CODE".equalsIgnoreCase(s.getDownCombo()) ) {
		    	        		    formula = s.getIbcc(multiRow);
		    				  }else {
		    	        		    formula = s.getIbct(multiRow);
		    				  }
		                    }
		  	        		if( formula != null ){
		  	        			int maxNum = 0;
								if(headerRows == 1){
				                  maxNum = rowIdx;
				                }else{
					              maxNum = rowIdx + headerRows-1;
				                }
								
			                	if(footerStRow==0){
			                		if(s.getSumRow().size() == 0) {
			                			footerStRow = maxNum + s.getMultiLineNum();
			                		}else {
			                			footerStRow = maxNum;
			                		}
			                	}
				                
				                boolean isMerged = false;
		  	        			for(int rownum = headerRows+j;  rownum <= maxNum; rownum=rownum+s.getMultiLineNum()){
		  	        				
				                  		int rowNum = 0;
				                    if(headerRows == 1){
					                  rowNum = rownum-s.getMultiLineNum();
					                }else{
						              if(s.getMultiLineNum() == 1){
						            	int headerRow = headerRows-1;
						              	rowNum = rownum-s.getMultiLineNum()-headerRow;
						              }else {
						            	rowNum = rownum-s.getMultiLineNum();
						              }
					                }
		                    		
				                    if(s.getMergeMode()>0){
				            		  isMerged = s.isMerged(rownum-s.getTitleRows()-s.getTopRows()-s.getStartRow(), i+startCol);
				            		  if(isMerged){
				            		    String merge = s.getMergedType(rownum-s.getTitleRows()-s.getTopRows()-s.getStartRow(), i+startCol);
				            		    if("".equals(merge)||"l_t".equals(merge)||"l_o".equals(merge)||"o_t".equals(merge)||"o_o".equals(merge)) isMerged=false;
				            		  }
				                    }
		                    		if(s.getAllSumRows().contains(rowNum)) continue;
		                    		else if(isMerged) continue;
		                    		else if(rownum >= footerStRow) continue;
									
									WritableCellFeatures wcff = new WritableCellFeatures();
									wcff.setDataValidationList(Arrays.asList(formula));
			                      	WritableCell tcell = (WritableCell) sheet.getCell(i+startCol, rownum+sheetStartRow);
			                      	tcell.setCellFeatures(wcff);		
		  	        			}
		  	        		}				   
						}
                	}
                }
        	}
            
            if(s.getTitleRows()>0 && s.getUserMergeList() != null && s.getUserMergeList().size()>0){
              int r1 = 0,c1 = 0,r2 = 0, c2 = 0;
              for(int x=0; x < s.getUserMergeList().size();x++){
      		    if(s.getUserMergeList().get(x).indexOf(",")>-1){
  		          String[] t = s.getUserMergeList().get(x).split("\\,");
  		          if(t.length> 3){
    		        r1 = Integer.parseInt(t[0])+sheetStartRow;
    		        c1 = Integer.parseInt(t[1]);
    		        r2 = r1 - 1 + Integer.parseInt(t[2]);
    		        c2 = c1 - 1 + Integer.parseInt(t[3]);
    		        sheet.mergeCells(c1,r1,c2,r2);
                  }
                }
              }
            }
            
            if(s.getTopRows()>0){
            	for(int i = s.getTitleRows()+s.getStartRow() +sheetStartRow; i < s.getTopRows()+s.getTitleRows()+s.getStartRow()+sheetStartRow; i++){
                    sheet.mergeCells(0+startCol, i, (s.getColumnCount()-1)+startCol, i);	
            	}
            }
            if(s.getBottomRows()>0){
            	for(int i = bottomStartRow; i < s.getBottomRows()+bottomStartRow; i++){
                    sheet.mergeCells(0+startCol, i, (s.getColumnCount()-1)+startCol, i);	
            	}
            }
            if(s.getMergeList() != null){
            	
            	int r1 = 0,c1 = 0,r2 = 0, c2 = 0;
            	
            	for(int x=0; x < s.getMergeList().size();x++){
    		      if(s.getMergeList().get(x).indexOf(",")>-1){
		            String[] t = s.getMergeList().get(x).split("\\,");
		            if(t.length> 3){
		              r1 = Integer.parseInt(t[0]);
		              c1 = Integer.parseInt(t[1]);
		              
		              r2 = Integer.parseInt(t[2]);
		              c2 = Integer.parseInt(t[3]);
		              if(s.isDownHeader() == false){
		            	  r1 = r1 - s.getHeaderRows();
		            	  r2 = r2 - s.getHeaderRows();
		              }		              
		              r1 = r1+s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow;
		              r2 = r2+s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow;
		              if(r1> 65535 || r2>65535 ){
		            	  continue;
		              }
		              sheet.mergeCells(c1+startCol,r1,c2+startCol,r2);
		              if(s.getMergeMode() == 1){
		            	  if( s.getHeaderRows() > 0){
		            	  }
		              }
		            }
    		      }
              }
            }  
            if(footerMergeList != null){
            	
            	int r1 = 0,c1 = 0,r2 = 0, c2 = 0;
            	
            	for(int x=0; x < footerMergeList.size();x++){
    		      if(footerMergeList.get(x).indexOf(",")>-1){
		            String[] t = footerMergeList.get(x).split("\\,");
		            if(t.length> 3){
		              r1 = Integer.parseInt(t[0]);
		              c1 = Integer.parseInt(t[1]);
		              
		              r2 = Integer.parseInt(t[2]);
		              c2 = Integer.parseInt(t[3]);
		              
		              r1 = r1+s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow;
		              r2 = r2+s.getTitleRows()+s.getTopRows()+s.getStartRow()+sheetStartRow;
		              if(r1> 65535 || r2>65535 ){
		            	  continue;
		              }
		              sheet.mergeCells(c1+startCol,r1,c2+startCol,r2);
		              if(s.getMergeMode() == 1){
		            	  if( s.getHeaderRows() > 0){
		            	  }
		              }
		            }
    		      }
              }
            }   
			
            this.processImage();
			CommonUtil.log("Sheet Finalize Index="+this.sheetNum+", SheetName="+sheetName+", total rows="+sheet.getRows(), this.logWrite);

			
			sheetNum++;
			
		}
	}

    private WritableCell writeCell(int rowIdx, int colIdx, String cellText,CELL_TYPE c,String recordFormat,WritableCellFormat format, String formula) {
        
      WritableCell cell = null;
      try{
        if(formula != null && !"".equals(formula)){
          try{
            cell = new Formula(colIdx, rowIdx, formula, format);
          }catch(Exception ex){
            if(logWrite) ex.printStackTrace();
            cell = new Label(colIdx, rowIdx, cellText, format);
          }
		}else if(c==CELL_TYPE.INT){
          if( cellText != null && !"".equals(cellText) ){
              if(!CommonUtil.isNumeric(cellText)) {
              	cell = new Label(colIdx, rowIdx, cellText, format);
              }else if(cellText.indexOf(".")>-1) {
                cell = new jxl.write.Number(colIdx, rowIdx, Double.parseDouble(cellText), format);
              }else {
                long x = Long.parseLong( cellText );
                cell = new jxl.write.Number(colIdx, rowIdx, x, format);
              }
          }
        }else if(c==CELL_TYPE.FLOAT){
            if( cellText != null && !"".equals(cellText) ){
                if(!CommonUtil.isNumeric(cellText)) {
                	cell = new Label(colIdx, rowIdx, cellText, format);
                }else {
                  cell = new jxl.write.Number(colIdx, rowIdx, Double.parseDouble(cellText), format);
                }
            }
        }else if(c==CELL_TYPE.DATE){
            if( cellText != null && !"".equals(cellText) ) {
                SimpleDateFormat sf = new SimpleDateFormat(recordFormat);
            	try {
            		if( cellText != null && cellText.trim().length() != recordFormat.length()
            				&& cellText.indexOf("/") < 0
            				&& cellText.indexOf("-") < 0
            				&& cellText.indexOf(":") < 0
            				&& cellText.indexOf(".") < 0 ) {
            			String tf = recordFormat.replace(" ", "").replace("/", "").replace("-", "").replace(".", "").replace(":", "").replace("\"", "");
            			if( cellText.trim().length() == tf.length() ) {
            				SimpleDateFormat xf = new SimpleDateFormat(tf);
            				cellText = sf.format(xf.parse(cellText));
            			}
            		}
            		Date d = sf.parse(cellText);
            		cell = new DateTime(colIdx, rowIdx, d, format);
                }catch(Exception ex) {
    				if(logWrite) ex.printStackTrace();                	
                	cell = new Label(colIdx, rowIdx, cellText, format);
                }
            }else{
            	cell = new Label(colIdx, rowIdx, cellText, format);
            }
        }else if(c==CELL_TYPE.TEXT){
        	cell = new Label(colIdx, rowIdx, cellText, format);
        }else if(c==CELL_TYPE.CHECK){
        	if("1".equals(cellText) || "0".equals(cellText)) {
                cell = new jxl.write.Number(colIdx, rowIdx, Integer.parseInt(cellText), format);
        	}else {
        		cell =new Label(colIdx, rowIdx, cellText, format);
        	}
        }else{
          cell = new Label(colIdx, rowIdx, cellText, format);
        }
      }catch(Exception ex){
        if(logWrite) ex.printStackTrace();
        cell = new Label(colIdx, rowIdx, cellText, format);
      }
      return cell;
    }		


	@Override
	public void finish() throws IOException, WriteException {
		this.wb.write();
		this.wb.close();

		this.finished = true;
	}

	private WritableCellFormat getFormatAlign(IBSheetData s,String align) throws WriteException {
		if(formatMap==null) formatMap = new HashMap<String, WritableCellFormat>();
				
		if(formatMap.containsKey("align_" + align)) return formatMap.get("align_"+align);
	    
		WritableFont af = new WritableFont(WritableFont.createFont(s.getDefaultFontName()), s.getDefaultFontSize(), s.isDefaultFontBold()?WritableFont.BOLD:WritableFont.NO_BOLD, false,
		        UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
	    WritableCellFormat ifs = new WritableCellFormat(af);
		if("Center".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.CENTRE);
		}else if("Right".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.RIGHT);
		}else if("Justify".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.JUSTIFY);
		}else if("Left".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.LEFT);
		}else{
			ifs.setAlignment(Alignment.CENTRE);
		}
	    ifs.setVerticalAlignment(VerticalAlignment.CENTRE);
	    if(s.getSheetDesign() == 0 || s.getSheetDesign() == 1 ){
		ifs.setBorder(Border.ALL, BorderLineStyle.THIN);
	    }else{
		ifs.setBorder(Border.ALL, BorderLineStyle.NONE);
	    }
	    ifs.setWrap(s.isWordWrap());
		formatMap.put("align_"+align, ifs);
	    
	    return ifs;
	
	}

	
	private WritableCellFormat getFormat(IBSheetData s, String saveName, String bgColor, String footerCellAlign, String cellFormat, String cellTextString, String footerCellType) throws WriteException {
        return getFormat(s, saveName, bgColor, footerCellAlign, cellFormat, cellTextString, footerCellType, null);
    }



	private WritableCellFormat getFormat(IBSheetData s,String saveName, String bgColor, String footerCellAlign, String cellFormat, String cellTextString, String footerCellType, String numberFormat) throws WriteException {

		if(formatMap==null) formatMap = new HashMap<>();
		
		String key = saveName;
		if(bgColor !=null && !"".equals(bgColor))
			key = key + "_" + bgColor;
		if(numberFormat !=null && !"".equals(numberFormat))
			key = key + "_" + numberFormat;
		if(cellTextString.split("\u0006", -1).length==7) {
			key = key + "_" + footerCellAlign;
			key = key + "_" + cellFormat;
		}

		if(formatMap.containsKey(key) ) return formatMap.get(key);
		
		WritableFont af = new WritableFont(WritableFont.createFont(s.getDefaultFontName()), s.getDefaultFontSize(), s.isDefaultFontBold()?WritableFont.BOLD:WritableFont.NO_BOLD, false,
		        UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
		
		String cellAlign = s.getColAlign(saveName);
		String cellVAlign = s.getColVAlign(saveName);
		String recordFormat = s.getRecordFormat(saveName);
		CELL_TYPE c = s.getType(saveName);

  		if(cellTextString.split("\u0006", -1).length==7) {
  			if("int".equalsIgnoreCase(footerCellType) ){
  				c = CELL_TYPE.INT;
  			}else if("float".equalsIgnoreCase(footerCellType) ) {
  				c = CELL_TYPE.FLOAT;
  			}else{
  				c = CELL_TYPE.GENERAL;
  			}
  			if(s.getNumberFormatMode()==2){
  				recordFormat = "";
        	}else{
        		recordFormat = cellFormat;
        	}
  		}

        WritableCellFormat ifs;
		if ("general".equals(numberFormat)) {
          ifs = new WritableCellFormat(af);
		}else if(c==CELL_TYPE.INT || c==CELL_TYPE.FLOAT ){
           	if(recordFormat ==null || "".equals(recordFormat) ) {
           		if(c == CELL_TYPE.INT)
           			ifs = new WritableCellFormat(af, NumberFormats.INTEGER);
           		else
           			ifs = new WritableCellFormat(af, NumberFormats.FLOAT);
           	}else{
         	    NumberFormat nf = null;
				if(s.isNumberExMode()){
				  if(recordFormat.endsWith("0")||recordFormat.endsWith("#")) {
				    if( recordFormat.indexOf(".") > -1 && recordFormat.endsWith("#") ){
				      String[] arr = recordFormat.split("[.]",-1);
					  if(arr.length > 1) {
					    recordFormat = arr[0]+"."+arr[1].replaceAll("#","0");
					  }
				    } 
				    recordFormat = recordFormat+"_ ";
				  }
				}
         	    if( "int".equals(numberFormat) && recordFormat.indexOf(".")>-1 ) {
         	    	nf = new NumberFormat(recordFormat, NumberFormat.COMPLEX_FORMAT);
         	    }else {
         	    	nf = new NumberFormat(recordFormat);
         	    }
            	ifs = new WritableCellFormat(af, nf);
           	}
		}else if(c==CELL_TYPE.DATE){
			if( recordFormat.indexOf("\\")<0 && recordFormat.indexOf("-")<=-1 ){
				if( recordFormat.indexOf("/")> -1 ) {
				  recordFormat = recordFormat.replace("/", "\\/");
				}else if( recordFormat.indexOf(".")> -1 ) {
				  recordFormat = recordFormat.replace(".", "\\.");
				}else if( recordFormat.indexOf(":")> -1 ) {
				  recordFormat = recordFormat.replace(":", "\\:");
				}else {
				  recordFormat = "yyyy\\-MM\\-dd";
				}
			}
		  ifs = new WritableCellFormat(af, new DateFormat(recordFormat));
		}else if(c==CELL_TYPE.TEXT){
		  ifs = new WritableCellFormat(af, NumberFormats.TEXT);
		}else{
		  ifs = new WritableCellFormat(af);
		}
		
	    if("Center".equalsIgnoreCase(cellAlign)){
			ifs.setAlignment(Alignment.CENTRE);
		}else if("Right".equalsIgnoreCase(cellAlign)){
			ifs.setAlignment(Alignment.RIGHT);
		}else if("Justify".equalsIgnoreCase(cellAlign)){
			ifs.setAlignment(Alignment.JUSTIFY);
		}else if("Left".equalsIgnoreCase(cellAlign)){
			ifs.setAlignment(Alignment.LEFT);
		}else{
			ifs.setAlignment(Alignment.LEFT);
		} 
	    if("top".equalsIgnoreCase(cellVAlign)){
			ifs.setVerticalAlignment(VerticalAlignment.TOP);
		}else if("bottom".equalsIgnoreCase(cellVAlign)){
			ifs.setVerticalAlignment(VerticalAlignment.BOTTOM);
		}else {
			ifs.setVerticalAlignment(VerticalAlignment.CENTRE);
		}
  		if(cellTextString.split("\u0006", -1).length==7) {
           	if("".equals(footerCellAlign)){
              	if("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType)){
              	  ifs.setAlignment(Alignment.RIGHT);
              	}else {
              	  ifs.setAlignment(Alignment.JUSTIFY);
              	}
              }else if("Center".equalsIgnoreCase(footerCellAlign)){
              	ifs.setAlignment(Alignment.CENTRE);
              }else if("Right".equalsIgnoreCase(footerCellAlign)){
              	ifs.setAlignment(Alignment.RIGHT);
              }else if("Left".equalsIgnoreCase(footerCellAlign)){
              	ifs.setAlignment(Alignment.LEFT);
              }else{
              	ifs.setAlignment(Alignment.JUSTIFY);
              }
		} 
	    
	    if(s.getSheetDesign() == 0 || s.getSheetDesign() == 1 ){
		ifs.setBorder(Border.ALL, BorderLineStyle.THIN);
	    }else{
		ifs.setBorder(Border.ALL, BorderLineStyle.NONE);
	    }
	    ifs.setWrap(s.isWordWrap());
	    if(bgColor !=null && !"".equals(bgColor)){
	      if("FFFFFF".equals(bgColor.toUpperCase())){
	        ifs.setBackground(Colour.WHITE, Pattern.NONE);
	      }else{
	        try{
	          ifs.setBackground(getColor(bgColor));
	        }catch(Exception ex){
	          if(logWrite) ex.printStackTrace();
	        }
	      }
	    }else{
	      ifs.setBackground(Colour.WHITE, Pattern.NONE);
	    }

		formatMap.put(key, ifs);
	    
	    return ifs;
	}
	
	private WritableCellFormat getHeaderFormat(IBSheetData s,String saveName, String bg) throws WriteException {
		
		if(formatMap==null) formatMap = new HashMap<String, WritableCellFormat>();
		
	    Colour fontColor = Colour.BLACK;
	    Colour bgColor = Colour.WHITE;
	    
	    if(s.getHeaderBackColor()!=null && !"".equals(s.getHeaderBackColor())){
	      if("FFFFFF".equals(s.getHeaderBackColor().toUpperCase())){
	        bgColor = Colour.WHITE;
	      }else{
	        try{
	          bgColor = getColor(s.getHeaderBackColor());
	        }catch(Exception ex){
	          if(logWrite) ex.printStackTrace();
	        }
	      }
	    }else if(bg !=null && !"".equals(bg)) {
		      if("FFFFFF".equals(bg.toUpperCase())){
		        bgColor = Colour.WHITE;
		      }else{
		        try{
		          bgColor = getColor(bg);
		        }catch(Exception ex){
		          if(logWrite) ex.printStackTrace();
		        }
		      }
	    }
	    if(s.getHeaderFontColor()!=null && !"".equals(s.getHeaderFontColor())){
	      try{
	        fontColor = getColor(s.getHeaderFontColor());
	      }catch(Exception ex){
	        if(logWrite) ex.printStackTrace();
	      }
	    }
	    
		if(formatMap.containsKey("h_"+saveName) ) return formatMap.get("h_"+saveName);

		WritableFont af = new WritableFont(WritableFont.createFont(s.getHeaderFontName()), s.getHeaderFontSize(), s.isHeaderFontBold()?WritableFont.BOLD:WritableFont.NO_BOLD, false,
		        UnderlineStyle.NO_UNDERLINE, fontColor);
	    WritableCellFormat ifs = new WritableCellFormat(af);
		ifs.setAlignment(Alignment.CENTRE);

	    ifs.setVerticalAlignment(VerticalAlignment.CENTRE);
	    
	    if(bgColor.getValue() == Colour.WHITE.getValue()){
	      ifs.setBackground(Colour.WHITE, Pattern.NONE);
	    }else{
	      ifs.setBackground(bgColor);
	    }
	    
	    if(s.getSheetDesign() == 0 || s.getSheetDesign() == 1 ){
		ifs.setBorder(Border.ALL, BorderLineStyle.THIN);
	    }else{
		ifs.setBorder(Border.ALL, BorderLineStyle.NONE);
	    }
	    ifs.setWrap(s.isWordWrap());
		formatMap.put("h_"+saveName, ifs);
	    
	    return ifs;

	}
    private ImageHelper getImg(String path) {

    	if( imageMap == null ) imageMap = new HashMap<String, ImageHelper>();
    	if( imageMap.containsKey(path) ) return imageMap.get(path);
    	
    	String url = null;
        if( webServerDomain != null && !"".equals(webServerDomain) ) {
            url = webServerDomain+ path;
        }else {
            url = CommonUtil.getDomain() + path;
        }
    	try{
    		ImageHelper ih = new ImageHelper(url);
    		imageMap.put(path, ih);
    		return ih;
    	}catch(Exception ex ){
    		if(logWrite) ex.printStackTrace();
    		imageMap.put(path, null);
    		return null;
    	}
    }
       
    private Set<Map<String, String>> imageProcessQueue = null;

    private void addImage(WritableSheet sheet,String path,int r1,int c1,int r2,int c2) {
        if( imageProcessQueue == null ) {
            imageProcessQueue = new HashSet<Map<String, String>>();
        }
        Map<String, String> imageProcessMap = new HashMap<String, String>();
        imageProcessMap.put("path", path);
        imageProcessMap.put("r1", String.valueOf(r1));
        imageProcessMap.put("c1", String.valueOf(c1));
        imageProcessMap.put("r2", String.valueOf(r2));
        imageProcessMap.put("c2", String.valueOf(c2));
        imageProcessQueue.add(imageProcessMap);
    }
    private void processImage() {

        if(imageProcessQueue != null && imageProcessQueue.size() > 0 ){
            String path =null ;
            boolean process = true;
            int r1 =0;
            int c1 =0;
            int r2 =0;
            int c2 =0;
            for(Map<String, String> imageProcessMap : imageProcessQueue){
                path = imageProcessMap.get("path");
                r1 = Integer.parseInt(imageProcessMap.get("r1"));
                c1 = Integer.parseInt(imageProcessMap.get("c1"));
                r2 = Integer.parseInt(imageProcessMap.get("r2"));
                c2 = Integer.parseInt(imageProcessMap.get("c2"));
                if(imageProcessMap.containsKey("process")) {
                    continue;
                }
                // wait until the rows the image spans have been written
                if(r2 > 0){
                    if(lastSheet == null || lastSheet.getRow(r2-1) == null ){
                        process = false;
                        break;
                    }
                }
                try{
                    appendImage(this.lastSheet, path, r1, c1, r2, c2);
                    imageProcessMap.put("process", "ok");
                }catch(Exception ex){
                    if( logWrite ) ex.printStackTrace();
                    process = false;
                    continue;
                }
            }
            if(process){
                imageProcessQueue=null;
            }
        }
    }

    private void appendImage(WritableSheet sheet,String path,int r1,int c1,int rsize,int csize) {
    	ImageHelper ih = getImg(path);
    	if( ih != null && ih.getWidth() > 0 && ih.getHeight() > 0 ) {

            int imageProcessType = 0;
            
            imageProcessType = this.sheets.get(this.sheets.size()-1).getImageProcessType();

            if( parent != null && parent.getImageProcessType() > -1 ) {
                imageProcessType = parent.getImageProcessType();
            }

            WritableImage img = new WritableImage(c1, r1, csize, rsize, ih.getBytes() );
            if (imageProcessType > 0) {
                int rowHeight = 0;
                int colWidth = 0;
                rowHeight = getRowHeight(sheet, r1, r1+rsize);
                colWidth = getColWidth(sheet, c1, c1+csize);
                int imgWidth = ih.getWidth();
                int imgHeight = ih.getHeight();
                double scale = 1;
                double scaleX = (double) colWidth / imgWidth;
                double scaleY = (double) rowHeight / imgHeight;
                scaleX = Math.floor(scaleX * 100) / 100;
                scaleY = Math.floor(scaleY * 100) / 100;
                scale = (scaleY < scaleX) ? scaleY : scaleX;
                if (imageProcessType == 1 && scale > 1) {
                    scale = 1;
                } else if (imageProcessType == 3 && scale < 1) {
                    scale = 1;
                    if(scaleY < 1) {
                        int val = rowHeight;
                        while (val < imgHeight) {
                            try {
                                sheet.setRowView(r1, sheet.getRowView(r1).getSize() + 1);
                                val = getRowHeight(sheet, r1, r1+rsize);
                            } catch (RowsExceededException e) {
                                if( logWrite ) e.printStackTrace();
                                break;
                            }
                        }
                        rowHeight = val;
                    }
                    if(scaleX < 1) {
                        int val = colWidth;
                        while (val < imgWidth) {
                            try {
                                sheet.setColumnView(c1, sheet.getColumnView(c1).getSize() + CellUtil.pixel2WidthUnits(1));
                                val = getColWidth(sheet, c1, c1+csize);
                            } catch (Exception e) {
                                if( logWrite ) e.printStackTrace();
                                break;
                            }
                        }
                        colWidth = val;
                    }
                }

                int imgScaleWidth = (int) (imgWidth * scale);
                int imgScaleHeight = (int) (imgHeight * scale);

                img.setWidth(((double) (imgScaleWidth * 1000) / getColWidth(sheet, c1, c1 + 1)) / 1000d);
                img.setHeight(((double) (imgScaleHeight * 1000) / getRowHeight(sheet, r1, r1 + 1)) / 1000d);
                img.setRow(r1);
                img.setColumn(c1);
            }
    		sheet.addImage(img);
    	}
      
    }
    
    private Map<String, Integer> colorMap = new HashMap<>();
    
    private int lastColorIndex = 55;
    
    private Colour getColor(String hex) {
    	if( hex ==null || "".equals(hex) ) return Colour.BLACK;
    	if( colorMap.containsKey(hex) ) return Colour.getInternalColour(colorMap.get(hex));
    	if( this.lastColorIndex > 0 ) {
    		Color cc = CommonUtil.hex2Rgb(hex);
    	    Colour nColor = Colour.getInternalColour(this.lastColorIndex);
    	    wb.setColourRGB(nColor, cc.getRed(), cc.getGreen(), cc.getBlue());
    	    colorMap.put(hex, this.lastColorIndex);
    	    this.lastColorIndex --;
    	    return nColor;
    	}
  
    	return Colour.BLACK;

    }
    
    public WritableWorkbook getWorkbook() {
    	return this.wb;
    }

	private WritableCellFormat getTitleStyle(IBSheetData s,int rowIdx, boolean isTop) throws WriteException {
		String align;
        String fontSize;
        boolean fontBold;
        boolean fontUnder;
        String fontName;
        String fontColor;
        String backColor;

        int excelFontSize = s.getDefaultFontSize();
        
		if(isTop){
	        align=s.getTopConfig(rowIdx, "topAlign");
	        fontSize = s.getTopConfig(rowIdx, "topFontSize");
	        fontBold = "1".equals(s.getTopConfig(rowIdx, "topFontBold"))?true:false;
	        fontUnder = "1".equals(s.getTopConfig(rowIdx, "topFontUnder"))?true:false;
	        fontName = s.getTopConfig(rowIdx, "topFontName");
	        fontColor = s.getTopConfig(rowIdx, "topFontColor");
	        backColor = s.getTopConfig(rowIdx, "topBackColor");
		}else{
		    align=s.getBottomConfig(rowIdx, "bottomAlign");
	        fontSize = s.getBottomConfig(rowIdx, "bottomFontSize");
	        fontBold = "1".equals(s.getBottomConfig(rowIdx, "bottomFontBold"))?true:false;
	        fontUnder = "1".equals(s.getBottomConfig(rowIdx, "bottomFontUnder"))?true:false;
	        fontName = s.getBottomConfig(rowIdx, "bottomFontName");
	        fontColor = s.getBottomConfig(rowIdx, "bottomFontColor");
	        backColor = s.getBottomConfig(rowIdx, "bottomBackColor");
		}

		if(!"".equals(fontSize) || fontSize != null ){
			try{
				int d = Integer.parseInt( fontSize );
				if( d >  0 ) {
					excelFontSize = d;
				}else {
					excelFontSize = s.getDefaultFontSize();
				}
			}catch(Exception ex) {
				if(logWrite) ex.printStackTrace();
				excelFontSize = s.getDefaultFontSize();
			}
		}

		if(formatMap==null) formatMap = new HashMap<>();
			
		String key = null;
		key = align +"_" + excelFontSize +"_" + fontBold+"_" +fontUnder+"_" + fontName+"_"+ fontColor+"_"+backColor;
		
		if(formatMap.containsKey(key) ) return formatMap.get(key);
		
		if("".equals(fontName) || fontName == null ) {
			fontName = s.getDefaultFontName();
        }

		if("".equals(fontColor) || fontColor == null ) {
			fontColor = "#000000";
        }

		WritableFont af = new WritableFont(WritableFont.createFont(fontName), excelFontSize, fontBold?WritableFont.BOLD:WritableFont.NO_BOLD, false,
				fontUnder?UnderlineStyle.SINGLE:UnderlineStyle.NO_UNDERLINE, getColor(fontColor));
	    WritableCellFormat ifs = new WritableCellFormat(af);
		if("Center".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.CENTRE);
		}else if("Right".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.RIGHT);
		}else if("Justify".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.JUSTIFY);
		}else if("Left".equalsIgnoreCase(align)){
			ifs.setAlignment(Alignment.LEFT);
		}else{
			ifs.setAlignment(Alignment.CENTRE);
		}
		if(backColor != null && !"".equals(backColor)) {
  		  if("#FFFFFF".equals(backColor.toUpperCase())){
    	    ifs.setBackground(Colour.WHITE, Pattern.NONE);
          }else{
            try{
      		  ifs.setBackground(getColor(backColor));
            }catch(Exception ex){
      		  if(logWrite) ex.printStackTrace();
      		  ex.printStackTrace();
            }
          }
		}else {
    	  ifs.setBackground(Colour.WHITE, Pattern.NONE);
		}
	    ifs.setVerticalAlignment(VerticalAlignment.CENTRE);
	    if(s.getSheetDesign() == 0 || s.getSheetDesign() == 1 ){
		   ifs.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
	    }else{
		   ifs.setBorder(Border.ALL, BorderLineStyle.NONE);
	    }
	    ifs.setWrap(s.isWordWrap());
	    formatMap.put(key, ifs);
	    return ifs;
	}

    @Override
    public void addChart(Map<String, String> extendParamMap) throws Exception {
        try {
            String svg = extendParamMap.get("Svg");
            String chartPos = extendParamMap.get("ChartPos");
            addChart(svg, chartPos, extendParamMap);
        }catch(Exception e) {
            if( logWrite ) e.printStackTrace();
        }
    }

    @Override
    public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {
        try {
            String chartPos = extendParamMap.get("ChartPos");
            addChart(svg, chartPos, extendParamMap);
        }catch(Exception e) {
            if( logWrite ) e.printStackTrace();
        }
    }

	@Override
	public void addChart(String svg, String chartPos, Map<String, String> extendParamMap)  throws Exception {
		
        try {
            String imageWidth = extendParamMap.get("ImageWidth");
            String chartName = extendParamMap.get("ChartName");
            int width = 800;
            int chartN = 0;
            
            String name = "Chart";
            if(svg != null && !"".equals(svg)) {
                svg = URLDecoder.decode(svg, "UTF-8");
                svg = svg.replace("undefined", "100");
                if(chartPos != null && !"".equals(chartPos)) {
                    chartN = Integer.parseInt(chartPos);
                }
                
                String[] arSVG = svg.split("\\|");
                int chartLen = arSVG.length;
                
                String[] arrChartName = new String[chartLen];
                if(chartName != null && !"".equals(chartName)) {
                    arrChartName = chartName.split("\\|");
                }

                String[] arrImageWidth = new String[chartLen];
                if(imageWidth != null && !"".equals(imageWidth)) {
                    arrImageWidth = imageWidth.split("\\|");
                }
                for(int i = 0; i < chartLen; i++) {
                    try {
                        if(arrImageWidth.length > i) {
                            if(arrImageWidth[i] != null && !"".equals(arrImageWidth[i])) {
                                width = Integer.parseInt(arrImageWidth[i]);
                                if(width < 400 || width > 8000) {
                                    width = 800;
                                }
                            }
                        }else {
                            width = 800;
                        }
                        if(arrChartName.length > i) {
                            name = arrChartName[i];
                        }else {
                            name = "Chart";
                        }
                    }catch(Exception e) {
                        if( logWrite ) e.printStackTrace();
                    }
                    name = getChartName(name);
                    svg2Image(this.wb, arSVG[i], name, chartN, width, i);
                }
            }
        }catch(Exception e) {
            if( logWrite ) e.printStackTrace();
        }
	}

    private void svg2Image(WritableWorkbook workbook, String svg, String chartName, int chartPos, int width, int chartIndex) throws Exception  {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SVGHelper r= new SVGHelper(new StringReader(svg));

        r.setBackgroundColor(java.awt.Color.white);
        r.setImageWidth(width);

        BufferedImage img = null;
        byte[] bytes = null;
        try {
            img = r.createBufferedImage();
            ImageIO.write(img, "png", bos);
            bos.flush();
            bytes = bos.toByteArray();
        }catch (Exception e) {
            if( logWrite ) e.printStackTrace();
        }finally {
            try{
                bos.close();
            }catch (Exception ex) {
                if( logWrite ) ex.printStackTrace();
            }
        }

        WritableSheet sheet = null;
        final double cellWidth = CELL_DEFAULT_WIDTH;
        final double cellHeight = CELL_DEFAULT_HEIGHT;
        if(chartPos == 1){
            sheet = workbook.createSheet(chartName,chartIndex++);
        }else{
            sheet = workbook.createSheet(chartName,workbook.getNumberOfSheets()+1);
        }
        WritableImage image = new WritableImage(1, 1, img.getWidth() / cellWidth,
                img.getHeight() / cellHeight, bytes);
        sheet.addImage(image);
    }
    
    private String getChartName(String name){
        String newChartName = name;
        while(true){
            if(newChartName == null || "".equals(newChartName))
                newChartName = "Chart";
            if(this.chartNames.contains(newChartName.toLowerCase())) {
            	newChartName = newChartName + " (" + (this.chartindex++) +")";
            }else if(this.sheetNames.contains(newChartName.toLowerCase())) {
            	newChartName = newChartName + " (" + (this.chartindex++) +")";
            }else {
                this.chartNames.add(newChartName.toLowerCase());
                return newChartName;
            }
        }
    }
    
    private int getRowHeight(WritableSheet sheet, int r1, int r2) {
        int rowHeight=0;
        for(int i = r1; i < r2; i ++) {
            if( sheet.getRowView(i) != null) {
                rowHeight += sheet.getRowView(i).getSize();
            }else {
                rowHeight += 21;
            }
        }
        rowHeight = (int) CellUtil.heightUnits2Pixel((short)rowHeight);
        rowHeight = (int)(rowHeight * 1.338);
        return rowHeight;
    }

    private int getColWidth(WritableSheet sheet, int c1, int c2) {
        int colWidth=0;
        for(int i = c1; i < c2; i ++) {
            colWidth += sheet.getColumnView(i).getSize();
        }
        colWidth = (int) CellUtil.widthUnits2Pixel((short)colWidth);

        return colWidth;
    }

}
