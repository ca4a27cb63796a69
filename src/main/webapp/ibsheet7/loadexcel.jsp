<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.excel.LoadExcel" %><%
	// Uploaded xls or xlsx (multipart: ColumnTag, then file) to the script that feeds the grid.
	// Without a Content-Type it answers the script that clicks the parent page's file finder.
	LoadExcel excel = new LoadExcel();
	excel.setService(request, response);
	excel.setPageEncoding("UTF-8");
	excel.setTempFolder(System.getProperty("java.io.tmpdir") + java.io.File.separator);
	excel.writeToBrowser();
%>
