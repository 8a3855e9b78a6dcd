/*
 * Stand-in for the maker's cache library (com.base.cachelib), which no registry serves: a disk
 * cache of strings, one file a key under the app's cache dir, so values outlive the process.
 * The app hands it its context once at start through init.
 */
package com.base.cachelib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CacheHelper {
    private static final CacheHelper INSTANCE = new CacheHelper();

    private File cacheDir;

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        cacheDir = new File(context.getCacheDir(), "cachelib");
        cacheDir.mkdirs();
    }

    /**
     * Keeps value under key for expire milliseconds; -1 never expires. The callback, when given,
     * runs once the value is written. Nothing is kept before init.
     */
    public synchronized void putDiskCache(String key, String value, long expire, Runnable callback) {
        if (cacheDir == null) {
            return;
        }
        long deadline = expire < 0 ? -1 : System.currentTimeMillis() + expire;
        try {
            Files.write(new File(cacheDir, key).toPath(), (deadline + "\n" + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("CacheHelper", "write " + key, e);
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The value kept under key, or null when there is none or it has expired.
     */
    public synchronized <T> T getDiskCache(String key, Class<T> type) {
        File file = cacheDir == null ? null : new File(cacheDir, key);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int split = content.indexOf('\n');
            long deadline = Long.parseLong(content.substring(0, split));
            if (deadline >= 0 && deadline < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            return type.cast(content.substring(split + 1));
        } catch (IOException e) {
            Log.e("CacheHelper", "read " + key, e);
            return null;
        }
    }
}
