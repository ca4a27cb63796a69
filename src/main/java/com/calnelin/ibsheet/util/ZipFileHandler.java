package com.calnelin.ibsheet.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects named byte or file sources and writes them as entries of one zip archive. A handler is
 * single-use for writing: each entry drops its bytes after being written, and writeZipFile also
 * nulls the list.
 */
public class ZipFileHandler {

	private static final int COMPRESSION_LEVEL = 5; // 압축레벨(압축률)
	
	private List<FileComponent> fileEntry = new ArrayList<FileComponent>(); 	// 압축 리스트 
		
	/**
	 * @param path : 저장될 경로 ex) /varlist/var1
	 * @param fileName : ex) sample.xml
	 * @param bytes : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String path, String fileName, byte[] bytes)
			throws UnsupportedEncodingException {
		// A null payload is silently skipped, so no entry is created for it.
		if (bytes != null) {
			FileComponent e = new FileComponent(path, fileName, bytes);
			fileEntry.add(e);
		}
	}
	
	/**
	 * @param fullFileName : ex) xml/sample.xml
	 * @param bytes : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String fullFileName, byte[] bytes)
			throws UnsupportedEncodingException {
		// Unlike the other overloads there is no null check; a null array still yields a
		// component, which addZip then skips as it has no source.
		FileComponent e = new FileComponent(fullFileName, bytes);
		fileEntry.add(e);
	}	

	/**
	 * @param path : 저장될 경로 ex) /varlist/var1
	 * @param fileName : ex) sample.xml
	 * @param sb : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String path, String fileName, StringBuilder sb)
			throws UnsupportedEncodingException {
		if (sb != null) {
			FileComponent e = new FileComponent(path, fileName, sb);
			fileEntry.add(e);
		}
	}

	/**
	 * @param fullFileName : ex) xml/sample.xml
	 * @param sb : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String fullFileName, StringBuilder sb)
			throws UnsupportedEncodingException {
		if (sb != null) {
			FileComponent e = new FileComponent(fullFileName, sb);
			fileEntry.add(e);
		}
	}

	/**
	 * @param path : 저장될 경로 ex) /varlist/var1
	 * @param fileName : ex) sample.xml
	 * @param str : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String path, String fileName, String str)
			throws UnsupportedEncodingException {
		if (str != null) {
			FileComponent e = new FileComponent(path, fileName, str);
			fileEntry.add(e);
		}
	}
	
	/**
	 * @param fullFileName : ex) xml/sample.xml
	 * @param str : 데이터
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String fullFileName, String str)
			throws UnsupportedEncodingException {
		if (str != null) {
			FileComponent e = new FileComponent(fullFileName, str);
			fileEntry.add(e);
		}
	}	
	
	/**
	 * @param path : 저장될 경로 ex) /varlist/var1
	 * @param fileName : ex) sample.xml
	 * @param file : 파일
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String path, String fileName, File file)
			throws UnsupportedEncodingException {
		FileComponent e = new FileComponent(path, fileName, file);
		fileEntry.add(e);
	}
	
	/**
	 * @param fullFileName : ex) xml/sample.xml
	 * @param file : 파일
	 * @throws UnsupportedEncodingException
	 */
	public void addFile(String fullFileName, File file)
			throws UnsupportedEncodingException {
		FileComponent e = new FileComponent(fullFileName, file);
		fileEntry.add(e);
	}		


	public void makeZipFile(String output) throws IOException {
		
		FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
		try {
			
			fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
			
			zos.setLevel(COMPRESSION_LEVEL); // 압축 레벨 셋팅

            // 리스트를 돌면서 압축 entry를 추가한다.
            for (FileComponent e : fileEntry) e.addZip(zos);

		} finally {
            // Closing the zip stream first writes its central directory through bos and fos; the
            // later closes repeat on streams already closed through the chain.
            if (zos != null) zos.close();
            if (bos != null) bos.close();
            if (fos != null) fos.close();
		}
	}
	
	public void makeZipFileFromFile(String output) throws IOException {
		
		FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
		try {
			
			// Opens in overwrite mode, so an existing file is replaced by the new archive.
			fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
			
			zos.setLevel(COMPRESSION_LEVEL); // 압축 레벨 셋팅

            // 리스트를 돌면서 압축 entry를 추가한다.
            for (FileComponent e : fileEntry) e.addZip(zos);

		} finally {
            if (zos != null) zos.close();
            if (bos != null) bos.close();
            if (fos != null) fos.close();
		}
	}	

