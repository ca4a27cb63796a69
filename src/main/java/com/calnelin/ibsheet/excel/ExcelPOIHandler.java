package com.calnelin.ibsheet.excel;

import com.calnelin.ibsheet.IBSheetData;
import com.calnelin.ibsheet.IBSheetDataParser;
import com.calnelin.ibsheet.IBSheetDown;
import com.calnelin.ibsheet.IBSheetHandlerInterface;
import com.calnelin.ibsheet.util.CELL_TYPE;
import com.calnelin.ibsheet.util.CellUtil;
import com.calnelin.ibsheet.util.Config;
import com.calnelin.ibsheet.util.CommonUtil;
import com.calnelin.ibsheet.util.ImageHelper;
import com.calnelin.ibsheet.util.SVGHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.streaming.SheetDataWriter;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTPicture;

/**
 * ibsheet handler of apache POI
 */
public class ExcelPOIHandler implements IBSheetHandlerInterface {

    private List<IBSheetData> sheets;
    private Map<String, Sheet> sheetMap;
    private int sheetNum = 0;
    private Workbook wb; // xls or xlsx instance
    // sheet name 중복 여부 확인을 위한 list
    private List<String> sheetNames;
    private File f;
    private boolean finished = false;
    private OutputStream os;
    // 생성자에서 직접 연 stream 인지 여부
    private boolean ownsOs = false;
    private String fileType;
    private boolean useDesignFile = false;
    private int rowBuffer = -1;
    // xls, xlsx 의 row 허용 건수
    private int rowLimit = Config.MAX_ROW_LIMIT_XLSX;
    // 적용해야할 style 정보가 담겨있다
    private Map<String, CellStyle> styleMap;
    // 적용해야할 font 정보가 담겨있다
    private Map<String, Font> fontMap;
    // 적용해야할 data format 정보가 담겨있다
    private Map<String, Short> formatMap;
    private Map<String, ImageHelper> imageMap;
    private Map<String, Integer> pictureMap;
    private List<String> chartNames = new ArrayList<String>();
    private int chartindex = 1;

    // 로그를 출력할지 여부를 설정한다
    private boolean logWrite;
    // parent instance
    private IBSheetDown parent;

    public void setLog(boolean logWrite) {
        this.logWrite = logWrite;
    }

    public void setParent(IBSheetDown parent) {
        this.parent = parent;
    }

    private boolean useXssfMode = false;

    /**
     * ibsheet handler of apache POI
     *
     * @param fileType   file type. xls or xlsx
     * @param fileName   파일을 저장할 path 를 지정한다
     * @param rowBuffer  메모리에 담아놓을 row 의 수를 지정한다. xlsx 로 작업시에만 의미가 있다.
     * @param useRowMode 한건씩 그려넣는 방식을 위해 사용한다.
     * @param useSimpleMode 빠른 속도를 위해 간단한 그리기만 한다.
     * @param useXssfMode xssf 모드로 강제 실행한다
     * @throws Exception
     */
    public ExcelPOIHandler(String fileType, String fileName, int rowBuffer, boolean useRowMode, boolean useSimpleMode, boolean useXssfMode) throws Exception {
        this(fileType, new FileOutputStream(new File(fileName)), rowBuffer, useRowMode, useSimpleMode, useXssfMode);
        this.ownsOs = true;
    }

    /**
     * ibsheet handler of apache POI
     *
     * @param fileType   file type. xls or xlsx
     * @param os         output stream.
     * @param rowBuffer  메모리에 담아놓을 row 의 수를 지정한다. xlsx 로 작업시에만 의미가 있다.
     * @param useRowMode 한건씩 그려넣는 방식을 위해 사용한다.
     * @param useSimpleMode 빠른 속도를 위해 간단한 그리기만 한다.
     * @param useXssfMode xssf 모드로 강제 실행한다
     */
    public ExcelPOIHandler(String fileType, OutputStream os, int rowBuffer, boolean useRowMode, boolean useSimpleMode, boolean useXssfMode) {
        this.useRowMode = useRowMode;
        this.useSimpleMode = useSimpleMode;
        this.useXssfMode = useXssfMode;

        if (rowBuffer == -99 || rowBuffer > 99) {
            this.rowBuffer = rowBuffer;
        }
        this.fileType = fileType;

        setFileType(fileType);

        this.os = os;
        sheetNames = new ArrayList<String>();
    }

    private boolean useRowMode = false;
    private boolean useSimpleMode = false;
    // image folder root url.
    private String webServerDomain;

    public void setFileType(String fileType) {
        if ("xlsx".equals(fileType) && useXssfMode) {
            wb = new XSSFWorkbook();
        } else if ("xlsx".equals(fileType) && this.rowBuffer != -99) {
            wb = new SXSSFWorkbook(this.rowBuffer);
        } else if ("xlsx".equals(fileType) && this.rowBuffer == -99) {
            wb = new SXSSFWorkbook(-1);
        } else if ("xls".equals(fileType)) {
            wb = new HSSFWorkbook();
            rowLimit = Config.MAX_ROW_LIMIT_XLS;
        }
    }

