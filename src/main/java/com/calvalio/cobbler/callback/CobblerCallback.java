package com.calvalio.cobbler.callback;

import com.calvalio.cobbler.bean.Patch;

/**
 * 补丁加载结果回调
 */
public interface CobblerCallback {
    /**
     * 每个高优先级补丁结束时回调
     */
    void onResultForHighPriorityPatch(Patch patch, boolean success);

    /**
     * 所有高优先级补丁都结束时回调
     */
    void onAllHighPriorityPatchEnd();
}
