package com.calnelin.ibsheet7.ibsheet.text;

import com.calnelin.ibsheet7.util.Common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet helper which can be used for downloading sheet data as text/csv/fixed format.
 * 
 * @param request
 *            The <tt>HttpServletRequest</tt> object which contains the request the client has made of the servlet.
 * @param response
 *            The <tt>HttpServletResponse</tt> object which contains the response the servlet sends to the client.
 */
public final class Down2Text extends HttpServlet{
	private HttpServletRequest request_;
	private HttpServletResponse response_;
	/**
	 * Specify the character encoding of request.
	 */		 	
	private String pageEncoding_ = "";
	/**
	 * Specify the character encoding of downloadFile.
	 */		 
	private String downEncoding_ = "";
	private Common common = new Common();
	/**
	 *  Count full-width characters as two when measuring the field length
	 */
	private boolean chkFullSize = true;
	/**
	 *  Automatically set the length of columns
	 */
	private boolean autoLength = false;
	/**
	 *  Apply a new version of the download function.
	 */
	private boolean isNewStyle = false;

	/**
	 *  Use a column delimiter
	 */
	private boolean useColDelim = true;
	/**
	 *  The character to fill out fixed column
	 */
	private String emptyChar = " ";
	/**
	 *  Pad the rest of the field on the right (otherwise on the left)
	 */
	private boolean appendRight = true;
	/**
	 *  Cut the text if it is longer than the field
	 */
	private boolean cutText = false;
	/**
	 *  Replace line breaks inside cells with spaces (off for csv files)
	 */
	private boolean crMode = false;	
	/**
	 * Specify the type of BOM(Byte Order Mark).
	 */	
	private int typeBOM = 0;
	/**
	 *  A method to specify the type of BOM(Byte Order Mark).
	 *  <ul>
	 *    <li>Default: No BOM</li>
	 *    <li>1: UTF8</li>
	 *    <li>2: UTF16 BOM</li>
	 *    <li>3: UTF16 Little Endian</li>
	 *    <li>4: UTF32 BOM</li>
	 *    <li>5: UTF32 Little Endian</li>
	 *    <li>6: SCSU</li>
	 *    <li>7: UTF-E Label</li>
	 *    <li>8: BOCU-1</li>
	 *  </ul> 
	 * 
	 *  @param typeBOM Type of BOM(Byte Order Mark)
	 */
	public void setBomType(int typeBOM){
		this.typeBOM = typeBOM;
	}
	
	/**
	 *  Apply a new version of the download function.
	 *  
	 *  @param newStyle Newly modified version of the download function is used or not
	 */
	public void setNewStyle(boolean newStyle){
		this.isNewStyle = newStyle;
	}
	/**
	 * Specify a character that distinguishes each sheet.
	 * 
	 * @param delimSheet Character that distinguishes each sheet
	 */
	private String delimSheet = "\u0003";

	public void setDelimSheet(String delimSheet){
		this.delimSheet = delimSheet;
	}
	/**
	 * Specify a character that distinguishes each pair of XML Tag	
	 * 
	 * @param delimTitle Character distinguishing each pair of XML Tag
	 */
	private String delimTitle = "\u0002";

	public void setDelimTitle(String delimTitle){
		this.delimTitle = delimTitle;
	}

	/**
	 * Specify the string to identify the pair of the XML Tag	
	 * 
	 * @param mode the parameter value , possible values are as follows.
	 * <ul>
	 *  	<li>0 : Default Mode </li>
	 *  	<li>1 : Alternative Mode</li>
	 *  </ul> 
	 */
	private String delimSheetAlter = "\u0003_\u0003";
	private String delimTitleAlter = "\u0002_\u0002";
	
	public void setDelimMode(int mode){
		if( mode == 0){
			setDelimSheet("\u0003");
			setDelimTitle("\u0002");
		}else if( mode == 1){
			setDelimSheet(delimSheetAlter);
			setDelimTitle(delimTitleAlter);			
		}
	}
	
	private String uid = UUID.randomUUID().toString().replace("-", "");;
	
	public String getUID(){
		return this.uid;
	}
	private long initTime = new Date().getTime();
	public long getUpTime(){
		return (new Date().getTime() - initTime);
	}
	
	public Down2Text(HttpServletRequest request, HttpServletResponse response) {
		request_ = request;
		response_ = response;
	}
	public void setPageEncoding(String encoding){
		pageEncoding_ = encoding.toUpperCase();
	}
	
	public void setDownEncoding(String charset){
		downEncoding_ = charset.toUpperCase();
	}
	
