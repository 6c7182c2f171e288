package com.cydero.remot.controller;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.ui.material.UiUtils;

/**
 * Ripple backgrounds of the action-bar buttons (API 21 and up): a ripple in the theme's
 * action-bar text colour, at low opacity, over a transparent background.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RippleDrawableInstantiator {

	public Drawable getPressedColorRippleDrawable() {
		int text = ApplicationContext.getApplicationTheme().getActionBarTextColor();
		int pressed = UiUtils.setAlpha(text, 0x40);
		return new RippleDrawable(ColorStateList.valueOf(pressed), null, new ColorDrawable(Color.WHITE));
	}
}
