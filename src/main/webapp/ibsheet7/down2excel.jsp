<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.calnelin.ibsheet7.ibsheet.excel.*,org.apache.poi.ss.usermodel.Workbook" %><%
	// Grid packet (form field Data) to xlsx or xls, chosen by the packet's FileName; Multi=1 streams xlsx rows (SXSSF).
	// TempFile names a template workbook in the temp folder; WorkbookPassword (Base64) encrypts an xlsx.
	String tempDir = System.getProperty("java.io.tmpdir");
	Down2Excel down = new Down2Excel("1".equals(request.getParameter("Multi")));
	down.setService(request, response);
	down.setPageEncoding("UTF-8");
	down.setWebRoot(application.getRealPath("/"));
	down.setTempRoot(tempDir);
	if (request.getParameter("PageSize") != null) {	// print setup for every sheet, over the packet's PrintSetup
		ExcelPrintSetup printSetup = new ExcelPrintSetup();
		printSetup.setPageSize(request.getParameter("PageSize"));
		printSetup.setLandscape(true);
		down.setPrintSetup(printSetup);
	}
	down.setData(down.getData());
	Workbook wb = down.makeExcel();
	ProtectXLSX.encryptXLSX(tempDir, down.getWorkbookPassword(), wb, down.getOutputStream());
	down.close();
%>
