<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.text.Down2Text" %><%
	// Grid packet as the raw request body (U+0004, settings, U+0005 rows) to a delimited or fixed-width text file.
	Down2Text text = new Down2Text(request, response);
	text.setPageEncoding("UTF-8");
	text.setDownEncoding("UTF-8");
	text.down2Text();
%>
