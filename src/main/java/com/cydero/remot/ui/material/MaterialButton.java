/*
 * A text view that paints a MaterialDrawable as its background and fits its padding, hit testing
 * and pressed look to a shape code: "r", "rt", "c", "tl", "tr", "bl" or "br". The code comes from
 * the first MaterialButton XML attribute or from setTouchShape. init() builds a fresh background
 * drawable from the current shape and theme, so setTheme and setTouchShape both go through it. At
 * layout the shape is passed to the drawable again. Touches are checked against the drawable's
 * touch region before they reach the normal TextView handling.
 */
package com.cydero.remot.ui.material;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.ui.TouchShape;

@SuppressLint("DrawAllocation")
public class MaterialButton extends TextView implements IThemableView {

	boolean isBgTransparent = false;
	/**
	 * Shared by every instance: the font asset is loaded by the first init() call and reused
	 * afterwards.
	 */
	private static Typeface FONT_REGULAR = null;

	/**
	 * Shape code; null until set, and onLayout or setPaddingForShape turn null into "r".
	 */
	private String shape = null;

	private ColorTheme theme = ColorTheme.getDefault();

	@Override
	public void setTheme(ColorTheme theme) {
		// Null falls back to the default theme, and an equal theme is ignored, so no new
		// background drawable is built.
		if (theme == null) theme = ColorTheme.getDefault();
		if (!this.theme.equals(theme)) {
			this.theme = theme;
			init();
			backgroundDrawable.setTheme(theme);
		}
	}

	public void setBorderForTransparentButtonsEnabled(boolean enable) {
	}


