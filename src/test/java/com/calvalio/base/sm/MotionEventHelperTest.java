package com.calvalio.base.sm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionEventHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        GscDeviceEventManager.init(app);
    }

    static void touch(int action, float x, float y) {
        MotionEventHelper.addEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(GscDeviceEventManager.getHandler().getLooper()).idle();
    }

    @Test
    public void a_drag_and_a_tap_are_buffered_as_down_move_up_and_click() throws Exception {
        int seq = MotionEventHelper.seq;
        long start = TsHelper.getCurTs();
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 30, 40);
        Thread.sleep(200);
        touch(MotionEvent.ACTION_UP, 50, 60);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);

        List<CtMotionEvent> events = MotionEventHelper.getEventsAfterTime(start);
        assertEquals(4, events.size());
        int[][] expected = {{1, seq + 1, 1, 10}, {2, seq + 1, 2, 30}, {3, seq + 1, 3, 50}, {4, seq + 2, 1, 100}};
        for (int i = 0; i < expected.length; i++) {
            CtMotionEvent event = events.get(i);
            assertEquals(expected[i][0], event.reportAction);
            assertEquals(expected[i][1], event.seq);
            assertEquals(expected[i][2], event.subSeq);
            assertEquals(expected[i][3], event.x);
            assertEquals("470_320", event.hw);
        }
    }

    @Test
    public void a_slow_far_release_is_no_click_but_a_near_one_is() throws Exception {
        long start = TsHelper.getCurTs();
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 2, 2);
        Thread.sleep(200);
        touch(MotionEvent.ACTION_UP, 3, 3);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 20, 0);
        Thread.sleep(200);
        touch(MotionEvent.ACTION_UP, 20, 0);

        List<CtMotionEvent> events = MotionEventHelper.getEventsAfterTime(start);
        assertEquals(4, events.size());
        assertEquals(4, events.get(0).reportAction);
        assertEquals(3, events.get(3).reportAction);
    }
}
