/*
 * Writes a POI workbook to a stream, applying agile-mode Office encryption when a Base64 password
 * is given. The workbook is saved to a uniquely named temp file, reopened as an OPC package, and
 * saved again through the encryptor into an in-memory POIFS container. That container is then
 * written to the caller's stream, after the temp file has been deleted.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.apache.poi.ss.usermodel.Workbook;

public class ProtectXLSX {
	
	/**
	 *
	 * XLSX file password protection settings
	 *
	 * @param tempPath		temp path
	 * @param sPwd			password (base64 encoded)
	 * @param workbook		excel object
	 * @param out			output stream
	 * @throws IOException
	 * @throws InvalidFormatException
	 * @throws GeneralSecurityException
	 */
	public static void encryptXLSX(String tempPath, String sPwd, Workbook workbook, OutputStream out) throws IOException, InvalidFormatException, GeneralSecurityException {
		
	    // A null or empty password writes the workbook unencrypted and creates no temp file.
	    if(sPwd == null || sPwd.equals("")) {
	        workbook.write(out);
	        return;
	    }
	   
	    String tempXlsx = tempPath;
	    // A separator is added only when missing, so "/tmp" becomes "/tmp/" before the random
	    // name.
	    if(tempXlsx.endsWith("/") == false && tempXlsx.endsWith("\\") == false) tempXlsx += "/";
	    tempXlsx += UUID.randomUUID().toString().replace("-", ""); 
	    FileOutputStream fileOut = new FileOutputStream(tempXlsx);
	    workbook.write(fileOut);
	    fileOut.close();
	    
	    POIFSFileSystem fs = new POIFSFileSystem();
	    EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
	    Encryptor enc = info.getEncryptor();
	    
		byte[] bPlainTxt = Base64.decodeBase64(sPwd);		
	    // The decoded bytes are turned into the password string with the platform default charset.
	    enc.confirmPassword(new String(bPlainTxt, 0, bPlainTxt.length));
	    
	    File fTempXlsx = new File(tempXlsx);
	    OPCPackage opc = OPCPackage.open(fTempXlsx, PackageAccess.READ_WRITE);
	    OutputStream os = enc.getDataStream(fs);
	    opc.save(os);
	    opc.close();
	    // The temp file is deleted only after opc.close(), once the package no longer uses it.
	    fTempXlsx.delete();
	    fs.writeFilesystem(out);
	}
}
