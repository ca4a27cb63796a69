package com.calnelin.ibsheet7.util;

import java.util.HashMap;

/**
 * <p>LoadExcel 행별 콜백 (시트에 채우기 전에 실행)</p>
 */
public interface LoadExcelCallbackInterface {

	/**
	 * <p>데이터 한 행마다 JSON으로 만들기 전에 호출됩니다. 값을 바꾸면 바뀐 값이 시트로 갑니다.</p>
	 * @param row UserSaveName을 키로 하는 행 데이터
	 */
	public void callback(HashMap<String, String> row) throws Exception;
}
