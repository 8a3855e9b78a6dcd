/*
 * Holds the disk-cache key under which the feature flag config is stored.
 */
package com.base.featureflag;

public class Constants {
    /**
     * 开关配置的磁盘缓存 key
     */
    public static final String FEATURE_FLAG_CONFIG = "feature_flag_config";
}
