/*
 * Stand-in for the maker's HTTP library (com.http.lib): posts work to the main looper.
 */
package com.http.lib.utils;

import android.os.Handler;
import android.os.Looper;

public class HttpUtils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
