package com.cydero.remot.ui.vnc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/** The VNC screen's zoom in / zoom out buttons, with a third one that opens the keyboard. */
public class ZoomControls extends android.widget.ZoomControls {
    private final Button keyboard;

    public ZoomControls(Context context) {
        this(context, null);
    }

    public ZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyboard = new Button(context);
        keyboard.setText("\u2328");
        addView(keyboard);
    }

    public void setOnZoomKeyboardClickListener(View.OnClickListener listener) {
        keyboard.setOnClickListener(listener);
    }
}
