/*
 * Wraps a SeekBarPlus from the seeker_control layout together with a name text and a value text
 * that starts invisible. Setters forward value, listener, enabled state and theme to these child
 * views. getReadableProgress reads the inner bar's raw progress minus its offset, the same as
 * SeekBarPlus reports.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;

public class SeekerControl extends RelativeLayout implements IThemableView {
	private View root;
	private TextView name;
	private TextView value;
	private SeekBarPlus seeker;
	
	/**
	 * Set from outside through setTouching; this class only stores it.
	 */
	private boolean isTouching = false;
	
	public boolean isTouching() {
		return isTouching;
	}


	public void setTouching(boolean isTouching) {
		this.isTouching = isTouching;
	}


	public SeekerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	
	public synchronized int getReadableProgress(){
		return seeker.getProgress()-seeker.offset;
	}


	public SeekerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeekerControl(Context context) {
		super(context);
		init();
	}

	public void init() {
		// Inflated without a parent and then added with match-parent size, so the layout's own
		// root params are not used.
		root = LayoutInflater.from(getContext()).inflate(R.layout.seeker_control, null);
		name = (TextView) root.findViewById(R.id.name);
		seeker = (SeekBarPlus) root.findViewById(R.id.seeker);
		value=(TextView) root.findViewById(R.id.value);
		
		// Gives a readable range of 0 to 100, since setProgress adds offset on top of each value.
		seeker.setMax(seeker.offset+100);
		
		
		name.setTypeface(BaseActivity.tf);
		value.setTypeface(BaseActivity.tf);
		
		value.setVisibility(View.INVISIBLE);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}

	public void setControlName(String text) {
		name.setText(text);
	}
	
	public void setControlValue(int val) {
		// The value is in readable units; SeekBarPlus adds its offset before storing.
		seeker.setProgress(val);
	}

	public void setControlChangedListener(SeekBar.OnSeekBarChangeListener listener) {
		seeker.setOnSeekBarChangeListener(listener);
	}

	public TextView getControlNameView() {
		return name;
	}
	public TextView getControlValueView() {
		// Looks the view up again by id instead of returning the value field set in init.
		return (TextView) root.findViewById(R.id.value);
	}
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Clickable state is pushed to the children as their enabled state, the same as setEnabled
		// does.
		name.setEnabled(clickable);
		value.setEnabled(clickable);
		seeker.setEnabled(clickable);
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		name.setEnabled(enabled);
		value.setEnabled(enabled);
		seeker.setEnabled(enabled);
	}
	
	@Override
	public void setTheme(ColorTheme theme){
		// Background is a MaterialDrawable built with "r" and themed; setBackgroundDrawable is
		// used below API 16, where setBackground does not exist.
		MaterialDrawable drw= new MaterialDrawable(getContext(), "r");
		drw.setTheme(theme);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				setBackgroundDrawable(drw);
			} else {
				setBackground(drw);
			}
			
			
			name.setTextColor(theme.getButtonTextColor());
			value.setTextColor(theme.getButtonTextColor());
	}
}
