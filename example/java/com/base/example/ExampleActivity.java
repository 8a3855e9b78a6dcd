/*
 * Example activity that passes every touch it dispatches to MotionEventHelper first, then lets
 * normal dispatch run and returns its result.
 */
package com.base.example;

import android.app.Activity;
import android.view.MotionEvent;

import com.calvalio.base.sm.MotionEventHelper;

/**
 * The example game's screen: it hands every touch to the screen monitor.
 */
public class ExampleActivity extends Activity {
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MotionEventHelper.addEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
