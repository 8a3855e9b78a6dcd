/*
 * Dialog fragment that hosts a CommonErrorView built from the layout and button names in its
 * arguments and sizes it for the screen orientation. getRootView inflates the container layout
 * found by name and adds the error view to its error_view group. It wires the refresh tap to
 * whatever OnClickListener is registered in Callback at the moment of the tap. setLayout runs once
 * after that view is attached and again on every configuration change.
 */
package com.base.commonwidget.errorview;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.base.commonwidget.BaseDialogFragment;
import com.base.commonwidget.callback.Callback;
import com.base.commonwidget.callback.OnClickListener;

/**
 * 错误提示弹窗
 */
public class CommonErrorFragment extends BaseDialogFragment {

    /**
     * The names travel in the arguments bundle so that getRootView can read them back through
     * getArguments().
     */
    public static CommonErrorFragment newInstance(String layoutRes, String refreshButtonRes) {
        CommonErrorFragment commonErrorFragment = new CommonErrorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("layoutRes", layoutRes);
        bundle.putString("refreshButtonRes", refreshButtonRes);
        commonErrorFragment.setArguments(bundle);
        return commonErrorFragment;
    }

    private CommonErrorView commonErrorView;
    @Override
    public void initFragmentView() {

    }

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayoutId(getActivity(),"base_fragment_common_error"), container, false);
        ViewGroup errorView = rootView.findViewById(getId(getActivity(),"error_view"));
        commonErrorView = new CommonErrorView(getActivity(),getArguments().getString("layoutRes"),getArguments().getString("refreshButtonRes"));
        commonErrorView.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each tap rather than captured, so the handler from the most recent
                // CommonWidget.showErrorView call receives this fragment; with none registered the
                // tap does nothing.
                OnClickListener onClickListener = Callback.getCallback(OnClickListener.class);
                if (onClickListener != null){
                    onClickListener.onClick(CommonErrorFragment.this);
                }
            }
        });
        errorView.addView(commonErrorView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Must follow addView, because the view has layout params only once it is attached; called
        // earlier, getLayoutParams returns null and setLayout's catch only prints the error.
        setLayout();
        return rootView;
    }

    /**
     * getIdentifier resolves the name in the app's own package and yields 0 when no such resource
     * exists; a null context also gives 0.
     */
    private int getId(Context context, String name) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        } else {
            return 0;
        }
    }

    private int getLayoutId(Context context, String name) {
        if (context != null) {
            return context.getResources().getIdentifier(name, "layout", context.getPackageName());
        } else {
            return 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //屏幕方向变化后重新设置宽高
        setLayout();
    }

    @Override
    public void onKeyBackEvent() {

    }

    /***
     * 根据屏幕设置宽高
     */
    protected void setLayout() {
        try {
            //根据屏幕横竖屏判断，并设置宽高
            int ori = getResources().getConfiguration().orientation;
            ViewGroup.LayoutParams layoutParams = commonErrorView.getLayoutParams();
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape is 480x310 dp, e.g. 960x620 px at density 2.
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 480, getResources().getDisplayMetrics());
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
                // Landscape height is capped at screen height minus 56 dp. On a 720 px tall screen
                // at density 2 the cap is 720 - 112 = 608, so 620 becomes 608.
                if (layoutParams.height > (getScreenHeight(getActivity())-dp2px(getActivity(),56))){
                    layoutParams.height = (getScreenHeight(getActivity())-dp2px(getActivity(),56));
                }
                commonErrorView.setLayoutParams(layoutParams);
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait swaps the sides to 310 dp wide by 480 dp tall, with no cap.
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 480, getResources().getDisplayMetrics());
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
                commonErrorView.setLayoutParams(layoutParams);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5 + 0.5 = 5,
     * where truncation alone would give 4.
     */
    public int dp2px(Context context, float dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Reads the full display height in pixels from the window manager's default display; a null
     * context gives 0.
     */
    public int getScreenHeight(Context context) {
        if (context != null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        } else {
            return 0;
        }
    }
}
