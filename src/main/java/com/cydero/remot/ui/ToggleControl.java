/*
 * A clickable labelled toggle from the toggle_button layout whose ImageView shows a two-ring
 * circle, built in code, to mark the checked state. A click anywhere on the control flips checked,
 * redraws the circle and notifies the listener, while setChecked changes state and circle without
 * notifying. The circle colors come from the theme held by bgDrawable, the MaterialDrawable
 * background, so setTheme updates that drawable and the label color.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;

public class ToggleControl extends RelativeLayout implements IThemableView
{
	View root;
	TextView name;
	ImageView img;
	int textPadTop = 0;
	int offset = 13;
	boolean checked = false;
	MaterialDrawable bgDrawable = null;
	
	/**
	 * Optional; toggleState skips it when null and passes null as the button argument, so it must
	 * not rely on that argument.
	 */
	CompoundButton.OnCheckedChangeListener listener;
	
	public ToggleControl(Context context)
	{
		super(context);
		init();
	}

	public ToggleControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ToggleControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public void setTheme(ColorTheme theme)
	{
		// bgDrawable always exists here because every constructor calls init; the circle image
		// picks up the new theme colors at the next setChecked or click.
		bgDrawable.setTheme(theme);
		this.invalidate();
		name.setTextColor(theme.getButtonTextColor());
	}
	
	public void init()
	{
		root =  LayoutInflater.from(getContext()).inflate(R.layout.toggle_button,null);
		name = (TextView) root.findViewById(R.id.name);
		img = (ImageView) root.findViewById(R.id.img);
		bgDrawable = new MaterialDrawable(getContext(), "r");
		// The MaterialDrawable is set on the inflated root, not on this layout; getCircleDrawable
		// reads the theme back from it.
		root.setBackgroundDrawable(bgDrawable);
		this.setPadding(0, ApplicationContext.toPx(2), 0, 0);
		name.setTypeface(BaseActivity.tf);
		
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		this.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				toggleState();
			}
		});
	}

	public TextView getTextView()
	{
		return name;
	}
	
	public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener l)
	{
		listener = l;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		// Updates the circle without calling the listener.
		img.setImageDrawable(getCircleDrawable(checked));
	}
	
	void toggleState()
	{
		if (checked)
		{
			checked = false;
		} else
		{
			checked = true;
		}
		img.setImageDrawable(getCircleDrawable(checked));
		// The listener hears only click toggles, not setChecked calls.
		if (listener!=null)
			listener.onCheckedChanged(null, checked);
	}
	
	/**
	 * Builds a 14 dp outer oval, theme text color with alpha 50 through UiUtils.setAlpha when on
	 * and transparent when off, under a 7 dp inner dot, text color when on and screen background
	 * when off.
	 */
	public LayerDrawable getCircleDrawable(boolean isOn) {
		
        int diameterBig = ApplicationContext.toPx(14);

        ShapeDrawable sd = new ShapeDrawable( new OvalShape());
        sd.setIntrinsicHeight(diameterBig);
        sd.setIntrinsicWidth(diameterBig);
        if(isOn)
        	sd.getPaint().setColor(UiUtils.setAlpha(bgDrawable.getTheme().getButtonTextColor(), 50));
        else
        	sd.getPaint().setColor(Color.TRANSPARENT);
        
        
        int diameter = ApplicationContext.toPx(7);
        ShapeDrawable sd2 = new ShapeDrawable(new OvalShape());
        sd2.setIntrinsicHeight(diameter);
        sd2.setIntrinsicWidth(diameter);
        if(isOn)
        	sd2.getPaint().setColor(bgDrawable.getTheme().getButtonTextColor());
        else
        	sd2.getPaint().setColor(bgDrawable.getTheme().getScreenBgColor());

        Drawable[] layers = new Drawable[2];
        layers[0] = sd;
        layers[1] = sd2;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0,
                0,
                0,
                0);
        // Insetting the inner layer by half its diameter on each side centres it: at density 2 the
        // outer is 28 px and the inner inset is 7 px per side, leaving a 14 px dot in the middle.
        layerDrawable.setLayerInset(1, diameter / 2,
        		diameter / 2,
        		diameter / 2,
        		diameter / 2);

        return layerDrawable;
    }
}
