/*
 * Counts audio frames passing each pipeline stage and logs, about every ten seconds, each count as
 * an average per second since logging began. Stage hooks bump shared static counters. start()
 * zeroes the counters and launches the logging thread, and stop() signals it to end. All state is
 * static, so one set of counts is shared across the whole process.
 */
package com.taltario.qtalk.media.audio;

import com.taltario.qtalk.util.Log;

/*
 * For audio statistic analytical only.
 * While running, statistic information is output every 10 seconds.
*/
public class StatisticAnalyzer {
    private static final String TAG = "StatisticAnalyzer";
    
    public static final boolean ENABLE = true;
    
    private static long mCountCapture = 0;
    private static long mCountControl = 0;
    private static long mCountEncode = 0;
    private static long mCountSend = 0;
    private static long mCountRecv = 0;
    private static long mCountDecode = 0;
    private static long mCountRender = 0;
    
    private static DisplayThread mDthread = null;
    
    public static void onCaptureSuccess() {
        ++mCountCapture;
    }
    
    public static void onControlSuccess() {
        ++mCountControl;
    }
    
    public static void onEncodeSuccess() {
        ++mCountEncode;
    }
    
    public static void onSendSuccess() {
        ++mCountSend;
    }
    
    public static void onRecvSuccess() {
        ++mCountRecv;
    }
    
    public static void onDecodeSuccess() {
        ++mCountDecode;
    }
    
    public static void onRenderSuccess() {
        ++mCountRender;
    }
    
    /**
     * Acts only when no thread exists, so a second start() while running neither resets the
     * counters nor starts another logger.
     */
    public static void start() {
        if (null == mDthread) {
            mCountCapture = 0;
            mCountControl = 0;
            mCountEncode = 0;
            mCountSend = 0;
            mCountRecv = 0;
            mCountDecode = 0;
            mCountRender = 0;
            
            mDthread = new DisplayThread();
            mDthread.start();
        }
    }
    
    /**
     * The thread is not interrupted, so if it is asleep it wakes, logs once more and then exits. A
     * start() right after this makes a fresh thread and zeroes the counters.
     */
    public static void stop() {
        if (null != mDthread) {
            mDthread.mRunning = false;
            mDthread = null;
        }
    }
    
    static class DisplayThread extends Thread {
        /**
         * Volatile so that the false written by stop() on another thread is seen by the loop.
         */
        private volatile boolean mRunning = false;
        public DisplayThread() {
            mRunning = true;
        }
        
        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            
            while (mRunning) {
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException e) {
                }
                // Rates are averaged over the whole run, not the last interval, and truncated by
                // integer division; for example, 505 captures after 10 seconds log as 50.
                long gap = (System.currentTimeMillis()-start)/1000;
                Log.l(TAG, "Audio => Capture:"+mCountCapture/gap+" Encode:"+mCountEncode/gap+
                                      " Send:"+mCountSend/gap+" Recv:"+mCountRecv/gap+
                                      " Decode:"+mCountDecode/gap+" Render:"+mCountRender/gap);
            }
        }
    }
}
