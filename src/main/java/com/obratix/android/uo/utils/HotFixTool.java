/*
 * Process-wide holder for the host application, the privacy-consent flag and the logged-in user
 * id; the flag starts false and the uid null until set.
 */
package com.obratix.android.uo.utils;

import android.app.Application;

/**
 * 游戏接入时传入的应用、隐私授权和登录用户
 */
public class HotFixTool {
    private static final HotFixTool INSTANCE = new HotFixTool();

    public Application application;
    private boolean agreeUserPrivacy;
    private String loginUid;

    public static HotFixTool getInstance() {
        return INSTANCE;
    }

    public boolean isAgreeUserPrivacy() {
        return agreeUserPrivacy;
    }

    public void setAgreeUserPrivacy(boolean agreeUserPrivacy) {
        this.agreeUserPrivacy = agreeUserPrivacy;
    }

    public String getLoginUid() {
        return loginUid;
    }

    public void setLoginUid(String loginUid) {
        this.loginUid = loginUid;
    }
}
