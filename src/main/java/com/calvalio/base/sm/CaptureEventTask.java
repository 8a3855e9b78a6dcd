/*
 * Holds one capture session keyed by a trigger id. onStart seeds the motion buffer with recent
 * touches from the backtrace window and schedules expiry. addMotionEvent and addSensorEvent fill
 * two deques and flush them through report in batches once a count threshold is hit. onExpired
 * removes the task from the manager and force-flushes whatever remains. The isRemoved flag makes
 * expiry happen once and stops any further adds.
 */
package com.calvalio.base.sm;

import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureEventTask {

    /**
     * Both deques keep arrival order, and report drains them from the head.
     */
    private Deque<CtMotionEvent> motionEventDeque = new LinkedList<>();
    private Deque<CtSensorEvent> sensorEventDeque = new LinkedList<>();
    public String triggerId;
    private long startTime, endTime;
    private Map<String, String> extra;
    /**
     * Set only by onExpired; after that every add call is ignored and a second expiry does
     * nothing.
     */
    private AtomicBoolean isRemoved = new AtomicBoolean(false);
    private Handler mHandler;
    private int maxMotionEventCount;
    private int maxSensorEventCount;

    CaptureEventTask(Handler handler, int maxMotionEventCount, int maxSensorEventCount) {
        this.mHandler = handler;
        this.maxMotionEventCount = maxMotionEventCount;
        this.maxSensorEventCount = maxSensorEventCount;
    }

    public void onStart(String triggerId, int duration, Map<String, String> extra) {
        long curTs = TsHelper.getCurTs();
        // The window reaches back by the backtrace time (default 1000 ms), so touches just before
        // the trigger are included. For example, now=10_000, backtrace 1000 and duration 3000 give
        // startTime 9_000 and endTime 13_000.
        startTime = curTs - GscDeviceEventManager.getBacktraceTime();
        endTime = duration + curTs;
        this.triggerId = triggerId;

        // A non-null caller map is used directly and gets the three id entries added to it.
        if (extra == null) {
            extra = new HashMap<>();
        }
        this.extra = extra;
        extra.put("taskId", UUID.randomUUID().toString());
        extra.put("trigger_id", triggerId);
        // Joins the last six digits of the timestamp with the trigger id minus underscores. For
        // example, ts 5_123_456 and id "a_b" give "123456_ab".
        extra.put("trigger_uuid", String.format("%d_%s", curTs % 1000000, triggerId.replace("_", "")));
        motionEventDeque.addAll(MotionEventHelper.getEventsAfterTime(startTime));

        // Expiry is posted for 500 ms past the nominal end, so a task that sees no later touches
        // still flushes; a late touch in addMotionEvent can expire it earlier.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onExpired();
            }
        }, duration + 500);
    }

    public void addMotionEvent(CtMotionEvent[] events) {

        if (isRemoved.get()) {
            return;
        }
        // Only the first element is checked, because every record in one batch shares the
        // timestamp and action set in CtMotionEvent.getEvents.
        if (events == null || events[0] == null) {
            return;
        }

        // A batch past endTime closes the task instead of being buffered.
        if (events[0].ts > endTime) {
            onExpired();
            return;
        }

        for (CtMotionEvent event : events) {
            motionEventDeque.add(event);
        }

        // At the threshold, flushing waits if the batch ends on a down, or on a move within 150 ms
        // of the last down. A possible click would later strip that gesture's entries from this
        // deque, so the gesture is not split across reports.
        if (motionEventDeque.size() >= maxMotionEventCount) {
            CtMotionEvent lastEvent = motionEventDeque.peekLast();
            if (lastEvent.action == MotionEvent.ACTION_DOWN) {
                return;
            }

            if (lastEvent.action == MotionEvent.ACTION_MOVE && lastEvent.ts - MotionEventHelper.lastDownEvent.ts < 150) {
                return;
            }

            report(false, false);
        }
    }

    public void addSensorEvent(CtSensorEvent event) {

        if (isRemoved.get()) {
            return;
        }
        sensorEventDeque.add(event);
        if (sensorEventDeque.size() >= maxSensorEventCount) {
            report(false, true);
        }
    }

    /**
     * With isForce, both deques are drained fully. Otherwise a sensor-triggered flush takes motion
     * records from the head only while they are clicks (reportAction 4), and a motion-triggered
     * flush takes up to maxMotionEventCount of them. Either way, up to maxSensorEventCount sensor
     * records follow.
     */
    synchronized void report(boolean isForce, boolean isSensor) {
        List<CtMotionEvent> motionEvents = null;
        List<CtSensorEvent> sensorEvents = null;
        if (isForce) {
            if (!motionEventDeque.isEmpty()) {
                motionEvents = new ArrayList<>(motionEventDeque.size());
                motionEvents.addAll(motionEventDeque);
                motionEventDeque.clear();
            }
            if (!sensorEventDeque.isEmpty()) {
                sensorEvents = new ArrayList<>(sensorEventDeque.size());
                sensorEvents.addAll(sensorEventDeque);
                sensorEventDeque.clear();
            }
        } else {
            if (isSensor) {
                motionEvents = new ArrayList<>();
                CtMotionEvent tempEvent;
                while ((tempEvent = motionEventDeque.peek()) != null && tempEvent.reportAction == 4) {
                    motionEvents.add(motionEventDeque.poll());
                }

            } else {

                int count = Math.min(motionEventDeque.size(), maxMotionEventCount);
                if (count > 0) {
                    motionEvents = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        motionEvents.add(motionEventDeque.poll());
                    }
                }
            }

            int count = Math.min(sensorEventDeque.size(), maxSensorEventCount);
            if (count > 0) {
                sensorEvents = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    sensorEvents.add(sensorEventDeque.poll());
                }
            }
        }

        // An empty motion list from the sensor path still counts as non-null here; reportEvent
        // skips empty lists.
        if (motionEvents != null || sensorEvents != null) {
            // extra is copied so that the entries reportEvent adds do not pile up in the task's
            // own map.
            GscDeviceEventManager.reportEvent(motionEvents, sensorEvents, new HashMap<>(extra));
        }
    }

    void onExpired() {
        // getAndSet lets only the first caller through, whether that is the posted timer or
        // addMotionEvent.
        if (isRemoved.getAndSet(true)) {
            return;
        }
        // Removal comes first, and it may unregister the accelerometer when this was the last
        // task.
        GscDeviceEventManager.removeCaptureEventTask(this);
        report(true, false);
    }

    /**
     * Returned so MotionEventHelper.removeLastDownEvent can strip a click's earlier entries from
     * this buffer.
     */
    Deque<CtMotionEvent> getMotionEvents() {
        return motionEventDeque;
    }


}
