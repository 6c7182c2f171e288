/*
 * A state-list drawable that paints a button background from two cached children, a normal one and
 * a pressed one. draw() picks between them by its own pressed flag, not by the state list. The
 * children come from static caches keyed by shape, both colors, bounds and corner radius. Every
 * change to one of these fetches or builds them again. onStateChange turns the pressed look on at
 * once and off 200 ms later through a main-thread handler.
 */
package com.cydero.remot.ui.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydero.remot.ApplicationContext;

import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
public class MaterialDrawable extends StateListDrawable {

	public static long startDraw = 0;
	/**
	 * Buttons with the same key get the same instance, so calls such as setTouchPoint reach an
	 * object other drawables also hold. As weak maps, these caches may lose an entry once its key
	 * string is unreferenced, and a later lookup then builds a new one.
	 */
	private static WeakHashMap<String, ClickableDrawable> NORMAL_DRAWABLES_CACHE = new WeakHashMap<String, ClickableDrawable>();
	private static WeakHashMap<String, ClickableDrawable> CLICKABLE_DRAWABLES_CACHE = new WeakHashMap<String, ClickableDrawable>();

	private ColorTheme theme = ColorTheme.getDefault();

	public ColorTheme getTheme() {
		if (theme == null) theme = ColorTheme.getDefault();
		return theme;
	}

	public void setTheme(ColorTheme theme) {
		if (theme == null) theme = ColorTheme.getDefault();
		// An equal theme returns early, so the colors stay as the last change set them.
		if (!this.theme.equals(theme)) {
			this.theme = theme;

			// Pressed color: white darkens by 20 percent of 255 per channel (255 - 51 = 204), 0
			// lightens the theme color by 40, and any other color lightens by 20, capped at 255.
			int COLOR_BG = theme.getButtonBgColor();
			int COLOR_BG_TOUCH;
			if (COLOR_BG == Color.WHITE) {
				COLOR_BG_TOUCH = UiUtils.darkenColor(COLOR_BG, 20);
			} else if (COLOR_BG == 0) {
				COLOR_BG_TOUCH = UiUtils.lightenColor(getTheme().getButtonBgColor(), 40);
			} else {
				COLOR_BG_TOUCH = UiUtils.lightenColor(COLOR_BG, 20);
			}

			bgColor = COLOR_BG;
			bgColorTouch = COLOR_BG_TOUCH;

			refreshDrawables();
		}
	}

	enum Type {NORMAL, CLICKABLE}

	public ClickableDrawable getCacheDrawableOrCreate(Type type, String shape, int colorBg, int colorBgPressed, Rect bounds, int cornerRadius) {
		// Example key for a white circle of 120 by 80 pixels:
		// "Shape=c_ColorBg=-1_ColorBgPressed=-3355444_Bounds=[0,0][120,80]_Corners=8".
		String key = "Shape=" + shape + "_ColorBg=" + colorBg + "_ColorBgPressed=" + colorBgPressed + "_Bounds=" + bounds.toShortString() + "_Corners=" + cornerRadius;
		ClickableDrawable result = null;
		WeakHashMap<String, ClickableDrawable> map = CLICKABLE_DRAWABLES_CACHE;
		if (type == Type.NORMAL) map = NORMAL_DRAWABLES_CACHE;
		// A cached child is returned as is, with whatever state it holds; a new one gets colors
		// and shape before bounds and init().
		if (map.containsKey(key)) {
			result = map.get(key);
		} else {
			if (type == Type.NORMAL)
				result = new NonClickableDrawable();
			else
				result = new ClickableDrawable();
			result.setCornerRadius(cornerRadius);
			result.COLOR_BG = colorBg;
			result.COLOR_BG_TOUCH = colorBgPressed;
			result.setShape(shape);
			result.boundsChanged(bounds);
			result.init();
			map.put(key, result);
		}
		return result;
	}

	private String shape = "r";
	private int cornerRadius = ApplicationContext.CORNER_RADIUS;
	private int bgColor = ApplicationContext.getApplicationTheme().getButtonBgColor();
	/**
	 * Until setTheme or setBackgroundColor runs, the pressed color is the application theme's
	 * button text color.
	 */
	private int bgColorTouch = ApplicationContext.getApplicationTheme().getButtonTextColor();

