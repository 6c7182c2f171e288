/*
 * Static helpers for views: unique view ids, a point on a circle, turning the action bar's home
 * button on or off, and showing or hiding the soft keyboard, with a delayed focus request that is
 * skipped once its fragment has left its activity.
 */
package com.cydero.remot.ui.colorpicker.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains utility methods for manipulating with views
 */
public abstract class ViewUtil {
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * A compare-and-set loop hands out ids from 1 to 0x00FFFFFF, then starts again at 1; if
     * another thread moved the counter first, it rereads and retries.
     */
    public static int nextViewId() {
        for (; ; ) {
            final int id = idCounter.get();

            int nextId = id + 1;

            if (nextId > 0x00FFFFFF) {
                nextId = 1;
            }

            if (idCounter.compareAndSet(id, nextId)) {
                return id;
            }
        }
    }

    public static Point getPointOnArc(final int centerX, final int centerY, final int radius,
                                      final float degrees) {
        final Point point = new Point();
        point.x = MathUtil.calculateXPointOnArc(centerX, centerY, radius, degrees);
        point.y = MathUtil.calculateYPointOnArc(centerX, centerY, radius, degrees);

        return point;
    }

    public static void enableActionBarHome(final Activity activity) {
        setActionBarHomeEnabled(activity, true);
    }

    public static void setActionBarHomeEnabled(final Activity activity, final boolean enabled) {
        // When the activity has no action bar, nothing changes.
        final ActionBar actionBar = activity.getActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enabled);
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    static final class FocusUpdater implements Runnable {
        private Fragment focusFragment;
        private TextView focusView;

        FocusUpdater(final Fragment fragment, final TextView view) {
            focusFragment = fragment;
            focusView = view;
        }

        @Override
        public final void run() {
            // Acts only when no fragment was given or the fragment is still attached to an
            // activity, so a late post does nothing for a detached fragment.
            if (focusFragment == null || focusFragment.getActivity() != null) {
                focusView.requestFocus();
                ((InputMethodManager) focusView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void scheduleFocus(final Fragment fragment, final TextView view) {
        // Posted on the view's own queue with a 300 ms delay.
        view.postDelayed(new FocusUpdater(fragment, view), 300);
    }

    public static void hideKeyboard(final TextView view) {
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window that holds the view, with no flags.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
