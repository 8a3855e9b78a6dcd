/*
 * Converts a three-axis accelerometer sample into strings divided by -9.81, so each value is in
 * units of g with the sign flipped and three decimals; 9.81 becomes "-1.000". Returns null if the
 * conversion throws.
 */
package com.calvalio.base.sm;

import android.hardware.SensorEvent;

public class CtSensorEvent {
    static final float G = -9.81f;
    public long tm;
    public String x;
    public String y;
    public String z;


    static CtSensorEvent from(SensorEvent event) {
        try {
            CtSensorEvent e = new CtSensorEvent();
            e.x = String.format("%.3f", event.values[0] / G);
            e.y = String.format("%.3f", event.values[1] / G);
            e.z = String.format("%.3f", event.values[2] / G);
            e.tm = TsHelper.getCurTs();
            return e;
        } catch (Throwable ignored) {

        }
        return null;
    }

}
