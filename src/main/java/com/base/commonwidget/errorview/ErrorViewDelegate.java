/*
 * Supplies the error view's layout and refresh-button resource names, its refresh callback and the
 * activity that shows it.
 */
package com.base.commonwidget.errorview;

import android.app.Activity;

import com.base.commonwidget.callback.OnClickListener;

/**
 * 错误界面显示代理
 */
public interface ErrorViewDelegate {
    /**
     * 布局资源名
     */
    String layoutRes();

    /**
     * 刷新按钮的 id 名
     */
    String refreshButtonRes();

    OnClickListener refreshCallback();

    Activity targetActivity();
}
