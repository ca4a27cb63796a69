package com.calnelin.ibsheet.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class ReqUtil {
    
	private HttpServletRequest req;
	private byte[] multiData;
	private String encoding;
	private String contentType;
	private int lastIndex;
	private String boundary;
	
	public ReqUtil(HttpServletRequest req) {
		this(req, "EUC-KR");
	}

	public ReqUtil(HttpServletRequest req, String encoding) {
		this.req = req;
		this.encoding = encoding;
		this.contentType = req.getContentType() == null ? "" : req.getContentType();
		
		setRequestBytes();
	}
	
	public void close() {
		contentType = null;
		multiData = null;
	}
	
	private void setRequestBytes() {
		if (contentType.indexOf("multipart/form-data") < 0) {
			return;
		}		
		
		lastIndex = contentType.lastIndexOf("=");
		boundary = contentType.substring(lastIndex + 1, contentType.length());
		
		if (encoding == null || "".equals(encoding) ) {
			encoding = "UTF-8";
		}
		
		byte[] buf = new byte[1024];   
	    InputStream is = null;
	    ByteArrayOutputStream baos = null;	    
	    
	    try {
	        is = req.getInputStream();
	        baos = new ByteArrayOutputStream();
	        int read;	    
	        
	        while((read = is.read(buf)) > 0) {
	        	baos.write(buf, 0, read);
	        }
	        
	        multiData = baos.toByteArray();	
	        baos.flush();
	    } catch (Exception e) {
	    	// 무시.
	    } finally {
	        if(baos != null) {
	            try { baos.close() ; } catch(Exception e) {}
	            baos = null;
	        }   
	    }	
	}
	
	public String getRequestData(String keyName) throws Exception {
		if (contentType.indexOf("multipart/form-data") < 0) {
			if (req.getParameterMap().containsKey(keyName)) {
				return req.getParameter(keyName);
			}
			
			for (Object key : req.getParameterMap().keySet()) {
				if (key != null && String.valueOf(key).equalsIgnoreCase(keyName)) {
					return req.getParameter(String.valueOf(key));
				}
			}
			
			return req.getParameter(keyName);
		}
		
		String data = null;
		String rawdata = null;
		
		if (encoding == null || "".equals(encoding) ) {
			encoding = "UTF-8";
		}
		
		int endPos = CommonUtil.getPos(0, multiData, "name=\"file\"; filename=".getBytes("8859_1"));
	  	
	  	if ( endPos < 0) {
	  		endPos = multiData.length;
	  	} 	  	
	  	
	  	byte[] sliceMultiData = new byte[endPos];
		System.arraycopy(multiData, 0, sliceMultiData, 0, endPos);
		
		if (encoding.toLowerCase().equals("utf-8")) {
			rawdata = new String(sliceMultiData, "UTF-8");
		} else {
			rawdata = new String(sliceMultiData, encoding);
		}

		if (rawdata.indexOf(new StringBuilder("name=\"").append(keyName).append("\"").toString()) > -1) {
			data = rawdata.substring(rawdata.indexOf("\r\n\r\n", rawdata.indexOf(new StringBuilder("name=\"").append(keyName).append("\"").toString())) + 4);
			
		} else if ("ColumnTag".equals(keyName) && rawdata.indexOf("name=\"columnTag\"") > -1) {
			data = rawdata.substring(rawdata.indexOf("name=\"columnTag\"") + 20);
			
		} else if (rawdata.toLowerCase().indexOf(new StringBuilder("name=\"").append(keyName.toLowerCase()).append("\"").toString()) > -1) {
			data = rawdata.substring(rawdata.indexOf("\r\n\r\n", rawdata.toLowerCase().indexOf(new StringBuilder("name=\"").append(keyName.toLowerCase()).append("\"").toString())) + 4);
		}		
	  
		if (data == null) {
			return null;
		}
		data = data.substring(0, data.indexOf(new StringBuilder("\r\n--").append(boundary).toString()));  
	  
		rawdata = null;
		
		return data;  
	}
	
	public FileInfo getRequestFile(String path) {
		if (contentType.indexOf("multipart/form-data") < 0) {
			return null;
		}
		
		File f = null;
	  	String fileName = null;
	  	
	  	if (encoding == null || "".equals(encoding) ) {
			encoding = "UTF-8";
		}
	  
	  	FileOutputStream fs = null;
	  
	  	try{	  		
	  		int startPos = 0;
	  		int endPos = 0;
	  	
	  		startPos = CommonUtil.getPos(0, multiData, "name=\"file\"; filename=".getBytes("8859_1"));
	  		if (startPos < 0) return new FileInfo(null, null);	// no file part
	  	
	  		startPos = CommonUtil.getPos(startPos, multiData, "\r\n\r\n".getBytes("8859_1"));
	  	
	  		endPos = CommonUtil.getPos(startPos, multiData, boundary.getBytes("8859_1"));
	  		endPos = endPos - boundary.length() - 4;
	  		
	  		// 파티션 시작(파일 컨텐트 바로 앞)까지 가져옴.
	  		String rawdata = null;	  		
	  		byte[] sliceMultiData = new byte[startPos];
	  		System.arraycopy(multiData, 0, sliceMultiData, 0, startPos);	  		
	  		if (encoding.toLowerCase().equals("utf-8")) {
	  			rawdata = new String(sliceMultiData, "UTF-8");
	  		} else {
	  			rawdata = new String(sliceMultiData, encoding);
	  		}	  		
	  		
	  		fileName = rawdata.substring( rawdata.indexOf("filename=\"") + 10);
	  		fileName = fileName.substring( 0, fileName.indexOf("\n") );
	  		fileName = fileName.substring( fileName.lastIndexOf("/") + 1, fileName.indexOf("\"")); 
	  	
	  		// 확장자
	  		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();	  		
 	  	  
	  		f = new File(new StringBuilder((path != null && !"".equals(path) ? path : CommonUtil.getTempDir()))
	  				.append(UUID.randomUUID().toString())
	  				.append(".")
	  				.append(fileExt)
	  				.toString());
	  		
	  		fs = new FileOutputStream(f);
	  	
	  		fs.write(multiData, startPos, (endPos - startPos)); 
	  		fs.flush();
	  	} catch(Exception e) {
	  		// 무시.
	  	} finally {
	  		if (fs != null) {
                try { fs.close() ; } catch(Exception e) {}
                fs = null;
            }
	  	}
	  
		return new FileInfo(fileName, f);
	}
	
	public class FileInfo {	
		private String fileName;
	  	private String fileExt;
	  	private File file;
	  	
	  	public FileInfo(String fileName, File file) {
	  		this.fileName = fileName;
	  		this.file = file;
	  		
	  		if (this.fileName != null) {
	  			this.fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
	  		}
	  	}
	  	
	  	public String getFileName() {
	  		return this.fileName;
	  	}
	  	
	  	public void setFileName(String fileName) {
	  		this.fileName = fileName;
	  	}
	  	
	  	public String getFileExt() {
	  		return this.fileExt;
	  	}
	  	
	  	public void setFileExt(String fileExt) {
	  		this.fileExt = fileExt;
	  	}
	  	
	  	public File getFile() {
	  		return this.file;
	  	}
	  	
	  	public void setFile(File file) {
	  		this.file = file;
	  	}	  	
	}
	
	public static String saveRequestDataByChar(HttpServletRequest req, String encoding, String fileName) throws IOException {
		StringBuilder sb = new StringBuilder();
		String config = null;
		
		if (encoding == null || "".equals(encoding) ) {
			encoding = "EUC-KR";
		}
		
		String contentType = req.getContentType();
		
		if (contentType.indexOf("multipart/form-data") > -1) {
		
			String boundary = new StringBuilder("--").append(contentType.substring(contentType.indexOf("boundary") + 9)).toString();
			String boundaryEnd = new StringBuilder(boundary).append("--").toString();
			StringBuilder sbTemp = new StringBuilder();
			
			BufferedReader br = null;
			FileOutputStream fs = null;
			
			try {
				br = new BufferedReader(new InputStreamReader(req.getInputStream(), encoding));
			
				int cCode;
				char ch;
			
				boolean isData = false;
				boolean isConfig = false;
				boolean isParam = false;
				boolean isFirst = false;
				boolean isEnd = false;
						
				while ((cCode = br.read()) != -1) {
					ch = (char) cCode;
				
					if (isData) {
						if (ch != '-' && ! isEnd) {
							if (isConfig) {
								if (Character.toString(ch).equals("\u0005")) {
									config = sb.toString();
									sb.setLength(0);
									isConfig = false;
								} else {
									sb.append(ch);
								}
							} else {
								sb.append(ch);
							}
							
						} else {
							sbTemp.append(ch);
							
							if (ch == '-') {
								isEnd = true;
							}
							
							if (sbTemp.length() == boundaryEnd.length() && sbTemp.toString().indexOf(boundaryEnd) <= -1) {
								sb.append(sbTemp.toString());
								sbTemp.setLength(0);
								isEnd = false;
							}
						}
					} else {
						if (isFirst) {
							if (ch == '"') {							
								if (isParam) {
									sbTemp.setLength(0);
									isData = true;
									isConfig = true;
								} else {								
									isParam = true;
								}
							} else if ( isParam ) {
								sbTemp.append(ch);							
							}
						} else {
							sbTemp.append(ch);
						
							if (sbTemp.toString().indexOf(boundary) > -1) {
								boundary = sbTemp.toString();
								boundaryEnd = new StringBuilder(boundary).append("--").toString();
								sbTemp.setLength(0);
								isFirst = true;
							}
						}
					}
				
				}
				
				if (sb.length() > 0) {
					fs = new FileOutputStream(fileName);
				    fs.write(CommonUtil.sbToByte(sb));
				    fs.flush();
				    fs.close();
				    
				    fs = null;
				    sb.setLength(0);
				    sb = null;
				    
				}
			} catch (Exception ex) {
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
			
		return config;
	}	
	
	@SuppressWarnings("unchecked")
	public static String saveRequestData(HttpServletRequest req, String encoding, String fileName) throws Exception {

		String ret = fileName;
		
		if (encoding == null || "".equals(encoding) ) {
			encoding = "EUC-KR";
		}
		
		String contentType = req.getContentType();
		
		if (contentType.indexOf("multipart/form-data") < 0) {
			req.setCharacterEncoding(encoding);
			
			for ( Object key : req.getParameterMap().keySet()) {
				CommonUtil.appendFileLine(fileName, key + "="	+ req.getParameter(String.valueOf(key)));	
			}
			
			return ret;
		}
  	
	  	BufferedReader br = null;
	  
		try {
			br = new BufferedReader(new InputStreamReader(req.getInputStream(), encoding));
			String text = null;
			
			while((text = br.readLine()) != null) {				
				CommonUtil.appendFileLine(fileName, text);				
			}
			
			text = null;
		} catch (Exception ex) {
			ret = null;
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public static String saveRequestData(HttpServletRequest req, String encoding, String findKey, String fileName) throws Exception {
		
		String ret = "";
		
		if (encoding == null || "".equals(encoding) ) {
			encoding = "EUC-KR";
		}
		
		String contentType = req.getContentType();
		
		if (contentType.indexOf("multipart/form-data") < 0) {
			req.setCharacterEncoding(encoding);
			
			for ( Object key : req.getParameterMap().keySet()) {
				if (String.valueOf(key).equalsIgnoreCase(findKey)) {
					CommonUtil.appendFileChannel(fileName, req.getParameter(String.valueOf(key)));
					ret = fileName;
					break;
				}
			}
			
			return ret;
		}
	
	  	BufferedReader br = null;
	  
		try {
			br = new BufferedReader(new InputStreamReader(req.getInputStream(), encoding));
			
			StringBuilder datasb = new StringBuilder(1024);
			String text = null;
			String key = null;
			
			String boundary = new StringBuilder("--").append(contentType.substring(contentType.indexOf("boundary") + 9)).toString();
			String boundaryEnd = new StringBuilder(boundary).append("--").toString();
			
			int line = 0;
			
			while ((text = br.readLine()) != null) {
				if (boundary.equals(text) || boundaryEnd.equals(text)) {
					line = 0;
					
					if (datasb.length() != 0) {
						String nKey = key.substring(key.indexOf("name=") + 6);
						nKey = nKey.substring(0, nKey.indexOf("\""));	
						
						if (nKey.equalsIgnoreCase(findKey)) {
							String value = datasb.toString();
							value = value.substring(0, value.length() - 1);
							
							CommonUtil.appendFileChannel(fileName, value);
							
							value = null;
							ret = fileName;
						}					
					}
					datasb.setLength(0);
					
					continue;
				} else {
					if (line == 0) {
						key = text;
						text = br.readLine();
					} else {
						datasb.append(new StringBuilder(text).append("\n").toString());
					}
					
					line++;
				}
			}
			
			datasb = null;
			text = null;
		} catch (Exception ex) {
			ret = null;
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		return ret;
	}
	
}
