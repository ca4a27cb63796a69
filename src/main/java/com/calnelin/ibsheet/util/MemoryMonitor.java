/*
 * Samples JVM heap figures from Runtime and keeps the latest sample in static fields plus a
 * timestamped text line. Every public method calls calc first, so the figures it returns or writes
 * come from that call, not from an earlier one.
 */
package com.calnelin.ibsheet.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MemoryMonitor {

    private static Runtime runtime = Runtime.getRuntime();
    
    private static long max = 0L;
    private static long used = 0L;
    private static long total = 0L;
    private static long free = 0L;
    
    private static String memoryUse;
    
    /**
     * Used is derived as total minus free: for example, total 256 MB and free 100 MB give 156 MB.
     * Max is the heap ceiling, not the heap's current size.
     */
    private static void calc() {
        DecimalFormat format = new DecimalFormat("###,###,###.##");
        max = runtime.maxMemory();
        total = runtime.totalMemory();
        free = runtime.freeMemory();
        used = total - free;        
        
        memoryUse = new StringBuilder("[").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date())).append("]")       
            .append(" Max:").append(format.format(max)).append(", Total:").append(format.format(total))
            .append(", Free:").append(format.format(free)).append(", Used:").append(format.format(used))
            .toString();
    }
    
    public static String showMemory() {       
        
        calc();
        
        return memoryUse;
    }
    
    public static void writeMemory(String fileName) throws Exception {      
        calc();
        CommonUtil.appendFileLine(fileName, memoryUse);
    }
    
    public static long getUsed() {
        calc();
        return used;
    }
  
}
