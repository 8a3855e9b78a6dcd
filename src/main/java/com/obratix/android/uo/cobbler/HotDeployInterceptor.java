/*
 * Adds identifying query parameters to every GET sent through the "HotDeployClient" client, so the
 * config server can tell which game, channel, device and OS is asking. Each request gets a fresh
 * random requestId. User and device details are sent only after privacy consent. Other methods
 * pass through unchanged. Any failure while building the URL is swallowed and the original request
 * proceeds.
 */
package com.obratix.android.uo.cobbler;

import android.os.Build;
import android.text.TextUtils;

import com.base.commonlib.device.DeviceUtil;
import com.base.commonlib.device.ValueType;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.utils.HotFixTool;
import com.http.lib.model.HttpMethod;

import java.io.IOException;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HotDeployInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request oldRequest = chain.request();

        HttpUrl httpUrl = oldRequest.url();

        try {
            if (TextUtils.equals(HttpMethod.GET.getMethod(), oldRequest.method())) {
                HttpUrl.Builder builder = httpUrl.newBuilder();

                // Fresh per request, and also reused as deviceId when no cached device id exists.
                String requestId = UUID.randomUUID().toString();
                builder.addQueryParameter("requestId", requestId);

                String deviceId = DeviceUtil.getInstance(null).getBuvidV2(ValueType.CACHE);
                // An empty cached id is replaced by the requestId, so deviceId is never empty.
                builder.addQueryParameter("deviceId", TextUtils.isEmpty(deviceId) ? requestId : deviceId);

                builder.addQueryParameter("gameId", BSGameInfo.getInstance().appId);
                builder.addQueryParameter("channelId", BSGameInfo.getInstance().channelId);

                // Repeats the game's channelId under a second key.
                builder.addQueryParameter("uoChannelId", BSGameInfo.getInstance().channelId);
                builder.addQueryParameter("uoTag", BSGameInfo.getInstance().hotfixVersion);
                builder.addQueryParameter("sdkVersion", "3.3.9");

                // Without consent the same keys are still sent, only empty, so the query shape
                // never changes.
                if (HotFixTool.getInstance().isAgreeUserPrivacy()) {
                    builder.addQueryParameter("userId", HotFixTool.getInstance().getLoginUid());
                    builder.addQueryParameter("deviceBrand", DeviceUtil.getInstance(HotFixTool.getInstance().application).getBrand(ValueType.CACHE));
                    builder.addQueryParameter("deviceModel", DeviceUtil.getInstance(HotFixTool.getInstance().application).getModel(ValueType.CACHE));
                } else {
                    builder.addQueryParameter("userId", "");
                    builder.addQueryParameter("deviceBrand", "");
                    builder.addQueryParameter("deviceModel", "");
                }

                builder.addQueryParameter("productId", "6");
                builder.addQueryParameter("os", "android");
                builder.addQueryParameter("osVersion", String.valueOf(Build.VERSION.SDK_INT));

                // The request is replaced only after every parameter is added; if any step throws,
                // the original request goes out with none of them.
                oldRequest = oldRequest.newBuilder()
                        .url(builder.build())
                        .build();
            }
        } catch (Exception ignored) {}

        return chain.proceed(oldRequest);
    }
}
