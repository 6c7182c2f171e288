/*
 * Turns image sources from HTML text into Drawables. Html calls getDrawable once for each image it
 * meets. A source that contains Globals.FAIRY_ICONS_FOLDER is loaded from that file path, with an
 * optional "#w#h" suffix that fits the image to grid cells. Any other source is looked up as a
 * drawable resource by name and rescaled to a fixed bitmap size. get() shares one untinted
 * instance, while get(int) builds a new tinted one on every call. Any failure yields the
 * transparent drawable. The ParcelableSpan methods write nothing and report type 0.
 */
package com.cydero.remot.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.text.Html;
import android.text.ParcelableSpan;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.model.Globals;
import com.cydero.remot.ui.material.ImageUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class IconImageGetter implements Html.ImageGetter, ParcelableSpan {

	private Context ctx;
	private static IconImageGetter instance;
	/**
	 * Only the no-argument constructor reads the screen density. Tinted instances keep 1f, so
	 * their external images are bounded at their raw intrinsic size.
	 */
	private float density = 1f;
	private boolean hasColorFilter = false;
	/**
	 * Applied only when hasColorFilter is true. The -1 default is never used on its own.
	 */
	private int colorFilter = -1;

	private IconImageGetter() {
		ctx = ApplicationContext.getAppContext();
		density = ctx.getResources().getDisplayMetrics().density;
	}

	private IconImageGetter(int colorFilter) {
		this.ctx = ApplicationContext.getAppContext();
		this.colorFilter = colorFilter;
		this.hasColorFilter = true;
	}

	/**
	 * Created on the first call and shared by every later caller.
	 */
	public static IconImageGetter get() {
		if (instance == null)
			instance = new IconImageGetter();
		return instance;
	}

	public static IconImageGetter get(int colorFilter) {
		return new IconImageGetter(colorFilter);
	}

	/**
	 * Collects, by reflection, the names of R.drawable's public fields that start with
	 * "button_icon_", in getFields order. ctx is not used.
	 */
	public static ArrayList<String> getIconList(Context ctx) {
		ArrayList<String> result = new ArrayList<String>();
		Field[] drawables = R.drawable.class.getFields();
		for (Field f : drawables) {
			try {
				if (f.getName().startsWith("button_icon_")) {
					result.add(f.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		try {
			if (source.contains(Globals.FAIRY_ICONS_FOLDER)) {
				// is external
				String[] parts = source.split("#");
				// parts[0] is the file path. A file that cannot be decoded gives the transparent
				// resource instead.
				drawable = Drawable.createFromPath(parts[0]);
				if (drawable == null) {
					drawable = ctx.getResources().getDrawable(
							R.drawable.transparent);
				} else {
					Logger.d("image getter w and h "
							+ drawable.getIntrinsicWidth() + " & "
							+ drawable.getIntrinsicHeight());
					// Scales the bounds by density, e.g. a 48x48 image at density 2 gets 96x96
					// bounds.
					drawable.setBounds(0, 0,
							(int) (drawable.getIntrinsicWidth() * density),
							(int) (drawable.getIntrinsicHeight() * density));
					// Applies only with exactly three parts, "path#w#h". With CELL_SIZE 100,
					// "#2#1" and a 200x50 image: box 200x100, factors 1.0 (width) and 2.0
					// (height), min 1.0, times 0.8 gives bounds 160x40. A parse error keeps the
					// density bounds.
					if (parts.length == 3) {
						try {
							int width = ApplicationContext.CELL_SIZE
									* Integer.parseInt(parts[1]);
							int height = ApplicationContext.CELL_SIZE
									* Integer.parseInt(parts[2]);

							int initialWidth = drawable.getIntrinsicWidth();
							int initialHeight = drawable.getIntrinsicHeight();

							float fPict = ((1f * height) / initialHeight);
							float sPict = ((1f * width) / initialWidth);

							float difPict = Math.min(fPict, sPict);
							difPict *= 0.8f;

							width = (int) (initialWidth * difPict);
							height = (int) (initialHeight * difPict);

							drawable.setBounds(0, 0, width, height);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (hasColorFilter) {
						drawable = ImageUtils.getColoredDrawable(ctx, drawable,
								colorFilter);
					}
				}
			} else {

				// A name not found as a resource gives id 0, and getDrawable then throws, which
				// the catch turns into transparent.
				if (source.contains("#"))
					source = source.split("#")[0];
				int resourceId = ctx.getResources().getIdentifier(source,
						"drawable", ctx.getPackageName());
				if (hasColorFilter) {
					drawable = resize(ImageUtils.getColoredDrawable(ctx,
							resourceId, colorFilter));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else {
					drawable = ctx.getResources().getDrawable(resourceId);
					drawable = resize(drawable);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			drawable = ctx.getResources().getDrawable(R.drawable.transparent);
		}
		return drawable;
	}

	/**
	 * Casts to BitmapDrawable, so a non-bitmap drawable throws and ends up as transparent. Scales
	 * to 27x26 after ApplicationContext.toPx, with filtering and without keeping the aspect ratio.
	 */
	private Drawable resize(Drawable image) {
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, ApplicationContext.toPx(27f),
				ApplicationContext.toPx(26f), true);
		return new BitmapDrawable(ctx.getResources(), bitmapResized);
	}

	/**
	 * The widget_button background is the first layer, so it is drawn under the icon.
	 */
	public Drawable getDrawableWithBg(String source) {
		Drawable bg = ctx.getResources().getDrawable(
				R.drawable.widget_button);
		Drawable img = getDrawable(source);
		Drawable[] dws = { bg, img };
		return new LayerDrawable(dws);
	}

	/**
	 * Returns 0 when no drawable has that name.
	 */
	public int getResourceDrawable(String source) {
		return ctx.getResources().getIdentifier(source, "drawable",
				ctx.getPackageName());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public int getSpanTypeId() {
		return 0;
	}

	// ParcelableSpan's platform-internal members, which the platform's class path shows.
	public int getSpanTypeIdInternal() {
		return getSpanTypeId();
	}

	public void writeToParcelInternal(Parcel dest, int flags) {
		writeToParcel(dest, flags);
	}
}
