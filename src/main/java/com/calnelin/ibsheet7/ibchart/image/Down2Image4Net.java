package com.calnelin.ibsheet7.ibchart.image;

import com.calnelin.ibsheet7.ibchart.util.ChartCommon;

public class Down2Image4Net {

	/**
	 * This class is for the Asp.Net. 
	 * when we send the data to this, Trans coder will acts and create the image files. 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
	
		ChartCommon chartCommon = new ChartCommon();
		
		// Arguments are SVG path, output path, width and MIME type, in that order; fewer than four
		// throws.
		String svgFile = args[0];
		String fileName = args[1];
		String width = args[2];
		String type = args[3];
		
		// A non-numeric width throws here; widths over 8000 are capped, and zero or less leaves
		// sizing to the SVG.
		Float fImageWidth = new Float(width);
		if(fImageWidth > 8000) { fImageWidth = 8000f; }
		String svgURI = "";

		java.io.File file = new java.io.File(svgFile);
		
		svgURI = file.toURI().toString();
        
        // Call a method to create a converted file by the file type
        if(type.indexOf("application/pdf")>-1){// PDF File
	        // Types match by substring and the first match wins; an unmatched type writes nothing.
	        chartCommon.makePdf(fileName,svgURI);
        }else if(type.indexOf("image/png")>-1){// Png File
	        chartCommon.makePng(fileName,svgURI,fImageWidth);
        }else if(type.indexOf("image/jpeg")>-1){// Jpeg File
	        String result = chartCommon.makeJpg(fileName,svgURI,fImageWidth);
	        System.out.println(result);
        }else if(type.indexOf("application/xls")>-1){// Excel  : Very low resolution File
        	String imgFilePath = "";
        	// Excel embeds a JPEG rendered to fileName plus "_", which makeExcel deletes
        	// afterwards.
        	imgFilePath = chartCommon.makeJpg(fileName+"_",svgURI,fImageWidth);
	        chartCommon.makeExcel(fileName,imgFilePath);
        }
	}
}
