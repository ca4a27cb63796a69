package com.calnelin.ibsheet.converter;

import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.MemoryMonitor;

import com.lowagie.text.DocumentException;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.FSEntityResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Print2Pdf {
	private  Map<String, String> rowData = null;
	private HttpServletRequest req;
	private HttpServletResponse res;
	
	private String inputData="";
	private String htmlData="";
	private String fontFolder="";
	private String encoding = "euc-kr";
	private Integer dpi = 1920;
	private String pageSize;
	private String fileName;
	
	private boolean isLandscape = true;				// 가로보기, 세로보기 여부 (true:가로, false:세로)
	
	
	private boolean useDTD = true;
	private String downloadTokenValue;
	
	private final String RESOURCE_PATH = "static_resource/";
	
	private boolean logWrite = false;
	private long startTime = 0, endTime = 0;
	
	public Print2Pdf()
	{
	}
	public Print2Pdf(HttpServletRequest req, HttpServletResponse res)
	{
		this.setRequest(req, res);
	}
	
	public void setRequest(HttpServletRequest req, HttpServletResponse res)
	{
		this.req = req;
		this.res = res;
	}
	
	public void setUseDTD(boolean useDTD)
	{
		this.useDTD = useDTD;
	}
	
	public void setPageEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	public void setFontFolder(String path)
	{
		if(!"\\".equals(path.substring(path.length()-1)) && !"/".equals(path.substring(path.length()-1)))
			path += "/";
		fontFolder = path ;
	}
	
	public void setDPI(Integer dpi)
	{
		this.dpi = dpi;
		chg = true;
	}
	
	public void setPageSize(String pageSize)
	{
		this.pageSize = pageSize;
		chg = true;
	}
	
	private boolean chg = false;
	
	public void setLandscape(boolean isLandscape)
	{
		this.isLandscape = isLandscape;
	}
	
	public void setData(String data) throws Exception
	{
		CommonUtil.log("Down2Pdf start...", logWrite);
		startTime = System.currentTimeMillis();
		
		MemoryMonitor.showMemory();
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
		
		if(data == null || "".equals(data))
			data = getData();
		
		this.inputData = data.substring(0, data.length()-1);
		
		int delimPos = inputData.indexOf("\u0005");
		String info = inputData.substring(0, delimPos);
		
		htmlData = inputData.substring(delimPos+1);
		
		fileName = CommonUtil.getPropValue(info, "FileName");
		String dpi = CommonUtil.getPropValue(info, "DPI");
		String pageSize = CommonUtil.getPropValue(info, "PageSize");
		downloadTokenValue = CommonUtil.getPropValue(info, "downloadTokenValue"); 
		String docOrientation = CommonUtil.getPropValue(info, "DocOrientation");		// docOrientation : portrait, landscape
		if(docOrientation != null)
		{
			if("landscape".equals(docOrientation.toLowerCase()))
				this.isLandscape = true;
			else if("portrait".equals(docOrientation.toLowerCase()))
				this.isLandscape = false;
		}
		CommonUtil.log("용지방향 : " + (isLandscape?"가로":"세로"), logWrite);
		
		if(dpi != null && !"".equals(dpi) && !chg)
			this.dpi = Integer.parseInt(dpi);		// not setDPI: its chg flag would skip the posted PageSize
		CommonUtil.log("문서 DPI : " + this.dpi, logWrite);
		
		if(pageSize != null && !"".equals(pageSize) && !chg)
		{
			this.setPageSize(pageSize);
			CommonUtil.log("문서 PageSize : " + pageSize, logWrite);
		}
		
		if(this.fileName == null || "".equals(this.fileName))
			this.fileName = "IBSheet.pdf";
		if(fileName.toLowerCase().indexOf(".pdf") < 0 && fileName.toLowerCase().indexOf(".html") < 0)	// pdf, html 확장자가 아닌 경우만 pdf 확장자를 붙여준다.
			this.fileName += ".pdf";
		
		CommonUtil.log("문서 FileName : " + this.fileName, logWrite);
		
		MemoryMonitor.showMemory();
		
		
		endTime = System.currentTimeMillis();
		CommonUtil.log("##  전문분석 소요시간 : " + ((endTime-startTime)/1000f) + "초", logWrite);
	}
	
	public void print() throws Exception
	{
		if(htmlData == null || "".equals(htmlData))
		{
			// setData를 호출 안하면, setData를 호출한다.
			setData(null);
		}
		
		String browserName = CommonUtil.getBrowser(req);		// 사용자브라우저
		String encodingFileName = CommonUtil.getEncodedFilename(req, fileName);
		if("Opera".equals(browserName))res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		else res.setHeader("Content-Type", "application/octet-stream");  
		
		res.setHeader("Content-Disposition", "attachment;filename=\"" + encodingFileName + "\";");
		res.setHeader("Content-Description", "IBSheet Generated Data");		
		setDownFinish();
		if(fileName == null || fileName.toLowerCase().indexOf(".pdf") <= -1)		//html 파일로 내려주기 위함이다. 
		{
			printHtml(res.getOutputStream());
			return;
		}
		print(res.getOutputStream());
	}
	public void close() throws Exception
	{
		this.inputData = null;
		this.htmlData = null;
		
		CommonUtil.log(MemoryMonitor.showMemory(), logWrite);
		
		
		endTime = System.currentTimeMillis();
		String xx = "##  다운로드 총 소요시간 : " + ((endTime-startTime)/1000f) + "초";
		CommonUtil.log(xx, logWrite);		
	}
	
	public void setDownFinish()
	{
		String dTokenName = "fileDownloadToken";
		String dTokenValue = downloadTokenValue;
		Cookie cookie = new Cookie(dTokenName, dTokenValue);
		cookie.setPath("/");
		cookie.setMaxAge(3600);			//쿠키 유지 시간 ( 1시간 )
		res.addCookie(cookie);
	}
	
	public void saveTo(String path) throws Exception
	{
		if(htmlData == null || "".equals(htmlData))
		{
			// setData를 호출 안하면, setData를 호출한다.
			setData(null);
		}
		
		if(!"\\".equals(path.substring(path.length()-1)) && !"/".equals(path.substring(path.length()-1)))
			path += "/";
		
		if (fileName != null && fileName.toLowerCase().indexOf(".pdf") > -1) {
			print(new FileOutputStream(new File(path + new File(fileName).getName())));
		} else {
			printHtml(new FileOutputStream(new File(path + new File(fileName).getName())));
		}
	}
	
	private void print(OutputStream out) throws Exception
	{
		 try {
			 convert(out);
			 out.flush();
			 out.close();
	     }
	     catch (Exception e) {
	    	 throw e;
	     }finally
	     {
	    	 close();
	     }
	}
	private void printHtml(OutputStream out) throws Exception
	{
		 try {
			 out.write(htmlData.getBytes("EUC-KR"));
			 out.flush();
			 out.close();
	     }
	     catch (Exception e) {
	    	 throw e;
	     }finally
	     {
	    	 close();
	     }
	}
	
	// HTML 데이터를 PDF로 변환하여 출력한다.
	private void convert(OutputStream os) {
        try {

            ITextRenderer renderer = new ITextRenderer();
            
            ITextFontResolver resolver = renderer.getFontResolver();
            this.addFont(resolver, "malgun.ttf");	// 맑은고딕
            this.addFont(resolver, "gulim.ttf");		// 굴림
            this.addFont(resolver, "gungsuh.ttf");	// 궁서
            
            if(!isLandscape)
            	htmlData = htmlData.replace("size: landscape;", "size: portrait;");
            
            if(this.useDTD)
            {
            	renderer.setDocumentFromString(htmlData);
            }
            else{
            	// XHTML 검사 시작
                DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
                fac.setNamespaceAware(false);
                fac.setValidating(false);
                fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                fac.setXIncludeAware(false);
                DocumentBuilder builder = fac.newDocumentBuilder();
                final EntityResolver fsResolver = FSEntityResolver.instance();
                builder.setEntityResolver(new EntityResolver() {
                	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                		InputSource source = fsResolver.resolveEntity(publicId, systemId);
                		return source != null ? source : new InputSource(new StringReader(""));
                	}
                });
                Document doc = builder.parse(new ByteArrayInputStream(htmlData.getBytes(encoding)));
                
                renderer.setDocument( doc, null);
            }
			// XHTML 검사 끝
            
            SharedContext sc = renderer.getSharedContext();
            if (pageSize != null && !"".equals(pageSize)) {
				if ("A0".equalsIgnoreCase(pageSize)) {
					dpi = 7688;
				} else if ("A1".equalsIgnoreCase(pageSize)) {
					dpi = 5430;
				} else if ("A2".equalsIgnoreCase(pageSize)) {
					dpi = 3840;
				} else if ("A3".equalsIgnoreCase(pageSize)) {
					dpi = 2715;
				} else if ("A4".equalsIgnoreCase(pageSize)) {
					dpi = 1920;
				} else if ("A5".equalsIgnoreCase(pageSize)) {
					dpi = 1355;
				} else if ("A6".equalsIgnoreCase(pageSize)) {
					dpi = 960;
				} else if ("B0".equalsIgnoreCase(pageSize)) {
					dpi = 9142;
				} else if ("B1".equalsIgnoreCase(pageSize)) {
					dpi = 6465;
				} else if ("B2".equalsIgnoreCase(pageSize)) {
					dpi = 4570;
				} else if ("B3".equalsIgnoreCase(pageSize)) {
					dpi = 3233;
				} else if ("B4".equalsIgnoreCase(pageSize)) {
					dpi = 2282;
				} else if ("B5".equalsIgnoreCase(pageSize)) {
					dpi = 1610;
				} else if ("B6".equalsIgnoreCase(pageSize)) {
					dpi = 1138;
				}
            }
            sc.setDPI(dpi);
            
            renderer.layout();
            // create the PDF result file
            renderer.createPDF(os);
        }
        catch (Exception e) {
        	throw new RuntimeException(e);
        }
    }
	
	private void addFont(ITextFontResolver resolver, String fontFile) throws Exception
	{
		File font = null;
		font = new File(fontFolder + fontFile);
		if(font == null || !font.exists())
		{
			// 폰트 폴더에서 폰트를 찾지 못한 경우이다.
			// jar 파일에 포함된 리소스 폰트를 사용한다.
			try{
				font = new File(System.getProperty("java.io.tmpdir"), "ibsheet_" + fontFile);
				if(!font.exists())
				{
					try(InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCE_PATH + fontFile))
					{
						File tmp = File.createTempFile("ibsheet", fontFile);
						try{
							Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
							tmp.renameTo(font);
						}finally{
							tmp.delete();
						}
					}
				}
				CommonUtil.log("폰트파일 " + fontFile + " Resource : " + font.getPath(), logWrite);
			}catch(Exception ex)
			{
				// Resource가 없다면 로그 출력
				CommonUtil.log("폰트파일 " + fontFile + " Resource Error : " + ex.toString(), logWrite);
			}
		}
		if(font.exists())		// 최종적으로 폰트파일이 있는경우만 로직 처리한다.
		{
			try{
				resolver.addFont(font.getAbsolutePath(), "Identity-H", false);
				CommonUtil.log("폰트파일 " + fontFile + " Embed 처리", logWrite);
			}catch(DocumentException ex)
			{
				CommonUtil.log("폰트파일 " + fontFile + " Embed 처리 Error : " + ex.toString(), logWrite);
			}
		}
	}
	
	
	private String getData() throws IOException
	{
		// post 방식 전문을 읽어와서 전문을 직접 나눈다. 
		return CommonUtil.getRequestData(this.req, encoding, this.rowData, "Data");
	}
	
	public void setLog(boolean logWrite) {
		this.logWrite = logWrite;
	}
	
}
