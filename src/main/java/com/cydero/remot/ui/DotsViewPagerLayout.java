/*
 * Draws page indicator dots, but into a LinearLayout passed in by the caller rather than into
 * itself. setDotsSize stores the count, and each setCurrentPage call clears the given layout and
 * adds that many 7 dp dots, dimming all but the current page; with a count of 0 the layout is left
 * empty.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;

public class DotsViewPagerLayout extends LinearLayout {

	Context ctx;

	public DotsViewPagerLayout(Context context) {
		super(context);
		ctx = context;
	}

	public DotsViewPagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	public DotsViewPagerLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ctx = context;
	}

	public DotsViewPagerLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		ctx = context;
	}

	private int dotsNo = 0;
	private int currentPage = 0;

	private LinearLayout createLayout(LinearLayout ll) {
		for (int i = 0; i < dotsNo; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ApplicationContext.toPx(7), ApplicationContext.toPx(7));
			// Margins are raw pixels, unlike the dp-based dot size, so the spacing between dots
			// changes with screen density.
			lp.setMargins(5, 5, 5, 5);
			ImageView img = new ImageView(ctx);
			img.setLayoutParams(lp);
			img.setImageResource(R.drawable.small_white_circle);
			img.setAlpha(0.5f);
			// Example: 3 dots with page 1 gives alphas 0.5, 1.0 and 0.5; a page outside 0 to
			// dotsNo-1 leaves every dot dim.
			if (i == currentPage) {
				img.setAlpha(1.0f);
			}
			ll.addView(img);
		}
		return ll;
	}

	public void setDotsSize(int size) {
		dotsNo = size;
	}

	public void setCurrentPage(int page, LinearLayout ll) {
		currentPage = page;
		ll.removeAllViews();
		createLayout(ll).invalidate();
	}
}
