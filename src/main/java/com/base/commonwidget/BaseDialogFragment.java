/*
 * Dialog fragment base whose subclasses supply the view, a set-up hook and a back-key handler,
 * while the dialog itself is kept from closing on the back key.
 */
package com.base.commonwidget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 弹窗基类：界面由 getRootView 提供，创建后调用 initFragmentView；返回键交给 onKeyBackEvent
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initFragmentView();

    public abstract void onKeyBackEvent();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initFragmentView runs right after getRootView and before the view is returned to the
        // framework, so it can only reach views through what getRootView built.
        View rootView = getRootView(inflater, container, savedInstanceState);
        initFragmentView();
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back key is consumed here, so the dialog is not cancelled by it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both the down and up of a back press are consumed, but the handler runs only
                    // on the up, so once per press; other keys return false and keep default
                    // handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onKeyBackEvent();
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }
}
