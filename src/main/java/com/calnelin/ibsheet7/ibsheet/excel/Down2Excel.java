package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.ibsheet.hwpml.SVGHelper;
import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTPicture;

/**
 * <p>엑셀 다운로드</p>
 *
 */

public final class Down2Excel extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	private HttpServletRequest request_ = null;
	private HttpServletResponse response_ = null;
	private String webRoot_ = "";
	private String webServerDomain_ = "";
	private String tempRoot_ = "";
	private String pageEncoding_ = "EUC-KR";
	
	private String treeChar_ = "…"; /* Tree데이터의 TTDetailSum에 있는 Char값으로 대체한다. */	  

	private short defaultFontSize_ = 11;
	private String defaultFontName_ = "";
	private short globalFontSize_ = 0;
	private String globalFontName_ = "";
	private Boolean globalWordWrap_ = null;
	private String globalHeaderFontColor_ = "";
	private String globalHeaderBgColor_ = "";
	private boolean globalHeaderFontBold_ = false;
	private String downloadTokenValue = "";
	private String downloadExcelFileName_ = ""; //파일다운 시 곹통으로 사용할 파일명
	private String excelFormat_ = "";
	private List<String> sheetNames = new ArrayList<String>();
	private int sheetindex_ = 2;
	private int newSheetNo_ = 0;
	private int maxRowLimit_ = 1000000;

	private String[] sheetData_;
	private boolean allowDownRemoteimg_ = false;
	private boolean isDirect_ = false;
	private Common common = new Common();
	private	HashMap<String, Integer> imageList_ = new HashMap<String, Integer>();
	private HashMap<String, String> extendParamMap_ = null; //getExtendParam(key) 결과 보관
	private int imageProcessType = -1;
	private boolean isXlsxMulti = false;
	private int  bufferSize = 100;
	public void setBufferSize(int x) {
		if(x < 100) {
			bufferSize =100;
		}else if(x > 5000) {
			bufferSize = 5000;
		}else {
			bufferSize = x;			
		}
	}
	public int getBufferSize() {
		return bufferSize;
	}


	private String delimSheet = "\u0003";
	/**
	 * <p>엑셀파일의 시트가 분리되는 국가별 특수문자를 지정한다.</p>
	 * @param delimSheet
	 * @example 
	 * <PRE>
	 * 아래의 특수문자 중에서 선택하여 지정하면 된다.
	 * 	아시아(U+3000),
	 * 	라틴어 지역(U+0009),
	 * 	히브리어(U+0600 ~ U+06ff),
	 * 	그리스 키릴(U+0400 ~ U+04ff),
	 * 	태국(U+0E00 ~ U+0E7F),
	 * 	한국(U+0003)
	 * </PRE>*/
	public void setDelimSheet(String delimSheet) {
		this.delimSheet = delimSheet;
	}
	
	private String delimTitle = "\u0002";

	/**
	 * <p>Multi헤더의 구분자를 지정한다.</p>
	 * @param delimTitle
	 * @example 
	 * <PRE>
	 * 아래의 특수문자 중에서 선택하여 지정하면 된다.
	 * 	아시아(U+3000),
	 * 	라틴어 지역(U+0009),
	 * 	히브리어(U+0600 ~ U+06ff),
	 * 	그리스 키릴(U+0400 ~ U+04ff),
	 * 	태국(U+0E00 ~ U+0E7F),
	 * 	한국(U+0002)
	 * </PRE>*/
	public void setDelimTitle(String delimTitle) {
		this.delimTitle = delimTitle;
	}	


	private String delimSheetAlter = "\u0003_\u0003";
	private String delimTitleAlter = "\u0002_\u0002";	
	/**
	 * <p>Excel 다운로드 시 사용하는 구분자 셋팅(ex:setDelimMode(1);)</p>
	 * @param delimSheet 
	 * <pre>
	 * 0 이면 원래 구분자인 U+0002, U+0003를 사용합니다. (Default)
	 * 1 이면 구분자 U+0002_U+0002 , U+0003_U+0003를 사용합니다.
	 * 1이후 이 설정은 서블릿 소스 내 구분자를 변경하지 않는 이상 변경하지마세요.</pre>
	 */
	public void setDelimMode(int delimSheet) {
		if (delimSheet == 0) {
			setDelimSheet("\u0003");
			setDelimTitle("\u0002");
		} else if (delimSheet == 1) {
			setDelimSheet(delimSheetAlter);
			setDelimTitle(delimTitleAlter);
		}
	}
	Common.DownSheetInfo sheetInfo = common.new DownSheetInfo();
	private Workbook workbook = null;

	/**
	 * <p>건별처리 콜백 이벤트핸들러</p>
	 */
	private DirectDown2ExcelCallbackInterface callbackEvent;

	private String uid = java.util.UUID.randomUUID().toString().replace("-", "");
	/**
	 * <p>Down2Excel 객체의 UID를 반환합니다.</p>
	 * 
	 * @return String uid*/
	public String getUID() {
		return uid;
	}

	private long initTime = new java.util.Date().getTime();

	/**
	 * <p>Down2Excel 객체의 생성 후 가동시간(밀리세컨드)를 반환합니다.</p>
	 * 
	 * @return long milliseconds uptime */
	public long getUpTime() {
		return new java.util.Date().getTime() - initTime;
	}


	/**
	 * <p>SXSSFWorkbook 사용 여부를 선언하며 Down2Excel을 생성합니다.</p>
	 * 65536 행 초과시 대용량처리를 위한 기능입니다. 이 기능은 xlsx 파일로 생성시에만 사용 가능합니다.
	 * 
	 * @param isXlsxMulti SXSSFWorkbook 사용여부 선언
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel(true);
	 * downloadUtil.setService(request, response);
	 * 
	 * // 서버 관련 환경설정
	 * 
	 * downloadUtil.setData(downloadUtil.getData());
	 * Workbook wb = downloadUtil.makeExcel();
	 * FileOutputStream fileOut = new FileOutputStream("entityDemo.xlsx");
	 * wb.write(fileOut);
	 * fileOut.close();				
	 * </PRE>
	 * 
	 * @see {@link #Down2Excel()}
	 * @see {@link #setService(HttpServletRequest, HttpServletResponse)} 
	 * @see {@link #makeExcel()}
	 */
	public Down2Excel(boolean isXlsxMulti) {
		super();
		this.isXlsxMulti = isXlsxMulti;
	}
	
	/**
	 * <p>Down2Excel를 생성합니다.</p>
	 * 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * 
	 * // 서버 관련 환경설정
	 * 
	 * downloadUtil.setData(downloadUtil.getData());
	 * Workbook wb = downloadUtil.makeExcel();
	 * FileOutputStream fileOut = new FileOutputStream("entityDemo.xlsx");
	 * wb.write(fileOut);
	 * fileOut.close();				
	 * </PRE>
	 * 
	 * @see {@link #Down2Excel(boolean)}
	 * @see {@link #setService(HttpServletRequest, HttpServletResponse)} 
	 * @see {@link #makeExcel()}
	 */	
	public Down2Excel(){
		super();
	}
	
	/**
	 * <p>해당 컨트롤러(Controller)의 요청(Request)와 응답(Response) 객체를 적용합니다.</p> 
	 * 파일 다운로드시 필요한 기본 환경변수를 설정합니다. makeExcel() 및 setDownFinish() 메소드를 사용시 필수입니다.
	 * 
	 * @param request Request 서블릿 객체 
	 * @param response Response 서블릿 객체
	 * @example 
	 * <PRE>Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * 
	 * // 서버 관련 환경설정
	 * 
	 * downloadUtil.setData(downloadUtil.getData());
	 * Workbook wb = downloadUtil.makeExcel();
	 * FileOutputStream fileOut = new FileOutputStream("entityDemo.xlsx");
	 * wb.write(fileOut);
	 * fileOut.close();				
	 * </PRE>			
	 * @see {@link #Down2Excel()}
	 * @see {@link #Down2Excel(boolean)}
	 * @see {@link #makeExcel()}
	 */
	public void setService(HttpServletRequest request, HttpServletResponse response) {
		this.request_ = request;
		this.response_ = response;
	}

	/**
	 * <p>페이지의 Character Set를 설정합니다.</p>
	 * 문서(Excel)의 한글이 깨지는 경우에는 그 문서(Excel)의 인코딩 형태에 맞게 페이지의 PageEncoding 변수와 속성을 변경하면 된다.
	 * 
	 * <code><%@ page language="java" contentType="text/html; charset=EUC-KR" pageEncoding="EUC-KR"%></code>
	 * @param pageEncoding jsp에서 선언한 대로 적용 
	 */
	public void setPageEncoding(String pageEncoding) {
		if ("".equals(pageEncoding) == false) {
			this.pageEncoding_ = pageEncoding.toUpperCase();
		}
	}

	/**
	 * <p>현재 실행 중인 프로젝트의 절대경로를 설정합니다.</p>
	 * 
	 * @param path setService를 통해 설정한 Request 객체의 getRealPath 경로 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * downloadUtil.setWebRoot(request.getRealPath("/"));
	 * 
	 * </PRE>			
	 */	
	public void setWebRoot(String path) {
		this.webRoot_ = path;
	}

	/**
	 * <p>웹 서버의 도메인을 설정합니다.</p>
	 * 설정하지 않으면 요청의 scheme, 서버명, 포트로 구성합니다.
	 * 
	 * @param domain IBSheet의 서버설정(ServerURL) 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * downloadUtil.setWebRoot(request.getRealPath("/"));
	 * downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 
	 * </PRE>			
	 */
	public void setWebServerDomain(String domain) {
		this.webServerDomain_ = domain;
	}

	/**
	 * <p>임시파일 저장소의 위치를 지정합니다.</p>
	 * 
	 * @param path 생성된 임시파일 저장소의 위치 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * downloadUtil.setWebRoot(request.getRealPath("/"));
	 * downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * downloadUtil.setTempRoot("C:\\Temp");
	 * 
	 * </PRE>			
	 */	
	public void setTempRoot(String path) {
		this.tempRoot_ = path;
	}

	/**
	 * <p>TreeIcon을 사용 후 엑셀에서 표현할 기호를 지정합니다.</p>
	 * 
	 * @param treeChar 다운로드할 엑셀시트를 열었을 때 해당 시트에서 사용할 트리 문자 
	 */
	public void setTreeChar(String treeChar) {
		this.treeChar_ = treeChar;
	}

	/**
	 * <p>다운로드 엑셀의 폰트 스타일을 지정합니다.</p>
	 * 
	 * @param fontName JSP에서 지정된 폰트 스타일 
	 */	
	public void setDefaultFontName(String fontName) {
		this.defaultFontName_ = fontName;
	}

	/**
	 * <p>다운로드 엑셀의 폰트 사이즈를 지정합니다.(지정하지 않을 경우 기본값 11로 설정)</p>
	 * 
	 * @param fontSize JSP에서 지정된 폰트 사이즈 
	 */	
	public void setDefaultFontSize(short fontSize) {
		this.defaultFontSize_ = fontSize;
	}
	
	/**
	 * <p>파일명을 반환합니다.</p>
	 * 
	 * @return 파일이름 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * downloadUtil.setWebRoot(request.getRealPath("/"));
	 * downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 
	 * downloadUtil.setData(downloadUtil.getData());
	 * Workbook wb = downloadUtil.makeExcel();
	 * FileOutputStream fileOut = new FileOutputStream("entityDemo.xlsx");
	 * wb.write(fileOut);
	 * fileOut.close();
	 * 
	 * downloadUtil.setDownFinish();
	 * String attName = downloadUtil.getDownloadFileName();
	 * response.setContentType("application/octet-stream");
	 *     response.setHeader("Content-Disposition","attachment; filename=\"" + attName + "\"");
	 *     FileInputStream in = new FileInputStream("entityDemo.xlsx");
	 *     OutputStream out = response.getOutputStream();
	 *         
	 *     byte[] buffer = new byte[4096];
	 *     int len;
	 *     while ((len = in.read(buffer)) > 0) {
	 *         out.write(buffer, 0, len);
	 *     }
	 *     in.close();
	 *     out.close();	
	 * 
	 * </PRE>			 
	 */
	public String getDownloadFileName() {
		return this.downloadExcelFileName_;
	}

	/**
	 * <p>원격에 위치한 이미지를 사용할지의 설정값입니다.</p>
	 * 
	 * @param bAllow 설정값 (default:false) 
	 */
	public void setAllowDownloadRemoteImg(boolean bAllow) {
		this.allowDownRemoteimg_ = bAllow;
	}

	/**
	 * <p>다운로드 오류 디버깅을 위해 사용합니다.</p>
	 * 
	 * @param mode 디버그 모드 사용 여부
	 */
	public void setDebug(boolean mode) {
		common.SetDebug(mode);
	}

	/**
	 * <p>요청페이지에서 데이터를 받아옵니다.</p>
	 * 
	 */
	public String getData() throws Exception{
		if(request_ == null)return "";

		String result = common.getData(request_, pageEncoding_, "Data");

		return result;
	}


	/**
	 * <p>요청페이지에서 데이터를 받아옵니다. (개별 시트에 대한 데이터)</p>
	 * 
	 * @param Key 요청페이지의 Key
	 * @throws Exception
	 */
	public String getData(String Key) throws Exception{
		if(request_ == null)return "";
		String data = common.getData(request_, pageEncoding_, Key);
		return data;
	}

	/**
	 * <p>IBSheet에서 요청되어 온 데이터를 시트 단위로 분리해 배열에 담습니다.</p>
	 * 
	 * @param data IBSheet의 DownLoadEx : "sheetdata", 'data'에 해당
	 * @throws Exception
	 */
	public void setData(String data) throws Exception {
		
		sheetData_ = data.split(delimSheet);
		this.parseIBSheetInfo(0);
	}

	/**
	 * <p>데이터의 다운로드/서식 처리 방식을 설정합니다.</p>
	 * 
	 * @param mode SetDirect(true) 이면 건별 처리됩니다.<br>
	 *            SetDirect(false) 이면 전체 처리됩니다. (기본값) 
	 */
	public void SetDirect(boolean mode) {
		this.isDirect_ = mode;
	}


	/**
	 * <p>ServletOutputStream(웹 페이지명)을 리턴하는 메서드</p>
	 * @throws Exception 
	 */
	public ServletOutputStream getOutputStream() throws Exception {
		return response_.getOutputStream();
	}

	/**
	 * <p>폰트의 글씨체를 설정합니다.</p>
	 * 
	 * @param fontName 엑셀에 설정되는 폰트명 
	 */	
	public void setFontName(String fontName) {
		this.globalFontName_ = fontName;
	}

	/**
	 * <p>폰트의 크기를 설정합니다.</p>
	 * 
	 * @param fontSize 엑셀에 설정되는 폰트크기 
	 */	
	public void setFontSize(short fontSize) {
		this.globalFontSize_ = fontSize;
	}
	
	/**
	 * <p>줄바꿈 사용 여부를 설정합니다.</p>
	 * 
	 * @param isWrap 엑셀에서 글자의 줄바꿈 사용 여부 
	 */

	public void setWordWrap(boolean isWrap) {
		this.globalWordWrap_ = isWrap;
	}

	/**
	 * <p>헤더 글자의 색상을 설정합니다.</p>
	 * 
	 * @param fontColor 헤더 글자 색(16진수)
	 * @example 
	 * <PRE> 
	 * setHeaderFontColor("#ff0000") 또는 
	 * setHeaderFontColor("ff0000")
	 * </PRE>
	 */
	public void setHeaderFontColor(String fontColor) {
		this.globalHeaderFontColor_ = fontColor.replace("#", "");
	}


	/**
	 * <p>헤더 배경색을 설정합니다.</p>
	 * 
	 * @param bgColor 헤더 배경색(16진수)
	 * @example 
	 * <PRE>
	 * setHeaderBackColor("#ff0000") 또는 
	 * setHeaderBackColor("ff0000")
	 * </PRE>
	 */	
	public void setHeaderBackColor(String bgColor) {
		this.globalHeaderBgColor_ = bgColor.replace("#", "");
	}

	/**
	 * <p>헤더 글자를 굵게 설정합니다.</p>
	 * 
	 */
	public void setHeaderFontBold(boolean bHeaderFontBold_) {
		this.globalHeaderFontBold_ = bHeaderFontBold_;
	}

	/**
	 * <p>이미지 처리 타입을 선언합니다.</p>
	 * IBSheet에서 이미지 처리 방식이 '웹 페이지' 이면(ImageLoadMode:0 or 1) 제대로 다운로드 하기 위해 반드시 이 부분을 수행해 주어야 합니다.
	 * (이미지 처리 방식이 '자바 API'이면(ImageLoadMode:2)에는 이미지가 정상 표연됩니다.)
	 * 
	 * @param typ 0. 태그분석+문서파일분석, 1. 태그분석 only, 2. 문서파일 분석 only (범위를 벗어나면 0)
	 */
	public void setImageProcessType(int typ) {
		if (typ < 0 || typ > 2) {
			typ = 0;
		}
		this.imageProcessType = typ;
	}

	/**
	 * <p>다운로드 완료 후 임시파일을 삭제합니다.</p>
	 *        
	 * @param deleteTempFile true면 임시파일을 삭제합니다. 
	 */
	public void setDeleteTempFile(boolean deleteTempFile) {
		this.deleteTempFile = deleteTempFile;
	}

	/**
	 * <p>IBSheet의 엑셀다운로드 옵션 선언 메소드에서 "extendParam" 멤버의 원문을 리턴합니다.</p>
	 * @return extendParam 멤버의 값 
	 * @see {@link #getExtendParam(String)}
	 */
	public String getExtendParam() throws Exception {
		return sheetInfo.extendParam;
	}

	/**
	 * <p>IBSheet의 엑셀다운로드 옵션 선언 메소드에서 "extendParam" 멤버의 원문을 '&amp;' 로 분리한 후 요청된 Key로 값를 분리하여 반환합니다.</p>
	 * @param key getExtendParam()의 원문 
	 * @see {@link #getExtendParam()}
	 */
	public String getExtendParam(String key) throws Exception {
		if (extendParamMap_ == null) {
			extendParamMap_ = new HashMap<String, String>();
			if ("".equals(sheetInfo.extendParam) == false) {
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


	/**
	 * <p>IBSheet의 엑셀다운로드 옵션 선언 메소드에서 "WorkbookPassword" 멤버의 값을 반환합니다.</p>
	 * @return WorkbookPassword 멤버의 값 
	 * @see {@link #getExtendParam()}
	 */
	public String getWorkbookPassword() {
		return sheetInfo.workbookPassword;
	}
	public void parseIBSheetInfo(int idxDownSheetInfo) throws Exception {

		//다운로드할 정보 구간과 데이터구간 분리
		int delimPos = sheetData_[idxDownSheetInfo].indexOf("\u0005");

		if (delimPos < 0) {
			System.out.println("download Excel data is not valid.");
			throw new Exception();
		}

		String header = sheetData_[idxDownSheetInfo].substring(0, delimPos);
		sheetInfo = common.new DownSheetInfo();
		try {
			common.setGlobalDownSheetInfo(sheetInfo, header);
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * <p>건별처리 콜백메소드 이벤트 함수입니다. 1페이지부터 pageCallback이 호출됩니다.</p>
	 * @param event 건별처리 콜백 구현체
	 */
	public void EventRegistration(DirectDown2ExcelCallbackInterface event) {
		this.callbackEvent = event;
	}

	/**
	 * <p>엑셀 워크북 객체를 반환하는 매소드 입니다.</p>
	 * @return 엑셀 워크북 객체
	 */
	public Workbook makeExcel() throws Exception {
		try{
			//도메인 기본값
			if("".equals(this.webServerDomain_)) {
				try {
					String uri = request_.getScheme() + "://" + request_.getServerName()  +  (request_.getServerPort()!=80 ? ":" +request_.getServerPort():"");				
					this.webServerDomain_ = uri;
				}catch(Exception e) {/*nothing*/}
			}
			Sheet sheetPrev = null;
			int rowNumberPrev = 0;
			int max = sheetData_.length;						
			for (int nSheetSN = 0; nSheetSN < max; nSheetSN++) {
				int delimPos = sheetData_[nSheetSN].indexOf("\u0005");
				if (delimPos < 0) {
					System.out.println("download Excel data is not valid.");
					throw new Exception();
				}
				String header = sheetData_[nSheetSN].substring(0, delimPos);
				String body = sheetData_[nSheetSN].substring(delimPos);
				sheetInfo = common.new DownSheetInfo();
				common.setDownSheetInfo(sheetInfo, header, nSheetSN,		imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, 
					globalFontName_, 	globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_		, globalHeaderFontColor_, globalHeaderBgColor_, globalHeaderFontBold_, imageProcessType, delimTitle);
				downloadTokenValue = sheetInfo.downloadTokenValue;
				int dataRowLen = sheetInfo.colType.length, colLen = sheetInfo.colType[0].length;
				int i,j,k;
				//회일 및 워크북 객체 선언
				if (nSheetSN == 0) {
					common.setExcelDownLoadHeader(request_, response_, sheetInfo);
					downloadExcelFileName_ = this.sheetInfo.downloadFileName;
					excelFormat_ = this.sheetInfo.ExcelFormat;
					if (excelFormat_.equals("xls")) {			
						workbook = new HSSFWorkbook();
						maxRowLimit_ = 65535;
					} else if(isXlsxMulti) {
						workbook = new SXSSFWorkbook(bufferSize);						
					}else {
						workbook = new XSSFWorkbook();										
					}

					//서식파일 사용하는 경우
					if("".equals(this.sheetInfo.tempFile)==false) {
						File f = new File(this.sheetInfo.tempFile);
						if(f.exists() && f.canRead()) {
							if (excelFormat_.equals("xls")) {			
								workbook = new HSSFWorkbook(new FileInputStream(f));
								maxRowLimit_ = 65535;
							} else {
								workbook = new XSSFWorkbook(new FileInputStream(f));											
							}
						}else {
							this.sheetInfo.tempFile = "";
						}
					}				
				} else {
					this.sheetInfo.ExcelFormat = excelFormat_;//엑셀상태 공유
				}

				if(workbook==null) {
					if(isXlsxMulti) {
						workbook = new SXSSFWorkbook(bufferSize);						
					}else {
						workbook = new XSSFWorkbook();										
					}	
				}

				//상하 텍스트를 titleText에 저장한다.
				if(sheetInfo.topTextLines > 0){
					sheetInfo.titleRowCnt = sheetInfo.topTextLines;
					sheetInfo.titleText = "";
					for(i=0; i<sheetInfo.topTextLines; i++){
						sheetInfo.titleText += "\u0005" + " ";
					}
				}

				//다운로드할 데이터를 모두 행을 기준으로 배열에 저장
				ArrayList<String> rowData = new ArrayList<String> (Arrays.asList((sheetInfo.titleText+body).split("\u0005",-1)));
				/*** DirectProcess 건별처리****/
				if (isDirect_ == true) {
					String directDataName = "SHEETDATA";
					if (nSheetSN > 0) directDataName += String.valueOf(nSheetSN);

					//마지막 요소는 반드시 ""로 지정되었기 때문에 지워버린다.
					rowData.remove(rowData.size() - 1);
					
					//각 컬럼에 Json데이터를 토대로 해당 세부로우 데이터를 추가한다.
					common.getDirectDown2ExcelData((List<Map<String, String>>) request_.getAttribute(directDataName), rowData, sheetInfo, colLen);			
				}
				/*** DirectProcess 건별처리****/

				Common.SheetStyle sheetStyle = common.new SheetStyle();
				common.SetDefaultCellStyle(workbook, sheetInfo, sheetStyle, globalWordWrap_);
				Sheet sheet = null;
				j=0;//footer numbering을 위해

				int rowHeightLen = sheetInfo.rowHeight.length;

				int rowNumber = 0;//recordType excel로 넘기기 위함
				int pageNum = 1;
				int maxRow;
				boolean isStop = false;
				int footerRowCnt = 0;
				
				int lastMergeNum = 0;
				if(!"".equals(sheetInfo.titleText) && !"".equals(sheetInfo.userMerge)) {
					String[] Merges = sheetInfo.userMerge.split(" ");
					for(String m : Merges){
						try{
							int mRows = Integer.parseInt(m.split(",", 4)[0]) + Integer.parseInt(m.split(",", 4)[2]);
							if(mRows > lastMergeNum) {
								lastMergeNum = mRows;
							}
						}catch(Exception e){/*nothing*/}
					}
				}			
				do{
					if(callbackEvent != null){
						//페이지를 건별처리 데이터로 채운다.
						List<Map<String, String>> li = callbackEvent.pageCallback(pageNum);
						if(li==null){
							rowData.add("");
							isStop = true;
						}else{
							//		각 컬럼에 Json데이터를 토대로 해당 세부로우 데이터를 추가한다.
							common.getDirectDown2ExcelCallback(li, rowData, sheetInfo, colLen, pageNum);
						}
						pageNum++;
						if(pageNum>2 && isStop==true){									
							//border style setting
							int rid = (rowNumber - 1) % maxRowLimit_;
							Row row = sheet.getRow(rid);
							if(row == null){
								row = sheet.createRow(rid);
							}
							common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);
							break;
						}
					}else{ isStop = true; }
					//row수만큼
					maxRow = rowData.size()-1;//footer 뺀 마지막 열까지					

					//받아온 ArrayList를 순차 엑셀 기록
					if(maxRow==0 || maxRow==1){
						if(!"".equals(sheetInfo.tempFile)){
							continue;
						}
						sheet = workbook.createSheet();
						String newSheetName = getSheetName(sheetInfo.sheetName);
						workbook.setSheetName(newSheetNo_++, newSheetName);//Utility문자열 update
						continue;
					}

					//footer의 존재여부 체킹
					for(int fr = 0; fr<maxRow; fr++){
						String[] rowdata = rowData.get(fr).split("\u007f", -1);
						for(String rowValue : rowdata) {
							String[] footer = rowValue.split("\u0006",-1);
							if(footer.length==7){
								//footer존재 시
								if(footerRowCnt ==0){
									footerRowCnt = maxRow - fr;
									break;										
								}
								break;
							}	
						}
					}

					//1 ~ maxRow
					for(int r=0; r< maxRow-1; r++){
						j++;
						if(j==1){
							if("".equals(sheetInfo.tempFile)==false){
								rowNumber = sheetInfo.startRow;
							}
							//파일로 등록된 위치정보로 변경
							//관련 시트 데이터 삽입시
							if(sheetInfo.reportData!=null && "".equals(sheetInfo.reportData.StartRow)==false) {
								rowNumber = Integer.parseInt(sheetInfo.reportData.StartRow) - 1;
							}
							rowNumber += j;
						}

						if(j==1 || (rowNumber % maxRowLimit_ ) == 1){
							if("".equals(sheetInfo.tempFile)==false){
								if(rowNumber >maxRowLimit_) {
									break;
								}
								sheet = workbook.getSheet(sheetInfo.sheetName);
								if(sheet==null) {
									try {
										sheet = workbook.getSheetAt(sheetInfo.sheetNo);
									}catch(Exception ex) {
										sheet = workbook.createSheet();
									}
								}
							}else{
								if(nSheetSN == 0 || sheetInfo.AppendPrevSheet == false){
									sheet = workbook.createSheet();
									String newSheetName = getSheetName(sheetInfo.sheetName);
									workbook.setSheetName(newSheetNo_++, newSheetName);//Utility문자열 update
									rowNumberPrev = 0;
									sheetPrev = null;
								}else{
									sheet = sheetPrev;
									rowNumber += rowNumberPrev;
								}
							}
							if(j==1){
								common.setReportData(sheetInfo, workbook, sheet, rowNumber);
							}
						}

						//Row 갯수 처리 부분
						if(sheet!=null && ((sheet.getLastRowNum() >= maxRowLimit_-1) || rowNumber >= maxRowLimit_)) {
							//시트 신규생성
							sheet = workbook.createSheet(getSheetName(sheetInfo.sheetName));
							newSheetNo_++;

							//새시트 명칭 정의  ,새로운 시트가 생성되면 +1 
							sheetInfo.sheetNo++;

							if(sheetInfo.AppendPrevSheet){
								rowNumberPrev = rowNumber;
								sheetPrev = sheet;
							}

							rowNumber = sheetInfo.startRow +1;//+1 스타트위치에 타이틀이 있음
						}

						//타이틀이 복수개인 경우를 방어
						int recordTypeIndex = (j -1  - sheetInfo.headerRows -sheetInfo.titleRowCnt) % dataRowLen;
						int rid = (rowNumber - 1) % maxRowLimit_;

						Row row = sheet.getRow(rid);
						if(row == null){
							row = sheet.createRow(rid);
						}

						String[] cells = rowData.get(r+ 1).split("\u007f",-1);
						int cellCnt = colLen;
						if(j<=sheetInfo.titleRowCnt){
							cellCnt = cells.length;
						}	

						int colNo = 0;
						if("".equals(sheetInfo.tempFile)==false){
							colNo = sheetInfo.startCol;
						}

						for(k =0 ; k<cellCnt; k++){
							Cell cell;

							if("".equals(sheetInfo.tempFile) ){
								cell = row.createCell(colNo);
							}else{
								cell = row.getCell(colNo);
								if(cell == null){
									cell = row.createCell(colNo);
								}
							}
							colNo++;

							if(k<cells.length){									
								if(cells[k]!=null && "".equals(cells[k])==false && cells[k].indexOf("\r\n")>-1) {
									cells[k] = cells[k].replaceAll("\r\n", "\n");
								}

								//직접
								//row number값에 따라서도 로직 다변하도록 처리
								if(rowNumber > sheetInfo.headerRows + lastMergeNum && isDirect_){
									String colType = sheetInfo.colType[0][k];
									String colFormat = sheetInfo.colFormat[0][k];
									//phoneno, seq
									if("Seq".equals(colType) && "".equals(cells[k])){
										//j는 페이지가 바뀌어도 이어지는 행 순번 (첫 페이지에서는 r+1)
										cells[k] = String.valueOf(j - sheetInfo.headerRows - lastMergeNum);//헤더 및 머지영역의 행 수를 뺀다
									}else if("PhoneNo".equals(colFormat)){
										cells[k] = Common.getPhoneNo(cells[k]);
									}else if("Text".equals(colType) && colFormat.indexOf("#")>-1){
										cells[k] = Common.getStr(cells[k],colFormat);
									}	
								}


								//시트 머지
								if(sheetInfo.mergeMode>0 && cells[k]!=null && "".equals(cells[k])==false){
									String footerRowSpan = "", footerColSpan = "";
									String[] footerStyle = cells[k].split("\u0006",-1);
									if(footerStyle.length > 4){
										footerRowSpan = footerStyle[4];	
									}
									if(footerStyle.length > 5){
										footerColSpan = footerStyle[5];
									}

									int startrow, startcol, rowSpan = 1, colSpan = 1;
									startrow =  rowNumber -1;//올바른 인덱스 처리를 위해 (Row 인덱스를 조정함)

									startcol = k;

									if("".equals(footerRowSpan)==false){
										try{rowSpan = Integer.parseInt(footerRowSpan);} catch(Exception e){}
									}
									if("".equals(footerColSpan)==false){
										try{colSpan = Integer.parseInt(footerColSpan);} catch(Exception e){}
									}


									if(rowSpan>=2 || colSpan>=2){
										//실제 merge 작업은 가장 마지막에 처리
										int tmpr = startrow + rowSpan-1;
										int tmpc = startcol + colSpan-1;

										String tmpMerge = startrow+","+startcol+","+tmpr+","+tmpc;
										if(startrow<=tmpr && startcol<= tmpc){
											if(sheetInfo.merge!=null && "".equals(sheetInfo.merge)==false){
												sheetInfo.merge = sheetInfo.merge + " " + tmpMerge;
											}else{
												sheetInfo.merge = tmpMerge;
											}
										}
									}//rowSpan, colSpan = 1 이상인 경우에만, 아닌 경우는 즉 0을 입력한 경우는 세로머지를 상단과 합치므로 이 경우는 고려하지 않는다.
								}//mergeMode

								//Cell 기록
								common.setCellValue(workbook, sheet, sheetInfo, sheetStyle, cell, j, cells[k], rowNumber, recordTypeIndex, k);
							}else{
								cell.setCellValue("");
							}

							//이미지 모드 처리
							Cell c = cell;
							String ss = "";
							if(c.getCellType() == Cell.CELL_TYPE_STRING){
								ss = c.getStringCellValue();
							}else if(c.getCellType() == Cell.CELL_TYPE_NUMERIC || c.getCellType() == Cell.CELL_TYPE_BLANK) {
								//숫자, 빈 셀은 이미지 태그 검사 대상이 아님
							}else{
								try{ss = c.getStringCellValue();}catch(Exception e){/*nothing*/}
							}

							//이미지 태그가 있으면 셀 값을 비우고 이미지를 그린다.
							if(ss.indexOf("<image>")>-1 && ss.indexOf("</image>")>-1) {
								c.setCellValue("");//빈 값으로 초기화
								ss = ss.replace("<image>", "").replace("</image>", "");
								try {
									common.drawImage(workbook, sheet, sheetInfo, row.getRowNum() + 1, c.getColumnIndex() - sheetInfo.startCol, ss);
								}catch(Exception e) {/*nothing*/}
							}

							//날자 형식의 셋팅 시
							try {//날자 cell만 조건문 적용
								if ("".equals(c.getCellStyle().getDataFormatString()) == false && c.getCellType()==Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(c)) {
									DataFormat df = workbook.createDataFormat();
									String ff = c.getCellStyle().getDataFormatString();
									boolean changed = false;
									if(ff.indexOf("\\")<0){//기존 형식을 변경하고 싶지 않음
										if(ff.indexOf("-")>-1) {
											ff = ff.replace("-", "\\-");
											changed=true;
										}else if(ff.indexOf("/")>-1) {
											ff = ff.replace("/", "\\/");
											changed=true;
										}else if(ff.indexOf(".")>-1) {
											ff = ff.replace(".", "\\.");
											changed=true;
										}else if(ff.indexOf(":")>-1) {
											ff = ff.replace(":", "\\:");
											changed=true;
										}else {
											ff = "yyyy\\-MM\\-dd";
											changed=true;
										}
									}
									if(changed) {
										c.getCellStyle().setDataFormat(df.getFormat(ff));
									}
								}
							}catch(Exception e) {/*nothing*/}
						}//column 입력 Row

						common.setRowHeight(sheetInfo, row, j, isDirect_, rowHeightLen);

						if((rowNumber%maxRowLimit_==0) || j == maxRow-1){
							//맨마지막 처리
							if(sheetInfo.reportData == null && newSheetNo_ != 1) {
								if(rowNumber >maxRowLimit_) {
									common.setMergeCell(sheetInfo, sheet, 1, 0);
								}else {
									common.setMergeCell(sheetInfo, sheet, 3, rowNumberPrev);
								}
							}else {						
								if(sheetInfo.AppendPrevSheet==false && nSheetSN==0)	{
									common.setMergeCell(sheetInfo, sheet, 3, 0);
								}else {
									common.setMergeCell(sheetInfo, sheet, 3, rowNumberPrev);
								}
							}
							//엑셀에서는 맞는 크기로 수정해도, 반드시 cell.setCellStyle할때 한번 더 width가 셀 사이즈 재초기화가 한번 더 필요
							common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);

							common.setReportColumnRowSize(sheetInfo.reportData, cellCnt, sheet, rowNumber);

							// 라벨 열과 행에 따른 테두리
							common.setReportLabelBorderSet(sheetInfo, workbook, sheet, cellCnt, rowNumber);
						}	

						if(j==(maxRow-1) - footerRowCnt){
							setExplicitListConstraint(sheetInfo, sheet, dataRowLen, colLen, rowNumber);
						}

						//리포트 데이터의 셀 패턴 적용
						common.setReportDataDataPattern(sheetInfo, workbook, row, cells, cellCnt);

						rowNumber++;
					}//끝 페이지처리부분

					if(isStop){
						break;
					}
					rowData = new ArrayList<String> ();

				}while(!isStop);

				{//상하 문구
					String[] topBottom =new String[] {"Top","Bottom"};
					List<Common.TopBottomText> _texts = null;
					Common.TopBottomText texts = null;
					int textLines = 0;
					int startLine = 0;
					for(String _sep : topBottom) {
						if("Top".equals(_sep)) {
							_texts = sheetInfo.topTexts;
							textLines = sheetInfo.topTextLines;
							startLine = 0;
						}else {
							_texts = sheetInfo.bottomTexts;
							textLines = sheetInfo.bottomTextLines;
							startLine = sheet.getLastRowNum() + 1;
						}
						if(textLines > 0 && _texts != null) {
							for(int x=0 ; x < _texts.size(); x++) {
								texts = _texts.get(x);

								Row nrow = sheet.getRow(x+startLine);
								if(nrow == null) {
									nrow = sheet.createRow(x+startLine);
								}
								if(texts.Height == -1) {
									nrow.setHeight((short) texts.Height);
								}else {
									nrow.setHeightInPoints(texts.Height);
								}
								Cell ncell = nrow.createCell(0);
								ncell.setCellValue(texts.Text);

								CellStyle _style = workbook.createCellStyle();

								String align = texts.Align.toLowerCase(); 
								if("left".equals(align)) {		
									_style.setAlignment(CellStyle.ALIGN_LEFT);
								}else if("center".equals(align)) {
									_style.setAlignment(CellStyle.ALIGN_CENTER);
								}else if("right".equals(align)) {
									_style.setAlignment(CellStyle.ALIGN_RIGHT);
								}else {
									_style.setAlignment(CellStyle.ALIGN_JUSTIFY);  
								}
								_style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

								//border는 엑셀 내 상하 텍스트 중에서 border를 정의한 문구에만 적용
								if(texts.Border){
									_style.setBorderTop(CellStyle.BORDER_THIN);
									_style.setBorderBottom(CellStyle.BORDER_THIN);
									_style.setBorderLeft(CellStyle.BORDER_THIN);
									_style.setBorderRight(CellStyle.BORDER_THIN);
								}

								Font font = workbook.createFont();
								font.setFontHeightInPoints(texts.FontSize);
								font.setFontName(texts.FontName);

								if(texts.FontBold) {
									font.setBoldweight(Font.BOLDWEIGHT_BOLD);
								}
								if(texts.FontUnder) {
									font.setUnderline(Font.U_SINGLE);
								}
								if(texts.FontColorRGB != null) {
									if("xlsx".equals(sheetInfo.ExcelFormat)) {
										XSSFColor fixedColor = new XSSFColor(new byte[]{(byte) 255, (byte)texts.FontColorRGB.getRed(),(byte)texts.FontColorRGB.getGreen(),(byte)texts.FontColorRGB.getBlue()});
										((XSSFFont) font).setColor(fixedColor );
									}else {
										font.setColor(common.getColorIndex(sheetInfo.hssfPalette, texts.FontColorRGB.getRed(), texts.FontColorRGB.getGreen(), texts.FontColorRGB.getBlue()));
									}
								}
								_style.setFont(font);

								if(texts.BackColorRGB != null) {
									_style.setFillPattern(CellStyle.SOLID_FOREGROUND);
									if("xlsx".equals(sheetInfo.ExcelFormat)) {
										XSSFColor fixedColor = new XSSFColor(new byte[]{(byte) 255, (byte)texts.BackColorRGB.getRed(),(byte)texts.BackColorRGB.getGreen(),(byte)texts.BackColorRGB.getBlue()});
										((XSSFCellStyle) _style).setFillForegroundColor( fixedColor );
									}else {
										_style.setFillForegroundColor(	common.getColorIndex(sheetInfo.hssfPalette, texts.BackColorRGB.getRed(), texts.BackColorRGB.getGreen(), texts.BackColorRGB.getBlue()));
									}
								}
								ncell.setCellStyle(_style);								

								for(int z=1; z < colLen; z++) {
									ncell = nrow.createCell(z);
									ncell.setCellStyle(_style);
								}

								CellRangeAddress cr = new CellRangeAddress(x+startLine, x+startLine, 0, colLen-1);
								sheet.addMergedRegion(cr);
							}//end for 
						}//end if
					}//end for
				}//end

				sheetPrev = sheet;
				rowNumberPrev = rowNumber;
			}//end for 끝시트 처리부분;

		}catch(Exception e){
			throw e;
		}catch(Error e) {
			throw e;
		}

		//다이어그램 작성 (USE_SVG)
		try {

			String svg = this.getExtendParam("Svg");
			String imageWidth = this.getExtendParam("ImageWidth");
			String chartName = this.getExtendParam("ChartName");
			String chartPos = this.getExtendParam("ChartPos");


			int width = 800;
			int chartN = 0;
			String name = "Chart";

			if(svg != null && !"".equals(svg)) {
				svg = URLDecoder.decode(svg, "UTF-8").replace("undefined", "100");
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
		        for(int i=0; i<chartLen; i++) {
		        	try {
		        		if(arrImageWidth.length > i) {
			        		if(arrImageWidth[i]!=null && !"".equals(arrImageWidth[i])) {
			        			width = Integer.parseInt(arrImageWidth[i]);					
								if(width < 400 || width > 8000) {
									width = 800;
								}					
			        		}	
		        		} else {
		        			width = 800;
		        		}
		        		if(arrChartName.length > i) {
		        			name = arrChartName[i];
		        		} else {
		        			name = "Chart";
		        		}
	
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}
		        	name = this.getChartName(name);
		        	svg2Image(workbook, arSVG[i], name, chartN, width, i);
		        }
			}
		}catch(Exception e) {/*nothing*/}
		if(response_ != null ) this.setDownFinish(false);//임시파일은 워크북을 쓴 뒤(close)에 지운다
		
		//시트 전체 설정
		ExcelPrintSetup setup = null;
		if(sheetInfo != null && sheetInfo.printSetup != null) {
			setup = sheetInfo.printSetup;
		}

		if(printSetup != null) {
			setup = printSetup;
		}

		if(setup != null) {

			int numberOfSheets = workbook.getNumberOfSheets();

			for (int i = 0; i < numberOfSheets; i++) {
				Sheet sheet = workbook.getSheetAt(i);
				PrintSetup ps = sheet.getPrintSetup();
				ps.setNoColor(!setup.isColorPrint());
				ps.setLandscape(setup.isLandscape()); // 가로
				ps.setPaperSize((short) setup.getPageSizeUnit());
				sheet.setAutobreaks(setup.isAutoBreak());
				sheet.setFitToPage(setup.isFitToPage());
				ps.setFitWidth(setup.isFitWidth() ? (short)1 : (short)0);
				ps.setFitHeight(setup.isFitHeight() ? (short)1 : (short)0);

				if(setup.getTopMargin() > -1){
					sheet.setMargin(Sheet.TopMargin, setup.getTopMarginInch());
				}
				if(setup.getBottomMargin() > -1){
					sheet.setMargin(Sheet.BottomMargin, setup.getBottomMarginInch());
				}
				if(setup.getHeaderMargin() > -1){
					sheet.setMargin(Sheet.HeaderMargin, setup.getHeaderMarginInch());
				}
				if(setup.getFooterMargin() > -1){
					sheet.setMargin(Sheet.FooterMargin, setup.getFooterMarginInch());
				}
				if(setup.getLeftMargin() > -1){
					sheet.setMargin(Sheet.LeftMargin, setup.getLeftMarginInch());
				}
				if(setup.getRightMargin() > -1){
					sheet.setMargin(Sheet.RightMargin, setup.getRightMarginInch());
				}

			}
		}
		return workbook;
	}	


	/**
	 * <p>다운로드 완료 토큰 쿠키를 응답에 추가합니다.</p>
	 * IBSheet로부터 온 모든 데이터를 엑셀파일로 생성되었으며, 이제는 문서를 저장해야 됩니다.
	 * 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * downloadUtil.setService(request, response);
	 * downloadUtil.setWebRoot(request.getRealPath("/"));
	 * downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 
	 * downloadUtil.setData(downloadUtil.getData());
	 * Workbook wb = downloadUtil.makeExcel();
	 * FileOutputStream fileOut = new FileOutputStream("entityDemo.xlsx");
	 * wb.write(fileOut);
	 * fileOut.close();
	 * 
	 * downloadUtil.setDownFinish();
	 * 
	 * </PRE>
	 *           
	 * @see {@link #setService(HttpServletRequest, HttpServletResponse)}
	 * @see {@link #makeExcel()}
	 * @see {@link #getDownloadFileName()}
	 */
	public void setDownFinish() throws Exception{
		setDownFinish(deleteTempFile);
	}

	private void setDownFinish(boolean deleteTempFile) throws Exception{
		if (downloadTokenValue.equals("") && workbook == null) {//makeExcel 후에는 다시 읽지 않는다(시트 정보 유지)
			sheetData_ = getData().split(delimSheet);
			int i = sheetData_.length - 1;
			int delimPos = sheetData_[i].indexOf("\u0005");
			if (delimPos < 0) {
				System.out.println("download Excel data is not valid.");
				throw new Exception();
			}
			String header = sheetData_[i].substring(0, delimPos);
			String body = sheetData_[i].substring(delimPos);
			sheetInfo = common.new DownSheetInfo();
			common.setDownSheetInfo(sheetInfo, header, i,		imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, 
						globalFontName_, 	globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_		, globalHeaderFontColor_, globalHeaderBgColor_, globalHeaderFontBold_, imageProcessType, delimTitle);

			downloadTokenValue = sheetInfo.downloadTokenValue;
			sheetData_ = null;
			header = null;
			body = null;
			sheetInfo = null;
		}

		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
		cookie.setPath("/");
		response_.addCookie(cookie);

		if(deleteTempFile) {
			if(workbook != null && workbook instanceof SXSSFWorkbook) {
				try {
					Common.deleteSXSSFTempFiles((SXSSFWorkbook) workbook);
				}catch(Exception e) {/*nothing*/}
			}
		}
	}

	private String getSheetName(String name) {
		String newSheetName = name;
		while (sheetNames.contains(newSheetName.toLowerCase())) {
			newSheetName = name + " (" + (sheetindex_++) + ")";
		}
		sheetNames.add(newSheetName.toLowerCase());
		return newSheetName;
	}

	private boolean deleteTempFile = false;
	// Combo, ComboEdit 컬럼에 목록 유효성 검사를 추가한다. (합계 행은 제외)
	private void setExplicitListConstraint(Common.DownSheetInfo sheetInfo, Sheet sheet, int dataRowLen, int colLen, int lastRowNum) throws Exception {
		if (sheetInfo.comboValidation == false) {
			return;
		}

		int i, row, col, sumRowLen;
		int k = 0;
		ArrayList<Integer> sumRow = new ArrayList<Integer>();
		for (k = 0; k < sheetInfo.sumRow.length; k++) {
			if (sheetInfo.sumRow[k].equals("") == false) {
				sumRow.add(Integer.parseInt(sheetInfo.sumRow[k])+sheetInfo.headerRows+sheetInfo.titleRowCnt);
			}
		}
		for (k = 0; k < sheetInfo.subSumRow.length; k++) {
			if (sheetInfo.subSumRow[k].equals("") == false) {
				sumRow.add(Integer.parseInt(sheetInfo.subSumRow[k])+sheetInfo.headerRows+sheetInfo.titleRowCnt);
			}
		}
		for (k = 0; k < sheetInfo.cumulateRow.length; k++) {
			if (sheetInfo.cumulateRow[k].equals("") == false) {
				sumRow.add(Integer.parseInt(sheetInfo.cumulateRow[k])+sheetInfo.headerRows+sheetInfo.titleRowCnt);
			}
		}
		sumRowLen = sumRow.size();
		for (int dataRow = 0; dataRow < dataRowLen; dataRow++) {
			for (col = 0; col < colLen; col++) {
				if (sheetInfo.colType[dataRow][col].equals("Combo") || sheetInfo.colType[dataRow][col].equals("ComboEdit")) {
					String[] comboList;
					if ("CODE".equals(sheetInfo.downCombo)) {
						// Code 값 사용
						comboList = sheetInfo.comboCode[dataRow][col];
					} else {
						// Text 값 사용
						comboList = sheetInfo.comboText[dataRow][col];
					}

					CellRangeAddressList addressList = new CellRangeAddressList();
					boolean isSumRow;
					//헤더, 타이틀 고려한 시작 ROW 변경
					for (row = sheetInfo.headerRows + sheetInfo.titleRowCnt + dataRow; row < lastRowNum; row = row + dataRowLen) {
						isSumRow = false;
						for (i = 0; i < sumRowLen; i++) {
							if (sumRow.get(i) == row) {
								isSumRow = true;
								break;
							}
						}
						if (isSumRow == false) {
							addressList.addCellRangeAddress(row + sheetInfo.startRow, col + sheetInfo.startCol, row + sheetInfo.startRow, col + sheetInfo.startCol);
						}
					}
					if (addressList.countRanges() > 0) {
						try {
							DataValidationHelper dvHelper = sheet.getDataValidationHelper();
							DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(comboList);
							DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
							if (validation instanceof XSSFDataValidation) {
								validation.setSuppressDropDownArrow(true);
								validation.setShowErrorBox(true);
							} else {
								validation.setSuppressDropDownArrow(false);
							}
							sheet.addValidationData(validation);
						}catch(Exception e) {/*nothing*/}

					}
				}
			}
		}
	}

	private void svg2Image(Workbook workbook, String svg, String chartName, int chartPos, int width, int chartIndex) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SVGHelper r = new SVGHelper(new StringReader(svg));
		r.setBackgroundColor(java.awt.Color.white);
		r.setImageWidth(width);
		BufferedImage img = null;
		byte[] bytes = null;
		try{
			img = r.createBufferedImage();
			ImageIO.write(img, "png", bos);
			bos.flush();
			bytes = bos.toByteArray();
		}catch(Exception e) {/*nothing*/
		}finally {
			try{bos.close();}catch(Exception e){/*nothing*/}
		}
		Sheet sheet = null;
		sheet = workbook.createSheet(chartName);
		if(chartPos == 1) {
			workbook.setSheetOrder(chartName, chartIndex++);
			workbook.setSelectedTab(0);
		}
		int picIndex = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
		if(workbook instanceof HSSFWorkbook) {
			ClientAnchor anchor = new HSSFClientAnchor();
			Drawing drawing = sheet.createDrawingPatriarch();
			anchor.setCol1(1);
			anchor.setRow1(1);
			Picture picture = drawing.createPicture(anchor, picIndex);  // 시작위치와 순번을 파라미터로 설정
			picture.resize(); // 현재 그림 사이즈를 자동으로 맞춰줌
		}else {
			//아래로 소켓스타일 방식
			ClientAnchor anchor = new XSSFClientAnchor();
			XSSFDrawing drawing = (XSSFDrawing) sheet.createDrawingPatriarch();
			int cx = 0;
			int cy = 0;
			//드로잉 시작 위치 선정
			cx = img.getWidth() * Units.EMU_PER_PIXEL;
			cy = img.getHeight() * Units.EMU_PER_PIXEL;

			anchor.setCol1(1);
			anchor.setRow1(1);
			anchor.setDx1(0);
			anchor.setDy1(0);
			anchor.setDx2(cy);
			anchor.setDy2(cx);

			Down2Excel.createPicture((XSSFClientAnchor) anchor, picIndex, drawing);
		}
	}

	private List<String> chartNames = new ArrayList<String>();
	private int chartindex = 1;

	private String getChartName(String name) {
		String newChartName = name;

		while (true) {
			if(newChartName == null || "".equals(newChartName)) newChartName = "Chart";

			if (chartNames.contains(newChartName.toLowerCase())) {
				newChartName = newChartName + " (" + (chartindex++) + ")";
			} else if(sheetNames.contains(newChartName.toLowerCase())) {
				newChartName = newChartName + " (" + (chartindex++) + ")";
			}else {
				break;
			}
		}
		chartNames.add(newChartName.toLowerCase());
		return newChartName;
	}

	public static XSSFPicture createPicture(XSSFClientAnchor anchor, int pictureIndex, Drawing drawing) throws Exception {
		Method m  =  XSSFDrawing.class.getDeclaredMethod("addPictureReference", int.class);
		m.setAccessible( true );
		PackageRelationship rel = (PackageRelationship) m.invoke(drawing, pictureIndex);

		long shapeId = 1 + ((XSSFDrawing)drawing).getCTDrawing().sizeOfOneCellAnchorArray(); 
		CTOneCellAnchor ctAnchor = createOneCellAnchor((XSSFDrawing) drawing, anchor);

		CTPicture ctShape = ctAnchor.addNewPic();
		m = XSSFPicture.class.getDeclaredMethod("prototype");

		m.setAccessible(true);
		CTPicture ctp = (CTPicture) m.invoke(null);
		ctShape.set(ctp);
		ctShape.getNvPicPr().getCNvPr().setId(shapeId);

		Constructor<XSSFPicture> picCon = XSSFPicture.class.getDeclaredConstructor(XSSFDrawing.class, CTPicture.class);
		picCon.setAccessible(true);
		XSSFPicture shape = picCon.newInstance(drawing, ctShape);

		Field f = XSSFShape.class.getDeclaredField("anchor");    
		f.setAccessible(true);
		f.set(shape, anchor);

		m = XSSFPicture.class.getDeclaredMethod("setPictureReference", PackageRelationship.class);
		m.setAccessible(true);
		m.invoke(shape, rel);

		return shape;
	}
	public static CTOneCellAnchor createOneCellAnchor(XSSFDrawing drawing, XSSFClientAnchor anchor)
	{
		int pixel2emu =1;

		CTOneCellAnchor ctAnchor = drawing.getCTDrawing().addNewOneCellAnchor();
		long cx = ((anchor.getTo().getRowOff() - anchor.getFrom().getRowOff()) * pixel2emu);
		long cy = ((anchor.getTo().getColOff() - anchor.getFrom().getColOff()) * pixel2emu);

		CTPositiveSize2D size = CTPositiveSize2D.Factory.newInstance();
		size.setCx(cx);
		size.setCy(cy);
		ctAnchor.setExt(size);
		ctAnchor.setFrom(anchor.getFrom());

		CTMarker m = ctAnchor.getFrom(); 
		m.setColOff(m.getColOff() * pixel2emu);
		m.setRowOff(m.getRowOff() * pixel2emu);

		ctAnchor.addNewClientData();

		try {
			Method mt = XSSFClientAnchor.class.getDeclaredMethod("setFrom", CTMarker.class);
			mt.setAccessible(true);
			mt.invoke(anchor, ctAnchor.getFrom());
		}catch(Exception e) {
			throw new RuntimeException("handle me", e);
		}
		return ctAnchor;
	}

	private ExcelPrintSetup printSetup = null;

	/**
	 * <p>엑셀의 프린트 관련 설정값을 전달합니다.</p>
	 * 
	 * @param printSetup makeExcel 시 모든 시트에 적용할 프린트 설정 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * 		downloadUtil.setService(request, response);
	 * 		downloadUtil.setWebRoot(request.getRealPath("/"));
	 * 		downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 		downloadUtil.setTempRoot("C:\\Temp");
	 * 
	 * 		ExcelPrintSetup printSetup = new ExcelPrintSetup();
	 * 		printSetup.setFitToPage(true);
	 * 		printSetup.setLandscape(true);;
	 * 		printSetup.setPageSize("A4");
	 * 
	 * 		downloadUtil.setPrintSetup(printSetup);
	 * 		downloadUtil.setData(downloadUtil.getData());
	 * 		Workbook wb = downloadUtil.makeExcel();
	 * </PRE>			
	 */	
	public void setPrintSetup(ExcelPrintSetup printSetup) {
		this.printSetup = printSetup;
	}

	/**
	 * <p>엑셀의 프린트 관련 설정값을 반환합니다.</p>
	 * 
	 * @return setPrintSetup으로 지정한 프린트 설정 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * 		downloadUtil.setService(request, response);
	 * 		downloadUtil.setWebRoot(request.getRealPath("/"));
	 * 		downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 		downloadUtil.setTempRoot("C:\\Temp");
	 * 
	 * 		ExcelPrintSetup printSetup = new ExcelPrintSetup();
	 * 		printSetup.setFitToPage(true);
	 * 		printSetup.setLandscape(true);;
	 * 		printSetup.setPageSize("A4");
	 * 
	 * 		downloadUtil.setPrintSetup(printSetup);
	 * 		downloadUtil.setData(downloadUtil.getData());
	 * 		Workbook wb = downloadUtil.makeExcel();
	 * 		ExcelPrintSetup setup = downloadUtil.getPrintSetup();
	 * </PRE>			
	 */	
	public ExcelPrintSetup getPrintSetup() {
		return this.printSetup;
	}

	/**
	 * <p>엑셀 다운로드 후 처리관련해서 심플하게 리소스를 배제합니다.</p>
	 * 
	 * @example 
	 * <PRE>
	 * Down2Excel downloadUtil = new Down2Excel();
	 * 		downloadUtil.setService(request, response);
	 * 		downloadUtil.setWebRoot(request.getRealPath("/"));
	 * 		downloadUtil.setWebServerDomain("http://127.0.0.1:8080");
	 * 		downloadUtil.setTempRoot("C:\\Temp");
	 * 
	 * 		downloadUtil.setData(downloadUtil.getData());
	 * 		Workbook wb = downloadUtil.makeExcel();
	 *      ... 생략 ...
	 *      downloadUtil.close();
	 * </PRE>			
	 */
	public void close() {
		if(workbook != null && workbook instanceof SXSSFWorkbook) {
			try {
				((SXSSFWorkbook) workbook).dispose();
				Common.deleteSXSSFTempFiles((SXSSFWorkbook) workbook);
			}catch(Exception e) {/*nothing*/}
		}
		workbook = null;
	}
}
