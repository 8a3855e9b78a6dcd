/*
 * Keeps a rolling buffer of recent touch records and feeds new ones to the capture tasks. addEvent
 * posts each raw MotionEvent to a handler on the manager's looper. That handler converts it with
 * CtMotionEvent.from, appends the records to eventList and passes them to
 * GscDeviceEventManager.addMotionEvent. A self-rescheduling runnable trims records older than 1500
 * ms, and new tasks read recent records through getEventsAfterTime. The class also holds the
 * per-gesture state and the click test.
 */
package com.calvalio.base.sm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MotionEventHelper {

    static final String TAG = "MotionEventManager";
    /**
     * Down record of the current gesture; it is reused as the click record.
     */
    static CtMotionEvent lastDownEvent;
    private static Handler mHandler;
    private static int EVENT_RETENTION_TIME = 1500;
    static int seq = 0;
    static int subSeq = 0;
    static boolean isMoving = false;
    static int MOVE_EVENT_TIME_STEP = 400;
    private static Deque<CtMotionEvent> eventList = new LinkedList<>();
    /**
     * Set when any later batch of the gesture has more than one pointer, which rules out a click.
     */
    static boolean hasMorePointer = false;

    static void init(Looper looper) {

        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries the raw getAction value from addEvent.
                MotionEvent mv = (MotionEvent) msg.obj;
                CtMotionEvent[] events = CtMotionEvent.from(mv, msg.what);
                if (events != null) {
                    // Only the first record is checked, because every record in a batch shares the
                    // same action.
                    if (events[0].action == MotionEvent.ACTION_DOWN) {
                        lastDownEvent = events[0];
                        hasMorePointer = false;
                    } else {
                        if (events.length > 1) {
                            hasMorePointer = true;
                        }
                    }

                    for (CtMotionEvent event : events) {
                        eventList.add(event);
                    }

                    GscDeviceEventManager.addMotionEvent(events);
                }

            }
        };

        // Starts the trimming loop, which reposts itself every 1500 ms.
        mHandler.postDelayed(removeExpireEvent, EVENT_RETENTION_TIME);

    }


    private static Runnable removeExpireEvent = new Runnable() {
        @Override
        public void run() {
            if (eventList.size() > 0) {
                Iterator<CtMotionEvent> it = eventList.iterator();
                long cur = TsHelper.getCurTs();
                long expire = cur - EVENT_RETENTION_TIME;
                while (it.hasNext()) {
                    CtMotionEvent event = it.next();
                    if (event == null) {
                        continue;
                    }
                    // Records are appended in time order, so trimming stops at the first record
                    // that is still fresh. For example, at now=10_000, records with ts up to 8_500
                    // are removed.
                    if (event.ts <= expire) {
                        it.remove();
                    } else {
                        break;
                    }
                }
            }
            mHandler.postDelayed(removeExpireEvent, EVENT_RETENTION_TIME);
        }
    };


    public static void addEvent(MotionEvent mv) {
        // Does nothing until init has created the handler.
        if (mHandler == null) {
            return;
        }
        Message msg = Message.obtain(mHandler);
        msg.obj = mv;
        msg.what = mv.getAction();
        mHandler.sendMessage(msg);
    }

    static long getLastEventTs() {

        if (eventList.size() == 0) {
            Log.e(TAG, "event list is empty, may error, please check!");
            // Returning 0 makes any move pass the time-step check.
            return 0L;
        }

        return eventList.getLast().ts;
    }


    /**
     * The checks run in order: a multi-pointer gesture is never a click. If no move was buffered
     * after the down, it is a click. An up within 150 ms of the down is a click. Otherwise the up
     * must lie under 4.5 px from the down; an offset of 3,4 gives 5.0 and fails.
     */
    static boolean isClickEvent(MotionEvent event) {

        if (hasMorePointer) {
            return false;
        }
        if (lastIsActionDown(eventList)) {
            return true;
        }
        if (lastDownEvent != null && (TsHelper.getCurTs() - lastDownEvent.ts) <= 150) {
            return true;
        }
        float distance = getDistance(lastDownEvent, event.getX(), event.getY());
        return distance < 4.5;
    }

    static float getDistance(CtMotionEvent downEvent, float x1, float y1) {

        return (float) Math.sqrt(
                Math.pow(downEvent.x - x1, 2) + Math.pow(downEvent.y - y1, 2)
        );
    }

    /**
     * 当前事件序列是否是以ACTION_DOWN 结尾
     */
    static boolean lastIsActionDown(Deque<CtMotionEvent> eventList) {
        if (eventList.size() == 0) {
            return false;
        }
        CtMotionEvent lastEvent = eventList.getLast();

        return lastEvent.action == MotionEvent.ACTION_DOWN;
    }

    /**
     * 出现点击事件时，之前记录的最后一个 ACTION_DOWN 事件需要删除
     */
    static void removeLastDownEvent() {
        removeLastDownEvent(eventList);
        for (CaptureEventTask task : GscDeviceEventManager.getCaptureEventTasks().values()) {
            removeLastDownEvent(task.getMotionEvents());
        }
    }

    /**
     * Pops from the tail while entries share the current down's seq, stopping at the first older
     * entry, so earlier gestures stay.
     */
    static void removeLastDownEvent(Deque<CtMotionEvent> eventList) {
        CtMotionEvent event;
        while ((event = eventList.peekLast()) != null && event.seq == lastDownEvent.seq) {
            eventList.pollLast();
        }
    }

    /**
     * Scans the whole buffer and returns the records with ts at or after the given time, in buffer
     * order; the list holds the same record objects.
     */
    static List<CtMotionEvent> getEventsAfterTime(long ts) {
        List<CtMotionEvent> list = new ArrayList<>();
        Iterator<CtMotionEvent> iterator = eventList.iterator();
        while (iterator.hasNext()) {
            CtMotionEvent event = iterator.next();

            if (event == null) {
                continue;
            }

            if (event.ts >= ts) {
                list.add(event);
            }
        }

        return list;
    }
}
