/*
 * Tracking sink the app provides, plus device parameters merged into every event.
 */
package com.calvalio.cobbler.data;

import java.util.Map;

/**
 * 接入方的埋点上报
 */
public interface ICobblerData {
    void trackData(String type, String action, String remark, Map<String, String> extraData);

    /**
     * 每个事件都带上的设备参数，可为 null
     */
    Map<String, String> deviceParams();
}
