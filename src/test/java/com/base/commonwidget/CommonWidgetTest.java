/*
 * Checks under Robolectric that CommonWidget shows its error dialog as one fragment under a fixed
 * tag. A repeat call reuses the shown dialog and sends the refresh click to the newest listener,
 * and a back press does not close the dialog. A delegate either brings its own layout and refresh
 * view or, with no activity or an empty layout name, shows nothing. Every lookup goes through
 * shown(), which drains the main looper first, and views are found by resource name through
 * byName.
 */
package com.base.commonwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.base.commonwidget.callback.OnClickListener;
import com.base.commonwidget.errorview.CommonErrorFragment;
import com.base.commonwidget.errorview.DefaultErrorViewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonWidgetTest {
    /**
     * The tag the dialog fragment is expected under; shown() finds it by this tag.
     */
    private static final String TAG = "COMMON_ERROR_FRAGMENT";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<DialogFragment> clicked = new ArrayList<>();

    /**
     * Fragment adds and removals commit later on the main looper, so it is idled first; without
     * that, findFragmentByTag would miss a fresh add or still see a dismissed dialog.
     */
    private DialogFragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * The id is resolved by name at run time, so an unknown name gives id 0 and findViewById
     * returns null.
     */
    private View byName(View root, String name) {
        return root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void default_dialog_shows_once_and_its_refresh_reaches_the_latest_listener() {
        // The first call adds the dialog, with clicked::add as its listener.
        CommonWidget.showErrorView(activity, clicked::add);
        CommonErrorFragment fragment = (CommonErrorFragment) shown();
        assertNotNull(fragment);
        assertNotNull(byName(fragment.getView(), "error_view"));

        OnClickListener latest = f -> {
            clicked.add(f);
            f.dismiss();
        };
        // A second show must not add another fragment; the fragment count of one shows it was
        // reused.
        CommonWidget.showErrorView(activity, latest);
        assertSame(fragment, shown());
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        // A full back press, down then up, goes to the dialog; the same fragment is still found
        // afterwards, so the press was ignored.
        fragment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fragment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSame(fragment, shown());

        View refresh = byName(fragment.getView(), "tv_common_refresh");
        // The card two parents above the refresh view is 310 dp wide, taken as pixel width over
        // density and allowed to differ by 1.
        assertEquals(310f, ((View) refresh.getParent().getParent()).getLayoutParams().width
                / activity.getResources().getDisplayMetrics().density, 1f);
        // Only the latest listener runs: it records the fragment once and dismisses it, so the tag
        // lookup then finds nothing.
        refresh.performClick();
        assertEquals(1, clicked.size());
        assertSame(fragment, clicked.get(0));
        assertNull(shown());
    }

    @Test
    public void a_delegate_shows_its_own_layout_and_nothing_without_activity_or_names() {
        // With a null activity nothing is shown.
        CommonWidget.showErrorView(new DefaultErrorViewDelegate(clicked::add, null));
        assertNull(shown());
        // An empty layout name also shows nothing.
        CommonWidget.showErrorView(new DefaultErrorViewDelegate(clicked::add, activity) {
            @Override
            public String layoutRes() {
                return "";
            }
        });
        assertNull(shown());

        // Reuses the base layout and names error_view as the refresh view, so the refresh view is
        // the copy inside the delegate's layout.
        CommonWidget.showErrorView(new DefaultErrorViewDelegate(clicked::add, activity) {
            @Override
            public String layoutRes() {
                return "base_fragment_common_error";
            }

            @Override
            public String refreshButtonRes() {
                return "error_view";
            }
        });
        View own = byName(shown().getView(), "error_view");
        // the dialog's frame holds the delegate's view, which holds the delegate's layout
        assertEquals(1, ((ViewGroup) own).getChildCount());
        // The inner error_view is the one wired as refresh; clicking it reaches the listener
        // exactly once.
        View inner = byName(((ViewGroup) own).getChildAt(0), "error_view");
        assertNotNull(inner);
        inner.performClick();
        assertEquals(1, clicked.size());
    }
}
