package com.calnelin.ibsheet.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import com.oreilly.servlet.MultipartRequest;

/**
 * Common helpers, static methods only.
 */
public final class CommonUtil {

	/**
	 * Temp folder: an existing folder, ending with a separator.
	 */
	private static volatile String tempDir = null;

	/**
	 * 1899-12-30 00:00 UTC: day 0 of the Excel serial dates from 1900-03-01 on.
	 */
	private static final long EXCEL_EPOCH = -2209161600000L;

	private static final long DAY_MILLIS = 86400000L;

	private CommonUtil() {
	}

	// =============================================
	// logging and strings
	// =============================================

	/**
	 * Prints the message only when write is true.
	 * @param msg message
	 * @param write print logs?
	 */
	public static void log(String msg, boolean write) {
		if (write) {
			System.out.println(msg);
		}
	}

	/**
	 * Replaces every literal (not regex) occurrence of from; null src gives null.
	 */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0) {
			return src;
		}
		return src.replace(from, to);
	}

	/**
	 * Display length, counting wide (e.g. Korean) characters as 2.
	 */
	public static int getLength(String src) {
		return getLength(src, true);
	}

	/**
	 * Display length
	 * @param src text
	 * @param checkFullSize if true, characters outside 0x20 - 0x7e count 2
	 */
	public static int getLength(String src, boolean checkFullSize) {
		if (src == null) return 0;
		int ret = 0;
		if (checkFullSize) {
			for (int i = 0; i < src.length(); i++) {
				char c = src.charAt(i);
				if ((c >= 0x21 && c <= 0x7e) || c == 0x20) {
					ret += 1;
				} else {
					ret += 2;
				}
			}
		} else {
			ret = src.length();
		}
		return ret;
	}

	/**
	 * Plain decimal number with optional sign and point ("-12", "3.5", ".5").
	 */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("[-+]?\\d*\\.?\\d+");
	}

	/**
	 * Row span of a merge length "rows:cols" (1 when not merged).
	 */
	public static int getIntL(String mergeLength) {
		return getSpan(mergeLength, true);
	}

	/**
	 * Column span of a merge length "rows:cols" (1 when not merged).
	 */
	public static int getIntR(String mergeLength) {
		return getSpan(mergeLength, false);
	}

	private static int getSpan(String mergeLength, boolean left) {
		int p = mergeLength == null ? -1 : mergeLength.indexOf(":");
		if (p < 0) return 1;
		try {
			int v = Integer.parseInt((left ? mergeLength.substring(0, p) : mergeLength.substring(p + 1)).trim());
			return v > 0 ? v : 1;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * XML text: escapes &amp; &lt; &gt; &quot; &apos; and drops characters XML 1.0 forbids; null gives "".
	 */
	public static String getXmlStr(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default:
				if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == '\uFFFE' || c == '\uFFFF') {
					break;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A page a request may name for a forward (ExtendParam FP): not in another host (//), a parent folder,
	 * WEB-INF or META-INF, also when written with %-escapes or backslashes.
	 */
	public static boolean isForwardPage(String path) throws IOException {
		String p = URLDecoder.decode(path, "UTF-8").replace('\\', '/').toUpperCase();
		return !p.startsWith("//") && p.indexOf("..") < 0 && p.indexOf("WEB-INF") < 0 && p.indexOf("META-INF") < 0;
	}

	/**
	 * Text for a quoted script string: quotes, backslash, &lt; &gt; &amp; and control characters become \\uXXXX; null gives "".
	 */
	public static String getJsStr(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes \ and ' so a JSON text fits in a single-quoted JavaScript string; null gives "".
	 */
	public static String json2Replace(String json) {
		if (json == null) return "";
		return json.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Sheet name as one temp file name segment: characters not allowed in file names become "_"; null gives "".
	 */
	public static String getFileName(String name) {
		if (name == null) return "";
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) > -1 ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * Reads a run of &lt;Key&gt;value&lt;/Key&gt; elements into a map (values raw).
	 */
	public static Map<String, String> getTagMap(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null) return map;
		int pos = 0;
		int st;
		while ((st = s.indexOf("<", pos)) > -1) {
			int gt = s.indexOf(">", st);
			if (gt < 0) break;
			String key = s.substring(st + 1, gt);
			pos = gt + 1;
			if (key.length() == 0 || key.startsWith("/")) continue;
			String endTag = "</" + key + ">";
			int et = s.indexOf(endTag, pos);
			if (et < 0) continue;
			map.put(key, s.substring(pos, et));
			pos = et + endTag.length();
		}
		return map;
	}

	/**
	 * The value of one &lt;Key&gt;value&lt;/Key&gt; element, null if absent.
	 */
	public static String getPropValue(String header, String key) {
		return getTagMap(header).get(key);
	}

	/**
	 * Grid number mask to Excel format code: literal text is quoted, e.g. #,##0원 gives #,##0"원".
	 */
	public static String numberFormatReplace(String fmt) {
		return numberFormatReplace(fmt, false);
	}

	/**
	 * Grid number mask to Excel format code
	 * @param fmt mask
	 * @param intValue if true the decimal places are dropped (#,##0.00 gives #,##0)
	 */
	public static String numberFormatReplace(String fmt, boolean intValue) {
		if (fmt == null || "".equals(fmt)) return "";
		StringBuilder sb = new StringBuilder(fmt.length() + 8);
		StringBuilder text = new StringBuilder();
		int len = fmt.length();
		for (int i = 0; i < len; i++) {
			char c = fmt.charAt(i);
			int end = -1;
			if (c == '"') {
				end = fmt.indexOf('"', i + 1);				// already quoted text
			} else if (c == '[') {
				end = fmt.indexOf(']', i + 1);				// [Red], [$-412] ...
			} else if ((c == '\\' || c == '_' || c == '*') && i + 1 < len) {
				end = i + 1;								// the next character
			}
			if (end > -1 || "0#?,%+-()$/:; ".indexOf(c) > -1
					|| ((c == 'E' || c == 'e') && i + 1 < len && "+-".indexOf(fmt.charAt(i + 1)) > -1)
					|| (c == '.' && !intValue)) {
				if (text.length() > 0) {
					sb.append('"').append(text).append('"');
					text.setLength(0);
				}
				if (end < 0) end = i;
				sb.append(fmt, i, end + 1);
				i = end;
			} else if (c == '.') {
				while (i + 1 < len && "0#?".indexOf(fmt.charAt(i + 1)) > -1) {
					i++;
				}
			} else {
				text.append(c);
			}
		}
		if (text.length() > 0) {
			sb.append('"').append(text).append('"');
		}
		return sb.toString();
	}

	/**
	 * Removes floating point noise from a number read from Excel (15 significant digits, no exponent);
	 * anything else is returned as is. 0.30000000000000004 gives 0.3, 1.0E-5 gives 0.00001.
	 */
	public static String fixExcelValue(String v) throws IOException {
		if (v == null || "".equals(v)) return v;
		try {
			BigDecimal d = new BigDecimal(v).round(new MathContext(15));
			if (d.signum() == 0) return "0";
			return d.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return v;
		}
	}

	// =============================================
	// numbers, dates, colours
	// =============================================

	/**
	 * RRGGBB (or #RRGGBB) as a Color; black when invalid.
	 */
	public static Color hex2Rgb(String hex) {
		try {
			String h = hex.trim();
			if (h.startsWith("#")) h = h.substring(1);
			int v = Integer.parseInt(h, 16);
			return new Color((v >> 16) & 255, (v >> 8) & 255, v & 255);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	/**
	 * cm to inch (2.54 cm gives 1.0 inch)
	 */
	public static double cmToInch(double cm) {
		return cm / 2.54d;
	}

	/**
	 * Excel serial date (1900 system) as a Date in the default time zone.
	 */
	public static Date getJavaDate(double serial) {
		// Excel counts a 1900-02-29 (60), so serials below 61 are one day ahead of the epoch.
		if (serial < 61) serial += 1;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(EXCEL_EPOCH + Math.round(serial * DAY_MILLIS));
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
		return cal.getTime();
	}

	/**
	 * Date as an Excel serial date (1900 system), the inverse of getJavaDate.
	 */
	public static double getExcelDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		utc.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
		double serial = (utc.getTimeInMillis() - EXCEL_EPOCH) / (double) DAY_MILLIS;
		return serial < 61 ? serial - 1 : serial;
	}

	// =============================================
	// bytes, files and temp folder
	// =============================================

	/**
	 * The text as UTF-8 bytes
	 */
	public static byte[] sbToByte(StringBuilder sb) {
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Searches pattern in data from index from; returns the index just after the match, or -1.
	 */
	public static int getPos(int from, byte[] data, byte[] pattern) {
		if (data == null || pattern == null || pattern.length == 0) return -1;
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) return i + j;
		}
		return -1;
	}

	/**
	 * Appends text as UTF-8, creating the file and its parent folders if missing.
	 */
	public static void appendFileChannel(String file, String text) throws IOException {
		if (text == null) return;
		File f = new File(file);
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		try (FileChannel out = new FileOutputStream(f, true).getChannel()) {
			ByteBuffer buf = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
			while (buf.hasRemaining()) {
				out.write(buf);
			}
		}
	}

	/**
	 * Appends one line.
	 */
	public static void appendFileLine(String file, String line) throws IOException {
		appendFileChannel(file, line + System.getProperty("line.separator"));
	}

	/**
	 * Joins files, in order, into dest (missing files are skipped).
	 * @param deleteFiles if true the joined files are deleted
	 */
	public static void joinFIlesChannel(List<String> files, String dest, boolean deleteFiles) throws IOException {
		try (FileChannel out = new FileOutputStream(dest).getChannel()) {
			for (String name : files) {
				File f = new File(name);
				if (!f.isFile()) continue;
				try (FileChannel in = new FileInputStream(f).getChannel()) {
					long pos = 0;
					long size = in.size();
					while (pos < size) {
						pos += in.transferTo(pos, size - pos, out);
					}
				}
				if (deleteFiles) f.delete();
			}
		}
	}

	/**
	 * The whole file, read as UTF-8.
	 */
	public static StringBuilder readFile(String file) throws IOException {
		return new StringBuilder(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Deletes one file; a missing file or a failure is ignored.
	 */
	public static boolean deleteFIle(String path) {
		if (path == null) return false;
		File f = new File(path);
		return f.isFile() && f.delete();
	}

	/**
	 * Deletes a folder with everything in it (a plain file is just deleted).
	 */
	public static boolean deleteDir(String path) {
		return path != null && deleteDir(new File(path));
	}

	private static boolean deleteDir(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteDir(c);
			}
		}
		return f.delete();
	}

	/**
	 * Makes the folder dir and dir + fileName a new empty file.
	 */
	public static boolean isNewFile(String dir, String fileName) throws IOException {
		File d = new File(dir);
		if (!d.isDirectory()) {
			d.mkdirs();
		}
		File f = new File(dir + fileName);
		if (f.exists()) {
			f.delete();
		}
		return f.createNewFile();
	}

	/**
	 * The temp folder (exists, ends with a separator); set by setDirectory() on first use.
	 */
	public static String getTempDir() {
		if (tempDir == null) {
			setDirectory();
		}
		return tempDir;
	}

	/**
	 * path made ready as a temp folder: created if missing, ending with a separator.
	 * An empty path gives getTempDir().
	 */
	public static String getTempDir(String path) {
		if (path == null || "".equals(path)) {
			return getTempDir();
		}
		File f = new File(path);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += File.separator;
		}
		return path;
	}

	/**
	 * Sets the temp folder once: the server's java.io.tmpdir, or /etc/tmp when that is empty.
	 */
	public static void setDirectory() {
		if (tempDir != null) return;
		String dir = System.getProperty("java.io.tmpdir");
		if (dir == null || "".equals(dir)) {
			dir = "/etc/tmp";
			System.setProperty("java.io.tmpdir", dir);
		}
		tempDir = getTempDir(dir);
	}

	// =============================================
	// runtime, request and response
	// =============================================

	/**
	 * Java version (1.8, 11.0, 17.0 ...)
	 */
	public static double getVersion() {
		Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(System.getProperty("java.specification.version", ""));
		return m.find() ? Double.parseDouble(m.group()) : 0d;
	}

	/**
	 * Stores the server address of the request, e.g. http://127.0.0.1:8080
	 */
	public static void setDomain(HttpServletRequest req) {
		if (req == null) return;
		SingleUtil.getInstance().setDomain(req.getScheme() + "://" + req.getServerName()
				+ (req.getServerPort() != 80 ? ":" + req.getServerPort() : ""));
	}

	/**
	 * The address stored by setDomain, "" if none.
	 */
	public static String getDomain() {
		String domain = SingleUtil.getInstance().getDomain();
		return domain == null ? "" : domain;
	}

	/**
	 * Browser from the User-Agent: MSIE, Opera, Chrome, Firefox, Safari, or "".
	 */
	public static String getBrowser(HttpServletRequest req) {
		String ua = req == null ? null : req.getHeader("User-Agent");
		if (ua == null) return "";
		if (ua.indexOf("MSIE") > -1 || ua.indexOf("Trident") > -1) return "MSIE";
		if (ua.indexOf("Opera") > -1) return "Opera";		// Chromium Opera (OPR/) counts as Chrome
		if (ua.indexOf("Chrome") > -1) return "Chrome";
		if (ua.indexOf("Firefox") > -1) return "Firefox";
		if (ua.indexOf("Safari") > -1) return "Safari";
		return "";
	}

	/**
	 * Download file name for Content-Disposition (Korean names):
	 * URL-encoded for MSIE and Chrome, raw UTF-8 bytes for the others.
	 */
	public static String getEncodedFilename(HttpServletRequest req, String fileName) throws IOException {
		return getEncodedFilename(fileName, getBrowser(req));
	}

	/**
	 * Download file name for Content-Disposition, for the browser getBrowser named.
	 */
	public static String getEncodedFilename(String fileName, String browser) throws IOException {
		String name = fileName == null ? "" : fileName;
		if ("MSIE".equals(browser) || "Chrome".equals(browser)) {
			name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} else {
			name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
		}
		return name.replace("\"", "").replace("\r", "").replace("\n", "");
	}

	/**
	 * The value of field key, unmodified (multipart too; the name is matched case-insensitively if needed).
	 * @param rowData not used
	 */
	public static String getRequestData(HttpServletRequest req, String encoding, Map<String, String> rowData, String key)
			throws IOException {
		Map<String, String> map = getRequestMap(req, encoding);
		if (map == null) return null;
		if (map.containsKey(key)) return map.get(key);
		for (String k : map.keySet()) {
			if (k.equalsIgnoreCase(key)) return map.get(k);
		}
		return null;
	}

	/**
	 * All request fields, name to first value; multipart is read with cos MultipartRequest.
	 * null when there is nothing to read.
	 */
	public static Map<String, String> getRequestMap(HttpServletRequest req, String encoding) throws IOException {
		if (encoding == null || "".equals(encoding)) {
			encoding = "UTF-8";
		}
		Map<String, String> map = new HashMap<String, String>();
		String contentType = req.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			MultipartRequest multi = (MultipartRequest) req.getAttribute(MultipartRequest.class.getName());
			if (multi == null) {
				multi = new MultipartRequest(req, getTempDir(), Integer.MAX_VALUE, encoding);
				req.setAttribute(MultipartRequest.class.getName(), multi);
			}
			for (Enumeration<?> e = multi.getParameterNames(); e.hasMoreElements();) {
				String name = String.valueOf(e.nextElement());
				map.put(name, multi.getParameterValues(name)[0]);
			}
		} else {
			req.setCharacterEncoding(encoding);
			for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
				map.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : null);
			}
		}
		return map.isEmpty() ? null : map;
	}
}
