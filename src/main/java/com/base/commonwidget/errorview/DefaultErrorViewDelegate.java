/*
 * ErrorViewDelegate that pairs the caller's activity and refresh listener with fixed resource
 * names: base_common_error for the layout and tv_common_refresh for the button, which
 * CommonErrorView resolves by name in the app package.
 */
package com.base.commonwidget.errorview;

import android.app.Activity;

import com.base.commonwidget.callback.OnClickListener;

/**
 * 默认代理
 */
public class DefaultErrorViewDelegate implements ErrorViewDelegate {
    private final OnClickListener listener;
    private final Activity activity;

    public DefaultErrorViewDelegate(OnClickListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public String layoutRes() {
        return "base_common_error";
    }

    @Override
    public String refreshButtonRes() {
        return "tv_common_refresh";
    }

    @Override
    public OnClickListener refreshCallback() {
        return listener;
    }

    @Override
    public Activity targetActivity() {
        return activity;
    }
}
