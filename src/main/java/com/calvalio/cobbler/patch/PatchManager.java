/*
 * Brings one patch into use: it reuses the local file when its md5 matches, or else downloads and
 * checks it, then loads it with a DexClassLoader and instantiates its entry class. Every path ends
 * in onPatchEnd, which reports high-priority patches and counts them down.
 */
package com.calvalio.cobbler.patch;

import com.calvalio.cobbler.api.PatchApi;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.callback.CobblerCallback;
import com.calvalio.cobbler.data.EventRecorder;
import com.calvalio.cobbler.utils.MD5Util;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import dalvik.system.DexClassLoader;

/**
 * 补丁校验与加载
 */
public class PatchManager {

    /**
     * 本地文件 md5 与 patchSign 一致时直接加载，否则先下载到补丁的本地目录并校验 md5。
     * 高优先级补丁结束时回调结果，并在计数归零时回调全部结束
     */
    public void verifyPatch(final Patch patch, PatchApi patchApi, final EventRecorder recorder,
                            final AtomicInteger highPriorityCount, final CobblerCallback callback) {
        recorder.verifyPatch();
        // getMD5 returns null for a missing file, so a missing file falls through to the download.
        if (patch.patchSign.equals(MD5Util.getMD5(patch.localPath))) {
            loadPatch(patch, patch.localPath, recorder, highPriorityCount, callback);
            return;
        }
        patchApi.downloadPatch(patch.downloadUrl, patch.localPath, new PatchApi.PatchDownloadCallback() {
            @Override
            public void onLoading(long total, long loaded, int progress) {
            }

            @Override
            public void onFinish(File file) {
                recorder.patchDownloadSuccess();
                // The downloaded file is checked against the same sign; a mismatch ends the patch
                // as failed without loading it.
                if (patch.patchSign.equals(MD5Util.getMD5(file))) {
                    loadPatch(patch, file, recorder, highPriorityCount, callback);
                } else {
                    recorder.patchMd5Failed();
                    onPatchEnd(patch, false, highPriorityCount, callback);
                }
            }

            @Override
            public void onError(Exception e) {
                recorder.patchDownloadFailed(e);
                onPatchEnd(patch, false, highPriorityCount, callback);
            }
        });
    }

    private void loadPatch(Patch patch, File file, EventRecorder recorder, AtomicInteger highPriorityCount,
                           CobblerCallback callback) {
        boolean success;
        try {
            // The file's own directory is the optimised-dex output directory, and the parent is
            // this class's loader, so patch classes can resolve host classes.
            ClassLoader classLoader = new DexClassLoader(file.getAbsolutePath(), file.getParent(), null,
                    PatchManager.class.getClassLoader());
            // Instantiating the named class is the load step; any Throwable, from a missing class
            // to a constructor error, counts as failure.
            classLoader.loadClass(patch.patchesInfoImplClassFullName).newInstance();
            recorder.patchLoadSuccess();
            success = true;
        } catch (Throwable e) {
            recorder.patchLoadFailed(e);
            success = false;
        }
        onPatchEnd(patch, success, highPriorityCount, callback);
    }

    private void onPatchEnd(Patch patch, boolean success, AtomicInteger highPriorityCount, CobblerCallback callback) {
        if (!patch.highPriority) {
            return;
        }
        callback.onResultForHighPriorityPatch(patch, success);
        // The all-end callback fires only when the count reaches exactly zero; e.g. with a count
        // of 2, the first end leaves 1 and the second fires it once.
        if (highPriorityCount.decrementAndGet() == 0) {
            callback.onAllHighPriorityPatchEnd();
        }
    }
}
