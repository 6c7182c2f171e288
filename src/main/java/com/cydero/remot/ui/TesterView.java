/*
 * A plain View whose background, set in every constructor, is a TriangleDrawable built with 4 and
 * 0; setBackground exists only from API 16, so older versions use setBackgroundDrawable.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class TesterView extends View {
	public TesterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(new TriangleDrawable(4, 0));
		} else {
			setBackground(new TriangleDrawable(4, 0));
		}
	}

	public TesterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TesterView(Context context) {
		super(context);
		init(context);
	}

}
