<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet.converter.Print2Pdf" %><%
	// Grid print page (field Data: settings, U+0005, XHTML) to PDF.
	Print2Pdf pdf = new Print2Pdf(request, response);
	pdf.setPageEncoding("UTF-8");
	pdf.print();
	pdf.close();
%>
