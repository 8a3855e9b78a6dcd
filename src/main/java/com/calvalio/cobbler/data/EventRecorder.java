/*
 * Turns each step of the patch flow into one tracking call on the reporter held by CobblerData,
 * adding patch fields when the recorder was made for a patch.
 */
package com.calvalio.cobbler.data;

import com.calvalio.cobbler.bean.Patch;

import java.util.HashMap;
import java.util.Map;

/**
 * 补丁流程各步骤的埋点，每步作为 custom 事件交给接入方，带上补丁的 id 和名称
 */
public class EventRecorder {
    /**
     * Shared recorder with no patch, for steps that are not tied to one.
     */
    private static final EventRecorder DEFAULT_RECORDER = new EventRecorder(null);

    private final Patch patch;

    private EventRecorder(Patch patch) {
        this.patch = patch;
    }

    public static EventRecorder defaultRecorder() {
        return DEFAULT_RECORDER;
    }

    public static EventRecorder newRecorder(Patch patch) {
        return new EventRecorder(patch);
    }

    public void initFailed(Throwable e) {
        record("init_failed", e);
    }

    public void requestConfig() {
        record("request_config", null);
    }

    public void configNetSuccess() {
        record("config_net_success", null);
    }

    public void configError(Exception e) {
        record("config_error", e);
    }

    public void verifyPatch() {
        record("patch_verify", null);
    }

    public void patchDownloadSuccess() {
        record("patch_download_success", null);
    }

    public void patchDownloadFailed(Exception e) {
        record("patch_download_failed", e);
    }

    public void patchMd5Failed() {
        record("patch_md5_failed", null);
    }

    public void patchLoadSuccess() {
        record("patch_load_success", null);
    }

    public void patchLoadFailed(Throwable e) {
        record("patch_load_failed", e);
    }

    private void record(String action, Throwable error) {
        ICobblerData data = CobblerData.iCobbler;
        // With no reporter set, every event is dropped silently.
        if (data == null) {
            return;
        }
        Map<String, String> extra = new HashMap<>();
        Map<String, String> deviceParams = data.deviceParams();
        if (deviceParams != null) {
            extra.putAll(deviceParams);
        }
        // Patch keys go in after the device params, so a device param named patchId or patchName
        // is overwritten.
        if (patch != null) {
            extra.put("patchId", patch.patchId);
            extra.put("patchName", patch.patchName);
        }
        if (error != null) {
            // Only the error's toString is sent, not its stack trace.
            extra.put("error", error.toString());
        }
        // Example: patchLoadSuccess on a patch recorder sends type custom, action
        // patch_load_success, remark cobbler and the merged extras.
        data.trackData("custom", action, "cobbler", extra);
    }
}
