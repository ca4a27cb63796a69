<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %><%
	// Forward target of directloadexcel.jsp: prints the result and the rows (List of Map SaveName -> value).
	out.println("IBResult=" + request.getParameter("IBResult"));
	out.println("SHEETDATA=" + request.getAttribute("SHEETDATA"));
%>
