/*
 * Immutable download description built with Builder; each built request takes the next id from a
 * process-wide counter.
 */
package com.calvalio.cobbler.download;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载任务：url 下载到 filePath/fileName
 */
public class DownloadRequest {
    private static final AtomicLong NEXT_TASK_ID = new AtomicLong(1);

    public final long taskId;
    public final String url;
    public final String fileName;
    public final String filePath;

    private DownloadRequest(Builder builder) {
        // Ids start at 1 and stay unique per process even when requests are built on several
        // threads, since getAndIncrement is atomic.
        taskId = NEXT_TASK_ID.getAndIncrement();
        url = builder.url;
        fileName = builder.fileName;
        filePath = builder.filePath;
    }

    public static class Builder {
        private String url;
        private String fileName;
        private String filePath;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        /**
         * Fields are not checked here, so a missing value shows up only when the download uses it.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
