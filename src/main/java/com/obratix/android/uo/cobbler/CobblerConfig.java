/*
 * Supplies the Cobbler patch library with its settings and with a PatchApi that fetches, parses
 * and downloads patches. getPatchConfig calls requestConfig, which blocks for up to 15 seconds on
 * an asynchronous GET to HotDeployConfigCons.HOST through the "HotDeployClient" OkHttp client.
 * That client carries HotDeployInterceptor, which adds device and game query parameters. The JSON
 * array in the response's data field becomes a list of Patch objects. downloadPatch hands each
 * patch URL to EditorDownloader and relays its progress, finish and error events to the library's
 * callback. Only "custom" events from the reporter are forwarded to Track.
 */
package com.obratix.android.uo.cobbler;

import android.app.Application;
import android.text.TextUtils;

import com.base.trackingdata.Track;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.utils.AppUtil;
import com.obratix.android.uo.utils.HotFixTool;
import com.calvalio.cobbler.ConfigProvider;
import com.calvalio.cobbler.api.PatchApi;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.callback.CobblerCallback;
import com.calvalio.cobbler.data.EventRecorder;
import com.calvalio.cobbler.data.ICobblerData;
import com.calvalio.cobbler.download.DownloadRequest;
import com.calvalio.cobbler.download.EditorDownloader;
import com.calvalio.cobbler.download.SimpleDownloadObserver;
import com.calvalio.cobbler.utils.PatchLog;
import com.http.lib.HttpClientUtils;
import com.http.lib.callback.StringCallback;
import com.http.lib.exception.HttpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CobblerTask builds one instance per run and passes it to Cobbler.getInstance().init, so every
 * getter here answers from that run's app and callback.
 */
public class CobblerConfig implements ConfigProvider {
    /**
     * Request path appended to HotDeployConfigCons.HOST in requestConfig.
     */
    private static final String PLUGIN_CONFIG_PATH = "/sdk-hot-deploy/patchPackage/client/config";

    private final Application app;

    /**
     * CobblerTask passes an InternalCobblerCallback here, which ends its startup task once all
     * high-priority patches are done.
     */
    private final CobblerCallback callback;

