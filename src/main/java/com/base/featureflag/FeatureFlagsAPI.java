/*
 * Fetches feature flags as string key-value pairs from a server and answers lookups with a
 * disk-cached fallback. The single instance loads the last saved response into featureMapCache
 * when it is constructed. init sends one GET and, depending on the outcome, fills featureMap from
 * the fresh response or from the disk copy, then calls the caller's OnFinish on the UI thread.
 * Lookups prefer featureMap once it holds entries and otherwise use the snapshot taken at
 * construction. They return the given default for empty keys or missing values.
 */
package com.base.featureflag;

import android.app.Application;
import android.text.TextUtils;

import com.base.cachelib.CacheHelper;
import com.base.commonlib.device.DeviceUtil;
import com.http.lib.HttpClientUtils;
import com.http.lib.callback.StringCallback;
import com.http.lib.exception.HttpException;
import com.http.lib.utils.HttpUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

public class FeatureFlagsAPI {
    /**
     * Flags fetched by the current init; stays empty until a response with a non-empty data map
     * arrives or the disk fallback runs.
     */
    private Map<String, String> featureMap = new HashMap<>();

    /**
     * Snapshot of the disk cache taken once in the constructor; init never refreshes it, so it
     * reflects a response saved by an earlier run.
     */
    private Map<String, String> featureMapCache = new HashMap<>();

    private String gameId;

    private OnFinish onFinish;

    public FeatureFlagsAPI() {
        featureMapCache = getCache();
    }

    private static FeatureFlagsAPI INSTANCE;

    public static FeatureFlagsAPI getInstance() {
        // The check and the creation run under the class lock, so concurrent first calls share one
        // instance.
        synchronized (FeatureFlagsAPI.class) {
            if (INSTANCE == null) {
                INSTANCE = new FeatureFlagsAPI();
            }
        }
        return INSTANCE;
    }

    public void init(Application application, String host, String flagPath, String deviceId, String deviceBrand, String deviceModel,
                     String osVersion, String userId, String gameId, String channelId, String productId, String sdkVersion, final OnFinish onFinish) {
        // Fails fast with IllegalArgumentException, before any request is sent, when application
        // is null.
        checkParams(application);
        DeviceUtil.getInstance(application).init(application);
        Map<String, Object> paramsMap = new HashMap<>();
        // A new random requestId is sent on each init call.
        paramsMap.put("requestId", UUID.randomUUID().toString());
        paramsMap.put("userId", userId);
        paramsMap.put("deviceId", deviceId);
        paramsMap.put("gameId", gameId);
        paramsMap.put("channelId", channelId);
        paramsMap.put("sdkVersion", sdkVersion);
        paramsMap.put("deviceBrand", deviceBrand);
        paramsMap.put("deviceModel", deviceModel);
        paramsMap.put("os", "android");
        paramsMap.put("productId", productId);
        paramsMap.put("osVersion", osVersion);
        HttpClientUtils.doGet(host)
                .setRequestPath(flagPath)
                .setParams(paramsMap)
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(Request request, String s) {
                        super.onSuccess(request, s);
                        if (!TextUtils.isEmpty(s)) {
                            FeatureResponse response = null;
                            try {
                                response = new Gson().fromJson(s, FeatureResponse.class);
                            } catch (Exception e) {
                                response = null;
                            }
                            if (response != null) {
                                if (response.getData() != null && response.getData().getDataMap() != null) {
                                    Map<String, String> featureMapTmp = response.getData().getDataMap();
                                    // The raw response text is saved whenever it parses with a
                                    // non-null data map, even an empty one. An empty map is still
                                    // saved but leaves featureMap with its earlier values.
                                    saveConfig(s);
                                    if (!(featureMapTmp == null || featureMapTmp.isEmpty())) {
                                        featureMap.clear();
                                        featureMap.putAll(featureMapTmp);
                                    }
                                }
                            } else {
                                // Reached when the body is non-empty but Gson throws or yields
                                // null; an empty body changes nothing.
                                String cacheFeature = getConfig();
                                if (!TextUtils.isEmpty(cacheFeature)) {
                                    response = new Gson().fromJson(cacheFeature, FeatureResponse.class);
                                    if (response.getData() != null && response.getData().getDataMap() != null) {
                                        Map<String, String> featureMapTmp = response.getData().getDataMap();
                                        if (!(featureMapTmp == null || featureMapTmp.isEmpty())) {
                                            featureMap.clear();
                                            featureMap.putAll(featureMapTmp);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, HttpException e) {
                        super.onError(request, e);
                        // On failure, the last saved response, if there is one, fills featureMap.
                        String cacheFeature = getConfig();
                        if (!TextUtils.isEmpty(cacheFeature)) {
                            FeatureResponse response = new Gson().fromJson(cacheFeature, FeatureResponse.class);
                            if (response.getData() != null && response.getData().getDataMap() != null) {
                                Map<String, String> featureMapTmp = response.getData().getDataMap();
                                if (!(featureMapTmp == null || featureMapTmp.isEmpty())) {
                                    featureMap.clear();
                                    featureMap.putAll(featureMapTmp);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The callback is posted to the UI thread and uses the onFinish parameter,
                        // not the field.
                        HttpUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onFinish != null) {
                                    onFinish.onFinish();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Returns the saved data map, or a new empty map when nothing is saved or the saved response
     * has no data map.
     */
    private Map<String, String> getCache() {
        String cacheFeatureMap = getConfig();
        if (!TextUtils.isEmpty(cacheFeatureMap)) {
            FeatureResponse response = new Gson().fromJson(cacheFeatureMap, FeatureResponse.class);
            if (response.getData() != null && response.getData().getDataMap() != null) {
                return response.getData().getDataMap();
            }
        }
        return new HashMap<>();
    }

    private void checkParams(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("param Application is null");
        }
    }

    private void saveConfig(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        CacheHelper.getInstance().putDiskCache(Constants.FEATURE_FLAG_CONFIG, value, -1L, null);
    }

    private String getConfig() {
        return CacheHelper.getInstance().getDiskCache(Constants.FEATURE_FLAG_CONFIG, String.class);
    }

    public String getFeatureFlagByKey(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (featureMap != null && !featureMap.isEmpty()) {
            // Once featureMap has entries the cache is not consulted: with featureMap {a=1} and
            // cache {b=2}, key b returns defaultValue.
            return featureMap.get(key) == null ? defaultValue : featureMap.get(key);
        }
        if (featureMapCache != null && !featureMapCache.isEmpty()) {
            return featureMapCache.get(key) == null ? defaultValue : featureMapCache.get(key);
        }
        return defaultValue;
    }

    /**
     * Reads only the snapshot taken at construction and ignores anything fetched by init.
     */
    public String getCacheFeatureFlagByKey(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (featureMapCache != null && !featureMapCache.isEmpty()) {
            return featureMapCache.get(key) == null ? defaultValue : featureMapCache.get(key);
        }
        return defaultValue;
    }


    public Map<String, String> getAllFeature() {
        // Returns the live featureMap itself when it is non-empty; otherwise it reparses the disk
        // copy on each call and returns null when neither yields a map.
        if (featureMap != null && featureMap.size() > 0) {
            return featureMap;
        } else {
            String cacheFeatureMap = getConfig();
            if (!TextUtils.isEmpty(cacheFeatureMap)) {
                FeatureResponse response = new Gson().fromJson(cacheFeatureMap, FeatureResponse.class);
                if (response.getData() != null && response.getData().getDataMap() != null) {
                    return response.getData().getDataMap();
                }
            }
        }
        return null;
    }

    public interface OnFinish {
        void onFinish();
    }
}
