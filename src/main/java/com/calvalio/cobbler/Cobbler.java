/*
 * Singleton entry point for patch loading. init stores the provider's application, reporter, patch
 * API and callback, then runs patchConfig on a bounded pool. patchConfig fetches the patch list,
 * gives each patch a directory under the cobbler cache folder named by its sign, and queues one
 * verifyPatch task per patch with a shared high-priority counter. onAllHighPriorityPatchEnd fires
 * directly when init repeats or fails, when no patch is usable, or when none is high priority.
 */
package com.calvalio.cobbler;

import android.app.Application;
import android.content.Context;

import com.calvalio.cobbler.api.PatchApi;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.callback.CobblerCallback;
import com.calvalio.cobbler.callback.EmptyCallback;
import com.calvalio.cobbler.constant.Constant;
import com.calvalio.cobbler.data.CobblerData;
import com.calvalio.cobbler.data.EventRecorder;
import com.calvalio.cobbler.patch.PatchManager;
import com.calvalio.cobbler.utils.MD5Util;
import com.calvalio.cobbler.utils.PatchLog;
import com.calvalio.cobbler.utils.SharedPreferencesProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Cobbler {
    private Application context;
    private static Cobbler COBBLER;
    private CobblerCallback mCallback;
    private PatchApi patchApi;
    private ConfigProvider configProvider;
    /**
     * Set by the first init and cleared again if setup throws, so only a failed init can be
     * repeated; later calls just fire the callback.
     */
    private final AtomicBoolean isInit = new AtomicBoolean(false);
    private boolean cobblerSwitch = false;//补丁开关
    private final PatchManager patchManager = new PatchManager();
    /**
     * Five fixed threads and a queue of 30; with DiscardPolicy, a task submitted while all threads
     * are busy and the queue is full is dropped without any error.
     */
    private final ThreadPoolExecutor patchExecutor = new ThreadPoolExecutor(5, 5, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(30), new ThreadPoolExecutor.DiscardPolicy());

    public Cobbler() {
        // Lets even the core threads end after 60 seconds idle, so the pool keeps no threads alive
        // between patch runs.
        patchExecutor.allowCoreThreadTimeOut(true);
    }

    public void init(ConfigProvider configProvider) {
        // getAndSet checks and claims the flag in one atomic step, so only one concurrent caller
        // gets through; the other reports high-priority patching as finished to its own provider's
        // callback and keeps the first configuration.
        if (isInit.getAndSet(true)) {
            if (configProvider != null && configProvider.getCallback() != null) {
                configProvider.getCallback().onAllHighPriorityPatchEnd();
            }
            return;
        }
        try {
            this.configProvider = configProvider;
            context = configProvider.getApplication();
            CobblerData.setICobbler(configProvider.reporter());
            SharedPreferencesProvider.init(context);
            patchApi = configProvider.patchRequest();
            PatchLog.debuggable(configProvider.debuggable());
            mCallback = configProvider.getCallback();
            if (mCallback == null) {
                mCallback = new EmptyCallback();
            }
            // The network request in patchConfig runs on the pool, so init returns without waiting
            // for it.
            patchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    patchConfig();
                }
            });
        } catch (Exception throwable) {
            // 任何一个地方调用失败，都直接给游戏层成功。
            EventRecorder.defaultRecorder().initFailed(throwable);
            // Reopens init for another attempt after any setup failure.
            isInit.set(false);
            if (configProvider.getCallback() != null) {
                configProvider.getCallback().onAllHighPriorityPatchEnd();
            }
        }
    }

    public static Cobbler getInstance() {
        synchronized (Cobbler.class) {
            if (null == COBBLER) {
                COBBLER = new Cobbler();
            }
            return COBBLER;
        }
    }

    public Context getGlobalContext() {
        return context;
    }

    /**
     * @param downloadUrl 补丁下载地址
     * @param patchSign   md5
     */
    @Deprecated
    public void loadPatch(final String downloadUrl, final String patchSign) {
        // cobblerSwitch gates only the two manual loaders; patchConfig never reads it.
        if (!cobblerSwitch) {
            PatchLog.d(Constant.TAG, "loadPatch close");
            return;
        }
        PatchLog.d(Constant.TAG, "loadPatch open");
        Patch patch = defaultPatch(downloadUrl, patchSign);
        EventRecorder eventRecorder = EventRecorder.newRecorder(patch);
        // A fresh zero counter keeps this manual load apart from the high-priority count shared by
        // the config run.
        patchManager.verifyPatch(patch, patchApi, eventRecorder, new AtomicInteger(0), mCallback);
    }

    /**
     * 独立模块开关
     * @param cobblerSwitch   是否开关
     */
    public void setCobblerSwitch(boolean cobblerSwitch) {
        this.cobblerSwitch = cobblerSwitch;
    }

    /**
     * 加载本地补丁
     * @param patchFile         本地补丁文件
     */
    @Deprecated
    public void loadLocalPatch(File patchFile) {
        if (!cobblerSwitch) {
            PatchLog.d(Constant.TAG, "loadPatch close");
            return;
        }
        PatchLog.d(Constant.TAG, "load local patch open");
        Patch localPatch = new Patch();
        localPatch.setDownloadUrl("");
        // The sign is the file's MD5, and its parent directory becomes the patch's local dir, so
        // the file is used in place with no download URL.
        localPatch.setPatchSign(MD5Util.getMD5(patchFile));
        localPatch.buildLocalDir(patchFile.getParentFile());
        localPatch.setPatchesInfoImplClassFullName("com.base.cobbler.patch.PatchesInfoImpl");
        localPatch.setPatchName("test");
        EventRecorder eventRecorder = EventRecorder.newRecorder(localPatch);
        patchManager.verifyPatch(localPatch, patchApi, eventRecorder, new AtomicInteger(0), mCallback);
    }

    private void patchConfig() {
        EventRecorder.defaultRecorder().requestConfig();
        List<Patch> configPatches = patchApi.getPatchConfig(configProvider.sdkVer(), configProvider.gameId(), configProvider.appVer());
        List<Patch> patches = new ArrayList<Patch>();
        if (configPatches != null) {
            File cacheDir = getDefaultCacheFile();
            for (int i = 0; i < configPatches.size(); i++) {
                Patch configPatch = configPatches.get(i);
                // The sign names the cache directory, so an entry without one cannot be placed and
                // is skipped.
                if (configPatch == null || configPatch.patchSign == null) {
                    continue;
                }
                File patchDir = new File(cacheDir, configPatch.patchSign);
                // A sign such as "../x" resolves outside the cobbler folder and is skipped, so a
                // config entry cannot point its directory elsewhere.
                if (!isInsideDir(cacheDir, patchDir)) {
                    PatchLog.d(Constant.TAG, "invalid patch dir");
                    continue;
                }
                configPatch.buildLocalDir(patchDir);
                patches.add(configPatch);
            }
        }
        // Nothing usable, so the callback fires now because no verify task is queued.
        if (patches.isEmpty()) {
            PatchLog.d(Constant.TAG, "no patch");
            if (mCallback != null) {
                mCallback.onAllHighPriorityPatchEnd();
            }
            return;
        }

        int highPriorityTotal = 0;
        for (int i = 0; i < patches.size(); i++) {
            if (patches.get(i).highPriority) {
                highPriorityTotal++;
            }
        }

        // With no high-priority patch, the callback fires before queuing, and the low-priority
        // patches are still verified afterwards.
        if (highPriorityTotal == 0) {
            if (mCallback != null) {
                mCallback.onAllHighPriorityPatchEnd();
            }
        }
        // One counter is shared by every task of this run and starts at the high-priority total,
        // e.g. 2 when two of five patches are high priority.
        final AtomicInteger highPriorityPatchCount = new AtomicInteger(highPriorityTotal);

        PatchLog.d(Constant.TAG, "start verifyPatch");

        for (int i = 0; i < patches.size(); i++) {
            final Patch patch = patches.get(i);
            final EventRecorder eventRecorder = EventRecorder.newRecorder(patch);
            // Each patch gets its own task and EventRecorder, so up to five verifications run at a
            // time.
            patchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    patchManager.verifyPatch(patch, patchApi, eventRecorder, highPriorityPatchCount, mCallback);
                }
            });
        }
    }

    private Patch defaultPatch(String downloadUrl, String md5) {
        Patch patch = new Patch();
        patch.setDownloadUrl(downloadUrl);
        patch.setPatchSign(md5);
        patch.buildLocalDir(new File(getDefaultCacheFile(), md5));
        patch.setPatchesInfoImplClassFullName("com.base.cobbler.patch.PatchesInfoImpl");
        patch.setPatchName("test");
        return patch;
    }

    private File getDefaultCacheFile() {
        // Uses context, so it needs init to have set the application first.
        return new File(context.getCacheDir(), "cobbler");
    }

    private boolean isInsideDir(File baseDir, File child) {
        try {
            // The trailing separator stops a sibling such as "cobblerX" from matching the prefix
            // "cobbler", and it also rejects the folder itself, e.g. a sign of "."; canonical
            // paths resolve ".." before the comparison.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return child.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public Map<String, String> getPatchConfigParams() {
        // DefaultPatchApiImp sends these as request headers; configProvider must already be set by
        // init, or this throws.
        Map<String, String> params = new HashMap<String, String>();
        params.put("gameId", configProvider.gameId());
        params.put("appVer", configProvider.appVer());
        params.put("sdkVer", configProvider.sdkVer());
        return params;

    }

    public String configUrl() {
        return configProvider.configUrl();
    }
}
