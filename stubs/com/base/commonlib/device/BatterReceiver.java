/*
 * Stand-in for the maker's device library (com.base.commonlib.device): keeps the battery level (in
 * percent) and plug state from the battery broadcast. DeviceUtil.init registers it.
 */
package com.base.commonlib.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatterReceiver extends BroadcastReceiver {
    public static volatile int batteryLevel;
    public static volatile int plugged;

    @Override
    public void onReceive(Context context, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }
}
