package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBLog;
import com.calnelin.ibsheet7.util.IBPacketParser;
import com.calnelin.ibsheet7.util.LoadExcelCallbackInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 사용자가 업로드한 엑셀파일 스트림을 JSON 형태로 브라우저에게 돌려주는 Servlet용 클래스
 * 
 * <p>
 * <b>사용법</b>
 * 
 * <pre>
 * 클래스 선언후 getLoadFrm() 메소드를 호출하면 엑셀 업로드에 필요한 HTML폼이 리턴된다.
 * </pre>
 */
public final class LoadExcel {
    public static final String DELIM_CELL_DATA4SVR = "\u0001";
    public static final String DELIM_HEADER_APPENDER = "\u0001";
    public static final String DELIM_CELL_DATE2DUEL = "\u001E";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    private enum xssfDataType { // 데이타의 형태
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
    }

    private HttpServletRequest request_;
    private HttpServletResponse response_;

    private String pageEncoding_ = "UTF-8";
    private String tempFolder_ = "d:/";
    private boolean isDirectLoad_ = false;
    private boolean null2Blank_ = false;
    private boolean strictHeaderMatch_ = false;

    private String columnTagValue_ = "";

    private String uploadFileName_ = "";
    private String boundary_ = "";
    private String uploadFileExt_ = "";
    private String saveFileName_ = "";
    private String fullSaveFileName_ = "";
    private String resultString_ = "\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"},";

    HashMap<String, String> extendParamMap_ = null; // ExtendParam으로 전달된 파라미터를 HashMap 형태로 반환
    private StringBuilder jsonIBSheetData_ = new StringBuilder(1024); // WriteJson으로 데이타 조회시 전송할 행 데이타
    private Common common = new Common();
    private Common.LoadSheetInfo sheetInfo_ = common.new LoadSheetInfo();
    private Sheet sheet_ = null;

    private int maxRows_ = 0;
    private int maxColumns_ = 0;

    private String delimSheet = "\u0003";    // 시트별 처리 결과 구분자
    public void setDelimSheet(String delimSheet) {
        this.delimSheet = delimSheet;
    }
    private String delimSheetAlter = "\u0003_\u0003";
    public void setDelimMode(int mode) {
        if (mode == 0) setDelimSheet("\u0003"); 
        else if (mode == 1) setDelimSheet(delimSheetAlter);
    }
    /** Merge 정보를 저장하는 HashMap 객체 */
    HashMap<String, String> mergeInfo_ = null;
    private String uid = UUID.randomUUID().toString().replace("-", ""); // UUID without hyphen()
    public String getUID() { return uid; }
    /** 생성되는 시간 */
    private long initTime = new Date().getTime();
    public long getUpTime() {
        return new Date().getTime() - initTime;
    }
    /** 콜백 함수 인터페이스 */
    private LoadExcelCallbackInterface callbackEvent;

    /**
     * Load 처리시 사용될 Servlet을 설정한다.
     * 
     * @param request , HttpServletRequest
     * @param response , HttpServletResponse
     */
    public void setService(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }

    /**
     * Sets the Direct Loading Excel<br>
     * This function does not generate result JavaScript.
     * 
     * @param direct , DirectLoadExcel임을 설정한다.
     */
    public void setDirect(boolean direct) {
        isDirectLoad_ = direct;
    }

    /**
     * Sets the Page Encoding<br>
     * If you want to usable korean then Recommend UTF-8
     * 
     * @param encoding , 인코딩셋 명
     */
    public void setPageEncoding(String encoding) {
        pageEncoding_ = encoding;
    }

    /**
     * Sets the Temporary File Path
     * 
     * @param path , 임시파일 경로 설정
     */
    public void setTempFolder(String path) {
        tempFolder_ = path;
    }

    /**
     * Sets the maximum number of rows. <br>
     * (Take a loading of the data limit)
     * 
     * @param max , 로딩할 최대 행수 설정
     */
    public void setMaxRows(int max) {
        maxRows_ = max;
    }

    /**
     * Sets the maximum number of columns. <br>
     * (Take a loading of the data limit)
     * 
     * @param max , 로딩할 최대 열수 설정
     */
    public void setMaxColumns(int max) {
        maxColumns_ = max;
    }

    /**
     * Sets the columnTag XML Data
     * 
     * @param columnTagValue , IBSheet의 columnTag 문자열값
     */
    public void setColumnTagValue(String columnTagValue) {
        columnTagValue_ = columnTagValue;
    }
    /**
     * 사용하고자 하는 파일명을 설정한다.
     * @param fullSaveFileName , 서버에 저장 할 파일이름
     */
    public void setFileName(String fullSaveFileName) {
        fullSaveFileName_ = fullSaveFileName;
    }

    /**
     * DirectLoadExcel 사용시 컬럼 중 null 값을 ""(빈문자열)로 변환 시 사용
     * @param flag, true/false null 값을 ""(빈문자열)로 변환
     */
    public void setNull2Blank(boolean flag) {
        null2Blank_ = flag;
    }

    /**
     * Gets the Upload File Name
     * 
     * @return String , 업로드된 파일명 리턴
     * @throws Exception
     */
    public String getUploadFileName() throws Exception {
        return fullSaveFileName_;
    }

    public String getUploadFileNameOrg() throws Exception {
        return uploadFileName_;
    }
    
    
    /**
     * Gets the Extend Param
     * 
     * @return String , 엑셀 업로드에 필요한 파라미터 리턴
     * @throws Exception
     */
    public String getExtendParam() throws Exception {
        return sheetInfo_.ExtendParam;
    }

    /**
     * Mode Parameter가 HeaderMatch인 경우 사용한다.
     * 
     * @param flag, true이면 매칭된 헤더 수가 IBSheet 헤더 수와 다를 때 데이터를 비우고 NoMatchedHeader 결과를 돌려준다.
     */
    public void setStrictHeaderMatch(boolean flag) {
        strictHeaderMatch_ = flag;
    }

    /**
     * Gets the Extend Param
     * @param key , 파라미터 이름
     * @return 파라미터 값
     */
    public String getExtendParam(String key) throws Exception {
        if (extendParamMap_ == null) {
            extendParamMap_ = new HashMap<String, String>();
            if (!"".equals(sheetInfo_.ExtendParam)){
                String[] params = sheetInfo_.ExtendParam.split("&");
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
     * LoadSheetInfo 클래스에 columnTagValue를 파싱해서 넣는다.
     * 
     * @param idxLoadSheetInfo , 파싱할 시트 정보의 순번
     * @throws Exception 오류발생한 메시지
     */
    public void parseIBSheetInfo(int idxLoadSheetInfo) throws Exception {
        try {
            String[] columnTagValue = columnTagValue_.split(delimSheet, -1);
            String columnTag = columnTagValue[idxLoadSheetInfo];
            common.setGlobalLoadSheetInfo(sheetInfo_, columnTag, fullSaveFileName_);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Debug Mode Setting
     * @param : 디버그 출력 여부(Default : false)
     */
    public void setDebug(boolean mode) {
        this.common.SetDebug(mode);
    }

    /**
     * 그리드에 데이터를 채우기전에 콜백함수를 먼저 실행시킨다.
     * 
     * @param : 콜백함수에 사용될 파라미터
     */
    public void EventRegistration(LoadExcelCallbackInterface event) {
        this.callbackEvent = event;
    }
    /**
     * 업로드 폼 HTML을 돌려주거나, 전송된 엑셀 파일을 임시 폴더에 저장한다.
     * 
     * @return String , 폼 HTML (파일을 저장한 경우 빈 문자열)
     * @throws Exception
     */
    public String getLoadFrm() throws Exception {
        
        try {
            StringBuffer sbResponse = new StringBuffer(1024);
            String contentType = request_.getContentType();
            
            response_.setHeader("Cache-Control", "no-store");
            response_.setHeader("Pragma", "no-cache");
            response_.setDateHeader("Expires", 0);
            if (request_.getProtocol().equals("HTTP/1.1"))
                response_.setHeader("Cache-Control", "no-cache");

            if (contentType != null) {
                if (contentType != null && contentType.indexOf("multipart/form-data") >= 0) {
                    String rawdata = "";
                    byte[] buf = new byte[1024];
                    
                    InputStream is = request_.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = is.read(buf)) > 0) {
                        baos.write(buf, 0, bytesRead);
                    }
                    byte[] rawDataBytes = baos.toByteArray();
                    if (pageEncoding_.toLowerCase().equals("utf-8"))
                        rawdata = new String(rawDataBytes, "UTF-8");
                    else
                        rawdata = new String(rawDataBytes, pageEncoding_);
                    
                    int lastIndex = contentType.lastIndexOf("=");
                    boundary_ = contentType.substring(lastIndex + 1, contentType.length());
                    
                    // 전송된 콘텐츠에서 columnTagValue 파싱
                    try {
                        columnTagValue_ = rawdata.substring(rawdata.indexOf("name=\"ColumnTag\"") + 20);
                        columnTagValue_ = columnTagValue_.substring(0, columnTagValue_.indexOf(boundary_));
                    } catch (Exception e) {
                        IBLog.printlnLog(1, "LoadExcel Error!!! columnTagValue is not valid.");
                        throw e;
                    }
                    
                    // IBSheetInfo 객체를 처리시작한다.
                    parseIBSheetInfo(0);
                    
                    String CrossDomain = common.getPropValue(columnTagValue_, "CrossDomain");
                    String SheetID = common.getPropValue(columnTagValue_, "SheetID");
                    String FileExt = common.getPropValue(columnTagValue_, "FileExt");
                    String ServerFile = common.getPropValue(columnTagValue_, "ServerFile");
                    if (CrossDomain.equals("1") && ServerFile.equals("")) {
                        // CrossDomain 방식으로 LoadExcel 파라미터를 전송
                        if (columnTagValue_ != null && columnTagValue_.indexOf("CrossDomainChecked") > -1) {
                            return "";
                        }
                        String url = common.getPropValue(columnTagValue_, "LoadExcelUrl");
                        if (url.equals("")) {
                            url = request_.getRequestURI();
                            url = url.substring(url.lastIndexOf("/")+1);
                        }
                        columnTagValue_ = common.replace(columnTagValue_, "CrossDomain", "CrossDomainChecked");
                        
                        String LoadExcelSheetIDList = "";
                        
                        String[] LoadExcelSheetID = common.getPropValue(columnTagValue_, "LoadExcelSheetID").split("\\^");
                        for (int i=0; i<LoadExcelSheetID.length; i++) {
                            if (i > 0) LoadExcelSheetIDList += ",";
                            LoadExcelSheetIDList += "'" + CommonUtil.getJsStr(LoadExcelSheetID[i]) + "'";
                        }
                        String sXSScolumnTagValue = escapeHtml(columnTagValue_);
                        sXSScolumnTagValue = sXSScolumnTagValue.replaceAll("(?i)script>", "IB_XSS_script");
                        LoadExcelSheetIDList = LoadExcelSheetIDList.replaceAll("(?i)script>", "IB_XSS_script");
                        url =  escapeHtml(url.replaceAll("(?i)script>", "IB_XSS_script"));
                        SheetID =  CommonUtil.getJsStr(SheetID.replaceAll("(?i)script>", "IB_XSS_script"));
                        FileExt =  CommonUtil.getJsStr(FileExt.replaceAll("(?i)script>", "IB_XSS_script"));
                        
                        sbResponse.append("<form id=iform action='" + url + "' enctype='multipart/form-data' method='post'>\r\n");
                        sbResponse.append("<textarea name='ColumnTag'>" + sXSScolumnTagValue + "</textarea>\r\n");
                        sbResponse.append("<input type=file name=file id=IBSheetLoadExcelFileFinder>\r\n");
                        sbResponse.append("<input type=submit>\r\n");
                        sbResponse.append("</form>\r\n");
                        sbResponse.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='" + url + "'></iframe>\r\n");
                        
                        sbResponse.append("<script type='text/javascript'>\r\n");
                        
                        sbResponse.append(" var targetWnd = null;\r\n");
                        sbResponse.append(" if (opener!=null) {\r\n");
                        sbResponse.append("     targetWnd = opener;\r\n");
                        sbResponse.append(" } else {\r\n");
                        sbResponse.append("     targetWnd = parent;\r\n");
                        sbResponse.append(" }\r\n");

                        sbResponse.append(" var D = document.getElementById('iform');\r\n");
                        sbResponse.append(" setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append(" function IBSheet_mLoadExcelCheck2(D)\r\n");
                        sbResponse.append(" {\r\n");
                        // 화일명 설정만 되면 Send
                        sbResponse.append("     var ff = document.getElementById('IBSheetLoadExcelFileFinder');\r\n");
                        sbResponse.append("     if (ff) {\r\n");
                        sbResponse.append("         var TheFileExt    = ff.value;\r\n");
                        sbResponse.append("         var allowFileType = {};\r\n");
                        sbResponse.append("         var allowfileExt  = '" + FileExt + "';\r\n");
                        sbResponse.append("         if (TheFileExt != '')\r\n");
                        sbResponse.append("         {\r\n");
                        sbResponse.append("             if (allowfileExt != '') {\r\n");
                        sbResponse.append("                 var allowfileExtArr = allowfileExt.split('|');\r\n");
                        sbResponse.append("                 for (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
                        sbResponse.append("                     allowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
                        sbResponse.append("                 }\r\n");
                        sbResponse.append("             } else {\r\n");
                        sbResponse.append("                 allowFileType = {'.xls':1, '.xlsx':1};\r\n");
                        sbResponse.append("             }\r\n");
                        sbResponse.append("             if (TheFileExt.indexOf('.') > -1)\r\n");
                        sbResponse.append("             {\r\n");
                        sbResponse.append("                 var filename = TheFileExt;\r\n");
                        sbResponse.append("                 TheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'), TheFileExt.length).toLowerCase();\r\n");
                        sbResponse.append("                 if (allowFileType[TheFileExt])\r\n");
                        sbResponse.append("                 {");
                        if (!"DirectLoadExcel".equals(request_.getParameter("SheetWork"))) {
                            sbResponse.append("                     try {\r\n");
                            sbResponse.append("                         var LoadExcelSheetIDList = [" + LoadExcelSheetIDList + "];\r\n");
                            sbResponse.append("                         for (var i=0; i<LoadExcelSheetIDList.length; i++) {\r\n");
                            sbResponse.append("                             targetWnd.Grids[LoadExcelSheetIDList[i]].ShowProcessDlg('Upload');\r\n");
                            sbResponse.append("                         }\r\n");
                            sbResponse.append("                     } catch(e) {\r\n");
                            sbResponse.append("                         window.parent.postMessage('IBSheetLoadExcelShowProcessDlg', '*');\r\n");
                            sbResponse.append("                     }\r\n");
                        }
                        sbResponse.append("                     D.submit();\r\n");
                        sbResponse.append("                     try {\r\n");
                        sbResponse.append("                         if (targetWnd.Grids.OnLoadFileSelect) {\r\n");
                        sbResponse.append("                             targetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID], 'EXCEL', filename);\r\n");
                        sbResponse.append("                         }\r\n");
                        sbResponse.append("                     } catch(e) {\r\n");
                        sbResponse.append("                         window.parent.postMessage('IBSheetLoadFileSelect^EXCEL^" + SheetID + "\\x03' + filename, '*');\r\n");
                        sbResponse.append("                     }\r\n");
                        sbResponse.append("                 } else {\r\n");
                        sbResponse.append("                     try {\r\n");
                        sbResponse.append("                         targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
                        sbResponse.append("                     } catch(e) {\r\n");
                        sbResponse.append("                         window.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + SheetID + "', '*');\r\n");
                        sbResponse.append("                     }\r\n");
                        sbResponse.append("                 }\r\n");
                        sbResponse.append("             } else {\r\n");
                        sbResponse.append("                 try {\r\n");
                        sbResponse.append("                     targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
                        sbResponse.append("                 } catch(e) {\r\n");
                        sbResponse.append("                     window.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + SheetID + "', '*');\r\n");
                        sbResponse.append("                 }\r\n");
                        sbResponse.append("             }\r\n");
                        sbResponse.append("         } else {\r\n");
                        sbResponse.append("             setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append("         }\r\n");
                        sbResponse.append("     } else {\r\n");
                        sbResponse.append("         setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append("     }\r\n");
                        sbResponse.append(" };\r\n");
                        
                        sbResponse.append("</script>\r\n");
                        
                        return sbResponse.toString();
                    }
                    if (!ServerFile.equals("")) {
                        // 서버에 파일명만 전달하여, 서버에 파일이 있는 경우.
                        uploadFileName_ = ServerFile;
                        uploadFileName_ = uploadFileName_.substring(uploadFileName_.lastIndexOf("/")+1);
                        uploadFileExt_ = uploadFileName_.substring(uploadFileName_.lastIndexOf(".") + 1).toLowerCase();
                        if (!isInsideFolder(tempFolder_, tempFolder_ + ServerFile)) {
                            IBLog.printlnLog(1, "LoadExcel Error!!! ServerFile is not valid.");
                            throw new IOException("ServerFile is not valid.");
                        }
                        fullSaveFileName_ = tempFolder_ + ServerFile;
                        return "";
                    }
                    
                    // 파일명과 확장명 추출
                    int startPos = 0;
                    int endPos = 0;
                    
                    startPos = common.getPos(0, rawDataBytes, "name=\"file\"; filename=".getBytes("8859_1"));
                    startPos = common.getPos(startPos, rawDataBytes, "\r\n\r\n".getBytes("8859_1"));
                    endPos = common.getPos(startPos, rawDataBytes, boundary_.getBytes("8859_1")) - boundary_.length() - 4;
                    
                    uploadFileName_ = rawdata.substring(rawdata.indexOf("filename=\"") + 10);
                    uploadFileName_ = uploadFileName_.substring(0, uploadFileName_.indexOf("\n"));
                    uploadFileName_ = uploadFileName_.substring(uploadFileName_.lastIndexOf("/") + 1, uploadFileName_.indexOf("\""));
                    uploadFileExt_ = uploadFileName_.substring(uploadFileName_.lastIndexOf(".") + 1).toLowerCase();
                    
                    int UniqNo = Common.getRandomValue((int)Math.pow(2, 30));
                    saveFileName_ = UniqNo + "." + uploadFileExt_;
                    if (!isInsideFolder(tempFolder_, tempFolder_ + saveFileName_)) {
                        IBLog.printlnLog(1, "LoadExcel Error!!! upload file name is not valid.");
                        throw new IOException("upload file name is not valid.");
                    }
                    FileOutputStream fileOut = null;
                    
                    fileOut = new FileOutputStream(tempFolder_ + saveFileName_);
                    fileOut.write(rawDataBytes, startPos, (endPos - startPos));
                    fileOut.flush();
                    fileOut.close();
                    
                    fullSaveFileName_ = tempFolder_ + saveFileName_;
                    return "";
                }
                return "";
            }
        } catch (Exception e) {
            throw e;
        } catch (Error e) {
            throw e;
        }
        
        String ret = "<script type='text/javascript'>try { parent.document.getElementById('IBSheetLoadExcelFileFinder').click();} catch(e) { window.parent.postMessage('IBSheetLoadExcelFileFinder', '*'); }</script>";      
        return ret;
    }

    /** 임시 폴더 문자열에 파일명을 붙여 만든 경로가 그 폴더 아래에 있는지 확인한다. */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        File base = new File(folder + "a").getCanonicalFile().getParentFile();
        File target = new File(path).getCanonicalFile();
        if (base == null) return false;
        for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) return true;
        }
        return false;
    }

    /** HTML 본문 및 속성값에 넣을 문자열의 특수문자를 엔티티로 바꾼다. */
    private static String escapeHtml(String s) {
        if (s == null) return s;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public String LoadExcelFile() throws Exception {
        return LoadExcelFile(true);
    }
    /**
     * 업로드된 엑셀 파일을 읽어 IBSheet에 전달할 결과를 만든다.
     * 
     * @return String , JSON 데이터를 담은 스크립트 HTML (DirectLoadExcel인 경우 빈 문자열)
     * @throws Exception 
     */
    @SuppressWarnings("rawtypes")
    public String LoadExcelFile(boolean skipNullRow) throws Exception {
       long t1 = 0;
       long t2 = 0;
       if (IBLog.nLogLevel >= 5) t1 = System.currentTimeMillis();
       StringBuilder sbResponse = new StringBuilder(1024);
       LinkedList<HashMap<Integer, String>> rawDataList = null;
       LinkedList<HashMap<String, String>> dataList = null;
       try {
               IBLog.printlnLog(4, "[LoadExcelFile] Start Job");
               String[] columnTagValue = columnTagValue_.split(delimSheet, -1);
               // 순서대로 파싱하여 sbResponse에 결과를 append함
               for (int i=0; i<columnTagValue.length; i++) {
                   this.columnTagValue_ = columnTagValue[i];
                   common.setLoadSheetInfo(sheetInfo_, columnTagValue_, fullSaveFileName_);
                   IBLog.printlnLog(4, "[LoadExcelFile] LoadSheetInfo completes.");
                   if (skipNullRow && sheetInfo_.Merge == 2) sheetInfo_.Merge = 1;
                   // 데이터 초기화
                   jsonIBSheetData_.setLength(0);
                   try {
                       if (!sheetInfo_.SkipEmptyRow) skipEmptyRow = false;
                       if (skipEmptyRow) skipRow = new HashSet<Integer>();
                       if (uploadFileExt_.indexOf("xlsx") >= 0) {
                       // 2007버전에 대한 처리
                           if (sheetInfo_.UseDOM == 0) {
                               rawDataList = LoadExcelSXSSF(skipNullRow, sheetInfo_.headerRows);
                           } else {
                               rawDataList = LoadExcelHSSF(skipNullRow, sheetInfo_.headerRows);
                           }
                       } else {
                           // 97,2003버전에 대한 처리
                           rawDataList = LoadExcelHSSF(skipNullRow, sheetInfo_.headerRows);
                       }
                       IBLog.printlnLog(4, "[LoadExcelFile] LoadExcel-Header completes.");
                       if (IBLog.nLogLevel >= 6) {
                           for (int j=0; j<rawDataList.size(); j++) IBLog.printlnLog(6, "rawDataList:"+new TreeMap(rawDataList.get(j)));
                       }
                       mergeInfo_ = null;
                       if (sheetInfo_.Merge != 0) mergeInfo_ = getMergeInfo(rawDataList, skipNullRow, sheetInfo_.headerRows);
                       else mergeInfo_ = new HashMap<String, String>();
                       IBLog.printlnLog(4, "[LoadExcelFile] Parsing MergeInfo for Header completes.");
                       // HeaderRow Count 만큼 파싱하여 ColumnOrder를 추출함.
                       if (arrangeColumnOrder(rawDataList) < 0) {
                           // Strict Header 오류 처리
                           dataList = new LinkedList<HashMap<String, String>>();
                       } else {
                           if (uploadFileExt_.indexOf("xlsx") >= 0) {
                               // 2007버전에 대한 처리
                               if (sheetInfo_.UseDOM == 0) {
                                   rawDataList = LoadExcelSXSSF(skipNullRow);
                                   for (Map map : rawDataList) {
                                       if (!map.containsKey(map.size())) {
                                           map.put(map.size(), "S" + DELIM_CELL_DATA4SVR);
                                       }
                                   }
                               } else {
                                   rawDataList = LoadExcelHSSF(skipNullRow);
                               }
                           } else {
                               // 97,2003버전에 대한 처리
                               rawDataList = LoadExcelHSSF(skipNullRow);
                           }
                           IBLog.printlnLog(4, "[LoadExcelFile] LoadExcel-Data completes");
                           if (IBLog.nLogLevel == 6) {
                               for (int j=0; j<rawDataList.size(); j++) IBLog.printlnLog(6, "rawDataListAll[" + j + "]:"+new TreeMap(rawDataList.get(j)));
                           }
                           if ((maxRows_ > 0) && (rawDataList.size() > maxRows_)) {
                               rawDataList = null;
                               IBLog.printlnLog(3, "LoadExcel Error!!! Data size over Max Row.");
                               resultString_ = "\"Result\" : {\"Code\":-1, \"Message\":\"OverMaxRow\"},";
                           } else { // Data!!!
                               if (sheetInfo_.Merge != 0) mergeInfo_ = getMergeInfo(rawDataList, skipNullRow, -1);
                               IBLog.printlnLog(4, "[LoadExcelFile] Parsing all MergeInfo completes.");
                               dataList = processData(rawDataList);
                               rawDataList = null;  // 불필요한 메모리를 해제한다.
                               IBLog.printlnLog(4, "[LoadExcelFile] processData completes.");
                           }
                       }
                   } catch (MaxColumnOverException e) {
                       IBLog.printlnLog(3, "LoadExcel Error!!! Data size over Max Column.");
                       resultString_ = "\"Result\" : {\"Code\":-3, \"Message\":\"OverMaxColumn\"},";
                   }
                   if (!isDirectLoad_) {
                       String sUnMatchColumn = "";
                       // Client에 전송하기 위한 JavaScript 생성
                       if (!sheetInfo_.SheetID.equals("")) {
                           sbResponse.append("<!doctype html><head>");
                           sbResponse.append("<script>window.parent.postMessage(");
                           sbResponse.append("'IBSheetOnLoadExcel^" + CommonUtil.getJsStr(sheetInfo_.IBSheetID)
                               + "^" + sheetInfo_.LoadRowCount + "^EXCEL^Append=" + CommonUtil.getJsStr(sheetInfo_.Append));
                           sbResponse.append("\u0003");
                           sbResponse.append("{" + resultString_
                               + "\"data\":[["
                               + jsonIBSheetData_.toString() + "]]}'"
                               + ", '*'); </script></head></html>");
                       } else {
                           sbResponse.append("<!doctype html><head>");
                           sbResponse.append("<script>var targetWnd = null; ");
                           sbResponse.append("if (opener!=null) {targetWnd = opener;} else {targetWnd = parent;} ");
                           sbResponse.append("targetWnd['" + CommonUtil.getJsStr(sheetInfo_.IBSheetID)
                               + "_gJson']='{" + resultString_
                               + "\"data\":[["
                               + jsonIBSheetData_.toString() + "]]}';");
                           sbResponse.append((sheetInfo_.SearchMode.equals("3") || sheetInfo_.SearchMode.equals("4")) ?
                               ("targetWnd['" + CommonUtil.getJsStr(sheetInfo_.IBSheetID) + "'].SetTotalRows(" + sheetInfo_.LoadRowCount + ", " + sheetInfo_.Append + ");") : "");
                           sbResponse.append("targetWnd['" + CommonUtil.getJsStr(sheetInfo_.IBSheetID) + "'].DoSearchScript('" + CommonUtil.getJsStr(sheetInfo_.IBSheetID)
                               + "_gJson', {Type:'EXCEL', Append:'" + CommonUtil.getJsStr(sheetInfo_.Append) + "'});");
                           if (sheetInfo_.bUnMatchColHidden == 1) {
                               sbResponse.append("targetWnd['" + CommonUtil.getJsStr(sheetInfo_.IBSheetID) + "'].mUnMatchColHidden('" + sUnMatchColumn + "');");
                           }
                           sbResponse.append("</script></head></body></html>");
                       }
                       IBLog.printlnLog(4, "[LoadExcelFile] json creation completes.");
                   }
               }
           
       } catch (Exception e) {
           throw e;
       } catch (Error e) {
           throw e;
       } finally {
           if (npoifs != null) { npoifs.close(); npoifs = null; }
           if (pkg != null) { pkg.close(); pkg = null; }
           if (workBook != null) { workBook = null; }
           if (rawDataList != null) rawDataList = null;
           if (mergeInfo_ != null) {
               mergeInfo_.clear();
               mergeInfo_ = null;
           } try {
               if (this.sheetInfo_.ServerFile.equals("")) {
                   // 서버에 전달된 파일명이 없으면 로딩한 이후에 임시 파일을 삭제한다. 그렇지 않으면 유지한다.
                   common.mDeleteFile(fullSaveFileName_);
               }
           } catch (Exception e3) {
               e3.printStackTrace();
           }
        }
       if (IBLog.nLogLevel >= 5){
           t2 = System.currentTimeMillis();
           IBLog.printlnLog(5, "[LoadExcelFile] elapsed time(ms): " + (t2 - t1));
       }
       // DirectLoadExcel인 경우에 SHEETDATA를 세팅
       if (isDirectLoad_) {
           try {
               request_.setAttribute("SHEETDATA", dataList);
               String extendParam = common.GetExcelParam(sheetInfo_.ColumnTag, "ExtendParam");
               common.SetPropValue(extendParam, request_);
               String forwardPath = (String)request_.getAttribute("FP");
               if (forwardPath != null && !"".equals(forwardPath)) {
                   if (!CommonUtil.isForwardPage(forwardPath)) throw new IOException("FP is not valid.");
                   request_.getRequestDispatcher(forwardPath + "?IBResult=" + resultString_).forward(request_, response_);
               } else
                   IBLog.printlnLog(1, "DirectLoadExcel Error!!! FP is NULL");
               return "";
           } catch(Exception e) {
               e.printStackTrace();
               throw e;
           }
       } else {
           return sbResponse.toString();
       }
    }

    /** Excel 2007 (xlsx) 버전에 대한 Row 데이터를 불러온다. */
    private LinkedList<HashMap<Integer, String>> LoadExcelSXSSF(boolean skipNullRow) throws Exception {
        return LoadExcelSXSSF(skipNullRow, -1);
    }

    /** Excel 2007 (xlsx) 버전에 대한 Row 데이터를 불러온다. */
    private LinkedList<HashMap<Integer, String>> LoadExcelSXSSF(boolean skipNullRow, int nStopCount) throws Exception {
        int minColumns = 2; // Minimum 2 Columns
        OPCPackage p;
        p = OPCPackage.open(sheetInfo_.filePath, PackageAccess.READ);
        XLSX2CSV xlsx2csv = new XLSX2CSV(p, minColumns, sheetInfo_);
        LinkedList<HashMap<Integer, String>> li = xlsx2csv.process(skipNullRow, nStopCount);
        xlsx2csv.close();
        xlsx2csv = null;
        p.close();
        p = null;
        if (skipEmptyRow) {
            String _temp = null;
            String[] _arr = null;
            int rownum = 0;
            boolean hasField = false;
            HashMap<Integer, String> cells = null;
            Iterator<HashMap<Integer, String>> i = null;
            i = li.iterator();
            while (i.hasNext()) {
                hasField = false;
                cells = i.next();
                for (int key : cells.keySet()) {
                    _temp = cells.get(key);
                    if (_temp == null) continue;
                    _arr = _temp.split(DELIM_CELL_DATA4SVR);
                    if (_arr.length > 1 && _arr[1] != null && !"".equals(_arr[1])) {
                        hasField = true;
                        break;
                    }
                }
                if (!hasField) {
                    if (skipRow != null) skipRow.add(rownum);
                    rownum++;
                    i.remove();
                } else rownum++;
            }
            return li;
        } else return li;
    }
    
    /** 엑셀파일을 로딩한 후 해당 시트를 얻어낸다. */
    private void getSheet() throws Exception { getSheet(false); }
    Workbook workBook = null;
    NPOIFSFileSystem npoifs = null;
    OPCPackage pkg = null;
    private void getSheet(boolean isFirst) throws Exception {
        IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] Enter getSheet()");
        File f = new File(sheetInfo_.filePath);
        IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a File object is Created");
        if (workBook == null) {
            try {
                npoifs = new NPOIFSFileSystem(f);
                IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a NPOIFSFileSystem object is Created");
                workBook = WorkbookFactory.create(npoifs);
                IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a WorkbookFactory object is Created");
            } catch(OfficeXmlFileException ofe) {
                pkg = OPCPackage.open(f);
                IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a OPCPackage object is Created");
                workBook = WorkbookFactory.create(pkg);
                IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a WorkbookFactory object is Created");
            }
        }
        int sheetNum = workBook.getNumberOfSheets();
        int k = 0;
        for (k = 0; k < sheetNum; k++) {
            // 워크시트 번호가 0이면 모든 시트가 대상이 된다. 그렇지 않으면, 엑셀번호는 1부터 시작하므로, -1해서 처리한다.
            boolean isMatched = !sheetInfo_.WorkSheetName.equals("")
                    ? sheetInfo_.WorkSheetName.equals(workBook.getSheetName(k))
                    : sheetInfo_.WorkSheetNo == 0 || k == (sheetInfo_.WorkSheetNo - 1);
            if (isMatched) {
                sheet_ = workBook.getSheetAt(k);
                try {
                    if (isFirst) {
                        int lastCellNum =  sheet_.getRow(0).getLastCellNum();
                        if (lastCellNum > 0) {
                            sheet_.getRow(0).createCell(lastCellNum+1).setCellValue("");
                        }                    
                    }
                } catch (Exception e) {
                }
                IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a matching sheet is found");
            }
        }
        
    }

    boolean checkAdjustedColDate(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        boolean isSet = false;
        for (nAdustedColIdx = 0; nAdustedColIdx < sheetInfo_.ColOrder.length && sheetInfo_.ColOrder[nAdustedColIdx] != nExcelColIdx; nAdustedColIdx++);
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            isSet = false;
        } else {
            if (sheetInfo_.DatePattern[0][nAdustedColIdx].endsWith("Format")) {
                isSet = true;
            }
        }
        return isSet;
    }

    String getAdjustedColFormat(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        String sColFormat = "";
        for (nAdustedColIdx = 0; nAdustedColIdx < sheetInfo_.ColOrder.length && sheetInfo_.ColOrder[nAdustedColIdx] != nExcelColIdx; nAdustedColIdx++);
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            sColFormat = "";
        } else {
            sColFormat = sheetInfo_.RecordFormat[0][nAdustedColIdx];
        }
        return sColFormat;
    }

    String getAdjustedColType(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        String sColType = "";
        for (nAdustedColIdx = 0; nAdustedColIdx < sheetInfo_.ColOrder.length && sheetInfo_.ColOrder[nAdustedColIdx] != nExcelColIdx; nAdustedColIdx++);
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            sColType = "";
        } else {
            sColType = sheetInfo_.RecordType[0][nAdustedColIdx];
        }
        return sColType;
    }

    private String parseExcelNumber(String sCellValue, String sCellFormat, int nCellIdx) {
        String sRetValue = "";
        String sIBColType = getAdjustedColType(nCellIdx);
        if (sIBColType.equalsIgnoreCase("Int") || sIBColType.equalsIgnoreCase("Float")) {
            sRetValue = new DecimalFormat("0.################").format(Double.parseDouble(sCellValue));
            String recordFormat = getAdjustedColFormat(nCellIdx);
            if (recordFormat.indexOf(".") > -1 && sCellValue.indexOf(".") > -1) {
                try {
                    int nidx = recordFormat.split("\\.")[1].length();
                    String[] x = sCellValue.split("\\.");
                    if (x[1].length() > nidx) {
                        // 컬럼 Format의 소수 자릿수로 맞춘다.
                        sRetValue = String.format("%." + nidx +"f", Double.parseDouble(sRetValue));
                    }
                } catch (Exception e) {
                }
            }
        } else {
            if (sCellFormat != null && sCellFormat.contains("E+")) {
                sRetValue = new DecimalFormat(sCellFormat.replace("E+", "E")).format(Double.parseDouble(sCellValue));
                if (!sRetValue.contains("E-"))
                    sRetValue = sRetValue.replace("E", "E+");
            } else {
                sRetValue = new DecimalFormat("0.########").format(Double.parseDouble(sCellValue));
            }
        }
        return sRetValue;
    }
    /** Excel 97-2003 (xls) 버전에 대한 Row 데이터를 불러온다. */
    private LinkedList<HashMap<Integer, String>> LoadExcelHSSF(boolean skipNullRow) throws Exception {
        return LoadExcelHSSF(skipNullRow, -1);
    }
    /** Excel 97-2003 (xls) 버전에 대한 Row 데이터를 불러온다. */
    private LinkedList<HashMap<Integer, String>> LoadExcelHSSF(boolean skipNullRow, int nStopCount) throws Exception {
        Row row = null;
        Cell cell = null;
        DecimalFormat df = new DecimalFormat("#.#################");
        String cellValue = "";
        String type = "S";
        int cells = 0;
        int cellIdx = 0;
        int rows = 0;
        int c = 0;
        boolean isHeaderStage = true;
        int nCurRowCnt = 0;//Count of currently rows
        int nFullCnt = 0;//Full Row Count 
        String sCellFormat = "";
        String sIBColType = "";
        HashMap<Integer, String> mapColData = null;
        LinkedList<HashMap<Integer, String>> listRowData = new LinkedList<HashMap<Integer, String>>();
        boolean hasField = false;
        String _temp = null;
        String[] _arr = null;
        // get the sheet
        if (nStopCount == -1) {
            getSheet(false);
        } else {
            getSheet(true);
        }
        rows = sheet_.getLastRowNum();
        if (sheetInfo_.EndRow != 0 && rows > (sheetInfo_.EndRow - 1)) {
            rows = sheetInfo_.EndRow - 1;
        }
        for (int r = sheetInfo_.StartRow - 1; r<= rows; r++) {
            if (nStopCount > 0 && nStopCount <= nCurRowCnt)
                break;
            if (isHeaderStage && nCurRowCnt >= sheetInfo_.headerRows)
                isHeaderStage = false;
            row = sheet_.getRow(r);
            if (row != null) {
                cells = row.getLastCellNum();
                if (maxColumns_ > 0 && maxColumns_ < cells) {
                    throw new MaxColumnOverException("maxColums[" + maxColumns_ + "] over");
                }
                mapColData = new HashMap<Integer, String>();
                for (c = sheetInfo_.StartCol - 1; c <= cells; c++) {
                    type = "S";
                    cellValue = "";
                    cellIdx = c - (sheetInfo_.StartCol - 1);
                    sCellFormat = "";
                    sIBColType = "";
                    cell = row.getCell(c);
                    if (cell == null) {
                        cellValue = "";
                    } else {
                        sCellFormat = cell.getCellStyle().getDataFormatString();
                        if (sCellFormat != null && sCellFormat.equals("General")) {
                            try {
                                if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                                    if (!"".equals(cell.getStringCellValue())) {
                                        cell.setCellType(Cell.CELL_TYPE_STRING);
                                    }               
                                } else {
                                    cell.setCellType(Cell.CELL_TYPE_STRING);
                                }   
                            } catch (Exception e) {
                            }
                        }
                        switch (cell.getCellType()) {
                        case Cell.CELL_TYPE_NUMERIC:
                            if (isHeaderStage && DateUtil.isCellDateFormatted(cell)) {
                                // 숫자가 날짜형인 경우 epoch time값을 반환한다.(Header에 날짜형일 경우)
                                type = "D";
                                cellValue = String.valueOf(cell.getDateCellValue().getTime());
                                // 날짜값과 기본형식 문자열을 함께 저장
                                	if (sCellFormat.equals("m/d/yy")) {
                                		type = "D2";
                                		cellValue += DELIM_CELL_DATE2DUEL;
                                		cellValue += new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(cell.getDateCellValue());
                                	}
                            } else if (!isHeaderStage && checkAdjustedColDate(cellIdx)) {
                                type = "D";
                                cellValue = String.valueOf(cell.getDateCellValue().getTime());
                            } else if (!isHeaderStage && DateUtil.isCellDateFormatted(cell)) {
                                type = "D";
                                cellValue = String.valueOf(cell.getDateCellValue().getTime());
                                // 날짜값과 기본형식 문자열을 함께 저장
                                	if (sCellFormat.equals("m/d/yy")) {
                                		type = "D2";
                                		cellValue += DELIM_CELL_DATE2DUEL;
                                		cellValue += new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(cell.getDateCellValue());
                                	}
                            } else {
                                type = "N";
                                cell.setCellType(Cell.CELL_TYPE_STRING);    // deprecated
                                cellValue = cell.getStringCellValue();
                                cellValue = parseExcelNumber(cellValue, sCellFormat, cellIdx);
                            }
                            break;
                        case Cell.CELL_TYPE_BOOLEAN:
                            cellValue = Boolean.toString(cell.getBooleanCellValue());
                            break;
                        case Cell.CELL_TYPE_STRING:
                        case Cell.CELL_TYPE_BLANK:
                        case Cell.CELL_TYPE_ERROR:
                            cellValue = "";
                            type = "S";
                            try {
                                cellValue = cell.getStringCellValue();
                                type = "S";
                            } catch(IllegalStateException e) {
                                try {
                                    cell.setCellType(Cell.CELL_TYPE_STRING);
                                    cellValue = cell.getStringCellValue();
                                    type = "S";
                                    // 지수 표기로 변환된 숫자 문자열을 숫자로 되돌린다.
                                    if (cellValue.length() > 4 && cellValue.indexOf("E") > -1 && (cellValue + "  ").substring(1, 2).equals(".") && cellValue.substring(cellValue.length() - 4, cellValue.length()).indexOf("E") > -1) {
                                        cellValue = df.format((Double.parseDouble(cellValue)));
                                        type = "N";
                                    }
                                } catch(Exception e2) {
                                    cellValue = "";
                                    type = "S";
                                }
                            }
                            break;
                        case Cell.CELL_TYPE_FORMULA:  // 수식인 경우 getCachedFormulaResultType으로 계산 결과값을 가져온다.
                            cellValue = "";
                            type = "S";
                            try {
                                cellValue = cell.getStringCellValue();
                                if (cellValue.matches("[-+]?\\d*\\.?\\d+")) {
                                    cellValue = parseExcelNumber(cellValue, sCellFormat, cellIdx);
                                }
                            } catch(IllegalStateException e){
                                try {
                                    switch (cell.getCachedFormulaResultType()) {
                                        case Cell.CELL_TYPE_NUMERIC:
                                            cellValue = parseExcelNumber(String.valueOf(cell.getNumericCellValue()), sCellFormat, cellIdx);
                                            break;
                                        default:
                                            cell.setCellType(Cell.CELL_TYPE_STRING);
                                            cellValue = cell.getStringCellValue();
                                            type = "S";
                                            // 지수 표기로 변환된 숫자 문자열을 숫자로 되돌린다.
                                            if (cellValue.length() > 4 && cellValue.indexOf("E") > -1 && (cellValue + "  ").substring(1, 2).equals(".") && cellValue.substring(cellValue.length() - 4, cellValue.length()).indexOf("E") > -1) {
                                                cellValue = df.format((Double.parseDouble(cellValue)));
                                                type = "N";
                                                cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                                            }
                                            break;
                                    }
                                } catch (Exception e2) {
                                    cellValue = "";
                                    type = "S";
                                }
                            } catch (Exception ex) {
                                cellValue = "";
                                type = "S";
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    mapColData.put(cellIdx, type + DELIM_CELL_DATA4SVR + cellValue);
                }
                if (skipEmptyRow) {
                    for (int key : mapColData.keySet()) {
                        hasField = false;
                        _temp = mapColData.get(key);
                        if (_temp == null) continue;
                        _arr = _temp.split(DELIM_CELL_DATA4SVR);
                        if (_arr.length > 1 && _arr[1] != null && !"".equals(_arr[1])) {
                            hasField = true;
                            break;
                        }
                    }
                    if (!hasField) {
                        if (skipRow != null) skipRow.add(nFullCnt);
                        mapColData = null;
                        nFullCnt++;
                        continue;
                    }
                }
                if (mapColData != null) {
                    listRowData.add(mapColData);
                    nCurRowCnt++;
                }
                nFullCnt++;
            } else {
                if (!skipNullRow) {
                    listRowData.add(new HashMap<Integer, String>());
                    nCurRowCnt++;
                    nFullCnt++;
                }
            }
        }
        return listRowData;
    }

    /**
     * 엑셀 시트에 대한 병합 정보를 반환한다 ( Key = RowIdx_ColIdx , Value = 병합된 셀 값 또는 Span 정보(JSON) )
     * 
     * @param li , 엑셀 Row 데이터가 저장된 LinkedList 객체
     * @param skipNullRow , 로딩 처리시 빈칸에 대한 처리 방식
     * @param nStopCount , 병합 정보를 얻기 위해 Row 데이터를 스캔시 읽어들일 최대 행수
     * @return , HashMap 변수명 mergeInfo_ (병합 정보 저장)
     * @throws Exception
     */
    private HashMap<String, String> getMergeInfo(LinkedList<HashMap<Integer, String>> li, boolean skipNullRow, int nStopCount) throws Exception {
        int lastC = 0;
        String val = "";
        String cn = "";
        String span = "";
        boolean bProcMergeInfo = (sheetInfo_.Merge == 2 && sheetInfo_.UseJsonAttribute == 1 && skipNullRow == false);  // Merge2 and MergeAttrInfo and not skipNullRow
        if (sheet_ == null) getSheet(true);
        int max = sheet_.getNumMergedRegions();
        IBLog.printlnLog(5, "get Merge Count :" + max);
        HashMap<String, String> mergeInfo = new HashMap<String, String>();
        if (max == 0) return mergeInfo;
        CellRangeAddress merged = null;
        for (int i = 0; i < max; i++) {
            
            merged = sheet_.getMergedRegion(i);
            int firstR = merged.getFirstRow() - (sheetInfo_.StartRow - 1);
            int lastR = merged.getLastRow() - (sheetInfo_.StartRow - 1);
            int firstC = merged.getFirstColumn() - (sheetInfo_.StartCol - 1);
            lastC = merged.getLastColumn() - (sheetInfo_.StartCol - 1);
            if (skipRow != null) {
                int r0 = firstR, r1 = lastR;
                for (int x : skipRow) {
                    if (r0 >= x) {
                        firstR--; lastR--;
                    } else if (r1 >= x) {
                        lastR--;
                    }
                }
            }
            if (firstR >= 0 && firstC >= 0 && (nStopCount < 0 || (lastR < nStopCount && firstR <= nStopCount))) {
                span = "";
                if (bProcMergeInfo) {
                    if (firstC <= sheetInfo_.UserSaveName[0].length - 1) {
                        cn = sheetInfo_.UserSaveName[0][firstC];
                        int r = lastR - firstR + 1;
                        int c = lastC - firstC + 1;
                        if (r > 1) span = "\"" + cn + "#RowSpan\":\"" + r + "\"";
                        if (c > 1) {
                            span = r > 1 ? (span + ", ") : span;
                            span = span + "\"" + cn + "#ColSpan\":\"" + c + "\"";
                        }
                        mergeInfo.put(firstR + "_" + cn, span);
                    }
                } else {
                    if (li.size() > firstR) {
                        val = li.get(firstR).get(firstC);
                        if (val == null) val = "S" + DELIM_CELL_DATA4SVR;
                        for (int r = firstR; r <= lastR; r++)
                            for (int c = firstC; c <= lastC; c++)
                                mergeInfo.put(r + "_" + c, val);
                    }
                }
            }
        }
        merged = null;
        IBLog.printlnLog(6, "mergeInfo:"+new TreeMap<String, String>(mergeInfo));
        return mergeInfo;
    }

    /** Header 라인을 분석해서 해당 Column 의 데이터 위치 순서를 재정립한다. */
    @SuppressWarnings("rawtypes")
    private int arrangeColumnOrder(LinkedList<HashMap<Integer, String>> li) {
        int iRetVal = 0;
        int i = 0;
        int j = 0;
        String mKey = "";
        int startRow = 0;
        if (sheetInfo_.Mode.equals("headermatch") && !sheetInfo_.isColumnMapping) {
            if (li.size() == 0 || li.size() < sheetInfo_.headerRows) {
                return (iRetVal = -1);
            }
            startRow = sheetInfo_.headerRows;
            int matchedCnt = 0;
            int headerTextLen = sheetInfo_.HeaderText.length - 1;
            String headerTextFull = "";
            String[] headerTextIBS = new String[sheetInfo_.MaxCols];
            HashMap<Integer, String> headerTextXLS = new HashMap<Integer, String>();
            HashMap<Integer, String> mapRawExcel = null;
            Iterator<Integer> iteratorCurRow = null;
            Iterator<Integer> iteratorAllRow = null;
            Integer keyColIdx = null;
            String valueCell = null;
            // Excel 시트의 모든 Header Cell 텍스트를 열별로 저장(Merge된 경우 병합 정보의 값을 사용한다.)
            int nOldHeaderCnt = 0;
            for (j = 0; j < sheetInfo_.headerRows; j++) {
                mapRawExcel = new HashMap<Integer, String>(li.get(j));   // mapRawExcel 카피(모든 ColExcel Index를 빠짐없이 헤더 맵인 headerTextXLS에 추가하도록 함)
                iteratorAllRow = headerTextXLS.keySet().iterator();
                while (iteratorAllRow.hasNext()) {
                    keyColIdx = iteratorAllRow.next();
                    valueCell = headerTextXLS.get(keyColIdx);
                    // 이전 줄에 있던 칸이 현재 줄에서 빠진 경우 빈 값으로 채운다.
                    if (!mapRawExcel.containsKey(keyColIdx)) mapRawExcel.put(keyColIdx, "S" + DELIM_CELL_DATA4SVR);  // Missed ColExcel Index
                }
                iteratorCurRow = mapRawExcel.keySet().iterator();
                while (iteratorCurRow.hasNext()) {
                    keyColIdx = iteratorCurRow.next();
                    valueCell = mapRawExcel.get(keyColIdx);
                    mKey = j + "_" + keyColIdx;
                    if (mergeInfo_.containsKey(mKey)) {
                        valueCell = mergeInfo_.get(mKey);
                    }
                    if (valueCell == null) IBLog.printlnLog(5, "NULL");
                    String[] values = valueCell.split(DELIM_CELL_DATA4SVR, 2);
                    String headerText = common.replace(values[1], "(*)", "");
                    headerTextFull = headerTextXLS.get(keyColIdx);
                    if (headerTextFull == null) {
                        headerTextFull = "";
                        nOldHeaderCnt = 0;
                    } else {
                        nOldHeaderCnt = headerTextFull.split(DELIM_CELL_DATA4SVR, -1).length;
                    }

                    // 이전 줄에서 헤더가 없었던 만큼 구분자를 채운다.
                    for (int k = nOldHeaderCnt; k < j; headerTextFull += DELIM_CELL_DATA4SVR, k++);
                    headerTextFull += DELIM_CELL_DATA4SVR + headerText;
                    headerTextXLS.put(keyColIdx, headerTextFull);
                }
            }
            IBLog.printlnLog(6, "mergeInfo_ [" + (new TreeMap(mergeInfo_)) + "]");
            IBLog.printlnLog(6, "headerTextXLS [" + (new TreeMap(headerTextXLS)) + "]");
            IBLog.printLog(6, "headerTextIBS [");
            
            for (i = 0; i < sheetInfo_.HeaderText.length; i++) {
                for (j = 0; j < sheetInfo_.HeaderText[i].length; j++) {
                    if (i == 0) headerTextIBS[j] = "";
                    headerTextIBS[j] += (DELIM_CELL_DATA4SVR + (common.replace(sheetInfo_.HeaderText[i][j], "\r\n", "\n")));
                    
                    if (i == (sheetInfo_.HeaderText.length - 1)) {
                        IBLog.print(6, headerTextIBS[j] + ",");
                    }
                }
            }
            IBLog.println(6, "]");
            sheetInfo_.UsedCol = new boolean[sheetInfo_.MaxCols];
            // sheetInfo_.ColOrder 값은 Excel 데이터 열 인덱스값으로 채워진다.
            // sheetInfo_.UsedCol 값은 Header Text로 매칭된 sheetInfo_.ColOrder 값의 중복 체크를 위함.

            iteratorCurRow = headerTextXLS.keySet().iterator();
            int rowCols = 0;
            while (iteratorCurRow.hasNext()) {
                keyColIdx = iteratorCurRow.next();
                if (keyColIdx.intValue() > rowCols) rowCols = keyColIdx.intValue();
            }
            for (int x = 0; x <= rowCols; x++) {
                keyColIdx = x;
                valueCell = headerTextXLS.get(keyColIdx);
                String headerText = common.replace(valueCell, "\r\n", "\n");
                for (i = 0; i < headerTextIBS.length; i++) {
                    if (headerTextIBS[i].equals(headerText) && !sheetInfo_.UsedCol[i]) {
                        sheetInfo_.ColOrder[i] = keyColIdx;
                        sheetInfo_.UsedCol[i] = true;
                        ++matchedCnt;
                        break;
                    }
                }
                boolean isNotEmpty = false;
                for (int k=0; k<sheetInfo_.ColOrder.length; k++) {
                    if (sheetInfo_.ColOrder[k] == keyColIdx.intValue()) {
                        isNotEmpty = true;
                        break;
                    }
                }
            }
            if (strictHeaderMatch_) {
                if (matchedCnt != sheetInfo_.HeaderText[headerTextLen].length) {
                    li.clear();
                    resultString_ = "\"Result\" : {\"Code\":-2, \"Message\":\"NoMatchedHeader\"},";
                    return (iRetVal = -1);
                }
            }
        } else if (sheetInfo_.Mode.equals("headerskip") || sheetInfo_.Mode.equals("noheader")) {
            if (sheetInfo_.Mode.equals("headerskip")) startRow = sheetInfo_.headerRows;
            // Columns를 순서대로 나열하도록 한다.
            if (!sheetInfo_.isColumnMapping) {
                for (i = 0; i < sheetInfo_.MaxCols; i++) {
                    sheetInfo_.ColOrder[i] = i;
                }
            }
        }
        
        if (sheetInfo_.isColumnMapping) {
            startRow = sheetInfo_.headerRows;
            for (i = 0; i < sheetInfo_.ColumnMapping.length; i++) {
                int col = -1;
                try {
                    col = Integer.parseInt(sheetInfo_.ColumnMapping[i]) - 1;
                } catch (Exception e) {
                    col = -1;
                }
                sheetInfo_.ColOrder[i] = col;
            }
            
            return iRetVal;//skip below steps
        }
        return iRetVal;
    }

    /** LinkedList 변수값으로 전달된 엑셀 데이터를 전송을 위한 JSON 문자열로 변환한다. */
    private LinkedList<HashMap<String, String>> processData(LinkedList<HashMap<Integer, String>> li) throws Exception {
        int i = 0;
        String mKey = "";
        LinkedList<HashMap<String, String>> datalist = new LinkedList<HashMap<String, String>>();
        int startRow = sheetInfo_.headerRows;
        // Header Processing !!!
        for (i = 0; i < startRow; i++) {
            if(li.size() > 0) li.remove(0);
        }
        sheetInfo_.LoadRowCount = li.size();
        int row = startRow;
        int col = -1;
        int rowNumber = 0;
        boolean isDate = false;
        String cellValue = "";
        String value = "";
        String key = "";
        String[] values = new String[2];
        String cName = "";
        int rNum = 0;
        while (!li.isEmpty()) {
            rowNumber = ((row - sheetInfo_.headerRows + sheetInfo_.StartRow - 1) % sheetInfo_.RecordType.length);
            HashMap<Integer, String> map = li.get(0); // 첫번째 줄
            HashMap<String, String> datamap = new HashMap<String, String>(); // Data Row
            // Column 별 Data 처리 루틴
            for (i = 0; i < sheetInfo_.MaxCols; i++) {
                if (sheetInfo_.StatusColIndex != i) {
                    isDate = false;
                    cellValue = "";
                    col = sheetInfo_.ColOrder[i];
                    cName = sheetInfo_.UserSaveName[rowNumber][i];
                    value = null;
                    if (col != -1) {
                        // Value = 숫자형태, 날짜형태, 문자형태 모두를 처리 가능한 DataCellValue 리턴
                        value = map.get(col);
                        mKey = row + "_" + col;
                        // 해당 Row, Column 에 병합된 정보가 있다면, 실제 Data 대신 병합 정보리턴
                        if (mergeInfo_.containsKey(mKey) && sheetInfo_.Merge != 2) {
                            value = mergeInfo_.get(mKey);
                        }
                    }

                    if (value != null) {
                        // values[0] = 데이터 타입(S, N, D, D2); values[1] = 데이터
                        values = value.split(DELIM_CELL_DATA4SVR, 2);
                        if (values[0].startsWith("D")) {
                            isDate = true;
                        }
                        cellValue = values[1];
                    }
                    if ("I".equals(sheetInfo_.RecordTypeKind[rowNumber][i]) || "C".equals(sheetInfo_.RecordTypeKind[rowNumber][i])) {
                        if (!cellValue.equals("") ) { 
                        	try {
                        		cellValue = String.valueOf((long) Double.parseDouble(cellValue));
                        	} catch(Exception e) { }
                        }
                    } else if (isDate && !"".equals(cellValue) ) {
                    	if (sheetInfo_.dateFormat[rowNumber][i] != null) {
                        	if (values[0].equals("D2")) cellValue = cellValue.split(DELIM_CELL_DATE2DUEL, 2)[0];
	                    	SimpleDateFormat sf = sheetInfo_.dateFormat[rowNumber][i];
	                    	String fs = sf.toPattern();
	                    	if (fs.indexOf("hh") < 0 && fs.indexOf("h") > -1) {
	                    		fs = fs.replace("h", "HH");
	                    		sf = new SimpleDateFormat(fs);
	                    	}
	                    	cellValue = sf.format(new Date(Long.parseLong(cellValue)));   // Custom 또는 기타 날짜형식 처리
	                    } else {
	                    	// 기본형식 날짜 문자열 사용
	                    	if (values[0].equals("D2")) cellValue = cellValue.split(DELIM_CELL_DATE2DUEL, 2)[1];
	                    }
                    }
                    cellValue = common.replace(cellValue, "&lt;", "&amp;lt;");
                    cellValue = common.replace(cellValue, "&gt;", "&amp;gt;");
                    cellValue = common.replace(cellValue, "<", "&lt;");
                    cellValue = common.replace(cellValue, ">", "&gt;");
                    if (isDirectLoad_) {
                        if (col != -1 || null2Blank_) datamap.put(sheetInfo_.UserSaveName[0][i], cellValue);
                    } else {
                        datamap.put(cName, cellValue);
                    }
                }
            }
            if (!isDirectLoad_) {
                if (sheetInfo_.StatusColIndex > -1) datamap.put(sheetInfo_.UserSaveName[rowNumber][sheetInfo_.StatusColIndex], "I");
                // 콜백함수 실행
                if (callbackEvent != null)
                    callbackEvent.callback(datamap);
                if (rNum > 0) jsonIBSheetData_ .append(",");
                jsonIBSheetData_ .append("{");
                for (i = 0; i < sheetInfo_.MaxCols; i++) {
                    key = sheetInfo_.UserSaveName[rowNumber][i];
                    if (i != 0) jsonIBSheetData_ .append(",");
                    jsonIBSheetData_ .append("\"" + key + "\":\"" + common.jsonReplace(datamap.get(key)) + "\"");
                    // UseJsonAttribute_ - MergeInfo 입력
                    mKey = row + "_" + key;
                    if (mergeInfo_.containsKey(mKey) && sheetInfo_.Merge == 2 && sheetInfo_.UseJsonAttribute == 1) {
                        jsonIBSheetData_ .append("," + mergeInfo_.get(mKey));
                    }
                }
                jsonIBSheetData_ .append("}");
            } else {
                datalist.add(datamap);
            }
            li.remove(0);
            row++;
            rNum++;
        }
        return datalist;
    }

    /**********************************************************************************************
     * Code for 2007
     **********************************************************************************************/
    class MaxColumnOverException extends SAXException {
        /**
         * ExcelLoader 오류용 Serial Version UID
         */
        private static final long serialVersionUID = -3980986555681140000L;

        public MaxColumnOverException(String msg) {
            super(msg);
        }
    }

    /**
     * XLSX2CSV The type XLSX2CSV.<br>
     * 엑셀 데이터 처리를 위한 내부 클래스
     */
    public class XLSX2CSV {
        int countrows = 0;
        LinkedList<HashMap<Integer, String>> li = new LinkedList<HashMap<Integer, String>>();
        
        /**
         * 지정한 행 수에 도달했을 때 파싱을 멈추기 위한 예외
         */
        class BreakSAXException extends SAXException {
            private static final long serialVersionUID = 8850886373280356415L;
            
            public BreakSAXException(String msg) {
                super(msg);
            }
        }
        
        // Sheet handler to be used by processSheet
        class MyXSSFSheetHandler extends DefaultHandler {
            int nLastRowCount = 0;
            int nFirstRowIdx = 0;
            // Row Skip/Empty 생성 관련
            boolean bPreRowAdd = false;
            int nPreEmptyRowCnt = -1;
            // Process Header-row관련
            int nCurRowIdx = 0;
            int nAddDummyRow = 0; // 엑셀상의 비어있는 Row를 만들기 위한 갯수(x) 생성
            private StylesTable stylesTable;
            /**
             * Table with the document's shared strings For retrieving cell strings when the cell has type SST
             */
            private ReadOnlySharedStringsTable sharedStringsTable;
            /** Destination for data */
            private final StringBuffer output;
            /** Number of columns to read starting with leftmost */
            private final int minColumnCount;
            // Set when V start element is seen
            private boolean vIsOpen;
            // Set when cell start element is seen;
            // used when cell close element is seen.
            private xssfDataType nextDataType;
            // Used to format numeric cell values.
            private short formatIndex;
            private String formatString;
            private final HSSFDataFormatter formatter;
            private int thisColumn = -1;
            private int prevColumn = -1;
            // The last column stored in mp
            private int lastColumnNumber = -1;
            // Gathers characters as they are seen.
            private StringBuffer value;
            LinkedList<HashMap<Integer, String>> li = new LinkedList<HashMap<Integer, String>>();
            HashMap<Integer, String> mp = new HashMap<Integer, String>();
            private boolean skipNullRow = true;
            private int nStopCount = -1;

            public MyXSSFSheetHandler(StylesTable styles, ReadOnlySharedStringsTable strings, int cols, StringBuffer target, LinkedList<HashMap<Integer, String>> li, boolean skipNullRow) {
                this.stylesTable = styles;
                this.sharedStringsTable = strings;
                this.minColumnCount = cols;
                this.output = target;
                this.value = new StringBuffer();
                this.nextDataType = xssfDataType.NUMBER;
                this.formatter = new HSSFDataFormatter();
                this.li = li;
                this.skipNullRow = skipNullRow;
            }

            /*
             * (non-Javadoc)
             * @see org.xml.sax.helpers.DefaultHandler#startElement( java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
             */
            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

                if ("v".equals(name) || "t".equals(name)) {// <v> tag => contents is the value of the cell
                    vIsOpen = true;
                    // Clear contents cache
                    value.setLength(0);
                } else if ("c".equals(name)) {// Set up defaults.
                    String r = attributes.getValue("r");
                    int firstDigit = -1;
                    for (int c = 0; c <= r.length(); ++c) {
                        if (Character.isDigit(r.charAt(c))) {
                            firstDigit = c;
                            break;
                        }
                    }
                    thisColumn = nameToColumn(r.substring(0, firstDigit));
                    if ((maxColumns_ > 0) && maxColumns_ < thisColumn) {
                        throw new MaxColumnOverException("maxColums[" + maxColumns_ + "] over");
                    }
                    // Set up defaults.
                    this.nextDataType = xssfDataType.NUMBER;
                    this.formatIndex = -1;
                    this.formatString = null;
                    String cellType = attributes.getValue("t"); //cell type
                    String cellStyleStr = attributes.getValue("s"); //cell style
                    if ("b".equals(cellType)) this.nextDataType = xssfDataType.BOOL;
                    else if ("e".equals(cellType)) this.nextDataType = xssfDataType.ERROR;
                    else if ("inlineStr".equals(cellType)) this.nextDataType = xssfDataType.INLINESTR;
                    else if ("s".equals(cellType)) this.nextDataType = xssfDataType.SSTINDEX;
                    else if ("str".equals(cellType)) this.nextDataType = xssfDataType.FORMULA;
                    else if (cellStyleStr != null) {
                        // It's a number, but almost certainly one with a special style or format 
                        int styleIndex = Integer.parseInt(cellStyleStr);
                        XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                        this.formatIndex = style.getDataFormat();
                        this.formatString = style.getDataFormatString();
                        if (this.formatString == null) { this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex); }
                    }
                }
                
                if (!skipNullRow && "row".equals(name)) {
                    // Row Skip Detection !!
                    try {
                        nCurRowIdx = Integer.parseInt(attributes.getValue("r"), 10);    // this 'r' is the idx of the current row
                    } catch (NumberFormatException e) {
                        String sErrMsg = "row-r value is not NumberFormat [nLastRowCount:" + nLastRowCount + "]";
                        throw new SAXException(sErrMsg);
                    }   // Exception
                    if (data.StartRow > nCurRowIdx) {
                        // Exceeds StartRow Value
                        nLastRowCount += (nCurRowIdx - nLastRowCount);
                        return; // Skip
                    } else if (nStopCount > 0 && nStopCount <= (nLastRowCount - (data.StartRow - 1))) {
                        // 필요한 행 수를 다 읽으면 파싱을 멈춘다.
                        BreakSAXException e = new BreakSAXException("Complete to StopCount[" + nStopCount + "/" + (nLastRowCount - (data.StartRow - 1)) + "]; Last Row-Count[" + nLastRowCount + "]");
                        throw e;
                    } else if ((data.EndRow != 0) && data.EndRow <= nLastRowCount) {
                        // EndRow에 도달하면 파싱을 멈춘다.
                        BreakSAXException e = new BreakSAXException("Complete to EndRow[" + data.EndRow + "]; Last Row-Count[" + nLastRowCount + "]");
                        throw e;
                    } else if (data.StartRow <= nCurRowIdx) {
                        // Adds to li by nLastRowCount ~ nCurRowIdx to fill vacant rows
                        if (data.StartRow > nLastRowCount) {
                            nAddDummyRow = nCurRowIdx - data.StartRow;
                        } else {
                            nAddDummyRow = nCurRowIdx - nLastRowCount - 1;
                        }
                        for (int j = 1; j <= nAddDummyRow; j++) {
                            this.li.add(mp);
                            mp = new HashMap<Integer, String>();

                            IBLog.printlnLog(5, "nCurRowIdx:" +  nCurRowIdx + ", nLastRowCount:" + nLastRowCount + " >>> EMPTY ROW [" + (nLastRowCount + j) +  "] ADD");
                            if (nStopCount > 0 && nStopCount <= ((nLastRowCount + j) - (data.StartRow - 1))) {
                                BreakSAXException e = new BreakSAXException("Complete to StopCount(Add Empty)[" + nStopCount + "/" + ((nLastRowCount + j) - (data.StartRow - 1)) + "]; Row-Count[" + (nLastRowCount + j) + "]");
                                throw e;
                            } else if ((data.EndRow != 0) && data.EndRow <= (nLastRowCount + j)) {
                                if (data.EndRow == (nLastRowCount + j)) {
                                    break;
                                }
                                BreakSAXException e = new BreakSAXException("Complete to EndRow(Add Empty)[" + data.EndRow + "]; Row-Count[" + (nLastRowCount + j) + "]");
                                throw e;
                            }
                        }
                    }
                    nLastRowCount += (nCurRowIdx - nLastRowCount);  // Added to Append Empty Rows to li
                }
            }
            /*
             * (non-Javadoc)
             * @see org.xml.sax.helpers.DefaultHandler#endElement( java.lang.String, java.lang.String, java.lang.String)
             */
            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                String thisStr = null;
                String type = "S";
                if ("v".equals(name) || "t".equals(name)) {// v => contents of a cell => Output the cell
                    // Process the value contents as required.
                    // Do now, as characters() may be called more than once
                    switch (nextDataType) {
                    case BOOL:
                        char first = value.charAt(0);
                        thisStr = first == '0' ? "FALSE" : "TRUE";
                        break;
                    case ERROR: thisStr = value.toString(); break;
                    case FORMULA:
                        thisStr = value.toString();
                        break;
                    case INLINESTR: {
                            XSSFRichTextString rtsi = new XSSFRichTextString(value.toString());
                            thisStr = rtsi.toString();
                            thisStr = value.toString();
                            break;
                        }
                    case SSTINDEX: {
                            String sstIndex = value.toString();
                            try {
                                int idx = Integer.parseInt(sstIndex);
                                XSSFRichTextString rtss = new XSSFRichTextString(sharedStringsTable.getEntryAt(idx));
                                thisStr = rtss.toString();
                            } catch (NumberFormatException ex) { }
                            break;
                        }
                    case NUMBER: {
                            type = "N";
                            String n = value.toString();
                            String sIBColType = "";
                            if (this.formatString != null) {
                                if (DateUtil.isADateFormat(this.formatIndex, this.formatString)) {
                                    type = "D";
                                    thisStr = String.valueOf(DateUtil.getJavaDate(Double.parseDouble(n)).getTime());
                                    // 날짜값과 기본형식 문자열을 함께 저장
                                    if (this.formatString.equals("m/d/yy")) {
                                    	type = "D2";
                                    	thisStr += DELIM_CELL_DATE2DUEL;
                                    	thisStr += new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(DateUtil.getJavaDate(Double.parseDouble(n)));
                                    }
                                } else {
                                    thisStr = n;
                                    thisStr = parseExcelNumber(thisStr, this.formatString, thisColumn - (data.StartCol - 1));
                                }
                            } else if ((this.formatIndex > -1) && (this.formatString == null)) {// If the formatString is null then it's a non-specific type of date 
                                type = "D";
                                thisStr = String.valueOf(DateUtil.getJavaDate(Double.parseDouble(n)).getTime());
                            } else {
                                if (n.endsWith(".0")) {
                                    thisStr = n.substring(0, n.length() - 2);
                                } else {
                                    thisStr = n;
                                    thisStr = parseExcelNumber(thisStr, this.formatString, thisColumn - (data.StartCol - 1));
                                }
                            }
                            break;
                        }
                    default:
                        thisStr = "( Unexpected type: " + this.nextDataType + ")";
                        break;
                    }
                    if (lastColumnNumber == -1) { lastColumnNumber = 0; }
                    // Fill the TAB Delim of empty column.
                    if (lastColumnNumber == 0 && thisColumn > 0 && !mp.containsKey(0)) mp.put(0, "S" + DELIM_CELL_DATA4SVR);
                    if (lastColumnNumber < thisColumn) {
                        for (int i = lastColumnNumber; i < thisColumn; ++i) {
                            if (!mp.containsKey(i) && i >= 0) mp.put(i, "S" + DELIM_CELL_DATA4SVR);
                        }
                    }
                    try {
                        if ((thisColumn - (data.StartCol-1)) >= 0) mp.put(thisColumn - (data.StartCol - 1), type + DELIM_CELL_DATA4SVR + thisStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (thisColumn > -1) lastColumnNumber = thisColumn;
                } else if ("c".equals(name) && lastColumnNumber < thisColumn) { //Fill the tab delim of empty columns.
                    int i = 0;
                    for (i = lastColumnNumber; i < thisColumn; i++) {
                        if (!mp.containsKey(i) && i >= 0) mp.put(i, "S" + DELIM_CELL_DATA4SVR);
                    }
                    lastColumnNumber = i;
                } else if ("row".equals(name)) {
                    // StartRow ~ EndRow 범위의 행만 li에 추가한다.
                    if (skipNullRow) {
                        if ((countrows) < (data.StartRow - 1) || ((data.EndRow != 0) && (countrows >= data.EndRow))) { /**/ }
                        else { this.li.add(mp); }
                    } else if (data.StartRow <= nCurRowIdx && nLastRowCount >= (data.StartRow - 1) && (data.EndRow == 0 || nLastRowCount <= data.EndRow)) {
                        this.li.add(mp);
                    }
                    mp = new HashMap<Integer, String>();
                    if ((minColumns > 0) && (lastColumnNumber == -1)) { lastColumnNumber = 0; }
                    ++countrows;
                    lastColumnNumber = -1;
                }
            }

            /*
             * (non-Javadoc)
             * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
             */
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                if (vIsOpen) value.append(ch, start, length);
            }
            
            /*
             * Converts an Excel column name like "C" to a zero-based index.
             * @param name
             * @return The column part of the cell name.
             */
            private int nameToColumn(String name) {
                int column = -1;
                for (int i = 0; i < name.length(); ++i) {
                    int c = name.charAt(i);
                    column = (column + 1) * 26 + c - 'A';
                }
                return column;
            }
            
            public void setRowIdxToBreak(int nStopCount) {
                this.nStopCount = nStopCount;
            }
        }

        // Member Variables
        private OPCPackage xlsxPackage;
        private int minColumns;
        private StringBuffer output;
        private Common.LoadSheetInfo data;
        
        /**
         * Instantiates a new XLSX2 csv.
         * @param pkg the pkg
         * @param minColumns the min columns
         * @param data the data
         */
        public XLSX2CSV(OPCPackage pkg, int minColumns, Common.LoadSheetInfo data) {
            this.xlsxPackage = pkg;
            this.output = new StringBuffer();
            this.minColumns = minColumns;
            this.data = data;
        }
        
        /**
         * close
         */
        public void close() {
            this.xlsxPackage = null;
            if (this.output != null) {
                this.output.setLength(0);
            }
            this.data = null;
        }
        
        /**
         * Parses and shows the content of one sheet using the specified styles and shared-strings tables.
         * @param styles the styles
         * @param strings the strings
         * @param sheetInputStream the sheet input stream
         * @param skipNullRow the skip null row
         * @param nStopCount the n stop count
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ParserConfigurationException the parser configuration exception
         * @throws SAXException the SAX exception
         */
        public void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings, InputStream sheetInputStream, boolean skipNullRow, int nStopCount) throws IOException, ParserConfigurationException, SAXException {
            InputSource sheetSource = new InputSource(sheetInputStream);
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Sheet XML does not need external entities
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxFactory.newSAXParser();
            XMLReader sheetParser = saxParser.getXMLReader();
            ContentHandler handler = new MyXSSFSheetHandler(styles, strings, this.minColumns, this.output, li, skipNullRow);
            ((MyXSSFSheetHandler)handler).setRowIdxToBreak(nStopCount);
            sheetParser.setContentHandler(handler);
            try {
                sheetParser.parse(sheetSource);
                handler = null;
                sheetParser = null;
                saxParser = null;
                saxFactory = null;
                sheetSource = null;
            } catch (BreakSAXException e) {
                IBLog.printlnLog(5, "Stop Parsing to reach the enough count. -- " + e.getMessage());
                handler = null;
                sheetParser = null;
                saxParser = null;
                saxFactory = null;
                sheetSource = null;
            } catch (Throwable e) {
                handler = null;
                sheetParser = null;
                saxParser = null;
                saxFactory = null;
                sheetSource = null;
                throw e;
            }
        }
        
        /**
         * Initiates the processing of the XLS workbook file to CSV.
         * @param skipNullRow the skip null row
         * @param nStopCount the n stop count
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws OpenXML4JException the open xml4 j exception
         * @throws ParserConfigurationException the parser configuration exception
         * @throws SAXException the SAX exception
         */
        public LinkedList<HashMap<Integer, String>> process(boolean skipNullRow, int nStopCount) throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
            XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
            StylesTable styles = xssfReader.getStylesTable();
            XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            int index = -1;
            InputStream stream = null;
            String sheetName = null;
            Set<String> sheetNames = new HashSet<String>();
            while (iter.hasNext()) {
                stream = iter.next();
                sheetName = iter.getSheetName();
                // POI 3.16's SheetIterator returns each sheet more than once: read each sheet name once
                if (!sheetNames.add(sheetName)) { stream.close(); continue; }
                index++;
                if (!this.data.WorkSheetName.equals("")) {
                    if (!this.data.WorkSheetName.equals(sheetName)) continue;
                } else if (this.data.WorkSheetNo != 0 && index != this.data.WorkSheetNo - 1) continue;
                processSheet(styles, strings, stream, skipNullRow, nStopCount);
                stream.close();
                stream = null;
            }
            styles = null;
            xssfReader = null;
            strings = null;
            return this.li;
        }
    }
    
    
    public void setMarkupTagDelimiter(String st1, String st2, String ct1, String ct2) {
        IBPacketParser.setMarkupTagDelimiter(st1, st2, ct1, ct2);
    }
    /**
     * 업로드 폼 HTML이 있으면 브라우저에 전송한다.
     * @throws Exception 
     */
    public void setData() throws Exception {
        String frm = getLoadFrm();
        if (frm == null || "".equals(frm)) return;
        
        OutputStream out = response_.getOutputStream();
        if (request_.getAttribute("ibClick") != null && !"".equals(request_.getAttribute("ibClick"))) {
            out.write("".getBytes());
        } else {
            request_.setAttribute("ibClick", "on");
            out.write(frm.getBytes(pageEncoding_));
        } out.flush();
        out.close();
    }
    /**
     * 엑셀 데이터를 분석해서 브라우저에 전송한다.
     * @throws Exception 
     */
    public void writeToBrowser(boolean skipNullRow) throws Exception {
        if (uploadFileName_ == null || "".equals(uploadFileName_)) setData();
        if (uploadFileName_ == null || "".equals(uploadFileName_)) return; // setData sent the form: no file to load
        String result = LoadExcelFile(skipNullRow);
        if (isDirectLoad_) return; // the request was forwarded to FP
        OutputStream out = response_.getOutputStream();
        out.write(result.getBytes(pageEncoding_));
        out.flush();
        out.close();
    }

    public void writeToBrowser() throws Exception {
        writeToBrowser(false);
    }
    
    // 값이 하나도 없는 행을 건너뛸지 여부
    private boolean skipEmptyRow = true;
    public void setSkipEmptyRow(boolean skipEmptyRow) {
        this.skipEmptyRow = skipEmptyRow;
    }
    private Set<Integer> skipRow = null;
}
