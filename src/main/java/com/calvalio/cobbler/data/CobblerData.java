/*
 * Holds the app's event reporter in a static field read by EventRecorder.
 */
package com.calvalio.cobbler.data;

/**
 * 持有接入方的埋点上报
 */
public class CobblerData {
    static ICobblerData iCobbler;

    public static void setICobbler(ICobblerData iCobblerData) {
        iCobbler = iCobblerData;
    }
}
