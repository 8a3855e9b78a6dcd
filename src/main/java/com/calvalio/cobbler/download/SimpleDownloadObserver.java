/*
 * Download listener with empty defaults, so a subclass overrides only the events it needs;
 * EditorDownloader calls it from its download thread.
 */
package com.calvalio.cobbler.download;

/**
 * 下载过程监听，按需重写
 */
public class SimpleDownloadObserver {

    /**
     * @param speed 字节/秒
     */
    public void onLoading(long taskId, float speed, long totalSize, long loadSize, int progress) {
    }

    public void onFinish(long taskId, String filePath, String fileName) {
    }

    public void onError(long taskId, String error, long totalSize, long loadSize) {
    }
}
