/*
 * Feature-flag response shape, holding a map from flag keys to string values under data.
 */
package com.base.featureflag;

import java.util.Map;

/**
 * 开关接口的返回体：{"data":{"dataMap":{...}}}
 */
public class FeatureResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private Map<String, String> dataMap;

        public Map<String, String> getDataMap() {
            return dataMap;
        }
    }
}
