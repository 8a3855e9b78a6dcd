/*
 * Runs Cobbler patch initialization as an asynchronous startup task and tells the task container
 * when it is finished. doTask builds a CobblerConfig around an InternalCobblerCallback holding the
 * task listener and start time. The callback reports each high-priority patch result to Track and
 * calls the listener's onFinish once all high-priority patches end. The container's expected
 * timeout comes from a feature flag.
 */
package com.obratix.android.uo.cobbler;

import android.app.Application;

import com.base.featureflag.FeatureFlagsAPI;
import com.base.taskcontainer.listener.TaskStateListener;
import com.base.taskcontainer.task.AsyncTask;
import com.base.trackingdata.Track;
import com.calvalio.cobbler.Cobbler;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.callback.CobblerCallback;

import java.util.HashMap;
import java.util.Map;

public class CobblerTask extends AsyncTask {
    private static final String TAG = "CobblerTask";
    /**
     * Used when the feature flag is missing, not numeric, or zero or less.
     */
    private static int DEFAULT_TIMEOUT = 2000;

    private Application application;

    public CobblerTask(Application application) {
        this.application = application;
    }

    @Override
    protected void doTask(TaskStateListener listener) {
        // The start time is taken here, so the reported cost runs from library init to each
        // high-priority result.
        CobblerConfig cobblerConfig = new CobblerConfig(application, new InternalCobblerCallback(listener, System.currentTimeMillis()));
        Cobbler.getInstance().init(cobblerConfig);
    }

    @Override
    public long getPredictTimeout() {
        // Examples: "5000" gives 5000, "0" or "-1" gives 2000, and "abc" throws
        // NumberFormatException, which is caught and gives 2000.
        String millis = FeatureFlagsAPI.getInstance().getFeatureFlagByKey("uo_cobbler_timeout", String.valueOf(DEFAULT_TIMEOUT));
        try {
            long cost = Long.valueOf(millis);
            return cost <= 0 ? DEFAULT_TIMEOUT : cost;
        } catch (Throwable ignored) {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * Bridges Cobbler's completion callbacks to the task container's listener and to Track.
     */
    private static final class InternalCobblerCallback implements CobblerCallback {
        private final TaskStateListener mListener;
        private final long mStartTime;

        private InternalCobblerCallback(TaskStateListener listener, long startTime) {
            mListener = listener;
            mStartTime = startTime;
        }

        @Override
        public void onResultForHighPriorityPatch(Patch patch, boolean success) {
            final Map<String, String> map = new HashMap<>();
            // Elapsed milliseconds since doTask, e.g. a result 850 ms after init reports "850".
            map.put("cost", String.valueOf(System.currentTimeMillis() - mStartTime));

            // A null patch still produces an event, carrying only the cost.
            if (patch != null) {
                map.put("patchId", patch.patchId);
                map.put("patchName", patch.patchName);
            }

            Track.getInstance().reportCustomEvent(true,
                    "cobbler_high_priority",
                    success ? "patch_success" : "patch_fail",
                    "cobbler", "1", map);
        }

        @Override
        public void onAllHighPriorityPatchEnd() {
            // Finishing is tied only to the end of all high-priority patches, not to individual
            // results.
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }
}