    public CobblerConfig(Application app, CobblerCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    @Override
    public Application getApplication() {
        return app;
    }

    @Override
    public String gameId() {
        return BSGameInfo.getInstance().appId;
    }

    @Override
    public String sdkVer() {
        return "3.3.9";
    }

    @Override
    public String appVer() {
        // Reads the version name through HotFixTool's application rather than the app field given
        // to the constructor.
        return AppUtil.getAppVersionName(HotFixTool.getInstance().application);
    }

    @Override
    public boolean debuggable() {
        return false;
    }

    @Override
    public ICobblerData reporter() {
        // A new reporter is made on each call; every event is logged, but only type "custom"
        // reaches Track, and any exception from Track is swallowed so reporting never breaks
        // patching.
        return new ICobblerData() {
            @Override
            public void trackData(String type, String action, String remark, Map<String, String> extraData) {
                PatchLog.d("cobbler_data", action + " " + extraData.toString());
                try {
                    switch (type) {
                        case "custom":
                            Track.getInstance().reportCustomEvent(
                                    true, "cobbler", action, remark, "1", extraData);
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public Map<String, String> deviceParams() {
                return null;
            }
        };
    }

    @Override
    public PatchApi patchRequest() {
        // A new instance is returned on each call, but its static block registers the HTTP client
        // only once, when the class is first initialized.
        return new PackageManagerPatchApi();
    }

    @Override
    @Deprecated
    public String configUrl() {
        return "http://static.cobbler-sdk.example/gamesdk/cobbler/config";
    }

    @Override
    public CobblerCallback getCallback() {
        return callback;
    }

    /**
     * 获取Pat补丁服务本地实现
     */
    private static class PackageManagerPatchApi implements PatchApi {
        static {
            // Registers the interceptor-equipped client under the tag that requestConfig selects
            // with setHttpClientTag; without this the config request would lack its query
            // parameters.
            HttpClientUtils.addHttpClient("HotDeployClient", new OkHttpClient.Builder().addInterceptor(new HotDeployInterceptor()).build());
        }

        @Override
        public List<Patch> getPatchConfig(String sdkVer, String gameId, String appVer) {
            String configStr = requestConfig();  // 首先尝试网络请求获取配置

            // requestConfig gives null on an HTTP error, a code other than "0000", a parse
            // failure, a 15-second timeout or an interrupt.
            if (configStr == null) {  // 网络请求失败，尝试从本地缓存获取配置
                configStr = getCache();
            } else {
                EventRecorder.defaultRecorder().configNetSuccess();
            }

            // parseContent returns "" when the response has no data field, so such a reply lands
            // here and yields an empty list.
            if (TextUtils.isEmpty(configStr)) {  // 缓存配置也为空，离线状态也置空本地缓存
                putCache("");
                return Collections.emptyList();
            }

            List<Patch> patchModels = new ArrayList<>();

            try {
                // 解析JSON
                JSONArray jsonArray = new JSONArray(configStr);
                int length = jsonArray.length();

                // If an element is not an object, optJSONObject returns null and the next line
                // throws; patches added before it are still returned, but putCache(configStr) is
                // skipped.
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    Patch remoteModel = new Patch();
                    // Server keys map to differently named fields, e.g. packageMd5 to patchSign; a
                    // missing key gives "" for strings and false for highPriority.
                    remoteModel.patchId = jsonObject.optString("packageId");
                    remoteModel.patchName = jsonObject.optString("packageName");
                    remoteModel.patchSign = jsonObject.optString("packageMd5");
                    remoteModel.downloadUrl = jsonObject.optString("packageUrl");
                    remoteModel.highPriority = jsonObject.optBoolean("highPriority");
                    remoteModel.patchesInfoImplClassFullName = jsonObject.optString("packageInfoClass");

                    // A patch without packageInfoClass falls back to the default implementation
                    // class name.
                    if (TextUtils.isEmpty(remoteModel.patchesInfoImplClassFullName)) {
                        remoteModel.patchesInfoImplClassFullName = "com.base.cobbler.patch.PatchesInfoImpl";
                    }

                    patchModels.add(remoteModel);
                }

                // Cached only after every element parsed, so a failure partway never stores the
                // string.
                putCache(configStr);
            } catch (Exception e) {  // 解析配置过程出现异常
                configParseError(e);
            }

            // A valid but empty array such as "[]" reaches here with no patches and clears the
            // cache.
            if (patchModels.isEmpty()) {  // 配置解析完成之后如未空，置空本地缓存
                putCache("");
            }

            return patchModels;
        }

        @Override
        public void putCache(String content) {
            // do nothing
        }

        @Override
        public String getCache() {
            return null;
        }

        @Override
        public void configParseError(Exception e) {
            EventRecorder.defaultRecorder().configError(e);
        }

        @Override
        public void getConfigError(Exception e) {
            EventRecorder.defaultRecorder().configError(e);
        }

        @Override
        public void downloadPatch(String downloadUrl, File targetFile, final PatchDownloadCallback callback) {
            // On a null target or missing parent directory, only a failure event is recorded; the
            // callback is never called for this patch.
            if (targetFile == null || targetFile.getParentFile() == null) {
                EventRecorder.defaultRecorder().patchDownloadFailed(new IllegalArgumentException("target file path not create"));
                return;
            }

            // DownloadRequest takes the file name and directory separately, so the target is split
            // into both parts.
            final String fileName = targetFile.getName();
            final String filePath = targetFile.getParentFile().getAbsolutePath();

            DownloadRequest downloadRequest = new DownloadRequest.Builder()
                    .url(downloadUrl)
                    .fileName(fileName)
                    .filePath(filePath)
                    .build();

            EditorDownloader.addTask(downloadRequest, new SimpleDownloadObserver() {
                @Override
                public void onLoading(long taskId, float speed, long fileSize, long loadedSize, int progress) {
                    // Task id and speed are dropped; the library's callback takes only size and
                    // progress.
                    callback.onLoading(fileSize, loadedSize, progress);
                }

                @Override
                public void onFinish(long taskId, String path, String fileName) {
                    // Reports the caller's targetFile rather than the path and name the downloader
                    // passes back.
                    callback.onFinish(targetFile);
                }

                @Override
                public void onError(long taskId, String errInfo, long fileSize, long loadedSize) {
                    // The downloader's error text is wrapped in an Exception because the callback
                    // takes a Throwable-style error.
                    callback.onError(new Exception(errInfo));
                }
            });

            // The task must be added before it is started by its id, which build() assigned to the
            // request.
            EditorDownloader.startTask(downloadRequest.taskId);
        }

        /**
         * Turns the asynchronous GET into a blocking call: each callback stores its result and
         * then releases the latch, and the caller waits at most 15 seconds.
         */
        private String requestConfig() {
            final CountDownLatch waitLatch = new CountDownLatch(1);
            final AtomicReference<String> result = new AtomicReference<>();

            HttpClientUtils.doGet(Collections.singletonList(HotDeployConfigCons.HOST))
                    .setHttpClientTag("HotDeployClient")
                    .setRequestPath(PLUGIN_CONFIG_PATH)
                    .removeHeader("User-Agent")
                    .setHeaders("User-Agent", "Mozilla/5.0 ObraTix")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Request request, String response) {
                            super.onSuccess(request, response);

                            try {
                                result.set(parseContent(response));
                            } catch (Exception e) {
                                getConfigError(e);
                                result.set(null);
                            }

                            // Counted down after result.set, so the waiting thread always reads
                            // the stored value.
                            waitLatch.countDown();
                        }

                        @Override
                        public void onError(Request request, HttpException httpException) {
                            super.onError(request, httpException);
                            result.set(null);
                            getConfigError(WrapHttpException.wrap(httpException));
                            waitLatch.countDown();
                        }
                    });

            try {
                // The await result is ignored; after a timeout result still holds null, and a
                // reply arriving later is discarded.
                waitLatch.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return result.get();
        }

        /**
         * Unwraps the envelope, e.g. {"code":"0000","data":[{...}]} gives "[{...}]"; a missing
         * data field gives "" and any other code gives null.
         */
        private String parseContent(String response) throws Exception {
            JSONObject json = new JSONObject(response);
            String code = json.optString("code");
            if (!"0000".equals(code)) {
                return null;
            }

            Object data = json.opt("data");
            if (data == null) {
                return "";
            }

            return data.toString();
        }
    }

}
