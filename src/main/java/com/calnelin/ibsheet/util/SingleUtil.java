/*
 * Shares one instance: the nested holder class creates it on the first getInstance call, so every
 * caller reads and sets the same domain.
 */
package com.calnelin.ibsheet.util;

public class SingleUtil {

	private String domain;
	
	private SingleUtil() {
		
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	private static class Singleton {
		private static final SingleUtil instance = new SingleUtil();
	}
	
	public static SingleUtil getInstance() {
		return Singleton.instance;
	}

}
