package com.calnelin.ibsheet.excel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.calnelin.ibsheet.util.CommonUtil;

public class ProtectXLSX {

	public static void encryptXLSX(String tempPath, String sPwd, File src, OutputStream out) throws IOException,
			InvalidFormatException, GeneralSecurityException {

		if (src == null || !src.exists())
			return;

		InputStream is = new FileInputStream(src);

		byte[] buf = new byte[8192];
		int c = 0;

		if (sPwd == null || "".equals(sPwd)) {
			// 암호화 안하는 경우는 루프 타고 return 한다.
			// buf : 8k = 8192
			while ((c = is.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, c);
				out.flush();
			}
			out.close();
			is.close();
			return;
		}

		// 1. 원본 파일을 임시 파일로 복사
		// 2. 임시 파일로 OPCPackage 생성
		// 3. OPCPackage 를 암호화 스트림에 저장
		// 4. 암호화된 파일을 전달받은 stream out을 통해 내려주기 처리
		// With no temp path the server tmpdir is used (see CommonUtil.getTempDir).
		String tempXlsx = CommonUtil.getTempDir(tempPath);
		tempXlsx += UUID.randomUUID().toString().replace("-", "");

		FileOutputStream fileOut = new FileOutputStream(tempXlsx);

		buf = new byte[8192];
		c = 0;
		// 원본 파일을 읽어 임시 파일에 쓴다.
		while ((c = is.read(buf, 0, buf.length)) > 0) {
			fileOut.write(buf, 0, c);
			fileOut.flush();
		}
		fileOut.close();

		// 암호화 정보 생성 (agile)

		POIFSFileSystem fs = new POIFSFileSystem();

		EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);

		Encryptor enc = info.getEncryptor();

		byte[] bPlainTxt = Base64.decodeBase64(sPwd);
		enc.confirmPassword(new String(bPlainTxt, 0, bPlainTxt.length));

		// read the OOXML file and write the encrypted file
		// 2. OPCPackage 생성
		File fTempXlsx = new File(tempXlsx);
		OPCPackage opc = OPCPackage.open(fTempXlsx, PackageAccess.READ_WRITE);
		// 3. 암호화 스트림에 저장
		OutputStream os = enc.getDataStream(fs);
		opc.save(os);
		opc.close();
		fTempXlsx.delete();

		// 4. 암호화된 파일을 전달받은 stream out을 통해 내려주기 처리
		fs.writeFilesystem(out);
		try {
			if (fs instanceof Closeable) {
				((Closeable)fs).close();
			}				 	
		}catch(Exception e) {}

		is.close();
		fs = null;
		is = null;

		try {
			out.flush();
			out.close();
		}catch(Exception e) {}
	}
}
