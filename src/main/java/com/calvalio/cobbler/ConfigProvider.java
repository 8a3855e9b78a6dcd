/*
 * Everything the integrating app hands the patch module: the application, game and version
 * identifiers, debug flag, event reporter, config and download API, config URL and result
 * callback.
 */
package com.calvalio.cobbler;

import android.app.Application;

import com.calvalio.cobbler.api.PatchApi;
import com.calvalio.cobbler.callback.CobblerCallback;
import com.calvalio.cobbler.data.ICobblerData;

/**
 * 接入方提供的补丁配置
 */
public interface ConfigProvider {
    Application getApplication();

    String gameId();

    String sdkVer();

    String appVer();

    boolean debuggable();

    /**
     * 埋点上报
     */
    ICobblerData reporter();

    /**
     * 补丁配置请求与下载
     */
    PatchApi patchRequest();

    String configUrl();

    CobblerCallback getCallback();
}
