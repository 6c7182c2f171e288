/*
 * Base for objects that carry an image: a source string that serializes and a bitmap that does
 * not, since the bitmap field is transient and its accessors are marked for Jackson to ignore.
 * ensureMaxBitmapSize shrinks the held bitmap to a bound of 200 pixels times screen density, which
 * getMaxBitmapSize reads once and caches in the static dpi.
 */
package com.cydero.remot.wifi;

import android.content.Context;
import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ImageHoldingObject {

	final public static int MAX_BITMAP_SIZE = 200;

	private String imageSource;
	private transient Bitmap imageBitmap;
	/**
	 * Screen density shared by all instances; -1 means not read yet, so the Context passed to the
	 * first getMaxBitmapSize call decides it for the whole process.
	 */
	public  static  float dpi = -1;
	public boolean ensureMaxBitmapSize(Context ctx) {
		boolean changed = false;
		if (imageBitmap == null) {
			return changed;
		}
		final int maxSize = getMaxBitmapSize(ctx);
		int width = imageBitmap.getWidth();
		int height = imageBitmap.getHeight();

		// Scales only when both sides reach the bound and keeps the aspect ratio; e.g. density 2
		// gives 400, so 800x600 becomes 400x300, 500x500 becomes 400x400, and 800x300 is left as
		// is.
		if (width >= maxSize && height >= maxSize) {

			int newWidth = maxSize;
			int newHeight = maxSize;

			if (width > height) {
				newWidth = maxSize;
				newHeight = height * maxSize / width;
			}

			if (width < height) {
				newWidth = width * maxSize / height;
				newHeight = maxSize;
			}

			Bitmap newBitmap =
					Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight,true);
			// The old bitmap is recycled once the scaled copy exists, so any other reference to it
			// can no longer be drawn.
			imageBitmap.recycle();
			imageBitmap = newBitmap;

			changed = true;

		}

		return changed;
	}
	public static int getMaxBitmapSize(Context ctx){
		if(dpi == -1){
			dpi = ctx.getResources().getDisplayMetrics().density;
		}
		return (int)(dpi * MAX_BITMAP_SIZE);
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	@JsonIgnore
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	@JsonIgnore
	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
