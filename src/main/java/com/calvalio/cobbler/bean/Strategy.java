/*
 * Delivery rule for one patch, parsed from JSON lists of allowed values and matched against the
 * current game, version and device.
 */
package com.calvalio.cobbler.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 补丁下发策略：列出适用的游戏、版本、系统版本、品牌和机型，某一项未列出时不限
 */
public class Strategy {
    public String patchId;
    public List<Object> gameIds;
    public List<Object> appVers;
    public List<Object> sdkInts;
    public List<Object> brands;
    public List<Object> models;

    public void parse(JSONObject json) throws JSONException {
        // patchId is required and getString throws JSONException if it is missing; the lists are
        // optional and an absent list reads as empty.
        patchId = json.getString("patchId");
        gameIds = values(json.optJSONArray("gameIds"));
        appVers = values(json.optJSONArray("appVers"));
        sdkInts = values(json.optJSONArray("sdkInts"));
        brands = values(json.optJSONArray("brands"));
        models = values(json.optJSONArray("models"));
    }

    public boolean matchPatchIds(String gameId, String appVer, int sdkInt, String brand, String model) {
        return matches(gameIds, gameId) && matches(appVers, appVer) && matches(sdkInts, sdkInt)
                && matches(brands, brand) && matches(models, model);
    }

    private static boolean matches(List<Object> allowed, Object value) {
        // An empty list allows anything; otherwise contains uses equals, so types must agree, e.g.
        // sdkInt 35 matches the JSON number 35 but not the JSON string 35.
        return allowed.isEmpty() || allowed.contains(value);
    }

    private static List<Object> values(JSONArray array) throws JSONException {
        List<Object> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.get(i));
        }
        return values;
    }
}
