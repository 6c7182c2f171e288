package com.cydero.remot.ui.vnc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * An on-screen mouse button (1 left, 2 middle, 3 right): held down, it holds that button down on
 * the remote, where the remote pointer is.
 */
public class MouseButtonView extends TextView {
    private int buttonMask = 1;
    private VncCanvas canvas;

    public MouseButtonView(Context context) {
        super(context);
    }

    public MouseButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int buttonNumber, VncCanvas canvas) {
        // RFB button masks: 1 left, 2 middle, 4 right
        this.buttonMask = 1 << (buttonNumber - 1);
        this.canvas = canvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canvas == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                canvas.sendMouseButtons(buttonMask);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                canvas.sendMouseButtons(0);
                return true;
        }
        return true;
    }
}
