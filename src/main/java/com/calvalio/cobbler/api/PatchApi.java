/*
 * Network and cache operations the patch flow calls: fetching and caching the patch list,
 * reporting config errors, and downloading a patch file with progress through
 * PatchDownloadCallback.
 */
package com.calvalio.cobbler.api;

import com.calvalio.cobbler.bean.Patch;

import java.io.File;
import java.util.List;

/**
 * 补丁配置的获取、缓存与补丁下载
 */
public interface PatchApi {
    List<Patch> getPatchConfig(String sdkVer, String gameId, String appVer);

    void configParseError(Exception e);

    void putCache(String config);

    String getCache();

    void getConfigError(Exception e);

    void downloadPatch(String url, File targetFile, PatchDownloadCallback callback);

    interface PatchDownloadCallback {
        void onLoading(long total, long loaded, int progress);

        void onFinish(File file);

        void onError(Exception e);
    }
}
