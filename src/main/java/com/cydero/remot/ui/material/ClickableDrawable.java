package com.cydero.remot.ui.material;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.philips.lighting.hue.sdk.utilities.impl.Color;

/**
 * <p>
 * Drawable class used on clickable buttons. It provides a touch animation and draws the button
 * background with the paint color kept in this Drawable.
 * </p>
 * <p/>
 * <p>
 * When 3D buttons are enabled it adds a gradient, and it draws shadow paths below and above the
 * shape.
 * </p>
 * <p/>
 * <p>
 * Supported shapes:
 * <ul>
 * <li>r - rounded edges rectangle</li>
 * <li>rs - rectangle rounded at the top only</li>
 * <li>rt - transparent rectangle</li>
 * <li>tl,tr,bl,br - triangles in the given corner</li>
 * <li>d - diamond</li>
 * <li>c - an oval button</li>
 * </ul>
 * <p>
 * The colors are taken from the default ColorTheme upon construction.
 * </p>
 */
@SuppressWarnings("deprecation")
public class ClickableDrawable extends Drawable {

	/**
	 * Regular typeface, loaded once
	 */
	private static Typeface FONT_REGULAR = null;

	/**
	 * The Paint object for the background of the button
	 */
	private Paint paintBg;

	Paint p = new Paint();

	long pressingStart = 0;

	/**
	 * Read from the default theme when the drawable is created. Each init reapplies it to paintBg,
	 * so a later change shows after the next init.
	 */
	public int COLOR_BG = ColorTheme.getDefault().getButtonBgColor();

	/**
	 * Touch circle color: the background lightened by 30 through UiUtils.lightenColor.
	 */
	public int COLOR_BG_TOUCH = UiUtils.lightenColor(ColorTheme.getDefault().getButtonBgColor(),
			30);

	/**
	 * Replaced in init by the background at half brightness with alpha 150. Only the "c" shape
	 * uses it, as a paint shadow layer.
	 */
	private int COLOR_SHADOW_A = Color.argb(100, 0, 0, 0);

	/**
	 * Screen density. It stays 1 until init runs, and init falls back to 3 when the density cannot
	 * be read.
	 */
	private float dp = 1;

	private int height;

	private boolean animating = false;

	/**
	 * If the button is being touched now
	 */
	private boolean isTouching = false;

	/**
	 * Step by which the touch circle grows and fades per frame
	 */
	private int speed = 1;

	/**
	 * If the object has shape="rt" (transparent), then this value will be true
	 */
	boolean isBgTransparent = false;

	/**
	 * The main path of the ClickableDrawable. Most of the cases, it is used by all the drawing
	 * functions.
	 */
	private Path mainPath = new Path();

	/**
	 * Very similar to mainPath, this is used for clipping the canvas border in specific cases where
	 * the touch animation goes "outside" the background
	 */
	private Path clipTouchPath = new Path();

	/**
	 * Attr value for the shape
	 */
	private String shape = null;

	/**
	 * Alpha value of the touch point
	 */
	private int touchAlpha = 255;

	/**
	 * Used for animating the touch background
	 */
	private int paintBgTouchAlpha = 0;

	/**
	 * Holds the soft shadow above the button
	 */
	private Path pathShadowAbove;

	/**
	 * Holds the shadow below the button
	 */
	private Path pathShadowBelow;

	/**
	 * The Paint object for shadow above
	 */
	private Paint paintShadowAbove;

	/**
	 * The Paint object for the shadow below
	 */
	private Paint paintShadowBelow;

	/**
	 * The Paint object for the border of the button
	 */
	private Paint paintBgBorder;

	/**
	 * The background's alpha value
	 */
	private int backgroundAlpha = 255;

	/**
	 * Kept between presses. A touchX of 0 makes setPressing start the circle at the center.
	 */
	private int touchX, touchY;

	private int width;

	/**
	 * Set to 2 * dp by init. boundsChanged uses the values from the previous init call.
	 */
	private int padLeft, padRight, padTop, padBottom;

