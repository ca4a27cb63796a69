<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet.IBSheetDown, com.calnelin.ibsheet.excel.ProtectXLSX, java.io.File, java.io.FileOutputStream" %><%
	// Grid data (form field Data) to a file: xlsx, xls, csv, txt, json, xml or hml, chosen by the packet's FileName.
	IBSheetDown down = new IBSheetDown(request, response);
	// The password (Base64, sheet tag WorkbookPassword) must be read before output, which closes the sheets.
	String pwd = down.getWorkbookPassword();
	if (pwd == null || "".equals(pwd)) {
		down.downToBrowser();
	} else {
		// Password-protected xlsx: write to a temp file, then send it encrypted.
		File tmp = File.createTempFile("ibsheet", ".xlsx");
		down.downToStream(new FileOutputStream(tmp));
		down.setFileHeader();
		ProtectXLSX.encryptXLSX(null, pwd, tmp, response.getOutputStream());
		tmp.delete();
	}
%>
