/*
 * Process-wide holder for the game's app id, channel id and hotfix version, set through public
 * fields.
 */
package com.obratix.android.uo;

/**
 * 游戏接入时传入的游戏信息
 */
public class BSGameInfo {
    private static final BSGameInfo INSTANCE = new BSGameInfo();

    public String appId;
    public String channelId;
    public String hotfixVersion;

    public static BSGameInfo getInstance() {
        return INSTANCE;
    }
}