	private Paint paintTouch;

	private Paint paintBgTouch;

	/**
	 * If this button even should be clickable
	 */
	private boolean touchable = true;

	/**
	 * A Region object for the shape of the drawable object. This will be used for detecting if the
	 * click coordinates are in the region or not
	 */
	public Region touchRegion = null;

	/**
	 * The radius of touch animation
	 */
	private int radiusTouch = 0;

	/**
	 * Corner radius
	 */
	private int cornerRadius = ApplicationContext.CORNER_RADIUS;

	/**
	 * Set when the last draw requested another frame of the touch animation
	 */
	public boolean invalidate = false;

	/**
	 * Only read when init builds the CornerPathEffect, so it takes effect at the next
	 * boundsChanged or init.
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	/**
	 * Instantiates a new Clickable drawable. Calling this will use the default instance of the
	 * {@link ColorTheme}.
	 */
	public ClickableDrawable() {
		// Width and height are still 0 here, so no gradient is built and no redraw is requested.
		init();
	}

	/**
	 * @param newShape The new shape of the drawable
	 */
	public void setShape(String newShape) {
		// boundsChanged builds the path from this value, so set the shape before the bounds
		// arrive.
		this.shape = newShape;
	}

	/**
	 * Let's find out if the object is touchable by the user.
	 * 
	 * @return the touchable <code>true</code> if the button is clickable/touchable
	 */
	public boolean isTouchable() {
		return touchable;
	}

	/**
	 * Set if the button should be touchable
	 * 
	 * @param touchable the touchable to set
	 */
	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	/**
	 * When pressing, we start the touch animation. When invoked with <code>false</code> the touch
	 * is marked as finished.
	 */
	public void setPressing(boolean pressing) {
		// Both presses and releases are ignored, so the animation state stays as it was.
		if (!isTouchable()) {
			return;
		}
		if (pressing) {
			touchAlpha = 255;
			paintTouch.setAlpha(touchAlpha);
			// The start radius is a quarter of the shorter side: 200x80 gives 20.
			radiusTouch = (Math.min(width, height) / 4);
			animating = true;
			isTouching = true;
			// Growth per frame: 200x80 gives (200+80)/80 = 3. A 100x100 button gives 2, doubled to
			// 4 below because it is less than twice as wide as tall.
			speed = Math.max(1, (width + height) / 80);
			float ratio;
			if (width > 0) {
				ratio = ((float) width) / ((float) height);
			} else {
				ratio = ((float) height) / ((float) width);
			}
			if (ratio < 2) {
				speed *= 2;
			}
			if (touchX == 0) {
				touchX = width / 2;
				touchY = height / 2;
			}
			paintBgTouchAlpha = 0;
			pressingStart = System.currentTimeMillis();
		} else { // When finishing touch
			isTouching = false;
		}
		invalidateSelf(); // redraw
	}

	/**
	 * Set the touch point
	 * 
	 * @param touchX X
	 * @param touchY Y
	 */
	public void setTouchPoint(int touchX, int touchY) {
		this.touchX = touchX;
		this.touchY = touchY;
	}

	@Override
	public void draw(Canvas canvas) {
		// Keeps the shape.equals checks in drawUsingPath from throwing before any shape is set;
		// the path itself is not rebuilt.
		if (shape == null)
			shape = "rt"; // fallback
		drawUsingPath(canvas, mainPath);
	}

	public void drawUsingPath(Canvas canvas, Path _mainPath) {
		drawUsingPath(canvas, _mainPath, paintBg, true);
	}

