/*
 * Contract for a pluggable document writer with a parent IBSheetDown. Sheet data arrives either as
 * IBSheetData or as a list of IBSheetDataParser. Charts arrive as config maps with optional SVG
 * and dial text, and the built document comes back as bytes.
 */
package com.calnelin.ibsheet;

import java.util.List;
import java.util.Map;

/**
 * Interface for creating more document type.
 */
public interface IBSheetHandlerInterface {
	public void setParent(IBSheetDown ibSheetDown);
	public byte[] getBytes() throws Exception;
	public int getSheetNum();
	public void addSheetParser(List<IBSheetDataParser> parsers) throws Exception;
	public void addSheet(IBSheetData sheetData) throws Exception;
	public void addChart(Map<String, String> chartConfig) throws Exception;
	public void addChart(String svg, Map<String, String> chartConfig) throws Exception;
	public void addChart(String svg, String dial, Map<String, String> chartConfig) throws Exception;
	public void finish() throws Exception;
	public void close() ;
	public void setLog(boolean enabled);
}