	/**
	 * Set by setTextColor and never cleared, so later init() calls keep the caller's color instead
	 * of the theme's button text color.
	 */
	private boolean customTextColor = false;

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}


	@Override
	public void setTextColor(int color) {
		customTextColor = true;
		super.setTextColor(color);
	}


	/**
	 * Maps a TouchShape constant to the shape code used here; any other constant, RECTANGLE
	 * included, gives "r".
	 */
	public static String shapeConstToStr(int constant) {
		switch (constant) {
			case TouchShape.TRIANGLE_BOTTOM_LEFT:
				return "bl";
			case TouchShape.TRIANGLE_BOTTOM_RIGHT:
				return "br";
			case TouchShape.CIRCLE:
				return "c";
			case TouchShape.TRIANGLE_TOP_LEFT:
				return "tl";
			case TouchShape.TRIANGLE_TOP_RIGHT:
				return "tr";
			case TouchShape.TRANSPARENT:
				return "rt";
		}
		return "r";
	}

	public void setTouchShape(int shape) {
		// Unknown constants leave the current code in place. Triangle padding comes out as zero
		// while the view has no size yet; onLayout sets it again.
		switch (shape) {
			case TouchShape.TRIANGLE_BOTTOM_LEFT:
				this.shape = "bl";
				break;
			case TouchShape.TRIANGLE_BOTTOM_RIGHT:
				this.shape = "br";
				break;
			case TouchShape.CIRCLE:
				this.shape = "c";
				break;
			case TouchShape.TRIANGLE_TOP_LEFT:
				this.shape = "tl";
				break;
			case TouchShape.TRIANGLE_TOP_RIGHT:
				this.shape = "tr";
				break;
			case TouchShape.RECTANGLE:
				this.shape = "r";
				break;
			case TouchShape.TRANSPARENT:
				this.shape = "rt";
				break;
		}
		init();
		setPaddingForShape();
	}

	private int bgColor = 0;

	@Override
	public void setBackgroundColor(int color) {
		// Only the drawable's colors change; the stored value is what getBackgroundColor returns,
		// and it stays 0 until this is called.
		this.bgColor = color;
		backgroundDrawable.setBackgroundColor(color);
		invalidate();
	}

	public int getBackgroundColor() {
		return bgColor;
	}

	public void setCornerRadius(int radius) {
		backgroundDrawable.setCornerRadius(radius);
	}

	public MaterialButton(Context context) {
		super(context);

		init();
	}

	public MaterialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the first attribute of the styleable is read, as the shape code; a missing
		// attribute leaves shape null.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaterialButton, 0, 0);
		shape = a.getString(0);
		a.recycle();
		init();

	}

	public MaterialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaterialButton, 0, 0);
		shape = a.getString(0);
		a.recycle();
		init();
	}

	private MaterialDrawable backgroundDrawable;

	public void init() {
		if (FONT_REGULAR == null) {
			// In edit mode the default typeface is used instead of the asset.
			if (isInEditMode()) {
				FONT_REGULAR = Typeface.DEFAULT;
			} else {
				FONT_REGULAR = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			}
		}
		setTypeface(FONT_REGULAR);
		if (!customTextColor) {
			super.setTextColor(theme.getButtonTextColor());
		}

		if (getWidth() > 1) {
			invalidate();
		}

		// Each call replaces the background drawable, so a color from setBackgroundColor or a
		// corner radius set on the previous one is not carried over.
		backgroundDrawable = new MaterialDrawable(getContext(), shape);
		backgroundDrawable.setTheme(theme);

		// Before API 16 only the deprecated setBackgroundDrawable exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			//noinspection deprecation
			setBackgroundDrawable(backgroundDrawable);
		else
			setBackground(backgroundDrawable);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
		}

		setGravity(Gravity.CENTER);


	}

	int centerx = 0;
	int centery = 0;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		w = getWidth();
		h = getHeight();
		int padW = w / 3;
		int padH = h / 3;

		if (shape == null) shape = "r";

		// The layer type is reset on each layout: circles draw in a software layer, every other
		// shape in a hardware layer.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		if (shape.equals("c")) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Padding is recomputed here because the triangle paddings depend on the final width and
		// height.
		setPaddingForShape();

		backgroundDrawable.setTouchShape(shape);
	}

	private void setPaddingForShape() {
		w = getWidth();
		h = getHeight();
		int padW = w / 3;
		int padH = h / 3;
		if (shape == null) shape = "r";


		// Example for a 90 by 60 button: padW is 30 and padH is 20, so "tl" pads right 30 and
		// bottom 20, and "br" pads left 30 and top 20. "tr" uses half the width, 45, on the left.
		if (shape.equals("tl")) setPadding(0, 0, padW, padH);

		if (shape.equals("bl")) setPadding(0, padH, padW, 0);

		if (shape.equals("tr")) setPadding(w / 2, 0, 0, padH);

		if (shape.equals("br")) setPadding(padW, padH, 0, 0);

		// Rectangles get small fixed dp padding, except the views with ids button_left and
		// button_right, whose padding is left as it is.
		if ((shape.equals("rt") || shape.equals("r"))
				&& (getId() != R.id.button_left && getId() != R.id.button_right))
			setPadding(ApplicationContext.toPx(2.0f),
					ApplicationContext.toPx(2.0f),
					ApplicationContext.toPx(3.0f), 0);
	}

	int padBottom, padTop, padLeft, padRight;

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Values are recorded before delegating, so the fields hold the padding last set through
		// this method.
		padLeft = left;
		padTop = top;
		padRight = right;
		padBottom = bottom;
		super.setPadding(left, top, right, bottom);
	}

	private int w, h;


	private Runnable pressCancelRunnable = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		boolean inside = true;
		try {
			// Any exception from the region lookup leaves inside true, so the event is handled as
			// a press inside the shape.
			inside = backgroundDrawable.getTouchRegion().contains((int) event.getX(), (int) event.getY());
		} catch (Exception e) {
		}
		// Cancel and outside actions clear the pressed look at once and unpress the view after the
		// tap timeout plus 20 ms. A pending unpress is removed first, so only one is queued.
		if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			backgroundDrawable.setState(new int[]{android.R.attr.state_enabled});
			if (pressCancelRunnable != null) removeCallbacks(pressCancelRunnable);
			pressCancelRunnable = new Runnable() {
				@Override
				public void run() {
					setPressed(false);
				}
			};
			postDelayed(pressCancelRunnable, ViewConfiguration.getTapTimeout() + 20);
		} else {
			// A touch outside the shape unpresses and returns false; on ACTION_DOWN this means the
			// view gets no further events of that gesture.
			if (!inside) {
				backgroundDrawable.setState(new int[]{android.R.attr.state_enabled});
				setPressed(false);
			} else {
				backgroundDrawable.setTouchPoint((int) event.getX(), (int) event.getY());
				invalidate();
				result = super.onTouchEvent(event);
			}
		}
		return result;
	}

	private int rotation = 0;

	@Override
	public void setRotation(float rotation) {
		// Stored as whole degrees and applied only in onDraw; the View rotation property is not
		// changed.
		this.rotation = (int) rotation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the text drawn by onDraw turns about the center; the background is drawn before
		// onDraw and is not rotated.
		canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}
}
