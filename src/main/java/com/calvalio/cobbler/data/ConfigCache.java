/*
 * Stores the raw patch config string in the cobbler preferences under one key;
 * SharedPreferencesProvider.init must have run first.
 */
package com.calvalio.cobbler.data;

import com.calvalio.cobbler.utils.SharedPreferencesProvider;

/**
 * 补丁配置的本地缓存
 */
public class ConfigCache {
    private static final String KEY_CONFIG = "config";

    public static void putConfigCache(String config) {
        SharedPreferencesProvider.getPreferences().edit().putString(KEY_CONFIG, config).apply();
    }

    public static String getConfigCache() {
        // Returns null when nothing has been stored yet.
        return SharedPreferencesProvider.getPreferences().getString(KEY_CONFIG, null);
    }
}
