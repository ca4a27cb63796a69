package com.calnelin.ibsheet;

import com.calnelin.ibsheet.excel.ExcelPOIHandler;
import com.calnelin.ibsheet.excel.ExcelPrintSetup;
import com.calnelin.ibsheet.excel.XLSHandler;
import com.calnelin.ibsheet.excel.XLSXHandler;
import com.calnelin.ibsheet.hwpml.HMLHandler;
import com.calnelin.ibsheet.text.CSVHandler;
import com.calnelin.ibsheet.text.JsonHandler;
import com.calnelin.ibsheet.text.XMLHandler;
import com.calnelin.ibsheet.util.Config;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.MemoryMonitor;
import com.calnelin.ibsheet.util.Version;
import com.calnelin.ibsheet.util.ZipFileHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IBSheetDown {
	private boolean logWrite	= false;		// 로그를 출력할 것인가?
	private long startTime		= 0;			// 시작시간측정(로컬변수)
	private long endTime		= 0;			// 끝시간측정(로컬변수)
	private boolean zipFile		= false;		// 결과를 ZipFile로 압축하여 전송할 것인가?
	private String tempDir;						// 압축용 임시 파일이 생성될 디렉토리
	private boolean useRowMode 	= true;			// Row Modify 처리 여부
	private boolean useTempFile = false;		// Temp File를 생성할 것인가?
	private boolean useSimpleMode = false;		// ExcelSimple모드 사용여부
	private boolean usePoi = true;				// POI라이브러리 사용 여부
	private boolean useSxssMode = true;			// SXSS모드(Streaming) 사용여부
	private boolean useXssfMode = false;		// xlsx Temp폴더방식사용
	private int rowBuffer = -1;					// Excel에서 Temp File캐시 내역을 생성하기 전 Memory에 보관할 Row 라인수
	private OutputStream output = null;			// 데이터 결과를 출력할 출력 Stream
	private double jVersion;					// 자바 버전
	private String textSpliter = null;			// Text파일에서 Spliter
	private String textLine =null;				// CSV또는 Text파일에 라인단위구분
	private int imageProcessType = -1;			// 이미지처리방식
	private boolean useGroupTree = true;		// 그룹처리방식 셋팅
	private ExcelPrintSetup printSetup = null;	// 인쇄설정
	private Map<String, String> extendParamMap;// 확장 파라미터

	private String webServerDomain;
	
	/**
	 * 기본생성자
	 */
	public IBSheetDown() throws Exception {
		this(null, null);
	}
	
	/**
	 * 생성자
	 * @param req 브라우저요청객체
	 * @param res 브라우저응답객체
	 */
	public IBSheetDown(HttpServletRequest req, HttpServletResponse res) throws Exception {
		this(req, res, false);
	}

	/**
	 * 생성자
	 * @param req 브라우저요청객체
	 * @param res 브라우저응답객체
	 * @param logWrite 로그출력여부
	 */
	public IBSheetDown(HttpServletRequest req, HttpServletResponse res, boolean logWrite) throws Exception {
		this(req, res, logWrite, 0);
	}
	
	/**
	 * 생성자
	 * @param req 브라우저요청객체
	 * @param res 브라우저응답객체
	 * @param delimMode 구분자모드
	 */
	public IBSheetDown(HttpServletRequest req, HttpServletResponse res, int delimMode) throws Exception {
		this(req, res, false, delimMode);
	}

	/**
	 * 생성자
	 */
	public IBSheetDown(HttpServletRequest req, HttpServletResponse res, boolean logWrite, int delimMode) throws Exception {
		CommonUtil.setDirectory();
		jVersion = CommonUtil.getVersion();
		
		this.logWrite = logWrite;
		this.setDelimMode(delimMode);
		
		if (req != null && res != null) {
			this.setService(req, res);
		}
	}
	
	/**
	 * 요청 및 응답객체를 셋팅하고 파싱작업 실시
	 */
	public void setService(HttpServletRequest req, HttpServletResponse res) throws Exception {
		this.req = req;
		this.res = res;
		CommonUtil.setDomain(req);
		this.setData();
	}
	
	/**
	 * 이미지팩변환처리할 도메인정보를 셋팅
	 * @param webServerDomain 도메인문자열
	 */
	public void setWebServerDomain(String webServerDomain) {
		this.webServerDomain = webServerDomain;
		
		if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setWebServerDomain(webServerDomain);
			}
		}
	}

	public String getWebServerDomain() {
		return this.webServerDomain;
	}
	
	/**
	 * 브라우저 요청정보를 파싱작업
	 * @throws Exception 작업도중 에러발생시 발행
	 */
	public void setData() throws Exception {
		setData(null);
	}

	/**
	 * 직접생성된 XML데이터를 Sheet정보로 파싱처리
	 * @param dataStr 처리할 XML데이터를 지정(null일 경우 자동으로 요청브라우저내역의 Data값으로 처리함)
	 * @throws Exception 작업도중 에러발생시 발행
	 */
	public void setData(String dataStr) throws Exception {
		CommonUtil.log(Version.getSheetVersion(), logWrite);
		CommonUtil.log("Down2Excel start...", logWrite);
		startTime = System.currentTimeMillis();
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
		
		if (dataStr != null && !"".equals(dataStr)) {
			this.sheetData = dataStr;
		} else {
			getRequestData();
		}
		
		sheets = new ArrayList<IBSheetDataParser>();
		
		// String.split takes a regex, so the sheet delimiter must contain no regex metacharacters;
		// control characters 3 and "_" are literal. Trailing empty pieces are dropped by split and
		// empty middle pieces are skipped below.
		String[] arr = sheetData.split(delimSheet);
		if (arr != null) {
			for (String sheetStr : arr) {
				if (sheetStr != null && !"".equals(sheetStr)) {
					// Tag replacement runs only when custom markers were set through
					// setMarkupTagDelimiter, which must therefore be called before setData or
					// setService.
					if (!startTag1.equals("<")) {
						sheetStr = CommonUtil.replace(sheetStr, startTag1, "<");
					}
					if (!startTag2.equals(">")) {
						sheetStr = CommonUtil.replace(sheetStr, startTag2, ">");
					}
					if (!closingTag1.equals("</")) {
						sheetStr = CommonUtil.replace(sheetStr, closingTag1, "</");
					}
					if (!closingTag2.equals(">")) {
						sheetStr = CommonUtil.replace(sheetStr, closingTag2, ">");
					}
				
					IBSheetDataParser p = new IBSheetDataParser(sheetStr, this.useRowMode, null, delimTitle);
					sheets.add(p);
				
					sheetStr = null;
				}
			}

			// 첫 시트의 파일명으로 파일타입 결정
			if (arr != null && arr.length > 0) {
				fileName = sheets.get(0).getSheetData().getFileName();
				
				if (fileName.toLowerCase().endsWith(".xls")) {
					fileType = "xls";
				} else if (fileName.toLowerCase().endsWith(".xlsx")) {
					fileType = "xlsx";
				} else if (fileName.toLowerCase().endsWith(".csv")) {
					fileType = "csv";
				} else if (fileName.toLowerCase().endsWith(".txt")) {
					fileType = "txt";
				} else if (fileName.toLowerCase().endsWith(".json")) {
					fileType = "json";
				} else if (fileName.toLowerCase().endsWith(".xml")) {
					fileType = "xml";
				} else if (fileName.toLowerCase().endsWith(".hml")) {
					fileType = "hml";
				} else if (fileName.indexOf(".") > -1) {
					// without a request (setData(String) on the server) there is no SheetWork: txt
					String work = req == null ? null : req.getParameter("SheetWork");
					if (work != null && !"".equals(work)) {
						if ("Down2Excel".equals(work)) {
							fileName += ".xlsx";
							fileType = "xlsx";
						} else if ("Down2Hml".equals(work)) {
							fileName += ".hml";
							fileType = "hml";
						}
					} else {
						fileType = "txt";
					}
				} else {
					fileName += ".xlsx";
					fileType = "xlsx";
				}
				
				CommonUtil.log("fileName=" + fileName + ", fileType=" + fileType, logWrite);

				// 사용자 정의 모드셋팅
				usePoi = setMode(usePoi, "USE_POI");
				useRowMode = setMode(useRowMode, "USE_ROW_MODE");
				useTempFile = setMode(useTempFile, "USE_TEMP_FILE");
				useSimpleMode = setMode(useSimpleMode, "USE_SIMPLE_MODE");
				useSxssMode = setMode(useSxssMode, "USE_SXSS");
				zipFile = setMode(zipFile, "ZIP_FILE");
				
				textSpliter = sheets.get(0).getSheetData().getColDelim();
				textLine = sheets.get(0).getSheetData().getRowDelim();
				
				// Request-level ColDelim/RowDelim are used only when the sheet gave neither
				// delimiter; if just one was given, the other stays as the sheet left it.
				if ((textSpliter == null || "".equals(textSpliter)) && (textLine == null || "".equals(textLine))) {
					textSpliter = setModeString(textSpliter, "ColDelim");
					textLine = setModeString(textLine, "RowDelim");
				}
				
				// Without RowDelim, createTXT uses "\r\n"; a "\n" is widened to "\r\n" so a
				// delimiter of "\r\n" would become "\r\r\n".
				if ("txt".equals(fileType) && textLine != null && textLine.indexOf("\n") > -1) {
					textLine = textLine.replace("\n", "\r\n");
				}
				
				isLandscape = setMode(isLandscape, "LANDSCAPE");
				
				// A sheet orientation of landscape or portrait wins over the LANDSCAPE parameter;
				// any other value leaves that parameter's result.
				if (sheets.get(0).getSheetData().getDocOrientation() != null) {
					if ("landscape".equals(sheets.get(0).getSheetData().getDocOrientation().toLowerCase())) {
						isLandscape = true;
					} else if("portrait".equals(sheets.get(0).getSheetData().getDocOrientation().toLowerCase())) {
						isLandscape = false;
					}
				}
				
				rowBuffer = setModeInt(rowBuffer, "BUFFER");
				
				if ("xls".equals(fileType) || "xlsx".equals(fileType)) {
					checkPOI();
				}
				
				// 다운로드 종료 메시지를 위한 쿠키값 얻기
				downCookie = sheets.get(0).getSheetData().getDownloadTokenValue();
				
				arr = null;
			}
		}
		dataStr = null;
		
		if (rowData != null) {
			rowData.clear();
			rowData = null;
		}
		
		endTime = System.currentTimeMillis();
		CommonUtil.log("##  전문분석 소요시간 : " + ((endTime - startTime) / 1000F) + "초", logWrite);
	}
	
	/**
	 * Falls back to the built-in writer when the runtime is below 1.5 or the POI class cannot be
	 * loaded or linked; a linkage Error is caught as well so a mismatched POI jar does not abort
	 * the download.
	 */
	private void checkPOI() {
		if ("xlsx".equals(fileType)) {
			if (usePoi) {
				if (jVersion < 1.5) {
					usePoi = false;
				} else {
					try {
						Class.forName("org.apache.poi.xssf.streaming.SXSSFWorkbook");
					} catch (ClassNotFoundException e) {
						CommonUtil.log("POI Library not found!", logWrite);
						usePoi = false;
					} catch (java.lang.Error er) {
						CommonUtil.log("POI Version was not matched!", logWrite);
						usePoi = false;
					}
				}
			}
			
			if (!usePoi) {
				CommonUtil.log("excel mode=custom", logWrite);
			} else {
				CommonUtil.log("excel mode=POI", logWrite);
			}
		} else if ("xls".equals(fileType)) {
			if (usePoi) {
				if (jVersion < 1.5) {
					usePoi = false;
				} else {
					try {
						Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook");
					} catch (ClassNotFoundException e) {
						CommonUtil.log("POI Library not found!", logWrite);
						usePoi = false;
					} catch (java.lang.Error er) {
						CommonUtil.log("POI Version was not matched!", logWrite);
						usePoi = false;
					}
				}
			}
			
			if (!usePoi) {
				CommonUtil.log("excel mode=custom", logWrite);
			} else {
				CommonUtil.log("excel mode=POI", logWrite);
			}
		}
	}
	
	/**
	 * JSP Filter통해 셋팅된 객체속성에서 데이터 추출
	 * @throws Exception 작업 도중 에러 발생시 발행
	 */
	public void setDirectRequestData() throws Exception {
		if (this.sheets != null) {
			for (int i = 0; i < this.sheets.size(); i++) {
				String dataName = "SHEETDATA";
				if (i > 0) {
					dataName = dataName + i;
				}
				
				if (req.getAttribute(dataName) != null) {
					List list = (List)req.getAttribute(dataName);
					this.appendMultiData(i, list);
				}
			}
		}

		return;
	}
	
	/**
	 * Zip파일로 묶어서 전송할 것인지 판단함
	 * @param zipFile Zip파일로 압축처리여부 (true인 경우만 압축작업함, default는 false)
	 */
	public void setZipFile(boolean zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * 문서의 RowModify작업 사용여부
	 * @param useRowMode Row Modify 작업을 즉시 실시할 것인가?(true인 경우만 적용, default는 true)
	 */
	public void setUseRowMode(boolean useRowMode) {
		this.useRowMode = useRowMode;
	}
	
	/**
	 * POI라이브러리 Mode사용여부(values : true, false)
	 * @param usePoi POI라이브러리사용여부, true일 경우 POI라이브러리로 작업
	 */
	public void setUsePOI(boolean usePoi) {
		this.usePoi = usePoi;
	}

	/**
	 * 임시파일 Mode(xlsx 사용 시)(values : true, false)
	 * @param useTempFile 임시파일 사용여부
	 */
	public void setUseTempFile(boolean useTempFile) {
		this.useTempFile = useTempFile;
	}
	
	/**
	 * Excel 심플모드 사용여부
	 * @param useSimpleMode excel심플모드사용여부
	 */
	public void setUseSimpleMode(boolean useSimpleMode) {
		this.useSimpleMode = useSimpleMode;
	}
	
	/**
	 * 엑셀 Row 버퍼 크기 지정
	 * @param bufferSize 엑셀작업시 메모리 캐시버퍼에 저장시킬 ROW수
	 */
	public void setExcelBuffer(int bufferSize) {
		this.rowBuffer = bufferSize;
	}

	/**
	 * POI 사용시 적용(SXSS 사용여부)
	 * @param useSxss 엑셀작업 시 캐시버퍼를 사용할 것인가?(default는 true)
	 */
	public void setUseSXSS(boolean useSxss) {
		this.useSxssMode = useSxss;
	}
	
	/**
	 * POI 사용시 적용(XSSF File방식)
	 * @param useXssfMode XLSX파일 생성시 Temp파일방식 사용여부(default는 false)
	 */
	public void setXlsxTempFolderMode(boolean useXssfMode) {
		this.useXssfMode = useXssfMode;
	}
	/**
	 * xlsx파일 생성시 Temp파일방식 사용여부
	 * @return Temp파일방식 사용여부
	 */
	public boolean getXlsxTempFolderMode() {
		
		return this.useXssfMode;
	}
	
	private HttpServletRequest req;			// 클라이언트 정보
	private HttpServletResponse res;		// 클라이언트 정보
	private String encoding = "UTF-8";		// 요청데이터에 대한 인코딩
	private String sheetData;				// 클라이언트 요청데이터
	private String fileName;				// 결과 파일명
	private String downCookie;				// 다운로드 토큰 쿠키값
	
	/**
	 * 요청데이터에 대한 인코딩정보 지정
	 * @param encoding 읽어들일 요청데이터의 인코딩정의
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	private String fileType = "xls";		// 결과 파일타입
	private Map<String, String> rowData = null;
	
	private List<IBSheetDataParser> sheets;	// 시트 파서 목록(멀티시트지원)
	
	private IBSheetHandlerInterface excel = null;	// 엑셀사용자 변수
	private CSVHandler csv = null;					// CSV사용자 변수
	private HMLHandler hml = null;					// HML사용자 변수
	private JsonHandler json = null;				// Json사용자 변수
	private XMLHandler xml = null;					// XML사용자 변수
	
	/**
	 * Sheet정보를 처리할 핸들러에 각각 추가시키는 작업
	 */
	protected void addSheet(IBSheetHandlerInterface handler) throws Exception {
		if (handler != null) {
			if (sheets != null) {
				for (IBSheetDataParser x : sheets) {
					handler.addSheet(x.getSheetData());
					x.close();
					x = null;
				}
			}
		}
	}
	
	/**
	 * Excel생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createExcel(String fileName) throws Exception {
		output = new FileOutputStream(new File(fileName));
		createExcel(output);
	}
	
	/**
	 * Excel생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createExcel() throws Exception {
		createExcel(res.getOutputStream());
	}

	/**
	 * Excel생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createExcel(OutputStream out) throws Exception {
		output = out;
		Class c = null;
		
		// POI is checked again here because usePoi may have been turned on by a setter after
		// checkPOI ran.
		if (usePoi) {
			try {
				// POI 호환성 체크
				c = Class.forName("org.apache.poi.xssf.streaming.SXSSFWorkbook");
			} catch (ClassNotFoundException e) {
				CommonUtil.log("POI Library not found!", logWrite);
				usePoi = false;
			} catch (java.lang.Error er) {
				CommonUtil.log("POI Version was not matched!", logWrite);
				usePoi = false;
			}
		}
		
		if (!usePoi) {
			if ("xls".equals(fileType)) {
				excel = new XLSHandler(output, useRowMode, useSimpleMode);
				excel.setLog(logWrite);
				excel.setParent(this);
			} else {
				excel = new XLSXHandler(output, rowBuffer, useRowMode, useTempFile, useSimpleMode);
				excel.setLog(logWrite);
				excel.setParent(this);
			}
		} else {
			// With streaming off, the buffer becomes -99, a marker passed to ExcelPOIHandler in
			// place of a row count.
			if (!useSxssMode) {
				rowBuffer = -99;
			}
			excel = new ExcelPOIHandler(fileType, output, rowBuffer, useRowMode, useSimpleMode, useXssfMode);
			excel.setLog(logWrite);
			excel.setParent(this);
		}
		
		/* 확장 Attribute 셋팅 */
		extendParamMap = sheets.get(0).getSheetData().getExtendParamMap();
		
		excel.addSheetParser(sheets);
		
		// 차트 생성을 위한 Chart 객체 생성
		String svg = extendParamMap.get("Svg");
		if(svg != null && !"".equals(svg)) {
			// Each chart ends with the URL-encoded closing svg tag; split removes it, so it is
			// appended back to every piece.
			String[] svgArr = svg.split("%3C%2Fsvg%3E");
			
			for(int i = 0; i < svgArr.length; i++) {
				excel.addChart(svgArr[i] + "%3C%2Fsvg%3E", extendParamMap);
			}
		}
	}

	/**
	 * HML 생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createHML(String fileName) throws Exception {
		createHML(new FileOutputStream(new File(fileName)));
	}
	
	/**
	 * HML 생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createHML() throws Exception {
		createHML(res.getOutputStream());
	}

	/**
	 * HML생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createHML(OutputStream out) throws Exception {
		output = out;
		hml = new HMLHandler(output);
		hml.setLog(logWrite);
		hml.setParent(this);
		hml.setLandscape(isLandscape);
		
		hml.addSheetParser(sheets);
	}
	
	/**
	 * CSV 생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createCSV(String fileName) throws Exception {
		createCSV(new FileOutputStream(new File(fileName)));
	}
	
	/**
	 * CSV 생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createCSV() throws Exception {
		createCSV(res.getOutputStream());
	}

	/**
	 * CSV 생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createCSV(OutputStream out) throws Exception {
		// CSV defaults to EUC-KR, not the request encoding; a sheet download encoding overrides
		// it.
		String _encoding = "EUC-KR";
		if (sheets.size() > 0) {
			// The empty test runs before the null test, which is still safe because
			// "".equals(null) returns false.
			if (!"".equals(sheets.get(0).getSheetData().getDownloadEncoding()) && sheets.get(0).getSheetData().getDownloadEncoding() != null) {
				_encoding = sheets.get(0).getSheetData().getDownloadEncoding();
			}
		}

		output = out;
		csv = new CSVHandler("csv", _encoding, output);
		csv.setLog(logWrite);
		csv.setParent(this);
		// ColDelim/RowDelim and setTextSpliter/setTextLine apply to CSV too; quoting stays on.
		if (textLine != null && !"".equals(textLine)) {
			csv.setFileLine(textLine);
		}
		if (textSpliter != null && !"".equals(textSpliter)) {
			csv.setFileSpliter(textSpliter);
		}
		csv.init();
		csv.addSheetParser(sheets);
	}
	
	/**
	 * TXT 생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createTXT(String fileName) throws Exception {
		createTXT(new FileOutputStream(new File(fileName)));
	}
	
	/**
	 * TXT 생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createTXT() throws Exception {
		createTXT(res.getOutputStream());
	}

	/**
	 * TXT 생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createTXT(OutputStream out) throws Exception {
		// Unlike CSV, TXT defaults to the request encoding.
		String _encoding = encoding;
		if (sheets.size() > 0) {
			if (!"".equals(sheets.get(0).getSheetData().getDownloadEncoding()) && sheets.get(0).getSheetData().getDownloadEncoding() != null) {
				_encoding = sheets.get(0).getSheetData().getDownloadEncoding();
			}
		}

		output = out;
		csv = new CSVHandler("txt", _encoding, output);
		csv.setLog(logWrite);
		csv.setParent(this);
		
		// Defaults are CRLF line ends and tab columns; escaping and quoting are turned off for
		// plain text.
		if (textLine != null && !"".equals(textLine)) {
			csv.setFileLine(textLine);
		} else {
			csv.setFileLine("\r\n");
		}
		csv.setFileEscapeNull();
		csv.setFileQuoteNull();
		
		if (textSpliter != null && !"".equals(textSpliter)) {
			csv.setFileSpliter(textSpliter);
		} else {
			csv.setFileSpliterTab();
		}
		// init runs after line and column settings so the handler starts with them.
		csv.init();
		
		csv.addSheetParser(sheets);
	}
	
	/**
	 * Getter Method
	 */
	public String getTextSpliter() {
		
		return this.textSpliter;
	}

	/**
	 * 컬럼구분자를 지정(CSV 또는 TXT형태일 경우만 처리)
	 * @param textSpliter 컬럼구분자를 강제로 셋팅한다
	 */
	public void setTextSpliter(String textSpliter) {
		this.textSpliter = textSpliter;
		if (csv != null) {
			csv.setFileSpliter(textSpliter);
		}
	}
	
	/**
	 * Getter Method
	 */
	public String getTextLine() {
		return this.textLine;
	}
	
	/**
	 * Terminator 지정(CSV 또는 TXT형태일 경우만 처리)
	 * @param textLine CSV또는 Text파일에 라인단위구분자를 지정처리
	 */
	public void setTextLine(String textLine) {
		this.textLine = textLine;
		if (csv != null) {
			csv.setFileLine(textLine);
		}
	}
	
	/**
	 * Json 생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createJson(String fileName) throws Exception {
		createJson(new FileOutputStream(new File(fileName)));
	}
	
	/**
	 * Json 생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createJson() throws Exception {
		createJson(res.getOutputStream());
	}

	/**
	 * Json 생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createJson(OutputStream out) throws Exception {
		output = out;
		json = new JsonHandler(encoding, output);
		json.setLog(logWrite);
		json.setParent(this);
		
		json.addSheetParser(sheets);
	}
	
	/**
	 * XML 생성
	 * @param fileName 결과를 저장할 File명
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createXML(String fileName) throws Exception {
		createXML(new FileOutputStream(new File(fileName)));
	}
	
	/**
	 * XML 생성
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createXML() throws Exception {
		createXML(res.getOutputStream());
	}

	/**
	 * XML 생성
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void createXML(OutputStream out) throws Exception {
		output = out;
		xml = new XMLHandler(encoding, output);
		xml.setLog(logWrite);
		xml.setParent(this);
		
		xml.addSheetParser(sheets);
	}
	
	/**
	 * 요청타입에 따른 Handler생성 확인 후 생성
	 */
	private void checkCreate(OutputStream out) throws Exception {
		// Only one handler is made per instance; a later call with the same type reuses the
		// existing handler.
		if (excel == null && ("xls".equals(fileType) || "xlsx".equals(fileType))) {
			createExcel(out);
		} else if (csv == null && "csv".equals(fileType)) {
			createCSV(out);
		} else if (csv == null && "txt".equals(fileType)) {
			createTXT(out);
		} else if (hml == null && "hml".equals(fileType)) {
			createHML(out);
		} else if (json == null && "json".equals(fileType)) {
			createJson(out);
		} else if (xml == null && "xml".equals(fileType)) {
			createXML(out);
		}
	}
	
	/**
	 * 파일정보를 별도의 Location 에 보관
	 * @param path 서버 내 특정경로의 위치
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void saveToFile(String path) throws Exception {
		if (path == null) return;
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += "/";
		}
		
		// fileName comes from the request data, so checkInside rejects names that resolve outside
		// path.
		String fName = path + fileName;
		if (zipFile) {
			fName += ".zip";
		}

		File target = checkInside(new File(path), new File(fName));
		FileOutputStream out = new FileOutputStream(target);
		this.downToStream(out);
	}
	
	/**
	 * 클라이언트 브라우저로 전송 시킨다
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void downToBrowser() throws Exception {
		setFileHeader();
		downToStream(res.getOutputStream());
	}
	
	/**
	 * 파일 다운로드용 응답 Header셋팅
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void setFileHeader() throws Exception
	{
		// reset clears headers and any buffered body, so it must run before any output is written.
		res.reset();
		
		String browserName = CommonUtil.getBrowser(req);
		String destFileName = null;
		
		if (zipFile) {
			destFileName = CommonUtil.getEncodedFilename(req, fileName + ".zip");
		} else {
			destFileName = CommonUtil.getEncodedFilename(req, fileName);
		}

		if ("Opera".equals(browserName)) {
			res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			res.setHeader("Content-Type", "application/octet-stream");
		}
		// The token cookie is set with the headers so the page can tell the download has begun; it
		// lasts one hour (60*60 s).
		res.setHeader("Content-Disposition", "attachment;filename=" + "\"" + destFileName + "\"" + ";" );
		res.setHeader("Content-Description", "JSP Generated Data");
		
		setDownFinish();
	}
	
	/**
	 * 요청타입별 클라이언트 스트림에 맞게끔 세팅
	 * @param out 결과를 출력할 출력 스트림
	 * @param downZipFile zip파일로 전송 시킬 것인지 판단
	 */
	private void downToStream(OutputStream out, boolean downZipFile) throws Exception {
		// When zipping, the same method is re-entered with downZipFile false so the inner call
		// writes the plain file and only the outer call wraps it; without the flag the recursion
		// would never end.
		if (zipFile && downZipFile) {
			setZipFolder();
			
			ZipFileHandler zip = new ZipFileHandler();
			
			if (tempDir != null && !"".equals(tempDir)) {
				/* 임시파일로 생성 후 압축 */
				File f = checkInside(new File(tempDir), new File(tempDir + fileName));
				CommonUtil.isNewFile(tempDir, fileName);
				FileOutputStream fs = new FileOutputStream(f);
				downToStream(fs, false);
				fs.flush();
				
				zip.addFile(fileName, f);
				
				fs.close();
				fs = null;
			} else {
		        // With no temp folder the whole file is built in memory before zipping, so memory
		        // use grows with the output size.
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        downToStream(baos, false);
		        baos.flush();
		        
				zip.addFile(fileName, baos.toByteArray());
				
				baos.close();
				baos = null;
			}
			
			zip.writeZipFile(out);
			zip = null;
			// removed only now: the inner write's close() must not take the file before it is zipped
			CommonUtil.deleteDir(tempDir);
		} else {
			checkCreate(out);
			finish();
		}
		
		// The stream is closed here even when the caller passed it in; flush and close errors are
		// only printed when logging is on, never rethrown.
		try {
			out.flush();
			out.close();				
		} catch (Exception ex) {
			if (logWrite) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * 대상 파일이 기준 디렉토리 하위에 위치하는지 확인
	 */
	private static File checkInside(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// Appending the separator stops a sibling such as "/tmp/out2" from passing as inside
		// "/tmp/out"; both paths are canonical, so ".." segments and links are resolved before the
		// prefix test.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + target.getName());
		}
		return target;
	}
	
	/**
	 * 클라이언트 요청타입에 맞게끔 스트림을 셋팅함
	 * @param out 결과를 출력할 출력 스트림
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void downToStream(OutputStream out) throws Exception {
		downToStream(out, true);
	}

	/**
	 * 호출되는 최종지점
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	private void finish() throws Exception {
		if (excel != null) {
			excel.finish();
		}
		if (csv != null) {
			csv.finish();
		}
		if (hml != null) {
			hml.finish();
		}
		if (json != null) {
			json.finish();
		}
		if (xml != null) {
			xml.finish();
		}
		
		close();
	}
	
	private boolean isFin = false;
	/**
	 * 변수 및 자원 해제
	 * @throws Exception 작업 도중 에러 발생 시 발행
	 */
	public void close() throws Exception {
		// isFin makes close run once; a second call after finish returns at once.
		if (isFin) return;
		
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
		
		endTime = System.currentTimeMillis();
		String elapsedLog = "##  다운로드 총 소요시간 : " + ((endTime - startTime) / 1000F) + "초";
		CommonUtil.log(elapsedLog, logWrite);
		
		if (excel != null) {
			excel.close();
			excel = null;
		}
		sheetData = null;
		
		if (csv != null) {
			csv.close();
			csv = null;
		}
		if (hml != null) {
			hml.close();
			hml = null;
		}
		if (json != null) {
			json.close();
			json = null;
		}
		if (xml != null) {
			xml.close();
			xml = null;
		}
		
		if (rowData != null) {
			rowData.clear();
			rowData = null;
		}
		
		if(sheets != null) {
			for (IBSheetDataParser x : sheets) {
				x.close();
				x = null;
			}
			
			sheets.clear();
			sheets = null;
		}
		
		isFin = true;
		
		CommonUtil.log("Down2Excel End...", logWrite);
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
	}
	
	public void setDownFinish() { 
		Cookie cookie = new Cookie("fileDownloadToken", downCookie); 
		cookie.setPath("/"); 
		cookie.setMaxAge(60*60); 
		res.addCookie(cookie); 
	} 
	
	/**
	 * 요청타입에 따른 Handler생성 확인 후 생성
	 */
	private void checkCreate() throws Exception {
		if (excel == null && ("xls".equals(fileType) || "xlsx".equals(fileType))) {
			createExcel();
		} else if (csv == null && "csv".equals(fileType)) {
			createCSV();
		} else if (csv == null && "txt".equals(fileType)) {
			createTXT();
		} else if (json == null && "json".equals(fileType)) {
			createJson();
		} else if (xml == null && "xml".equals(fileType)) {
			createXML();
		} else if (hml == null && "hml".equals(fileType)) {
			throw new Exception("HML type does not support add line");
		}
	}
	
	/**
	 * Line 단위의 Data를 추가(Kv가 지원됨)
	 * @param line Map형태의 키데이터
	 */
	public void appendDataMap(Map<String, Object> line) throws Exception {
		// The no-index forms append to the last sheet; with no sheets, index -1 throws.
		appendDataMap(sheets.size() - 1, line);
	}
	
	/**
	 * Line 단위의 Data를 추가(순서에 해당되는 데이터만 처리)
	 * @param line List형태의 데이터
	 */
	public void appendDataList(List<Object> line) throws Exception {
		appendDataList(sheets.size() - 1, line);
	}

	/**
	 * Line 단위의 Data를 추가(순서에 해당되는 데이터만 처리)
	 * @param line Object [] 형태의 데이터
	 */
	public void appendDataArr(Object[] line) throws Exception {
		appendDataArr(sheets.size() - 1, line);
	}

	/**
	 * Line 단위의 Data를 추가(Kv가 지원됨)
	 * @param snum sheet페이지번호
	 * @param line Map형태의 키데이터
	 */
	public void appendDataMap(int snum, Map<String, Object> line) throws Exception {
		IBSheetDataParser p = sheets.get(snum);
		
		Map<String, String> nLine = new HashMap<String, String>();
		
		for (String k : line.keySet())
		{
			if (line.get(k) == null) {
				nLine.put(k, "");
			}
			else {
				// Carriage returns are removed so a value cannot break a row; null values become
				// "".
				nLine.put(k, String.valueOf(line.get(k)).replaceAll("\r", ""));
			}
		}
		// The caller's map is cleared after copying, so it cannot be reused.
		line.clear();
		line = null;
		
		p.getSheetData().appendCellDataMap(nLine);
	}
	
	/**
	 * Line 단위의 Data를 추가(순서에 해당되는 데이터만 처리)
	 * @param snum sheet페이지번호
	 * @param line List형태의 데이터
	 */
	public void appendDataList(int snum, List<Object> line) throws Exception {
		IBSheetDataParser p = sheets.get(snum);
		List<String> nLine = new ArrayList<String>();
		
		for (Object k : line)
		{
			if (k == null) {
				nLine.add("");
			}
			else {
				// Unlike the map and array forms, list values keep their carriage returns.
				nLine.add(String.valueOf(k));
			}
		}
		
		line.clear();
		line = null;
		
		p.getSheetData().appendCellDataList(nLine);
	}

	/**
	 * Line 단위의 Data를 추가(순서에 해당되는 데이터만 처리)
	 * @param snum sheet페이지번호
	 * @param line Object [] 형태의 데이터
	 */
	public void appendDataArr(int snum, Object[] line) throws Exception {
		IBSheetDataParser p = sheets.get(snum);
		String[] nLine = new String[line.length];
		
		for (int i = 0; i < line.length; i++)
		{
			if (line[i] == null) {
				nLine[i] = "";
			} else {
				nLine[i] = String.valueOf(line[i]).replaceAll("\r", "");
			}
		}
		
		line = null;
		
		p.getSheetData().appendCellDataArr(nLine);
	}
	
	/**
	 * Multi Line 단위의 Data를 추가(Map, List, 배열 모드 지원)
	 * @param line List에 담긴 데이터 묶음
	 */
	public void appendMultiData(List<Object> line) throws Exception {
		// The row kind is judged from the first element only; a mixed list fails on cast. Arrays
		// must be String[], not any object array.
		if (line.size() > 0) {
			Object first = line.get(0);
			if (first instanceof List) {
				for (Object l : line) {
					appendDataList((List)l);
				}
			} else if (first instanceof Map) {
				for (Object l : line) {
					appendDataMap((Map)l);
				}
			} else if (first.getClass().isArray()) {
				for (Object l : line) {
					appendDataArr((String [])l);
				}
			} else {
				throw new Exception("List format invalidate.");
			}
		}
	}
	
	/**
	 * Multi Line 단위의 Data를 추가(Map, List, 배열 모드 지원)
	 * @param snum sheet페이지번호
	 * @param line List에 담긴 데이터 묶음
	 */
	public void appendMultiData(int snum, List<Object> line) throws Exception {
		if (line.size() > 0) {
			Object first = line.get(0);
			if (first instanceof List) {
				for (Object l : line) {
					appendDataList(snum, (List)l);
				}
			} else if (first instanceof Map) {
				for (Object l : line) {
					appendDataMap(snum, (Map)l);
				}
			} else if (first.getClass().isArray()) {
				for (Object l : line) {
					appendDataArr(snum, (String [])l);
				}
			} else {
				throw new Exception("List format invalidate.");
			}
		}
	}
		
	/**
	 * Request에서 추출
	 */
	private void getRequestData() throws IOException {
		sheetData = CommonUtil.getRequestData(req, this.encoding, rowData, "Data");
		
		if (rowData != null) {
			rowData.clear();
			rowData = null;
		}
		
		return;
	}
	
	/**
	 * 일반설정Mode 처리
	 */
	private boolean setMode(boolean o, String param) {
		// Accepts true/false in any case or 1/0; other values keep the current setting.
		boolean mode = o;
		String ss = sheets.get(0).getSheetData().getExtendParam(param);
		
		if (ss != null && !"".equals(ss)) {
			if ("true".equalsIgnoreCase(ss)) {
				mode = true;
			} else if ("false".equalsIgnoreCase(ss)) {
				mode = false;
			} else if ("1".equals(ss)) {
				mode = true;
			} else if ("0".equals(ss)) {
				mode = false;
			}
		}
		
		return mode;
	}
	
	/**
	 * 일반설정Mode 처리
	 */
	private String setModeString(String o, String param) {
		String ss = sheets.get(0).getSheetData().getExtendParam(param);
		
		if (ss != null && !"".equals(ss)) {
			return ss;
		} else {
			return o;
		}
	}
	
	/**
	 * 일반설정Mode 처리
	 */
	private int setModeInt(int o, String param) {
		String ss = sheets.get(0).getSheetData().getExtendParam(param);
		
		if (ss != null && !"".equals(ss)) {
			try {
				// A value that is not an integer keeps the old buffer size.
				int x = Integer.parseInt(ss);
				return x;
			} catch (Exception ex) {
				if (logWrite) {
					ex.printStackTrace();
				}
				return o;
			}
		} else {
			return o;
		}
	}
	
	/**
	 * 서버에서 User정의 속성 값을 얻기 위함.
	 * @param key A key with which to retrieve the value.
	 */
	public String getExtendParam(String key) {
		
		if (sheets.size() > 0) {
			return sheets.get(0).getSheetData().getExtendParam(key);
		} else {
			return "";
		}
	}
	
	// Zip File용 Temp Folder명 생성
	private void setZipFolder() {
		tempDir = CommonUtil.getTempDir(CommonUtil.getTempDir() + UUID.randomUUID().toString());
	}
	
	public String getFileName() {
		
		if (sheets.size() > 0) {
			return sheets.get(0).getSheetData().getFileName();
		} else {
			return "";
		}
	}
	
	public String getWorkbookPassword() {
		
		if (sheets.size() > 0) {
			return sheets.get(0).getSheetData().getWorkbookPassword();
		} else {
			return "";
		}
	}
	
	private String treeChar = "…";
	
	public void setTreeChar(String treeChar) {
		// The default "…" is ignored, so passing it never resets a previous custom char.
		if (!"…".equals(treeChar)) {
			this.treeChar = treeChar;
			
			if (sheets != null) {
				for (IBSheetDataParser p : this.sheets) {
					p.getSheetData().setTreeChar(treeChar);
				}
			}
		}
	}
	
	public String getTreeChar() {
		return this.treeChar;
	}

	private String tempRoot;
	public void setTempRoot(String tempRoot) {
		this.tempRoot = tempRoot;
		
		if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setTempRoot(tempRoot);
			}
		}
	}
	
	public String getTempRoot() {
		return tempRoot;
	}
	
    public void setHeaderFontColor(String color) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setHeaderFontColor(color);
			}
    	}
    }

    public void setHeaderBackColor(String color) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setHeaderBackColor(color);
			}
    	}
    }


    public void setHeaderFontBold(boolean isBold) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setHeaderFontBold(isBold);
			}
    	}
    }

    public void setHeaderFontName(String fontName) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setHeaderFontName(fontName);
			}
    	}
    }

    public void setHeaderFontSize(int fontSize) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setHeaderFontSize(fontSize);
			}
    	}
    }
    
    public void setFontName(String fontName) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setDefaultFontName(fontName);
				p.getSheetData().setHeaderFontName(fontName);
			}
    	}
    }

    public void setFontSize(int fontSize) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setDefaultFontSize(fontSize);
				p.getSheetData().setHeaderFontSize(fontSize);
			}
    	}
    }
    
	public void setWordWrap(boolean isWordWrap) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setWordWrap(isWordWrap);
			}
    	}
    }

	public void setNumberExMode(boolean numberExMode) {
    	if (sheets != null) {
			for (IBSheetDataParser p : this.sheets) {
				p.getSheetData().setNumberExMode(numberExMode ? "1" : "0");
			}
    	}
    }

	private String startTag1 = "<";
	private String startTag2 = ">";
	private String closingTag1 = "</";
	private String closingTag2 = ">";
	public void setMarkupTagDelimiter(String startTag1, String startTag2, String closingTag1, String closingTag2) {
		this.startTag1 = startTag1;
		this.startTag2 = startTag2;
		this.closingTag1 = closingTag1;
		this.closingTag2 = closingTag2;
	}
	
	/**
	 * Sheets are separated by control char 3 and titles by 2; mode other than 0 doubles each
	 * around "_".
	 */
	private String delimSheet = Config.DELIM_SHEET;
	private String delimTitle = Config.DELIM_TITLE;
	public void setDelimMode(int mode) {
		if (mode == 0) {
			delimSheet = Config.DELIM_SHEET;
			delimTitle = Config.DELIM_TITLE;
		} else {
			delimSheet = Config.DELIM_SHEET + "_" + Config.DELIM_SHEET;
			delimTitle = Config.DELIM_TITLE + "_" + Config.DELIM_TITLE;
		}
	}
	
	private boolean isLandscape = true;
	/**
	 * Landscape setup.
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}
	
	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
		
		if (excel != null) {
			excel.setLog(logWrite);
		} else if (csv != null) {
			csv.setLog(logWrite);
		} else if (hml != null) {
			hml.setLog(logWrite);
		} else if (json != null) {
			json.setLog(logWrite);
		} else if (xml != null) {
			xml.setLog(logWrite);
		}
	}
	
	/**
	 * 결과 파일타입을 강제로 지정
	 */
	public void setFileType(String fileType) {
		
		setFileType(fileType, false);
	}
	
	/**
	 * 결과 파일타입을 강제로 지정
	 * @param ignoreFileExtention 파일명에 이미 있는 확장자를 제거할 것인가?
	 */
	public void setFileType(String fileType, boolean ignoreFileExtention) {
		
		if (ignoreFileExtention) {
			// A substring test, so an extension such as "x" or "ls" also matches and is stripped;
			// a name with no dot has its whole text tested against the list.
			String extKind = "xls xlsx cell csv json xml hml txt";
			String ext = this.fileName.substring(this.fileName.lastIndexOf(".")+1);
			if (extKind.indexOf(ext) > -1) {
				this.fileName = this.fileName.substring(0, this.fileName.lastIndexOf("."));
			}
		}
		
		// .xls, .xlsx, .csv, .json, .xml, .hml, .txt
		if("xls".equalsIgnoreCase(fileType)) {
			this.fileType = "xls";
			if (!fileName.toLowerCase().endsWith(".xls")) {
				fileName +=".xls";
			}
		} else if("xlsx".equalsIgnoreCase(fileType)) {
			this.fileType = "xlsx";
			if (!fileName.toLowerCase().endsWith(".xlsx")) {
				fileName +=".xlsx";
			}
		} else if("cell".equalsIgnoreCase(fileType)) {
			// "cell" writes xlsx content but keeps the .cell extension.
			this.fileType = "xlsx";
			if (!fileName.toLowerCase().endsWith(".cell")) {
				fileName +=".cell";
			}
		} else if("excel".equalsIgnoreCase(fileType)) {
			if (fileName.toLowerCase().endsWith(".xls")) {
				this.fileType = "xls";
			} else if (fileName.toLowerCase().endsWith(".xlsx")) {
				this.fileType = "xlsx";
			} else if (fileName.toLowerCase().endsWith(".cell")) {
				this.fileType = "xlsx";
			} else {
				this.fileType = "xls";
				fileName += ".xls";
			}
		} else if("csv".equalsIgnoreCase(fileType)) {
			this.fileType = "csv";
			if (!fileName.toLowerCase().endsWith(".csv")) {
				fileName +=".csv";
			}
		} else if("json".equalsIgnoreCase(fileType)) {
			this.fileType = "json";
			if (!fileName.toLowerCase().endsWith(".json")) {
				fileName +=".json";
			}
		} else if("xml".equalsIgnoreCase(fileType)) {
			this.fileType = "xml";
			if (!fileName.toLowerCase().endsWith(".xml")) {
				fileName +=".xml";
			}
		} else if("hml".equalsIgnoreCase(fileType)) {
			this.fileType = "hml";
			if (!fileName.toLowerCase().endsWith(".hml")) {
				fileName +=".hml";
			}
		} else if("txt".equalsIgnoreCase(fileType)) {
			// txt does not append an extension.
			this.fileType = "txt";
		} else {
			this.fileType = "xls";
			if (!fileName.toLowerCase().endsWith(".xls")) {
				fileName +=".xls";
			}
		}
		
		CommonUtil.log(" 강제 타입설정 fileType=" + this.fileType, logWrite);
		
		if ("xls".equals(this.fileType) || "xlsx".equals(this.fileType)) {
			checkPOI();
		}
	}
	
	/**
	 * 그룹처리 방식 설정 [true, false]
	 */
	public void setUseGroupTree(boolean useGroupTree) {
		
		this.useGroupTree = useGroupTree;
	}
	
	public boolean getUseGroupTree() {
		
		return this.useGroupTree;
	}
	
	public void setImageProcessType(int typ) {
		// Values outside 0 to 3 become 0.
		if (typ < 0 || typ > 3) typ = 0;
		imageProcessType = typ;
	}
	
	public int getImageProcessType() {
		
		return imageProcessType;
	}
	
	public void setPrintSetup(ExcelPrintSetup printSetup) {
		
		this.printSetup = printSetup;
	}
	
	public ExcelPrintSetup getPrintSetup() {
		
		return this.printSetup;
	}
}
