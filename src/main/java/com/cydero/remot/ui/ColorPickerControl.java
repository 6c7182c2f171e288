/*
 * Shows a labelled button with a small colour swatch and opens a colour picker dialog when tapped.
 * init builds the child layout, gives it a MaterialDrawable background that setTheme later
 * recolours, and installs the click handler. The dialog receives the last colour passed to
 * setSampleColor and the listener set through setOnColorChangedListener; the control itself never
 * changes its swatch in response, so only a call to setSampleColor changes it.
 */
package com.cydero.remot.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.colorpicker.ColorPickerFragment;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;

public class ColorPickerControl extends RelativeLayout implements IThemableView {
	View root;
	TextView name;
	ImageView img;
	/**
	 * Current colour as an ARGB int; 0 means no colour and is drawn by getCircleDrawable as a
	 * transparent ring around a dot in the theme's screen background colour.
	 */
	int color = 0;

	public ColorPickerControl(Context context) {
		super(context);
		init();
	}

	public ColorPickerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPickerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}


	@Override
	public void setTheme(ColorTheme theme) {
		// bgDrawable exists from init onward, so setTheme may be called any time after
		// construction.
		bgDrawable.setTheme(theme);
		invalidate();
		name.setTextColor(theme.getButtonTextColor());
	}

	MaterialDrawable bgDrawable = null;

	public void init() {
		root = LayoutInflater.from(getContext()).inflate(
				R.layout.color_picker_button, null);
		name = (TextView) root.findViewById(R.id.name);
		img = (ImageView) root.findViewById(R.id.color_sample);

		bgDrawable = new MaterialDrawable(getContext(), "r");
		root.setBackgroundDrawable(bgDrawable);
		setPadding(0, ApplicationContext.toPx(2), 0, 0);
		name.setTypeface(BaseActivity.tf);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(root, lp);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view's context must be a BaseActivity, or this cast throws when the control
				// is tapped.
				FragmentManager fm = ((BaseActivity) getContext())
						.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				ColorPickerFragment dialog = new ColorPickerFragment();
				Bundle p = new Bundle();
				p.putInt("color", color);
				dialog.setArguments(p);
				// The listener is read at tap time, so one set later still reaches later dialogs;
				// if none has been set, null is passed.
				dialog.setColorChangedListener(onColorChangedListener);
				dialog.show(transaction, "color_picker");
			}
		});
	}

	public TextView getTextView() {
		return name;
	}

	public void setSampleColor(final int color) {
		this.color = color;
		img.setImageDrawable(getCircleDrawable(color));
	}

	/**
	 * Builds two centred ovals: an outer 14 dp one in the colour with its alpha changed by
	 * UiUtils.setAlpha, and an inner 7 dp one in the full colour.
	 */
	public LayerDrawable getCircleDrawable(int color) {
		int diameterBig = ApplicationContext.toPx(14);
		ShapeDrawable widthBig = new ShapeDrawable(new OvalShape());
		widthBig.setIntrinsicHeight(diameterBig);
		widthBig.setIntrinsicWidth(diameterBig);
		if (color != 0) {
			widthBig.getPaint().setColor(UiUtils.setAlpha(color, 50));
		} else {
			widthBig.getPaint().setColor(Color.TRANSPARENT);
		}
		int diameter = ApplicationContext.toPx(7);
		ShapeDrawable width = new ShapeDrawable(new OvalShape());
		width.setIntrinsicHeight(diameter);
		width.setIntrinsicWidth(diameter);
		if (color != 0) {
			width.getPaint().setColor(color);
		} else {
			// With no colour, the inner dot uses the screen background colour of the theme held by
			// bgDrawable.
			width.getPaint().setColor(bgDrawable.getTheme().getScreenBgColor());
		}

		Drawable[] layers = new Drawable[2];
		layers[0] = widthBig;
		layers[1] = width;

		// Configure your layer drawable
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		// Insetting the inner layer by half its diameter on each side centres it: at 2x density
		// the outer layer is 28 px and the inset is 7 px per side, leaving a 14 px inner circle.
		layerDrawable.setLayerInset(1, diameter / 2, diameter / 2, diameter / 2,
				diameter / 2);
		return layerDrawable;
	}

	

	ColorPickerFragment.OnColorChangedListener onColorChangedListener;

	public void setOnColorChangedListener(
			ColorPickerFragment.OnColorChangedListener onColorChangedListener) {
		this.onColorChangedListener = onColorChangedListener;
	}

}
