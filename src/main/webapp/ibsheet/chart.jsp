<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibchart.Down2Image" %><%
	// Chart SVG (fields svg, filename, width, type) to png, jpeg, pdf, xlsx, svg or hml.
	Down2Image image = new Down2Image(request, response);
	image.setPageEncoding("UTF-8");
	image.down2Image();
%>
