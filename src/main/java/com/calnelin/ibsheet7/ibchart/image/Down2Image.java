package com.calnelin.ibsheet7.ibchart.image;

import com.calnelin.ibsheet7.ibchart.util.ChartCommon;
import com.calnelin.ibsheet7.ibsheet.hwpml.HMLHelper;
import com.calnelin.ibsheet7.util.Common;
import com.oreilly.servlet.MultipartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Down2Image extends HttpServlet {

	// This class takes data from the client, and converts the svg data to depending on the setting data Save as Jpg, Png, Pdf, Excel(Very low resolution), XML for HWP
	// how to use:
	// Down2Image down = new Down2Image(request, response);
	// down.setPath(absolutPath);
	// down.down2Image();
	
	private Common common = new Common();
	private ChartCommon chartCommon = new ChartCommon();
	
	private HttpServletRequest request_;
	private HttpServletResponse response_;
	private boolean isUTF8_ =  true; // Determine the Page Encoding is UTF-8 or not.
	private String encoding_ =  ""; // Set the encoding that the Page used
	private String tempFolder_ =  ""; // A temporal folder for processing the convert file
	private String destFileName_ =  ""; // A representative Filename
	private String imageType_ =  ""; // Requested file Type
	private String svg_ = ""; // svg data form the Client side
	private String fileName_ = ""; // file name for the converted file
	private Float imageWidth_ = 0f; // image's width
	/**
	 * This is read only when building HML output.
	 */
	private boolean isLandscape = true;
	
	/**
	 * Call setPath before down2Image. The multipart upload and all converted files are written
	 * into that folder.
	 */
	public Down2Image(HttpServletRequest request, HttpServletResponse response){
		request_ = request;
		response_ = response;
	}
	
	/**
	 * Sets the encoding of the page.
	 * @param encoding
	 */
	public void setPageEncoding(String encoding){
		encoding_ = encoding;
		// A null encoding throws NullPointerException.
		if(encoding.toLowerCase().equals("utf-8")) isUTF8_ = true;
		else isUTF8_ = false;
	}
	public String getPageEncoding(){
		return encoding_;
	}
	
	
	/**
	 * Sets the path where processing files are located.
	 * @param path
	 */
	public void setPath(String path){
		tempFolder_ = path;
	}
	public String getPath(){
		return tempFolder_;
	}
	
	/**
	 * Get data received from the Client (SVG data, filename, image format, etc.)
	 * @throws Exception
	 */
	private void parseRequest() throws Exception{
		MultipartRequest multi = null;
		
		String type = "utf-8";
		String imageWidth = "";
		// The upload limit is 5 * 1024 * 1024 = 5,242,880 bytes. MultipartRequest rejects larger
		// requests.
		int size = 5 * 1024 * 1024;
		// Only an exact "utf-8" page encoding (any case) keeps UTF-8; every other value parses the
		// request as euc-kr.
		if(this.isUTF8_){request_.setCharacterEncoding("utf-8");}
		else{request_.setCharacterEncoding("euc-kr");type="euc-kr";}
		
	 	multi = new MultipartRequest(request_, tempFolder_, size, type);
	 	svg_ = multi.getParameter("svg");
	 	fileName_ = multi.getParameter("filename");
	 	imageWidth = multi.getParameter("width");
		imageWidth_ = new Float(imageWidth); 
	 	imageType_ = multi.getParameter("type");
		// Widths above 8000 are clamped to 8000. A missing width throws NullPointerException
		// above, and a non-numeric one throws NumberFormatException.
		if(imageWidth_ > 8000) { imageWidth_ = 8000f; }
	}
	
	/**
	 * Convert the data to the file and send it to the Client
	 * @throws Exception
	 */
	public void down2Image() throws Exception{
		String path = makeImage("");
		sendImage(path);
	}
	
	private String uid = UUID.randomUUID().toString().replace("-", "");
	public String getUID(){
		return uid;
	}
	
	private long initTime = new Date().getTime();
	public long getUpTime(){
		// Milliseconds since this instance was created.
		return new Date().getTime() - initTime;
	}
	
	/***
	 * Process SVG data and returns the converted file path.
	 * @param forceFileName
	 * @return Converted file full path.
	 * @throws Exception
	 */
	public String makeImage(String forceFileName) throws Exception{
		parseRequest();
		String fileName = fileName_;
		// An empty forceFileName keeps the client-supplied filename.
		if(! forceFileName.equals("")){// Set File name by force.
			fileName = forceFileName;
		}		
		String resPath = svg2Image(fileName);
		return resPath;
	}
	
	/***
	 * Receive Svg data and process it.
	 * 
	 * @param fileName 파일 이름
	 * @return Converted file full path
	 * @throws Exception
	 */
	public String svg2Image(String fileName) throws Exception{
		return svg2Image(svg_,tempFolder_,fileName,imageType_,imageWidth_);
	} 
	
	/***
	 * Receive Svg data and convert to it.
	 * 
	 * @param svg
	 * @return Converted file full path
	 * @throws Exception
	 */
	public String svg2Image(String svg,String path,String fileName,String imgType,Float imgWidth) throws Exception{
		
		// This guarantees a trailing "/" or "\" before names are appended. An empty path throws
		// StringIndexOutOfBoundsException here.
		if(!"\\".equals(path.substring(path.length()-1)) && !"/".equals(path.substring(path.length()-1))){
			path += "/";
		}

		String tmpFullPath = path + Common.getUniqueId()+".svg";
		String result = "";

		// Temporary file save for processing
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFullPath), "UTF8"));
        writer.append(svg);
        writer.flush();
        writer.close();
        
    	java.io.File file = new java.io.File(tmpFullPath);
    	String svgURI = file.toURL().toString();
		
        // Call a method to create a converted file by the file type
        if(imgType.indexOf("application/pdf")>-1){// PDF file
        	fileName += ".pdf";
        	checkInFolder(path, path + fileName);
	        result = chartCommon.makePdf(path + fileName,svgURI);
        }else if(imgType.indexOf("image/png")>-1){// Png image
        	fileName += ".png";
        	checkInFolder(path, path + fileName);
	        result = chartCommon.makePng(path + fileName,svgURI,imgWidth);
        }else if(imgType.indexOf("image/jpeg")>-1){// Jpeg image
        	fileName += ".jpg";
        	checkInFolder(path, path + fileName);
	        result = chartCommon.makeJpg(path + fileName,svgURI,imgWidth);
        }else if(imgType.indexOf("application/xls")>-1){// Excel  : Very low resolution Image
        	
        	// The Excel output embeds an intermediate JPEG, which gets its own unique name in the
        	// same folder.
        	String imgFileName = Common.getUniqueId()+".jpg";
        	String imgFilePath = "";
        	
        	fileName += ".xls";
        	checkInFolder(path, path + fileName);
        	imgFilePath = chartCommon.makeJpg(path + imgFileName,svgURI,imgWidth);
	        result = chartCommon.makeExcel(path + fileName,imgFilePath);
        }else if(imgType.indexOf("image/svg")>-1){// Svg image
        	fileName += ".svg";
        	checkInFolder(path, path + fileName);

        	InputStream in = new FileInputStream(tmpFullPath);
			OutputStream out = new FileOutputStream(path + fileName);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
        	
	        result = path + fileName;
        }else if(imgType.toLowerCase().indexOf("hml")>-1){ // HmlFile : Driven with image 1ea for HWP
        	fileName += ".hml";
        	checkInFolder(path, path + fileName);
		
			HMLHelper helper = new HMLHelper(encoding_, isLandscape);
			helper.makeHml();
			// Every "undefined" in the SVG text becomes "100" before it is embedded in the HML.
			String nsvg = svg.replace("undefined", "100");
			helper.addLine("");
			helper.addSvgImage(nsvg, 1.0);
			helper.addLine("");
			helper.saveFile(path + fileName);
			
        	result = path + fileName;	
        }
        
		// 다운로드 창에 띄워질 파일 이름을 컨버팅한 파일 이름으로 변경 
		this.destFileName_= fileName;
		
		// Delete temporary file use for processing
	 	deleteFile(tmpFullPath);

        return result;
	}
	
	 
	 /**
	  * Send the converted file as a stream
	  * 
	  * @param filePath
	  * @throws Exception
	  */
	 public void sendImage(String filePath) throws Exception{ 

	 	
		 // 전송할 파일들의 모든 이름을 다운로드 창에 띄워질 파일 이름으로 미리 조작 - Applying the strategy corresponding to the browser 
	 	String browserName = common.getBrowser(request_);
		// The name is encoded for the detected browser just before it is placed in
		// Content-Disposition.
		destFileName_ = common.getEncodedFilename(destFileName_, browserName);
		
	 	//한글파일명 처리를 위해 추가 - Opera
		if ("Opera".equals(browserName)){
			response_.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		}else{
			response_.setHeader("Content-Type", "application/octet-stream");	
		}
		
		// 다운로드 창에 띄워질 파일 이름 설정	
		response_.setHeader("Content-Disposition", "attachment;filename="+destFileName_+";");
		  
		// 다운로드 진행 창 부제목 설정		
		response_.setHeader("Content-Description", "JSP Generated Data");

		// 버퍼 및 변수 초기화
		byte b [] = new byte [1024]; //Buffer size를 1024로 잡는다.
		File readFile = null;
		
		readFile = new File(filePath);  // 읽어들일 File 객체
		// If the path is not a regular file, such as the "" returned for an unknown type, no body
		// is written.
		if(readFile.isFile()){
			BufferedInputStream fin  = new BufferedInputStream(new FileInputStream(  readFile  ));  // 읽어들일 File객체로 부터 BufferedInputStream객체 fin을 만든다.
			try {
			BufferedOutputStream outs = new BufferedOutputStream(response_.getOutputStream());  // 지정한 파일명으로 파일을 내려 받게 된다.
			int read = 0;  
			//Buffer Size에 정해진 수치까지 읽는다.
			while ((read = fin.read(b)) != -1){
				outs.write(b,0,read);//위서 읽은 내용을 시작위치부터 읽은 길이만큼 출력스트림을 통해서 내보낸다.
			}
			outs.flush();
			outs.close();
			} finally {
			fin.close();// 파일 stream을 닫는다.
			}
		}
		// The converted file is deleted after sending, so the path from makeImage serves one
		// download only.
		deleteFile(filePath); // 사용한 파일 삭제
	 }
	 
	 /**
	  * delete the file.
	  * 
	  * @param filePath
	  * @throws Exception
	  */
	 public void deleteFile(String filePath) throws Exception{
		 common.mDeleteFile(filePath);
	 }
	 
	 public void setLandscape(boolean isLandscape) {
		 this.isLandscape = isLandscape;
	 }
	 
	 /**
	  * Both paths are canonicalised, so "..", "." and symlinks are resolved before comparing. The
	  * separator is appended so that a base of "/tmp/a" does not accept "/tmp/ab/x". A target that
	  * resolves outside the folder, such as a client filename of "../x", throws an IOException
	  * before anything is written.
	  */
	 private static void checkInFolder(String folder, String target) throws IOException {
		 String base = new File(folder).getCanonicalPath();
		 if(!base.endsWith(File.separator)) base += File.separator;
		 String full = new File(target).getCanonicalPath();
		 if(!full.startsWith(base)){
			 throw new IOException("Invalid file name: " + target);
		 }
	 }
}
