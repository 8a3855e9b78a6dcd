/*
 * Stand-in for the maker's device library (com.base.commonlib.device), which no registry serves:
 * a device id made once and kept in SharedPreferences, the brand and model from Build, and the
 * battery receiver registered at init.
 */
package com.base.commonlib.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceUtil {
    private static DeviceUtil instance;

    private final Context context;
    private BatterReceiver batterReceiver;

    private DeviceUtil(Context context) {
        this.context = context;
    }

    /**
     * A null context gives the instance made before, or null when there is none yet.
     */
    public static synchronized DeviceUtil getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new DeviceUtil(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void init(Application application) {
        if (batterReceiver == null) {
            batterReceiver = new BatterReceiver();
            application.registerReceiver(batterReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public synchronized String getBuvidV2(ValueType type) {
        SharedPreferences preferences = context.getSharedPreferences("device_util", Context.MODE_PRIVATE);
        String buvid = preferences.getString("buvid", null);
        if (buvid == null) {
            buvid = UUID.randomUUID().toString();
            preferences.edit().putString("buvid", buvid).apply();
        }
        return buvid;
    }

    public String getBrand(ValueType type) {
        return Build.BRAND;
    }

    public String getModel(ValueType type) {
        return Build.MODEL;
    }
}