	private void writeBOM(OutputStream out) throws Exception{
		switch(this.typeBOM){
			case 0: 
				//No BOM
				break;
			case 1:
				//UTF8
				out.write(0xEF);out.write(0xBB);out.write(0xBF);						
				break;
			case 2:
				//UTF16 BigEndian
				out.write(0xFE);out.write(0xFF);						
				break;
			case 3:
				//UTF16 LittleEndian
				out.write(0xFF);out.write(0xFE);
				break;
			case 4:
				//UTF32 BigEndian
				out.write(0x00);out.write(0x00);out.write(0xFE);out.write(0xFF);						
				break;
			case 5:
				//UTF32 LittleEndian	
				out.write(0xFF);out.write(0xFE);out.write(0x00);out.write(0x00);
				break;
			case 6:
				//SCSU
				out.write(0x0E);out.write(0xFE);out.write(0xFF);						
				break;
			case 7:
				//UTF-E
				out.write(0xDD);out.write(0x73);out.write(0x66);out.write(0x73);
				break;
			case 8:
				//BOCU-1
				out.write(0xFB);out.write(0xEE);out.write(0x28);
				break;
			default:
				break;		
		}
	}
	/**
	 * This method is used to request that the request set to the text file download processing.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public void down2Text() throws Exception {
		StringBuffer sb = new StringBuffer();
		try{
			BufferedReader br = null;
			if(pageEncoding_.equals("")){
				br = new BufferedReader(new InputStreamReader(request_.getInputStream()));
			}else{
				br = new BufferedReader(new InputStreamReader(request_.getInputStream() , pageEncoding_));			
			}
			
			
			int NewSheetNo = 0;
			String line;
			String sHeader = "";
			String sData = "";
			StringBuffer sbData=new StringBuffer();
			boolean isHeaderParse = true;
			while ((line = br.readLine()) != null) {
				line = line + "\r\n";			
				if(isHeaderParse){
					if( line.indexOf("\u007f") >= 0 && line.indexOf("\u0005") >= 0 ){
						isHeaderParse = false;
						sHeader += line.substring(0,line.indexOf("\u0005"));
						sbData.append(line.substring(line.indexOf("\u0005")));	
					}else{
						sHeader += line;
					}
				}else{
					sbData.append(line);
				}
			}								
			br.close();
			
			sData = sbData.toString();
			sHeader = sHeader.substring(sHeader.indexOf("\u0004")+1);
			sData = sData.substring(0,sData.lastIndexOf("\u0005")+1);
			
			
			String LastBufferPack = "";
			LastBufferPack = sHeader + sData;
			
			String[] SheetDatas = null;
			SheetDatas = LastBufferPack.split(delimSheet);
		
			int kLoop = 1;
			if(LastBufferPack.indexOf(delimSheet) != -1) {
				kLoop = SheetDatas.length - 0;
			}
			
			for(int k=0; k<kLoop; k++) {
				sHeader = SheetDatas[k].substring(0, SheetDatas[k].indexOf("\u0005"));
				sData = SheetDatas[k].substring(SheetDatas[k].indexOf("\u0005"));
			
				SheetDatas[k] = "";

				Integer HeaderRows = 1;
				int arrSize = 0;
				String ColDelim = "";
				String RowDelim = "";
				String TitleText = "";
				String RecordTypes = "";
				String sColVisibles = "";
				String TheDownloadFileName = "";
				String TheSheetName = "";
				String RecordFormats = "";
				String downloadTokenValue = "";
				
			    
				ColDelim = common.getPropValue(sHeader, "ColDelim");
				RowDelim = common.getPropValue(sHeader, "RowDelim");
				TitleText = common.getPropValue(sHeader, "TitleText");				
				sColVisibles = common.getPropValue(sHeader, "ColVisibles");
				TheDownloadFileName = common.getPropValue(sHeader,"FileName");				
				TheSheetName = common.getPropValue(sHeader,"SheetName");	
				RecordTypes = common.getPropValue(sHeader, "RecordTypes");
				RecordFormats = common.getPropValue(sHeader, "RecordFormats");
				downloadTokenValue = common.getPropValue(sHeader, "downloadTokenValue");
				String[] arrColVisibles = sColVisibles.split("\\|");
				String[] arrRecordType = RecordTypes.split("\\|");
				
				TitleText = TitleText.replace( delimTitle , "\u0005");
				
				HeaderRows = Integer.parseInt("0"+common.getPropValue(sHeader,"HeaderRows"));
				HeaderRows =  Integer.parseInt("0"+common.getPropValue(sHeader,"DownHeader"));
				String _colLength = common.getPropValue(sHeader, "ColLength");
				Integer[] arrColLength = new Integer[0];
				if("ColLength".equals(ColDelim)){
					useColDelim = false;
					if(_colLength == null || "".equals(_colLength )){
						autoLength = true;	
					}else{
						String[] _arrColLength = _colLength.split("\\|");
						if( _arrColLength.length > 0 ){
							autoLength = false;
							arrColLength = new Integer[_arrColLength.length];
							for(int i=0;i<_arrColLength.length;i++){
								try {
									arrColLength[i] = Integer.parseInt( "0"+_arrColLength[i] );
								}catch(Exception e){
									arrColLength[i] = 0;
								}
							}
						}else{
							autoLength = true;	
						}
					}
					int colLength2Byte = Integer.parseInt( "0"+common.getPropValue(sHeader, "ColLength2Byte") );
					chkFullSize = ( colLength2Byte == 1 );
					
					int fillRight = Integer.parseInt( "0"+common.getPropValue(sHeader, "FillRight") );
					appendRight = ( fillRight == 1 );
					
					String _emptyChar = common.getPropValue(sHeader, "EmptyChar");
					if(_emptyChar != null && !"".equals(_emptyChar)){
						emptyChar = _emptyChar.substring(0, 1);
					}
					int _cutText = Integer.parseInt( "0"+common.getPropValue(sHeader, "CutText") );
					cutText = (_cutText == 1);
				}				
				if (RowDelim.equals("")) {
					RowDelim = "\r\n";
				}

				if (ColDelim.equals("")) {
					ColDelim = " ";
				}
				if (TheDownloadFileName.indexOf(".") == -1) {
					TheDownloadFileName += ".txt";
				}
				if(TheDownloadFileName.toLowerCase().indexOf(".csv") > -1 ){
					crMode = false;
				}else{
					crMode = true;
				}
				

				if (k == 0) {
					String browserName = common.getBrowser(request_);
					String encodingFileName =common.getEncodedFilename(TheDownloadFileName, browserName);
					if ("Opera".equals(browserName)) {
						response_.setHeader("Content-Type", "application/octet-stream;charset=UTF-8"); 
					}else{
						response_.setHeader("Content-Type", "application/octet-stream"); 
					}
					response_.setHeader("Content-Disposition","attachment;filename=\"" + encodingFileName + "\";");
				}
				if(TheSheetName =="" ) TheSheetName = "sheet";
				int sTitleRow = 0;
				sData = TitleText + sData;
				String[] lines = (new StringBuilder()).append(sData).toString().split("\u0005");
				boolean isFirst = true;
				
				
				Map<Integer,Integer> colLengthMap = new HashMap<Integer,Integer>();
				if( useColDelim==false && autoLength==false ){
					for(int i=0;i<arrColLength.length;i++){
						colLengthMap.put(i, arrColLength[i]);
					}
				}
				if(isNewStyle){
					List<List<String>> dataList = new ArrayList<List<String>>();
					for (int iR = 1; iR < lines.length; iR++) {									
						if ((iR % 65536) == 1) {
							long SheetNo = ((iR - 1) / 65536) + 1;
							if (SheetNo != 1) {
								TheSheetName +=SheetNo;
							}
							NewSheetNo++;
						}
						List<String> lineData = new ArrayList<String>();
						if (lines[iR].indexOf(delimTitle) < 0) {
							String[] cells = lines[iR].split("\u007f",-1);
							for(String data : cells ){
								if (!"".equals(data)) {
									if(crMode){
										lineData.add( data.trim().replaceAll("\n", " ").replaceAll("\r", "") );
									}else{
										lineData.add( data.trim() );
									}
								}else{
									lineData.add(emptyChar);
								}
							}
							if( autoLength ){
								for(int i=0;i<lineData.size();i++){
									if( colLengthMap.containsKey(i) == false || getLength(lineData.get(i) , chkFullSize)+1 > colLengthMap.get(i) ){
										colLengthMap.put(i, getLength(lineData.get(i) , chkFullSize)+1);
									}
								}
							}
							if( iR>1 ){
								if( lineData.size() < dataList.get(0).size() ){
									while(lineData.size() < dataList.get(0).size()){
										lineData.add(emptyChar);
									}
								}
							}						
						}					
						dataList.add(lineData);
					}
					
					//build the output text
					String cellData = "";
					List<String>  lineData = null;
					for( int idx=0;idx<dataList.size();idx++){
						lineData = dataList.get(idx);
						
						for(int i=0;i<lineData.size();i++){
							cellData = lineData.get(i);
							if( i > 0 && useColDelim == true) sb.append(ColDelim);
							if(useColDelim == true && autoLength == false){
								sb.append( cellData );			
							}else if( colLengthMap.containsKey(i) ){
								sb.append( toLength( cellData , colLengthMap.get(i) ) );
							}else{
								sb.append( cellData );
							}
						}
						if( idx < dataList.size()-1 ){
							if( globalRowDelim != null ){
								sb.append(globalRowDelim);
							}else{ 
								sb.append(RowDelim);
							}
						}
					}	
				}else{
					//previous version
					if(autoLength){ //find max ColLength
						for (int iR = 1; iR < lines.length; iR++) {	
							if (lines[iR].indexOf(delimTitle) != -1) {							
								lines[iR] = " ";
							}
							String[] cells = lines[iR].split("\u007f",-1);							
							arrSize = arrRecordType.length;
							if (iR<=sTitleRow) arrSize = cells.length;
							for (int iC = 0; iC < arrSize; iC++) {
								if( iC<cells.length ){
									if( colLengthMap.containsKey(iC) == false || getLength(cells[iC] , chkFullSize)+1  > colLengthMap.get(iC) ){
										colLengthMap.put(iC, getLength(cells[iC] , chkFullSize)+1);
									}								
								}else{
									colLengthMap.put(iC ,0);
								}
							}
						}					
					}	
					
					for (int iR = 1; iR < lines.length; iR++) {									
						if ((iR % 65536) == 1) {
							long SheetNo = ((iR - 1) / 65536) + 1;
							if (SheetNo != 1) {
								TheSheetName +=SheetNo;
							}
							NewSheetNo++;
						}
						if (lines[iR].indexOf(delimTitle) != -1) {							
							lines[iR] = " ";
						}
						String[] cells = lines[iR].split("\u007f",-1);
						
						arrSize = arrRecordType.length;
						if (iR<=sTitleRow) arrSize = cells.length;
						isFirst = true;
						String cellData = "";
						for (int iC = 0; iC < arrSize; iC++) {							
							if( iC<cells.length ){
								cellData = (cells[iC] != null) ? cells[iC] : "";	
								if(crMode) cellData = cellData.replaceAll("\n", " ").replaceAll("\r", "");
								
								if (!isFirst&&useColDelim) {
									sb.append(ColDelim);	
								}							
								if(useColDelim == true && autoLength == false){
									sb.append( cellData );			
								}else if( colLengthMap.containsKey(iC) ){
									sb.append( toLength( cellData , colLengthMap.get(iC)) );
								}else{
									sb.append( cellData );
								}
								isFirst = false;
							}else{
								if (useColDelim&&!autoLength) {
									sb.append("");	
								}else{
									sb.append( toLength( "" , colLengthMap.get(iC)) );
								}									
							}
						}
						if (iR < lines.length-1) {
							sb.append(globalRowDelim != null ? globalRowDelim : RowDelim);
						}
					}
				}
				if (k < kLoop-1) sb.append(RowDelim);	
				Cookie cookie = new Cookie("fileDownloadToken",downloadTokenValue);
	    		cookie.setPath("/");
	    		response_.addCookie(cookie);  
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		response_.resetBuffer();
		ServletOutputStream out = response_.getOutputStream();			
		byte[] data = null;
		if(!downEncoding_.equals(""))
		{
			data = sb.toString().getBytes(downEncoding_);
		}
		else
			data = sb.toString().getBytes();
		
		InputStream in = new ByteArrayInputStream(data);
		int bytesRead = 0;
		byte[] outputByte = new byte[4096];
		
		writeBOM(out);
		while((bytesRead = in.read(outputByte, 0, 4096)) != -1)
		{
			out.write(outputByte, 0, bytesRead);
		}
		
		in.close();
		out.flush();
		out.close();

	}
	
	private String toLength(String src , int maxLength){
	    String ret = src;
	    if(src==null) ret = "";
	    while(true){
	      if(getLength(ret , chkFullSize) < maxLength){
	        if(cutText && getLength(ret + emptyChar , chkFullSize) > maxLength) return ret;
	        if(appendRight){
	          ret += emptyChar;
	        }else{
	          ret = emptyChar + ret ;
	        }
	      }else if(cutText && getLength(ret , chkFullSize) > maxLength){
	        ret = ret.substring(0 , ret.length()-1);
	      }else{
	        return ret;
	      }
	    }
	}
	private int getLength(String src , boolean checkFullSize){
		if(src==null) return 0;
		int ret = 0;
		if(checkFullSize){
			for(int i=0;i<src.length();i++){
				char c = src.charAt(i);
				if( (c >= 0x21 && c <= 0x7e) || c == 0x20 ){
					ret += 1;
				}else{
					ret += 2;
				}
			}
		}else{
			ret = src.length();
		}
		return ret;
	}
	private int getLength(String src){
		return getLength(src , true);
	}
	private String globalRowDelim = null;
	/** 
	 * If it is specified when downloading each Row will use the delimiter	
	 * 
	 * @param globalRowDelim row delimiter
	 */
	public void setTextLine(String globalRowDelim){
		this.globalRowDelim = globalRowDelim;
	}
}
