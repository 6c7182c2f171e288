/*
 * Static helpers for button styling, color arithmetic and grid placement. setStylePerButton turns
 * an Element's colors, name and font size into a per-button Theme and text. Themable views then
 * get that Theme as a ColorTheme, and other views get plain colors. findSpaceForElement builds a
 * 300-row occupancy grid from a Group's elements with matrixForButtonList. It scans that grid with
 * buttonFits for the first free spot, and otherwise places the element below all the others.
 */
package com.cydero.remot.ui.material;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cydero.remot.Logger;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Theme;

public class UiUtils {

	public static void setStylePerButton(View btn, Element function, Theme defaultButtonTheme) {
		Theme btnTheme = new Theme(defaultButtonTheme);
		String color = function.getBg_color();
		// Lookup order: a named entry in BG_COLORS_INTS, then a color string such as "#FF8800",
		// then a decimal int; blank or unparsable values keep the default theme color.
		Integer col = Globals.BG_COLORS_INTS.get(color);
		if (col == null) {
			try {
				if (color != null && color.trim().length() > 0) {
					try {
						btnTheme.setButtonBgColorInt(Color.parseColor(color));
					} catch (Exception e) {
						btnTheme.setButtonBgColorInt(Integer.parseInt(color));
					}
				}
			} catch (Exception e) {
			}
		} else {
			btnTheme.setButtonBgColorInt(col);
		}

		if (btn instanceof TextView) {
			String fct = function.getName();
			TextView b = ((TextView) btn);
			if (fct.equals("fct_fake")) fct = "+";
			try {
				// A foreground color that fails to parse keeps the theme's text color.
				btnTheme.setButtonTextColorInt(Color.parseColor(function.getFg_color()));
			} catch (Exception e) {
			}
			// Markup names get the element size put before the last double quote: <img
			// src="power"> with width 2 and height 1 becomes <img src="power#2#1">, which
			// IconImageGetter then resolves.
			if (fct.contains("<") && fct.length() >= 4) {
				int idxQuote = fct.lastIndexOf('"');
				if (idxQuote > 0)
					try {
						fct = fct.substring(0, idxQuote) + "#" + function.getWidth() + "#" + function.getHeight() + "\">";
					} catch (Exception e) {
					}
				b.setText(Html.fromHtml(fct, IconImageGetter.get(), null));
			} else {
				b.setText(fct);
			}
			// TextView.setTextSize(float) takes the size in scaled pixels.
			b.setTextSize(function.getFont_size());
		}

		if (btn instanceof IThemableView) {
			((IThemableView) btn).setTheme(btnTheme.toColorTheme());
		} else {
			btn.setBackgroundColor(btnTheme.getButtonBgColorInt());
			if (btn instanceof TextView) {
				TextView b = (TextView) btn;
				b.setTextColor(btnTheme.getButtonTextColorInt());
			}
		}
	}

