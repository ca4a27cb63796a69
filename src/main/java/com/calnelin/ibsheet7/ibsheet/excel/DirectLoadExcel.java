package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.IBPacketParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> The <code>DirectLoadExcel</code> is a class to make the sheet data directly from an excel file on the server.
 * </p>
 *
 */
public final class DirectLoadExcel
{
	/**
	 * Package-private and set in the constructor; every method here forwards to it.
	 */
	LoadExcel excel = null;

	/**
	 * Constructing LoadExcel may throw, so this constructor declares Exception.
	 */
	public DirectLoadExcel() throws Exception
	{
		excel = new LoadExcel();
	}

	public String getUID(){
		return excel.getUID();
	}

	public long getUpTime(){
		return excel.getUpTime();
	}

	/**
	 * setService
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 *
	 */
	public void setService(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		excel.setService(request, response);
	}

	/**
	 * Set page encoding
	 *
	 * @param pageEncoding page encoding
	 */
	public void setPageEncoding(String pageEncoding)
	{
		excel.setPageEncoding(pageEncoding);
	}

	/**
	 * Set the temp folder
	 * @param absolutePath folder path
	 */
	public void setTempFolder(String absolutePath)
	{
		excel.setTempFolder(absolutePath);
	}

	/**
	 * Forwards the null-to-blank option to LoadExcel unchanged.
	 */
	public void setNull2Blank(boolean bNull2Blank)
	{
		excel.setNull2Blank(bNull2Blank);
	}

	/**
	 * @param bDebug <code>true</code> : Debug mode
	 */
	public void setDebug(boolean bDebug)
	{
		excel.setDebug(bDebug);
	}

	/**
	 *
	 * @param maxRow The maximum number of rows that support sheet imports.
	 */
	public void setMaxRows(int maxRow)
	{
		excel.setMaxRows(maxRow);
	}

	/**
	 * @return the load form data
	 * @throws Exception
	 */
	public String getLoadFrm() throws Exception
	{
		return excel.getLoadFrm();
	}

	/**
	 * @return the uploaded file name
	 * @throws Exception
	 */
	public String getUploadFileName() throws Exception
	{
		return excel.getUploadFileName();
	}

	/**
	 * @return the original uploaded file name
	 */
	public String getUploadFileNameOrg() throws Exception
	{
		return excel.getUploadFileNameOrg();
	}

	/**
	 * Turns direct mode on before loading, so this always loads in direct mode whatever was set
	 * before.
	 */
	public String directLoadExcelFile() throws Exception
	{
		excel.setDirect(true);
		return excel.LoadExcelFile();
	}

	/**
	 * @param delimSheet sheet name Delimiters
	 */
	public void setDelimSheet(String delimSheet)
	{
		excel.setDelimSheet(delimSheet);
	}

	/**
	 *
	 * Set delimiter modes
	 *
	 * @param mode delimiter mode
	 *
	 */
	public void setDelimMode(int mode){
		excel.setDelimMode(mode);
	}

	/**
	 * <p>
	 * You set the tag name and tag information that is delimited.
	 * </p>
	 *
	 * @param cmdst1 Server Tag name1
	 * @param cmdst2 Server Tag name2
	 * @param cmdct1 string separator1
	 * @param cmdct2 string separator2
	 */
	public void setMarkupTagDelimiter(String cmdst1, String cmdst2, String cmdct1, String cmdct2){
		// Static call: the delimiters are set on IBPacketParser itself, not on this instance, so
		// they can affect other loaders in the same JVM.
		IBPacketParser.setMarkupTagDelimiter(cmdst1, cmdst2, cmdct1, cmdct2);
	}

	/**
	 * Set the Excel file name to save.
	 */
	public void setFileName(String fullSaveFileName)
	{
		// Takes a full path including the file name, used by setData when saving.
		excel.setFileName(fullSaveFileName);
	}

	/**
	 * Save the Excel file.
	 * @throws Exception
	 */
	public void setData() throws Exception
	{
		excel.setData();
	}

	/**
	 * Excel files imported directly to the server to the web browser.
	 * @param  isSkipEmptyRow <code>true</code>: skip empty rows
	 */
	public void directLoad(boolean isSkipEmptyRow) throws Exception
	{
		// Same as directLoadExcelFile, direct mode is forced on before writing to the browser.
		excel.setDirect(true);
		excel.writeToBrowser(isSkipEmptyRow);
	}

	/**
	 * Excel files imported directly to the server to the web browser.
	 */
	public void directLoad() throws Exception
	{
		// By default empty rows are kept.
		directLoad(false);
	}

	/**
	 *
	 * Set whether empty rows of the excel file are skipped.
	 *
	 */
	public void setSkipEmptyRow(boolean skipEmptyRow){
		excel.setSkipEmptyRow(skipEmptyRow);
	}
}
