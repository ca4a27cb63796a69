package com.calnelin.ibsheet7.util;

/**
 * <p>IBSheet 전송 패킷의 속성 태그(&lt;Key&gt;value&lt;/Key&gt;)를 읽습니다.</p>
 * 태그 구분자는 setMarkupTagDelimiter로 바꿀 수 있으며 JVM 전체에 적용됩니다.
 */
public class IBPacketParser {

	private static String startTag1 = "<";
	private static String startTag2 = ">";
	private static String closingTag1 = "</";
	private static String closingTag2 = ">";

	/**
	 * <p>태그 구분자를 지정합니다. (기본값 "&lt;", "&gt;", "&lt;/", "&gt;")</p>
	 * @param st1 Server Tag name1 (시작태그 앞)
	 * @param st2 Server Tag name2 (시작태그 뒤)
	 * @param ct1 string separator1 (종료태그 앞)
	 * @param ct2 string separator2 (종료태그 뒤)
	 */
	public static void setMarkupTagDelimiter(String st1, String st2, String ct1, String ct2) {
		startTag1 = st1;
		startTag2 = st2;
		closingTag1 = ct1;
		closingTag2 = ct2;
	}

	/**
	 * <p>header에서 key 태그의 값을 반환합니다. 없으면 ""</p>
	 * @param header 속성 태그 문자열
	 * @param key 속성명
	 */
	public static String getPropValue(String header, String key) {
		if (header == null) return "";
		String st = startTag1 + key + startTag2;
		// Only the first opening tag counts, so a key repeated later in header is ignored.
		int s = header.indexOf(st);
		if (s < 0) return "";
		s += st.length();
		// Searching from s ignores closing tags before the value, and the first one after wins. A
		// missing closing tag gives "", not the rest of header.
		int e = header.indexOf(closingTag1 + key + closingTag2, s);
		if (e < 0) return "";
		return header.substring(s, e);
	}
}
