/*
 * Callback for the error dialog's refresh click, given the dialog fragment.
 */
package com.base.commonwidget.callback;

import android.app.DialogFragment;

/**
 * 错误弹窗刷新按钮点击回调
 */
public interface OnClickListener extends Callback.ICallback {
    void onClick(DialogFragment fragment);
}
