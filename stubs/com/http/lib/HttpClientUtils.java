/*
 * Stand-in for the maker's HTTP library (com.http.lib), which no registry serves: only the members
 * that this SDK calls. A GET request built here is sent on OkHttp, trying its hosts in order.
 */
package com.http.lib;

import com.http.lib.callback.StringCallback;
import com.http.lib.exception.HttpException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientUtils {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private static final Map<String, OkHttpClient> CLIENTS = new ConcurrentHashMap<>();

    private final List<String> hosts;
    private final Headers.Builder headers = new Headers.Builder();
    private String requestPath = "";
    private Map<String, ?> params = Collections.emptyMap();
    private String httpClientTag;

    private HttpClientUtils(List<String> hosts) {
        this.hosts = hosts;
    }

    /**
     * Registers the client that sends the requests tagged with {@code tag}.
     */
    public static void addHttpClient(String tag, OkHttpClient client) {
        CLIENTS.put(tag, client);
    }

    public static HttpClientUtils doGet(String host) {
        return doGet(Collections.singletonList(host));
    }

    public static HttpClientUtils doGet(List<String> hosts) {
        return new HttpClientUtils(hosts);
    }

    public HttpClientUtils setRequestPath(String requestPath) {
        this.requestPath = requestPath;
        return this;
    }

    /**
     * Query parameters of the GET.
     */
    public HttpClientUtils setParams(Map<String, ?> params) {
        this.params = params;
        return this;
    }

    public HttpClientUtils setHttpClientTag(String httpClientTag) {
        this.httpClientTag = httpClientTag;
        return this;
    }

    public HttpClientUtils removeHeader(String name) {
        headers.removeAll(name);
        return this;
    }

    public HttpClientUtils setHeaders(String name, String value) {
        headers.set(name, value);
        return this;
    }

    /**
     * Sends the request in the background: onSuccess for a 2xx body, onError for anything else
     * once every host has failed, then onFinish.
     */
    public void execute(StringCallback callback) {
        send(0, callback);
    }

    private void send(final int hostIndex, final StringCallback callback) {
        HttpUrl.Builder url = HttpUrl.get(hosts.get(hostIndex) + requestPath).newBuilder();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), Objects.toString(param.getValue(), null));
        }
        final Request request = new Request.Builder().url(url.build()).headers(headers.build()).get().build();
        OkHttpClient client = httpClientTag == null ? null : CLIENTS.get(httpClientTag);
        (client == null ? DEFAULT_CLIENT : client).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (hostIndex + 1 < hosts.size()) {
                    send(hostIndex + 1, callback);
                    return;
                }
                callback.onError(request, new HttpException(e, e.getMessage(), -1));
                callback.onFinish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response closing = response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(request, response.body().string());
                    } else {
                        callback.onError(request, new HttpException(null, response.message(), response.code()));
                    }
                } catch (IOException e) {
                    callback.onError(request, new HttpException(e, e.getMessage(), -1));
                }
                callback.onFinish();
            }
        });
    }
}