	public void refreshDrawables() {
		clickableDrawable = getCacheDrawableOrCreate(Type.CLICKABLE, shape, bgColor, bgColorTouch, getBounds(), cornerRadius);
		normalDrawable = getCacheDrawableOrCreate(Type.NORMAL, shape, bgColor, bgColorTouch, getBounds(), cornerRadius);
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		refreshDrawables();
	}

	public static final Rect dummyRect = new Rect();

	/**
	 * Region of the current pressed child; MaterialButton tests touches against it.
	 */
	public Region getTouchRegion() {
		return clickableDrawable.touchRegion;
	}

	public void setTouchable(boolean touchable) {
		if (clickableDrawable != null) clickableDrawable.setTouchable(touchable);
	}

	public void setTouchShape(String shape) {
		this.shape = shape;
		refreshDrawables();
	}

	boolean currentlyPressing = false;
	ClickableDrawable clickableDrawable;
	ClickableDrawable normalDrawable = null;
	private Handler handler;

	public MaterialDrawable(Context ctx, String shape) {
		this.shape = shape;
		// The children start with empty bounds; onBoundsChange fetches ones for the real size.
		clickableDrawable = getCacheDrawableOrCreate(Type.CLICKABLE, shape, bgColor, bgColorTouch, dummyRect, cornerRadius);
		normalDrawable = getCacheDrawableOrCreate(Type.NORMAL, shape, bgColor, bgColorTouch, dummyRect, cornerRadius);
		handler = new Handler(Looper.getMainLooper());
		// These entries keep the first children; later refreshes replace only the fields that
		// draw() uses.
		addState(StateSet.WILD_CARD, normalDrawable);
		addState(new int[]{android.R.attr.state_pressed}, clickableDrawable);
	}

	public void setTouchPoint(int x, int y) {
		clickableDrawable.setTouchPoint(x, y);
	}

	@Override
	protected boolean onStateChange(int[] states) {

		boolean pressing = false;
		mainloop:
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				pressing = true;
				break mainloop;
			}
			if (state == android.R.attr.state_focused) {
				pressing = true;
				break mainloop;
			}
		}
		if (clickableDrawable != null) {
			if (pressing) {
				// A new press cancels any pending release, so an earlier timer cannot switch off a
				// quick second press.
				handler.removeCallbacksAndMessages(null);
				currentlyPressing = pressing;
				if (clickableDrawable != null) clickableDrawable.setPressing(true);
			} else {
				// The release waits 200 ms so the pressed look shows briefly after a short tap;
				// the runnable does not invalidate, so the change shows at the next draw.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						currentlyPressing = false;
						if (clickableDrawable != null) clickableDrawable.setPressing(false);
					}
				}, 200);
			}
			invalidateSelf();
		}
		return super.onStateChange(states);
	}

	class NonClickableDrawable extends ClickableDrawable {

		@Override
		public void setPressing(boolean isPressing) {
			super.setPressing(false);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (currentlyPressing) {
			clickableDrawable.draw(canvas);
			// While the pressed child's invalidate flag is set, each draw requests another one.
			if (clickableDrawable.invalidate) {
				invalidateSelf();
			}
		} else {
			try {
				normalDrawable.draw(canvas);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Same pressed-color rule as setTheme, but applied even when the color is unchanged.
	 */
	public void setBackgroundColor(int color) {
		int COLOR_BG = color;
		int COLOR_BG_TOUCH;

		if (COLOR_BG == Color.WHITE) {
			COLOR_BG_TOUCH = UiUtils.darkenColor(COLOR_BG, 20);
		} else if (COLOR_BG == 0) {
			COLOR_BG_TOUCH = UiUtils.lightenColor(getTheme().getButtonBgColor(), 40);
		} else {
			COLOR_BG_TOUCH = UiUtils.lightenColor(COLOR_BG, 20);
		}

		bgColor = COLOR_BG;
		bgColorTouch = COLOR_BG_TOUCH;

		refreshDrawables();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		clickableDrawable = getCacheDrawableOrCreate(Type.CLICKABLE, shape, bgColor, bgColorTouch, bounds, cornerRadius);
		normalDrawable = getCacheDrawableOrCreate(Type.NORMAL, shape, bgColor, bgColorTouch, bounds, cornerRadius);
	}

	/**
	 * Returns false so the view's own touch handling still runs after the point is recorded.
	 */
	public View.OnTouchListener buildTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setTouchPoint((int) event.getX(), (int) event.getY());
				return false;
			}
		};
	}

	public abstract class MaterialAnimationListener {
		public void onAnimationStart() {
		}

		public void onAnimationEnd() {
		}
	}

}
