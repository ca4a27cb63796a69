package com.calnelin.ibsheet;

import com.calnelin.ibsheet.util.CommonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class IBSheetDataParser {
	
	private String tempDir;
	private String sheetId;
	private IBSheetData sheetData;
	private String delimTitle = "\u0002";
	
	/**
	 * Returns the Reference String for separating Tag title 
	 * @return the title delimiter
	 */
	public String getDelimTitle() {
		return delimTitle;
	}
	
	/**
	 * Constructor.  
	 * Create Instance with Sheet Config & Row data for pack to excel xlsx file.
	 * @param src	Sheet Config Tag and Row Data
	 */
	public IBSheetDataParser(String src) throws Exception {
		this(src, true, null, null);
	}
	

	/**
	 * 
	 * @param src	Sheet Config Tag and Row Data(depends on option.rowMode)
	 * @param useRowMode useRowMode(Row = Row, Column = Row)
	 * @param dataFile FileName when settings and data were separated
	 * @param delimTitle Delimiter of row title
	 * @throws Exception
	 */
	public IBSheetDataParser(String src, boolean useRowMode, String dataFile, String delimTitle) throws Exception {
		sheetId = UUID.randomUUID().toString();
		if(delimTitle != null) {
			this.delimTitle = delimTitle;
		}
		sheetData = new IBSheetData(this, useRowMode);
		if(dataFile == null || "".equals(dataFile) ) {
			setSheetData(src);
		} else {
			setSheetFile(src, dataFile);
		}
	}
	
	/**
	 * Return the path location of tempdir 
	 * @return the temp directory path
	 */
	public String getTempDir() {
		return tempDir;
	}
	
	protected String getId() {
		return sheetId;
	}
	
	/**
	 * Set SheetData with the given source string
	 * @param src
	 * @throws Exception 
	 */
	private void setSheetData(String src) throws Exception {
		
		// Divide Header and Row
		// 0x5 is IBSHeet's  Excel Data Delimiter
		int delimPos = src.indexOf("\u0005");
		if(delimPos < 0) {
			throw new IOException("invalid Excel Data");
		}
		
		String sheetConfigStr = src.substring(0, delimPos);
		
		// start : sheet Config Tag Parsing
		Map<String, String> sheetConfigMap = getConfig(sheetConfigStr);
		// set SheetConfig into IBSheetData
		sheetData.setSheetConfigMap(sheetConfigMap);
		
		sheetConfigStr = null;
		if(sheetConfigMap != null) {
			sheetConfigMap.clear(); // clear Map
			sheetConfigMap = null;
		}
		
		// set Excel Data
		String sheetDataStr = src.substring(delimPos);
		
		//  TreeData check
		if(src.indexOf("\u0001") > -1) {
			sheetData.setIsTreeSheet(true);
		}
		
		// Cell String Split
		sheetDataStr = CommonUtil.replace(sheetDataStr, delimTitle, "\u0005");
		sheetData.setCells(sheetDataStr);
		sheetDataStr = null;

	}

	private Map<String, String> getConfig(String sheetConfigStr) {
		
		// rename <N_IBCC>/<N_IBCT> tags to <IBCC_N>/<IBCT_N>
		String orgTagIbcc = "_IBCC";
		String orgTagIbct = "_IBCT";
		
		String toTagIbcc = "IBCC_";
		String toTagIbct = "IBCT_";
		
		int ibcIdx = 0;
		while(sheetConfigStr.indexOf("<"+ibcIdx+orgTagIbcc) > -1) {
			sheetConfigStr = CommonUtil.replace(sheetConfigStr, "<"+ibcIdx+orgTagIbcc, "<"+toTagIbcc+ibcIdx);
			sheetConfigStr = CommonUtil.replace(sheetConfigStr, "</"+ibcIdx+orgTagIbcc, "</"+toTagIbcc+ibcIdx);
			sheetConfigStr = CommonUtil.replace(sheetConfigStr, "<"+ibcIdx+orgTagIbct, "<"+toTagIbct+ibcIdx);
			sheetConfigStr = CommonUtil.replace(sheetConfigStr, "</"+ibcIdx+orgTagIbct, "</"+toTagIbct+ibcIdx);
			
			ibcIdx++;
		}

		return CommonUtil.getTagMap(sheetConfigStr);
	}
	
	/**
	 * Set SheetFile with SheetFile
	 * @param config
	 * @param fileData
	 * @throws Exception 
	 */
	private void setSheetFile(String config, String fileData) throws Exception {
		
		Map<String, String> sheetConfigMap = getConfig(config);
		sheetData.setSheetConfigMap(sheetConfigMap);
		
		config = null;
		if(sheetConfigMap != null) {
			sheetConfigMap.clear(); // clear Map
			sheetConfigMap = null;
		}
		
		// set Excel Data
		String sheetDataStr = CommonUtil.readFile(fileData).toString();
		sheetData.setCells(sheetDataStr);
		sheetDataStr = null;
	}
	
	public IBSheetData getSheetData() {
		return sheetData;
	}
	
	public void close() {
		if(sheetData != null) {
			sheetData.close();
			sheetData = null;
		}		
	}
	
}
