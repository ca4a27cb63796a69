package com.calnelin.ibsheetLoader.loadCSV;

import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CSVLoader implements IBSheetLoaderInterface{

	private CSVReader reader;
	private InputStreamReader fr;
	public CSVLoader(File file) throws Exception {
		this(file, null, "");
	}
	public CSVLoader(File file, String encoding, Character spliter) throws Exception {
		this(file, encoding, String.valueOf(spliter), null);
		
		
	}	
	public CSVLoader(File file, String encoding, String spliter) throws Exception{
		this(file, encoding, spliter, null);
		
	}
	public CSVLoader(File file, String encoding, Character spliter, Character quot) throws Exception {
		this(file, encoding, String.valueOf(spliter), quot);
		
	}
	/**
	 * 
	 * CsvLoader 생성자, CSVReader 초기화.
	 * @param file
	 * @param encoding
	 * @param spliter
	 * @param quot
	 * @throws Exception
	 */
	public CSVLoader(File file, String encoding, String spliter, Character quot) throws Exception {
		
		if (encoding != null && !"".equals(encoding)) {
			this.encoding = encoding;
			fr = new InputStreamReader(new FileInputStream(file), this.encoding);
		} else {
			fr = new FileReader(file);
		}
		if (spliter != null && !"".equals(spliter)) {
			this.csvSpliter = spliter.charAt(0);
			this.csvFullSpliter = spliter;
			
			char[] temp = spliter.toCharArray();
			this.csvSpliterLen = temp.length;
			if (temp.length > 1) {
				char[] temp2 = new char[temp.length - 1];
				for (int i=1; i<temp.length; i++) {
					temp2[i-1] = temp[i];
				}
				this.csvFullSpliterBehind = String.valueOf(temp2);
			} else {
				this.csvFullSpliterBehind = "";
			}
			
		} else {
			this.csvSpliter = ',';
			this.csvFullSpliter =  String.valueOf(this.csvSpliter);
			this.csvSpliterLen = 1;
		}
		if (quot == null) {
			quot = 0x00;
		}
		
		reader = new CSVReader(fr, this.csvSpliter, quot.charValue(), escape);
		sheetNames = new ArrayList<String>();
		sheetNames.add("Sheet");
	}
	
	private String encoding = "UTF-8";
	private List<String> sheetNames;
	private char csvSpliter = ',';
	private String csvFullSpliter = "";
	private String csvFullSpliterBehind = "";
	private int csvSpliterLen = 1;
	private char escape = "\u0006".charAt(0);
	private boolean logWrite;
	
	@Override
	public void setLog(boolean isLogWrite) {
		this.logWrite = isLogWrite;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public InputStreamReader getFileReader() {
		return fr;
	}
	
	public void close() {
		if (fr != null) {
			try {
				fr.close();
			} catch (IOException e) {
			}
			fr = null;
		}
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
	}	
	
	@Override
	public int getSheetNum() {
		return 1;
	}
	
	@Override
	public List<String> getSheetNames() {
		return sheetNames;
	}
	
	@Override
	public void print() throws IOException {
		List<List<List<String>>> datalist = this.getData();
		List<List<String>> s;
		List<String> r;
		
		for (int snum=0; snum<datalist.size(); snum++) {
			s = datalist.get(snum);
			for (int i=0; i<s.size(); i++) {
				r = s.get(i);
				for (int j=0; j<r.size(); j++) {
					System.out.println("SHEET " + snum + " row " + i + " cell " + j + " = " + r.get(j));
				}
			}
		}
	}
	private List<List<List<String>>> dataList = null;

	@Override
	public List<List<List<String>>> getData(boolean isMergeProcess) throws IOException {
		return getData();
	}	
	
	@Override
	public List<List<List<String>>> getData() throws IOException {
		if (dataList != null) return dataList;
		dataList = new ArrayList<List<List<String>>>();
		if (reader != null) {
			String[] nextLine;
			List<String> cells;
			List<List<String>> rows = new ArrayList<List<String>>();
	        while ((nextLine = reader.readNext()) != null) {
	        	if (nextLine != null) {
	        		cells = new ArrayList<String>();
	        		if (csvSpliterLen == 1) {
		        		for (String cellData : nextLine) {
		        			cells.add(cellData);
		        		}
	        		} else {
	        			// 첫 글자로 나뉜 셀을 다시 이어 붙인 뒤 전체 구분자로 나눈다.
	        			String _tarr = "";
	        			for (int i=0; i<nextLine.length; i++) {
	        				_tarr += (i > 0 ? String.valueOf(csvSpliter) : "") + nextLine[i];
	        			}
	        			if ("ColLength".equals(csvFullSpliter)) {
	        				cells.add(_tarr);
	        			} else {
		        			String[] temp = _tarr.split(Pattern.quote(csvFullSpliter), -1);
		        			cells = Arrays.asList(temp);
	        			}
	        		}
	        		rows.add(cells);
	        	}
	        }
	        dataList.add(rows);
		}
        
        return dataList;
	}

}
