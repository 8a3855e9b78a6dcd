/*
 * Stand-in for the maker's analytics service (com.base.trackingdata), which is not rebuilt here:
 * each event is logged, with all its fields, to android.util.Log under the tag "Track". The extra
 * fields are logged as one JSON object.
 */
package com.base.trackingdata;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class Track {
    public static final String TAG = "Track";
    private static final Track INSTANCE = new Track();

    public static Track getInstance() {
        return INSTANCE;
    }

    public void reportCustomEvent(boolean immediately, String eventId, String action, String remark, String level,
                                  Map<String, String> extra) {
        Log.i(TAG, "eventId=" + eventId + " action=" + action + " remark=" + remark + " level=" + level
                + " immediately=" + immediately + " extra=" + (extra == null ? "{}" : new JSONObject(extra)));
    }
}
