<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibchart.image.Down2Image" %><%
	// Chart SVG (multipart fields svg, filename, width, type) to png, jpeg, pdf, xls, svg or hml.
	Down2Image image = new Down2Image(request, response);
	image.setPageEncoding("UTF-8");
	image.setPath(System.getProperty("java.io.tmpdir"));
	image.down2Image();
%>