	/**
	 * Draw button graphics here.
	 */
	public void drawUsingPath(Canvas canvas, Path _mainPath, Paint _paint,
			boolean registerTouchable) {
		invalidate = false;

		if (isTouching) {
			// Pressed look: everything drawn afterwards shifts one pixel right and down.
			canvas.translate(1, 1);
		}
		if (!isBgTransparent) {

			// Soft shadow below
			if (pathShadowBelow != null && !shape.equals("c")) {
				canvas.drawPath(pathShadowBelow, paintShadowBelow);
			}

			if (pathShadowAbove != null && !shape.equals("c")) {
				// this is used as a soft shadow above
				canvas.drawPath(pathShadowAbove, paintShadowAbove);
			}

			/*
			 * Here we paint the main object
			 */
			canvas.drawPath(_mainPath, _paint);
		}

		// Past this point only the touch animation runs; callers passing false draw the shape
		// without advancing it.
		if (!registerTouchable) {
			return;
		}

		/*
		 * If touch animation is in progress
		 */
		if (animating || isTouching) {
			/*
			 * Clip the canvas, so the touch animation can not go outside the object's border. This
			 * is skipped when the background is transparent.
			 */
			if (!isBgTransparent && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				// Clipping is applied only above API 16. For "r" this is the rounded outline,
				// while the drawn path is the square one smoothed by a CornerPathEffect.
				canvas.clipPath(clipTouchPath);
			}

			if (isTouching) {
				/*
				 * Paint the background with touch color by the _mainPath's current shape
				 */
				if (paintBgTouchAlpha < 50) {
					// Fades in by 3 per frame and stops at 51 after 17 frames.
					paintBgTouchAlpha += 3;
				}
				paintBgTouch.setAlpha(paintBgTouchAlpha);
				if (isBgTransparent) {
					// A transparent shape fills its whole bounds instead of its path.
					canvas.drawRect(0, 0, width, height, paintBgTouch);
				} else {
					canvas.drawPath(_mainPath, paintBgTouch);
				}
			}

			/*
			 * Draw the touch circle
			 */
			canvas.drawCircle(touchX, touchY, radiusTouch, paintTouch);
			// Once animating ends, a held press keeps drawing the circle at its last radius and
			// alpha.
			if (animating) {
				touchAlpha -= (int) (speed / 1.0);
				touchAlpha = Math.max(touchAlpha, 0);

				/*
				 * If the user still touches the object, then keep some alpha to the touch point
				 * visible.
				 */
				if (isTouching && touchAlpha < 90) {
					// Floor of 90 while held keeps the circle visible; after release it fades to
					// 0.
					touchAlpha = 90;
				}
				paintTouch.setAlpha(touchAlpha);

				/*
				 * Grow the touch circle
				 */
				radiusTouch += speed;
				// Each frame schedules the next until the end condition below clears animating.
				invalidateSelf(); // redraw
				invalidate = true;
			}

			/*
			 * If the touch alpha is low enough, than we know the animation finished.
			 */
			if (radiusTouch > Math.max(width, height) && touchAlpha < 10) {
				animating = false;
			}
		}
	}

