<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %><%
	// Forward target of loadDirect.jsp: prints the rows (List of Map SaveName -> value) of each grid.
	for (int i = 0; ; i++) {
		String name = "SHEETDATA" + (i > 0 ? String.valueOf(i) : "");
		if (request.getAttribute(name) == null) break;
		out.println(name + "=" + request.getAttribute(name));
	}
%>
