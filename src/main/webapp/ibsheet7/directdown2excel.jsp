<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.*,com.calnelin.ibsheet7.ibsheet.excel.*,com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface,org.apache.poi.ss.usermodel.Workbook" %><%!
	/** One row as the server code would fetch it, keyed by SaveName. */
	static Map<String, String> row(String item, String qty, String phone, String orderDate) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("item", item);
		m.put("qty", qty);
		m.put("phone", phone);
		m.put("orderDate", orderDate);
		return m;
	}
%><%
	// The grid posts only its layout (form field Data: settings and header rows); this page plays the server code
	// that supplies the rows: request attributes SHEETDATA (sheet 1) and SHEETDATA1 (sheet 2), or, with Pages=n,
	// a pageCallback that returns n pages of two rows and then null.
	final int pages = request.getParameter("Pages") == null ? 0 : Integer.parseInt(request.getParameter("Pages"));
	if (pages == 0) {
		request.setAttribute("SHEETDATA", Arrays.asList(row("Apple", "3", "0212345678", "20240115"), row("Pear", "5", "01012345678", "20240116")));
		request.setAttribute("SHEETDATA1", Arrays.asList(row("Plum", "7", "0311234567", "20240201")));
	}
	String tempDir = System.getProperty("java.io.tmpdir");
	DirectDown2Excel down = new DirectDown2Excel();
	down.setService(request, response);
	down.setPageEncoding("UTF-8");
	down.setData(down.getData());
	if (pages > 0) {
		down.EventRegistration(new DirectDown2ExcelCallbackInterface() {
			public List<Map<String, String>> pageCallback(int pageNum) {
				if (pageNum > pages) return null;
				return Arrays.asList(row("Page" + pageNum + "-1", String.valueOf(pageNum), "", ""), row("Page" + pageNum + "-2", String.valueOf(pageNum * 10), "", ""));
			}
		});
	}
	Workbook wb = down.makeDirectExcel();
	ProtectXLSX.encryptXLSX(tempDir, down.getWorkbookPassword(), wb, down.getOutputStream());
	down.close();
%>