	public byte[] getZipFile() throws IOException {
		
		byte[] d = null;
		
		ByteArrayOutputStream fos = null;
        ZipOutputStream zos = null;
		
		try {
			
			fos = new ByteArrayOutputStream(); // 압축 데이터를 담을 스트림 생성
            zos = new ZipOutputStream(fos); // zip output stream 생성
			
			zos.setLevel(COMPRESSION_LEVEL); // 압축 레벨 셋팅

            // 리스트를 돌면서 압축 entry를 추가한다.
            for (FileComponent e : fileEntry) e.addZip(zos);

            // 압축을 마무리한 뒤 byte[]형태로 데이터를 가져온다.
            zos.close();
            // Nulled so the finally block does not close the zip stream a second time after a
            // successful finish.
            zos = null;
            // Read only after close, because the archive bytes are complete only once the central
            // directory has been written.
            d = fos.toByteArray();
		} finally {
            if (zos != null) zos.close();
            if (fos != null) fos.close();
		}
		return d;

	}
	
	public void writeZipFile(OutputStream out, boolean forceClose) throws IOException {
		
        ZipOutputStream zos = null;
		
		try {
			
            zos = new ZipOutputStream(out); // zip output stream 생성
			
			zos.setLevel(COMPRESSION_LEVEL); // 압축 레벨 셋팅

            // 리스트를 돌면서 압축 entry를 추가한다.
            for (FileComponent e : fileEntry) e.addZip(zos);
            
		} finally {
            // With forceClose false the caller's stream stays open; the archive is only finished
            // so its central directory is written.
            if (forceClose && zos != null) {
            	zos.flush();
            	zos.close();
            	zos = null;
            } else if (zos != null) {
            	zos.finish();
            }
            if (fileEntry != null) { 
            	fileEntry.clear(); // List 객체를 비운다.
            	// After this call the list is null and any further addFile or make call throws
            	// NullPointerException.
            	fileEntry = null;
            }
		}
	}
		
	public void writeZipFile(OutputStream out) throws IOException {
		writeZipFile(out, true);
	}

	/**
	 * One archive entry: a normalized path, a file name and either in-memory bytes or a File, with
	 * bytes taking precedence.
	 */
	class FileComponent {

		public FileComponent(String path, String fileName, byte[] bytes) throws UnsupportedEncodingException {
			parse(path, fileName);
			setBytes(bytes);
		}
		
		public FileComponent(String fullFileName, byte[] bytes) throws UnsupportedEncodingException {
			parse(fullFileName);
			setBytes(bytes);
		}
		
		public FileComponent(String path, String fileName, String str) throws UnsupportedEncodingException {
			parse(path, fileName);
			setStr(str);
		}
		
		public FileComponent(String fullFileName, String str) throws UnsupportedEncodingException {
			parse(fullFileName);
			setStr(str);
		}
		
		public FileComponent(String path, String fileName, StringBuilder sb) throws UnsupportedEncodingException {
			parse(path, fileName);
			setSb(sb);
		}
		
		public FileComponent(String fullFileName, StringBuilder sb) throws UnsupportedEncodingException {
			parse(fullFileName);
			setSb(sb);
		}
		
		public FileComponent(String path, String fileName, File file) throws UnsupportedEncodingException {
			parse(path, fileName);
			this.file = file;
		}
		
		public FileComponent(String fullFileName, File file) throws UnsupportedEncodingException {
			parse(fullFileName);
			this.file = file;
		}
		
		private void parse(String path, String fileName) {
			setPath(path.replace("\\", "/"));
			setFileName(fileName);
		}
		
		private void parse(String fullFileName) {
			String t = fullFileName.replace("\\", "/");
			String path = "";
			String fileName = "";
			// Splits at the last slash: "xml/sub/a.txt" gives path "xml/sub" and name "a.txt";
			// "a.txt" gives path "" and name "a.txt".
			int d = t.lastIndexOf("/");
			if (d < 0) {
				fileName = t;
			} else {
				path = t.substring(0, d);
				fileName = t.substring(d+1);
			}
			setPath(path);
			setFileName(fileName);
		}
		
		private String path; // zip 파일 내에서의 경로
		private String fileName; 						// 파일명 ex) sample.txt
		
		private byte[] bytes = null;
		private File file = null;
		
		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			path = path.replace("\\", "/");
			// Only one trailing slash is removed: "a/b//" becomes "a/b/".
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			this.path = path;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void setBytes(byte[] bytes) throws UnsupportedEncodingException {
			this.bytes = bytes;
		}
		
		public String getStr() throws UnsupportedEncodingException {
			return new String(this.bytes, "UTF-8");
		}
		
