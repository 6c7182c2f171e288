/*
 * A launcher tile showing a name and a small circular colour sample on a themable background. When
 * the hosting context is a RemoteActivity, a click pushes a FragmentVncCanvas for the remote given
 * to setWrmt into the activity's fragment container and back stack. The background drawable is
 * created in init, which every constructor calls, and setTheme and getCircleDrawable use it.
 */
package com.cydero.remot.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.uiwifi.FragmentVncCanvas;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;

public class VncLauncherControl extends RelativeLayout implements IThemableView {

  TextView name;
  ImageView img;
  View root;
  int color = 0;
  MaterialDrawable bgDrawable = null;

  /**
   * Must be a VncClientWifiRemote or null when the tile is clicked: the click handler casts it,
   * and any other WifiRemote type throws ClassCastException.
   */
  WifiRemote wrmt = null;

  public void setWrmt(WifiRemote wrmt) {
    this.wrmt = wrmt;
  }
  
  public VncLauncherControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public VncLauncherControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public VncLauncherControl(Context context) {
    super(context);
    init();
  }

  /**
   * bgDrawable is the background installed on the inflated root in init, so theming it changes the
   * tile's background.
   */
  @Override
  public void setTheme(ColorTheme theme) {
    bgDrawable.setTheme(theme);
    invalidate();
    name.setTextColor(theme.getButtonTextColor());
  }

  public void init() {
    root = LayoutInflater.from(getContext()).inflate(R.layout.color_picker_button, null);
    name = (TextView) root.findViewById(R.id.name);
    img = (ImageView) root.findViewById(R.id.color_sample);
    bgDrawable = new MaterialDrawable(getContext(), "r");
    root.setBackgroundDrawable(bgDrawable);
    // Leaves a 2dp gap above the inflated content.
    setPadding(0, ApplicationContext.toPx(2), 0, 0);
    name.setTypeface(BaseActivity.tf);
    addView(root, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // The listener is attached only when the tile is hosted by a RemoteActivity; elsewhere a click
    // does nothing.
    if (getContext() instanceof RemoteActivity) {
      setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FragmentManager fragmentManager = ((RemoteActivity) getContext()).getFragmentManager();
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          FragmentVncCanvas fragment = new FragmentVncCanvas();
          fragment.setWifiRemote((VncClientWifiRemote) wrmt);
          // The canvas is added rather than replacing the current fragment, under the back-stack
          // name vnc_canvas, so Back removes it and returns to the view beneath.
          fragmentTransaction.add(R.id.fragmentContainer, fragment).addToBackStack("vnc_canvas");
          fragmentTransaction.commit();  
        }
      });
    }
  }

  public TextView getTextView() {
    return name;
  }

  public void setSampleColor(int color) {
    this.color = color;
    img.setImageDrawable(getCircleDrawable(color));
  }

  /**
   * A colour of 0 means no sample: the halo becomes transparent and the dot takes the theme's
   * screen background colour; any other colour fills the dot and, passed through UiUtils.setAlpha
   * with 50, the halo.
   */
  public LayerDrawable getCircleDrawable(int color) {
    int diameterBig = ApplicationContext.toPx(14);
    ShapeDrawable background = new ShapeDrawable(new OvalShape());
    background.setIntrinsicHeight(diameterBig);
    background.setIntrinsicWidth(diameterBig);
    if (color != 0) {
      background.getPaint().setColor(UiUtils.setAlpha(color, 50));
    } else {
      background.getPaint().setColor(Color.TRANSPARENT);
    }
    int diameter = ApplicationContext.toPx(7);
    ShapeDrawable oval = new ShapeDrawable(new OvalShape());
    oval.setIntrinsicHeight(diameter);
    oval.setIntrinsicWidth(diameter);
    if (color != 0) {
      oval.getPaint().setColor(color);
    } else {
      oval.getPaint().setColor(bgDrawable.getTheme().getScreenBgColor());
    }
    Drawable drawables[] = new Drawable[] { background, oval };
    LayerDrawable layerDrawable = new LayerDrawable(drawables);
    layerDrawable.setLayerInset(0, 0, 0, 0, 0);
    // Both layers stretch to the drawable's bounds; insetting the dot by half its diameter on each
    // side leaves a 14dp box minus 3.5dp per side, a 7dp dot centred in a 14dp halo, with an odd
    // pixel diameter rounding the inset down.
    layerDrawable.setLayerInset(1, diameter / 2, diameter / 2, diameter / 2, diameter / 2);
    return layerDrawable;
  }

}
