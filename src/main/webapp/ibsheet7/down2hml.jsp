<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.hwpml.Down2Hml" %><%
	// Grid packet (field Data) to an HWPML (.hml) document.
	Down2Hml hml = new Down2Hml(request, response);
	hml.setPageEncoding("UTF-8");
	hml.makeHML();
	hml.down2File();
%>
