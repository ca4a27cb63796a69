<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.text.LoadText" %><%
	// Uploaded txt or csv (multipart: ColumnTag, then file) to the script that feeds the grid.
	LoadText text = new LoadText(request, response);
	text.setPageEncoding("utf-8");
	text.setTempFolder(System.getProperty("java.io.tmpdir") + java.io.File.separator);
	text.setRemoveBom(true);
	out.print(text.LoadText());
%>
