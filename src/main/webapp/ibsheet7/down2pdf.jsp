<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.pdf.Down2Pdf" %><%
	// Grid print page (field Data: settings, U+0005, XHTML) to PDF.
	Down2Pdf pdf = new Down2Pdf(request, response);
	pdf.setPageEncoding("UTF-8");
	pdf.down2pdf();
%>
