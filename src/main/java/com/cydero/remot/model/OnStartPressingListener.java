package com.cydero.remot.model;

import android.view.View;

/** Told when a remote button starts being pressed. */
public interface OnStartPressingListener {
	void startPressing(View btn);
}
