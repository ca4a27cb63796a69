<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheetLoader.IBSheetLoad" %><%
	// Uploaded file (multipart: ColumnTag with <ExtendParam>FP=page</ExtendParam>, then file) to rows in the
	// request attributes SHEETDATA, SHEETDATA1, ... forwarded to that page (e.g. FP=loadResult.jsp).
	IBSheetLoad load = new IBSheetLoad(request, response);
	try {
		load.sendDirectToFP();
	} finally {
		load.close();
	}
%>