	/**
	 * Rebuilds the background shape and path for the new bounds, then re-initializes the paints.
	 */
	public void boundsChanged(Rect bounds) {
		// Right and bottom are taken as the size, which assumes the bounds start at 0,0.
		width = bounds.right;
		height = bounds.bottom;
		// Arc box for the rounded corners, 18 dp. dp here comes from the previous init call.
		int xCirc = (int) (18 * dp);
		int yCirc = (int) (18 * dp);

		/*
		 * If no shape has been set yet, then set a default one.
		 */
		if (shape == null) {
			shape = "r";
		}

		/*
		 * Margins around the shape
		 */
		int padX = ApplicationContext.toPx(2);
		int paddingRight = ApplicationContext.toPx(5);
		int shadowSpread = ApplicationContext.toPx(7);
		this.isBgTransparent = false;

		// Each matching shape rebuilds mainPath from scratch. A shape matching none of these
		// checks keeps the previous path.
		if (shape.equals("tl")) {
			mainPath = new Path();
			mainPath.moveTo(padX, padX);
			mainPath.lineTo(width - paddingRight, padX);
			mainPath.lineTo(padX, height - paddingRight);
			mainPath.close();
		}

		if (shape.equals("tr")) {
			mainPath = new Path();
			mainPath.moveTo(padX, padX);
			mainPath.lineTo(width - paddingRight, padX);
			mainPath.lineTo(width - paddingRight, height - paddingRight);
			mainPath.close();
		}

		if (shape.equals("bl")) {
			mainPath = new Path();
			mainPath.moveTo(padX, padX);
			mainPath.lineTo(padX, height - paddingRight);
			mainPath.lineTo(width - paddingRight, height - paddingRight);
			mainPath.close();
		}

		if (shape.equals("br")) {
			mainPath = new Path();
			mainPath.moveTo(width - paddingRight, padX);
			mainPath.lineTo(width - paddingRight, height - paddingRight);
			mainPath.lineTo(padX, height - paddingRight);
			mainPath.close();
		}

		if (shape.equals("d")) {
			mainPath = new Path();
			mainPath.moveTo((width - shadowSpread) / 2 + padX, padX);
			mainPath.lineTo(width - paddingRight, (height - shadowSpread) / 2 + padX);
			mainPath.lineTo((width - shadowSpread) / 2 + padX, height - paddingRight);
			mainPath.lineTo(padX, (height - shadowSpread) / 2 + padX);
			mainPath.close();
		}

		if (shape.equals("c")) {
			mainPath = new Path();
			int centerX = (width - shadowSpread) / 2 + padX;
			int centerY = (height - shadowSpread) / 2 + padX;

			try {
				mainPath.addOval(padX, padX, width - shadowSpread / 2 - padLeft / 2, height
						- shadowSpread / 2 - padLeft / 2, Path.Direction.CW);
			} catch (NoSuchMethodError e) {
				// Older API levels lack this overload, fall back to addCircle.
				mainPath.addCircle(centerX, centerY, Math.min(width - shadowSpread, height
						- shadowSpread)
						/ 2 - padLeft, Path.Direction.CW);
			}
			mainPath.close();
		}

		/*
		 * The regular button background
		 */
		if (shape.equals("r")) {
			mainPath = new Path();

			// LEFT TOP
			mainPath.moveTo(xCirc + padX, padTop + padX);

			// RIGHT TOP
			mainPath.arcTo(
					new RectF(width - xCirc - padX - padRight, padTop + padX, width - padX
							- padRight, padX + xCirc + padTop), 270, 89);

			// RIGHT BOTTOM
			mainPath.lineTo(width - padX - padRight, height - padX - yCirc - padBottom);
			mainPath.arcTo(
					new RectF(width - padX - xCirc - padRight, height - padX - yCirc - padBottom,
							width - padX - padRight, height - padX - padTop), 0, 89);

			// LEFT BOTTOM
			mainPath.lineTo(padX + xCirc, height - padX - padBottom);
			mainPath.arcTo(
					new RectF(padX, height - padX - yCirc - padBottom, padX + xCirc + padLeft,
							height - padX - padBottom), 90, 90);

			// CLOSING THE LINE TO START POINT
			mainPath.lineTo(padX, yCirc + padX + padTop);
			mainPath.arcTo(new RectF(padX, padTop + 5, padX + xCirc + padLeft, xCirc + padX
					+ padTop), 180, 90);

			mainPath.close();
		}

		/*
		 * The squared version of simple button
		 */
		if (shape.equals("rs")) {
			mainPath = new Path();

			// LEFT TOP
			mainPath.moveTo(xCirc + padX, padTop + padX);

			// RIGHT TOP ROUND
			mainPath.arcTo(
					new RectF(width - xCirc - padX - padRight, padTop + padX, width - padX
							- padRight, padX + xCirc + padTop), 270, 89);

			// RIGHT BOTTOM CORNER
			mainPath.lineTo(width - padX - padRight, height - padX - padBottom);

			// LEFT BOTTOM CORNER
			mainPath.lineTo(padX, height - padX - padBottom);

			// CLOSING THE LINE TO START POINT
			mainPath.lineTo(padX, yCirc + padX + padTop);
			mainPath.arcTo(new RectF(padX, padTop + 5, padX + xCirc + padLeft, xCirc + padX
					+ padTop), 180, 90);
			mainPath.close();
		}

		/*
		 * The transparent rectangle
		 */
		if (shape.equals("rt")) {
			mainPath = new Path();

			// LEFT TOP
			mainPath.moveTo(padX, padX);

			// RIGHT TOP
			mainPath.lineTo(width - padX, padX);

			// RIGHT BOTTOM
			mainPath.lineTo(width - padX, height - padX);

			// LEFT BOTTOM CORNER
			mainPath.lineTo(padX, height - padX);

			mainPath.close();
			// From here on, drawUsingPath skips the shape, the shadows and the clip, and fills
			// touches over the whole bounds.
			this.isBgTransparent = true;
		}

		// Hit region is the shape clipped to the bounds. For "r" it comes from the rounded
		// outline, before mainPath is replaced below.
		this.touchRegion = new Region(0, 0, width, height);
		this.touchRegion.setPath(mainPath, this.touchRegion);
		// This shares the Path object, so the "r" branch below must assign a new Path. Editing
		// this one in place would also change the clip.
		clipTouchPath = mainPath; // save clipping

		/*
		 * The regular button background, without rounded corners
		 */
		if (shape.equals("r")) {
			// This square path is what gets drawn; paintBg's CornerPathEffect rounds its corners.
			mainPath = new Path();

			// LEFT TOP
			mainPath.moveTo(padX, padTop + padX);

			// RIGHT TOP
			mainPath.lineTo(width - padX - padRight, padTop + padX);

			// RIGHT BOTTOM
			mainPath.lineTo(width - padX - padRight, height - padX - padBottom);

			// LEFT BOTTOM CORNER
			mainPath.lineTo(padX, height - padX - padBottom);

			// CLOSING THE LINE TO START POINT
			mainPath.close();
		}
		// Must run last: the shadow paths and the gradient are derived from the mainPath and the
		// size set above.
		init();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public void init() {
		try {
			// Any failure reading the density, even an Error, falls back to 3.
			dp = ApplicationContext.getAppContext().getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			dp = 3;
		} catch (Error e) {
			dp = 3;
		}

		// Padding is 2 dp on each side: density 3 gives 6 px.
		padLeft = (int) (dp * 2);
		padRight = (int) (dp * 2);
		padTop = (int) (dp * 2);
		padBottom = (int) (dp * 2);

		// Loaded once and shared by all instances. It prefers BaseActivity's font, then the asset,
		// then Typeface.DEFAULT.
		if (FONT_REGULAR == null) {
			try {
				FONT_REGULAR = BaseActivity.FONT_REGULAR;
				if (FONT_REGULAR == null) {
					FONT_REGULAR = Typeface.createFromAsset(ApplicationContext.getAppContext()
							.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
				}
			} catch (Exception e) {
				FONT_REGULAR = Typeface.DEFAULT;
			} catch (Error e) {
				FONT_REGULAR = Typeface.DEFAULT;
			}
		}

		if (paintBg == null) {
			paintBg = new Paint();
			paintBg.setColor(COLOR_BG);

			paintBg.setStyle(Paint.Style.FILL_AND_STROKE);
			paintBg.setAntiAlias(true);
			paintBg.setDither(true);
		}
		paintBg.setColor(COLOR_BG);

		// Reset on each init, clearing the alpha left by the last animation. Its color is set
		// again below.
		if (paintTouch == null) {
			paintTouch = new Paint();
		} else {
			paintTouch.reset();
		}

		// Built once as a copy of paintBg, a stroke of toPx(1) in COLOR_BG with full alpha.
		if (paintBgBorder == null) {
			paintBgBorder = new Paint();
			paintBgBorder = new Paint(paintBg);
			paintBgBorder.setStyle(Paint.Style.STROKE);
			paintBgBorder.setStrokeWidth(ApplicationContext.toPx(1));
			paintBgBorder.setColor(Color.rgb(Color.red(COLOR_BG), Color.green(COLOR_BG),
					Color.blue(COLOR_BG)));
		}

		/*
		 * Shadow color: the background color at half brightness
		 */
		int attr = COLOR_BG; // this is the basic color
		int r = Color.red(attr);
		int g = Color.green(attr);
		int b = Color.blue(attr);
		r *= 0.5;
		g *= 0.5;
		b *= 0.5;
		r = Math.max(r, 0);
		g = Math.max(g, 0);
		b = Math.max(b, 0);
		COLOR_SHADOW_A = Color.argb(150, r, g, b);

		backgroundAlpha = Color.alpha(COLOR_BG);

		/*
		 * Render the button with a gradient shader
		 */
		if (width > 0 && height > 0 && !Build.DEVICE.equals("grouper") && ApplicationContext.BUTTONS_3D) {
			attr = COLOR_BG;
			r = Color.red(attr);
			g = Color.green(attr);
			b = Color.blue(attr);
			r *= 0.5;
			g *= 0.5;
			b *= 0.5;
			r = Math.min(r, 255);
			g = Math.min(g, 255);
			b = Math.min(b, 255);
			attr = Color.rgb(r, g, b);
			// Runs from COLOR_BG at a quarter of the height to half brightness at the bottom;
			// CLAMP keeps the top quarter solid. A height of 80 fades from y=20 to y=80.
			LinearGradient gradient = new LinearGradient(0, height / 4, 0, height, COLOR_BG, attr,
					Shader.TileMode.CLAMP);
			paintBg.setShader(gradient);
		}

		paintTouch.setColor(COLOR_BG_TOUCH);
		paintTouch.setAntiAlias(true);
		paintTouch.setDither(true);

		// Only "rt", "rs" and a null shape skip the rounded joins and the corner effect.
		if ((shape != null && !shape.endsWith("t") && !shape.endsWith("rs"))) {
			if (shape.equals("c")) {
				// Only the oval gets a paint shadow, with a 3 dp blur, 2 dp down; drawUsingPath
				// skips its offset shadow paths.
				paintBg.setShadowLayer(3 * dp, 0 * dp, 2 * dp, COLOR_SHADOW_A);
			}
			paintBg.setStrokeJoin(Paint.Join.ROUND);
			paintBg.setStrokeCap(Paint.Cap.ROUND);
			paintBg.setPathEffect(new CornerPathEffect(cornerRadius));
			// Narrow buttons get half the corner radius: at density 3, anything under 120 px wide.
			if (width < 40 * dp) {
				paintBg.setPathEffect(new CornerPathEffect(cornerRadius / 2));
			}
		}

		// Copies paintBg so the touch fill keeps its corner effect; drawUsingPath sets its alpha
		// each frame.
		paintBgTouch = new Paint(paintBg);
		paintBgTouch.setShader(null);
		paintBgTouch.setColor(ColorTheme.getDefault().getButtonTextColor());

		/**
		 * Shadow below
		 */
		pathShadowBelow = new Path(mainPath);
		if (ApplicationContext.BUTTONS_3D) {
			pathShadowBelow.offset(0, dp * 2);
		} else {
			pathShadowBelow.offset(0, 1);
		}
		paintShadowBelow = new Paint(paintBg);
		paintShadowBelow.setShader(null);
		paintShadowBelow.setColor(UiUtils.darkenColor(COLOR_BG, 30));

		/**
		 * Soft shadow above
		 */
		pathShadowAbove = new Path(mainPath);
		if (ApplicationContext.BUTTONS_3D) {
			pathShadowAbove.offset(0, dp * -2);
		} else {
			pathShadowAbove.offset(0, -1);
		}
		paintShadowAbove = new Paint(paintBg);
		paintShadowAbove.setShader(null);
		paintShadowAbove.setColor(UiUtils.lightenColor(COLOR_BG, 15));
		// Requests a redraw only once laid out; during construction the width is 0.
		if (width > 1) {
			invalidateSelf();
		}
	}

}
