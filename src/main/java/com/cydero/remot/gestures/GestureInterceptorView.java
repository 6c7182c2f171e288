/*
 * A RelativeLayout that hands every touch event to the GestureProcessor from getInstance, passing
 * itself as the GestureListener, and relays detected and stopped gestures to the listener set
 * through setGestureInterceptor. That listener is called without a null check, so it must be set
 * before touches arrive.
 */
package com.cydero.remot.gestures;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GestureInterceptorView extends RelativeLayout implements GestureListener {

    private static final String TAG = GestureInterceptorView.class.getCanonicalName();

    public interface GestureInterfaceListener {
        void onGestureDetected(AnymoteGesture gesture, boolean isTwoPointers);

        void onGestureStopped(AnymoteGesture gesture, boolean isTwoPointers);
    }

    private GestureInterfaceListener listener;

    public GestureInterceptorView(Context context) {
        super(context);
    }

    public GestureInterceptorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureInterceptorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGestureInterceptor(GestureInterfaceListener list) {
        listener = list;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes the event stream from child views, so later events go to
        // onTouchEvent.
        return GestureProcessor.getInstance(getContext(), this).interceptEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return GestureProcessor.getInstance(getContext(), this).processGesture(event);
    }

    @Override
    public void onGestureDetected(AnymoteGesture gesture, boolean isTwoPointers) {
        listener.onGestureDetected(gesture, isTwoPointers);
    }

    @Override
    public void onHoldGestureStop(AnymoteGesture gesture, boolean isTwoPointers) {
        // The end of a hold gesture is reported through onGestureStopped.
        listener.onGestureStopped(gesture, isTwoPointers);
    }
}
