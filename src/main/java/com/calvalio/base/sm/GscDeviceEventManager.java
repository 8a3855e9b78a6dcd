/*
 * Static entry point that ties the pieces together. init starts a dedicated handler thread, gives
 * its looper to MotionEventHelper and records the screen size. addCaptureEventTask registers one
 * CaptureEventTask per trigger id and starts it on that thread together with the accelerometer
 * listener. Touch batches and sensor samples go to every live task, which call back reportEvent to
 * send JSON batches plus battery info as a "screen_monitor" custom event through Track. Limits
 * come from an optional ConfigProvider, with defaults 10, 10 and 1000 ms.
 */
package com.calvalio.base.sm;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.base.reflection.Reflection;
import com.base.trackingdata.Track;
import com.base.trackingdata.constants.LogLevel;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GscDeviceEventManager {

    public static final String TAG = "GscDeviceEventManager";

    static Application mApplication;
    private static Gson mGson;
    /**
     * Keyed by trigger id. A concurrent map is used because tasks are added from caller threads
     * but iterated and removed on the event thread.
     */
    private static Map<String, CaptureEventTask> captureEventTasks = new ConcurrentHashMap<>();
    private static HandlerThread mEventThread = new HandlerThread(TAG);
    static Handler mHandler = null;
    static ConfigProvider mProvider;
    /**
     * Makes init run once; later calls return immediately.
     */
    private static boolean inited = false;
    /**
     * Volatile because the configuration callback rewrites these values while touch conversion
     * reads them on the event thread.
     */
    static volatile int screenHeight;
    static volatile int screenWidth;

    public static void init(Application application) {
        if (inited) {
            return;
        }
        inited = true;
        mApplication = application;
        mGson = new GsonBuilder().create();
        // The thread must start before getLooper is called. MotionEventHelper.addEvent does
        // nothing until its init has run here.
        mEventThread.start();
        mHandler = new Handler(mEventThread.getLooper());
        MotionEventHelper.init(mEventThread.getLooper());
        getScreenInfo(mApplication);
        mApplication.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Width and height are swapped in place when the new orientation no longer matches
                // them, without re-reading the display.
                if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && screenWidth < screenHeight)
                        || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && screenWidth > screenHeight)) {
                    // XOR swap exchanges the values without a temporary; for example, width 1080
                    // and height 2340 become 2340 and 1080.
                    screenWidth ^= screenHeight;
                    screenHeight ^= screenWidth;
                    screenWidth ^= screenHeight;
                }
            }

            @Override
            public void onLowMemory() {
            }
        });

    }

    /**
     * getRealSize gives the full display size. On the listed Samsung A-series models, the window
     * configuration bounds replace it, and any failure there leaves the getRealSize values in
     * place.
     */
    private static void getScreenInfo(Application application) {
        Point point = new Point();
        ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        //for Samsung
        if ("samsung".equalsIgnoreCase(Build.BRAND)) {
            String model = Build.MODEL;
            if (!TextUtils.isEmpty(model) && (model.startsWith("SM-A10") || model.startsWith("SM-A20")
                    || model.startsWith("SM-A30") || model.startsWith("SM-A40") || model.startsWith("SM-A50")
                    || model.startsWith("SM-A60") || model.startsWith("SM-A70") || model.startsWith("SM-A80")
                    || model.startsWith("SM-A90"))) {
                //获取设备实际分辨率:针对三星A系列全面屏做的过滤
                try {
                    // Called before the reflective lookups of the windowConfiguration field and
                    // its getBounds method.
                    Reflection.unseal(application);

                    Configuration con = application.getResources().getConfiguration();
                    Field windowConfigurationField = Configuration.class.getField("windowConfiguration");
                    windowConfigurationField.setAccessible(true);
                    Object windowConfiguration = windowConfigurationField.get(con);
                    Method getBoundsMethod = windowConfiguration.getClass()
                            .getMethod("getBounds");
                    getBoundsMethod.setAccessible(true);
                    Rect rect = (Rect) getBoundsMethod.invoke(windowConfiguration);
                    screenWidth = rect.width();
                    screenHeight = rect.height();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    public static void setConfigProvider(ConfigProvider provider) {
        mProvider = provider;
    }

    static Handler getHandler() {
        return mHandler;
    }

    static Map<String, CaptureEventTask> getCaptureEventTasks() {
        return captureEventTasks;
    }

    /**
     * Synchronized so the containsKey check and the put act as one step. Calls made before init,
     * empty ids and duplicate ids are logged and ignored. The task is stored now but started by a
     * post, so sensor registration and onStart run on the event thread.
     */
    public synchronized static void addCaptureEventTask(final String triggerId, final int duration, final Map<String, String> extra) {

        if (!inited) {
            Log.d(TAG, "please call init method first!");
            return;
        }
        if (TextUtils.isEmpty(triggerId)) {
            Log.d(TAG, "triggerId is empty!");
            return;
        }
        if (captureEventTasks.containsKey(triggerId)) {
            Log.d(TAG, "task has already exist! " + triggerId);
            return;
        }
        final CaptureEventTask task = new CaptureEventTask(mHandler, getMaxMotionEventCount(), getMaxSensorEventCount());
        captureEventTasks.put(triggerId, task);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    SensorHelper.registerSensorListener(mApplication);
                    task.onStart(triggerId, duration, extra);
                }
            }
        });

    }

    static int getMaxMotionEventCount() {
        // The provider is read into a local once, so the null check and the call see the same
        // object.
        ConfigProvider provider = mProvider;
        return provider != null ? provider.getMaxMotionEventCount() : 10;
    }

    static int getMaxSensorEventCount() {
        ConfigProvider provider = mProvider;
        return provider != null ? provider.getMaxSensorEventCount() : 10;
    }

    static int getBacktraceTime() {
        ConfigProvider provider = mProvider;
        return provider != null ? provider.getBacktraceTime() : 1000;
    }

    /**
     * The accelerometer is unregistered only when no task remains.
     */
    static void removeCaptureEventTask(CaptureEventTask task) {
        captureEventTasks.remove(task.triggerId);
        if (captureEventTasks.isEmpty()) {
            SensorHelper.unRegisterSensorListener(mApplication);
        }
    }

    /**
     * 添加加速度事件，所有 CaptureEventTask 共享
     */
    static void addAccSensorEvent(CtSensorEvent accEvent) {

        // Each task applies its own removed check and threshold to the shared sample.
        if (captureEventTasks.isEmpty()) {
            return;
        }
        if (accEvent == null) {
            return;
        }


        for (CaptureEventTask task : captureEventTasks.values()) {
            task.addSensorEvent(accEvent);
        }
    }

    /**
     * 添加缓存Motion事件，所有 CaptureEventTask 共享
     */
    static void addMotionEvent(CtMotionEvent[] events) {

        if (captureEventTasks.isEmpty()) {
            return;
        }

        for (CaptureEventTask task : captureEventTasks.values()) {
            task.addMotionEvent(events);
        }
    }


    /**
     * extra is the task's copy. The lists are added as JSON arrays under the serialized field
     * names, and battery_power may be null when building it failed.
     */
    static void reportEvent(List<CtMotionEvent> motionEvents, List<CtSensorEvent> sensorEvent, Map<String, String> extra) {

        if (motionEvents != null && !motionEvents.isEmpty()) {
            extra.put("screen_touch", mGson.toJson(motionEvents));
        }

        if (sensorEvent != null && !sensorEvent.isEmpty()) {
            extra.put("accelerometerSensor", mGson.toJson(sensorEvent));
        }

        extra.put("battery_power", BatteryHelper.getBatteryInfo());
        Track.getInstance().reportCustomEvent(true, "screen_monitor", "screen_monitor", "screen_monitor",
                LogLevel.normal.getLevel(), extra);
    }

    /**
     * Counts are read when a task is created, and the backtrace time when it starts.
     */
    public interface ConfigProvider {
        int getMaxMotionEventCount();

        int getMaxSensorEventCount();

        int getBacktraceTime();
    }

}
