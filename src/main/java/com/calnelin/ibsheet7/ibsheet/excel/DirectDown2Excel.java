package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * <p>
 * The <code>DirectDown2Excel</code> is a class to make the excel workbook directly on the server.
 * </p>
 *
 */
public final class DirectDown2Excel
{
	/**
	 * Every call on this class is forwarded to this single Down2Excel, so one instance serves one
	 * request and its state is shared by all setters.
	 */
	private Down2Excel down2excel_;

	/**
	 * Defaults to multiple-sheet processing; same as calling the boolean constructor with true.
	 */
	public DirectDown2Excel()
	{
		this(true);
	}
	/**
	 * Constructor
	 *
	 * @param isXlsxMulti true:multiple sheet process
	 */
	public DirectDown2Excel(boolean isXlsxMulti)
	{
		// Built once here and never replaced, so settings made before setService are kept.
		down2excel_ = new Down2Excel(isXlsxMulti);
		// Direct mode is switched on at construction, so callers cannot create this wrapper in
		// non-direct mode.
		down2excel_.SetDirect(true);
	}

	/**
	 *
	 * setService
	 *
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 *
	 */
	public void setService(HttpServletRequest request, HttpServletResponse response)
	{
		// The request and response are handed to the delegate; methods that read request data or
		// write the response depend on this call.
		down2excel_.setService(request, response);
	}

	/**
	 *
	 * setDefaultFontName
	 *
	 * @param fontName font name
	 *
	 */
	public void setDefaultFontName(String fontName)
	{
		// Both this and setFontName forward to separately named delegate setters; which one takes
		// effect is decided by Down2Excel.
		down2excel_.setDefaultFontName(fontName);
	}

	/**
	 *
	 * setDefaultFontSize
	 *
	 * @param fontSize font size
	 *
	 */
	public void setDefaultFontSize(short fontSize)
	{
		down2excel_.setDefaultFontSize(fontSize);
	}

	/**
	 *
	 * @return the download file name
	 */
	public String getDownloadFileName()
	{
		// The value comes from the delegate, so it reflects whatever the delegate has parsed or
		// set at the time of the call.
		return down2excel_.getDownloadFileName();
	}

	/**
	 * Set Web application root
	 *
	 * @param webRoot
	 *            Web application root
	 */
	public void setWebRoot(String webRoot){
		down2excel_.setWebRoot(webRoot);
	}

	/**
	 *
	 * Set page encoding
	 *
	 * @param pageEncoding page encoding
	 *
	 */
	public void setPageEncoding(String pageEncoding)
	{
		down2excel_.setPageEncoding(pageEncoding);
	}

	/**
	 *
	 * Tree structure on the set string
	 *
	 * @param treeChar string on tree
	 *
	 */
	public void setTreeChar(String treeChar)
	{
		down2excel_.setTreeChar(treeChar);
	}

	/**
	 *
	 * Set default font name
	 *
	 * @param fontName font on excel file
	 *
	 */
	public void setFontName(String fontName){
		down2excel_.setFontName(fontName);
	}

	/**
	 *
	 * Set default font size
	 *
	 * @param fontSize font size on excel file
	 *
	 */
	public void setFontSize(short fontSize){
		down2excel_.setFontSize(fontSize);
	}

	/**
	 *
	 * Set word wrapping mode
	 *
	 * @param bWordWrap Word wrap mode setting value
	 *
	 */
	public void setWordWrap(boolean bWordWrap){
		down2excel_.setWordWrap(bWordWrap);
	}

	/**
	 *
	 * @param bDebug <code>true</code> : Debug mode
	 *
	 */
	public void setDebug(boolean bDebug)
	{
		down2excel_.setDebug(bDebug);
	}

	/**
	 *
	 * @return File data string on text format.
	 *
	 */
	public String getData() throws Exception
	{
		// Returns whatever the delegate holds; setData replaces it.
		return down2excel_.getData();
	}

	/**
	 *
	 * @param data data to set
	 *
	 */
	public void setData(String data) throws Exception
	{
		down2excel_.setData(data);
	}

	/**
	 * Get ServletOutputStream
	 * @return ServletOutputStream
	 */
	public ServletOutputStream getOutputStream() throws Exception
	{
		return down2excel_.getOutputStream();
	}

	/**
	 * Builds the excel workbook.
	 * @return the workbook
	 *
	 */
	public Workbook makeDirectExcel() throws Exception
	{
		// Returns the workbook built by Down2Excel.makeExcel; the caller then decides what to
		// write and where.
		return down2excel_.makeExcel();
	}

