package com.calnelin.ibsheet7.ibsheet.hwpml;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBPacketParser;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Down2Hml {
	private Common common = new Common();
	Common.DownSheetInfo sheetInfo = null;
	/**
	 * Servlet Request
	 **/
	private HttpServletRequest req;

	/**
	 * Servlet Response
	 **/
	private HttpServletResponse res;

	/**
	 * request로 전달 되어지는 data의 character set. default는 "UTF-8"이지만 JSP와 페이지와인코딩이 <br>
	 * 다른경우 JSP 페이지의 페이지인코딩과 일치해야 한다
	 **/
	private String pageEncoding = "UTF-8";

	/**
	 * 전달된 data를 분석하여 sheet 단위로 분리해서 저장하는 변수
	 **/
	private String sheetData[];

	/**
	 * 다운로드 파일명. 확장자 .hml이 없는경우 .hml을 붙여준다
	 **/
	private String fileName;

	/**
	 * 전달 되어진 data의 첫번째 셀로 많은 설정값들을 가지는 변수
	 **/
	private String mainHeader;

	/**
	 * ExtendParam으로 전달된 항목들을 관리하는 HashMap
	 **/
	private Map<String, String> extendParamMap;

	/**
	 * Image Header 글자색.
	 **/
	private String headerFontColor = "#FFFFFF";

	/**
	 * Image Header 배경색
	 **/
	private String headerBackColor = "#4466AA";

	/**
	 * Image Header 글자굵게
	 **/
	private boolean headerFontBold = true;

	/**
	 * 이미지 가로 / 세로여부. true인경우 가로, false인경우 세로
	 **/
	private boolean isLandscape = true;

	/*
	 * 폰트명
	 */
	private String fontName = "함초롬돋움";

	/**
	 * 폰트크기
	 **/
	private short fontSize = 10;

	/**
	 * HML을 작성하는 도움을 주는 helper class
	 **/
	private HMLHelper helper = null;

	/**
	 * Sheet 단위 구분 문자열
	 **/
	private String delimSheet = "\3";

	public void setDelimSheet(String delimSheet) {
		this.delimSheet = delimSheet;
	}

	private String delimTitle = "\2";

	public void setDelimTitle(String delimTitle) {
		this.delimTitle = delimTitle;
	}

	/**
	 * Alternate delimiters used when setDelimMode(1) is chosen; they are passed to String.split as
	 * regular expressions, so any change must stay regex-safe.
	 */
	private String delimSheetAlter = "\3_\3";

	private String delimTitleAlter = "\2_\2";

	/**
	 * Only modes 0 and 1 change the delimiters; any other value leaves the current ones in place.
	 */
	public void setDelimMode(int mode) {
		if (mode == 0) {
			this.setDelimSheet("\3");
			this.setDelimTitle("\2");
		} else if (mode == 1) {
			this.setDelimSheet(delimSheetAlter);
			this.setDelimTitle(delimTitleAlter);
		}
	}

	public void setReq(HttpServletRequest req) {
		this.req = req;
	}

	public void setRes(HttpServletResponse res) {
		this.res = res;
	}

	public void setPageEncoding(String encoding) {
		// An empty encoding keeps the current one; a null encoding throws from toUpperCase.
		if (!"".equals(encoding)) {
			this.pageEncoding = encoding.toUpperCase();
		}
	}

	public void setHeaderFontColor(String headerFontColor) {
		this.headerFontColor = headerFontColor;
	}

	public void setHeaderBackColor(String headerBackColor) {
		this.headerBackColor = headerBackColor;
	}

	public void setHeaderFontBold(boolean headerFontBold) {
		this.headerFontBold = headerFontBold;
	}

	public void setFontName(String fontName) {
		if (fontName != null && !"".equals(fontName)) {
			// Maps the spaceless spelling to the font name with a space; other names are kept as
			// given.
			if ("맑은고딕".equals(fontName)) {
				fontName = "맑은 고딕";
			}
			this.fontName = fontName;
		}
	}

	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	/**
	 * 생성자
	 * 
	 * @param req
	 * @param res
	 * @param encoding
	 * @throws Exception
	 */
	public Down2Hml(HttpServletRequest req, HttpServletResponse res, String encoding) throws Exception {
		setReq(req);
		setRes(res);
		setPageEncoding(encoding);
	}

	/**
	 * 생성자
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	public Down2Hml(HttpServletRequest req, HttpServletResponse res) throws Exception {
		setReq(req);
		setRes(res);
	}

	private String uid = UUID.randomUUID().toString().replace("-", "");

	public String getUID() {
		return uid;
	}

	private long initTime = new Date().getTime();

	public long getUpTime() {
		return new Date().getTime() - initTime;
	}

	public Down2Hml() {

	}

	/**
	 * HML 생성 초기화함수
	 * 
	 * @throws Exception Exception
	 */
	public void init() throws Exception {
		// Order matters: setData must run first because setResponse reads fileName, and the helper
		// is built after setData may have changed isLandscape from DocOrientation.
		setData(getData());
		setResponse();
		sheetInfo = common.new DownSheetInfo();
		helper = new HMLHelper(this.pageEncoding, this.isLandscape);
		helper.setHeaderBgColor(this.headerBackColor);
		helper.setHeaderFontColor(this.headerFontColor);
		helper.setHeaderFontBold(this.headerFontBold);
		helper.setFontDataName(this.fontName);
		helper.setFontDataHeight(this.fontSize);
		helper.setFontheaderName(this.fontName);
		helper.setFontHeaderHeight(this.fontSize);
		helper.makeHml();
	}

	/**
	 * request되어진 내용중 name이 "Data"인 request paramet 값을 추출한다.
	 * 
	 * @return data
	 * @throws Exception
	 */
	private String getData() throws Exception {
		// Without a request there is no packet; the empty string then fails in setData because it
		// holds no "\5".
		if (req == null) {
			return "";
		}
		return common.getData(req, this.pageEncoding, "Data");
	}

	/**
	 * 전달받은 data를 sheet별로 분리하고, 첫번째 sheet의 첫번째 셀에서 공통 설정값들을 받는다
	 * 
	 * @param data Original data
	 * @throws Exception
	 */
	private void setData(String data) throws Exception {
		// The whole packet is cut into sheets on the sheet delimiter; every sheet must carry a
		// "\5" separating its header properties from its row data, otherwise an exception is
		// thrown.
		sheetData = data.split(delimSheet);
		int delimPos = sheetData[0].indexOf("\5");
		if (delimPos < 0) {
			throw new Exception();
		}
		mainHeader = sheetData[0].substring(0, delimPos);
		fileName = getPropValue(mainHeader, "FileName");
		// getPropValue 함수를 이용해서 설정 값을 읽어온다.
		String PageOrientation = getPropValue(mainHeader, "DocOrientation");
		if (PageOrientation != null && !"".equals(PageOrientation)) {
			// Only "landscape" or "portrait" (any case) change orientation; other values keep the
			// current setting.
			if ("landscape".equals(PageOrientation.toLowerCase())) {
				setLandscape(true);
			} else if ("portrait".equals(PageOrientation.toLowerCase())) {
				setLandscape(false);
			}
		}
		// sheetInfo is normally null here because init runs setData before creating it, so it is
		// created early to hold ExtendParam and the file name.
		if (sheetInfo == null) {
			sheetInfo = common.new DownSheetInfo();
		}
		sheetInfo.extendParam = getPropValue(mainHeader, "ExtendParam");
		initExtendParam(sheetInfo.extendParam);
		sheetInfo.downloadFileName = fileName;
	}

	/**
	 * 전달받은 정보로 Response 설정값 수정
	 * 
	 * @throws Exception
	 */
	private void setResponse() throws Exception {
		// Appends ".hml" unless the text ".hml" appears anywhere in the name, e.g. "a.hml.txt" is
		// left unchanged.
		if (this.fileName.indexOf(".hml") < 0) {
			this.fileName = fileName + ".hml";
		}
		String browserName = common.getBrowser(req);

		// fileName에 추가되는 encoding을 이용하여 수정
		String encodingFileName = common.getEncodedFilename(fileName, browserName);

		if ("Opera".equals(browserName)) {
			res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			res.setHeader("Content-Type", "application/octet-stream");
		}

		res.setHeader("Content-Disposition", "attachment;filename=\"" + encodingFileName + "\";");
	}

	/**
	 * svg형태의 이미지를 HML로 변환하여 첨부
	 * 
	 * @param svg svg 문자열
	 * @throws Exception
	 */
	public void makeHMLImage(String svg, String titleText, String titleAlign) throws Exception {

		// Allows an image to be added before makeHML: init reads the packet and applies the header
		// and font settings. Without a request there is no packet, so only a bare document is built.
		if (helper == null && req != null) {
			init();
		} else if (helper == null) {
			helper = new HMLHelper(this.pageEncoding, this.isLandscape);
			helper.makeHml();
		}
		// 제목표시
		if (titleText != null && !"".equals(titleText)) {
			if (titleAlign == null || "".equals(titleAlign)) {
				titleAlign = "center";
			}
			helper.addLine(titleText, titleAlign);
		}
		// Every literal "undefined" in the decoded SVG becomes "100", including inside text
		// content.
		String nsvg = URLDecoder.decode(svg, pageEncoding).replace("undefined", "100");
		helper.addSvgImage(nsvg, 1d);
	}

	/**
	 * HML 작성시작
	 * 
	 * @throws Exception
	 */
	public void makeHML() throws Exception {
		if (helper == null) {
			init();
		}
		String header;
		String body;
		int delimPos;
		int j;
		for (int sheet = 0; sheet < sheetData.length; sheet++) {
			delimPos = sheetData[sheet].indexOf("\5");
			if (delimPos < 0) {
				throw new Exception();
			}
			header = sheetData[sheet].substring(0, delimPos);
			// The body keeps its leading "\5", so after splitting on "\5", element 0 is empty and
			// the first real row starts at index 1.
			body = sheetData[sheet].substring(delimPos);
			sheetInfo.sheetName = getPropValue(header, "SheetName");
			// Title lines separated by the title delimiter become "\5"; the title is kept out of
			// the row split below, so row indexes do not depend on the number of title lines.
			sheetInfo.titleText = replace(getPropValue(header, "TitleText"), delimTitle, "\5");
			sheetInfo.titleAlign = getPropValue(header, "TitleAlign");
			sheetInfo.headerRows = getInt(getPropValue(header, "HeaderRows"), 0);
			sheetInfo.downloadTokenValue = getPropValue(header, "downloadTokenValue");
			// Limit -1 keeps trailing empty entries so positions stay aligned with row and column
			// indexes.
			sheetInfo.rowHeight = getPropValue(header, "RowHeights").split("\\|", -1);
			sheetInfo.colWidth = getPropValue(header, "ColWidths").split("\\|", -1);
			sheetInfo.extendParam = getPropValue(header, "ExtendParam");
			sheetInfo.headerFontBold = this.headerFontBold;

			String sAppendPrevSheet = getPropValue(header, "AppendPrevSheet");
			if (sAppendPrevSheet.equals("1") || sAppendPrevSheet.equalsIgnoreCase("true")) {
				sheetInfo.AppendPrevSheet = true;
			} else {
				sheetInfo.AppendPrevSheet = false;
			}
			// 각컬럼별 정보
			// 컬럼별 정렬 정보
			String colAlign = getPropValue(header, "ColAlign");
			// 컬럼의 타입정보
			String colType = getPropValue(header, "RecordTypes");
			// 컬럼의 형식정보
			getPropValue(header, "RecordFormats");
			// 컬럼별 원본데이터 형식
			String colOrgFormat = getPropValue(header, "RecordOrgFormats");
			// 컬럼별 저장될 이름
			String colSaveName = getPropValue(header, "SaveNames");
			// 날자 데이터 형식
			String datePattern = getPropValue(header, "DatePattern");
			String[] colTypeArr = colType.split("\\^");

			// 행-열 설정값 배열 셋팅
			int dataRowLen = colTypeArr.length;
			sheetInfo.colType = new String[dataRowLen][];
			sheetInfo.cellType = new int[dataRowLen][];
			sheetInfo.colDateFormat = new SimpleDateFormat[dataRowLen][];

			String temp2 = "";
			for (j = 0; j < dataRowLen; j++) {
				// 컬럼 타입정보
				temp2 = colTypeArr[j];
				sheetInfo.colType[j] = temp2.split("\\|", -1);
				sheetInfo.cellType[j] = new int[sheetInfo.colType[j].length];
				sheetInfo.colDateFormat[j] = new SimpleDateFormat[sheetInfo.colType[j].length];
			}
			// Column count is taken from the first type row; setColInfo shapes the other
			// per-column settings to dataRowLen by colLen.
			int colLen = sheetInfo.colType[0].length;

			// 컬럼별 정렬 정보
			sheetInfo.colAlign = setColInfo(colAlign, dataRowLen, colLen);
			// 컬럼별 원본데이터 형식
			sheetInfo.colOrgFormat = setColInfo(colOrgFormat, dataRowLen, colLen);
			// 컬럼별 날자형식
			sheetInfo.colDatePattern = setColInfo(datePattern, dataRowLen, colLen);
			// 컬럼별 저장될 이름
			sheetInfo.colSaveName = setColInfo(colSaveName, dataRowLen, colLen);
			sheetInfo.cellMaxLen = new int[colLen];
			sheetInfo.cellMaxStr = new String[colLen];
			for (int k = 0; k < colLen; k++) {
				sheetInfo.cellMaxStr[k] = "";
			}
			// 시트 디자인에 따라 폰트크기 설정
			if ((sheetInfo.sheetDesign == 1 || sheetInfo.sheetDesign == 2) && sheetInfo.excelFontSize > 0) {
				sheetInfo.sheetFontSize = sheetInfo.excelFontSize;
			}
			if ("".equals(sheetInfo.sheetFontName)) {
				sheetInfo.sheetFontName = "Dotum";
				sheetInfo.sheetFontSize = 12;
			}

			// 시트명이 없는경우 Sheet로 변경
			if (sheetInfo.sheetName == null || "".equals(sheetInfo.sheetName)) {
				sheetInfo.sheetName = "sheet";
			}
			ArrayList<String> rowData = new ArrayList<String>(Arrays.asList(body.split("\5", -1)));
			List<String[]> tableHeader = new ArrayList<String[]>();
			List<String[]> tableRows = new ArrayList<String[]>();

			int rowNum = 0;

			HmlTable tb = new HmlTable();

			int rowHeight = 700;
			int cellWidth = 3000;

			// The last split element is skipped, as the data ends with a trailing "\5" that leaves
			// an empty final entry.
			for (int r = 1; r < rowData.size() - 1; r++) {
				final int rowIdx = r - 1;
				rowHeight = 700;
				try {
					// Heights and widths are multiplied by 80 for the HWP unit, e.g. 20 becomes
					// 1600; missing or non-numeric entries keep the 700 or 3000 default.
					rowHeight = Integer.parseInt(sheetInfo.rowHeight[rowIdx]) * 80; // *80 은 hwp 기준 크기
				} catch (Exception ex) {
				}
				String[] cells = getCells(rowData, r);

				// Rows up to HeaderRows become header rows; the rest are data rows and are counted
				// in rowNum.
				if (r <= sheetInfo.headerRows) {
					// 헤더셀
					int rc = r - 1;
					int rnum = tb.addHeaderRow(rowHeight);
					for (int c = 0; c < cells.length; c++) {
						// Line breaks are removed from cell text before it is added to the table.
						if (cells[c].indexOf("\r") > -1 || cells[c].indexOf("\n") > -1) {
							cells[c] = cells[c].replace("\r", "").replace("\n", "");
						}
					}
					tableHeader.add(cells);
					tb.addCellsArray(rnum, cells);
				} else {
					int rc = r - sheetInfo.headerRows;
					rowNum++;
					int rnum = tb.addDataRow(rowHeight);
					for (int c = 0; c < cells.length; c++) {
						if (cells[c].indexOf("\r") > -1 || cells[c].indexOf("\n") > -1) {
							cells[c] = cells[c].replace("\r", "").replace("\n", "");
						}
					}
					tableRows.add(cells);
					tb.addCellsArray(rnum, cells);
				}
			}

			// 제목표시
			if (!"".equals(sheetInfo.titleText)) {
				for (String line : sheetInfo.titleText.split("\5", -1)) {
					helper.addLine(line, sheetInfo.titleAlign);
				}
			}

			// 테이블 생성
			if (rowNum > 0) {
				for (int i = 0; i < tb.getColSize(); i++) {
					cellWidth = 3000;
					try {
						cellWidth = (Integer.parseInt(sheetInfo.colWidth[i]) * 80);
					} catch (Exception ex) {
					}
					tb.setCellWidth(i, cellWidth);
					// Only the first row of ColAlign is used for alignment; columns beyond it
					// default to "Left".
					if (sheetInfo.colAlign != null && sheetInfo.colAlign.length > 0
							&& sheetInfo.colAlign[0].length > i) {
						tb.setCellAlign(i, sheetInfo.colAlign[0][i]);
					} else {
						tb.setCellAlign(i, "Left");
					}
				}
				helper.addtable(tb);
			}
		}

		// Any failure while reading or adding the ExtendParam svg is ignored, including a null map
		// when no ExtendParam was sent.
		try {
			String svg = getExtendParam("svg");
			if (!"".equals(svg)) {
				svg = URLDecoder.decode(svg, pageEncoding).replace("undefined", "100");
				helper.addSvgImage(svg, 1d);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * file로 다운로드
	 * 
	 * @throws Exception
	 */
	public void down2File() throws Exception {
		// Sends the download token cookie without clearing state, so sheetInfo and helper stay
		// usable after streaming.
		setDownFinish(false);
		helper.toStream(req, res, fileName);
	}

	public String down2String() throws Exception {
		return helper.getXML();
	}

	/**
	 * 다운완료시 쿠키값, Download Token값 전달
	 * 
	 * @throws Exception
	 */
	public void setDownFinish() throws Exception {
		setDownFinish(true);
	}

	/**
	 * 다운완료시 쿠키값, Download Token값 전달
	 * 
	 * @param isEnd
	 * @throws Exception
	 */
	private void setDownFinish(boolean isEnd) throws Exception {
		// The token is read before sheetInfo is cleared; the cookie is always written with path
		// "/".
		String downloadTokenValue = sheetInfo.downloadTokenValue;

		if (isEnd) {
			sheetInfo = null;
			helper = null;
		}
		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
		cookie.setPath("/");
		res.addCookie(cookie);
	}

	/**
	 * 
	 * 전달받은 문자열에서 셀을 구분하여 셀배열 반환
	 * 
	 * @param rowData
	 * @return 셀배열
	 */
	private String[] getCells(List<String> rowData, int rnum) {
		return getCells(rowData.get(rnum));
	}

	private String[] getCells(String rowData) {
		// Cells are split on "\177" with limit -1 so trailing empty cells are kept.
		return rowData.split("\177", -1);
	}

	private List<String> getCellsList(List<String> rowData, int rnum) {
		return getCellsList(rowData.get(rnum));
	}

	private List<String> getCellsList(String rowData) {
		return Arrays.asList(rowData.split("\177", -1));
	}

	/**
	 * 전달받은 문자열 배열에서 명칭에 해당하는 값을 반환하는 함수
	 * 
	 * @param h Header 문자열 배열
	 * @param p 항목명
	 * @return 항목에 해당하는 값
	 */
	private String getPropValue(String h, String p) {
		// Any parser failure is turned into an empty string, so callers never see an exception
		// from missing properties.
		try {
			return IBPacketParser.getPropValue(h, p);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * 첫번째 문자열에서 두번째 문자열을 찾아서 세번째 문자열로 변경하는 함수
	 * 
	 * @param o String org
	 * @param f String from
	 * @param t String to
	 * @return 변환 문자열
	 */
	private String replace(String o, String f, String t) {
		return common.replace(o, f, t);
	}

	/**
	 * 숫자를 반환하는 함수
	 * 
	 * @param str     문자열 형 숫자
	 * @param defalut Default 값
	 * @return 숫자
	 */
	private int getInt(String str, int defalut) {
		int num = 0;

		try {
			num = Integer.parseInt(str);
		} catch (Exception e) {
			num = defalut;
		}
		return num;
	}

	private String[][] setColInfo(String info, int dataRowLen, int colLen) throws Exception {
		return common.setColInfo(info, dataRowLen, colLen);
	}

	private String[][] listToArray(List<List<String>> list) {
		// Inner length comes from the first list; longer rows are cut and shorter rows leave null
		// entries. An empty list throws.
		String[][] tar = new String[list.size()][list.get(0).size()]; // array 의 length 를 먼저 셋팅해야함
		for (int i = 0; i < list.size(); i++) {
			List<String> sub = list.get(i);
			for (int j = 0; j < sub.size(); j++) {
				if (j < tar[i].length) {
					tar[i][j] = sub.get(j);
				}
			}
		}
		return tar;
	}

	private String[][] arrayToArray(List<String[]> list) {
		// Each row array is stored as is, so rows keep their own lengths and the preset inner
		// arrays are replaced.
		String[][] tar = new String[list.size()][list.get(0).length]; // array 의 length 를 먼저 셋팅해야함
		for (int i = 0; i < list.size(); i++) {
			tar[i] = list.get(i);
		}
		return tar;
	}

	/**
	 * ExtendParam에 설정된 항목을 파싱하여 Map에 설정
	 * 
	 * @param extendParam
	 */
	private void initExtendParam(String extendParam) {
		String params[];
		if (extendParam == null || "".equals(extendParam)) {
			return;
		}
		extendParamMap = new HashMap<String, String>();
		String value;
		String[] param;
		params = extendParam.split("&");
		for (int i = 0; i < params.length; i++) {
			// Splits on every "=", so only the text up to the second "=" is kept as the value; a
			// later duplicate key overwrites an earlier one.
			param = params[i].split("=");
			value = "";
			if (param.length > 1) {
				value = param[1];
			}
			extendParamMap.put(param[0], value);
		}
	}

	/**
	 * ExtendParam 항목에서 해당 항목의 값을 반환하는 함수
	 * 
	 * @param key ExtendParam 항목명
	 * @return ExtendParam 항목의 값
	 * @throws Exception
	 */
	private String getExtendParam(String key) throws Exception {
		// extendParamMap stays null when no ExtendParam was given, so this throws in that case.
		if (extendParamMap.containsKey(key)) {
			return extendParamMap.get(key);
		} else {
			return "";
		}
	}

}
