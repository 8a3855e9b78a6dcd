/*
 * Holds the hot-deploy service base addresses; HOST is the one CobblerConfig requests its patch
 * config from.
 */
package com.obratix.android.uo.cobbler;

public class HotDeployConfigCons {
    /**
     * 服务地址
     */
    public static String TEST_HOST = "http://uat-sdk-hot-deploy.example";

    /**
     * 热更新地址
     */
    public static String HOST = "https://api.hot-deploy.example";

}
