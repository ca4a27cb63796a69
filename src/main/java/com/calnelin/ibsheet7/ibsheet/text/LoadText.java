/*
 * Handles a text-file upload sent from a browser grid and answers with an HTML page of script that
 * feeds the parsed rows back to the page. LoadText() reads the whole multipart body, takes its
 * settings from the ColumnTag field, and writes the uploaded file to tempFolder_. LoadText(data)
 * then turns each line into a JSON-like row object, split by a delimiter or by fixed column
 * widths. The fixed-width settings are instance fields that LoadText() sets and LoadText(data)
 * reads, so the no-argument method must run first. The temp file is deleted once parsing ends or
 * fails.
 */
package com.calnelin.ibsheet7.ibsheet.text;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * <pre>
 * Description	: IBSheet Load Text를 처리하는 Class
 * </pre>
 */
public final class LoadText
{
	private HttpServletRequest    request_;
	private HttpServletResponse   response_;

	/**
	 * Only a case-insensitive "utf-8" changes behaviour: the request body is then decoded as
	 * UTF-8, and any other value uses the platform default charset.
	 */
	private String pageEncoding_  = "";    // 페이지 Encoding 문자
	/**
	 * When non-empty, this overrides the Encoding key from ColumnTag when the saved file is read.
	 */
	private String loadEncoding_  = "";    // 로드 텍스트파일 Encoding 문자셋
	/**
	 * Joined directly with the generated file name, so it must end with a path separator.
	 */
	private String tempFolder_    = "";    // 로드 파일을 담는 임시 폴더
	private boolean isRemoveBom_  = false; // BOM 제거여부

	private Common common = new Common();

	/**
	 * Goes between the Append value and the JSON in the postMessage reply sent when a SheetID is
	 * given.
	 */
	private String delimSheet = "\3";
	public void setDelimSheet(String _delimSheet) {
		this.delimSheet = _delimSheet;
	}

	// delimMode 가 1 일 때 사용하는 대체 구분자
	private String delimSheetAlter = "\3_\3";
	/**
	 * Mode 0 restores the default separator and mode 1 selects delimSheetAlter; any other value
	 * leaves the current separator unchanged.
	 */
	public void setDelimMode(int delimMode) {
		if ( delimMode == 0 ) {
			setDelimSheet("\3");
		} else if ( delimMode == 1 ) {
			setDelimSheet(delimSheetAlter);
		}
	}
	public void setPageEncoding(String str) { this.pageEncoding_ = str; }
	public void setLoadEncoding(String str) { this.loadEncoding_ = str; }
	public void setTempFolder(String str)   { this.tempFolder_ = str; }

	public void setRemoveBom(boolean isRemoveBom)  { this.isRemoveBom_ = isRemoveBom; }

	// 인스턴스 고유값과 생성시간
	private String initUid = UUID.randomUUID().toString().replace("-","");
	/**
	 * Random UUID with the dashes removed, fixed when the instance is created.
	 */
	public String getUID() { return this.initUid; }
	private long initTime = new java.util.Date().getTime();
	/**
	 * Milliseconds since this instance was created.
	 */
	public long getUpTime() { return new java.util.Date().getTime() - this.initTime; }

	public LoadText(HttpServletRequest _request_, HttpServletResponse _response_)
	{
		this.request_  = _request_;
		this.response_ = _response_;
	}

