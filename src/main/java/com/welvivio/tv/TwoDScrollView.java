/*
 * Measures its child with no size limit, so the child keeps its full size. Every scrollTo is
 * clamped between zero and the amount by which the child exceeds the padded viewport.
 * onInterceptTouchEvent claims a gesture once it moves past the touch slop, or when it lands
 * during a fling. onTouchEvent then scrolls by each move's delta and starts an OverScroller fling
 * on release. computeScroll drives the fling frame by frame through the same clamped scrollTo.
 * Both touch methods share lastX and lastY as the anchor of the last handled point.
 */
package com.welvivio.tv;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Holds one child that may be larger than itself in both directions, and scrolls it both ways by
 * dragging and flinging. The listener hears every new scroll offset.
 */
public class TwoDScrollView extends FrameLayout {
    /**
     * Runs flings only; computeScroll reads its position on each frame.
     */
    private final OverScroller scroller;
    private final int touchSlop;
    /**
     * Scaled velocity bounds in pixels per second: measured velocity is capped at maxFling, and a
     * fling starts only when either axis exceeds minFling.
     */
    private final int minFling, maxFling;
    /**
     * Obtained on the first touch event and recycled and nulled on up or cancel, so each gesture
     * has its own tracker.
     */
    private VelocityTracker velocityTracker;
    private float lastX, lastY;
    private boolean dragging;
    private OnScrollListener onScrollListener;

    public TwoDScrollView(Context context) {
        super(context);
        scroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        minFling = conf.getScaledMinimumFlingVelocity();
        maxFling = conf.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Both specs are UNSPECIFIED and the parent's specs are ignored, so the child may grow
        // wider and taller than this view; maxScrollX and maxScrollY allow scrolling over that
        // extra size.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Sends margin-aware measuring to the same unlimited measure, so the child's margins and
        // the space already used are ignored.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    private int maxScrollX() {
        // Uses only the first child. The child's width minus the padded inner width, floored at
        // zero: a 1200px child in a 500px view with 10px padding on each side gives 1200 - 480 =
        // 720.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int maxScrollY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps both axes to the range from 0 to the max, so neither scrollBy while dragging nor
        // a fling can pass the child's edges; a child smaller than the view stays at 0.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs for every offset change, including each fling frame.
        if (onScrollListener != null) onScrollListener.onScroll(l, t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A touch that lands during a running fling is taken at once, so onTouchEvent
                // stops the fling instead of the child getting the tap.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis past the slop starts a drag. The anchor resets to this point so the
                // first scroll step in onTouchEvent does not jump by the slop distance.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so the finger takes over from the current offset.
                if (!scroller.isFinished()) scroller.abortAnimation();
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Content moves opposite to the finger: dragging 30px left gives lastX - x = 30,
                // which scrolls 30px right. The int cast drops the fraction on every move.
                scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                int vx = (int) velocityTracker.getXVelocity(), vy = (int) velocityTracker.getYVelocity();
                if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
                    // Velocities are negated for the same reason as in the move step, and the
                    // bounds match the scrollTo clamp.
                    scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // UP falls through to here, so UP and CANCEL both end the drag and release the
                // tracker.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        // Other actions, such as a second pointer, go to FrameLayout's handling, and the tracker
        // is kept for the rest of the gesture.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // True while the fling runs; each frame asks for the next one until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
