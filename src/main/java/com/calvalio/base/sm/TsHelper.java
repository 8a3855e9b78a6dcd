/*
 * Keeps a millisecond timestamp in curTime, which a dedicated HandlerThread refreshes every
 * UPDATE_INTERVAL (5) ms once init runs, while getCurTs reads System.currentTimeMillis() directly.
 */
package com.calvalio.base.sm;

import android.os.Handler;
import android.os.HandlerThread;

public class TsHelper {
    private static volatile long curTime;
    private static int UPDATE_INTERVAL = 5;
    private static HandlerThread mTimeThread = new HandlerThread("TsHelper");
    private static Handler mHandler;
    private static Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            curTime = System.currentTimeMillis();
            mHandler.postDelayed(updateTimeRunnable, UPDATE_INTERVAL);
        }
    };

    /**
     * Must run only once, because a second call starts the same HandlerThread again and
     * Thread.start rejects that with IllegalThreadStateException.
     */
    static void init() {
        curTime = System.currentTimeMillis();
        mTimeThread.start();
        mHandler = new Handler(mTimeThread.getLooper());
        mHandler.postDelayed(updateTimeRunnable, UPDATE_INTERVAL);
    }

    public static long getCurTs() {
        return System.currentTimeMillis();
    }
}
