/*
 * CobblerCallback whose two methods do nothing, so per-patch results and the final end are both
 * ignored.
 */
package com.calvalio.cobbler.callback;

import com.calvalio.cobbler.bean.Patch;

/**
 * 接入方未设置回调时的预设
 */
public class EmptyCallback implements CobblerCallback {
    @Override
    public void onResultForHighPriorityPatch(Patch patch, boolean success) {
    }

    @Override
    public void onAllHighPriorityPatchEnd() {
    }
}
