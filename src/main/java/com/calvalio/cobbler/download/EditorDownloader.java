/*
 * Downloads a URL to a file on a background thread: addTask stores a runnable under the request's
 * id and startTask hands it to a cached thread pool. Progress, error and finish go to the observer
 * from that thread.
 */
package com.calvalio.cobbler.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载：addTask 登记，startTask 在后台线程下载
 */
public class EditorDownloader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Map<Long, Runnable> TASKS = new ConcurrentHashMap<>();

    public static void addTask(final DownloadRequest request, final SimpleDownloadObserver observer) {
        TASKS.put(request.taskId, new Runnable() {
            @Override
            public void run() {
                download(request, observer);
            }
        });
    }

    public static void startTask(long taskId) {
        // remove makes each task run at most once; an id that was never added, or was already
        // started, is ignored.
        Runnable task = TASKS.remove(taskId);
        if (task != null) {
            EXECUTOR.execute(task);
        }
    }

    private static void download(DownloadRequest request, SimpleDownloadObserver observer) {
        long startTime = System.currentTimeMillis();
        long totalSize = -1;
        long loadSize = 0;
        try (Response response = CLIENT.newCall(new Request.Builder().url(request.url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length, which keeps progress at 0.
            totalSize = body.contentLength();
            File file = new File(request.filePath, request.fileName);
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    loadSize += read;
                    // Bytes per second since start; the max with 1 avoids dividing by zero in the
                    // first millisecond. Example: 8192 bytes after 4 ms gives 2048000.
                    float speed = loadSize * 1000f / Math.max(1, System.currentTimeMillis() - startTime);
                    // Example: 4096 of 8192 bytes gives progress 50.
                    int progress = totalSize > 0 ? (int) (loadSize * 100 / totalSize) : 0;
                    observer.onLoading(request.taskId, speed, totalSize, loadSize, progress);
                }
            }
        } catch (Exception e) {
            // Any failure, including a non-2xx status, reports the sizes reached so far and skips
            // onFinish.
            observer.onError(request.taskId, e.toString(), totalSize, loadSize);
            return;
        }
        // Runs only after both streams and the response are closed, so all bytes have been written
        // and the file closed.
        observer.onFinish(request.taskId, request.filePath, request.fileName);
    }
}
