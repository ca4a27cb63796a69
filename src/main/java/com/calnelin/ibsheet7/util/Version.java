/*
 * Builds a text report of the library versions present at runtime, headed by this jar's own
 * version banner. For each library, one class is taken from it, and the jar that loaded that class
 * is found. The jar's manifest gives a title and version, which are added in a fixed block with
 * the class name, jar path and, for some entries, a required minimum version. The report is
 * returned by getVersion or printed by main. Each listed class is referenced directly, so the
 * libraries must be on the classpath for this class to run.
 */
package com.calnelin.ibsheet7.util;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * @desc ibsheet에 jar version을 알려준다. 
 * - 해당 소스 또는 Version 클래스를 사용해서, 업그레이드 작업이 완료되면 반드시 잘되었는지 확인해 본다.
 * - POI : JXL 엑셀 관련이 3.8 beta3 이상이어야 동작한다.
 * - 엑셀 관련 동작은 반드시 확인해 보아야 한다.
 */
public final class Version {
    private static final String jar_version_ = "ibsheet7-1.1.48";
    private static final String sheet_version_ = "IBSheet(H) 7.0.0.0-20131018-17~";
    private static final String chart_version_ = "IBCahrt(H) 7.0.0.0-20130808-15~";
    private static final String delim_ = "********************************************************************************\n";
    /**
     * Header block placed at the top of every report, framing the three version strings between
     * delimiter lines.
     */
    private static final String version_ = delim_ + 
                                            "# " + jar_version_ + "\n" + 
                                            "# " + sheet_version_ + "\n" + 
                                            "# " + chart_version_ + "\n" + 
                                            delim_;
        
    public static String getVersion() throws Exception {
        return getJarVersion();
    }
    
    public static void main(String[] arg) throws Exception {
        System.out.println(getJarVersion());
    }
    
    /**
     * Collects one info block per probe class in a fixed order, then prepends the version header.
     * For example, the Workbook probe yields a block naming that class, its jar path, the jar's
     * title and version, and the POI requirement line.
     */
    private static String getJarVersion() throws Exception {
    	StringBuilder sb = new StringBuilder();
    	
    	String requiredVersion = "";
        Class classInfo = null;
        
        // 1. poi
        requiredVersion = "POI 3.8 beta3 or later";
        classInfo = org.apache.poi.ss.usermodel.Workbook.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        requiredVersion = "POI 3.8 beta3 or later";
        classInfo = org.apache.poi.POIXMLDocument.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        requiredVersion = "POI 3.8 beta3 or later";
        classInfo = org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookPr.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        // An empty requirement means the block gets no "Required Version" line.
        requiredVersion = "";
        classInfo = org.apache.xmlbeans.XmlBeans.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        requiredVersion = "";
        classInfo = org.dom4j.Document.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        requiredVersion = "";
        classInfo = org.apache.commons.codec.digest.DigestUtils.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
        requiredVersion = "";
        classInfo = org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook.class;
        sb.append(getJarInfo(requiredVersion, classInfo));
        
    	// The header goes first and the library blocks follow, each already ending with a
    	// delimiter.
    	return new StringBuilder()
    			.append(Version.version_)
    			.append(sb.toString()).toString();
    }
    
    private static String getJarInfo(String requiredVersion, Class classInfo) throws Exception {

        // Resolves the location the class was loaded from to a file path, and expects that
        // location to be a jar file with a manifest.
        String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        
        JarFile jarFile = new JarFile(new File(jarPath));
        Manifest manifest = jarFile.getManifest();
        Attributes attributes = manifest.getMainAttributes();
        String jar_version = attributes.getValue("Implementation-Version");
        String jar_title = attributes.getValue("Implementation-Title");
        // Closed here because every value needed from the manifest has already been read into
        // strings.
        jarFile.close();
        
        StringBuilder sb = new StringBuilder();
        // Missing manifest attributes become empty strings, so the report prints a blank rather
        // than "null".
        jar_version = (jar_version == null) ? "" : jar_version;
        jar_title = (jar_title == null) ? "" : jar_title;
        
        sb.append("Class Info  : ").append(classInfo.getName()).append("\n");
        
        sb.append("jar path    : ").append(jarPath).append("\n");
        sb.append("jar Version : ").append(jar_title).append(" ").append(jar_version).append("\n");
        // Required versions are only printed for entries that set one.
        if(!requiredVersion.equals(""))
        	sb.append("Required Version : ").append(requiredVersion).append("\n");
        
        // Each block ends with the delimiter so blocks stay visually separated when concatenated.
        sb.append(delim_);
        
        return sb.toString();
    }
}
