/*
 * Keeps the selection as two fractions of the span between absoluteMin and absoluteMax, with
 * normalizedMin never above normalizedMax. toNormalized and toValue convert between fractions and
 * values of T, while toScreenX and toNormalizedX convert between fractions and x positions on a
 * track inset by thumbRadius at both ends. A touch picks the nearer thumb on ACTION_DOWN and drags
 * it until ACTION_UP or ACTION_CANCEL, which makes a final move and then notifies with isTouching
 * false. Changing an absolute bound keeps the selected values and clamps them into the new span.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range [min, max] between an absolute minimum and maximum.
 * The listener hears each change made by touch (while dragging too, if asked) with isTouching
 * true while the finger is down and false when it lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean isTouching);
    }

    /**
     * States of pressedThumb; NONE means no drag is in progress.
     */
    private static final int NONE = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /**
     * Boxed class of the absolute minimum, which decides how toValue rounds its results.
     */
    private final Class<? extends Number> type;
    private double absoluteMin, absoluteMax;
    // selected values, normalized to [0, 1]
    private double normalizedMin = 0d, normalizedMax = 1d;
    private int pressedThumb = NONE;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        type = absoluteMinValue.getClass();
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        // 12 dp radius, which also sets the track inset at each end and the view's height.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setAbsoluteMinValue(T value) {
        // The selected values are read before the bound changes because they are derived from it;
        // setNormalized then maps them into the new span. Example: span 0..100 with selection
        // 20..80 and a new max of 50 gives 0.4 and 1.0, so the selection becomes 20..50.
        double min = getSelectedMinValue().doubleValue(), max = getSelectedMaxValue().doubleValue();
        absoluteMin = value.doubleValue();
        setNormalized(min, max);
    }

    public void setAbsoluteMaxValue(T value) {
        double min = getSelectedMinValue().doubleValue(), max = getSelectedMaxValue().doubleValue();
        absoluteMax = value.doubleValue();
        setNormalized(min, max);
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Values outside the absolute span clamp to 0 or 1, and the min thumb is held at or below
        // the max thumb.
        normalizedMin = Math.min(toNormalized(value.doubleValue()), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value.doubleValue()), normalizedMin);
        invalidate();
    }

    private void setNormalized(double min, double max) {
        normalizedMin = toNormalized(min);
        normalizedMax = Math.max(normalizedMin, toNormalized(max));
        invalidate();
    }

    private double toNormalized(double value) {
        // A zero span would divide by zero, so every value maps to 0 and both thumbs sit at the
        // left end.
        if (absoluteMax == absoluteMin) return 0d;
        return Math.max(0d, Math.min(1d, (value - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: Integer span 0..10 at fraction 0.25 gives 2.5, which Math.round turns into 3.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        Number n;
        if (type == Integer.class) n = (int) Math.round(v);
        else if (type == Long.class) n = Math.round(v);
        else if (type == Float.class) n = (float) v;
        else n = v;
        // Any type other than Integer, Long or Float comes back as a Double, so this cast is
        // unchecked.
        return (T) n;
    }

    private float toScreenX(double normalized) {
        // Example: width 224 with a radius of 12 places fraction 0 at x=12 and fraction 1 at
        // x=212, so whole thumbs fit.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or when the view is narrower than two thumbs, every touch maps to 0.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float dMin = Math.abs(x - toScreenX(normalizedMin));
                float dMax = Math.abs(x - toScreenX(normalizedMax));
                // On equal distance the thumb that can move in the touched direction is taken.
                pressedThumb = dMin < dMax || (dMin == dMax && x < toScreenX(normalizedMin)) ? MIN_THUMB : MAX_THUMB;
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // The press itself jumps the chosen thumb to the finger.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a preceding down is ignored.
                if (pressedThumb != NONE) moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NONE) {
                    // The lift position becomes final, and the release is reported even when
                    // notifyWhileDragging is off.
                    moveThumb(event.getX());
                    pressedThumb = NONE;
                    notifyListener(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        double n = toNormalizedX(x);
        // The dragged thumb stops where it meets the other one instead of passing it.
        if (pressedThumb == MIN_THUMB) normalizedMin = Math.min(n, normalizedMax);
        else normalizedMax = Math.max(n, normalizedMin);
        invalidate();
        if (notifyWhileDragging) notifyListener(true);
    }

    private void notifyListener(boolean isTouching) {
        if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), isTouching);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint, 200 px is used.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(widthMeasureSpec) : 200;
        // The height is one thumb diameter, shrunk to any height limit that is given.
        int height = (int) (2 * thumbRadius);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        // Drawn in order: gray full track, then the colored selected segment, then the white
        // thumbs on top.
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawLine(toScreenX(normalizedMin), cy, toScreenX(normalizedMax), cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toScreenX(normalizedMin), cy, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), cy, thumbRadius, paint);
    }
}
