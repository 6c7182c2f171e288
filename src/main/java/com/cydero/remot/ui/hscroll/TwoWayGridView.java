/*
 * Keeps the scroll position as a pixel offset, and each layoutItems pass rebuilds the visible
 * columns from scratch. Every pass moves all children into scrap, then lays out only the columns
 * that cross the width, handing recycled views to the adapter. Position p sits in column p /
 * numRows and row p % numRows. onLayout, adapter changes (through the observer) and every frame of
 * smoothScrollBy all run the pass.
 */
package com.cydero.remot.ui.hscroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Grid that scrolls sideways: items fill columns of numRows cells, and the columns run left to
 * right. numColumns is how many columns share the width; when unset, a column is as wide as the
 * item's layout width. Item views that scroll out are reused for the items that scroll in.
 */
public class TwoWayGridView extends TwoWayAbsListView {
    private ListAdapter adapter;
    private int numRows = 1;
    private int numColumns = 0;
    // how far the grid is scrolled, in pixels from the first column
    private double offset = 0;
    private int selection = INVALID_POSITION;
    private ValueAnimator scrollAnimator;
    private final ArrayList<View> scrap = new ArrayList<>();
    /**
     * Any change to the adapter's data causes a new layout.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter stops its changes from laying out this grid.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Views built by the old adapter are dropped rather than recycled for the new one, and
        // scrolling restarts at the first column.
        removeAllViewsInLayout();
        scrap.clear();
        offset = 0;
        requestLayout();
    }

    public void setNumRows(int numRows) {
        // numRows is a divisor in several places, so it is held at 1 or more.
        this.numRows = Math.max(1, numRows);
        requestLayout();
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        requestLayout();
    }

    /** Scrolls so that the column holding this position comes first. */
    @Override
    public void setSelection(int position) {
        selection = position;
        // Example: with 2 rows and 100 px columns, position 5 is in column 2, which gives an
        // offset of 200.
        offset = (double) (position / numRows) * columnWidth();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int first = getFirstVisiblePosition();
        // Children are in position order from the first visible position, so a position outside
        // that run gives null.
        if (selection < first || selection - first >= getChildCount()) return null;
        return getChildAt(selection - first);
    }

    /** Scrolls by distance pixels (negative: backwards) at an even speed over duration ms. */
    public void smoothScrollBy(int distance, int duration) {
        // The previous animation is cancelled so that two animators never write offset at the same
        // time.
        if (scrollAnimator != null) scrollAnimator.cancel();
        // Each frame sets offset to start plus dist times the fraction, so a new scroll continues
        // from wherever the last one stopped; a negative result is treated as 0 by layoutItems.
        final double start = offset;
        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        scrollAnimator.setDuration(duration);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        final int dist = distance;
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = start + dist * animation.getAnimatedFraction();
                // The layout runs directly on each frame instead of through requestLayout.
                layoutItems();
            }
        });
        scrollAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps the animator from laying out a detached view.
        if (scrollAnimator != null) scrollAnimator.cancel();
    }

    /**
     * The width is chosen in this order: an equal share of the inner width when numColumns is set,
     * then the first child's explicit width, then adapter view 0's explicit width, and finally the
     * whole inner width. Example: inner width 300 with numColumns 4 gives 75.
     */
    private int columnWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (numColumns > 0 && width > 0) return Math.max(1, width / numColumns);
        if (getChildCount() > 0 && getChildAt(0).getLayoutParams() != null && getChildAt(0).getLayoutParams().width > 0)
            return getChildAt(0).getLayoutParams().width;
        if (adapter != null && adapter.getCount() > 0) {
            // The probe borrows a scrap view and puts the result back into scrap, so no recycled
            // view is lost.
            View v = adapter.getView(0, scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
            scrap.add(v);
            if (v.getLayoutParams() != null && v.getLayoutParams().width > 0) {
                return v.getLayoutParams().width;
            }
        }
        return Math.max(1, width);
    }

    @Override
    public int getFirstVisiblePosition() {
        // Example: offset 250 with 100 px columns and 2 rows gives column 2, so the first visible
        // position is 4; the long math with the cap keeps the int from overflowing.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.floor(Math.max(0, offset) / columnWidth()) * numRows);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutItems();
    }

    private void layoutItems() {
        // Every current child goes to scrap before the views are removed.
        for (int i = 0; i < getChildCount(); i++) scrap.add(getChildAt(i));
        removeAllViewsInLayout();
        // With no items or no width yet, the grid is left empty.
        if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
            invalidate();
            return;
        }
        int colW = columnWidth();
        // The rows split the inner height equally.
        int rowH = Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / numRows);
        long firstCol = (long) Math.floor(Math.max(0, offset) / colW);
        // The shift is zero or negative, since it is how far the first column starts left of the
        // padding. Example: offset 250 with 100 px columns gives firstCol 2 and shift -50.
        int shift = (int) (firstCol * colW - offset);
        int count = adapter.getCount();
        // Columns are added until the next one would start at or past the right edge.
        for (long col = firstCol; shift + (col - firstCol) * colW < getWidth(); col++) {
            for (int row = 0; row < numRows; row++) {
                long position = col * numRows + row;
                // The last column may be only partly filled.
                if (position >= count) break;
                View child = adapter.getView((int) position, scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // A view without layout params fills its whole cell.
                if (lp == null) lp = new LayoutParams(colW, rowH);
                addViewInLayout(child, -1, lp, true);
                // An explicit size is capped to the cell and centered in it; other sizes fill the
                // cell.
                int w = lp.width > 0 ? Math.min(lp.width, colW) : colW;
                int h = lp.height > 0 ? Math.min(lp.height, rowH) : rowH;
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                int left = getPaddingLeft() + shift + (int) (col - firstCol) * colW + (colW - w) / 2;
                int top = getPaddingTop() + row * rowH + (rowH - h) / 2;
                child.layout(left, top, left + w, top + h);
            }
            // Stops after the column that holds the last item.
            if ((col + 1) * numRows >= count) break;
        }
        invalidate();
    }
}
