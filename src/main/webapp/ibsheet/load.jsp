<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheetLoader.IBSheetLoad" %><%
	// Uploaded xls, xlsx, csv or txt (multipart: ColumnTag, then file) to grid rows.
	IBSheetLoad load = new IBSheetLoad(request, response);
	try {
		load.writeToBrowser();
	} finally {
		load.close();
	}
%>
