package com.cydero.remot.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.cydero.remot.ui.material.MaterialButton;

/** A remote's button: the MaterialButton, whose touch shape can be changed. */
public class ButtonPlus extends MaterialButton {
    public ButtonPlus(Context context) {
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
