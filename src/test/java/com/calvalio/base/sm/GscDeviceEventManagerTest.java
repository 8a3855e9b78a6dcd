/*
 * Follows one capture window through GscDeviceEventManager. A task added before init is ignored.
 * Once open, a window keyed by trigger id, with a duration and extra fields, has its touch and
 * accelerometer batches reported as screen_monitor events through Track, with a JSON extra. The
 * ConfigProvider caps batches at three motion events and two sensor samples. At expiry a last
 * report carries what is left, battery state and the trigger fields, and the window and the sensor
 * listener are removed. reports() reads those payloads back from Robolectric's log.
 */
package com.calvalio.base.sm;

import static com.calvalio.base.sm.MotionEventHelperTest.drag;
import static com.calvalio.base.sm.MotionEventHelperTest.tap;
import static com.calvalio.base.sm.MotionEventHelperTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.base.commonlib.device.DeviceUtil;
import com.base.trackingdata.Track;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GscDeviceEventManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Parses the JSON after extra= in each screen_monitor line logged under Track's tag, in log
     * order.
     */
    private static List<JSONObject> reports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Track.TAG)) {
            if (item.msg.startsWith("eventId=screen_monitor")) {
                reports.add(new JSONObject(item.msg.substring(item.msg.indexOf("extra=") + 6)));
            }
        }
        return reports;
    }

    /**
     * Sends a reading of 0, 0, 9.81 straight to the registered listeners, with the timestamp
     * converted from milliseconds to nanoseconds.
     */
    private static void accelerometer(SensorManager sensorManager, long millis) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, 9.81f}).setTimestamp(millis * 1_000_000L).build());
    }

    /**
     * The manager handles events on its own handler's looper, so the test drains it before reading
     * results.
     */
    private static void idleEventThread() {
        shadowOf(GscDeviceEventManager.getHandler().getLooper()).idle();
    }

    @Test
    public void a_capture_window_reports_touch_and_sensor_batches_then_all_at_expiry() throws Exception {
        // Before init the task is dropped and no window is kept.
        GscDeviceEventManager.addCaptureEventTask("t_0", 1000, null);
        assertTrue(GscDeviceEventManager.getCaptureEventTasks().isEmpty());

        GscDeviceEventManager.init(app);
        DeviceUtil.getInstance(app).init(app);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Caps of three motion events and two sensor samples make the batches fill after a few
        // events in this test.
        GscDeviceEventManager.setConfigProvider(new GscDeviceEventManager.ConfigProvider() {
            public int getMaxMotionEventCount() {
                return 3;
            }

            public int getMaxSensorEventCount() {
                return 2;
            }

            public int getBacktraceTime() {
                return 1000;
            }
        });
        // Buffers touch events before any window exists.
        drag(10, 20, 20, 20);

        // a night-mode change keeps the screen size; a turn to landscape swaps it
        int width = GscDeviceEventManager.screenWidth;
        // Copied, so the changes reach the manager only through onConfigurationChanged.
        Configuration changed = new Configuration(app.getResources().getConfiguration());
        changed.uiMode = Configuration.UI_MODE_NIGHT_YES;
        app.onConfigurationChanged(changed);
        assertEquals(width, GscDeviceEventManager.screenWidth);
        changed.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(changed);
        // After the turn to landscape, the old width has become the height.
        assertEquals(width, GscDeviceEventManager.screenHeight);

        Map<String, String> extra = new HashMap<>();
        extra.put("scene", "battle");
        GscDeviceEventManager.addCaptureEventTask("t_1", 3000, extra);
        // Adding the same id again, or an empty id, still leaves a single task.
        GscDeviceEventManager.addCaptureEventTask("t_1", 3000, extra);
        GscDeviceEventManager.addCaptureEventTask("", 1000, extra);
        // Drained before counting, so any work the adds posted to the event thread has run.
        idleEventThread();
        assertEquals(1, GscDeviceEventManager.getCaptureEventTasks().size());

        // a fresh down holds the full batch back; the tap's click then releases it
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(0, reports().size());
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1, reports().size());
        assertEquals(3, new JSONArray(reports().get(0).getString("screen_touch")).length());

        accelerometer(sensorManager, 1000);
        accelerometer(sensorManager, 1500); // within a second of the last sample: dropped
        accelerometer(sensorManager, 2000);
        // The second kept sample fills the two-sample cap and sends a batch. Its touch list starts
        // with an entry whose e is 4, the action the motion test shows for a click.
        JSONObject sensorBatch = reports().get(1);
        assertEquals(4, new JSONArray(sensorBatch.getString("screen_touch")).getJSONObject(0).getInt("e"));
        // Samples at 1000 and 2000 ms are kept, so the batch holds two.
        assertEquals(2, new JSONArray(sensorBatch.getString("accelerometerSensor")).length());

        tap(200, 200);
        accelerometer(sensorManager, 3000);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // 3600 ms passes the 3000 ms window, so the expiry runs, and the event thread is drained
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        idleEventThread();

        assertEquals(3, reports().size());
        JSONObject forced = reports().get(2);
        assertEquals(1, new JSONArray(forced.getString("screen_touch")).length());
        JSONObject sensor = new JSONArray(forced.getString("accelerometerSensor")).getJSONObject(0);
        // The 9.81 reading is reported as -1, formatted to three decimals in the default locale.
        assertEquals(String.format("%.3f", -1f), sensor.getString("z"));
        // Level 85 out of scale 100 gives 0.85.
        assertEquals(0.85, new JSONObject(forced.getString("battery_power")).getDouble("val"), 0.001);
        assertEquals(1, new JSONObject(forced.getString("battery_power")).getInt("is_in_charging"));
        assertEquals("t_1", forced.getString("trigger_id"));
        assertTrue(forced.getString("trigger_uuid").endsWith("_t1"));
        assertEquals("battle", forced.getString("scene"));
        // Expiry removes the window and unregisters the sensor listener.
        assertTrue(GscDeviceEventManager.getCaptureEventTasks().isEmpty());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
