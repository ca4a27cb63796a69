<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.excel.DirectLoadExcel" %><%
	// Uploaded xls or xlsx (multipart: ColumnTag with <ExtendParam>FP=/ibsheet7/loadresult.jsp</ExtendParam>, then file)
	// to rows in the request attribute SHEETDATA, forwarded to the page FP.
	DirectLoadExcel excel = new DirectLoadExcel();
	excel.setService(request, response);
	excel.setPageEncoding("UTF-8");
	excel.setTempFolder(System.getProperty("java.io.tmpdir") + java.io.File.separator);
	excel.directLoad();
%>
