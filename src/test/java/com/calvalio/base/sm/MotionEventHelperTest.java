/*
 * Checks how MotionEventHelper buffers touches. Each gesture gets the next seq number and its
 * events get subSeq 1, 2, 3. A down, move and up are stored as actions 1, 2 and 3, unless the up
 * comes soon enough or near enough to be stored alone as a click, action 4, carrying its down's
 * position. Each event holds the screen size as hw, and events are dropped after about 1.5 s.
 * touch, drag and tap are also used by GscDeviceEventManagerTest.
 */
package com.calvalio.base.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionEventHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void touch(int action, float x, float y) {
        // The event is handled on the manager's own handler thread, so that looper is drained
        // before the next event is fed.
        MotionEventHelper.addEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(GscDeviceEventManager.getHandler().getLooper()).idle();
    }

    /** A down, a move and, 200 ms later (too late for a click by time), an up, each dx, dy apart. */
    static void drag(float x, float y, float dx, float dy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        Thread.sleep(200);
        touch(MotionEvent.ACTION_UP, x + 2 * dx, y + 2 * dy);
    }

    static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void drags_and_taps_are_buffered_as_down_move_up_or_click_for_about_1_5_s() throws Exception {
        GscDeviceEventManager.init(app);
        // seq is static and keeps counting across tests, so the expected values are built from its
        // value now.
        int seq = MotionEventHelper.seq;
        long start = TsHelper.getCurTs();
        drag(10, 20, 20, 20);
        tap(100, 100);
        drag(200, 200, 1, 1); // released within 4.5 px of its down: a click

        List<CtMotionEvent> events = MotionEventHelper.getEventsAfterTime(start);
        // Each row is action, seq, subSeq, x. The first drag gives 1, 2, 3 at x 10, 30 and 50;
        // each click is a single entry at its down's x.
        int[][] expected = {{1, seq + 1, 1, 10}, {2, seq + 1, 2, 30}, {3, seq + 1, 3, 50}, {4, seq + 2, 1, 100}, {4, seq + 3, 1, 200}};
        assertEquals(expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            CtMotionEvent event = events.get(i);
            assertEquals(expected[i][0], event.reportAction);
            assertEquals(expected[i][1], event.seq);
            assertEquals(expected[i][2], event.subSeq);
            assertEquals(expected[i][3], event.x);
            // hw is height then width, matching Robolectric's default screen.
            assertEquals("470_320", event.hw);
        }

        // Both clocks pass 1.5 s, the real one by sleeping and the main looper by idleFor, and the
        // event thread is drained after them; then no events remain.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(GscDeviceEventManager.getHandler().getLooper()).idle();
        assertTrue(MotionEventHelper.getEventsAfterTime(start).isEmpty());
    }
}
