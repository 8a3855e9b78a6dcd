/*
 * Converts Android touch events into serializable records, one per pointer, each tagged with a
 * gesture number, a batch number, a short timestamp and the screen size. A down starts a new
 * gesture. Moves after the first are throttled by MOVE_EVENT_TIME_STEP. An up that
 * MotionEventHelper judges a click is replaced by the gesture's stored down record, relabelled as
 * reportAction 4. Gson writes the non-transient fields under the short names, while action and ts
 * stay local.
 */
package com.calvalio.base.sm;

import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;

public class CtMotionEvent {
    /**
     * Raw action used only for local decisions; transient keeps it out of Gson output. It is set
     * to -1 on a click record.
     */
    public transient int action;
    /**
     * 0:other 1:down 2:move 3:up 4:click
     */
    @SerializedName("e")
    public int reportAction;
    @SerializedName("tid")
    public int pointId;
    public int x;
    public int y;
    @SerializedName("tm")
    public int tsShort;//取毫秒时间戳的后8位
    /**
     * Full millisecond timestamp, used for windowing and expiry but not serialized.
     */
    public transient long ts;
    /**
     * seq numbers gestures and goes up by one per down; subSeq counts batches within a gesture,
     * starting at 1 for the down.
     */
    public int seq;
    public int subSeq;
    public String hw;

    /**
     * Returns null for any other action code, including raw pointer down/up values carrying index
     * bits, and for throttled moves.
     */
    public static CtMotionEvent[] from(MotionEvent mv, int action) {
        CtMotionEvent[] ctMotionEvents = null;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ctMotionEvents = onActionDown(mv);
                break;
            case MotionEvent.ACTION_UP:
                ctMotionEvents = onActionUp(mv);
                break;
            case MotionEvent.ACTION_MOVE:
                ctMotionEvents = onActionMove(mv);
                break;
            default:
                break;
        }

        return ctMotionEvents;
    }

    private static CtMotionEvent[] onActionDown(MotionEvent mv) {
        // The down resets the per-gesture counters; getEvents then raises subSeq to 1.
        MotionEventHelper.seq++;
        MotionEventHelper.subSeq = 0;
        MotionEventHelper.isMoving = false;
        return getEvents(mv, MotionEvent.ACTION_DOWN);
    }

    private static CtMotionEvent[] onActionUp(MotionEvent mv) {
        // A click reuses the stored down record. removeLastDownEvent first deletes that gesture's
        // buffered entries, so only this single record remains. The -1 action keeps the handler
        // from treating it as a new down.
        if (MotionEventHelper.isClickEvent(mv)) {
            CtMotionEvent event = MotionEventHelper.lastDownEvent;
            event.action = -1;
            event.reportAction = 4;
            MotionEventHelper.removeLastDownEvent();
            return new CtMotionEvent[]{event};
        } else {
            return getEvents(mv, MotionEvent.ACTION_UP);
        }
    }

    private static CtMotionEvent[] onActionMove(MotionEvent mv) {
        if (MotionEventHelper.isMoving) {
            long curTs = TsHelper.getCurTs();
            long lastTs = MotionEventHelper.getLastEventTs();
            // Compares against the newest buffered record. For example, a move 250 ms after the
            // last kept record is dropped when the step is 400 ms.
            if (curTs - lastTs < MotionEventHelper.MOVE_EVENT_TIME_STEP) {
                return null;
            }
        } else {
            // The first move of a gesture always passes.
            MotionEventHelper.isMoving = true;
        }
        return getEvents(mv, MotionEvent.ACTION_MOVE);
    }

    private static CtMotionEvent[] getEvents(MotionEvent mv, int action) {

        int count = mv.getPointerCount();
        CtMotionEvent[] ctMotionEvents = new CtMotionEvent[count];
        long curTs = TsHelper.getCurTs();
        // For example, 1_700_012_345_678 % 100_000_000 = 12_345_678, which fits in an int.
        int tsShort = (int) (curTs % 100000000L);
        // All pointers in one batch share this subSeq and timestamp.
        MotionEventHelper.subSeq++;
        // Any failure while reading pointer data drops the whole batch.
        try {
            for (int i = 0; i < count; i++) {
                ctMotionEvents[i] = new CtMotionEvent();
                ctMotionEvents[i].pointId = mv.getPointerId(i);
                ctMotionEvents[i].action = action;
                ctMotionEvents[i].reportAction = getReportAction(action);
                ctMotionEvents[i].x = (int) mv.getX(i);
                ctMotionEvents[i].y = (int) mv.getY(i);
                ctMotionEvents[i].tsShort = tsShort;
                ctMotionEvents[i].ts = curTs;
                ctMotionEvents[i].seq = MotionEventHelper.seq;
                ctMotionEvents[i].subSeq = MotionEventHelper.subSeq;
                // Written as height_width, for example 2340_1080 in portrait.
                ctMotionEvents[i].hw = String.format("%d_%d",
                        GscDeviceEventManager.screenHeight, GscDeviceEventManager.screenWidth);
            }
        } catch (Throwable e) {
            return null;
        }
        return ctMotionEvents;
    }

    private static int getReportAction(int action) {
        int reportAction;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                reportAction = 1;
                break;
            case MotionEvent.ACTION_UP:
                reportAction = 3;
                break;
            case MotionEvent.ACTION_MOVE:
                reportAction = 2;
                break;
            default:
                reportAction = 0;
        }
        return reportAction;
    }

    @Override
    public String toString() {
        return "CtMotionEvent{" +
                "pointId=" + pointId +
                ", action=" + action +
                ", reportAction=" + reportAction +
                ", x=" + x +
                ", y=" + y +
                ", tsShort=" + tsShort +
                ", ts=" + ts +
                ", seq=" + seq +
                ", subSeq=" + subSeq +
                ", hw='" + hw + '\'' +
                '}';
    }
}
