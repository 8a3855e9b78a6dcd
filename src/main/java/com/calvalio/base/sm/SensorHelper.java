/*
 * Registers one accelerometer listener shared by all capture tasks, with callbacks on the
 * manager's event handler. It forwards at most one sample per second of sensor time to
 * GscDeviceEventManager.addAccSensorEvent. The hasRegistered flag turns repeated register or
 * unregister calls into no-ops, so the manager can register on every task start and unregister
 * when the task map empties.
 */
package com.calvalio.base.sm;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorHelper {

    private static volatile AtomicBoolean hasRegistered = new AtomicBoolean(false);
    private static SensorEventListener sensorEventListener;
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    static void registerSensorListener(Application application) {

        if (hasRegistered.get()) {
            return;
        }
        // The flag is set before registering, so a second call returns early.
        hasRegistered.set(true);
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The listener is kept so unregister can remove this exact instance. Passing the manager's
        // handler makes callbacks run on the event thread alongside motion handling.
        boolean r = sensorManager.registerListener(sensorEventListener = new SensorEventListener() {

            private long timestamp = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {

                // Keeps at most one sample per second of sensor time (1_000_000_000 ns). The first
                // sample passes because timestamp starts at 0.
                if (event.timestamp - timestamp < 1_000_000_000) {
                    return;
                }
                // Samples without exactly three values are dropped and do not advance the
                // timestamp.
                if (event == null ||
                        event.values == null || event.values.length != 3) {
                    return;
                }

                // Only accepted samples advance it. After an accepted sample at 0 s, one at 0.4 s
                // is dropped and one at 1.2 s is kept.
                timestamp = event.timestamp;
                CtSensorEvent accEvent = CtSensorEvent.from(event);
                GscDeviceEventManager.addAccSensorEvent(accEvent);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }


        }, sensor, SensorManager.SENSOR_DELAY_NORMAL, GscDeviceEventManager.getHandler());
        Log.e("SensorHelper", "result=" + r);
    }

    static void unRegisterSensorListener(Application application) {
        if (!hasRegistered.get()) {
            return;
        }
        hasRegistered.set(false);
        // The listener is removed only when one was stored, and the field is cleared so the next
        // register builds a fresh one.
        if (sensorEventListener != null) {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.unregisterListener(sensorEventListener, sensor);
            sensorEventListener = null;
        }
    }
}
