/*
 * Holds one shared OkHttpClient created by init and builds synchronous GET requests that run on
 * it; init must run before any execute.
 */
package com.calvalio.cobbler.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 补丁配置请求，init 后可用
 */
public class HttpClientUtils {
    private static final HttpClientUtils INSTANCE = new HttpClientUtils();

    private OkHttpClient client;

    public static HttpClientUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized and idempotent: a second call keeps the existing client.
     */
    public synchronized void init() {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static HttpRequest doRequest(String url) {
        return new HttpRequest(url);
    }

    public static class HttpRequest {
        private final Request.Builder builder;

        private HttpRequest(String url) {
            builder = new Request.Builder().url(url);
        }

        public HttpRequest setHeaders(Map<String, String> headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any value already set under the same name, so a later entry
                // wins.
                builder.header(header.getKey(), header.getValue());
            }
            return this;
        }

        /**
         * 同步 GET，返回响应体；非 2xx 时抛出 IOException
         */
        public String execute() throws IOException {
            // Blocks the calling thread, so it must not run on Android's main thread; the response
            // is closed after the body is read.
            try (Response response = INSTANCE.client.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return response.body().string();
            }
        }
    }
}
