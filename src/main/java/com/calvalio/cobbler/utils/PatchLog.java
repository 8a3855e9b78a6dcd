/*
 * Debug and error logging gated by one static flag, which starts false, so nothing is written
 * until debuggable(true) is called.
 */
package com.calvalio.cobbler.utils;

import android.util.Log;

import com.calvalio.cobbler.constant.Constant;

/**
 * 补丁日志，仅在 debuggable 时输出
 */
public class PatchLog {
    private static boolean debuggable;

    public static void debuggable(boolean isDebuggable) {
        debuggable = isDebuggable;
    }

    public static void d(String tag, String msg) {
        if (debuggable) {
            Log.d(tag, msg);
        }
    }

    public static void printStackTrace(Throwable e) {
        if (debuggable) {
            // Errors always use the module tag, with an empty message.
            Log.e(Constant.TAG, "", e);
        }
    }
}