	/**
	 * Returns the whole response body as a string. With no content type it returns a script that
	 * opens the file picker. For a cross-domain request it returns a relay form. Otherwise it
	 * saves the upload, parses it and returns a script that passes the rows to the grid. Any
	 * exception or Error is printed and whatever was built so far is returned.
	 */
	public String LoadText() throws Exception {
		String MustDeletePath = "";
		StringBuffer sb = new StringBuffer();
		StringBuffer jsonData = new StringBuffer();


		try
		{
			/* Cache Clear */
			response_.setHeader("Cache-Control", "no-store");
			response_.setHeader("Pragma", "no-cache");
			response_.setDateHeader("Expires",0);
			// setHeader replaces the earlier value, so HTTP/1.1 clients get no-cache instead of
			// no-store.
			if(request_.getProtocol().equals("HTTP/1.1"))
				response_.setHeader("Cache-Control", "no-cache");

			String contentType = request_.getContentType();
			Common.LoadSheetInfo data;

			// Set before the body stream is read, since it can no longer take effect once reading
			// has started.
			request_.setCharacterEncoding("utf-8");

			// The first call carries no body, so the reply clicks the parent's file input. If the
			// parent cannot be reached, it posts a message instead.
			if ( contentType == null ) {
				return "<script>try{parent.document.getElementById('IBSheetLoadTextFileFinder').click();}catch(e){ window.parent.postMessage('IBSheetLoadTextFileFinder', '*'); }</script>";
			}

			if ( contentType != null && contentType.indexOf("multipart/form-data") >= 0 )
			{
				data = common.new LoadSheetInfo();

				DataInputStream in = new DataInputStream(request_.getInputStream());
				int formDataLength = request_.getContentLength();
				byte[] rawDataBytes = new byte[formDataLength]; // request body
				int len = 0;
				int totRead = 0;
				String rdata = "";
				// read may return fewer bytes than asked, so this loops until Content-Length bytes
				// arrive or the stream ends.
				while (totRead < formDataLength) {
					len = in.read(rawDataBytes, totRead, formDataLength - totRead);
					if (len < 0) {
						break;
					}
					totRead += len;
				}

				if ( pageEncoding_.toLowerCase().equals("utf-8") ) {
					rdata = new String(rawDataBytes,"UTF-8").toString();
				} else {
					rdata = new String(rawDataBytes).toString();
				}

				String ColumnTagValue = "";
				String UploadFileName = "";
				String Append = "";

				// The boundary is everything after the last '=' in the header, e.g.
				// "multipart/form-data; boundary=XyZ" gives "XyZ".
				int indexB = contentType.lastIndexOf("=");
				String boundary  =  contentType.substring( indexB+1, contentType.length());

				// The offset 20 skips the 16 characters of name="ColumnTag" plus the CRLF CRLF
				// before the field value. The value ends where the next boundary text begins.
				ColumnTagValue = rdata.substring(rdata.indexOf("name=\"ColumnTag\"")+20);
				ColumnTagValue = ColumnTagValue.substring(0, ColumnTagValue.indexOf(boundary));

				String SheetID = common.getPropValue(ColumnTagValue, "SheetID");
				String CrossDomainVal = common.getPropValue(ColumnTagValue, "CrossDomain");

				String FileExt = common.getPropValue(ColumnTagValue, "FileExt");
				// Instead of parsing, returns a page holding a form that posts back to the last
				// path segment of this URI. ColumnTag is echoed with its CrossDomain key rewritten
				// to CrossDomainChecked. Values are escaped with escapeHtml for markup and
				// escapeJs for script literals.
				if ( CrossDomainVal.equals("1") )
				{
					String url = request_.getRequestURI();
					url = escapeHtml(url.substring(url.lastIndexOf("/")+1));

					ColumnTagValue = common.replace(ColumnTagValue, "CrossDomain", "CrossDomainChecked");
					sb.append("<form id=iform action='"+url+"' enctype='multipart/form-data' method='post'>\r\n");
					sb.append("<textarea name='ColumnTag'>"+escapeHtml(ColumnTagValue)+"</textarea>\r\n");
					sb.append("<input type=file name=file id=IBSheetLoadTextFileFinder>\r\n");
					sb.append("<input type=submit>\r\n");
					sb.append("</form>\r\n");
					sb.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='"+url+"'></iframe>\r\n");
					sb.append("<script type='text/javascript'>\r\n");
				    sb.append("\tvar targetWnd = null;\r\n");
                    sb.append("\tif (opener!=null) {\r\n");
                    sb.append("\t\ttargetWnd = opener;\r\n");
                    sb.append("\t} else {\r\n");
                    sb.append("\t\ttargetWnd = parent;\r\n");
                    sb.append("\t}\r\n");
					sb.append("\tvar D = document.getElementById('iform');\r\n");
					// The script polls every 100 ms until a file is chosen, then checks its
					// extension before submitting.
					sb.append("\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
					sb.append("\tfunction IBSheet_mLoadExcelCheck2(D)\r\n");
					sb.append("\t{\r\n");
					sb.append("\t\tvar ff = document.getElementById('IBSheetLoadTextFileFinder');\r\n");
					sb.append("\t\tif (ff) {\r\n");
					sb.append("\t\t\tvar TheFileExt    = ff.value;\r\n");
				    sb.append("\t\t\tvar allowFileType = {};\r\n");
					sb.append("\t\t\tvar allowfileExt  = '"+escapeJs(FileExt)+"';\r\n");
					sb.append("\t\t\tif (TheFileExt != '')\r\n");
					sb.append("\t\t\t{\r\n");
					// With no FileExt, only '.txt' and the bare '.' are allowed. A name without a
					// dot gets '.' appended, so "data" becomes "data." and matches the '.' entry.
					sb.append("\t\t\t\tallowFileType = {'.':1, '.txt':1};\r\n");
				    sb.append("\t\t\t\tif (TheFileExt.indexOf('.') < 0) {\r\n");
				    sb.append("\t\t\t\t\tTheFileExt = TheFileExt + '.';\r\n");
				    sb.append("\t\t\t\t}\r\n");
				    // A FileExt such as "csv|txt" replaces the defaults with {'.csv':1, '.txt':1},
				    // so names without an extension are then rejected.
				    sb.append("\t\t\t\tif (allowfileExt != '') {\r\n");
				    sb.append("\t\t\t\t\tvar allowfileExtArr = allowfileExt.split('|');\r\n");
				    sb.append("\t\t\t\t\tallowFileType = {};\r\n");
				    sb.append("\t\t\t\t\tfor (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
				    sb.append("\t\t\t\t\t\tallowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
				    sb.append("\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t}\r\n");
				    sb.append("\t\t\t\tif (TheFileExt.indexOf('.') > -1)\r\n");
				    sb.append("\t\t\t\t{\r\n");
				    sb.append("\t\t\t\t\tvar filename = TheFileExt;\r\n");
				    sb.append("\t\t\t\t\tTheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'),TheFileExt.length).toLowerCase();\r\n");
				    sb.append("\t\t\t\t\tif (TheFileExt == '.') {\r\n");
				    // For a name that ended up with only '.', the trailing dot is removed before
				    // the name is reported.
				    sb.append("\t\t\t\t\t\tfilename = filename.substring(0, filename.lastIndexOf('.'));\r\n");
				    sb.append("\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t\tif (allowFileType[TheFileExt])\r\n");
				    sb.append("\t\t\t\t\t{\r\n");
				    sb.append("\t\t\t\t\t\tD.submit();\r\n");
				    sb.append("\t\t\t\t\t\ttry {\r\n");
				    // Calls the grid directly when the window is reachable. Otherwise the catch
				    // sends the same event by postMessage with the sheet id.
				    sb.append("\t\t\t\t\t\t\tif (targetWnd.Grids.OnLoadFileSelect) {\r\n");
				    sb.append("\t\t\t\t\t\t\t\ttargetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID], 'TEXT', filename);\r\n");
				    sb.append("\t\t\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileSelect^TEXT^"+escapeJs(SheetID)+"\\x03' + filename, '*');\r\n");
				    sb.append("\t\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t\t} else {\r\n");
				    sb.append("\t\t\t\t\t\ttry {\r\n");
				    sb.append("\t\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
				    sb.append("\t\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^TEXT^"+escapeJs(SheetID)+"', '*');\r\n");
				    sb.append("\t\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t} else {\r\n");
				    sb.append("\t\t\t\t\ttry {\r\n");
				    sb.append("\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
				    sb.append("\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^TEXT^"+escapeJs(SheetID)+"', '*');\r\n");
				    sb.append("\t\t\t\t\t}\r\n");
				    sb.append("\t\t\t\t}\r\n");
				    sb.append("\t\t\t} else {\r\n");
				    sb.append("\t\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
				    sb.append("\t\t\t}\r\n");
				    sb.append("\t\t} else {\r\n");
				    sb.append("\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
				    sb.append("\t\t}\r\n");
				    sb.append("\t};\r\n");
				    sb.append("</script>\r\n");
					return sb.toString();
				}
				else
				{
					// Takes the text after filename=" up to the line end, then from after the last
					// '/' to the closing quote. For example, filename="dir/a.txt" gives "a.txt".
					UploadFileName = rdata.substring(rdata.indexOf("filename=\"")+10);
					UploadFileName = UploadFileName.substring(0, UploadFileName.indexOf("\n"));
					UploadFileName = UploadFileName.substring(UploadFileName.lastIndexOf("/")+1, UploadFileName.indexOf("\""));


					int startPos=0;
					int endPos=0;

					// Byte offsets are found on the raw bytes, not the decoded string, so the file
					// is saved byte for byte. Content starts after the blank line that ends the
					// part headers.
					startPos  = common.getPos(0, rawDataBytes, "name=\"file\"; filename=".getBytes("8859_1"));
					startPos  = common.getPos(startPos, rawDataBytes, "\r\n\r\n".getBytes("8859_1"));
					// Stepping back by the boundary length plus 4 drops the boundary and the CR LF
					// and "--" that come before it.
					endPos    = common.getPos(startPos, rawDataBytes, boundary.getBytes("8859_1")) - boundary.length() - 4;

					String UploadFileExt = "";
					String SaveFileName = "";

					// A dot at index 0 yields no extension. "a.TXT" gives "txt", while ".txt"
					// gives "".
					if (UploadFileName.indexOf(".") > 0)
						UploadFileExt = UploadFileName.substring(UploadFileName.lastIndexOf(".")+1).toLowerCase();

					int UniqNo = 1;
					UniqNo = Common.getRandomValue(1073741824);

					// The saved name is a random number plus the upload's extension, e.g.
					// "12345.txt".
					SaveFileName = UniqNo + "." + UploadFileExt;
					// Recorded before the file is written so the finally block can delete it even
					// if writing fails.
					MustDeletePath = tempFolder_+SaveFileName;

					FileOutputStream FOS;
					FOS = null;

					FOS = new FileOutputStream(tempFolder_+SaveFileName);
					FOS.write(rawDataBytes, startPos, endPos-startPos);
					FOS.flush();
					FOS.close();

					data.ColumnTag  = ColumnTagValue;
					data.Deli       = common.getPropValue(data.ColumnTag, "Deli");
					data.Mode       = common.getPropValue(data.ColumnTag, "Mode");
					data.SearchMode = common.getPropValue(data.ColumnTag, "SearchMode");
					// A missing or non-numeric MaxCols becomes 0, which makes split unlimited and
					// drops trailing empty strings.
					try {
						data.MaxCols = Integer.parseInt(common.getPropValue(data.ColumnTag, "MaxCols"));
					} catch (Exception ex) {
						data.MaxCols = 0;
					}
					data.Encoding = common.getPropValue(data.ColumnTag, "Encoding");
					data.filePath = tempFolder_ + SaveFileName;
					// A missing or non-numeric HeaderRows throws here and ends in the outer catch.
					data.headerRows = Integer.parseInt(common.getPropValue(data.ColumnTag, "HeaderRows"));
					if( data.Mode.equals("NoHeader") ||  data.Mode.equals("NOHEADER") )
					{
						data.headerRows = 0;
					}

					data.ColumnMapping = common.getPropValue(data.ColumnTag, "ColumnMapping").split("\\|");
					data.StatusCol = common.getPropValue(data.ColumnTag, "StatusCol");
					// Splitting an empty string still gives one empty element, so the flag is
					// taken from the raw value instead.
					if(common.getPropValue(data.ColumnTag, "ColumnMapping").equals(""))
					{
						data.isColumnMapping = false;
					}
					else
					{
						data.isColumnMapping = true;
					}

					// escape chars in RegExp
					if( data.Deli.equals("+") || data.Deli.equals("*") || data.Deli.equals("?") || data.Deli.equals("$") || data.Deli.equals("^") || data.Deli.equals(".") || data.Deli.equals("\\") || data.Deli.equals("'") || data.Deli.equals("|") || data.Deli.equals("\""))
					{
						data.Deli =  "\\" + data.Deli;
					}

					String HeaderText = common.getPropValue(data.ColumnTag, "HeaderText");
					String SaveName   = common.getPropValue(data.ColumnTag, "SaveName");
					String RecordType = common.getPropValue(data.ColumnTag, "RecordType");
					String RecordFormat = common.getPropValue(data.ColumnTag, "RecordFormat");
					String DatePattern = common.getPropValue(data.ColumnTag, "DatePattern");
					Append = common.getPropValue(data.ColumnTag, "Append");
					SheetID = common.getPropValue(data.ColumnTag, "SheetID");

					// The '^' parts of RecordType set the number of row layouts for all four
					// arrays. RecordFormat, DatePattern and SaveName must not have more '^' parts
					// than that, or the index runs past the array.
					String temp[] = RecordType.split("\\^");
					data.SaveName = new String[temp.length][];
					data.RecordType = new String[temp.length][];
					data.RecordFormat = new String[temp.length][];
					data.DatePattern = new String[temp.length][];
					int r = 0;
					for(String part : temp) {
						data.RecordType[r++] = part.split("\\|",data.MaxCols);
					}
					r = 0;
					temp = RecordFormat.split("\\^");
					for(String part : temp) {
						data.RecordFormat[r++] = part.split("\\|",data.MaxCols);
					}
					r = 0;
					temp = DatePattern.split("\\^");
					for(String part : temp) {
						data.DatePattern[r++] = part.split("\\|",data.MaxCols);
					}
					r = 0;
					temp = SaveName.split("\\^");
					for(String part : temp) {
						data.SaveName[r++] = part.split("\\|",data.MaxCols);
					}
					temp = HeaderText.split("\\^");
					data.HeaderText = new String[temp.length][];
					r = 0;
					for(String part : temp) {
						data.HeaderText[r++] = part.split("\\|",data.MaxCols);
					}

					/*=================[ 고정길이에 대한 소스. ]======================*/
					String _colLength  = common.getPropValue(data.ColumnTag, "ColLength");

					// Deli set to the word "ColLength" switches to fixed-width parsing.
					// useColDelim is only cleared here, so it stays cleared for later calls on the
					// same instance.
					if ("ColLength".equals(data.Deli)) {
						this.useColDelim = false;

						if (_colLength != null && !"".equals(_colLength)) {
							String[] _arrColLength = _colLength.split("\\|");

							if (_arrColLength.length > 0) {
								arrColLength = new Integer[_arrColLength.length];

								for (int i = 0; i < _arrColLength.length; i++) {
									try {
										// Prefixing "0" turns an empty width into 0 and "5" into
										// 5. Input like "-3" becomes "0-3", fails to parse and
										// falls back to 0.
										arrColLength[i] = Integer.parseInt("0" + _arrColLength[i]);
									} catch(Exception ex) {
										arrColLength[i] = 0;
									}
								}
							}
						}

						// With the same "0" prefix, a missing key reads as 0. Only exactly 1 turns
						// the option on.
						int colLength2Byte = Integer.parseInt("0" + common.getPropValue(data.ColumnTag, "ColLength2Byte"));
						this.chkFullSize = (colLength2Byte == 1);

						int fillRight = Integer.parseInt("0" + common.getPropValue(data.ColumnTag, "FillRight"));
						this.appendRight = (fillRight == 1);

						String _emptyChar = common.getPropValue(data.ColumnTag, "EmptyChar");
						if (_emptyChar != null && !"".equals(_emptyChar)) {
							// Only the first character of EmptyChar is used as the padding
							// character.
							this.emptyChar = _emptyChar.substring(0, 1);
						}
					}

				}

				// This page stores the rows in targetWnd.gJson as a single-quoted script string,
				// so cell values need the two-level escaping applied in LoadText(data).
				sb.append("<html><head><script>var targetWnd = null; if(opener!=null) {targetWnd = opener;} else {targetWnd = parent;} targetWnd.gJson='");
				try {
			    	jsonData.append("{data:[[");
					// Rows arrive as "{...}," pieces inside {data:[[ ... ]]}. If parsing throws,
					// the error is printed and jsonData keeps only what was appended before the
					// failure.
					jsonData.append(LoadText(data));
			    	jsonData.append("]]}");
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				// The temp file is deleted as soon as parsing ends. The finally block deletes the
				// same path again.
				common.mDeleteFile(MustDeletePath);

				String sUnMatchColumn = "";

				// With a SheetID, the page built so far is discarded. A single postMessage then
				// carries the sheet id, row count, Append value, delimSheet and the JSON.
				if (!SheetID.equals("")) {
					sb.setLength(0);
					sb.append("<html><head><script>window.parent.postMessage('IBSheetOnLoadExcel^"+escapeJs(SheetID)+"^"+data.LoadRowCount+"^TEXT^Append="+escapeJs(Append)+delimSheet+jsonData.toString()+"', '*'); </script></head></html>");
				} else {
					sb.append(jsonData.toString());
					// SearchMode "3" also sets the grid's total row count to LoadRowCount before
					// DoSearchScript loads gJson.
					sb.append("';"+(data.SearchMode.equals("3") ? "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].SetTotalRows("+data.LoadRowCount+");":"")+"targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].DoSearchScript('gJson',{type:'TEXT', Append:'"+escapeJs(Append)+"'});");
					if (data.bUnMatchColHidden == 1) {
						sb.append("targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].mUnMatchColHidden('"+escapeJs(sUnMatchColumn)+"');");
					}
					sb.append("</script></head></body></html>");
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
		finally
		{
			common.mDeleteFile(MustDeletePath);
		}
		// A request whose non-null content type is not multipart gets an empty string.
		return sb.toString();
	}

	/**
	 * These fixed-width settings keep their defaults unless LoadText() sees Deli equal to
	 * ColLength.
	 */
	private boolean useColDelim = true;
	private boolean chkFullSize = false; // 기본값은 1byte
	private Integer[] arrColLength = new Integer[0];
	private String emptyChar = " ";
	private boolean appendRight = true; // true: 데이터 추가시 오른쪽에, 기본값:true
	/**
	 * Reads the saved file line by line and returns one object per data row, each ending in "},".
	 * It also counts rows in data.LoadRowCount and may reorder or blank columns in data when
	 * matching headers.
	 */
	String LoadText(Common.LoadSheetInfo data) throws Exception {
		BufferedReader in = null;
		BOMInputStream bomIn = null;

		FileInputStream fin = new FileInputStream(data.filePath);
		// The two constructions differ only in the boolean, which is the inverse of isRemoveBom_.
		if (this.isRemoveBom_) {
			bomIn = new BOMInputStream(fin, false, new TextOption.ByteOrderMark[] {
			TextOption.ByteOrderMark.UTF_8, TextOption.ByteOrderMark.UTF_16BE, TextOption.ByteOrderMark.UTF_16LE,
			TextOption.ByteOrderMark.UTF_32BE, TextOption.ByteOrderMark.UTF_32LE, TextOption.ByteOrderMark.UTF_EBCDIC,
			TextOption.ByteOrderMark.BOCU_1, TextOption.ByteOrderMark.SCSU});
		} else {
			bomIn = new BOMInputStream(fin, true, new TextOption.ByteOrderMark[] {
			TextOption.ByteOrderMark.UTF_8, TextOption.ByteOrderMark.UTF_16BE, TextOption.ByteOrderMark.UTF_16LE,
			TextOption.ByteOrderMark.UTF_32BE, TextOption.ByteOrderMark.UTF_32LE, TextOption.ByteOrderMark.UTF_EBCDIC,
			TextOption.ByteOrderMark.BOCU_1, TextOption.ByteOrderMark.SCSU});
		}

		// Charset choice: loadEncoding_ when set, else the ColumnTag Encoding, else the platform
		// default.
		if ("".equals(this.loadEncoding_) || this.loadEncoding_ == null) {
			if (!"".equals(data.Encoding) ) {
				in = new BufferedReader(new InputStreamReader(bomIn, data.Encoding));
			} else {
				in = new BufferedReader(new InputStreamReader(bomIn));
			}
		} else {
			in = new BufferedReader(new InputStreamReader(bomIn,this.loadEncoding_));
		}


		String line, cell[] = null;
		int rowNumber = 0;
		StringBuffer sb = new StringBuffer();
		// dataRows is the number of row layouts that data lines cycle through. startNumber is the
		// 0-based index of the last header line, or -1 when there are no headers.
		int dataRows = data.RecordType.length;
		int cntIdx = 0;
		int startNumber = data.headerRows - 1;

		while((line = in.readLine()) != null) {
			IBLog.printlnLog(6, "Line:" + line);

			// Cuts each column from the front of the remaining line by its width. For widths
			// [3,5], "abcxy   " gives "abc" and then "xy   ", which trims to "xy".
			if (!this.useColDelim) {
				cell = new String[this.arrColLength.length];

				int _datalen = 0, _cuts = 0;
				String src = line;
				String tmp = "";
				for (int j = 0; j < cell.length; j++) {
					_datalen = this.arrColLength[j];
					_cuts = Math.min(_datalen, src.length());
					tmp = src.substring(0, _cuts);

					// In two-byte mode, characters are dropped from the end until the display
					// width fits. With width 3, "가나" measures 4, is cut to "가" (2), and _cuts
					// falls to 1.
					if (chkFullSize) {
						// 우선 자른다음에 다시 체크
						while (tmp.length() > 0 && getLength(tmp, true) > _datalen) {
							tmp = tmp.substring(0, tmp.length() - 1);
							_cuts--;
						}
					}

					// 자르고 난 뒤에, 빈 문자열 Trim
					if (tmp.length() > 0) {
						// 오른쪽부터 체크
						while (tmp.length() > 0 && this.appendRight && this.emptyChar.equals(tmp.substring(tmp.length() - 1))) {
							tmp = tmp.substring(0, tmp.length() - 1);
						}
						// 왼쪽부터 체크
						while (tmp.length() > 0 && !this.appendRight && this.emptyChar.equals(tmp.substring(0, 1))) {
							tmp = tmp.substring(1);
						}
					}

					cell[j] = tmp;
					// Advances by the characters actually kept, so the next column starts right
					// after this one.
					src = src.substring(_cuts);
				}
			} else {
				// The limit MaxCols caps the cell count. The last cell keeps any remaining
				// delimiters.
				cell = line.split(data.Deli,data.MaxCols);
			}

			// Only the last header line is checked, and only in headermatch mode. Each cell
			// header, with any "(*)" marker removed, is compared to HeaderText. A mismatch looks
			// for the header in a later column and calls common.swap. If none is found, the
			// SaveName is blanked so the column is skipped.
			if ( cntIdx == startNumber && data.Mode.toLowerCase().equals("headermatch")) {
				for ( int col=0; col < cell.length && col < data.HeaderText[startNumber].length; col++ )
				{
					String headerText = cell[col];
					headerText = headerText.replace("(*)","");
					if ( !(headerText.equals( data.HeaderText[startNumber][col] ) ) )
					{
						// 첫번째 매치되는 컬럼에 대해 처리
						boolean isExist = false;
						for ( int j=col+1; j < data.HeaderText[startNumber].length; j++ )
						{
							if ( headerText.equals( data.HeaderText[startNumber][j] ) )
							{
								common.swap(data,col, j);
								isExist = true;
								break;
							}
						}
						// 현재 상태에서 매치되는 HeaderText 가 없다면, 컬럼을 무시하기 위해 SaveName을 지운다
						if ( !isExist )
						{
							data.SaveName[0][col] = "";
						}
					}
				}
			}

			// Header processing
			cntIdx++;
			// Lines up to headerRows are header lines and produce no output.
			if (cntIdx <= data.headerRows) {
				continue; // process Data only
			}
			sb.append("{");
			if ( !data.StatusCol.equals("")) {
				// Each loaded row gets status "I" in the configured status column.
				sb.append(escapeJs(data.StatusCol)+":\"I\",");
			}
			// Row processing
			rowNumber = (cntIdx - data.headerRows - 1) % dataRows;
			for (int col = 0; col < cell.length && col < data.SaveName[0].length; col++) {
				// Padding with spaces makes only a whole-word "Status" type match. Column names
				// always come from SaveName[0], while types come from the current layout.
				if (data.SaveName[0][col].equals("") || (" Status ".indexOf(" "+data.RecordType[rowNumber][col]+" ") > -1 ) )
					continue;
				// A check value read as "0.0" is normalized to "0".
				if ( (" CheckBox Radio DelCheck ".indexOf(" "+data.RecordType[rowNumber][col]+" ") > -1 )
						&& cell[col].equals("0.0") ) {
					cell[col] = "0";
				}
				// Dates are parsed with RecordFormat and rewritten with DatePattern. A parse
				// failure leaves the cell empty instead of stopping the load.
				if ( "date".equals(data.RecordType[rowNumber][col].toLowerCase()) && !"".equals(cell[col]) ) {
					try {
						SimpleDateFormat df = new SimpleDateFormat(data.RecordFormat[rowNumber][col]);
						Date date = df.parse(cell[col]);
						cell[col] = common.getDateString(date,data.DatePattern[rowNumber][col]); //ibsheet type date일때 date형식 지정형식에 일치되도록 변환
					} catch (Exception e) {
						e.printStackTrace();
						cell[col] = "";
					}
				}

				cell[col] = common.replace(cell[col], "<", "&lt;");
				cell[col] = common.replace(cell[col], ">", "&gt;");

				// The value sits in a JSON string inside a single-quoted script string, so
				// escaping happens twice. One backslash becomes four and a newline becomes \\n,
				// which reduces to \n after the script literal is read.
				sb.append(escapeJs(data.SaveName[0][col])+":\""+
						cell[col]
								.replace("\\","\\\\\\\\")
								.replace("\r","\\\\r")
								.replace("\n","\\\\n")
								.replace("\"","\\\\\"")
								.replace("'","\\'")+"\"");
				// A comma is added after each pair except when this is the last cell of the line.
				if (col < cell.length - 1)
					sb.append(",");
			}
			data.LoadRowCount++;
			// Every row, including the last, ends with "},". The caller places the whole text
			// inside the outer brackets.
			sb.append("},");
		}
		in.close();

		return sb.toString();
	}

	/**
	 * 문자열의 길이를 반환한다.
	 *
	 * @param str 문자열
	 * @param checkFullSize 2바이트 문자 여부
	 *
	 * @return 문자열 길이
	 */
	private String escapeJs(String str) {
		if (str == null) return "";
		StringBuffer out = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch < 0x20 || ch == '\'' || ch == '"' || ch == '\\' || ch == '<' || ch == '>'
					|| ch == '&' || ch == '/' || ch == 0x2028 || ch == 0x2029) {
				String hex = Integer.toHexString(ch);
				out.append("\\u").append("0000".substring(hex.length())).append(hex);
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}

	private String escapeHtml(String str) {
		// Encodes the five characters that matter in HTML text and attributes. Null becomes "".
		if (str == null) return "";
		StringBuffer out = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Printable ASCII and space count as 1 and any other character as 2. For example, "a가"
	 * measures 3 when checkFullSize is true and 2 otherwise.
	 */
	private int getLength(String str, boolean checkFullSize) {
		if (str == null) return 0;

		int ret = 0;


		if (checkFullSize) {
			char ch = ' ';
			for (int i = 0; i < str.length(); i++) {
				ch = str.charAt(i);
				if ((ch >= 0x21 && ch <= 0x7e) || ch == 0x20) {
					ret++;
				} else {
					ret += 2;
				}
			}
		} else {
			ret = str.length();
		}

		return ret;
	}

}
