package com.calnelin.ibsheet7.ibchart.util;

import com.calnelin.ibsheet7.ibsheet.hwpml.HMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;

/**
 * Each make method writes to fileName, overwriting any existing file, and returns that same path.
 */
public class ChartCommon {

	
	/**
	 * Create a Jpg file.
	 * 
	 * @param fileName
	 * @param svgURI
	 * @param imgWidth
	 * @return File's Full path
	 * @throws Exception
	 */
	public String makeJpg(String fileName, String svgURI, Float imgWidth) throws Exception
	{
		TranscoderInput input = new TranscoderInput(svgURI);
		OutputStream ostream = null;
		TranscoderOutput output = null;
	
		ostream = new FileOutputStream(fileName);
	
		output = new TranscoderOutput(ostream);
		// Convert. 
		
		JPEGTranscoder jpegTranscoder = new JPEGTranscoder(); // New Transcoder
		// 1 is the top of the 0 to 1 quality range.
		jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,new Float(1));
		// image's quality  (higher is the best)
		if(imgWidth>0){jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH,new Float(imgWidth));}
		// Without a positive width the SVG's own size is used; with one, height follows the aspect
		// ratio.
		jpegTranscoder.transcode(input, output);
	
		// And the end
		
		ostream.flush();
		ostream.close();
		
		return fileName;
	}
	
	/**
	 * Create a png file
	 * 
	 * @param fileName
	 * @param svgURI
	 * @param imgWidth
	 * @return File's full path
	 * @throws Exception
	 */
	public String makePng(String fileName, String svgURI, Float imgWidth) throws Exception{
		TranscoderInput input = new TranscoderInput(svgURI);
		OutputStream ostream = null;
		TranscoderOutput output = null;

		ostream = new FileOutputStream(fileName);

		output = new TranscoderOutput(ostream);
		// Convert.

		PNGTranscoder pngTranscoder = new PNGTranscoder(); // New Transcoder
		// A width of zero or less skips the hint, so the SVG's own size is used.
		if(imgWidth>0){pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH,new Float(imgWidth));}
		pngTranscoder.transcode(input, output);
	
		// And the end
		
		ostream.flush();
		ostream.close();
	
		return fileName;
	}
	
	/**
	 * Create a pdf file. 
	 * 
	 * @param fileName
	 * @param svgURI
	 * @return file's full path
	 * @throws Exception
	 */
	public String makePdf(String fileName, String svgURI) throws Exception
	{
		TranscoderInput input = new TranscoderInput(svgURI);
		OutputStream ostream = null;
		TranscoderOutput output = null;
	
		ostream = new FileOutputStream(fileName);
	
		output = new TranscoderOutput(ostream);
		// Convert.
	
		PDFTranscoder pdfTranscoder = new PDFTranscoder(); // New Transcoder
		pdfTranscoder.transcode(input, output); // And the end
	
		ostream.flush();
		ostream.close(); 
		
		return fileName;
	}
	
	/**
	 * Create a excel file.
	 * 
	 * @param fileName
	 * @param imgFilePath
	 * @return
	 * @throws Exception
	 */
	public String makeExcel(String fileName, String imgFilePath) throws Exception
	{
		OutputStream ostream = new FileOutputStream(fileName);
		Workbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		InputStream chartImage = new FileInputStream(imgFilePath);

		byte[] bytes = IOUtils.toByteArray(chartImage);
		// The picture is registered as JPEG, so imgFilePath must hold JPEG data, as makeJpg
		// writes.
		int picIndex = workbook.addPicture( bytes, Workbook.PICTURE_TYPE_JPEG );
		chartImage.close(); 

		HSSFPatriarch drawing = (HSSFPatriarch) sheet.createDrawingPatriarch();
		ClientAnchor anchor = new HSSFClientAnchor();
		// Anchor indices are zero-based, so the picture's top-left corner sits at cell B2.
		anchor.setCol1(1); 
		anchor.setRow1(1);

		HSSFPicture picture = drawing.createPicture( anchor, picIndex );
		// resize() stretches the anchor to the image's own size, so the picture must already be
		// created.
		picture.resize(); // ResizeX2로 해상도 높일 수도 있음

		// The image bytes are already copied into the workbook, so the source image is deleted
		// only after writing.
		workbook.write(ostream);
		ostream.flush();
		ostream.close();
		
		// 사용된 이미지파일 삭제
		mDeleteFile(imgFilePath);
		return fileName;
	}
	
	/**
	 * Create a HWPML file.
	 * 
	 * @param fileName
	 * @param imgFilePath
	 * @param isLandscape
	 * @return
	 * @throws Exception
	 */
	public String makeHmlFile(String fileName, String imgFilePath, boolean isLandscape) throws Exception
	{
		// The image is framed by an empty line before and after.
		HMLHelper helper = new HMLHelper(isLandscape);
		helper.makeHml();
		helper.addLine("");
		helper.addImage(imgFilePath);
		helper.addLine("");
		helper.saveFile(fileName);
		
		// Delete 이미지파일 삭제
		mDeleteFile(imgFilePath);
		
		return fileName;
	}

	/**
	 * Create a HWPML file.
	 * 
	 * @param fileName
	 * @param imgFilePath
	 * @return
	 * @throws Exception
	 */
	public String makeHmlFile(String fileName, String imgFilePath) throws Exception
	{
		// Defaults to landscape.
		return makeHmlFile(fileName, imgFilePath, true);
	}
	
	/**
	 * Get a unique string using UUID method.
	 * 
	 * @return
	 */
	public static String getUniqueId(){
		return UUID.randomUUID().toString();
	}
		
	
	/**
	 * Delete file
	 * 
	 * @param path - file's path
	 */
	public void mDeleteFile(String path) throws Exception
	{
		 // An empty path is skipped; a null path throws here.
		 if(path.equals("")) return;
		 try
		 {
			 File myFile=null;
			 myFile = new File(path);
			 // A failed delete returns false, which is ignored, and any exception is swallowed.
			 myFile.delete();
		 }
		 catch(Exception e)
		 {
			 return;
		 }
	}
	
}
