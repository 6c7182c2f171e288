/*
 * Each touch event replaces points with the x and y of every current pointer, or clears it on
 * ACTION_UP or ACTION_CANCEL. The view then redraws and passes the event on to the input handler.
 * onDraw draws a translucent circle at each point.
 */
package com.cydero.remot.ui.vnc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over the VNC canvas that marks where the fingers touch and hands the touches
 * on to the input handler.
 */
public class TouchPointView extends View {
    private AbstractGestureInputHandler inputHandler;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Flat pairs x0, y0, x1, y1 and so on; the array is empty when no finger is down.
     */
    private float[] points = new float[0];

    public TouchPointView(Context context) {
        this(context, null);
    }

    public TouchPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(90, 255, 255, 255));
    }

    public void setInputHandler(AbstractGestureInputHandler handler) {
        inputHandler = handler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clears the marks once the last finger lifts or the gesture is cancelled.
            points = new float[0];
        } else {
            points = new float[2 * event.getPointerCount()];
            for (int i = 0; i < event.getPointerCount(); i++) {
                points[2 * i] = event.getX(i);
                points[2 * i + 1] = event.getY(i);
            }
        }
        invalidate();
        if (inputHandler != null) inputHandler.onTouchEvent(event);
        // Returns true even without a handler, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle radius is 20 dp.
        float radius = 20 * getResources().getDisplayMetrics().density;
        for (int i = 0; i + 1 < points.length; i += 2) canvas.drawCircle(points[i], points[i + 1], radius, paint);
    }
}