    /**
     * 생성된 excel file 을 byte[] 형태로 변환해서 받는다.
     * @return byte[]
     * @throws Exception
     */
    public byte[] getBytes() throws Exception {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            wb.write(bos);
        } finally {
            if (bos != null) { bos.close(); }
        }
        return bos.toByteArray();
    }

    /**
     * 지금까지 생성된 sheet 의 수
     * @return int
     */
    public int getSheetNum() { return sheetNum; }

    /**
     * parser 목록의 sheet 를 차례로 추가한다.
     * @param sheets
     */
    public void addSheetParser(List<IBSheetDataParser> sheets) throws Exception {
        if (sheets != null) {
            for (IBSheetDataParser x : sheets) {
                addSheet(x.getSheetData());
                x.close();
                x = null;
            }
        }
    }

    // sheet append mode 를 위해 last sheet 를 유지한다
    private Sheet lastSheet = null;

    /**
     * sheet add 등록
     *
     * @param s ibsheetData Object
     * @throws Exception
     */
    public void addSheet(IBSheetData s) throws Exception {
        CommonUtil.log("POI addSheet " + s.getSheetName(), logWrite);

        if (s.getWebServerDomain() != null && !"".equals(s.getWebServerDomain())) {
            webServerDomain = s.getWebServerDomain();
        }

        // sheet data start at cell
        int sheetStartRow = 0;
        Sheet sheet = null;
        Sheet[] designs = null;
        String sheetName = null;

        if (sheets == null) {
            sheets = new ArrayList<IBSheetData>();
        }
        sheets.add(s);

        if (s.getTempFile() != null && !"".equals(s.getTempFile())) {
            if (s.getTempRoot() != null && !"".equals(s.getTempRoot())
                    && !s.getTempRoot().endsWith("/") && !s.getTempRoot().endsWith("\\")) {
                if (s.getTempRoot().indexOf("\\") > -1) {
                    s.setTempRoot(s.getTempRoot() + "\\");
                } else {
                    s.setTempRoot(s.getTempRoot() + "/");
                }
            }
            CommonUtil.log("Design File = " + s.getTempRoot() + s.getTempFile(), logWrite);

            File f = new File(s.getTempRoot() + s.getTempFile());
            String tempRoot = s.getTempRoot();
            File tempBase = new File(tempRoot == null || "".equals(tempRoot) ? "." : tempRoot);

            if (f != null && f.isFile() && f.exists() && isInsideFolder(tempBase, f)) {
                useDesignFile = true;
                if (s.getTempFile().toLowerCase().endsWith(".xlsx")) {
                    if ("xls".equals(this.fileType)) { // Cannot save design file to xls
                        CommonUtil.log("Design File = XLSX, Target File = XLS ... LOAD CANCEL", logWrite);
                        useDesignFile = false;
                    } else {
                        CommonUtil.log("Design File = XLSX, Target File = XLSX ... LOAD FILE OK", logWrite);
                        wb = new XSSFWorkbook(new FileInputStream(f));
                    }
                } else {
                    if ("xlsx".equals(this.fileType)) { // Cannot save design file to xlsx
                        CommonUtil.log("Design File = XLS, Target File = XLSX ... LOAD CANCEL", logWrite);
                        useDesignFile = false;
                    } else {
                        CommonUtil.log("Design File = XLS, Target File = XLS ... LOAD FILE OK", logWrite);
                        wb = new HSSFWorkbook(new FileInputStream(f));
                    }
                }
            } else {
                CommonUtil.log("File Not Exist. Load Fail.", logWrite);
            }
        }

        CommonUtil.log("Download Option : StartRow = " + s.getStartRow(), logWrite);
        CommonUtil.log("Download Option : Down Header = " + s.isDownHeader(), logWrite);
        CommonUtil.log("Download Option : Header Rows = " + s.getHeaderRows(), logWrite);
        CommonUtil.log("Download Option : Sum Rows = " + s.getSumRow().size(), logWrite);
        CommonUtil.log("Download Option : Title Rows = " + s.getTitleRows(), logWrite);
        CommonUtil.log("Download Option : TopArea Rows = " + s.getTopRows(), logWrite);
        CommonUtil.log("Download Option : BottomArea Rows = " + s.getBottomRows(), logWrite);

        int rowIdx = 0;
        int dataRowIdx = 0;
        int startCol = s.getStartCol();
        int headerRows = ((s.isDownHeader()) ? s.getHeaderRows() : 0) + s.getTitleRows() + s.getTopRows() + s.getStartRow();

        // xls or xlsx 일때 각각의 Row 허용 건수가 다르므로 sheet 별로 나누어 담을 row 수를 계산한다
        int maxRowNum = rowLimit - headerRows - s.getBottomRows() + 1;
        List<Integer> rowNums = new ArrayList<Integer>();
        // setup sheets
        if (s.getDataRows() > maxRowNum) {
            for (int i = 0; i < (s.getDataRows() / maxRowNum); i++) {
                rowNums.add(maxRowNum);
            }
            if ((s.getDataRows() % maxRowNum) > 0) {
                rowNums.add((s.getDataRows() % maxRowNum));
            }
        } else {
            rowNums.add(s.getDataRows());
        }
        if (lastSheet != null && s.isAppendPrevSheet() && ((rowNums.get(0) + (lastSheet.getLastRowNum() + 1)) > maxRowNum)) {
            int remain = rowNums.get(0) + (lastSheet.getLastRowNum() + 1) - maxRowNum;
            rowNums.set(0, maxRowNum - (lastSheet.getLastRowNum() + 1));
            if (rowNums.size() > 1) {
                int k = rowNums.get(rowNums.size() - 1);
                if ((k + remain) > maxRowNum) {
                    rowNums.set(rowNums.size() - 1, maxRowNum);
                    rowNums.add(k + remain - maxRowNum);
                } else {
                    rowNums.set(rowNums.size() - 1, k + remain);
                }
            } else {
                rowNums.add(remain);
            }
        }
        // data extraction cell value
        String cellText = "";
        String cellBG = "";
        String footerCellType = "";
        String footerCellAlign = "";
        String cellRowSpan = "";
        String cellColSpan = "";
        String cellFormat = "";
        String footerMergeValue = "";
        String cellTextString = "";
        int footerStartRow = 0;
        int footerStRow = 0;
        int lastLevel = 0;
        List<Map<String, String>> groupSet = new ArrayList<Map<String, String>>();
        List<String> footerMergeList = new ArrayList<String>();
        String recordFormat = "";
        String cellAlign = "";
        String cellVAlign = "";

        Row row = null;
        Cell cell = null;
        List<String> colNames = s.getSaveNames();

        for (int snum = 0; snum < rowNums.size(); snum++) {
            int r = rowNums.get(snum);

            // sheet naming
            sheetName = s.getSheetName();
            if (lastSheet != null && sheets.size() > 0) {
                int seq = 1;
                String nSheetName = sheetName;
                while (sheetNames.indexOf(nSheetName) > -1) {
                    nSheetName = sheetName + seq;
                    seq++;
                }
                sheetName = nSheetName;
            }
            if (snum > 0) {
                sheetName = sheetName + "(" + snum + ")";
            }
            if (sheetNames.indexOf(sheetName) > -1) {
                sheetName = sheetName + "(0)";
            }
            sheetNames.add(sheetName);

            sheetStartRow = 0;
            if (lastSheet != null && s.isAppendPrevSheet() && snum == 0) {
                sheet = lastSheet;
                sheetStartRow = sheet.getLastRowNum() + 1;
            } else if (useDesignFile) {
                if (snum == 0) {
                    designs = new Sheet[rowNums.size()];
                    for (int i = 0; i < rowNums.size(); i++) {
                        if (i == 0) {
                            designs[0] = wb.getSheetAt(s.getSheetNo());
                        } else {
                            designs[i] = wb.cloneSheet(s.getSheetNo());
                            wb.setSheetName(wb.getSheetIndex(designs[i]), sheetName + "(" + i + ")");
                        }
                    }
                }
                sheet = designs[snum];
            } else {
                sheet = wb.createSheet(sheetName);
            }
            lastSheet = sheet;

            // print setup. parent 설정이 우선한다
            ExcelPrintSetup setup = null;
            if (s.getPrintSetup() != null) {
                setup = s.getPrintSetup();
            }
            if (parent.getPrintSetup() != null) {
                setup = parent.getPrintSetup();
            }
            if (setup != null) {
                PrintSetup ps = sheet.getPrintSetup();
                ps.setNoColor(!setup.isColorPrint());
                ps.setLandscape(setup.isLandscape());
                ps.setPaperSize((short) setup.getPageSizeUnit());
                sheet.setAutobreaks(setup.isAutoBreak());
                sheet.setFitToPage(setup.isFitToPage());
                ps.setFitWidth(setup.isFitWidth() ? (short) 1 : (short) 0);
                ps.setFitHeight(setup.isFitHeight() ? (short) 1 : (short) 0);
                if (setup.getTopMargin() > -1.0) {
                    sheet.setMargin(Sheet.TopMargin, setup.getTopMarginInch());
                }
                if (setup.getBottomMargin() > -1.0) {
                    sheet.setMargin(Sheet.BottomMargin, setup.getBottomMarginInch());
                }
                if (setup.getHeaderMargin() > -1.0) {
                    sheet.setMargin(Sheet.HeaderMargin, setup.getHeaderMarginInch());
                }
                if (setup.getFooterMargin() > -1.0) {
                    sheet.setMargin(Sheet.FooterMargin, setup.getFooterMarginInch());
                }
                if (setup.getLeftMargin() > -1.0) {
                    sheet.setMargin(Sheet.LeftMargin, setup.getLeftMarginInch());
                }
                if (setup.getRightMargin() > -1.0) {
                    sheet.setMargin(Sheet.RightMargin, setup.getRightMarginInch());
                }
            }

            if (sheetMap == null) {
                sheetMap = new HashMap<String, Sheet>();
            }
            sheetMap.put(s.getId(), sheet);

            // column width / hidden
            for (String saveName : colNames) {
                int colIdx = s.getColumnIndex(saveName);
                if (!useDesignFile) {
                    if (s.isAutoSizeColumn()) {
                        sheet.autoSizeColumn(colIdx);
                    } else {
                        int cellWidth = s.getColWidth(colIdx);
                        if (cellWidth > 0) {
                            sheet.setColumnWidth(colIdx + startCol, cellWidth * 32 * s.getDefaultFontSize() / 9);
                        }
                    }
                }
                if (!s.isColVisible(saveName)) {
                    sheet.setColumnHidden(colIdx + startCol, true);
                }
            }

            /****************************************************************************
             ***** Make Headers
             ****************************************************************************/
            if (headerRows > 0) {
                if (s.getStartRow() > 0) {
                    for (int i = 0; i < s.getStartRow(); i++) {
                        row = sheet.getRow(i + sheetStartRow);
                        if (row == null) {
                            row = sheet.createRow(i + sheetStartRow);
                            if (s.getRowHeight() > 0) {
                                row.setHeightInPoints(s.getRowHeight());
                            } else {
                                row.setHeight((short) -1);
                            }
                        }
                        if (startCol > 0) {
                            for (int j = 0; j < startCol; j++) {
                                if (row.getCell(j) == null) {
                                    cell = row.createCell(j);
                                }
                            }
                        }
                        for (int j = 0; j < colNames.size(); j++) {
                            cell = row.getCell(j + startCol);
                            if (cell == null) {
                                cell = row.createCell(j + startCol);
                            }
                        }
                    }
                }

                if (s.getTitleRows() > 0) {
                    for (int i = 0; i < s.getTitleRows(); i++) {
                        row = sheet.getRow(i + s.getStartRow() + sheetStartRow);
                        if (row == null) {
                            row = sheet.createRow(i + s.getStartRow() + sheetStartRow);
                            if (s.getRowHeight() > 0) {
                                row.setHeightInPoints(s.getRowHeight());
                            } else {
                                row.setHeight((short) -1);
                            }
                        }
                        if (startCol > 0) {
                            for (int j = 0; j < startCol; j++) {
                                if (row.getCell(j) == null) {
                                    cell = row.createCell(j);
                                }
                            }
                        }
                        for (int j = 0; j < colNames.size(); j++) {
                            cell = row.getCell(j + startCol);
                            if (cell == null) {
                                cell = row.createCell(j + startCol);
                            }
                            cell.setCellValue(s.getTitleText(i, j));
                            if (!useDesignFile) { // apply default
                                int x0 = s.getSheetDesign();
                                s.setSheetDesign(2); // apply no border
                                cell.setCellStyle(getCellStyle(s, s.getTitleAlign(), null));
                                s.setSheetDesign(x0);
                            }
                        }
                    }
                }

                if (s.getTopRows() > 0) {
                    for (int i = 0; i < s.getTopRows(); i++) {
                        row = sheet.getRow(i + s.getTitleRows() + s.getStartRow() + sheetStartRow);
                        if (row == null) {
                            row = sheet.createRow(i + s.getTitleRows() + s.getStartRow() + sheetStartRow);
                            float topRowHeight = Float.parseFloat(s.getTopConfig(i, "topHeight"));
                            if (topRowHeight > 0) {
                                row.setHeightInPoints(topRowHeight);
                            } else if (s.getRowHeight() > 0) {
                                row.setHeightInPoints(s.getRowHeight());
                            } else {
                                row.setHeight((short) -1);
                            }
                        }
                        if (startCol > 0) {
                            for (int j = 0; j < startCol; j++) {
                                if (row.getCell(j) == null) {
                                    cell = row.createCell(j);
                                }
                            }
                        }
                        for (int j = 0; j < colNames.size(); j++) {
                            cell = row.getCell(j + startCol);
                            if (cell == null) {
                                cell = row.createCell(j + startCol);
                            }
                            if (j == 0) {
                                cell.setCellValue(s.getTopConfig(i, "topText"));
                            }
                            if (!useDesignFile) { // apply default series.
                                int x = s.getSheetDesign();
                                if (!"1".equals(s.getTopConfig(i, "topBorder"))) {
                                    s.setSheetDesign(2);
                                }
                                cell.setCellStyle(getTitleStyle(s, i, true));
                                s.setSheetDesign(x);
                            }
                        }
                    }
                }

                for (int i = 0; i < headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(); i++) {
                    row = sheet.getRow(i + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow);
                    if (row == null) {
                        row = sheet.createRow(i + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow);
                    }
                    if (s.getHeaderRowHeight(i) > 0) {
                        row.setHeightInPoints(s.getHeaderRowHeight(i));
                    } else if (s.getRowHeight() > 0) {
                        row.setHeightInPoints(s.getRowHeight());
                    } else {
                        row.setHeight((short) -1);
                    }
                    if (startCol > 0) {
                        for (int j = 0; j < startCol; j++) {
                            if (row.getCell(j) == null) {
                                cell = row.createCell(j);
                            }
                        }
                    }
                    int colIdx = 0;
                    for (String sName : colNames) {
                        cell = row.getCell(colIdx + startCol);
                        if (cell == null) {
                            cell = row.createCell(colIdx + startCol);
                        }
                        cell.setCellValue(s.getHeaders(i, sName));
                        // set default style
                        if (!useDesignFile) {
                            cell.setCellStyle(getHeaderCellStyle(s, s.getHeadersBG(i, sName)));
                        } else if (s.getSheetDesign() == 1) {
                            cell.setCellStyle(getHeaderCellStyle(s, s.getHeadersBG(i, sName)));
                        }
                        colIdx++;
                    }
                }
            }

            /****************************************************************************
             ***** Write Cell Body
             ****************************************************************************/
            if (r > 0) {
                int rIdx = 0;
                boolean isMerged = false;
                String merge = null;
                String mergeLength = null;
                String[] rowData = null;
                String formula = null;

                // Cell type matrix
                CELL_TYPE[][] carr = new CELL_TYPE[s.getMultiLineNum()][s.getColumnCount()];
                // Record Format matrix
                String[][] rarr = new String[s.getMultiLineNum()][s.getColumnCount()];
                // Col Align matrix
                String[][] aarr = new String[s.getMultiLineNum()][s.getColumnCount()];
                // Col VAlign matrix
                String[][] vaarr = new String[s.getMultiLineNum()][s.getColumnCount()];

                // init
                for (int i = 0; i < s.getMultiLineNum(); i++) {
                    for (int x = 0; x < s.getColumnCount(); x++) {
                        carr[i][x] = s.getType(s.getSaveMultiName(i, x));
                        rarr[i][x] = s.getRecordFormat(s.getSaveMultiName(i, x));
                        aarr[i][x] = s.getColAlign(s.getSaveMultiName(i, x));
                        vaarr[i][x] = s.getColVAlign(s.getSaveMultiName(i, x));
                    }
                }
                int colIdx = 0;

                for (int i = 0; i < r; i++) {
                    colIdx = 0;
                    row = sheet.getRow(i + headerRows + sheetStartRow);
                    if (row == null) {
                        row = sheet.createRow(i + headerRows + sheetStartRow);
                    }
                    if (s.getRowHeight(rowIdx) > 0) {
                        row.setHeightInPoints(s.getRowHeight(rowIdx));
                    } else {
                        row.setHeight((short) -1);
                    }

                    if (startCol > 0) {
                        for (int j = 0; j < startCol; j++) {
                            if (row.getCell(j) == null) {
                                cell = row.createCell(j);
                            }
                        }
                    }

                    if (snum == 0) {
                        rIdx = i;
                    } else {
                        rIdx = i;
                        for (int k = 0; k < snum; k++) {
                            rIdx += rowNums.get(k);
                        }
                    }
                    if (useRowMode) {
                        rowData = s.getCellArray(rIdx, true);
                    }

                    for (String sName : colNames) {
                        formula = "";

                        if (useRowMode) {
                            if (rowData.length > colIdx) {
                                cellText = rowData[colIdx];
                            } else {
                                cellText = "";
                            }
                        } else {
                            cellText = s.getCellData(rIdx, sName, true);
                        }
                        String nSaveName = sName;
                        if (s.isMultiLine()) {
                            nSaveName = s.getSaveMultiName(dataRowIdx, colIdx);
                        }

                        // set level
                        if (cellText != null && !"".equals(cellText)) {
                            if (cellText.indexOf("\r") > -1) {
                                cellText = cellText.replaceAll("\r", "");
                            }
                            if (parent.getUseGroupTree() && s.getIsTreeSheet() && cellText.indexOf("…") > -1) {
                                int level = cellText.length() - cellText.replaceAll("…", "").length();
                                if (level < lastLevel) { // 부모는 열린상태로 보이게 처리
                                    for (int gr = groupSet.size() - 1; gr > -1; gr--) {
                                        Map temp = groupSet.get(gr);
                                        if (temp.get("ER") == null) {
                                            if ((Integer) temp.get("LVL") > level) {
                                                temp.put("ER", row.getRowNum() - 1);
                                            } else if ((Integer) temp.get("LVL") == level) {
                                                break;
                                            }
                                        }
                                    }
                                } else if (level > lastLevel) {
                                    Map mp = new HashMap();
                                    mp.put("SR", row.getRowNum());
                                    mp.put("LVL", level);
                                    groupSet.add(mp); // group record
                                }
                                lastLevel = level;
                            }
                        }

                        // cell 값은 \u0006 으로 구분된 text, 배경색, footer 정보(type, align, rowSpan, colSpan, format)로 구성된다
                        cellTextString = cellText;
                        cellBG = null;
                        footerCellType = "";
                        footerCellAlign = "";
                        cellRowSpan = "";
                        cellColSpan = "";
                        cellFormat = "";
                        if (cellText != null && !"".equals(cellText) && cellText.indexOf("\u0006") > -1) {
                            String[] t = cellText.split("\u0006", -1);
                            cellText = t[0];
                            cellBG = t[1].toUpperCase();

                            if (t.length > 2) { // footer
                                footerCellType = t[2];
                                footerCellAlign = t[3];
                                cellRowSpan = t[4];
                                cellColSpan = t[5];
                                cellFormat = t[6];

                                if (cellRowSpan != null && !"".equals(cellRowSpan)) {
                                    footerStartRow = rIdx;
                                }
                                if (cellColSpan != null && !"".equals(cellColSpan)) {
                                    footerStartRow = rIdx;
                                }
                            }
                        }

                        if (s.getMergeMode() > 0) {
                            int rowSpanI = 1;
                            int colSpanI = 1;
                            if (cellRowSpan != null && !"".equals(cellRowSpan)) {
                                try {
                                    rowSpanI = Integer.parseInt(cellRowSpan);
                                } catch (Exception ex) {
                                    if (logWrite) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            if (cellColSpan != null && !"".equals(cellColSpan)) {
                                try {
                                    colSpanI = Integer.parseInt(cellColSpan);
                                } catch (Exception ex) {
                                    if (logWrite) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            if (rowSpanI >= 2 || colSpanI >= 2) {
                                int startRow = footerStartRow + s.getHeaderRows();
                                rowSpanI = startRow + rowSpanI - 1;
                                colSpanI = colIdx + colSpanI - 1;
                                if (startRow <= rowSpanI && colIdx <= colSpanI) {
                                    footerMergeValue = startRow + "," + colIdx + "," + rowSpanI + "," + colSpanI;
                                    footerMergeList.add(footerMergeValue);
                                }
                            }
                        }

                        if (useSimpleMode) {
                            cell = writeCell(row, colIdx + startCol, cellText);
                        } else {
                            CELL_TYPE c = carr[dataRowIdx][colIdx];
                            recordFormat = rarr[dataRowIdx][colIdx];
                            cellAlign = aarr[dataRowIdx][colIdx];
                            cellVAlign = vaarr[dataRowIdx][colIdx];

                            isMerged = s.isMerged(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx);

                            String numberFormat = null;
                            if (c == CELL_TYPE.INT || c == CELL_TYPE.FLOAT) {
                                if (s.getNumberFormatMode() == 1) {
                                    if (cellText.indexOf(".") > -1) {
                                        c = CELL_TYPE.FLOAT;
                                        numberFormat = "float";
                                    } else {
                                        c = CELL_TYPE.INT;
                                        numberFormat = "int";
                                    }
                                } else if (s.getNumberFormatMode() == 2) {
                                    numberFormat = "general";
                                    recordFormat = "";
                                }
                            } else if (c == CELL_TYPE.COMBO) {
                                if (cellText != null && "TEXT".equalsIgnoreCase(s.getDownCombo())) {
                                    String x = s.getCodeText(colIdx, cellText);
                                    if (x != null && !"".equals(x)) {
                                        cellText = x;
                                    }
                                }
                            }

                            // setup footer values
                            if (cellTextString.split("\u0006", -1).length == 7) {
                                if ("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType)) {
                                    if (s.getNumberFormatMode() == 1) {
                                        if (cellText.indexOf(".") > -1) {
                                            c = CELL_TYPE.FLOAT;
                                            numberFormat = "float";
                                        } else {
                                            c = CELL_TYPE.INT;
                                            numberFormat = "int";
                                        }
                                    } else if (s.getNumberFormatMode() == 2) {
                                        numberFormat = "general";
                                        recordFormat = "";
                                    } else {
                                        if (cellText.indexOf(".") > -1) {
                                            c = CELL_TYPE.FLOAT;
                                            numberFormat = "float";
                                        } else {
                                            c = CELL_TYPE.INT;
                                            numberFormat = "int";
                                        }
                                    }
                                } else {
                                    c = CELL_TYPE.GENERAL;
                                    numberFormat = "general";
                                    recordFormat = "";
                                }
                                if (footerStRow == 0) {
                                    if (s.getSumRow().size() == 0) {
                                        footerStRow = rIdx + headerRows;
                                    } else {
                                        footerStRow = rIdx + headerRows - 1;
                                    }
                                }
                                isMerged = s.isFooterMerged(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx, footerMergeList);
                            }
                            // add formula
                            if (s.isUseFormula() && (c == CELL_TYPE.INT || c == CELL_TYPE.FLOAT) && cellText != null && !"".equals(cellText)) {
                                if (s.getAllSumRows().contains(i) && !s.isMultiLine()) { // sum or avg mode
                                    int sRow = headerRows + sheetStartRow;
                                    int lRow = i + headerRows + sheetStartRow - 1;

                                    if (s.getSumRow().contains(i)) {
                                        String formulaFunc = "";
                                        if ("AutoSum".equals(s.getRecordType(nSaveName)) || "AutoAvg".equals(s.getRecordType(nSaveName))) {
                                            if ("AutoSum".equals(s.getRecordType(nSaveName))) {
                                                formulaFunc = "SUM(";
                                            } else {
                                                formulaFunc = "AVERAGE(";
                                            }
                                            if (s.getIsSumBottom()) {
                                                if (s.getSubSumRow().size() > 0) {
                                                    // 소계 행을 제외한 구간별 합산
                                                    for (int sridx = 0; sridx < s.getSubSumRow().size(); sridx++) {
                                                        if (s.getIsSubSumBottom()) {
                                                            if (sridx == 0) {
                                                                sRow = headerRows + sheetStartRow;
                                                                lRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow - 1;
                                                                formula = formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                            } else if (((Integer) s.getSubSumRow().get(sridx - 1)) + 1 != ((Integer) s.getSubSumRow().get(sridx))) {
                                                                sRow = ((Integer) s.getSubSumRow().get(sridx - 1)) + headerRows + sheetStartRow + 1;
                                                                lRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow - 1;
                                                                formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                            }
                                                        } else if (sridx == s.getSubSumRow().size() - 1) {
                                                            sRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow + 1;
                                                            lRow = r - 2 + headerRows + sheetStartRow;
                                                            formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                        } else if (((Integer) s.getSubSumRow().get(sridx)) + 1 != ((Integer) s.getSubSumRow().get(sridx + 1))) {
                                                            sRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow + 1;
                                                            lRow = ((Integer) s.getSubSumRow().get(sridx + 1)) + headerRows + sheetStartRow - 1;
                                                            formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                        }
                                                    }
                                                    formula = formula.substring(0, formula.length() - 1);
                                                } else {
                                                    sRow = headerRows + sheetStartRow;
                                                    lRow = r - 2 + headerRows + sheetStartRow;
                                                    formula = formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")";
                                                }
                                            } else if (s.getSubSumRow().size() > 0) {
                                                for (int sridx = 0; sridx < s.getSubSumRow().size(); sridx++) {
                                                    if (s.getIsSubSumBottom()) {
                                                        if (sridx == 0) {
                                                            sRow = headerRows + sheetStartRow + 1;
                                                            lRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow - 1;
                                                            formula = formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                        } else if (((Integer) s.getSubSumRow().get(sridx - 1)) + 1 != ((Integer) s.getSubSumRow().get(sridx))) {
                                                            sRow = ((Integer) s.getSubSumRow().get(sridx - 1)) + headerRows + sheetStartRow + 1;
                                                            lRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow - 1;
                                                            formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                        }
                                                    } else if (sridx == s.getSubSumRow().size() - 1) {
                                                        sRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow + 1;
                                                        lRow = r - 1 + headerRows + sheetStartRow;
                                                        formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                    } else if (((Integer) s.getSubSumRow().get(sridx)) + 1 != ((Integer) s.getSubSumRow().get(sridx + 1))) {
                                                        sRow = ((Integer) s.getSubSumRow().get(sridx)) + headerRows + sheetStartRow + 1;
                                                        lRow = ((Integer) s.getSubSumRow().get(sridx + 1)) + headerRows + sheetStartRow - 1;
                                                        formula = formula + formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")+";
                                                    }
                                                }
                                                formula = formula.substring(0, formula.length() - 1);
                                            } else {
                                                sRow = headerRows + sheetStartRow + 1;
                                                lRow = r - 1 + headerRows + sheetStartRow;
                                                formula = formulaFunc + CellUtil.getCellNum(sRow, colIdx + startCol) + ":" + CellUtil.getCellNum(lRow, colIdx + startCol) + ")";
                                            }
                                        }
                                    }
                                } else {
                                    // getCellFormulas 에서 분석된 수식.
                                    formula = s.getCellFormulas(sName);
                                    if (formula != null && !"".equals(formula)) {
                                        String cc = "";
                                        String token = "";
                                        int colIndex = 0;
                                        for (String saveNameItem : colNames) {
                                            colIndex = colNames.indexOf(saveNameItem);
                                            token = "|" + saveNameItem + "|";
                                            cc = CellUtil.getCellNum(i + headerRows + sheetStartRow, colIndex + startCol);
                                            formula = formula.replace(token, cc);
                                        }
                                    }
                                }
                            }

                            if (isMerged == false) {
                                if (c == CELL_TYPE.IMAGE) { // img append.
                                    cell = writeCell(row, colIdx + startCol, "", c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType));
                                    addImage(sheet, cellText, row.getRowNum(), colIdx + startCol, row.getRowNum() + 1, colIdx + 1 + startCol);
                                } else {
                                    cell = writeCell(row, colIdx + startCol, cellText, c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat), formula);
                                }
                            } else { // is merged
                                merge = s.getMergedType(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx);
                                mergeLength = s.getMergeLength(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx);

                                if (cellTextString.split("\u0006", -1).length == 7) {
                                    merge = s.getFooterMergedType(rIdx + headerRows - s.getTitleRows() - s.getTopRows() - s.getStartRow(), colIdx, footerMergeList);
                                }

                                if (c == CELL_TYPE.IMAGE) { // img append.
                                    cell = writeCell(row, colIdx + startCol, "", c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType));

                                    if ("".equals(merge) || "l_t".equals(merge) || "l_o".equals(merge) || "o_t".equals(merge) || "o_o".equals(merge)) {
                                        int r2 = CommonUtil.getIntL(mergeLength);
                                        int c2 = CommonUtil.getIntR(mergeLength);
                                        addImage(sheet, cellText, row.getRowNum(), colIdx + startCol, row.getRowNum() + r2, colIdx + c2 + startCol);
                                    }
                                } else if (s.getMergeMode() == 1) {
                                    cell = writeCell(row, colIdx + startCol, cellText, c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat), formula);
                                } else if (s.getMergeMode() == 2) {
                                    if (!"".equals(merge) && !"l_t".equals(merge) && !"l_o".equals(merge) && !"o_t".equals(merge) && !"o_o".equals(merge)) {
                                        cell = writeCell(row, colIdx + startCol, "", c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat));
                                        cell.setCellType(Cell.CELL_TYPE_BLANK);
                                    } else {
                                        cell = writeCell(row, colIdx + startCol, cellText, c, recordFormat, getCellStyleData(s, nSaveName, cellBG, footerCellAlign, cellFormat, cellTextString, footerCellType, numberFormat), formula);
                                    }
                                }
                            }
                        } // useSimpleMode
                        colIdx++;
                    }
                    rowIdx++;
                    processImage();

                    if (s.isMultiLine()) {
                        dataRowIdx++;
                        if (dataRowIdx == s.getMultiLineNum()) {
                            dataRowIdx = 0;
                        }
                    }
                }
            }

            // bottom table area
            int bottomStartRow = sheet.getLastRowNum() + 1;
            int bottomRow = 0;
            if (s.getBottomRows() > 0) {
                for (int i = 0; i < s.getBottomRows(); i++) {
                    bottomRow = bottomStartRow + i;
                    row = sheet.getRow(bottomRow);
                    if (row == null) {
                        row = sheet.createRow(bottomRow);
                        float bottomRowHeight = Float.parseFloat(s.getBottomConfig(i, "bottomHeight"));
                        if (bottomRowHeight > 0) {
                            row.setHeightInPoints(bottomRowHeight);
                        } else if (s.getRowHeight() > 0) {
                            row.setHeightInPoints(s.getRowHeight());
                        } else {
                            row.setHeight((short) -1);
                        }
                    }
                    if (startCol > 0) {
                        for (int j = 0; j < startCol; j++) {
                            if (row.getCell(j) == null) {
                                cell = row.createCell(j);
                            }
                        }
                    }
                    for (int j = 0; j < colNames.size(); j++) {
                        cell = row.getCell(j + startCol);
                        if (cell == null) {
                            cell = row.createCell(j + startCol);
                        }
                        if (j == 0) {
                            cell.setCellValue(s.getBottomConfig(i, "bottomText"));
                        }
                        if (!useDesignFile) { // apply default series.
                            int x = s.getSheetDesign();
                            if (!"1".equals(s.getBottomConfig(i, "bottomBorder"))) {
                                s.setSheetDesign(2);
                            }
                            cell.setCellStyle(getTitleStyle(s, i, false));
                            s.setSheetDesign(x);
                        }
                    }
                }
            }

            // apply dataValidation on combo cells.
            if (s.isComboValidation()) {
                String[] formula = null;

                for (int x = 0; x < s.getMultiLineNum(); x++) {
                    for (int i = 0; i < colNames.size(); i++) { // get only combo.
                        String name;
                        if (s.getMultiLineNum() == 1) {
                            name = s.getSaveName(i);
                        } else {
                            name = s.getSaveMultiName(x, i);
                        }
                        if (s.getType(name) == CELL_TYPE.COMBO) {
                            if (s.getMultiLineNum() == 1) {
                                if ("CODE".equalsIgnoreCase(s.getDownCombo())) {
                                    formula = s.getIbcc(i);
                                } else {
                                    formula = s.getIbct(i);
                                }
                            } else {
                                int multiRow = 0;
                                if (x == 0) {
                                    multiRow = x + i;
                                } else {
                                    multiRow = colNames.size() + i;
                                }
                                if ("CODE".equalsIgnoreCase(s.getDownCombo())) {
                                    formula = s.getIbcc(multiRow);
                                } else {
                                    formula = s.getIbct(multiRow);
                                }
                            }
                            if (formula != null) {
                                CellRangeAddressList addressList = new CellRangeAddressList();

                                int maxNum = 0;
                                if (headerRows == 1) {
                                    maxNum = rowIdx;
                                } else {
                                    maxNum = rowIdx + headerRows - 1;
                                }
                                if (footerStRow == 0) {
                                    if (s.getSumRow().size() == 0) {
                                        footerStRow = maxNum + s.getMultiLineNum();
                                    } else {
                                        footerStRow = maxNum;
                                    }
                                }
                                for (int rownum = headerRows + x; rownum <= maxNum; rownum = rownum + s.getMultiLineNum()) {
                                    int rowNum = 0;
                                    if (headerRows == 1) {
                                        rowNum = rownum - s.getMultiLineNum();
                                    } else if (s.getMultiLineNum() == 1) {
                                        int headerRow = headerRows - 1;
                                        rowNum = rownum - s.getMultiLineNum() - headerRow;
                                    } else {
                                        rowNum = rownum - s.getMultiLineNum();
                                    }
                                    // 합계 행과 footer 는 제외한다
                                    if (s.getAllSumRows().contains(rowNum) == false && rownum < footerStRow) {
                                        addressList.addCellRangeAddress(rownum + sheetStartRow, i + startCol, rownum + sheetStartRow, i + startCol); // start row, start col, last row, last col
                                    }
                                }
                                if (addressList.countRanges() > 0) {
                                    try {
                                        DataValidationHelper dvHelper = sheet.getDataValidationHelper();
                                        DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(formula);
                                        DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
                                        if (validation instanceof XSSFDataValidation) {
                                            validation.setSuppressDropDownArrow(true);
                                            validation.setShowErrorBox(true);
                                        } else {
                                            validation.setSuppressDropDownArrow(false);
                                        }
                                        sheet.addValidationData(validation);
                                    } catch (Exception ex) {
                                        if (logWrite) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // user definition title of horizontal merge process
            if (s.getTitleRows() > 0 && s.getUserMergeList() != null && s.getUserMergeList().size() > 0) {
                int r1 = 0;
                int c1 = 0;
                int r2 = 0;
                int c2 = 0;
                for (int x = 0; x < s.getUserMergeList().size(); x++) {
                    if (((String) s.getUserMergeList().get(x)).indexOf(",") > -1) {
                        String[] t = ((String) s.getUserMergeList().get(x)).split("\\" + ",");
                        if (t.length > 3) {
                            r1 = Integer.parseInt(t[0]) + sheetStartRow;
                            c1 = Integer.parseInt(t[1]);
                            r2 = r1 - 1 + Integer.parseInt(t[2]);
                            c2 = c1 - 1 + Integer.parseInt(t[3]);
                            addMerge(sheet, r1, r2, c1, c2);
                        }
                    }
                }
            }

            // apply topRows or bottomRows merge
            if (s.getTopRows() > 0) {
                for (int i = s.getTitleRows() + s.getStartRow() + sheetStartRow; i < (s.getTopRows() + s.getTitleRows() + s.getStartRow() + sheetStartRow); i++) {
                    addMerge(sheet, i, i, 0 + startCol, (s.getColumnCount() - 1) + startCol);
                }
            }
            if (s.getBottomRows() > 0) {
                for (int i = bottomStartRow; i < (s.getBottomRows() + bottomStartRow); i++) {
                    addMerge(sheet, i, i, 0 + startCol, (s.getColumnCount() - 1) + startCol);
                }
            }

            // user definition cell of merge process
            if (s.getMergeList() != null) {
                int r1 = 0;
                int c1 = 0;
                int r2 = 0;
                int c2 = 0;
                for (int x = 0; x < s.getMergeList().size(); x++) {
                    if (((String) s.getMergeList().get(x)).indexOf(",") > -1) {
                        String[] t = ((String) s.getMergeList().get(x)).split("\\" + ",");
                        if (t.length > 3) {
                            r1 = Integer.parseInt(t[0]);
                            c1 = Integer.parseInt(t[1]);
                            r2 = Integer.parseInt(t[2]);
                            c2 = Integer.parseInt(t[3]);
                            if (!s.isDownHeader()) {
                                r1 = r1 - s.getHeaderRows();
                                r2 = r2 - s.getHeaderRows();
                            }
                            r1 = r1 + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow;
                            r2 = r2 + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow;
                            if (r1 <= rowLimit && r2 <= rowLimit) {
                                addMerge(sheet, r1, r2, c1 + startCol, c2 + startCol);
                            }
                        }
                    }
                }
            }

            // footer report merge
            if (footerMergeList != null) {
                int r1 = 0;
                int c1 = 0;
                int r2 = 0;
                int c2 = 0;

                for (int x = 0; x < footerMergeList.size(); x++) {
                    if (footerMergeList.get(x).indexOf(",") > -1) {
                        String[] t = footerMergeList.get(x).split("\\" + ",");
                        if (t.length > 3) {
                            r1 = Integer.parseInt(t[0]);
                            c1 = Integer.parseInt(t[1]);
                            r2 = Integer.parseInt(t[2]);
                            c2 = Integer.parseInt(t[3]);
                            r1 = r1 + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow;
                            r2 = r2 + s.getTitleRows() + s.getTopRows() + s.getStartRow() + sheetStartRow;

                            if (r1 <= rowLimit && r2 <= rowLimit) {
                                addMerge(sheet, r1, r2, c1 + startCol, c2 + startCol);
                            }
                        }
                    }
                }
            }
            processImage();

            CommonUtil.log("Sheet Finalize Index=" + sheetNum + ", SheetName=" + sheetName + ", total rows=" + sheet.getLastRowNum(), logWrite);

            sheetNum++;
        }

        // grouping process
        if (groupSet.size() > 0) {
            int lr = sheet.getLastRowNum();
            for (int i = 1; i < groupSet.size(); i++) {
                Map mp = groupSet.get(i);
                if (mp.get("ER") == null) {
                    mp.put("ER", lr);
                }
                // Set group row (startRow, endRow)
                sheet.groupRow((Integer) mp.get("SR"), (Integer) mp.get("ER"));
            }
            sheet.setRowSumsBelow(false); // top display
        }
    }

    /**
     * file 이 base 폴더 아래에 있는지 확인한다
     *
     * @param base
     * @param file
     * @return
     * @throws IOException
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith(basePath);
    }

    /**
     * merge cell
     *
     * @param sheet POI Sheet.
     * @param r1    selected row start
     * @param r2    selected row end
     * @param c1    selected column start
     * @param c2    selected column end
     */
    private void addMerge(Sheet sheet, int r1, int r2, int c1, int c2) {
        // duplicated range check.
        if (this.useDesignFile) {
            for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                CellRangeAddress region = sheet.getMergedRegion(i);

                if (region.getFirstRow() <= r2 && region.getLastRow() >= r1 && region.getFirstColumn() <= c2 && region.getLastColumn() >= c1) {
                    CommonUtil.log(" Design File Merge range (" + region.getFirstRow() + "," + region.getFirstColumn() + "," + region.getLastRow() + "," + region.getLastColumn()
                            + ") has duplicated sheet range (" + r1 + "," + c1 + "," + r2 + "," + c2 + ")", logWrite);
                    return;
                }
            }
        }

        CellRangeAddress cellRangeAddr = new CellRangeAddress(r1, r2, c1, c2);
        try {
            sheet.addMergedRegion(cellRangeAddr);
        } catch (Exception ex) {
            if (logWrite) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cell write
     *
     * @param row
     * @param colIdx
     * @param cellText
     * @return
     */
    private Cell writeCell(Row row, int colIdx, String cellText) {
        Cell cell = null;
        cell = row.getCell(colIdx);
        if (cell == null) {
            cell = row.createCell(colIdx);
        }
        if (cellText != null && !"".equals(cellText)) {
            cell.setCellValue(cellText);
        } else {
            cell.setCellValue("");
        }
        return cell;
    }

    /**
     * Cell write
     *
     * @param row
     * @param colIdx
     * @param cellText
     * @param c
     *            cell type
     * @param recordFormat
     *            data format
     * @param cellStyle
     * @return
     */
    private Cell writeCell(Row row, int colIdx, String cellText, CELL_TYPE c, String recordFormat, CellStyle cellStyle) {
        return writeCell(row, colIdx, cellText, c, recordFormat, cellStyle, null);
    }

    /**
     * Cell write
     *
     * @param row
     * @param colIdx
     * @param cellText
     * @param c
     *            cell type
     * @param recordFormat
     *            data format
     * @param cellStyle
     * @param formula
     * @return
     */
    private Cell writeCell(Row row, int colIdx, String cellText, CELL_TYPE c, String recordFormat, CellStyle cellStyle, String formula) {
        Cell cell = row.getCell(colIdx);
        if (cell == null) {
            cell = row.createCell(colIdx);
        }

        if (formula != null && !"".equals(formula)) {
            try {
                cell.setCellType(Cell.CELL_TYPE_FORMULA);
                cell.setCellFormula(formula);
                try {
                    if (CommonUtil.isNumeric(cellText) == false) {
                        cell.setCellValue(cellText);
                    } else {
                        cell.setCellValue(Double.parseDouble(cellText));
                    }
                } catch (Exception ex) {
                    if (logWrite) ex.printStackTrace();
                }
            } catch (Exception ex) {
                if (logWrite) ex.printStackTrace();
                cell.setCellValue(cellText);
            }
        } else {
            if (cellText != null && !"".equals(cellText)) {

                String d = "";

                if (c == CELL_TYPE.FLOAT || c == CELL_TYPE.INT) { // number type process
                    if (CommonUtil.isNumeric(cellText) == false) {
                        cell.setCellValue(cellText);
                    } else if (c == CELL_TYPE.INT) {
                        if (cellText.indexOf(".") > -1) {
                            try {
                                cell.setCellValue(Double.parseDouble(cellText));
                            } catch (Exception e) {
                                if (logWrite) e.printStackTrace();
                                cell.setCellValue(cellText);
                            }
                        } else {
                            try {
                                cell.setCellValue(Long.parseLong(cellText));
                            } catch (Exception e) {
                                if (logWrite) e.printStackTrace();
                                cell.setCellValue(cellText);
                            }
                        }
                    } else {
                        try {
                            cell.setCellValue(Double.parseDouble(cellText));
                        } catch (Exception e) {
                            if (logWrite) e.printStackTrace();
                            cell.setCellValue(cellText);
                        }
                    }
                } else if (c == CELL_TYPE.DATE) { // date type process
                    SimpleDateFormat sf = new SimpleDateFormat(recordFormat);
                    try {
                        // 구분자 없이 들어온 날짜는 구분자를 뺀 format 으로 읽어 다시 변환한다
                        if (cellText != null
                                && cellText.trim().length() != recordFormat.length()
                                && cellText.indexOf("/") < 0
                                && cellText.indexOf("-") < 0
                                && cellText.indexOf(":") < 0
                                && cellText.indexOf(".") < 0) {
                            String tf = recordFormat.replace(" ", "").replace("/", "").replace("-", "").replace(".", "").replace(":", "").replace("\"", "");
                            if (cellText.trim().length() == tf.length()) {
                                SimpleDateFormat xf = new SimpleDateFormat(tf);
                                cellText = sf.format(xf.parse(cellText));
                            }
                        }
                        cell.setCellValue(sf.parse(cellText));
                    } catch (ParseException e) {
                        if (logWrite) e.printStackTrace();
                        cell.setCellValue(cellText);
                    }
                } else if (c == CELL_TYPE.CHECK) { // check type process
                    if ("1".equals(cellText) || "0".equals(cellText)) {
                        cell.setCellValue(Integer.parseInt(cellText));
                    } else {
                        cell.setCellValue(cellText);
                    }
                } else { // others type process
                    if (c == CELL_TYPE.TEXT) {
                        d = "Text";
                        cellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(d));
                    }
                    cell.setCellValue(cellText);
                }
            } else {
                cell.setCellValue("");
            }
        }

        if (useDesignFile == false) {
            cell.setCellStyle(cellStyle); // default apply after each set.
        }
        return cell;
    }

    /**
     * workbook output
     *
     * @throws Exception
     */
    public void finish() throws Exception {
        this.finished = true;
        if (os != null) {
            try {
                wb.write(os);
            } finally {
                if (ownsOs) {
                    os.close();
                }
            }
        }
        if (wb != null) {
            try {
                if (wb instanceof Closeable) {
                    ((Closeable) wb).close();
                }
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
            }
            if (wb instanceof SXSSFWorkbook) {
                try {
                    ((SXSSFWorkbook) wb).dispose();
                    deleteSXSSFTempFiles((SXSSFWorkbook) wb);
                } catch (Exception ex) {
                    if (logWrite) {
                        ex.printStackTrace();
                    }
                }
            }
            wb = null;
        }
    }

    /**
     * 리소스 정리
     */
    public void close() {
        this.parent = null;
        if (ownsOs && os != null) {
            try {
                os.close();
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
            }
        }
        if (this.sheetMap != null) {
            this.sheetMap.clear();
            this.sheetMap = null;
        }
        if (wb != null) {
            if (wb instanceof SXSSFWorkbook) {
                try {
                    deleteSXSSFTempFiles((SXSSFWorkbook) wb);
                } catch (Exception ex) {
                    if (logWrite) {
                        ex.printStackTrace();
                    }
                }
            }

            try {
                if (wb instanceof Closeable) {
                    ((Closeable) wb).close();
                }
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
            }
            wb = null;
        }
        if (sheets != null) {
            for (IBSheetData s : sheets) {
                s.close();
            }
        }
        sheets = null;
    }

    /**
     * Font 생성
     *
     * @param fontName
     * @param fontSize
     * @param isBold
     * @param fontColor
     * @return
     */
    private Font getFont(String fontName, int fontSize, boolean isBold, short fontColor) {
        return getFont(fontName, fontSize, isBold, fontColor, false);
    }

    /**
     * Font 생성
     *
     * @param fontName
     * @param fontSize
     * @param isBold
     * @param fontColor
     * @param isUnder
     * @return
     */
    private Font getFont(String fontName, int fontSize, boolean isBold, short fontColor, boolean isUnder) {
        String key = null;
        key = fontName + "_" + fontSize + "_" + isBold + "_" + fontColor + "_" + isUnder;
        if (this.fontMap == null) {
            this.fontMap = new HashMap<String, Font>();
        }
        if (fontMap.containsKey(key)) {
            return fontMap.get(key);
        }
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) fontSize);
        if (isBold) {
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        } else {
            font.setBoldweight(Font.BOLDWEIGHT_NORMAL);
        }
        if (isUnder) {
            font.setUnderline(Font.U_SINGLE);
        } else {
            font.setUnderline(Font.U_NONE);
        }
        font.setFontName(fontName);
        font.setColor(fontColor);
        fontMap.put(key, font); // apply cache
        return font;
    }

    private Font getXssfFont(String fontName, int fontSize, boolean isBold, XSSFColor color) {
        return getXssfFont(fontName, fontSize, isBold, color, false);
    }

    private Font getXssfFont(String fontName, int fontSize, boolean isBold, XSSFColor color, boolean isUnder) {
        if (wb instanceof HSSFWorkbook) {
            return getFont(fontName, fontSize, isBold, color.getIndexed());
        }
        String key = null;

        key = fontName + "_" + fontSize + "_" + isBold + "_" + color.getARGBHex() + "_" + isUnder;
        if (this.fontMap == null) {
            this.fontMap = new HashMap<String, Font>();
        }
        if (fontMap.containsKey(key)) {
            return fontMap.get(key);
        }

        XSSFFont font = (XSSFFont) wb.createFont();
        font.setFontHeightInPoints((short) fontSize);

        if (isBold) {
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        } else {
            font.setBoldweight(Font.BOLDWEIGHT_NORMAL);
        }
        if (isUnder) {
            font.setUnderline(Font.U_SINGLE);
        } else {
            font.setUnderline(Font.U_NONE);
        }
        font.setFontName(fontName);
        font.setColor(color);

        // apply cache
        fontMap.put(key, font);
        return font;
    }

    private Short getFormat(String format) {
        String key = format;
        if (key != null && !"".equals(key)) {
            if (this.formatMap == null) {
                this.formatMap = new HashMap<String, Short>();
            }
            if (formatMap.containsKey(key)) {
                return formatMap.get(key);
            }
            Short x = wb.getCreationHelper().createDataFormat().getFormat(format);
            formatMap.put(key, x);
            return x;
        }
        return -1;
    }

    /**
     * Header CellStyle 생성
     *
     * @param s
     * @param bg
     *            background color
     * @return
     */
    private CellStyle getHeaderCellStyle(IBSheetData s, String bg) {
        return getCellStyle(s, "center", "", true, bg);
    }

    private CellStyle getCellStyle(IBSheetData s, String align, String bg) {
        return getCellStyle(s, align, "", false, bg);
    }

    /**
     * CellStyle 생성
     *
     * @param s
     * @param align
     * @param format
     *            data format string
     * @param isHeader
     * @param bg
     *            background color
     * @return
     */
    private CellStyle getCellStyle(IBSheetData s, String align, String format, boolean isHeader, String bg) {
        String key = null;

        // cache check
        key = align + "_" + (isHeader ? "Header_" + bg + "_" + s.getHeaderBackColor() + "_" + s.getHeaderFontColor() : format) + "_" + s.getSheetDesign();
        if (this.styleMap == null) {
            this.styleMap = new HashMap<String, CellStyle>();
        }
        if (styleMap.containsKey(key)) {
            return styleMap.get(key);
        }

        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        if ("center".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        } else if ("right".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
        } else if ("justify".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
        } else {
            cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        }
        if (s.getSheetDesign() == 0 || s.getSheetDesign() == 1) { // Header Border
            cellStyle.setBorderRight(CellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
            cellStyle.setBorderTop(CellStyle.BORDER_THIN);
            cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        } else {
            cellStyle.setBorderRight(CellStyle.BORDER_NONE);
            cellStyle.setBorderLeft(CellStyle.BORDER_NONE);
            cellStyle.setBorderTop(CellStyle.BORDER_NONE);
            cellStyle.setBorderBottom(CellStyle.BORDER_NONE);
        }

        short bgColor = HSSFColor.WHITE.index;
        short fontColor = HSSFColor.BLACK.index;

        if (isHeader) {
            if (s.getHeaderBackColor() != null && !"".equals(s.getHeaderBackColor())) {
                if ("FFFFFF".equals(s.getHeaderBackColor().toUpperCase())) {
                    // none color
                    cellStyle.setFillPattern(CellStyle.NO_FILL);
                } else {
                    if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                        try {
                            ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor(CommonUtil.hex2Rgb(s.getHeaderBackColor())));
                        } catch (Exception ex) {
                            if (logWrite) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        cellStyle.setFillForegroundColor(getColorIndex(s.getHeaderBackColor()));
                    }
                    cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                }
            } else {
                if (bg != null && !"".equals(bg)) {
                    if ("FFFFFF".equals(bg.toUpperCase())) {
                        // none color
                        cellStyle.setFillPattern(CellStyle.NO_FILL);
                    } else {
                        if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                            try {
                                ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor(CommonUtil.hex2Rgb(bg)));
                            } catch (Exception ex) {
                                if (logWrite) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            cellStyle.setFillForegroundColor(getColorIndex(bg));
                        }
                        cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                    }
                } else if (bgColor == HSSFColor.WHITE.index) {
                    // none color
                    cellStyle.setFillPattern(CellStyle.NO_FILL);
                } else {
                    cellStyle.setFillForegroundColor(bgColor);
                }
            }
            boolean pass = false;
            if (s.getHeaderFontColor() != null && !"".equals(s.getHeaderFontColor())) {
                if ("000000".equals(s.getHeaderFontColor())) {
                    fontColor = HSSFColor.BLACK.index;
                } else {
                    if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                        try {
                            XSSFColor x = new XSSFColor(CommonUtil.hex2Rgb(s.getHeaderFontColor()));
                            if (x.getIndexed() > 0) {
                                fontColor = x.getIndexed();
                            } else {
                                cellStyle.setFont(getXssfFont(s.getHeaderFontName(), s.getHeaderFontSize(), s.isHeaderFontBold(), x));
                                pass = true; // font type for xlsx support.
                            }
                        } catch (Exception ex) {
                            if (logWrite) {
                                ex.printStackTrace();
                            }
                            fontColor = HSSFColor.BLACK.index;
                        }
                    } else {
                        fontColor = getColorIndex(s.getHeaderFontColor());
                    }
                }
            } else {
                fontColor = HSSFColor.BLACK.index;
            }
            if (!pass) {
                cellStyle.setFont(getFont(s.getHeaderFontName(), s.getHeaderFontSize(), s.isHeaderFontBold(), fontColor));
            }
        } else {
            bgColor = HSSFColor.WHITE.index;
            fontColor = HSSFColor.BLACK.index;

            if (bgColor == HSSFColor.WHITE.index) {
                // none color
                cellStyle.setFillPattern(CellStyle.NO_FILL);
            } else {
                cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                cellStyle.setFillForegroundColor(bgColor);
            }
            cellStyle.setFont(getFont(s.getDefaultFontName(), s.getDefaultFontSize(), s.isDefaultFontBold(), fontColor));
        }
        if (format != null && !"".equals(format)) {
            cellStyle.setDataFormat(getFormat(format));
        }
        cellStyle.setWrapText(s.isWordWrap());

        // cache apply
        styleMap.put(key, cellStyle);
        return cellStyle;
    }

    /**
     * CellStyle 생성
     *
     * @param s
     * @param saveName
     * @param bgColor
     * @param footerCellAlign
     * @param cellTextString
     * @param footerCellType
     * @param cellFormat
     * @return
     */
    private CellStyle getCellStyleData(IBSheetData s, String saveName, String bgColor, String footerCellAlign, String cellTextString, String footerCellType, String cellFormat) {
        return getCellStyleData(s, saveName, bgColor, footerCellAlign, cellFormat, cellTextString, footerCellType, null);
    }

    /**
     * CellStyle 생성
     *
     * @param s
     * @param saveName
     * @param bgColor
     * @param footerCellAlign
     * @param cellFormat
     * @param cellTextString
     * @param footerCellType
     * @param numberFormat
     * @return
     */
    private CellStyle getCellStyleData(IBSheetData s, String saveName, String bgColor, String footerCellAlign, String cellFormat, String cellTextString, String footerCellType, String numberFormat) {
        String key = null;
        if (numberFormat != null) {
            key = s.getSheetNo() + "_" + saveName + "_" + numberFormat;
        } else {
            key = s.getSheetNo() + "_" + saveName;
        }
        if (bgColor != null && !"".equals(bgColor)) {
            key += "_" + bgColor;
        }
        if (cellTextString.split("\u0006", -1).length == 7) {
            key += "_" + footerCellAlign;
            key += "_" + cellFormat;
        }

        if (this.styleMap == null) {
            this.styleMap = new HashMap<String, CellStyle>();
        }
        if (styleMap.containsKey(key)) {
            return styleMap.get(key);
        }

        CellStyle cellStyle = wb.createCellStyle();
        String valign = s.getColVAlign(saveName);
        if ("top".equalsIgnoreCase(valign)) {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        } else if ("bottom".equalsIgnoreCase(valign)) {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        } else {
            cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        }

        String align = s.getColAlign(saveName);
        if ("center".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        } else if ("right".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
        } else if ("justify".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
        } else {
            cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        }

        if (s.getSheetDesign() == 2 || s.getSheetDesign() == 3) { // Body Border
            cellStyle.setBorderRight(CellStyle.BORDER_NONE);
            cellStyle.setBorderLeft(CellStyle.BORDER_NONE);
            cellStyle.setBorderTop(CellStyle.BORDER_NONE);
            cellStyle.setBorderBottom(CellStyle.BORDER_NONE);
        } else {
            cellStyle.setBorderRight(CellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
            cellStyle.setBorderTop(CellStyle.BORDER_THIN);
            cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        }

        cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        if (bgColor != null && !"".equals(bgColor)) {
            if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                try {
                    ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor(CommonUtil.hex2Rgb(bgColor)));
                } catch (Exception ex) {
                    if (logWrite) {
                        ex.printStackTrace();
                    }
                }
            } else {
                cellStyle.setFillForegroundColor(getColorIndex(bgColor));
            }
        } else {
            cellStyle.setFillPattern(CellStyle.NO_FILL);
        }
        cellStyle.setFont(getFont(s.getDefaultFontName(), s.getDefaultFontSize(), s.isDefaultFontBold(), HSSFColor.BLACK.index));

        String format = s.getRecordFormat(saveName);
        if ("general".equals(numberFormat)) {
            format = "";
        }
        if (format != null && !"".equals(format)) {
            CELL_TYPE ct = s.getType(saveName);
            if (ct == CELL_TYPE.DATE) {
                if (format.indexOf("\\") < 0 && format.indexOf("-") <= -1) {
                    if (format.indexOf("/") > -1) {
                        format = format.replace("/", "\\/");
                    } else if (format.indexOf(".") > -1) {
                        format = format.replace(".", "\\.");
                    } else if (format.indexOf(":") > -1) {
                        format = format.replace(":", "\\:");
                    } else {
                        format = "yyyy\\-MM\\-dd";
                    }
                }
            } else {
                if ("int".equals(numberFormat) && format.indexOf(".") > -1) {
                    format = CommonUtil.numberFormatReplace(format, true);
                } else {
                    format = CommonUtil.numberFormatReplace(format);
                }
                if (s.isNumberExMode() && (format.endsWith("0") || format.endsWith("#"))) {
                    if (format.indexOf(".") > -1 && format.endsWith("#")) { // #.### => #.000
                        String[] arr = format.split("[.]", -1);
                        if (arr.length > 1) {
                            format = arr[0] + "." + arr[1].replaceAll("#", "0");
                        }
                    }
                    format += "_" + " ";
                }
            }
            if (!"Text".equals(s.getRecordType(saveName)) || s.getType(saveName) != CELL_TYPE.GENERAL) {
                cellStyle.setDataFormat(getFormat(format));
            }
        }
        cellStyle.setWrapText(s.isWordWrap());
        if (cellTextString.split("\u0006", -1).length == 7) {
            CellStyle footerAlignStyle = wb.createCellStyle();
            footerAlignStyle.cloneStyleFrom(cellStyle);
            footerAlignStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            if ("center".equalsIgnoreCase(footerCellAlign)) {
                footerAlignStyle.setAlignment(CellStyle.ALIGN_CENTER);
            } else if ("right".equalsIgnoreCase(footerCellAlign)) {
                footerAlignStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            } else if ("left".equalsIgnoreCase(footerCellAlign)) {
                footerAlignStyle.setAlignment(CellStyle.ALIGN_LEFT);
            } else if ("Int".equalsIgnoreCase(footerCellType) || "Float".equalsIgnoreCase(footerCellType)) {
                footerAlignStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            } else {
                footerAlignStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
            }

            if (s.getNumberFormatMode() == 1) {
                if ("int".equals(numberFormat) && cellFormat.indexOf(".") > -1) {
                    cellFormat = CommonUtil.numberFormatReplace(cellFormat, true);
                } else {
                    cellFormat = CommonUtil.numberFormatReplace(cellFormat);
                }
            } else if (s.getNumberFormatMode() == 2) {
                cellFormat = "";
            }
            if (s.isNumberExMode() && (cellFormat.endsWith("0") || cellFormat.endsWith("#"))) {
                if (cellFormat.indexOf(".") > -1 && cellFormat.endsWith("#")) {
                    String[] arr = cellFormat.split("[.]", -1);
                    if (arr.length > 1) {
                        cellFormat = arr[0] + "." + arr[1].replaceAll("#", "0");
                    }
                }
                cellFormat += "_" + " ";
            }
            if (cellFormat != null && !"".equals(cellFormat)) {
                footerAlignStyle.setDataFormat(getFormat(cellFormat));
            }
            styleMap.put(key, footerAlignStyle);
            return footerAlignStyle;
        }

        styleMap.put(key, cellStyle);
        return cellStyle;
    }

    /**
     * 이미지 pool 을 만들도록 한다.
     *
     * @param path
     * @return
     */
    private ImageHelper getImg(String path) {
        if (this.imageMap == null) {
            this.imageMap = new HashMap<String, ImageHelper>();
        }
        if (imageMap.containsKey(path)) {
            return imageMap.get(path);
        }

        String url;
        if (webServerDomain != null && !"".equals(webServerDomain)) {
            url = webServerDomain + path;
        } else {
            url = CommonUtil.getDomain() + path;
        }
        try {
            ImageHelper ih = new ImageHelper(url);
            imageMap.put(path, ih); // cache apply
            return ih;
        } catch (Exception ex) {
            if (logWrite) {
                ex.printStackTrace();
            }
            imageMap.put(path, null);
            return null;
        }
    }

    private int getImgIdx(String path) {
        if (this.pictureMap == null) {
            this.pictureMap = new HashMap<String, Integer>();
        }
        if (pictureMap.containsKey(path)) {
            return pictureMap.get(path);
        }

        ImageHelper ih = getImg(path);

        if (ih == null || ih.getWidth() <= 0 || ih.getHeight() <= 0) {
            pictureMap.put(path, -1);
            return -1;
        }

        int idx = 0;
        int typ = 0; // setup information about image
        if ("png".equalsIgnoreCase(ih.getSuffix())) {
            typ = Workbook.PICTURE_TYPE_PNG;
        } else if ("jpg".equalsIgnoreCase(ih.getSuffix()) || "jpeg".equalsIgnoreCase(ih.getSuffix())) {
            typ = Workbook.PICTURE_TYPE_JPEG;
        } else {
            typ = Workbook.PICTURE_TYPE_JPEG; // default
        }
        idx = wb.addPicture(ih.getBytes(), typ);
        pictureMap.put(path, idx);
        pictureMap.put(path + "_width", ih.getWidth());
        pictureMap.put(path + "_height", ih.getHeight());
        pictureMap.put(path + "_type", typ);

        return idx;
    }

    private int getImgWidth(String path) {
        if (this.pictureMap != null && pictureMap.containsKey(path + "_width")) {
            return pictureMap.get(path + "_width");
        }
        return -1;
    }

    private int getImgHeight(String path) {
        if (this.pictureMap != null && pictureMap.containsKey(path + "_height")) {
            return pictureMap.get(path + "_height");
        }
        return -1;
    }

    private String getImgType(String path) {
        if (this.pictureMap != null && pictureMap.containsKey(path + "_type")) {
            if (pictureMap.get(path + "_type") == Workbook.PICTURE_TYPE_PNG) {
                return "png";
            } else {
                return "jpg";
            }
        }
        return null;
    }

    // 추가 대기 중인 이미지 목록
    private Set<Map<String, String>> imageProcessQueue = null;

    /**
     * 이미지 삽입 요청을 대기열에 등록한다
     *
     * @param sheet
     * @param path
     * @param r1
     * @param c1
     * @param r2
     * @param c2
     */
    private void addImage(Sheet sheet, String path, int r1, int c1, int r2, int c2) {
        if (imageProcessQueue == null) {
            imageProcessQueue = new HashSet<Map<String, String>>();
        }
        Map<String, String> imageProcessMap = new HashMap<String, String>();
        imageProcessMap.put("path", path);
        imageProcessMap.put("r1", String.valueOf(r1));
        imageProcessMap.put("c1", String.valueOf(c1));
        imageProcessMap.put("r2", String.valueOf(r2));
        imageProcessMap.put("c2", String.valueOf(c2));
        imageProcessQueue.add(imageProcessMap);
    }

    /**
     * 대기 중인 이미지 중 영역의 row 가 생성된 것을 sheet 에 추가한다
     */
    private void processImage() {
        if (imageProcessQueue != null && imageProcessQueue.size() > 0) {
            String path;
            int r1, c1, r2, c2;
            boolean process = true;
            for (Map<String, String> imageProcessMap : imageProcessQueue) {
                path = imageProcessMap.get("path");
                r1 = Integer.parseInt(imageProcessMap.get("r1"));
                c1 = Integer.parseInt(imageProcessMap.get("c1"));
                r2 = Integer.parseInt(imageProcessMap.get("r2"));
                c2 = Integer.parseInt(imageProcessMap.get("c2"));

                if (imageProcessMap.containsKey("process")) {
                    continue;
                }
                if (r2 <= 0 || (lastSheet != null && lastSheet.getRow(r2 - 1) != null)) { // ok
                    try {
                        appendImage(lastSheet, path, r1, c1, r2, c2);
                        imageProcessMap.put("process", "ok");
                    } catch (Exception ex) {
                        if (logWrite) {
                            ex.printStackTrace();
                        }
                        process = false;
                    }
                } else {
                    process = false;
                    break;
                }
            }
            if (process) {
                imageProcessQueue = null;
            }
        }
    }

    private void appendImage(Sheet sheet, String path, int r1, int c1, int r2, int c2) {
        int pictureIdx = getImgIdx(path);

        if (pictureIdx > -1) {
            CreationHelper helper = wb.getCreationHelper();
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            drawing.createPicture(anchor, pictureIdx);

            // xlsx 는 EMU, xls 는 twip 단위 환산값
            int pixel = 0;
            if ("xlsx".equals(fileType)) {
                pixel = Units.EMU_PER_PIXEL;
            } else {
                pixel = 15;
            }

            int imageProcessType = 0;
            imageProcessType = sheets.get(sheets.size() - 1).getImageProcessType();
            if (parent != null && parent.getImageProcessType() > -1) {
                imageProcessType = parent.getImageProcessType();
            }

            if (imageProcessType == 0) {
                anchor.setCol1(c1);
                anchor.setRow1(r1);
                anchor.setCol2(c2);
                anchor.setRow2(r2);
                anchor.setDx1(pixel);
                anchor.setDx2(0);
                anchor.setDy1(pixel);
                anchor.setDy2(0);
            } else {
                anchor.setCol1(c1);
                anchor.setRow1(r1);
                anchor.setCol2(c2 - 1);
                anchor.setRow2(r2 - 1);

                try {
                    int rowHeight = 0;
                    int colWidth = 0;

                    rowHeight = getRowHeight(sheet, r1, r2);
                    colWidth = getColWidth(sheet, c1, c2);

                    int imgWidth = getImgWidth(path);
                    int imgHeight = getImgHeight(path);
                    double scale = 1, scaleX, scaleY;
                    scaleX = ((double) colWidth) / (double) imgWidth;
                    scaleY = ((double) rowHeight) / (double) imgHeight;
                    scaleX = Math.floor(scaleX * 100) / 100;
                    scaleY = Math.floor(scaleY * 100) / 100;
                    scale = scaleY < scaleX ? scaleY : scaleX;
                    if (imageProcessType == 1 && scale > 1) {
                        // 축소만 허용
                        scale = 1;
                    } else if (imageProcessType == 3 && scale < 1) {
                        // 이미지 크기에 맞춰 cell 을 키운다
                        scale = 1;
                        if (scaleY < 1) { // row부터 키운다.
                            while (rowHeight < imgHeight) {
                                sheet.getRow(r1).setHeightInPoints((float) (sheet.getRow(r1).getHeightInPoints() + 1));
                                rowHeight = getRowHeight(sheet, r1, r2);
                            }
                        }

                        if (scaleX < 1) {
                            while (colWidth < imgWidth) {
                                sheet.setColumnWidth(c1, (int) (sheet.getColumnWidth(c1) + 1));
                                colWidth = getColWidth(sheet, c1, c2);
                            }
                        }
                    }

                    int dx1 = 0;
                    int dy1 = 0;
                    int dx2 = 0;
                    int dy2 = 0;
                    int imgScaleWidth = (int) (imgWidth * scale);
                    int imgScaleHeight = (int) (imgHeight * scale);

                    // 영역 가운데에 위치시킨다
                    dx1 = (colWidth - imgScaleWidth) / 2;
                    dy1 = (rowHeight - imgScaleHeight) / 2;
                    if (dx1 == 0) {
                        dx1 = 1;
                        dy1++;
                    }
                    if (dy1 == 0) {
                        dy1 = 1;
                        dx1++;
                    }
                    dx2 = dx1 + imgScaleWidth;
                    dy2 = dy1 + imgScaleHeight;

                    // row
                    if (r2 > r1 + 1) { // merge 가 되어 있고 row값이 1보다 크다면 시작점이 달라진다.
                        int i = r1, x;
                        while (i <= r2) {
                            if (dy1 <= getRowHeight(sheet, r1, i + 1)) {
                                break;
                            }
                            i++;
                        }
                        x = getRowHeight(sheet, r1, i);
                        x = dy1 - x;
                        if (dy1 > 0) {
                            dy1 = x;
                            dy2 = dy1 + imgScaleHeight;
                            if (r1 != i) {
                                r1 = i;
                                anchor.setRow1(r1);
                            }
                        }

                        i = r1;
                        int orgHeight = dy2;
                        int chkHeight;
                        while (i <= r2) {
                            chkHeight = getRowHeight(sheet, i, i + 1);
                            if (orgHeight <= chkHeight) {
                                break;
                            }
                            orgHeight -= chkHeight;
                            i++;
                        }
                        if (orgHeight > 0) {
                            r2 = i + 1;
                            dy2 = orgHeight;
                            anchor.setRow2(i);
                        }
                        rowHeight = getRowHeight(sheet, r1, r2);
                    }

                    // col
                    if (c2 > c1 + 1) { // merge 가 되어 있고 col값이 1보다 크다면 시작점이 달라진다.
                        int i = c1;
                        while (dx1 > getColWidth(sheet, c1, i + 1)) {
                            i++;
                        }
                        dx1 -= getColWidth(sheet, c1, i);
                        dx2 = dx1 + imgScaleWidth;

                        if (c1 != i) {
                            c1 = i;
                            anchor.setCol1(c1);
                        }

                        i = c1;
                        int orgWidth = dx2;

                        while (orgWidth > getColWidth(sheet, i, i + 1)) {
                            orgWidth -= getColWidth(sheet, i, i + 1);
                            i++;
                        }
                        c2 = i + 1;
                        dx2 = orgWidth;
                        anchor.setCol2(i);
                        colWidth = getColWidth(sheet, c1, c2);
                    }

                    if ("xlsx".equals(fileType)) {
                        anchor.setDx1(dx1 * pixel);
                        anchor.setDy1(dy1 * pixel);
                        anchor.setDx2(dx2 * pixel);
                        anchor.setDy2(dy2 * pixel);
                    } else {
                        // xls 의 offset 은 cell 폭 1024, 높이 256 기준의 비율이다
                        dx1 = (1023 * dx1) / colWidth;
                        dy1 = (255 * dy1) / rowHeight;
                        dx2 = (1023 * dx2) / colWidth;
                        dy2 = (255 * dy2) / rowHeight;

                        anchor.setDx1(dx1);
                        anchor.setDy1(dy1);
                        anchor.setDx2(dx2);
                        anchor.setDy2(dy2);
                    }
                } catch (Exception ex) {
                    if (logWrite) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {
        Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
        declaredField.setAccessible(true);
        Object get = declaredField.get(containingClass);
        return get;
    }

    /**
     * 사용이 완료된 SXSSFWorkbook 의 임시 파일 삭제
     *
     * @param workbook
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    private void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws NoSuchFieldException, IllegalAccessException {
        int numberOfSheets = workbook.getNumberOfSheets();
        for (int i = 0; i < numberOfSheets; i++) {
            SXSSFSheet sheetAt = workbook.getSheetAt(i);
            if (sheetAt instanceof SXSSFSheet) {
                SheetDataWriter sdw = (SheetDataWriter) getPrivateAttribute(sheetAt, "_writer");
                File f = (File) getPrivateAttribute(sdw, "_fd");
                try {
                    f.delete();
                } catch (Exception ex) {
                    if (logWrite) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * xls palette 에서 색상 index 를 찾고, 없으면 빈 index 에 등록한다
     *
     * @param hex
     * @return
     */
    private short getColorIndex(String hex) {
        short ret = HSSFColor.WHITE.index;
        if (wb instanceof HSSFWorkbook) {
            HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
            Color c = CommonUtil.hex2Rgb(hex);
            try {
                HSSFColor myColor = palette.findColor((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
                if (myColor != null) {
                    return myColor.getIndex();
                }
                palette.setColorAtIndex(lastColorIndex, (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
                return lastColorIndex--;
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
                palette.setColorAtIndex(lastColorIndex, (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
                return lastColorIndex--;
            }
        }
        return ret;
    }

    // palette 에 새 색상을 등록할 다음 index
    private short lastColorIndex = 55;

    public Workbook getWorkbook() {
        return wb;
    }

    /**
     * top / bottom 영역 CellStyle 생성
     *
     * @param s
     * @param rowIdx
     * @param isTop
     * @return
     */
    private CellStyle getTitleStyle(IBSheetData s, int rowIdx, boolean isTop) {
        short fontColor = HSSFColor.BLACK.index;
        short backColor = HSSFColor.WHITE.index;
        XSSFColor xssfColor = new XSSFColor(CommonUtil.hex2Rgb("000000"));
        int excelFontSize = s.getDefaultFontSize();
        String align;
        String fontSize;
        boolean fontBold;
        boolean fontUnder;
        String fontName;
        if (isTop) {
            align = s.getTopConfig(rowIdx, "topAlign");
            fontSize = s.getTopConfig(rowIdx, "topFontSize");
            fontBold = "1".equals(s.getTopConfig(rowIdx, "topFontBold"));
            fontUnder = "1".equals(s.getTopConfig(rowIdx, "topFontUnder"));
            fontName = s.getTopConfig(rowIdx, "topFontName");
            String topFc = s.getTopConfig(rowIdx, "topFontColor");
            String topBg = s.getTopConfig(rowIdx, "topBackColor");
            if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                if (!"".equals(topFc) && topFc != null) {
                    xssfColor = new XSSFColor(CommonUtil.hex2Rgb(topFc));
                }
            } else if (!"".equals(topFc) && topFc != null) {
                fontColor = getColorIndex(topFc);
            }
            if (!"".equals(topBg) && topBg != null) {
                backColor = getColorIndex(topBg);
            }
        } else {
            align = s.getBottomConfig(rowIdx, "bottomAlign");
            fontSize = s.getBottomConfig(rowIdx, "bottomFontSize");
            fontBold = "1".equals(s.getBottomConfig(rowIdx, "bottomFontBold"));
            fontUnder = "1".equals(s.getBottomConfig(rowIdx, "bottomFontUnder"));
            fontName = s.getBottomConfig(rowIdx, "bottomFontName");
            String bottomFc = s.getBottomConfig(rowIdx, "bottomFontColor");
            String bottomBg = s.getBottomConfig(rowIdx, "bottomBackColor");
            if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
                if (!"".equals(bottomFc) && bottomFc != null) {
                    xssfColor = new XSSFColor(CommonUtil.hex2Rgb(bottomFc));
                }
            } else if (!"".equals(bottomFc) && bottomFc != null) {
                fontColor = getColorIndex(bottomFc);
            }
            if (!"".equals(bottomBg) && bottomBg != null) {
                backColor = getColorIndex(bottomBg);
            }
        }
        if (!"".equals(fontSize) && fontSize != null) {
            try {
                int d = Integer.parseInt(fontSize);
                if (d > 0) {
                    excelFontSize = d;
                } else {
                    excelFontSize = s.getDefaultFontSize();
                }
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
                excelFontSize = s.getDefaultFontSize();
            }
        }
        if ("".equals(fontName) || fontName == null) {
            fontName = s.getDefaultFontName();
        }

        String key = null;
        key = align + "_" + excelFontSize + "_" + fontBold + "_" + fontUnder + "_" + fontName + "_" + fontColor + "_" + xssfColor + "_" + backColor;
        if (this.styleMap == null) {
            this.styleMap = new HashMap<String, CellStyle>();
        }
        if (styleMap.containsKey(key)) {
            return styleMap.get(key);
        }

        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        if ("left".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        } else if ("right".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
        } else if ("justify".equalsIgnoreCase(align)) {
            cellStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
        } else {
            cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        }
        if (s.getSheetDesign() == 0 || s.getSheetDesign() == 1) {
            cellStyle.setBorderRight(CellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
            cellStyle.setBorderTop(CellStyle.BORDER_THIN);
            cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        } else {
            cellStyle.setBorderRight(CellStyle.BORDER_NONE);
            cellStyle.setBorderLeft(CellStyle.BORDER_NONE);
            cellStyle.setBorderTop(CellStyle.BORDER_NONE);
            cellStyle.setBorderBottom(CellStyle.BORDER_NONE);
        }
        cellStyle.setRightBorderColor(IndexedColors.PINK.getIndex());
        if ((wb instanceof SXSSFWorkbook) || (wb instanceof XSSFWorkbook)) {
            if (isTop) {
                String topBg = s.getTopConfig(rowIdx, "topBackColor");
                if (!"".equals(topBg) && topBg != null) {
                    ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor(CommonUtil.hex2Rgb(topBg)));
                    cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                }
            } else {
                String bottomBg = s.getBottomConfig(rowIdx, "bottomBackColor");
                if (!"".equals(bottomBg) && bottomBg != null) {
                    ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor(CommonUtil.hex2Rgb(bottomBg)));
                    cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                }
            }
            cellStyle.setFont(getXssfFont(fontName, excelFontSize, fontBold, xssfColor, fontUnder));
        } else {
            if (backColor == HSSFColor.WHITE.index) {
                cellStyle.setFillPattern(CellStyle.NO_FILL);
            } else {
                cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                cellStyle.setFillForegroundColor(backColor);
            }
            cellStyle.setFont(getFont(fontName, excelFontSize, fontBold, fontColor, fontUnder));
        }
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setWrapText(s.isWordWrap());

        // cache apply
        styleMap.put(key, cellStyle);
        return cellStyle;
    }

    public void addChart(Map<String, String> extendParamMap) throws Exception {
        try {
            String svg = extendParamMap.get("Svg");
            String chartPos = extendParamMap.get("ChartPos");
            addChart(svg, chartPos, extendParamMap);
        } catch (Exception e) {
            if (logWrite) {
                e.printStackTrace();
            }
        }
    }

    public void addChart(String svg, Map<String, String> extendParamMap) throws Exception {
        try {
            String chartPos = extendParamMap.get("ChartPos");
            addChart(svg, chartPos, extendParamMap);
        } catch (Exception e) {
            if (logWrite) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "|" 로 구분된 svg 차트들을 이미지로 변환해 각각 별도 sheet 로 추가한다
     *
     * @param svg
     * @param chartPos 1 이면 차트 sheet 를 앞쪽에 배치한다
     * @param extendParamMap
     * @throws Exception
     */
    public void addChart(String svg, String chartPos, Map<String, String> extendParamMap) throws Exception {
        try {
            String imageWidth = extendParamMap.get("ImageWidth");
            String chartName = extendParamMap.get("ChartName");
            int width = 800;
            int chartN = 0;
            String name = "Chart";
            if (svg != null && !"".equals(svg)) {
                svg = URLDecoder.decode(svg, "UTF-8").replace("undefined", "100");
                if (chartPos != null && !"".equals(chartPos)) {
                    chartN = Integer.parseInt(chartPos);
                }
                String[] arSVG = svg.split("\\|");
                int chartLen = arSVG.length;
                String[] arrChartName = new String[chartLen];
                if (chartName != null && !"".equals(chartName)) {
                    arrChartName = chartName.split("\\|");
                }
                String[] arrImageWidth = new String[chartLen];
                if (imageWidth != null && !"".equals(imageWidth)) {
                    arrImageWidth = imageWidth.split("\\|");
                }
                for (int i = 0; i < chartLen; i++) {
                    try {
                        if (arrImageWidth.length > i) {
                            if (arrImageWidth[i] != null && !"".equals(arrImageWidth[i])) {
                                width = Integer.parseInt(arrImageWidth[i]);
                                if (width < 400 || width > 8000) {
                                    width = 800;
                                }
                            }
                        } else {
                            width = 800;
                        }
                        if (arrChartName.length > i) {
                            name = arrChartName[i];
                        } else {
                            name = "Chart";
                        }
                    } catch (Exception e) {
                        if (logWrite) {
                            e.printStackTrace();
                        }
                    }
                    name = getChartName(name);
                    svg2Image(wb, arSVG[i], name, chartN, width, i);
                }
            }
        } catch (Exception e) {
            if (logWrite) {
                e.printStackTrace();
            }
        }
    }

    private void svg2Image(Workbook workbook, String svg, String chartName, int chartPos, int width, int chartIndex) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SVGHelper r = new SVGHelper(new StringReader(svg));
        r.setBackgroundColor(Color.white);
        r.setImageWidth(width);
        BufferedImage img = null;
        byte[] bytes = null;
        try {
            img = r.createBufferedImage();
            ImageIO.write(img, "png", bos);
            bos.flush();
            bytes = bos.toByteArray();
        } catch (Exception e) {
            if (logWrite) {
                e.printStackTrace();
            }
        } finally {
            try {
                bos.close();
            } catch (Exception ex) {
                if (logWrite) {
                    ex.printStackTrace();
                }
            }
        }
        Sheet sheet = null;
        sheet = workbook.createSheet(chartName);
        if (chartPos == 1) {
            workbook.setSheetOrder(chartName, chartIndex++);
            workbook.setSelectedTab(0);
        }
        int picIndex = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
        if (workbook instanceof HSSFWorkbook) {
            ClientAnchor anchor = new HSSFClientAnchor();
            Drawing drawing = sheet.createDrawingPatriarch();
            anchor.setCol1(1);
            anchor.setRow1(1);
            Picture picture = drawing.createPicture(anchor, picIndex);
            picture.resize();
        } else {
            ClientAnchor anchor = new XSSFClientAnchor();
            // streaming sheets hand out an SXSSFDrawing; the picture goes on the XSSFSheet behind it
            Drawing drawing = workbook instanceof SXSSFWorkbook ? ((SXSSFWorkbook) workbook).getXSSFWorkbook().getSheet(chartName).createDrawingPatriarch() : sheet.createDrawingPatriarch();
            int cx = 0;
            int cy = 0;
            // pixel -> EMU
            cx = img.getWidth() * Units.EMU_PER_PIXEL;
            cy = img.getHeight() * Units.EMU_PER_PIXEL;
            anchor.setCol1(1);
            anchor.setRow1(1);
            anchor.setDx1(0);
            anchor.setDy1(0);
            // createOneCellAnchor 에서 가로/세로를 바꾸어 읽으므로 바꾸어 넣는다
            anchor.setDx2(cy);
            anchor.setDy2(cx);
            createPicture((XSSFClientAnchor) anchor, picIndex, drawing);
        }
    }

    /**
     * sheet 이름, 이전 차트 이름과 겹치지 않는 차트 이름을 만든다
     *
     * @param name
     * @return
     */
    private String getChartName(String name) {
        String newChartName = name;
        while (true) {
            if (newChartName == null || "".equals(newChartName)) {
                newChartName = "Chart";
            }
            if (chartNames.contains(newChartName.toLowerCase())) {
                newChartName = newChartName + " (" + (chartindex++) + ")";
                continue;
            }
            boolean usedBySheet = false;
            for (String usedName : sheetNames) {
                if (newChartName.equalsIgnoreCase(usedName)) {
                    usedBySheet = true;
                    break;
                }
            }
            if (!usedBySheet) {
                chartNames.add(newChartName.toLowerCase());
                return newChartName;
            }
            newChartName = newChartName + " (" + (chartindex++) + ")";
        }
    }

    /**
     * 원본 크기 그대로의 one cell anchor 그림을 만든다
     *
     * @param anchor
     * @param pictureIndex
     * @param drawing
     * @return
     * @throws Exception
     */
    public static XSSFPicture createPicture(XSSFClientAnchor anchor, int pictureIndex, Drawing drawing) throws Exception {
        Method m = XSSFDrawing.class.getDeclaredMethod("addPictureReference", int.class);
        m.setAccessible(true);
        PackageRelationship rel = (PackageRelationship) m.invoke(drawing, pictureIndex);
        long shapeId = 1 + ((XSSFDrawing) drawing).getCTDrawing().sizeOfOneCellAnchorArray();
        CTOneCellAnchor ctAnchor = createOneCellAnchor((XSSFDrawing) drawing, anchor);
        CTPicture ctShape = ctAnchor.addNewPic();
        m = XSSFPicture.class.getDeclaredMethod("prototype");
        m.setAccessible(true);
        CTPicture ctp = (CTPicture) m.invoke(null);
        ctShape.set(ctp);
        ctShape.getNvPicPr().getCNvPr().setId(shapeId);
        Constructor<XSSFPicture> picCon = XSSFPicture.class.getDeclaredConstructor(XSSFDrawing.class, CTPicture.class);
        picCon.setAccessible(true);
        XSSFPicture shape = picCon.newInstance(drawing, ctShape);
        Field f = XSSFShape.class.getDeclaredField("anchor");
        f.setAccessible(true);
        f.set(shape, anchor);
        m = XSSFPicture.class.getDeclaredMethod("setPictureReference", PackageRelationship.class);
        m.setAccessible(true);
        m.invoke(shape, rel);
        return shape;
    }

    public static CTOneCellAnchor createOneCellAnchor(XSSFDrawing drawing, XSSFClientAnchor anchor) {
        int pixel2emu = 1;
        CTOneCellAnchor ctAnchor = drawing.getCTDrawing().addNewOneCellAnchor();
        long cx = (anchor.getTo().getRowOff() - anchor.getFrom().getRowOff()) * pixel2emu;
        long cy = (anchor.getTo().getColOff() - anchor.getFrom().getColOff()) * pixel2emu;
        CTPositiveSize2D size = CTPositiveSize2D.Factory.newInstance();
        size.setCx(cx);
        size.setCy(cy);
        ctAnchor.setExt(size);
        ctAnchor.setFrom(anchor.getFrom());
        CTMarker m = ctAnchor.getFrom();
        m.setColOff(m.getColOff() * pixel2emu);
        m.setRowOff(m.getRowOff() * pixel2emu);
        ctAnchor.addNewClientData();
        try {
            Method mt = XSSFClientAnchor.class.getDeclaredMethod("setFrom", CTMarker.class);
            mt.setAccessible(true);
            mt.invoke(anchor, ctAnchor.getFrom());
            return ctAnchor;
        } catch (Exception e) {
            throw new RuntimeException("handle me", e);
        }
    }

    /**
     * get cell height
     *
     * @param sheet
     * @param r1
     * @param r2
     * @return
     */
    private int getRowHeight(Sheet sheet, int r1, int r2) {
        int rowHeight = 0;
        for (int i = r1; i < r2; i++) {
            if (sheet.getRow(i) != null) {
                rowHeight += sheet.getRow(i).getHeightInPoints();
            } else {
                rowHeight += 21; // default height
            }
        }
        // point 를 pixel 로 환산 (1pt = 4/3 px)
        rowHeight += (rowHeight / 3);
        return rowHeight;
    }

    /**
     * get cell width
     *
     * @param sheet
     * @param c1
     * @param c2
     * @return
     */
    private int getColWidth(Sheet sheet, int c1, int c2) {
        int colWidth = 0;
        for (int i = c1; i < c2; i++) {
            colWidth += sheet.getColumnWidth(i);
        }
        colWidth = CellUtil.widthUnits2Pixel((short) colWidth);

        int fontSize = sheets.get(sheets.size() - 1).getDefaultFontSize();

        // xlsx 에서 기본 폰트 크기(11)와 다를 경우 폭을 보정한다
        if ("xlsx".equals(fileType) && (fontSize != 11)) {
            colWidth = (int) (colWidth + (colWidth * (11 - fontSize) * 0.155));
        }
        return colWidth;
    }
}
