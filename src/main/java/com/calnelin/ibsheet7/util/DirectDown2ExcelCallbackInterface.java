package com.calnelin.ibsheet7.util;

import java.util.List;
import java.util.Map;

/**
 * <p>DirectDown2Excel 건별처리 콜백</p>
 */
public interface DirectDown2ExcelCallbackInterface {

	/**
	 * <p>1페이지부터 차례로 호출됩니다. 한 행은 SaveName을 키로 하는 Map 입니다.</p>
	 * @param pageNum 페이지 번호 (1부터)
	 * @return 해당 페이지의 행 목록, 더 이상 없으면 null
	 */
	public List<Map<String, String>> pageCallback(int pageNum) throws Exception;
}
