/*
 * Inflates a layout chosen by resource name into this LinearLayout and forwards clicks on the
 * named refresh view to a single settable listener.
 */
package com.base.commonwidget.errorview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class CommonErrorView extends LinearLayout implements View.OnClickListener{


    public CommonErrorView(Context context, String layoutRes, String refreshButtonRes) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(context,layoutRes),this);
        // The button is looked up by name inside the layout just inflated, so the id name must
        // belong to that layout.
        commonRefresh = findViewById(getId(context,refreshButtonRes));
        commonRefresh.setOnClickListener(this);
    }

    private View commonRefresh;

    private int getLayoutId(Context context, String name) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "layout", context.getPackageName());
        }
        return 0;
    }
    private int getId(Context context, String name) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        }
        return 0;
    }
    private OnClickListener refreshClickListener;

    public void setRefreshClickListener(OnClickListener refreshClickListener) {
        this.refreshClickListener = refreshClickListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks that come before setRefreshClickListener, or after it is given null, are ignored.
        if (refreshClickListener!= null){
            refreshClickListener.onClick(view);
        }
    }
}
