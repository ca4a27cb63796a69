<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet.IBSheetDown" %><%
	// Grid data (form field Data) to a file: xlsx, xls, csv, txt, json, xml or hml, chosen by the packet's FileName.
	IBSheetDown down = new IBSheetDown(request, response);
	down.downToBrowser();
%>
