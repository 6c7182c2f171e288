package com.cydero.remot.ui.vnc;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.cydero.remot.uiwifi.FragmentVncCanvas;

/**
 * Turns the VNC canvas' touches into gestures (taps, scrolls, long presses, given to the
 * subclass) and pinches, which zoom the canvas. inScaling is true while a pinch lasts.
 */
public abstract class AbstractGestureInputHandler extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    protected final FragmentVncCanvas fragment;
    protected boolean inScaling = false;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    protected AbstractGestureInputHandler(FragmentVncCanvas fragment) {
        this.fragment = fragment;
    }

    /** True for finger touches, false for a mouse or other pointing device. */
    protected boolean isTouchEvent(MotionEvent e) {
        return e.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE;
    }

    public boolean onTouchEvent(MotionEvent evt) {
        if (gestures == null) {
            gestures = new GestureDetector(fragment.getVncCanvas().getContext(), this);
            scaleGestures = new ScaleGestureDetector(fragment.getVncCanvas().getContext(), this);
        }
        scaleGestures.onTouchEvent(evt);
        return gestures.onTouchEvent(evt) || inScaling;
    }

    /** Mouse and other non-touch motion; none of it is handled here. */
    public boolean onGenericMotionEvent(MotionEvent evt) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        inScaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        fragment.getVncCanvas().getScaling().scaleBy(detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        inScaling = false;
        fragment.showScaleToast();
    }
}
