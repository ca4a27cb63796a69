package com.calnelin.ibsheet7.util;

/**
 * <p>ibsheet7 서버모듈 로그 출력</p>
 * 레벨: 1 치명적 입력오류, 3 한도 오류, 4 작업 단계, 5 시간/진단, 6 데이터 덤프
 */
public class IBLog {

	/** 로그 레벨 (0이면 출력하지 않음). Common.SetDebug로 변경된다. */
	public static int nLogLevel = 0;

	private static final String PREFIX = "[IBSheet7] ";

	/**
	 * <p>머리말과 함께 한 줄을 출력합니다.</p>
	 */
	public static void printlnLog(int level, String msg) {
		// Prints only when the level is at or below nLogLevel, so the default 0 hides levels 1 and
		// up, and 6 shows every level.
		if (level <= nLogLevel) {
			System.out.println(PREFIX + msg);
		}
	}

	/**
	 * <p>머리말과 함께 줄바꿈 없이 출력합니다.</p>
	 */
	public static void printLog(int level, String msg) {
		if (level <= nLogLevel) {
			System.out.print(PREFIX + msg);
		}
	}

	/**
	 * <p>머리말 없이 이어서 출력합니다.</p>
	 */
	public static void print(int level, String msg) {
		if (level <= nLogLevel) {
			System.out.print(msg);
		}
	}

	/**
	 * <p>머리말 없이 이어서 출력하고 줄을 바꿉니다.</p>
	 */
	public static void println(int level, String msg) {
		if (level <= nLogLevel) {
			System.out.println(msg);
		}
	}
}
