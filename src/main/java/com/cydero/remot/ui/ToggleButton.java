/*
 * A View that keeps the on or off value given to its constructor in isOn and otherwise draws only
 * what the base View draws.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class ToggleButton extends View {
	enum DIRECTION{LEFT_TO_RIGHT,RIGHT_TO_LEFT};
	
	boolean isOn=false;
	
	
	
	
	
	
	public ToggleButton(Context c,boolean value) {
		super(c);
		this.isOn=value;
	
	}
	
	
	
	 @Override
	protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
		
	}
	
}