	/**
	 * Adds fraction percent of 255 to each RGB channel, keeping alpha and capping at 255: fraction
	 * 20 adds 51, so 230 becomes 255 and 100 becomes 151.
	 */
	public static int lightenColor(int color, int fraction) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r += (int) (fraction * 2.55f);
		g += (int) (fraction * 2.55f);
		b += (int) (fraction * 2.55f);
		return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
	}

	/**
	 * Subtracts the same amount and floors at 0: white with 20 gives 204 per channel.
	 */
	public static int darkenColor(int color, int fraction) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r -= (int) (fraction * 2.55f);
		g -= (int) (fraction * 2.55f);
		b -= (int) (fraction * 2.55f);
		return Color.argb(a, Math.max(r, 0), Math.max(g, 0), Math.max(b, 0));
	}

	public static int setAlpha(int color, int alpha) {
		int a = alpha;
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(a, Math.max(r, 0), Math.max(g, 0), Math.max(b, 0));
	}

	public static int invertColor(int color) {
		// Color.rgb makes the result opaque, whatever the input alpha was.
		return Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
	}

	public static boolean isColorDark(int color) {
		// Dark means the channel sum is below 400: gray 128 sums to 384 and counts as dark, while
		// 134 sums to 402 and does not.
		return (Color.red(color) + Color.green(color) + Color.blue(color)) < 400;
	}

	public static String colorToString(int color) {
		// Gives eight uppercase hex digits, alpha first; opaque white gives "#FFFFFFFF".
		return String.format("#%08X", (0xFFFFFFFF & color));
	}

	private static int[][] matrixForButtonList(Group function, int selectedGroupMaxFunctions) {
		// Indexed [row][column], 300 rows deep, and a 1 marks an occupied cell.
		int[][] result = new int[300][selectedGroupMaxFunctions];
		for (Element button : function.getElements()) {
			// elements with this x marker are not placed on the grid
			if (button.getX() == RemoteFunction.NOT_SET) continue;
			// Negative positions clamp to 0 and sizes to at least 1, so every placed element marks
			// at least one cell.
			int startX = Math.max(button.getX(), 0);
			int startY = Math.max(button.getY(), 0);
			int width = Math.max(button.getWidth(), 1);
			int height = Math.max(button.getHeight(), 1);
			for (int x = startX; x < startX + width; x++) {
				for (int y = startY; y < startY + height; y++) {
					// Cells past the grid width or row 300 raise an index exception that is
					// swallowed, so oversized elements are clipped.
					try {
						result[y][x] = 1;
					} catch (Exception e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Search for available space for the given element and set its x and y
	 *
	 * @param function    {@code Group} whose elements are checked for occupied space
	 * @param toPosition  {@code Element} to assign a free position to
	 * @param oldMaxWidth optional minimum grid width
	 */
	public static void findSpaceForElement(Group function, Element toPosition, int... oldMaxWidth) {
		int y = 0;
		// Grid width is 24 or the given minimum, widened to the largest right edge, x + width, of
		// any element.
		int newMaxWidth = 24;
		if (oldMaxWidth.length > 0) {
			newMaxWidth = oldMaxWidth[0];
		}

		for (Element button : function.getElements()) {
			int thisWidth = button.getWidth() + button.getX();
			if (thisWidth > newMaxWidth) newMaxWidth = thisWidth;
		}
		int btnW = toPosition.getWidth();
		int btnH = toPosition.getHeight();
		boolean fit = false;
		int[][] matrix = matrixForButtonList(function, newMaxWidth);
		int x = 0;
		y = 0;
		tryspace:
		for (y = 0; y < 300 - btnH + 1; y++) {
			for (x = 0; x < newMaxWidth - btnW + 1; x++) {
				fit = buttonFits(matrix, x, y, btnW, btnH);
				if (fit) {
					toPosition.setX(x);
					toPosition.setY(y);
					Logger.d("2. assigned xy " + x + "," + y + " to function " + toPosition.getName() + " just imported");
					break tryspace;
				}
			}
		}
		// With no free spot, the element goes to x 0 just below the lowest bottom edge of all
		// elements, or to y 0 for an empty group.
		if (!fit) {
			int maxY = 0;
			for (Element button : function.getElements()) {
				int thisY = button.getHeight() + button.getY();
				if (thisY > maxY) {
					maxY = thisY;
				}
			}
			Logger.d("2. assigned Y " + maxY + " to function " + toPosition.getName() + " just imported");
			toPosition.setY(maxY);
			toPosition.setX(0);
		}
	}

	/**
	 * Returns false at the first occupied cell; the caller's loop limits keep the rectangle inside
	 * the matrix.
	 */
	private static boolean buttonFits(int[][] matrix, int startX, int startY, int width, int height) {
		boolean fit = true;
		for (int x = startX; x < startX + width; x++) {
			for (int y = startY; y < startY + height; y++) {
				if (matrix[y][x] == 1) return false;
			}
		}
		return fit;
	}
}
