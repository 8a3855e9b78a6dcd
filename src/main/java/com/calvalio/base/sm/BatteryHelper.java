/*
 * Builds a JSON string with the current timestamp, BatterReceiver.batteryLevel times 0.01 (85
 * gives 0.85) and a charging flag that is 1 when plugged is positive. If building it throws, it
 * returns null.
 */
package com.calvalio.base.sm;

import com.base.commonlib.device.BatterReceiver;

import org.json.JSONObject;

public class BatteryHelper {

    /**
     * 获取电量和充电状态信息
     */
    static String getBatteryInfo() {

        try {
            JSONObject batteryObject = new JSONObject();
            batteryObject.put("tm", TsHelper.getCurTs());
            batteryObject.put("val", BatterReceiver.batteryLevel * 0.01);
            batteryObject.put("is_in_charging", BatterReceiver.plugged > 0 ? 1 : 0);

            return batteryObject.toString();

        } catch (Exception ignore) {
        }
        return null;
    }
}
