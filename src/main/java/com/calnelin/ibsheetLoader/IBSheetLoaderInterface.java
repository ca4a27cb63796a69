/*
 * Declares the contract for sheet loaders, whose data comes back as sheets, each a list of rows of
 * cell strings.
 */
package com.calnelin.ibsheetLoader;

import java.util.List;

public interface IBSheetLoaderInterface {
	public List<List<List<String>>> getData() throws Exception;
	
	/**
	 * CSVLoader ignores the flag and returns what getData() returns.
	 */
	public List<List<List<String>>> getData(boolean isMergeProcess) throws Exception;
	
	public void print() throws Exception;
	
	public void close();
	
	public int getSheetNum();
	
	public List<String> getSheetNames();
	
	public void setLog(boolean isLogWrite);
}
