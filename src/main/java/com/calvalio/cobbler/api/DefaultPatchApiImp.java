/*
 * Fetches the patch config over HTTP, caches every non-empty response and falls back to the cache
 * when the request fails or returns nothing. parseConfig reads the sdkVer section of the JSON,
 * collects patch ids from the strategies that match this game, app version and device, and keeps
 * the patches with those ids. getPatchConfig must run before parseConfig, because it stores the
 * versions the parser reads. downloadPatch adapts EditorDownloader's observer to
 * PatchDownloadCallback.
 */
package com.calvalio.cobbler.api;

import android.os.Build;
import android.text.TextUtils;

import com.calvalio.cobbler.Cobbler;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.bean.Strategy;
import com.calvalio.cobbler.constant.Constant;
import com.calvalio.cobbler.data.ConfigCache;
import com.calvalio.cobbler.data.EventRecorder;
import com.calvalio.cobbler.download.DownloadRequest;
import com.calvalio.cobbler.download.EditorDownloader;
import com.calvalio.cobbler.download.SimpleDownloadObserver;
import com.calvalio.cobbler.http.HttpClientUtils;
import com.calvalio.cobbler.utils.PatchLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultPatchApiImp implements PatchApi {
    /**
     * Set by each getPatchConfig call and read by parseConfig to pick the JSON section and match
     * strategies.
     */
    private String sdkVer;
    private String gameId;
    private String appVer;
    public DefaultPatchApiImp() {
        HttpClientUtils.getInstance().init();
    }

    @Override
    public List<Patch> getPatchConfig(String sdkVer, String gameId, String appVer) {
        this.sdkVer = sdkVer;
        this.gameId = gameId;
        this.appVer = appVer;
        try {
            String configStr = requestConfig();
            // Recorded whenever the request returns without IOException, even if the body turns
            // out to be empty.
            EventRecorder.defaultRecorder().configNetSuccess();
            if (!TextUtils.isEmpty(configStr)) {
                // Cached before parsing, so the cache keeps the latest non-empty response even
                // when that response fails to parse.
                putCache(configStr);
                return parseConfig(configStr);
            }
            // An empty body is reported as an error and falls through to the cached config.
            getConfigError(new Exception("response is empty"));

        } catch (IOException e) {
            getConfigError(e);
        }
        // Without a config from the network, the cached one is used.
        return parseConfig(getCache());
    }

    public String requestConfig() throws IOException {
        // The URL and headers come from the Cobbler singleton, so Cobbler.init must have run.
        return HttpClientUtils.doRequest(Cobbler.getInstance().configUrl())
                .setHeaders(Cobbler.getInstance().getPatchConfigParams())
                .execute();
    }

    /**
     * Returns null for an empty string, a false cobblerSwitch or a missing sdkVer section, and
     * otherwise a list that may be empty; a missing cobblerSwitch key throws inside the try and
     * yields the empty list.
     */
    public List<Patch> parseConfig(String configStr) {
        if (TextUtils.isEmpty(configStr)) {
            PatchLog.d(Constant.TAG, "parseConfig onError");
            return null;
        }

        List<Patch> patchList = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(configStr);
            boolean cobblerSwitch = result.getBoolean("cobblerSwitch");//补丁开关
            if (!cobblerSwitch) {
                return null;
            }
            JSONObject systemExtra = result.optJSONObject(sdkVer);
            if (systemExtra == null) {
                return null;
            }
            List<String> findPatchesIds = new ArrayList<>();
            // strategy
            {
                JSONArray strategyJSONArray = systemExtra.getJSONArray("strategy");
                // Each strategy has its own try, so a malformed entry is reported and skipped
                // while the rest are still matched against game, app version, SDK level, brand and
                // model.
                for (int j = 0; j < strategyJSONArray.length(); ++j) {
                    try {
                        JSONObject strategyJSONItem = strategyJSONArray.getJSONObject(j);
                        Strategy strategy = new Strategy();
                        strategy.parse(strategyJSONItem);

                        boolean match = strategy.matchPatchIds(gameId, appVer, Build.VERSION.SDK_INT, Build.BRAND, Build.MODEL);

                        if (match) {
                            // Ids are kept once, e.g. two matching strategies for patch "p1" add
                            // it a single time.
                            if (!findPatchesIds.contains(strategy.patchId)) {
                                findPatchesIds.add(strategy.patchId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        configParseError(e);
                    }
                }
            }
            // No strategy matched, so the patches array is never read.
            if (findPatchesIds.isEmpty()) {
                return patchList;
            }

            {
                JSONArray patches = systemExtra.getJSONArray("patches");
                int patchCount = patches.length();
                for (int i = 0; i < patchCount; ++i) {
                    try {
                        JSONObject patchJSONObject = patches.getJSONObject(i);
                        Patch patch = new Patch();
                        patch.parse(patchJSONObject);
                        // Only patches named by a matched strategy are kept, in the order of the
                        // patches array.
                        if (findPatchesIds.contains(patch.patchId)) {
                            patchList.add(patch);
                        }
                    } catch (Exception e) {
                        configParseError(e);
                    }
                }
            }

        } catch (Exception ex) {
            // Also catches a missing strategy or patches array, and in those cases the list
            // returned below is still empty.
            configParseError(ex);
        }
        return patchList;
    }


    @Override
    public void configParseError(Exception e) {
        PatchLog.printStackTrace(e);
        EventRecorder.defaultRecorder().configError(e);
    }

    @Override
    public void putCache(String config) {
        ConfigCache.putConfigCache(config);
    }

    @Override
    public String getCache() {
        return ConfigCache.getConfigCache();
    }

    @Override
    public void getConfigError(Exception e) {
        EventRecorder.defaultRecorder().configError(e);
    }

    @Override
    public void downloadPatch(final String url, final File targetFile, final PatchDownloadCallback callback) {
        // The downloader takes a name and a directory, so the target is split into both.
        String fileName = targetFile.getName();
        String filePath = targetFile.getParentFile().getAbsolutePath();
        final DownloadRequest downloadRequest = new DownloadRequest.Builder()
                .url(url)
                .fileName(fileName)
                .filePath(filePath).build();

        EditorDownloader.addTask(downloadRequest, new SimpleDownloadObserver() {
            @Override
            public void onLoading(long taskId, float speed, long totalSize, long loadSize, int progress) {
                callback.onLoading(totalSize, loadSize, progress);
            }

            @Override
            public void onFinish(long taskId, String filePath, String fileName) {
                callback.onFinish(targetFile);
            }

            @Override
            public void onError(long taskId, String error, long totalSize, long loadSize) {
                // The downloader's error text is wrapped in an Exception for the callback.
                callback.onError(new Exception(error));
            }
        });

        // The request is registered with its observer first, then started by the taskId it built.
        EditorDownloader.startTask(downloadRequest.taskId);
    }
}
