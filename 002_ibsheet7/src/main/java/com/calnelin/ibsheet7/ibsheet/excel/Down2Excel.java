package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class Down2Excel extends HttpServlet{
	
	private HttpServletRequest request_;	//HttpServletRequest를 다른 function에서도 사용하기 위해 임시 전역변수에 담음
	private HttpServletResponse response_;	//HttpServletResponse를 다른 function에서도 사용하기 위해 임시 전역변수에 담음
	
	private String webRoot_ = ""; // 웹어플리케이션 root path (파일 경로 구하기 용)
	private String webServerDomain_ = ""; // 웹서버 root domain (원격서버 이미지 다운로드용)
	private String tempRoot_ = ""; // 템플릿 파일 루트경로
	private String pageEncoding_ = "EUC-KR"; // 인코딩타입 (기본 값 EUC-KR)
	private String treeChar_ = "…"; //트리가 Zipped 일때 보합 기호 (기본값 '…')
	private short defaultFontSize_ = 11; // 기본 폰트 사이즈 (엑셀에서 포인트)
	private String defaultFontName_ = ""; // 기본 폰트 Name
	private short globalFontSize_ = 0; // 엑셀 글로벌 폰트 사이즈
	private String globalFontName_ = ""; // 엑셀 글로벌 폰트 Name
	private Boolean globalWordWrap_ = null; // 자동줄 바꿈 (null: 컬럼별 설정 사용, true: 전체 자동줄바꿈, false: 전체 자동줄바꿈 안됨)
	
	private String globalHeaderFontColor_ = ""; // 엑셀 글로벌 헤더 폰트 색상
	private String globalHeaderBgColor_ = ""; // 엑셀 글로벌 헤더 배경 색상
	
	private String downloadTokenValue ="";
	private String downloadExcelFileName_ = "";	// 엑셀 다운로드 파일 명
	private String excelFormat_ = ""; // 엑셀 포맷 (xls: Excel 2003, 그 외: Excel 2007+)
	private String SheetNames_ = "";
	private int sheetindex_ = 2, newSheetNo_ = 0, maxRowLimit_ = 1048576; // 시트당 최대 row 수
	private String[] sheetData_;
	private boolean allowDownRemoteimg_ = false, isDirect_ = false; // 원격 이미지 다운로드 허용 여부(기본값 false), 직접 다운로드 여부
	private Common common = new Common();
	
	private HashMap<String, Integer> imageList_ = new HashMap<String, Integer>();
	private HashMap<String, String> extendParamMap_ = null;	// extendParam 키/값 목록
	Common.DownSheetInfo sheetInfo = common.new DownSheetInfo();
	private Workbook workbook = new SXSSFWorkbook(100); // Excel Workbook (엑셀 다운로드 파일)
	
	private DirectDown2ExcelCallbackInterface callbackEvent; // 페이지 단위 데이터 콜백 이벤트 등록용
	
	/*
	 * 요청/응답 객체 설정
	 */
	public void setService(HttpServletRequest request, HttpServletResponse response) {
		request_ = request;
		response_ = response;
	}
	/*
	 * WAS 인코딩 형식 설정
	 */
	public void setPageEncoding(String encoding) {
		if (!"".equals(encoding)) {
			pageEncoding_ = encoding.toUpperCase();
		}
	}
	/*
	 * 웹어플리케이션 root path 설정 (파일 경로 구하기 용)
	 */
	public void setWebRoot(String path) {
		webRoot_ = path;
	}
	/*
	 * 웹서버 root domain 설정 (원격 이미지 다운로드용)
	 */
	public void setWebServerDomain(String domain) {
		webServerDomain_ = domain;
	}
	/*
	 * 템플릿 파일 root 경로를 설정합니다.
	 */
	public void setTempRoot(String path) {
		tempRoot_ = path;
	}
	/*
	 * 트리가 Zipped 일때 보합 기호
	 */
	public void setTreeChar(String treeChar) {
		treeChar_ = treeChar;
	}
	/*
	 * 기본 폰트 Name
	 */
	public void setDefaultFontName(String fontName) {
		defaultFontName_ = fontName;
	}
	/*
	 * 기본 폰트 사이즈 (엑셀에서 포인트)
	 */
	public void setDefaultFontSize(short fontSize) {
		defaultFontSize_ = fontSize;
	}
	/*
	 * 엑셀 다운로드 파일 명 (엑셀다운로드 실행 후 파일명 요청 시 리턴)
	 */
	public String getDownloadFileName() {
		return downloadExcelFileName_;
	}
	/*
	 * 원격 이미지 다운로드 허용 여부(기본값 false)
	 */
	public void setAllowDownloadRemoteImg(boolean allow) {
		allowDownRemoteimg_ = allow;
	}
	/*
	 * 로그 출력 설정
	 */
	public void setDebug(boolean mode) {
		common.SetDebug(mode);
	}
	/*
	 * Request 에서 IBSheet 데이터를 가져옵니다. (FrameWork 별로 처리시 인코딩 설정 필요)
	 */
	public String getData() throws Exception {
		
		if (request_ == null) {
			return "";
		}
		return common.getData(request_, pageEncoding_, "Data");
	}
	/*
	 * Request 에서 IBSheet 데이터를 가져옵니다. (사용자 설정 Key 로 구현)
	 */
	public String getData(String Key) throws Exception {
		
		if (request_ == null) {
			return "";
		}
		return common.getData(request_, pageEncoding_, Key);
	}
	/*
	 * 문자열 IBSheet 데이터를 설정합니다.
	 */
	public void setData(String data) throws Exception {
		sheetData_ = data.split("\u0003");
		parseIBSheetInfo(0);
	}
	/*
	 * 직접다운로드 설정
	 */
	public void SetDirect(boolean mode) {
		isDirect_ = mode;
	}
	/*
	 * 로컬 엑셀 다운로드용 ServletOutputStream 반환
	 */
	public ServletOutputStream getOutputStream() throws Exception {
		return response_.getOutputStream();
	}
	/*
	 * 엑셀 글로벌 폰트 Name
	 */
	public void setFontName(String fontName) {
		globalFontName_ = fontName;
	}
	/*
	 * 엑셀 글로벌 폰트 사이즈
	 */
	public void setFontSize(short fontSize) {
		globalFontSize_ = fontSize;
	}
	/*
	 * 엑셀 글로벌 자동줄 바꿈 (true: 전체 자동줄바꿈, false: 전체 자동줄바꿈 안됨)
	 */
	public void setWordWrap(boolean isWrap) {
		globalWordWrap_ = isWrap;
	}
	/*
	 * 엑셀 글로벌 헤더 폰트 색상
	 */
	public void setHeaderFontColor(String fontColor) {
		globalHeaderFontColor_ = fontColor.replace("#", "");
	}
	/*
	 * 엑셀 글로벌 헤더 배경 색상
	 */
	public void setHeaderBackColor(String bgColor) {
		globalHeaderBgColor_ = bgColor.replace("#", "");
	}
	/*
	 * 다운로드 요청에 포함된 extendParam 문자열 전체
	 */
	public String getExtendParam() throws Exception {
		return sheetInfo.extendParam;
	}
	/*
	 * extendParam ("key=value&...") 중 지정한 key 의 값
	 */
	public String getExtendParam(String key) throws Exception {
		if(extendParamMap_ == null){
			extendParamMap_ = new HashMap<String,String>();
			if (!"".equals(sheetInfo.extendParam)) {
				String[] params = sheetInfo.extendParam.split("&");
				
				for (int i = 0; i < params.length; i++) {
					String[] param = params[i].split("=");
					String value = "";
					if (param.length > 1) {
						value = param[1];
					}
					extendParamMap_.put(param[0], value);
				}
			}
		}
		return extendParamMap_.get(key);
	}
	/*
	 * 워크북 암호 반환
	 */
	public String getWorkbookPassword() {
		return sheetInfo.workbookPassword;
	}
	/*
	 * sheetInfo 파싱
	 */
	public void parseIBSheetInfo(int idxDownSheetInfo) throws Exception {
		
		int delimPos = sheetData_[idxDownSheetInfo].indexOf("\u0005");
		if (delimPos < 0) {
			System.out.println("download Excel data is not valid.");
			throw new Exception();
		}
		String header = sheetData_[idxDownSheetInfo].substring(0, delimPos);
		
		sheetInfo = common.new DownSheetInfo();
		
		try {
			common.setGlobalDownSheetInfo(sheetInfo, header);
		} catch (Exception e) {
			throw e;
		}
	}
	/*
	 * Direct Down2Excel Callback 등록
	 */
	public void EventRegistration(DirectDown2ExcelCallbackInterface event){
		callbackEvent = event;
	}
	/*
	 * 엑셀 변환 및 다운로드 실행
	 */
	public Workbook makeExcel() throws Exception {
		
		try {
			String dataSheet;
			List<Map<String,String>> li;
			List<String> list;
			int idxRecordType, rowNumber, cellCount, cellPos, maxRow, max = sheetData_.length, dataRowLen, colLen, rowHeightLen;
			Row row;
			Cell cell;
			boolean isStop;
			
			// Loop : Sheet count
			for (int i = 0; i < max; i++) {
				int delimPos = sheetData_[i].indexOf("\u0005");
				if (delimPos < 0) {
					System.out.println("download Excel data is not valid.");
					throw new Exception();
				}
				String header = sheetData_[i].substring(0, delimPos);
				String body = sheetData_[i].substring(delimPos);
				
				sheetInfo = common.new DownSheetInfo();
				
				//엑셀 기본 정보 세팅
				common.setDownSheetInfo(sheetInfo, header, i, imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, globalFontName_, globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_, globalHeaderFontColor_, globalHeaderBgColor_);
				downloadTokenValue = sheetInfo.downloadTokenValue;
				dataRowLen = sheetInfo.colType.length; // 컬럼타입 행사이즈
				colLen = sheetInfo.colType[0].length; // 컬럼타입 열사이즈
				
				if (i == 0) {
					common.setExcelDownLoadHeader(request_, response_ , sheetInfo);
					downloadExcelFileName_ = sheetInfo.downloadFileName;
					excelFormat_ = sheetInfo.ExcelFormat;
					// 템플릿 엑셀 파일이 지정된 경우
					if (!"".equals(sheetInfo.tempFile)) {
						File f = new File(sheetInfo.tempFile);
						if (f.exists() && f.canRead() && isInTempRoot(f)) {
							if (excelFormat_.equals("xls")) {
								workbook = new HSSFWorkbook(new FileInputStream(f));
								maxRowLimit_ = 65536;
							} else {
								workbook = new XSSFWorkbook(new FileInputStream(f));
							}
						} else {
							sheetInfo.tempFile = "";
							workbook = new SXSSFWorkbook(100);
						}
					}
					
					if ("".equals(sheetInfo.tempFile) && excelFormat_.equals("xls")) {
						workbook = new HSSFWorkbook();
						maxRowLimit_ = 65536;
					}
				} else { //멀티시트 다운로드시
					sheetInfo.ExcelFormat = excelFormat_;
				}
				
				list = new ArrayList<String>(Arrays.asList((sheetInfo.titleText + body).split("\u0005", -1)));
				if(isDirect_){
					dataSheet = "SHEETDATA"; // 첫 시트는 "SHEETDATA", 이후 시트는 "SHEETDATA" + 시트 순번
					if(i > 0){
						dataSheet = dataSheet + String.valueOf(i);
					}
					list.remove(list.size()-1);
					common.getDirectDown2ExcelData((List) request_.getAttribute(dataSheet), list, sheetInfo, colLen);
				}
				
				Common.SheetStyle sheetStyle = common.new SheetStyle();
				common.SetDefaultCellStyle(workbook, sheetInfo, sheetStyle, globalWordWrap_); //기본 스타일 세팅
				
				Sheet sheet = null;
				rowHeightLen = sheetInfo.rowHeight.length; // 로우높이 설정 행사이즈
				
				int pageNum = 1;
				int j = 0;
				rowNumber = 0;
				isStop = false;
				
				// 콜백 이벤트가 없으면 1회만 진행하고, 있으면 페이지 단위로 데이터를 계속 가져옴
				while(true){
					if(callbackEvent != null){
						li = callbackEvent.pageCallback(pageNum); // 페이지 데이터 요청
						if(li == null){
							list.add("");
							isStop = true; //다음 페이지가 없으면 멈춤
						}else{
							common.getDirectDown2ExcelCallback(li, list, sheetInfo, colLen, pageNum);
						}
						pageNum++;
						
						if(pageNum > 2 && isStop){
							int rid = (rowNumber - 1) % maxRowLimit_;
							row = sheet.getRow(rid);
							if (row == null) {
								row = sheet.createRow(rid);
							}
							common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);
							break;
						}
					}else{
						isStop = true; //callbackEvent가 null일 경우 바로 멈춤
					}
					
					maxRow = list.size() - 1;
					if (maxRow == 0 || maxRow == 1) { // 워크북에 sheet 생성
						if ("".equals(sheetInfo.tempFile)) {
							sheet = workbook.createSheet();
							String newSheetName = getSheetName(sheetInfo.sheetName);
							workbook.setSheetName(newSheetNo_++, newSheetName);
						}
						if (isStop) {
							break;
						}
						continue;
					}
					// 디테일 데이터 개수만큼 Row 생성
					for (int r = 0; r < maxRow - 1; r++) {
						if (++j == 1) {
							if (!"".equals(sheetInfo.tempFile)) { // 템플릿 엑셀파일 사용시 시작 row 부터 기록
								rowNumber = sheetInfo.startRow;
							}
							if( (sheetInfo.reportData != null) && !"".equals(sheetInfo.reportData.StartRow) ){	// Report 용 엑셀 다운로드시 지정한 StartRow 부터 기록
								rowNumber = (Integer.parseInt(sheetInfo.reportData.StartRow) - 1); // StartRow 는 1부터 시작
							}
							rowNumber += j;
						}
						
						if (j == 1 || rowNumber % maxRowLimit_ == 1) {
							if (!"".equals(sheetInfo.tempFile)) { // 템플릿 엑셀파일 사용시
								if (rowNumber > maxRowLimit_) {
									break;
								}
								sheet = workbook.getSheet(sheetInfo.sheetName);
								if (sheet == null) { // 템플릿 엑셀파일에서 시트명으로 찾지 못할 경우 sheetNo 로 한번 더 찾음
									sheet = workbook.getSheetAt(sheetInfo.sheetNo);
								}
							} else { // 일반 엑셀 다운로드 시
								sheet = workbook.createSheet();
								String newSheetName = getSheetName(sheetInfo.sheetName);
								workbook.setSheetName(newSheetNo_++, newSheetName);
							}
							
							if(j == 1){
								common.setReportData(sheetInfo, workbook, sheet, rowNumber);
							}
						}
						idxRecordType = (j - 1 - sheetInfo.headerRows + sheetInfo.titleRowCnt) % dataRowLen; // idxRecordType
						
						int rid = (rowNumber - 1) % maxRowLimit_; //row limit 처리
						row = sheet.getRow(rid);
						if (row == null) {
							row = sheet.createRow(rid);
						}
						
						String[] cells = list.get(r + 1).split("\u007f", -1);
						cellCount = colLen;
						if (j <= sheetInfo.titleRowCnt) {
							cellCount = cells.length;
						}
						
						cellPos = 0;
						
						if (!"".equals(sheetInfo.tempFile)) {
							cellPos = sheetInfo.startCol;
						}
						
						for (int k = 0; k < cellCount; k++) { // one row Cell Count (Data Range Count)
							if ("".equals(sheetInfo.tempFile)) {
								cell = row.createCell(cellPos);
							} else { // 템플릿 엑셀 파일의 셀 사용시 해당 위치의 셀 객체 가져옴
								cell = row.getCell(cellPos);
								if (cell == null) {
									cell = row.createCell(cellPos);
								}
							}
							cellPos++;
							if (k < cells.length) {
								common.setCellValue(workbook, sheet, sheetInfo, sheetStyle, cell, j, cells[k], rowNumber, idxRecordType, k); // cell edit, set 값
							} else {
								cell.setCellValue("");
							}
						}
						
						common.setRowHeight(sheetInfo, row, j, isDirect_, rowHeightLen);
						
						if ((rowNumber == maxRowLimit_) || (j == maxRow - 1)) { //최대 row 또는 마지막 row 처리
							common.setMergeCell(sheetInfo, sheet);
							common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);
							common.setReportColumnRowSize(sheetInfo.reportData,cellCount,sheet,rowNumber);
							common.setReportLabelBorderSet(sheetInfo,workbook,sheet);
							setExplicitListConstraint(sheetInfo, sheet, dataRowLen, colLen, rowNumber); // Combo 컬럼에 목록 유효성 검사 설정
						}
						
						// Report 다운로드시 데이터 패턴 처리
						common.setReportDataDataPattern(sheetInfo, workbook, row, cells, cellCount);
						
						rowNumber++;
					} //open for
					if (!isStop) {
						list = new ArrayList<String>();
					}else {
						break;
					}
				}
			}
			
			if (response_ != null) setDownFinish();
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		}
		return workbook;
	}
	/*
	 * 다운로드 단계 마무리
	 */
	public void setDownFinish() throws Exception {
		if (downloadTokenValue.equals("")) {
			sheetData_ = getData().split("\u0003");
			String header, body;
			int i = sheetData_.length - 1, delimPos;
			
			delimPos = sheetData_[i].indexOf("\u0005");
			if (delimPos < 0) {
				System.out.println("download Excel data is not valid.");
				throw new Exception();
			}
			header = sheetData_[i].substring(0, delimPos);
			body = sheetData_[i].substring(delimPos);
			
			sheetInfo = common.new DownSheetInfo();
			
			//엑셀 기본 정보 세팅
			common.setDownSheetInfo(sheetInfo, header, i, imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, globalFontName_, globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_, globalHeaderFontColor_, globalHeaderBgColor_);
			downloadTokenValue = sheetInfo.downloadTokenValue;
			
			sheetData_ = null;
			header = null;
			body = null;
			sheetInfo = null;
		}
		
		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
		cookie.setPath("/");
		response_.addCookie(cookie);
	}
	
	private boolean isInTempRoot(File f) throws IOException {
		File base = new File("".equals(tempRoot_) ? "." : tempRoot_).getCanonicalFile();
		for (File p = f.getCanonicalFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return true;
			}
		}
		return false;
	}
	
	private String getSheetName(String name) {
		String newSheetName = name;
		
		// 중복 시트명 처리(중복이면 "name (2)" 형식으로 처리)
		while (SheetNames_.indexOf(newSheetName) != -1) {
			newSheetName = name + " (" + sheetindex_++ + ")";
		}
		SheetNames_ += newSheetName + "//";
		
		return newSheetName;
	}
	
	private void setExplicitListConstraint(Common.DownSheetInfo sheetInfo, Sheet sheet, int dataRowLen, int colLen, int lastRowNum) throws Exception {
		DataValidation validation;
		CellRangeAddressList addressList;
		DataValidationConstraint dvConstraint;
		DataValidationHelper dvHelper;
		int row_, col, sumRowLen, k, row;
		String[] comboList;
		boolean isSumRow;
		ArrayList<Integer> sumRow = new ArrayList<Integer>();
		
		if (!sheetInfo.comboValidation) {
			return;
		}
		
		for (k = 0; k < sheetInfo.sumRow.length; k++) {
			if (!sheetInfo.sumRow[k].equals("")) {
				sumRow.add((Integer.parseInt(sheetInfo.sumRow[k])) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}
		for (k = 0; k < sheetInfo.subSumRow.length; k++) {
			if (!sheetInfo.subSumRow[k].equals("")) {
				sumRow.add((Integer.parseInt(sheetInfo.subSumRow[k])) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}
		for (k = 0; k < sheetInfo.cumulateRow.length; k++) {
			if (!sheetInfo.cumulateRow[k].equals("")) {
				sumRow.add((Integer.parseInt(sheetInfo.cumulateRow[k])) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}
		sumRowLen = sumRow.size();
		
		for (row_ = 0; row_ < dataRowLen; row_++) {
			for (col = 0; col < colLen; col++) {
				if (sheetInfo.colType[row_][col].equals("Combo")) {
					if ("CODE".equals(sheetInfo.downCombo)) {
						comboList = sheetInfo.comboCode[row_][col];
					} else {
						comboList = sheetInfo.comboText[row_][col];
					}
					
					addressList = new CellRangeAddressList();
					row = sheetInfo.headerRows + sheetInfo.titleRowCnt + row_;
					for (; row < lastRowNum; row += dataRowLen) {
						isSumRow = false;
						for (int i = 0; i < sumRowLen; i++) {
							if (sumRow.get(i) == row) {
								isSumRow = true;
								break;
							}
						}
						if (!isSumRow) {
							addressList.addCellRangeAddress(row + sheetInfo.startRow, col + sheetInfo.startCol, row + sheetInfo.startRow, col + sheetInfo.startCol);
						}
					}
					if(addressList.countRanges() > 0){
						dvHelper = sheet.getDataValidationHelper();
						dvConstraint = dvHelper.createExplicitListConstraint(comboList);
						validation = dvHelper.createValidation(dvConstraint, addressList);
						if (validation instanceof XSSFDataValidation) {
							validation.setSuppressDropDownArrow(true);
							validation.setShowErrorBox(true);
						} else {
							validation.setSuppressDropDownArrow(false);
						}
						sheet.addValidationData(validation);
					}
				}
			}
		}
	}
	
}
