/*
 * Wraps a two-thumb RangeSeekBar with three label pairs: the first value shows the selected
 * minimum, the third the selected maximum, and the middle one a number the caller sets through
 * setCenterValue. init inflates the layout, creates the seek bar for the absolute range 15 to 35
 * with thumbs at 15 and 30, and puts it into the seekerHolder view. Every change the bar reports
 * refreshes the min and max labels, while the OnDoubleSeekBarChanged listener is called only when
 * the bar flags the change as a touch. setEnabled and setClickable pass their flag to every label
 * and to the bar.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;

public class DoubleSeekerControl extends RelativeLayout implements IThemableView {
	private View root;

	private TextView name1;
	private TextView value1;
	private TextView name2;
	private TextView value2;
	private TextView name3;
	private TextView value3;
	private RangeSeekBar<Integer> seeker;

	/**
	 * Changed only through setTouching; the isTouching argument of the seek bar callback does not
	 * touch this field.
	 */
	private boolean isTouching = false;

	public boolean isTouching() {
		return isTouching;
	}

	public void setTouching(boolean isTouching) {
		this.isTouching = isTouching;
	}

	public synchronized int getReadableProgress() {
		int toReturn = 0;

		return toReturn;
	}

	public DoubleSeekerControl(Context context) {
		super(context);
		init();
	}

	public DoubleSeekerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DoubleSeekerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		root = LayoutInflater.from(getContext()).inflate(
				R.layout.double_seeker_control, null);
		name1 = (TextView) root.findViewById(R.id.name1);
		name2 = (TextView) root.findViewById(R.id.name2);
		name3 = (TextView) root.findViewById(R.id.name3);
		ViewGroup seekerHolder = (ViewGroup) root
				.findViewById(R.id.seekerHolder);
		value1 = (TextView) root.findViewById(R.id.value1);
		value2 = (TextView) root.findViewById(R.id.value2);
		value3 = (TextView) root.findViewById(R.id.value3);

		name1.setTypeface(BaseActivity.tf_bold);
		name2.setTypeface(BaseActivity.tf_bold);
		name3.setTypeface(BaseActivity.tf_bold);
		value1.setTypeface(BaseActivity.tf);
		value2.setTypeface(BaseActivity.tf);
		value3.setTypeface(BaseActivity.tf);
		name1.setAlpha(0.6f);
		name2.setAlpha(0.6f);
		name3.setAlpha(0.6f);
		// create RangeSeekBar as Integer range between 15 and 35
		seeker = new RangeSeekBar<Integer>(15, 35, getContext());
		seeker.setNotifyWhileDragging(true);
		seeker.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue,boolean isTouching) {
						updateUiValue1(minValue);
						updateUiValue2(maxValue);
						// Changes the bar reports with isTouching false only update the labels;
						// the listener is not called for them.
						if (isTouching && listener != null) {
							listener.onValueChanged(minValue, maxValue);	
						}
			}
		});

		seeker.setSelectedMaxValue(30);
		seeker.setSelectedMinValue(15);
		 // The labels are set directly so they show 15 and 30 from the start, without depending on
		 // whether the bar calls back for the setters above.
		 updateUiValue1(15);
		 updateUiValue2(30);
		seekerHolder.addView(seeker, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		addView(root, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		
	}

	/**
	 * Changes the bar's absolute bounds after init; the selected thumbs are moved separately with
	 * setControl1Value and setControl2Value.
	 */
	public void setAbsMinValue(int value) {
		seeker.setAbsoluteMinValue(value);
	}

	public void setAbsMaxValue(int value) {
		seeker.setAbsoluteMaxValue(value);
	}
	
	private void updateUiValue1(int minValue){
		value1.setText("" + minValue);
	}
	
	private void updateUiValue2(int maxValue){
		// The maximum goes to value3; value2 is left for setCenterValue.
		value3.setText("" + maxValue);
	}
	

	public void setCenterValue(int val) {
		value2.setText("" + val);
	}

	public void setControl1Value(int val) {
		updateUiValue1(val);
		seeker.setSelectedMinValue(val);
	}

	public void setControl2Value(int val) {
		updateUiValue2(val);
		seeker.setSelectedMaxValue(val);
	}

	OnDoubleSeekBarChanged listener = null;

	public interface OnDoubleSeekBarChanged {
		public void onValueChanged(int value1, int value2);
	}

	public void setValueChangedListener(OnDoubleSeekBarChanged listener) {
		this.listener = listener;
	}

	public TextView getControlNameView() {
		return name1;
	}

	public TextView getControlValueView() {
		return (TextView) root.findViewById(R.id.value);
	}

	/**
	 * Disabling clicks also disables each label and the bar, so the children follow this control's
	 * state just as they do with setEnabled.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		name1.setEnabled(clickable);
		value1.setEnabled(clickable);
		name2.setEnabled(clickable);
		value2.setEnabled(clickable);
		name3.setEnabled(clickable);
		value3.setEnabled(clickable);
		seeker.setEnabled(clickable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		name1.setEnabled(enabled);
		value1.setEnabled(enabled);
		name2.setEnabled(enabled);
		value2.setEnabled(enabled);
		name3.setEnabled(enabled);
		value3.setEnabled(enabled);
		seeker.setEnabled(enabled);
	}

	@Override
	public void setTheme(ColorTheme theme) {
		// A new MaterialDrawable is built on every call, so each theme change replaces the whole
		// background.
		MaterialDrawable drw = new MaterialDrawable(getContext(), "r");
		drw.setTheme(theme);
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(drw);
		} else {
			setBackground(drw);
		}
		name1.setTextColor(theme.getButtonTextColor());
		value1.setTextColor(theme.getButtonTextColor());
		name2.setTextColor(theme.getButtonTextColor());
		value2.setTextColor(theme.getButtonTextColor());
		name3.setTextColor(theme.getButtonTextColor());
		value3.setTextColor(theme.getButtonTextColor());

	}
}
