/*
 * Concrete colour ring that paints a stroked circle with a ColorShader gradient turned by the
 * current angle, then draws the base class's top indicator over it. The base class turns drags and
 * animation frames into updateAngle calls. updateAngle stores the angle and schedules a redraw. It
 * then fans the new value out to the registered OnAngleChangedListeners and reports the current
 * size to the resize listener. Listeners live in a list this view creates on first registration.
 */
package com.cydero.remot.ui.colorpicker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.cydero.remot.ui.colorpicker.util.ColorShader;
import com.cydero.remot.ui.colorpicker.util.MathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorRingSelectionView extends RingSelectionView {
    private List<OnAngleChangedListener> onAngleChangedListeners;

    public ColorRingSelectionView(Context context) {
        super(context);
    }

    public ColorRingSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRingSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final float getRotationDelta(float relativeTouchAngle) {
        // Gives rotate an absolute target rather than a delta: the current angle minus the touch
        // angle, e.g. angle 1.0 and a touch at 0.4 give a target of 0.6.
        return getAngle() - relativeTouchAngle;
    }

    @Override
    protected final void onRingTap() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    final void updateAngle(float newAngle, boolean notifyListener) {
        // The stored angle is bounded to 0..2π through MathUtil.loop, and postInvalidate allows
        // this to run from animator frames as well as touch handling.
        angle = MathUtil.loop(newAngle, 0, 6.2831855F);
        postInvalidate();
        notifyAngleChangeListeners(getAngle(), notifyListener);
        // Every angle change, not only a real resize, reports the current width and height to the
        // resize listener.
        if (elementResizeListener != null) {
            elementResizeListener.elementResized(getWidth(), getHeight());
        }
    }

    /**
     * touched is passed through unchanged: true for drags and animator frames, false for setAngle.
     * Null entries are skipped, and nothing happens while no listener was ever added.
     */
    private void notifyAngleChangeListeners(float angle, boolean touched) {
        if (onAngleChangedListeners == null) {
            return;
        }
        for(OnAngleChangedListener listener : onAngleChangedListeners) {
            if (listener != null) {
                listener.onAngleChange(
                        angle, touched);
            }
        }
    }

    @Override
    protected final void init(TypedArray a) {
    }

    @Override
    protected final void onRingDraw(Canvas canvas) {
        // In the layout preview nothing is drawn, so no ColorShader is built there.
        if (isInEditMode()) {
            return;
        }
        final int radius = getRadius();
        final float strokeWidthPx = computeRingStrokeWidth(radius);
        // The gradient spans the whole view and is turned by the negated angle, so the colours
        // move as the angle changes.
        ColorShader gradient = ColorShader.getColorGradient(
                getWidth(), getHeight(), -getAngle(), 1f, 1f);
        paint.setShader(gradient);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidthPx);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        // The rect is inset by half the stroke width so the stroke, which is centred on the arc
        // path, stays inside the view bounds.
        canvas.drawArc(
                new RectF(strokeWidthPx / 2,
                        strokeWidthPx / 2,
                        getWidth() - strokeWidthPx / 2,
                        getHeight() - strokeWidthPx / 2
                ), startAngle, sweepAngle, false, paint);

        drawIndicator(canvas);
    }



    @Override
    protected final float getTouchAngle(final float angle) {
        // Normalizes a radian angle by going to degrees, bounding to 0..360 with MathUtil.loop and
        // converting back, e.g. -π/2 enters the loop as -90.
        return MathUtil.toRadians(MathUtil.loop(
                MathUtil.toDegrees(angle), 0, 360));
    }

    public static interface OnAngleChangedListener {
        void onAngleChange(float angle, boolean touched);
    }

    /**
     * Duplicates and null are accepted here; null entries are ignored when notifying.
     */
    public void addOnAngleChangedListener(OnAngleChangedListener l) {
        if (onAngleChangedListeners == null) {
            onAngleChangedListeners = new ArrayList<OnAngleChangedListener>();
        }
        onAngleChangedListeners.add(l);
    }

    public void removeChangeListener(OnAngleChangedListener l) {
        if (onAngleChangedListeners == null) {
            return;
        }
        // Matches by reference and keeps iterating, so every copy of a listener added more than
        // once is removed; removing through the iterator avoids a ConcurrentModificationException.
        for(Iterator<OnAngleChangedListener> iter = onAngleChangedListeners.listIterator(); iter.hasNext(); ) {
            OnAngleChangedListener listener = iter.next();
            if(listener == l) {
                iter.remove();
            }
        }
    }


}
