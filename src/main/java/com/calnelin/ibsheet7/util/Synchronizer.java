/*
 * Limits concurrent work to a fixed number of permits held in one shared semaphore, which init
 * must set up before use or release is called; callers take a permit with use and must hand it
 * back with release.
 */
package com.calnelin.ibsheet7.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Synchronizer {
    static Semaphore sync_;

    public static void init(int limit) {
        sync_ = Factory.getSync(limit);
    }
    
    public static boolean use(boolean wait) throws InterruptedException {
        return use(wait, 30);
    }
    
    public static boolean use(boolean wait, long waitTime) throws InterruptedException {
        boolean re = false;
        if(wait == false) re = sync_.tryAcquire();
        else {
            // A negative wait time falls back to the 30-second default, and the timeout is always
            // counted in seconds.
            if(waitTime < 0) waitTime = 30;
            re = sync_.tryAcquire(waitTime, TimeUnit.SECONDS);
        }
        
        return re;
    }
    
    public static void release() {
        sync_.release();
    }
    
    public static class Factory {
        static Semaphore sync_;
        static int limit_;
        
        public static Semaphore getSync(int limit) {
            // Only the first call creates the semaphore, so a later init with a different limit
            // still gets the first limit.
            if(sync_ == null) {
                limit_ = limit;
                sync_ = new Semaphore(limit);
            }
            return sync_;
        }
    }
}
