package com.calnelin.ibsheetLoader;

import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.MemoryMonitor;
import com.calnelin.ibsheet.util.ReqUtil;
import com.calnelin.ibsheet.util.Version;
import com.calnelin.ibsheetLoader.loadCSV.CSVLoader;
import com.calnelin.ibsheetLoader.loadExcel.ExcelPOILoader;
import com.calnelin.ibsheetLoader.loadExcel.XLSLoader;
import com.calnelin.ibsheetLoader.loadExcel.XLSXClassLoader;
import com.calnelin.ibsheetLoader.loadExcel.XLSXLoader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IBSheetLoad
{
	private boolean logWrite = false;
	private long    startTime = 0L;
	private long    endTime = 0L;
	private File    srcFile = null;
	private boolean keepSrcFile = false;
	private String  fileType;
	private String  fileName;
	private boolean usePoi = true;
	private String  textSpliter = null;
	private String  delimParam = "\\|";
	private String  delimMulti = "\\^";
	private boolean autodetectCSV = false;
	private boolean autodetectEncoding = true;
	private boolean skipEmptyRow = true;

	private boolean mergeProcess = true;

	private String webServerDomain;

	// 기본 생성자
	public IBSheetLoad() throws Exception
	{
		this(null, null);
	}
	
	public IBSheetLoad(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		this(req, res, false);
	}

	public IBSheetLoad(HttpServletRequest req, HttpServletResponse res, boolean logWrite) throws Exception
	{
		this(req, res, null, logWrite);
	}
	
	public IBSheetLoad(HttpServletRequest req, HttpServletResponse res, String tempPath) throws Exception
	{
		this(req, res, tempPath, false);
	}
	
	public IBSheetLoad(HttpServletRequest req, HttpServletResponse res, String tempPath, boolean logWrite) throws Exception
	{
		this.logWrite = logWrite;
		this.tempPath = tempPath;
		if (req != null && res != null)
			this.setService(req, res);
	}

	public void setService(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		this.req = req;
		this.res = res;

		CommonUtil.setDomain(req);

		if (req.getContentLength() > Runtime.getRuntime().freeMemory())
			throw new Exception("-11^IBSheet_Server_OutOfMemory");
	}

	public void setWebServerDomain(String webServerDomain) {
		this.webServerDomain = webServerDomain;
	}

	public String getWebServerDomain() {
		return webServerDomain;
	}

	private HttpServletRequest req;
	private HttpServletResponse res;
	private String encoding = "UTF-8";
	private String sheetData;
	private List<Map<String, String>> configMap;
	private IBSheetLoaderInterface loader;
	private Map<String, String> extendParamMap;

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void close()
	{
		if (loader != null) {
			loader.close();
			loader = null;
		}
		
		// only the uploaded temp file is deleted, never a file of the server (setData(config, path), ServerFile)
		if ((srcFile != null) && (!keepSrcFile)) {
			if (!srcFile.delete()) {
				srcFile.deleteOnExit();
			}
		}
		sheetData = null;
		if (configMap != null) {
			configMap.clear();
			configMap = null;
		}
		this.endTime = System.currentTimeMillis();
		CommonUtil.log("##  업로드 총 소요시간 : " + ((this.endTime - this.startTime) / 1000.0F) + "초", logWrite);
		CommonUtil.log("LoadExcel End...", logWrite);
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
	}
	
	public void setData() throws Exception
	{
		setData(null, null);
	}

	public void setData(String filePath) throws Exception
	{
		setData(null, filePath);
	}

	public void setData(String dataStr, String filePath) throws Exception
	{
		if ((this.req != null) && ((this.req.getContentType() == null) || ("".equals(this.req.getContentType()))))
		{
			setHeader();

			OutputStream out = this.res.getOutputStream();
			if ((this.req.getAttribute("ibClick") != null) && (!"".equals(this.req.getAttribute("ibClick"))))
			{
				out.write("".getBytes());
			}
			else
			{
				this.req.setAttribute("ibClick", "on");
				out.write(getClick().getBytes(this.encoding));
			}
			out.flush();
			out.close();
			return;
		}

		CommonUtil.log(Version.getSheetVersion(), logWrite);
		CommonUtil.log("Load File start...", logWrite);
		this.startTime = System.currentTimeMillis();
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
		
		// A file on the server: the config is dataStr, or the request's ColumnTag when dataStr is empty
		if ((filePath != null) && (!"".equals(filePath)))
		{
			this.sheetData = ((dataStr != null) && (!"".equals(dataStr))) ? dataStr : new ReqUtil(this.req, this.encoding).getRequestData("ColumnTag");
			this.srcFile = new File(filePath);
			this.fileType = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
			this.fileName = this.srcFile.getName();
			this.keepSrcFile = true;
		}
		else
		{
			try {
				getRequestData(true);
			} catch(Exception ex) {
				if (logWrite) ex.printStackTrace();
				
				// getRequestFile 에서 판단할 수 없는 확장자를 받은 경우 
				if ((ex != null) && (ex.getMessage() != null) && (ex.getMessage().indexOf("extension not supported") > -1)) {
					throw ex;
				} else {
					setHeader();
					OutputStream out = this.res.getOutputStream();
					out.write(getCrossLoader().getBytes(this.encoding));
					out.flush();
					out.close();
					return;
				}
			}
		}
		//리터럴 태그 교체
		if (!startTag1.equals("<")) this.sheetData = CommonUtil.replace(this.sheetData, startTag1, "<");
		if (!startTag2.equals(">")) this.sheetData = CommonUtil.replace(this.sheetData, startTag2, ">");
		if (!closingTag1.equals("</")) this.sheetData = CommonUtil.replace(this.sheetData, closingTag1, "</");
		if (!closingTag2.equals(">")) this.sheetData = CommonUtil.replace(this.sheetData, closingTag2, ">");
		
		
		this.configMap = new ArrayList<Map<String,String>>();
        
        String[] sheetDatas = this.sheetData.split(this.delimSheet, -1);
        for (int i=0; i<sheetDatas.length; i++) {
        	this.configMap.add(CommonUtil.getTagMap(sheetDatas[i]));
        }
		
		if (this.req != null)
			setExtendParam(0);

		String serverFile = getParam(0, "ServerFile");
		String crossDomain = getParam(0, "CrossDomain");
		//크로스도메인환경에서 파일 업로드될 수 있게 처리
		if ((this.req != null) && ("1".equals(crossDomain)) && ((serverFile == null) || ("".equals(serverFile))))
		{
			setHeader();
			OutputStream out = this.res.getOutputStream();
			out.write(getCrossLoader().getBytes(this.encoding));
			out.flush();
			out.close();
			return;
		}

		if (((this.srcFile == null) || (!this.srcFile.exists())) && (serverFile != null) && (!"".equals(serverFile))) {
			// the request names it: only a file in the upload temp folder is read
			if (!new File(serverFile).getCanonicalPath().startsWith(new File(CommonUtil.getTempDir(this.tempPath)).getCanonicalPath() + File.separator))
				throw new Exception("ServerFile is not valid.");
			this.srcFile = new File(serverFile);
			this.fileType = serverFile.substring(serverFile.lastIndexOf(".") + 1).toLowerCase();
			this.fileName = this.srcFile.getName();
			this.keepSrcFile = true;
		}
		this.textSpliter = getParam(0, "Deli");
		if ((this.textSpliter == null) || ("".equals(this.textSpliter))) {
			this.textSpliter = getParam(0, "ColSeparator");
		}
		String isSkip = getParam(0, "SkipEmptyRow");
		if ("false".equals(isSkip) || "0".equals(isSkip)) this.skipEmptyRow = false;

		this.endTime = System.currentTimeMillis();
		CommonUtil.log("##  파일로드 소요시간 : " + ((this.endTime - this.startTime) / 1000.0F) + "초", logWrite);
		CommonUtil.log("fileType=" + this.fileType, logWrite);
	}

	public void loadFile() throws Exception
	{
		if (this.srcFile == null) setData(); 
		loadFile(this.srcFile);
	}

	public void loadFile(String filePath) throws Exception {
		if (this.srcFile == null) setData();
		File file = new File(filePath);
		
		if (file.exists() && file.isFile()) {
			CommonUtil.log("file : " + filePath + " , exist. load file...", logWrite);
			this.fileType = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
			if (this.srcFile == null) {	// no upload: the server's file is the source, and close() leaves it
				this.srcFile = file;
				this.fileName = file.getName();
				this.keepSrcFile = true;
			}
			loadFile(file);
		}
		else throw new FileNotFoundException();
	}

	public void loadFile(File file) throws Exception
	{
		if ((this.fileType == null) && (file == null)) return;

		if ((this.maxFileSize != 0L) && (file.length() > this.maxFileSize)) {
			throw new Exception("-10^OverMaxFileSize");
		}
		CommonUtil.log("file : [" + this.fileName + "]  Parse Start", logWrite);
		if (("xls".equals(this.fileType)) || ("xlsx".equals(this.fileType)) || ("xlt".equals(this.fileType)) || ("xltx".equals(this.fileType)) || ("cell".equals(this.fileType))) {
			if (this.usePoi) {
				if (CommonUtil.getVersion() < 1.5d)
				{
					this.usePoi = false;
				} else if ("cell".equals(this.fileType)) {
					this.usePoi = false;
				} else if ((getExtendParam(0, "USE_POI") != null) && (!"".equals(getExtendParam(0, "USE_POI"))) && (("false".equalsIgnoreCase(getExtendParam(0, "USE_POI"))) || ("0".equals(getExtendParam(0, "USE_POI"))))) {
					this.usePoi = false;
				}
			}
			if (this.usePoi)
			{
				try
				{
					Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");

					String loadMode = getParam(0, "Mode");

					//Mode 가 있으면서 overLimitAllow 가 켜져있고, fileType 이 xlsx 이면 POI 대신 XLSXLoader 를 사용한다.
					if ((loadMode != null) && (this.overLimitAllow) && (("xlsx".equals(this.fileType)) || ("xltx".equals(this.fileType)) || ("cell".equals(this.fileType)))) {
						this.usePoi = false;
					}
				}
				catch (ClassNotFoundException e)
				{
					CommonUtil.log("POI Library not found!", logWrite);
					this.usePoi = false;
				}
				catch (Error er)
				{
					CommonUtil.log("POI Version was not matched!", logWrite);
					this.usePoi = false;
				}
			}

			if (this.usePoi)
			{
				CommonUtil.log(this.fileType + " POI TYPE", logWrite);
				if (this.overLimitAllow)
					loader = new ExcelPOILoader(file, this.fileType, false, this.maxRowsLimit, this.maxColsLimit, this.maxWorkSheets);
				else
					loader = new ExcelPOILoader(file, this.fileType);
				
				loader.setLog(logWrite);
			}
			else
			{
				CommonUtil.log(this.fileType + " TYPE", logWrite);
				if (("xls".equals(this.fileType)) || ("xlt".equals(this.fileType))) {
					loader = new XLSLoader(file);
					loader.setLog(logWrite);
				}
				else if (("xlsx".equals(this.fileType)) || ("xltx".equals(this.fileType)) || ("cell".equals(this.fileType))) {
					if (this.overLimitAllow)
					{
						loader = new XLSXLoader(file, this.maxRowsLimit, this.maxColsLimit, this.maxWorkSheets);
					}
					else {
						loader = new XLSXLoader(file);
					}
					loader.setLog(logWrite);
				}
			}
		} else if (("csv".equals(this.fileType))) {
			CommonUtil.log("CSV TYPE", logWrite);
			if (this.autodetectCSV) {
				loader = new CSVLoader(file, null, Character.valueOf(','), Character.valueOf('"'));
			}
			else if ((this.textSpliter != null) && (!"".equals(this.textSpliter))) {
				loader = new CSVLoader(file, null, this.textSpliter);
			}
			else
				loader = new CSVLoader(file);
			
			loader.setLog(logWrite);
		}
		else
		{
			CommonUtil.log(this.fileType + " : TEXT TYPE, Encoding=" + this.encoding, logWrite);
			if ((this.textSpliter == null) || ("".equals(this.textSpliter))) {
				this.textSpliter = "\t";
			}
			if (this.autodetectEncoding) {
				//file 열어서 autodetect
				byte [] buf = new byte [4096];   
				FileInputStream fis = new FileInputStream( file );     
				String realEncoding = null; 
				UniversalDetector detector = new UniversalDetector( null );  
				int nread;     
	            
				
	            while ( (nread = fis.read(buf)) > 0 && !detector.isDone()) {
	                detector.handleData(buf, 0, nread);
	            }
	            
				detector.dataEnd();
				realEncoding = detector.getDetectedCharset();
				
				//WINDOWS-1252 로 감지된 경우 인코딩을 지정하지 않는다.
				if("WINDOWS-1252".equals(realEncoding)){
					realEncoding = null;
				}
				
				fis.close();
				CommonUtil.log("TEXT File Detected Encoding="+realEncoding, logWrite);
				
				loader = new CSVLoader(file, realEncoding, this.textSpliter);
			} else {
				loader = new CSVLoader(file, this.encoding, this.textSpliter);
			}
			
			loader.setLog(logWrite);
		}
	}

	public String getFileName() throws Exception
	{
		if (this.srcFile == null) setData();
		return this.fileName;
	}
	
	public File getUploadFile() throws Exception
	{
		if (this.srcFile == null) setData();
		return this.srcFile;
	}

	public String getUploadFileName() throws Exception
	{
		if (this.srcFile == null) setData();
		return this.srcFile.getName();
	}
	
	public void writeToBrowser() throws Exception
	{
		if (this.srcFile == null) setData(); 
		if (this.loader == null) loadFile();

		if (this.loader != null)
		{
			setHeader();
			
			OutputStream out = this.res.getOutputStream();
			
			for (int i=0; i<this.configMap.size(); i++) {
			    try {
			    	out.write(getResponse(i).getBytes(this.encoding));
			    }
			    catch(Exception ex) {
					if (logWrite) ex.printStackTrace();
				}
			}
			out.flush();
			out.close();
		}
	}

	public void writeJsonToBrowser(String json) throws Exception
	{
		setHeader();

		String sheetId = CommonUtil.getJsStr(getParam(0, "SheetID"));
		int sheetAppend = getParamInt(0, "Append");

		int listSize = 0;
		try {
			Object x = new JSONParser().parse(json);
			listSize = ((JSONArray)x).size();
		} catch(Exception ex) {
			if (logWrite) ex.printStackTrace();
			listSize = json.split("\\{").length - 1;
		}

		StringBuilder sb = new StringBuilder(1024);
		sb.append("<!doctype html><head>"); //open
		sb.append("<script>window.parent.postMessage(");
		sb.append("'IBSheetOnLoadExcel^" + sheetId + "^" + listSize + "^EXCEL^Append=" + sheetAppend);
		sb.append("\u0003");
		sb.append("{");
		sb.append("\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"}");
		sb.append(",");
		sb.append("\"data\" : ");
		sb.append(json);
		sb.append("}");
		sb.append("', '*'); </script>");
		sb.append("</head></html>");

		OutputStream out = this.res.getOutputStream();
	
		try {
			out.write(sb.toString().getBytes(this.encoding));
	    }
	    catch(Exception ex) {
			if (logWrite) ex.printStackTrace();
		}
		sb = null;
		out.flush();
		out.close();
	}

	public String getJsonString(String encoding) throws Exception
	{
		if (this.srcFile == null) setData(); 
		if (this.loader == null) loadFile();

		if (this.loader != null)
		{
			if (this.res != null) setHeader();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int i=0; i<this.configMap.size(); i++) {
			    try {
			    	out.write(getJsonStr(i).getBytes(encoding));
			    }
			    catch(Exception ex) {
					if (logWrite) ex.printStackTrace();
				}
			}
			out.flush();
			out.close();
			return out.toString(encoding);
		}
		return null;
	}
	
	public String getJsonString() throws Exception {
		return this.getJsonString(this.encoding);
	}

	public void writeTo(String targetFileName) throws Exception
	{
		OutputStream out = new FileOutputStream(new File(targetFileName));
		writeToStream(out);
	}

	public void writeToStream(OutputStream out) throws Exception
	{
		if (this.srcFile == null) setData(); 
		if(this.loader == null) loadFile();
		if(this.loader == null) return;

		for (int i=0; i<this.configMap.size(); i++) {
		    out.write(getDataStr(i).getBytes());
		}
		out.flush();
		out.close();
	}

	public void XLSXTest(OutputStream out) throws Exception
	{
		if(this.srcFile == null) setData();

		XLSXClassLoader loader = new XLSXClassLoader(this.srcFile);
		loader.setLog(logWrite);
		loader.getWb().saveTo(out);
		out.flush();
		out.close();
	}

	private void getRequestData(boolean both) throws Exception
	{
		ReqUtil ru = new ReqUtil(this.req, this.encoding);
		if (both)
		{
			this.sheetData = ru.getRequestData("ColumnTag");
		}
		ReqUtil.FileInfo f = ru.getRequestFile(this.tempPath);
		this.srcFile = f.getFile();
		this.fileType = f.getFileExt();
		this.fileName = f.getFileName();
	}

	public String getTextSpliter()
	{
		return this.textSpliter;
	}

	public void setTextSpliter(String textSpliter)
	{
		this.textSpliter = textSpliter;
	}

	public void setUsePOI(boolean usePoi)
	{
		this.usePoi = usePoi;
	}

	private void setHeader()
	{
		this.res.setHeader("Cache-Control", "no-store");
		this.res.setHeader("Pragma", "no-cache");
		this.res.setDateHeader("Expires", 0L);
		if (this.req.getProtocol().equals("HTTP/1.1"))
			this.res.setHeader("Cache-Control", "no-cache");
	}

	private String getClick()
	{
		StringBuilder sb = new StringBuilder(64);
		sb.append("<script type='text/javascript'>");
		sb.append("try { parent.document.getElementById('IBSheetLoadExcelFileFinder').click();} ");
		sb.append("catch(e) { window.parent.postMessage('IBSheetLoadExcelFileFinder', '*'); }");
		sb.append("</script>");
		return sb.toString();
	}

	public String getCrossLoader()
	{
		if ((this.sheetData != null) && (this.sheetData.indexOf("CrossDomainChecked") > -1)) {
			return "";
		}

		StringBuilder sb = new StringBuilder(1024);

		String url = getParam(0, "LoadExcelUrl");
		String sheetId = getParam(0, "SheetID");
		String fileExt = getParam(0, "FileExt");

		if ((url == null) || ("".equals(url)))
		{
			url = this.req.getRequestURI();
			url = url.substring(url.lastIndexOf("/") + 1);
		}

		this.sheetData = CommonUtil.replace(this.sheetData, "CrossDomain", "CrossDomainChecked");

		String LoadExcelSheetIDList = "";

		String loadSheetId = getParam(0, "LoadExcelSheetID");
		if ((loadSheetId != null) && (!"".equals(loadSheetId))) {
			String[] LoadExcelSheetID = loadSheetId.split("\\^");
			for (int i = 0; i < LoadExcelSheetID.length; i++) {
				if (i > 0) {
					LoadExcelSheetIDList = LoadExcelSheetIDList + ",";
				}
				LoadExcelSheetIDList = LoadExcelSheetIDList + ("'" + CommonUtil.getJsStr(LoadExcelSheetID[i]) + "'");
			}
		}

		String sXSScolumnTagValue = CommonUtil.replace(this.sheetData, "&", "&amp;");
		sXSScolumnTagValue = CommonUtil.replace(sXSScolumnTagValue, "<", "&lt;");
		sXSScolumnTagValue = sXSScolumnTagValue.replaceAll("(?i)script>", "IB_XSS_script");
		LoadExcelSheetIDList = LoadExcelSheetIDList.replaceAll("(?i)script>", "IB_XSS_script");
		url = CommonUtil.getXmlStr(url.replaceAll("(?i)script>", "IB_XSS_script"));
		sheetId = CommonUtil.getJsStr(sheetId.replaceAll("(?i)script>", "IB_XSS_script"));
		fileExt = CommonUtil.getJsStr(fileExt.replaceAll("(?i)script>", "IB_XSS_script"));

		sb.append("<form id=iform action='" + url + "' enctype='multipart/form-data' method='post'>\r\n");
		sb.append("<textarea name='columnTag'>" + sXSScolumnTagValue + "</textarea>\r\n");
		sb.append("<input type=file name=file id=IBSheetLoadExcelFileFinder>\r\n");
		sb.append("<input type=submit>\r\n");
		sb.append("</form>\r\n");
		sb.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='" + url + "'></iframe>\r\n");
		sb.append("<script type='text/javascript'>\r\n");
		sb.append(" var targetWnd = null;\r\n");
		sb.append(" if (opener!=null) {\r\n");
		sb.append("     targetWnd = opener;\r\n");
		sb.append(" } else {\r\n");
		sb.append("     targetWnd = parent;\r\n");
		sb.append(" }\r\n");
		

		sb.append(" var D = document.getElementById('iform');\r\n"); 
		sb.append(" setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
		sb.append(" function IBSheet_mLoadExcelCheck2(D)\r\n");
		sb.append(" {\r\n");
		sb.append("     var ff = document.getElementById('IBSheetLoadExcelFileFinder');\r\n");
		sb.append("     if (ff) {\r\n");
		sb.append("         var TheFileExt    = ff.value;\r\n");	
		sb.append("         var allowFileType = {};\r\n");
		sb.append("         var allowfileExt  = '" + fileExt + "';\r\n");
		sb.append("         if (TheFileExt != '')\r\n");
		sb.append("         {\r\n");
		sb.append("             if (allowfileExt != '') {\r\n");
		sb.append("                 var allowfileExtArr = allowfileExt.split('|');\r\n");
		sb.append("                 for (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
		sb.append("                     allowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
		sb.append("                 }\r\n");
		sb.append("             } else {\r\n");
		sb.append("                 allowFileType = {'.':1, '.xls':1, '.xlsx':1};\r\n");
		sb.append("             }\r\n");
		sb.append("             if (TheFileExt.indexOf('.') > -1)\r\n");
		sb.append("             {\r\n");		
		sb.append("                 var filename = TheFileExt;\r\n");	
		sb.append("                 TheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'), TheFileExt.length).toLowerCase();\r\n");
		sb.append("                 if (allowFileType[TheFileExt])\r\n");
		sb.append("                 {");
		if (!"DirectLoadExcel".equals(this.req.getParameter("SheetWork"))) {
		sb.append("                     try {\r\n");
		sb.append("                         var LoadExcelSheetIDList = [" + LoadExcelSheetIDList + "];\r\n");
		sb.append("                         for (var i=0; i<LoadExcelSheetIDList.length; i++) {\r\n");
		sb.append("                             targetWnd.Grids[LoadExcelSheetIDList[i]].ShowProcessDlg('Upload');\r\n");
		sb.append("                         }\r\n");
		sb.append("                     } catch(e) {\r\n");
		sb.append("                         window.parent.postMessage('IBSheetLoadExcelShowProcessDlg', '*');\r\n");
		sb.append("                     }\r\n");	
		}
		sb.append("                     D.submit();\r\n");		
		sb.append("                     try {\r\n"); 
		sb.append("                         if (targetWnd.Grids.OnLoadFileSelect) {\r\n"); 
		sb.append("                             targetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID], 'EXCEL', filename);\r\n");
		sb.append("                         }\r\n");
		sb.append("                     } catch(e) {\r\n"); 
		sb.append("                         window.parent.postMessage('IBSheetLoadFileSelect^EXCEL^" + sheetId + "\\x03' + filename, '*');\r\n");
		sb.append("                     }\r\n");
		sb.append("                 } else {\r\n");
		sb.append("                     try {\r\n");	
		sb.append("                         targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
		sb.append("                     } catch(e) {\r\n");
		sb.append("                         window.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + sheetId + "', '*');\r\n");
		sb.append("                     }\r\n");
		sb.append("                 }\r\n");
		sb.append("             } else {\r\n");
		sb.append("                 try {\r\n"); 
		sb.append("                     targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
		sb.append("                 } catch(e) {\r\n"); 
		sb.append("                     window.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + sheetId + "', '*');\r\n");
		sb.append("                 }\r\n");
		sb.append("             }\r\n");
		sb.append("         } else {\r\n");
		sb.append("             setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
		sb.append("         }\r\n");
		sb.append("     } else {\r\n");
		sb.append("         setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
		sb.append("     }\r\n"); 	
		sb.append(" };\r\n");
		sb.append("</script>\r\n");

		return sb.toString();
	}
	

	private String getDataStr(int sheetIdx) throws Exception
	{		
		StringBuilder sb = new StringBuilder(1024);
		sb.append("\"data\": [");
		
		List<List<String[]>> data;
		try {
			data = getDataList(sheetIdx);
        }
        catch(Exception ex) {
        	throw ex;
        }

		if ((this.maxRows > 0) && (data.size() > this.maxRows)) {
			throw new Exception("-1^OverMaxRow");
		}
		if ((this.maxColumns > 0) && (data.size() > 0) && (((List)data.get(0)).size() > this.maxColumns)) {
			throw new Exception("-3^maxColumns[" + this.maxColumns + "] over");
		}
		for (int i=0; i<data.size(); i++) {
			List<String[]> t = data.get(i);
			JSONObject rowJson = new JSONObject();
			for (String[] c : t) {
				rowJson.put(c[0], c[1]);
			}
			sb.append(CommonUtil.json2Replace(rowJson.toJSONString()));
			if (i < data.size()-1) {
				sb.append(",");
			}
		}
		sb.append("]");
		List<String[]> t = null;
		data = null;
		return sb.toString();
	}
	

	//FULLLOAD를 위한 메소드
	private String getFullDataStr(int workSheetCount) throws Exception
	{		
		StringBuilder sb = new StringBuilder(1024);		
		String _t = "";
		
		if ((!"xls".equals(this.fileType)) && (!"xlsx".equals(this.fileType)) && (!"xlt".equals(this.fileType)) && (!"xltx".equals(this.fileType)) && (!"cell".equals(this.fileType))) {
			_t = "text";
		}  else {
			_t = "excel";
		}
		sb.append("\"fileType\": ");
		sb.append("\"");
		sb.append(_t);			
		sb.append("\"");
		sb.append(",\"fileExt\": ");
		sb.append("\"");
		sb.append(this.fileType);
		sb.append("\"");
		sb.append(", \"fileName\": ");
		sb.append("\"");
		String _fileName = this.fileName.replace("\\", "/").replace("'", "\\'");
		if (_fileName.indexOf("/") > -1){
			String[] xx = _fileName.split("/");
			_fileName = xx[xx.length-1];
			if("".equals(_fileName)) {
				_fileName = this.fileName.replace("/", "");
			}
		}
		sb.append(_fileName);
		sb.append("\"");
		sb.append(",");
		sb.append("\"sheetData\": [");
		
		if (this.loader != null) {
			List<List<List<String>>> loaderData = getFullData(0);
			int loaderDataSize = loaderData.size();
			
			if(loaderDataSize > 0) {
				int sheetNum = 0;
				
				int size = (workSheetCount > 0) ? Math.min(workSheetCount, loaderDataSize) : loaderDataSize;
				
				for(int i = 0; i < size; i++) {
					if(i > 0) {
						sb.append(",");
					}
					int maxCol = 0;
					sheetNum = (i + 1);
					String sheetName = (String) this.loader.getSheetNames().get(i);
					
					sb.append(" { \"sheetName\": ");
					sb.append("\"");
					sb.append(sheetName);
					sb.append("\"");
					sb.append(", \"sheetNo\": ");
					sb.append("\"");
					sb.append(sheetNum);
					sb.append("\"");
					sb.append(", \"data\": [");
					
					List<List<String>> list = loaderData.get(i);
					if ((this.maxRows > 0) && (list.size() > this.maxRows)) {
						throw new Exception("-1^OverMaxRow");
					}
					
					for (int j=0; j<list.size(); j++) {
						if(j > 0) {
							sb.append(",");
						}
						
						List<String> row = list.get(j);
						JSONObject rowJson = new JSONObject();
						
						if ((this.maxColumns > 0) && (row.size() > this.maxColumns)) {
							throw new Exception("-3^maxColumns[" + this.maxColumns + "] over");
						}
						
						for (int k=0; k<row.size(); k++) {
							rowJson.put("Col"+k, row.get(k));
						}
						sb.append(CommonUtil.json2Replace(rowJson.toJSONString()));
						
						if(row.size() > maxCol) {
							maxCol = row.size();
						}						
					}	
					sb.append("]");
					sb.append(", \"maxCol\": ");
					sb.append("\"");
					sb.append(maxCol);
					sb.append("\"");
					sb.append(", \"rows\": ");
					sb.append("\"");
					sb.append(list.size());
					sb.append("\"");
					sb.append("}");
				}	
			}
			loaderData = null;
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	private String getJsonStr(int sheetIdx) throws Exception
	{		
		StringBuilder sb = new StringBuilder(1024);
		sb.append("[");
		
		List<List<String[]>> data;
		try {
			data = getDataList(sheetIdx);
        }
        catch(Exception ex) {
        	throw ex;
        }

		if ((this.maxRows > 0) && (data.size() > this.maxRows)) {
			throw new Exception("-1^OverMaxRow");
		}
		if ((this.maxColumns > 0) && (data.size() > 0) && (((List)data.get(0)).size() > this.maxColumns)) {
			throw new Exception("-3^maxColumns[" + this.maxColumns + "] over");
		}
		for (int i=0; i<data.size(); i++) {
			List<String[]> t = data.get(i);
			JSONObject rowJson = new JSONObject();
			for (String[] c : t) {
				rowJson.put(c[0], c[1]);
			}
			sb.append(CommonUtil.json2Replace(rowJson.toJSONString()));
			if (i < data.size()-1) {
				sb.append(",");
			}
		}
		sb.append("]");
		List<String[]> t = null;
		data = null;
		return sb.toString();
	}
	
	
	private List<List<String[]>> getDataList(int sheetIdx) throws Exception
	{	
		String sheetId = getParam(sheetIdx, "SheetID");	// Not Used
		
		String loadExtension = getParam(sheetIdx, "FileExt");	// Not Used
		int searchMode = getParamInt(sheetIdx, "SearchMode");	// Not Used
		int sheetAppend = getParamInt(sheetIdx, "Append");	// Not Used
		int maxCols = getParamInt(sheetIdx, "MaxCols");	// Not Used
		
		int headerRows = getParamInt(sheetIdx, "HeaderRows");
		int startRow = getParamInt(sheetIdx, "StartRow");
		int endRow = getParamInt(sheetIdx, "EndRow");
		int startCol = getParamInt(sheetIdx, "StartCol");
		int workSheetNo = getParamInt(sheetIdx, "WorkSheetNo");
		String workSheetName = getParam(sheetIdx, "WorkSheetName");
		int mergeData = getParamInt(sheetIdx, "Merge");		// Not Used
		int UseJsonAttribute = getParamInt(sheetIdx, "UseJsonAttribute"); // Not Used
		int useDOM = getParamInt(sheetIdx, "UseDOM");	// Not Used
		String loadMode = getParam(sheetIdx, "Mode");
		if ((loadMode == null) || ("".equals(loadMode))) loadMode = "HEADERMATCH";
		
		List<String[]> saveName = getParamMultiArr(sheetIdx, "SaveName");
		List<String[]> saveNames = getParamMultiArr(sheetIdx, "SaveNames");	// Not Used
		List<String[]> userSaveName = getParamMultiArr(sheetIdx, "UserSaveName");
		List<String[]> headerText = getParamMultiArr(sheetIdx, "HeaderText");
		
		List<String[]> recordType = getParamMultiArr(sheetIdx, "RecordType"); // Not Used
		List<String[]> recordFormat = getParamMultiArr(sheetIdx, "RecordFormat"); // Not Used
		List<String[]> datePattern = getParamMultiArr(sheetIdx, "DatePattern"); // Not Used
		
		String[] columnMapping = getParamArr(sheetIdx, "ColumnMapping");
		boolean useColDelim = true;		
		String colLengthStr = getParam(sheetIdx, "ColLength");
		String[] _colLength = getParamArr(sheetIdx, "ColLength");
		String emptyChar = getParam(sheetIdx, "EmptyChar");
		boolean appendRight = getParamInt(sheetIdx, "FillRight") == 1;
		boolean chkFullSize = getParamInt(sheetIdx, "ColLength2Byte") == 1;
		Integer[] arrColLength = new Integer[0];
		if ((colLengthStr != null) && (!"".equals(colLengthStr)))
		{
			useColDelim = false;
			if (_colLength.length > 0)
			{
				arrColLength = new Integer[_colLength.length];
				for (int i=0; i<arrColLength.length; i++) {
					try {
						arrColLength[i] = Integer.parseInt(_colLength[i]);
					}
					catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
						arrColLength[i] = 0;
					}
				}
			}
		}
		if ((userSaveName == null) || (userSaveName.size() == 0) || ((userSaveName.size() == 1) && ("".equals(userSaveName.get(0)[0].trim()))))
		{			
			if ((saveName != null) && (saveName.size() > 0) && (saveName.get(0).length > 0)) {
				userSaveName = saveName;
			}
			if ((startRow == 0) && (headerRows > 0)) {
				startRow = headerRows;

				if ((!"xls".equals(this.fileType)) && (!"xlsx".equals(this.fileType)) && (!"xlt".equals(this.fileType)) && (!"xltx".equals(this.fileType)) && (!"cell".equals(this.fileType))) {					
					startRow = 0;
				}
			}
		}
		
		CommonUtil.log("PARSE MODE="+loadMode, logWrite);
		
		List<List<String[]>> ret = new ArrayList<List<String[]>>();
		
		//빈 SaveName 행 제거
		List<String[]> nSaveName = new ArrayList<String[]>();
		for (String[] x : userSaveName) {
			if((x != null && x.length > 0) && !(x.length == 1 && "".equals(x[0].trim())))
				nSaveName.add(x);
		}
		
		int statusColIdx = -1;
		String statusCol = getParam(sheetIdx, "StatusCol");
		String statusColKey = "";
		if ((statusCol != null) && (!"".equals(statusCol)))
		{
			try
			{
				statusColIdx = Arrays.asList(saveName.get(0)).indexOf(statusCol);
				statusColKey = nSaveName.get(0)[statusColIdx];
			}
			catch (Exception ex)
			{
				if (logWrite) ex.printStackTrace();
			}
		}

		if (this.loader != null) {
			List<List<List<String>>> loaderData = getFullData(startRow);
			if (loaderData.size() > 0) {
				List<List<String>> list;				// parse 대상 Excel List

				// 파일의 sheet 중 선택된 Sheet Name으로 parsing
				if ((workSheetName != null) && (!"".equals(workSheetName))) {
					CommonUtil.log("Parse Sheet : WorkSheetName [" + workSheetName + "] ", logWrite);
					int idx = 0;
					try {
						int tidx = loader.getSheetNames().indexOf(workSheetName);
						if (tidx > -1) idx = tidx;
					} catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
					}
					
					list = (List)loaderData.get(idx);
				} 

				// WorkSheetNo가 설정되어 있으면 해당 시트로 parsing
				else if ((loader.getSheetNum() >= workSheetNo) && (workSheetNo > 0)) {
					CommonUtil.log("Parse Sheet : WorkSheetNo [" + workSheetNo + "] ", logWrite);
					list = (List)loaderData.get(workSheetNo - 1);
				} else if (("xls".equals(this.fileType)) || ("xlsx".equals(this.fileType)) || ("xlt".equals(this.fileType)) || ("xltx".equals(this.fileType)) || ("cell".equals(this.fileType))) {
					CommonUtil.log("Parse Sheet : First Sheet", logWrite);
					list = (List)loaderData.get(0);
				} else {
					CommonUtil.log("Parse File Start", logWrite);
					list = (List)loaderData.get(0);
				}
				
				CommonUtil.log("Load Option : StartRow=" + startRow, logWrite);
				CommonUtil.log("Load Option : EndRow=" + endRow, logWrite);
				CommonUtil.log("Load Option : StartCol=" + startCol, logWrite);
				CommonUtil.log("Load Option : HeaderRows=" + headerRows, logWrite);
				
				if (!useColDelim) {
					List<List<String>> list2 = new ArrayList<List<String>>();
					String src = "";
					int _datalen = 0;
					int _cuts = 0;
					String tmp = "";
					for (int i=0; i<list.size(); i++) {
						src = "";
						List<String> row = list.get(i);
						List<String> row2 = new ArrayList<String>();
						for (int j=0; j<row.size(); j++) {
							String x = row.get(j);
							src = src + x;
						}
						_datalen = 0;
						_cuts = 0;
						tmp = "";
						for (int j=0; j<arrColLength.length; j++) {
							_datalen = arrColLength[j].intValue(); 
							
							_cuts = Math.min(_datalen, src.length());
							tmp = src.substring(0, _cuts);
							//2Byte,3Byte 체크
							if (chkFullSize) {
								while (tmp.length() > 0 && CommonUtil.getLength(tmp, chkFullSize) > _datalen) {
									tmp = tmp.substring(0, tmp.length()-1);
									--_cuts;
								}
							}
							
							if (tmp.length() > 0) {
								while (tmp.length() > 0 && appendRight && emptyChar.equals(tmp.substring(tmp.length()-1))) {
									tmp = tmp.substring(0, tmp.length()-1);
								}
								
								while (tmp.length() > 0 && !appendRight && emptyChar.equals(tmp.substring(0, 1))) {
									tmp = tmp.substring(1);
								}
							}
							
							row2.add(tmp);
							src = src.substring(_cuts);
						}
						list2.add(row2);
					}
					list = list2;
				}

				int[] columns = new int[nSaveName.get(0).length];
				for (int i=0; i<nSaveName.get(0).length; i++) {
					columns[i] = i;
				}
				
				// columnMapping 설정
				if ((columnMapping != null) && (columnMapping.length > 0) && (!"".equals(columnMapping[0])))
				{
					columns = new int[columnMapping.length];
					for (int i=0; i<columnMapping.length; i++) {
						columns[i] = -1;
						try {
							columns[i] = (Integer.parseInt(columnMapping[i])-1);
						}
						catch(Exception ex) {
							if (logWrite) ex.printStackTrace();
						}
					}
				}
				else if ((loadMode != null) && ("HEADERMATCH".equals(loadMode.toUpperCase())))
				{
					boolean isRowMerge = false;
					boolean isColMerge = false;
					if (list.size() > startRow-1) {
						String[] tHeader = new String[headerText.get(0).length];
						
						for (int c=0; c<headerText.get(0).length; c++) {
							tHeader[c] = headerText.get(0)[c];
							if (c>0 && (headerText.get(0)[c] != null && headerText.get(0)[c].equals(headerText.get(0)[c-1]))) {
								isColMerge = true;
							}
						}
						
						if (headerRows < headerText.size()) {
							while ((headerText.size() > headerRows) && (headerText.size() > 0)) {
								headerText.remove(headerText.size()-1);
							}
						}
						
						if ((headerText.size() > 1) && (headerRows > 1)) {
							for (int i=1; i<headerText.size(); i++) {
								for (int c=0; c<headerText.get(i).length; c++) {
									String cname = headerText.get(i)[c];
									if ((cname != null) && (!"".equals(cname))) {
										tHeader[c] = tHeader[c] + "^" + cname;
										if (cname.equals(headerText.get(i-1)[c])) {
											isRowMerge = true;
										}
										if (c>0 && (headerText.get(i)[c] != null && headerText.get(i)[c].equals(headerText.get(i)[c-1]))) {
											isColMerge = true;
										}
									}
								}
							}
						}
						for (int i=0; i<tHeader.length; i++) {
							tHeader[i] = CommonUtil.replace(CommonUtil.replace(CommonUtil.replace(tHeader[i], "\n", ""), "\r", ""), "undefined", "");
						}
						
						CommonUtil.log("Headers From IBSheet : ", logWrite);
						CommonUtil.log(Arrays.asList(tHeader).toString(), logWrite);
						
						List<Map<Integer, String>> _headerRows = new ArrayList<Map<Integer, String>>();
						for (int i=0; i<nSaveName.size(); i++) {
							_headerRows.add(new HashMap<Integer, String>());
						}
						List<String> rHeader = new ArrayList<String>();
						int rownum = ((startRow==0) ? 0 : startRow-1);
						int colLength = 0;
						boolean hasFault = false;

						for (int i=0; i<headerText.size(); i++) {
							List<String> row = list.get(rownum);
							if (row.size() > colLength) colLength = row.size();
							
							for (int c=0; c<row.size(); c++) {
								String xname = row.get(c);
								if (isRowMerge && rownum > 0 && (xname == null || "".equals(xname))) {
									int rr = rownum;
									while ((xname == null || "".equals(xname)) && rr > -1) {
										try {
											xname = list.get(rr--).get(c);
										}
										catch(Exception ex) {
											if (logWrite) ex.printStackTrace();
											hasFault = true;
											xname = "";
										}
									}
								}
								if (isColMerge && c > 0 && (xname == null || "".equals(xname))) {
									int xx = c;
									while ((xname == null || "".equals(xname)) && xx > -1) {
										try {
											xname = row.get(xx--);
										}
										catch(Exception ex) {
											if (logWrite) ex.printStackTrace();
											hasFault = true;
											xname = "";
										}
									}
								}

								if ((xname != null) && (!"".equals(xname))) {
									
									if (i == 0) {
										rHeader.add(xname);
									} else {
										if (rHeader.size() > c) {
											String x = rHeader.get(c);
											x = x + "^" + xname;
											rHeader.set(c, x);
										} else {
											rHeader.add("^"+xname);
										}
									}
								}
							}
							rownum++;
						}
						
						for (int i=0; i<rHeader.size(); i++) {
							rHeader.set(i, CommonUtil.replace(CommonUtil.replace(rHeader.get(i), "\n", ""), "\r", ""));
						}
						
						// 마지막 헤더가 Merge되고 Empty인 경우 제거
						if ((hasFault) && (rHeader.get(rHeader.size()-1) != null) && (rHeader.size() > 2) && (rHeader.get(rHeader.size()-2) != null) && (rHeader.get(rHeader.size()-2).equals(rHeader.get(rHeader.size()-1)))) {
							rHeader.remove(rHeader.size()-1);
						}
						CommonUtil.log("Headers From File : ", logWrite);
						CommonUtil.log(rHeader.toString(), logWrite);
						
						List<String> matchedHeader = new ArrayList<String>();
						List<String> matchedSaveName = new ArrayList<String>();
						
						for (int x=0; x<tHeader.length; x++) {
							String cname = tHeader[x];
							for (int c=0; c<rHeader.size(); c++) {
								String hname = rHeader.get(c).replace("(*)", "");
								boolean dup = false;
								if (cname.replace(" ", "").trim().equals(hname.replace(" ", "").trim())) {
									matchedHeader.add(hname);
									for (int s=0; s<nSaveName.size(); s++) {
										Map<Integer, String> headers = _headerRows.get(s);

										if ((nSaveName.get(s) != null) && (nSaveName.get(s).length > x)) {
											if (headers.containsKey(c)) {
												dup = true;
												continue;
											}
											headers.put(c, nSaveName.get(s)[x]);
											matchedSaveName.add(nSaveName.get(s)[x]);
											break;
										}
									}
									if (!dup) {
										break;
									}
								}
							}
						}
						
						CommonUtil.log("matching header / saveName : ", logWrite);
						CommonUtil.log(matchedHeader.toString(), logWrite);
						CommonUtil.log(matchedSaveName.toString(), logWrite);
						
						if ((this.strictHeaderMatch) && (tHeader.length > ((Map)_headerRows.get(0)).size()))
						{
							throw new Exception("-2^NoMatchedHeader");
						}
						
						for (int s=0; s<nSaveName.size(); s++) {
							String[] ss = nSaveName.get(s);
							Map<Integer, String> headers = _headerRows.get(s);
							CommonUtil.log("로드할 Header Row : "+(s+1)+"행 = "+headers, logWrite);
							String[] tSaveName = new String[colLength];
							
							for (int i=0; i<colLength; i++) {
								if (headers.containsKey(i)) {
									tSaveName[i] = headers.get(i);
								} else {
									tSaveName[i] = "";
								}							
							}
							nSaveName.set(s, tSaveName);							
						}
						
						// 재정의된 saveName에 맞춰 columns set
						columns = new int[nSaveName.get(0).length];
						for (int i=0; i<nSaveName.get(0).length; i++) {
							if ((nSaveName.get(0)[i] != null) && (!"".equals(nSaveName.get(0)[i]))) {
								columns[i] = i;
							} else {
								columns[i] = -1;
							}
						}						
					}					
				}				
				
				if ((loadMode != null) && ("NOHEADER".equals(loadMode.toUpperCase()))) {					
					headerRows = 0;
				}
				else if (loadMode != null)
				{					
					boolean isHeaderSkip = "HEADERSKIP".equals(loadMode.toUpperCase());
					
					if (isHeaderSkip) {
						// do nothing
					}
				}
				
				int snIdx = 0;
				int rowIdx = 0;
				for (int i=0; i<list.size(); i++) {
					if (!("xls".equals(this.fileType)) && (!"xlsx".equals(this.fileType)) && (!"xlt".equals(this.fileType)) && (!"xltx".equals(this.fileType)) && (!"cell".equals(this.fileType))) {
						if ((headerRows >= 1) && (i < headerRows)) {
							continue;
						}
					} else {
						if ((startRow + headerRows - 1 > 0) && (i < startRow + headerRows - 1)) {
							continue;
						}
					}					
					if (endRow > 0 && i > endRow) {
						continue;
					}
					List<String> row = list.get(i);
					List<String[]> t = new ArrayList<String[]>();
					
					boolean hasStatus = false;
					
					for (int cellNum=0; cellNum<columns.length; cellNum++) {
						if ((cellNum < startCol - 1) || (row.size() <= columns[cellNum])) continue;
						if (columns[cellNum] > -1) {							
							String key = nSaveName.get(snIdx)[cellNum];
							if ((key != null) && (!"".equals(key))) {
								String cellData;
								if ((statusColKey != null) && (!"".equals(statusColKey)) && key.equals(statusCol))
								{
									cellData = "I";
									hasStatus = true;
								}
								else
								{
									cellData = row.get(columns[cellNum]);
									cellData = CommonUtil.replace(CommonUtil.replace(cellData, "\r", ""), "\n", "\\n");		
								}

								t.add(new String[] { key, cellData });
							}
						}
					}
					
					if ((statusColKey != null) && (!"".equals(statusColKey)) && (!hasStatus)) {
						t.add(new String[] { statusColKey, "I" });
					}
					
					try {
						if ((nSaveName.size() == 1) || (snIdx == 0)) {
							ret.add(t);
							rowIdx++;
						} else {
							List<String[]> xx = ret.get(rowIdx-1);
							for(String[] x : t) {
								xx.add(x);
							}
						}
						snIdx++;
						if (snIdx >= nSaveName.size()) snIdx = 0;
					}
					catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
					}
				}
				list = null;
			}
			loaderData = null;
		}
		return ret;
	}

	public void sendDirectToFP() throws Exception {
		sendDirectTo(null);
	}

	public void sendDirectTo(String url) throws Exception	
	{	
		if(this.srcFile == null) setData(); 
		if(this.loader == null) loadFile();
		if(this.loader == null) return;

		for (int i=0; i<this.configMap.size(); i++)
		{
			this.req.setAttribute("SHEETDATA"+(i > 0 ? String.valueOf(i) : ""), directLoadExcel(i));
		}

		String fowardPath = url;
		if (((url == null) || ("".equals(url))) && (getExtendParam(0, "FP") != null) && (!"".equals(getExtendParam(0, "FP"))))
		{
			fowardPath = getExtendParam(0, "FP");
			if (!CommonUtil.isForwardPage(fowardPath)) throw new Exception("FP is not valid.");
		}
		if ((fowardPath != null) && (!"".equals(fowardPath)))
		{
			if (fowardPath.startsWith("/")) {
				ServletContext context = this.req.getSession().getServletContext().getContext("/");
				if (context != null) {
					context.getRequestDispatcher(fowardPath).forward(this.req, this.res);
				} else {
					String[] dd = fowardPath.split("/", -1);
					if (dd.length > 0) {
						try {
							context = this.req.getSession().getServletContext().getContext("/" + dd[1]);
						}
						catch (Exception ex) {
							if (logWrite) ex.printStackTrace();
						}
					}
					if (context != null) {
						context.getRequestDispatcher(fowardPath).forward(this.req, this.res);
					} else {
						CommonUtil.log("SEND REDIRECT : "+fowardPath, logWrite);
						res.setStatus(307);
						res.setHeader("Location", fowardPath);
					}
				}
			} else {
				this.req.getRequestDispatcher(fowardPath).forward(this.req, this.res);
			}
			return;
		}
		throw new Exception("URL is null");
	}

	public List<Map<String, String>> directLoadExcel() throws Exception
	{
		return directLoadExcel(0);
	}

	public List<Map<String, String>> directLoadExcel(int sheetIdx) throws Exception
	{
		if (this.srcFile == null) setData();
		if (this.loader == null) loadFile();
		if(this.loader == null) return null;
		
		List<Map<String, String>> dataList = new LinkedList<Map<String, String>>();
		
		List<List<String[]>> data;
		try {
			data = getDataList(sheetIdx);
        }
        catch(Exception ex) {
        	throw ex;
        }

		for (int i=0; i<data.size(); i++) {
			List<String[]> t = data.get(i);
			Map<String, String> tMap = new HashMap<String, String>();
			for (String[] c : t) {
				tMap.put(c[0], c[1]);
			}
			dataList.add(tMap);
		}    	
		List<String[]> t = null;
		data = null;
		return dataList;
	}

	private String getResponse(int sheetIdx) throws Exception
	{		
		String sheetId = CommonUtil.getJsStr(getParam(sheetIdx, "SheetID"));
		int sheetAppend = getParamInt(sheetIdx, "Append");
		int searchMode = getParamInt(sheetIdx, "SearchMode");
		
		String loadMode = getParam(sheetIdx, "Mode");
		if ((loadMode == null) || ("".equals(loadMode))) loadMode = "HEADERMATCH";
		if ("FULLTEXT".equals(loadMode.toUpperCase())) {
			return readTextFile(sheetIdx);
		}
		
		int startRow = getParamInt(sheetIdx, "StartRow");
		
		if (this.loader != null) {
			List<List<List<String>>> loaderData = getFullData(startRow);
			if (loaderData.size() > 0) {
				List<List<String>> list;
				
				int workSheetNo = getParamInt(sheetIdx, "WorkSheetNo");
				String workSheetName = getParam(sheetIdx, "WorkSheetName");
				if ((workSheetName != null) && (!"".equals(workSheetName))) {
					int idx = 0;
					try {
						int tidx = loader.getSheetNames().indexOf(workSheetName);
						if (tidx > -1) idx = tidx;
					} catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
					}
					list = (List)loaderData.get(idx);		
				}
				else if ((loader.getSheetNum() >= workSheetNo) && (workSheetNo > 1) && (loaderData.size() >= workSheetNo))
				{
					list = (List)loaderData.get(workSheetNo - 1);
				}
				else
				{
					list = (List)loaderData.get(0);
				}
				
				String sUnMatchColumn = "";
				int bUnMatchColHidden = 0;
				
				StringBuilder sb = new StringBuilder(1024);
				if ((sheetId != null) && (!"".equals(sheetId)))
				{
					sb.append("<!doctype html><head>"); //open
					sb.append("<script>window.parent.postMessage(");
					if ("FULLLOAD".equals(loadMode.toUpperCase())) {
						sb.append("'IBSheetOnLoadFullExcel^" + sheetId + "^" + list.size() + "^EXCEL^Append=" + sheetAppend);
					} else {
						sb.append("'IBSheetOnLoadExcel^" + sheetId + "^" + list.size() + "^EXCEL^Append=" + sheetAppend);
					}
					sb.append("\u0003");
					try {
						String str = "";
						if ("FULLLOAD".equals(loadMode.toUpperCase())) {
							str = getFullDataStr(getParamInt(sheetIdx, "WorkSheetCount"));
						}
						else {
							str = getDataStr(sheetIdx);
						}
						sb.append("{");
						sb.append("\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"}");
						sb.append(",");
						sb.append(str);
						sb.append("}");
						str = null;
				    }
				    catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
						String code = "-1";
						String msg = "parse error";
						if (ex.getMessage() != null) {
							try {
								if (ex.getMessage().indexOf("^") > -1) {
									code = ex.getMessage().split("\\^", -1)[0];
									int icode = Integer.parseInt(code);
									msg = ex.getMessage().split("\\^", -1)[1];
								} else {
									msg = ex.getMessage();
								}
							}
							catch(Exception ex2) {
								if (logWrite) ex2.printStackTrace();
							}
						}

						sb.append("{");
						sb.append("\"Result\" : {\"Code\":"+code+", \"Message\":\""+msg+"\"}");
						sb.append("}");
					}
					sb.append("', '*'); ");
					sb.append("</script>");
					sb.append("</head></html>");
				}
				else
				{
					// without SheetID the grid object is named by IBSheetID (as in ibsheet7 LoadExcel)
					sheetId = getParam(sheetIdx, "IBSheetID");
					sheetId = sheetId.replaceAll("(?U)[^\\w$]", "");
					sb.append("<!doctype html><head>"); //open				
					sb.append("<script>var targetWnd = null; ");
					sb.append("if (opener!=null) {targetWnd = opener;} else {targetWnd = parent;} ");
					
					sb.append("targetWnd."+sheetId+"_gJson='");			
					try {
						String str = getDataStr(sheetIdx);
						sb.append("{");
						sb.append("\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"}");
						sb.append(",");
						sb.append(str);
						sb.append("}");
						str = null;
				    }
				    catch(Exception ex) {
						if (logWrite) ex.printStackTrace();
						String code = "-1";
						String msg = "parse error";
						if (ex.getMessage() != null) {
							try {
								if (ex.getMessage().indexOf("^") > -1) {
									code = ex.getMessage().split("\\^", -1)[0];
									int icode = Integer.parseInt(code);
									msg = ex.getMessage().split("\\^", -1)[1];
								} else {
									msg = ex.getMessage();
								}
							}
							catch(Exception ex2) {
								if (logWrite) ex2.printStackTrace();
							}
						}

						sb.append("{");
						sb.append("\"Result\" : {\"Code\":"+code+", \"Message\":\""+msg+"\"}");
						sb.append("}");
					}
					sb.append("';");

					sb.append((searchMode == 3) || (searchMode == 4) ? "targetWnd['" + sheetId + "'].SetTotalRows(" + list.size() + ", " + sheetAppend + ");" : "");
					sb.append("targetWnd['" + sheetId + "'].DoSearchScript('" + sheetId + "_gJson', {Type:'EXCEL', Append:'" + sheetAppend + "'});");
					if (bUnMatchColHidden == 1) {
						sb.append("targetWnd['" + sheetId + "'].mUnMatchColHidden('" + sUnMatchColumn + "');");
					}
					sb.append("</script></head></body></html>");
				}				
				list = null;
				loaderData = null;
				return sb.toString();
			}
			
			return "";
		}
		return "";
	}

	private String getParam(int sheetIdx, String param) {
		if((configMap != null) && (configMap.get(sheetIdx).containsKey(param))) {
			return configMap.get(sheetIdx).get(param);
		}
		return "";
	}

	private int getParamInt(int sheetIdx, String param) {
		String x = getParam(sheetIdx, param);
		if ((x != null) && (!"".equals(x))) {
			try {
				int i = Integer.parseInt(x);
				x = null;
				return i;
			} catch(Exception ex) {
				if (logWrite) ex.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	private String[] getParamArr(int sheetIdx, String param) {
		return getParam(sheetIdx, param).split(delimParam, -1);
	}

	private List<String[]> getParamMultiArr(int sheetIdx, String param) {
		List<String[]> ret = new ArrayList<String[]>();
		String[] t = getParam(sheetIdx, param).split(delimMulti);
		for(String x : t) {
			ret.add(x.split(delimParam, -1));
		}
		return ret;
	}
	
	public String getExtendParam(int sheetIdx, String key) throws Exception
	{
		if (this.extendParamMap == null) {
			this.setExtendParam(sheetIdx);
		}
		if (this.extendParamMap.containsKey(key))
			return this.extendParamMap.get(key);
		
		for (String k : this.extendParamMap.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				return this.extendParamMap.get(k);
			}
		}
		return "";
	}

	public String getExtendParam(String key) throws Exception {
		return this.getExtendParam(0, key);
	}

	public String getExtendParam(int sheetIdx) throws Exception {
		if (this.extendParamMap == null) {
			this.setExtendParam(sheetIdx);
		}
		return this.configMap.get(sheetIdx).get("ExtendParam");
	}

	public String getExtendParam() throws Exception {
		return this.getExtendParam(0);
	}

	public String getSheetID() throws Exception {
		return getParam(0, "SheetID");
	}

	private void setExtendParam(int sheetIdx) throws Exception {
		if (this.configMap == null) {
			setData();
		}
		else if (this.configMap != null) {
			this.extendParamMap = new HashMap<String, String>();
			
			String extendParam = this.configMap.get(sheetIdx).get("ExtendParam");
			if ((extendParam != null) && (!"".equals(extendParam))) {
				String[] params = extendParam.split("&");
				for (int i=0; i<params.length; i++) {
					String[] param = params[i].split("=");
					String value = "";
					if (param.length > 1) value = param[1];
					this.extendParamMap.put(param[0], value);
					if (this.req != null) {
						this.req.setAttribute(param[0], value);
					}
				}
			}
		}
	}
	
	private String tempPath = null;

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	private int maxRows = 0;

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	private int maxRowsLimit = 1048576;  // 엑셀 2007 이상 최대 row 수

	public void setMaxRowsLimit(int maxRowsLimit) {
		this.maxRowsLimit = maxRowsLimit;
	}

	private int maxColumns = 0;

	public void setMaxColumns(int maxColumns) {
		this.maxColumns = maxColumns;
	}

	private int maxColsLimit = 16384;  // 엑셀 2007 이상 최대 column 수

	public void setMaxColsLimit(int maxColsLimit) {
		this.maxColsLimit = maxColsLimit;
	}

	private int maxWorkSheets = 100;

	public void setMaxWorkSheets(int maxWorkSheets) {
		this.maxWorkSheets = maxWorkSheets;
	}

	private boolean strictHeaderMatch = false;

	public void setStrictHeaderMatch(boolean strictHeaderMatch) {
		this.strictHeaderMatch = strictHeaderMatch;
	}

	//설정 단위 KB, 0 이면 제한 없음
	private long maxFileSize = 0L;

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = (maxFileSize * 1024L);
	}

	//XLSXLoader 적용 여부 결정
	private boolean overLimitAllow = false;

	public void setOverLimitAllow(boolean overLimitAllow) {
		this.overLimitAllow = overLimitAllow;
	}

	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
		if (this.loader != null) {
			this.loader.setLog(logWrite);
		}
	}

	private String startTag1 =  "<";
	private String startTag2 =  ">";
	private String closingTag1 = "</";
	private String closingTag2 = ">";

	public void setMarkupTagDelimiter(String startTag1, String startTag2, String closingTag1, String closingTag2) {
		this.startTag1 = startTag1;
		this.startTag2 = startTag2;
		this.closingTag1 = closingTag1;
		this.closingTag2 = closingTag2;
	}


	private String delimSheet = "\u0003";

	public void setDelimMode(int mode) {
		if (mode == 0) {
			this.delimSheet = "\u0003";
		} else {
			this.delimSheet = "\u0003_\u0003";
		}
	}

	public void setAutoDetectCSV(boolean autodetectCSV)
	{
		this.autodetectCSV = autodetectCSV;
	}

	public void setAutoDetectEncoding(boolean autodetectEncoding) {
		this.autodetectEncoding = autodetectEncoding;
	}
	
	public void setMergeProcess(boolean mergeProcess) {
		this.mergeProcess = mergeProcess;
	}

	public void setSkipEmptyRow(boolean skipEmptyRow) {
		this.skipEmptyRow = skipEmptyRow;
	}	

	private String readTextFile(int sheetIdx) {
		String sheetId = CommonUtil.getJsStr(getParam(sheetIdx, "SheetID"));
		int sheetAppend = getParamInt(sheetIdx, "Append");
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<!doctype html><head>");
		sb.append("<script>window.parent.postMessage(");
		sb.append("'IBSheetOnLoadFullExcel^" + sheetId + "^1^EXCEL^Append=" + sheetAppend);
		sb.append("\u0003");
		sb.append("{");
		sb.append("\"Result\" : {\"Code\":1, \"Message\":\"ExcelDone\"}");
		sb.append(",");
		sb.append("\"fileType\": \"text\"");
		sb.append(", \"fileExt\": ");
		sb.append("\"");
		sb.append(this.fileType);
		sb.append("\"");
		sb.append(", \"fileName\": ");
		sb.append("\"");
		String _fileName = this.fileName.replace("\\", "/");
		if (_fileName.indexOf("/") > -1){
			String[] xx = _fileName.split("/");
			_fileName = xx[xx.length-1];
			if("".equals(_fileName)) {
				_fileName = this.fileName.replace("/", "");
			}
		}
		sb.append(_fileName);
		sb.append("\"");
		sb.append(",");
		sb.append("\"sheetData\": [");	
		
		
		if (this.loader != null && this.loader instanceof CSVLoader) {			
			sb.append(" { \"sheetName\": ");
			sb.append("\"");
			sb.append("Sheet");
			sb.append("\"");
			sb.append(", \"sheetNo\": ");
			sb.append("\"");
			sb.append("1");
			sb.append("\"");
			sb.append(", \"data\": \"");
			CSVLoader _loader = (CSVLoader)this.loader;
			InputStreamReader fr = (InputStreamReader)_loader.getFileReader();
			BufferedReader reader = null;
			try {				
				String str = null;
				if (fr != null)
				{
					reader = new BufferedReader(fr);
					while((str = reader.readLine())  != null) {
						sb.append(str.replace("\"","\\\\\"").replace("'", "\\\\'") +"\\\\r\\\\n");
					}
					reader.close();
				}
			} catch (IOException e) {
				if (logWrite) e.printStackTrace();
			} finally{
				reader = null;
				try {
					this.loader.close();
				} catch(Exception ex) {
					if (logWrite) ex.printStackTrace();
				}
				
			}
			sb.append("\"");
			sb.append("}");
		}
		
		sb.append("]");
		sb.append("}");
		sb.append("', '*'); </script>");
		sb.append("</head></html>");		
		
		return sb.toString();
	}
	
	private List<List<List<String>>> getFullData(int startRow) throws Exception {
		if (loader == null) return null;
		if (!this.skipEmptyRow) return loader.getData(this.mergeProcess);
		
		List<List<List<String>>> sheets = loader.getData(this.mergeProcess);
		if (sheets != null) {
			for (List<List<String>> rows : sheets) {
				int rownum = 0;
				for (Iterator<List<String>> i=rows.iterator(); i.hasNext();) {
					boolean hasField = false;
					List<String> cells = i.next();
					for (String c : cells) {
						if (c != null && !"".equals(c)) {
							hasField = true;
							break;
						}
					}
					
					if (!hasField && rownum >= startRow) {
						i.remove();
					}
					rownum++;
				}
			}
		}
		return sheets;
		
	}
}
