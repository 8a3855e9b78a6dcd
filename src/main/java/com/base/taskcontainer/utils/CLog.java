/*
 * Debug log for the task container, passing straight to Log.d.
 */
package com.base.taskcontainer.utils;

import android.util.Log;

/**
 * 任务容器的调试日志
 */
public class CLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
