/*
 * Maps integer shape codes to button background drawable names, Path outlines and Element.Shape
 * values through static methods sharing one static table. The table covers the rectangle, circle
 * and four triangle codes but not TRANSPARENT, so lookups for that code fall back to defaults.
 * getShapeForDrawable reverses the table by scanning its entries.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.cydero.remot.R;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.pojo.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TouchShape {

	public static final String ARROWS_PAD = "arrows_pad";
	public static final int RECTANGLE = 0;
	public static final int TRIANGLE_TOP_LEFT = 1;
	public static final int TRIANGLE_TOP_RIGHT = 2;
	public static final int TRIANGLE_BOTTOM_LEFT = 3;
	public static final int TRIANGLE_BOTTOM_RIGHT = 4;
	public static final int CIRCLE = 5;
	public static final int TRANSPARENT = 6;
	
	/**
	 * HashMap order means getShapeList returns these names in no fixed order.
	 */
	private static HashMap<Integer, String> mappings = new HashMap<Integer, String>();

	static {
		mappings.put(RECTANGLE, "normal_button_selector");
		mappings.put(CIRCLE, "number_button_selector");
		mappings.put(TRIANGLE_BOTTOM_LEFT, "remote_bottom_leftvol");
		mappings.put(TRIANGLE_TOP_LEFT, "remote_top_left");
		mappings.put(TRIANGLE_BOTTOM_RIGHT, "remote_button_rightchannel");
		mappings.put(TRIANGLE_TOP_RIGHT, "remote_top_rightchannel");
	}

	/**
	 * Builds the outline in a width by height box; a code without a case, such as TRANSPARENT,
	 * gives an empty path.
	 */
	public static Path getPath(int shape, int width, int height) {
		Path p = new Path();
		int dimen = width;
		switch (shape) {
		case RECTANGLE: {
			p.moveTo(0, 0);
			p.lineTo(width, 0);
			p.lineTo(width, height);
			p.lineTo(0, height);
			p.close();
			break;
		}
		case TRIANGLE_TOP_LEFT: {

			p.moveTo(0, 0);
			p.lineTo(width, 0);
			p.lineTo(0, height);
			p.close();
			break;
		}
		case TRIANGLE_TOP_RIGHT: {

			p.moveTo(width, 0);
			p.lineTo(width, height);
			p.lineTo(0, 0);
			p.close();
			break;
		}
		case TRIANGLE_BOTTOM_LEFT: {

			p.moveTo(0, height);
			p.lineTo(0, 0);
			p.lineTo(width, height);
			p.close();
			break;
		}
		case TRIANGLE_BOTTOM_RIGHT: {

			// This shape is inset from the edges by 1/23 and 1/15 of the size: with width and
			// height 230 its points are (220,220), (0,220), (0,215), (215,0) and (220,0).
			p.moveTo(width - (width / 23), height - (height / 23));
			p.lineTo(0, height - (height / 23));
			p.lineTo(0, height - (height / 15));
			p.lineTo(width - (width / 15), 0);
			p.lineTo(width - (width / 23), 0);
			p.close();
			break;
		}
		case CIRCLE: {
			// The oval fills the box, so unequal width and height give an ellipse.
			p.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
			p.close();
			break;
		}
		}
		return p;
	}

	public static Drawable getDrawableForShape(Context ctx, int shape) {

		String drw = mappings.get(shape);
		if (drw != null) {
			return IconImageGetter.get().getDrawable(drw);
		}

		// Codes not in the table fall back to normal_button_selector, loaded from the app
		// resources instead of IconImageGetter.
		return ctx.getResources().getDrawable(R.drawable.normal_button_selector);
	}

	public static int getShapeForDrawable(String drawable) {

		// Returns the first matching code; drawable must not be null.
		for (Map.Entry<Integer, String> entry : mappings.entrySet()) {
			if (drawable.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		// numeric ids are parsed but map to no specific shape
		try {
			int id = Integer.parseInt(drawable);
			int shape = RECTANGLE;
			switch (id) {

			}
			return shape;
		} catch (Exception ex) {
		}
		// Non-numeric names not in the table also give 0, which equals RECTANGLE, so every unknown
		// input yields the rectangle code.
		return 0;
	}

	public static Element.Shape getElementShape(int shape) {
		// CIRCLE maps to Element.Shape.center; TRANSPARENT and unknown codes fall back to rect.
		switch (shape) {
		case RECTANGLE:
			return Element.Shape.rect;
		case TRIANGLE_TOP_LEFT:
			return Element.Shape.tri_topleft;
		case TRIANGLE_TOP_RIGHT:
			return Element.Shape.tri_topright;
		case TRIANGLE_BOTTOM_LEFT:
			return Element.Shape.tri_bottomleft;
		case TRIANGLE_BOTTOM_RIGHT:
			return Element.Shape.tri_bottomright;
		case CIRCLE:
			return Element.Shape.center;
		default:
			break;
		}
		return Element.Shape.rect;
	}

	public static ArrayList<String> getShapeList() {
		// Returns a new list, so callers may change it without touching the table.
		ArrayList<String> res = new ArrayList<String>();
		res.addAll(mappings.values());
		return res;
	}
}