		public void setStr(String str) throws UnsupportedEncodingException {
			this.bytes = str.getBytes("UTF-8");
		}
		
		public void setSb(StringBuilder sb) throws UnsupportedEncodingException {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int bytesread = 0;
	        // Encodes code point by code point, so a surrogate pair becomes one 4-byte UTF-8
	        // sequence.
	        while (sb.length() > bytesread) {
	            int cp = sb.codePointAt(bytesread);
	            try {
					baos.write(new String(Character.toChars(cp)).getBytes("UTF-8"));
				} catch (IOException e) {
				}
	            bytesread += Character.charCount(cp);
	        }
	        try {
				baos.flush();
			} catch (IOException e) {
			}
			this.bytes = baos.toByteArray();
			
		}

		/**
		 * Zip 객체화
		 * 
		 * @param zos
		 * @throws IOException
		 */
		public void addZip(final ZipOutputStream zos) throws IOException {

            BufferedInputStream bis = null;
            String zipEntryName = null;

            try {

                // zip entry명 생성
            	if (getPath() == null || "".equals(getPath())) {
            		zipEntryName = getFileName();
            	} else {
                    // Still reachable when setPath kept a slash, e.g. from a path ending in "//".
                    if (getPath().endsWith("/")) {
                    	zipEntryName = getPath() + getFileName();
                    } else {
                    	zipEntryName = getPath() + "/" + getFileName();
                    }
            	}

                // binary input stream 지정
                if (bytes != null) {
                	// byte 형태의 데이터 지정.
                	bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
                } else if (file != null) {
                	// 파일 지정.
                	bis = new BufferedInputStream(new FileInputStream(file));
                } 
                if (bis != null) {
	                ZipEntry zentry = new ZipEntry(zipEntryName);
	                // Every entry is stamped with the time of writing, not the source file's own
	                // time.
	                zentry.setTime(new Date().getTime());
                    zos.putNextEntry(zentry);
                    byte[] buffer = new byte[1024];
                    int cnt = 0;
                    while ((cnt = bis.read(buffer, 0, 1024)) != -1) {
                        zos.write(buffer, 0, cnt);
                    }
                    zos.closeEntry();
                }
			} finally {
	            if (bis != null) bis.close();
	            if (bytes != null) {
	            	// Bytes are released after writing, so a second addZip of the same component
	            	// writes nothing unless it holds a File.
	            	bytes = null;
	            }
			}
		}
	}


	
	/**
	 * Extracts every entry under outputFolder. Any IOException ends extraction and is thrown, leaving
	 * the entries written so far.
	 */
	public static void unzip(File zipFile, String outputFolder) throws IOException {
        byte[] buffer = new byte[1024];
        File p = new File(outputFolder);

        if (!p.exists()) {
        	// mkdir makes only the last level, so a missing parent of outputFolder means the later
        	// streams fail.
        	p.mkdir();
        }

        ZipInputStream zis = null;
        ZipEntry ze = null;          
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
	        fis = new FileInputStream(zipFile);
	        zis = new ZipInputStream(fis);
	
	        ze = zis.getNextEntry();
	        
	        while (ze != null) {
	
	            String fileName = ze.getName();
	
	            File newFile = new File(outputFolder + File.separator + fileName);

	            // 출력 폴더 밖을 가리키는 entry는 건너뛴다.
	            if (!newFile.getCanonicalPath().startsWith(p.getCanonicalPath() + File.separator)) {
	                ze = zis.getNextEntry();
	                continue;
	            }
	
	            // Directory entries are created as folders and skipped.
	            if (ze.isDirectory()) {
	                newFile.mkdirs();
	                ze = zis.getNextEntry();
	                continue;
	            }
	            new File(newFile.getParent()).mkdirs();
	
	            fos = new FileOutputStream(newFile);
	
	            int len;
	            while ((len = zis.read(buffer)) > 0) {
	                fos.write(buffer, 0, len);
	            }
	
	            fos.flush();
	            fos.close();   
	
	            ze = zis.getNextEntry();
	        }
	
	    } finally {
	    	if (fis != null) {
	    		try {
	    			fis.close();
	    		} catch (IOException e2) {
	    		}
	    		fis = null;
	    	}
	    	if (fos != null) {
	    		try {
	    			fos.close();
				} catch (IOException e2) {
				}
	    		fos = null;
	    	}
	    	if (zis != null) {
	    		try {
	    			zis.closeEntry();
	    			zis.close();
	    		} catch (IOException e2) {
	    		}
	    		zis = null;
	    	}
	    	if (ze != null) {
	    		ze = null;
	    	}
	    }
	}
	
}
