/*
 * Shows a shared error dialog over an activity and sends its refresh taps back to the caller. A
 * caller passes either an activity and a listener, which get wrapped in DefaultErrorViewDelegate,
 * or its own ErrorViewDelegate that names the layout and button resources. The listener goes into
 * the static Callback registry, and CommonErrorFragment fetches it from there on each refresh tap.
 */
package com.base.commonwidget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.text.TextUtils;

import com.base.commonwidget.callback.Callback;
import com.base.commonwidget.callback.OnClickListener;
import com.base.commonwidget.errorview.CommonErrorFragment;
import com.base.commonwidget.errorview.DefaultErrorViewDelegate;
import com.base.commonwidget.errorview.ErrorViewDelegate;

public class CommonWidget {
    /**
     * 展示自定义错误界面
     *
     * @param targetActivity 展示弹窗所在的Activity
     * @param onClickListener 刷新按钮点击回调
     */
    public static void showErrorView(Activity targetActivity, final OnClickListener onClickListener) {
        ErrorViewDelegate delegate = new DefaultErrorViewDelegate(onClickListener, targetActivity);
        showErrorView(delegate);
    }

    /**
     * 展示自定义错误界面
     *
     * @param delegate 界面显示代理
     */
    public static void showErrorView(final ErrorViewDelegate delegate) {
        // Registration runs before any check and replaces the previous OnClickListener entry, so a
        // tap in a dialog already on screen reaches the latest delegate.
        Callback.registerCallback(OnClickListener.class, new OnClickListener() {
            @Override
            public void onClick(DialogFragment fragment) {
                if (delegate.refreshCallback() != null) {
                    delegate.refreshCallback().onClick(fragment);
                }
            }
        });
        if (delegate != null && delegate.targetActivity() != null
                && !TextUtils.isEmpty(delegate.layoutRes()) && !TextUtils.isEmpty(delegate.refreshButtonRes())) {
            try {
                Fragment fragment = delegate.targetActivity().getFragmentManager().findFragmentByTag("COMMON_ERROR_FRAGMENT");
                // Only one visible dialog with this tag is kept; a failed lookup is just printed
                // and the dialog is shown anyway.
                if (fragment != null && fragment.isVisible()) {
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            CommonErrorFragment errorFragment = CommonErrorFragment.newInstance(delegate.layoutRes(), delegate.refreshButtonRes());
            errorFragment.show(delegate.targetActivity().getFragmentManager(), "COMMON_ERROR_FRAGMENT");
        }
    }
}