	/**
	 * Personalized callback event Registration
	 * @param iface callback event
	 */
	public void EventRegistration(DirectDown2ExcelCallbackInterface iface){
		// Only the interface instance is passed on; when it is invoked is up to Down2Excel.
		down2excel_.EventRegistration(iface);
	}

	/**
	 *
	 * Get all parameter return.
	 *
	 * @return Extend parameter
	 *
	 */
	public String getExtendParam() throws Exception
	{
		return down2excel_.getExtendParam();
	}

	/**
	 *
	 * Get parameter and return.
	 *
	 * @param paramName Parameter name
	 *
	 * @return Parameter value string
	 *
	 */
	public String getExtendParam(String paramName) throws Exception
	{
		return down2excel_.getExtendParam(paramName);
	}

	/**
	 *
	 * Finish the user setting.
	 *
	 * @throws Exception
	 */
	public void setDownFinish() throws Exception
	{
		// Marks the end of user settings on the delegate, so further setter calls should come
		// before it.
		down2excel_.setDownFinish();
	}

	/**
	 * @return the workbook password
	 */
	public String getWorkbookPassword(){
		// This value is the kind of password ProtectXLSX.encryptXLSX accepts as Base64; null or
		// empty there means no encryption.
		return down2excel_.getWorkbookPassword();
	}

	/**
	 * set header font type
	 * @param bHeaderFontBold
	 */
	public void setHeaderFontBold(boolean bHeaderFontBold){
		down2excel_.setHeaderFontBold(bHeaderFontBold);
	}

	/**
	 * set header font color
	 * @param fontColor
	 */
	public void setHeaderFontColor(String fontColor){
		down2excel_.setHeaderFontColor(fontColor);
	}

	/**
	 * set header backcolor
	 *
	 * @param bgColor	back ground color
	 */
	public void setHeaderBackColor(String bgColor){
		down2excel_.setHeaderBackColor(bgColor);
	}

	/**
	 * set image transfer type
	 *
	 * @param typ image process type
	 */
	public void setImageProcessType(int typ){
		down2excel_.setImageProcessType(typ);
	}

	/**
	 *
	 * Tree structure on the set sheet name string
	 *
	 * @param delimSheet sheet name delimiter string
	 *
	 */
	public void setDelimSheet(String delimSheet){
		down2excel_.setDelimSheet(delimSheet);
	}

	/**
	 *
	 * Tree structure on the set column name string
	 *
	 * @param delimTitle column name delimiter string
	 *
	 */
	public void setDelimTitle(String delimTitle){
		down2excel_.setDelimTitle(delimTitle);
	}

	/**
	 *
	 * Set the delimiter configuration.
	 *
	 * @param mode delimiter mode
	 *
	 */
	public void setDelimMode(int mode){
		down2excel_.setDelimMode(mode);
	}

	/**
	 * Set whether the temp file is deleted.
	 *
	 * @param bDeleteTempFile	<code>true</code>: Delete the temporary file
	 */
	public void setDeleteTempFile(boolean bDeleteTempFile){
		down2excel_.setDeleteTempFile(bDeleteTempFile);
	}

	/**
	 *
	 * Set the domain name of the URL that is using the image.
	 *
	 * @param domain Domain address
	 *
	 */
	public void setWebServerDomain(String domain){
		down2excel_.setWebServerDomain(domain);
	}

	/**
	 *
	 * Insert the print setup data.
	 *
	 * @param printSetup the print setup class
	 *
	 */
	public void setPrintSetup(ExcelPrintSetup printSetup){
		// The same ExcelPrintSetup object is passed through, so later changes to it can still
		// reach the delegate.
		down2excel_.setPrintSetup(printSetup);
	}

	/**
	 *
	 * @return the print setup class
	 *
	 */
	public ExcelPrintSetup getPrintSetup(){
		return down2excel_.getPrintSetup();
	}

	/**
	 * Identifier taken from the delegate, usable to tell concurrent downloads apart.
	 */
	public String getUID()
	{
		return down2excel_.getUID();
	}

	public long getUpTime()
	{
		return down2excel_.getUpTime();
	}

	/**
	 *
	 * Set text buffer size of the returned data.
	 *
	 * @param bufferSize  Text buffer size to return.
	 *
	 */
	public void setBufferSize(int bufferSize)
	{
		down2excel_.setBufferSize(bufferSize);
	}

	/**
	 *
	 * @return Text buffer size to return
	 *
	 */
	public int getBufferSize()
	{
		return down2excel_.getBufferSize();
	}

	/**
	 * Releases delegate resources; call once the workbook has been written.
	 */
	public void close()
	{
		down2excel_.close();
	}
}
