/*
 * Supplies square ImageViews, one per string in the icon list. getView parses each entry as an int
 * drawable resource id. If parsing or loading throws, it resolves the entry by name through the
 * shared IconImageGetter. An optional color overlay tints either kind of icon through ImageUtils.
 */
package com.cydero.remot.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.ui.material.ImageUtils;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Integer.MAX_VALUE marks "no tint"; a color equal to it would also be treated as no tint.
	 */
	private int colorOverlay = Integer.MAX_VALUE;

	private float dpi = 1f;
	private int imageEdgeSize ;
	private ScaleType scaleType;

	public ImageAdapter(Context c, ArrayList<String> iconList, ScaleType stype, int imageEdge) {
		mContext = c;
		icons = iconList;
		getter = IconImageGetter.get();
		dpi = c.getResources().getDisplayMetrics().density;
		imageEdgeSize = imageEdge;
		scaleType = stype;

	}

	public ImageAdapter(Context c, ArrayList<String> iconList) {
		// Defaults to centered scaling with an 85 dp edge and no tint.
		this(c, iconList, ScaleType.CENTER, 85);

	}

	public ImageAdapter(Context c, ArrayList<String> iconList, int col) {
		this(c,iconList);
		colorOverlay = col;
	}

	final ArrayList<String> icons;

	private IconImageGetter getter;

	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position gives null and id 0, so callers must read icons themselves.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// returns the ImageView for the item at the given position, reusing convertView when possible
	public View getView(int position, View convertView, final ViewGroup parent) {

		ImageView imageView;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);

			// Edge is given in dp and scaled by density; for example, 85 at density 2 gives 170
			// px. The padding of 8 is raw px.
			AbsListView.LayoutParams lP = new AbsListView.LayoutParams((int) (imageEdgeSize*dpi), (int) (imageEdgeSize*dpi));

			imageView.setLayoutParams(lP);
			imageView.setScaleType(scaleType);
			imageView.setPadding(8, 8, 8, 8);
		} else {
			imageView = (ImageView) convertView;
		}

		// entries are either resource ids or names resolved by the icon getter
		try {
			// Any exception here, including one from tinting a valid id, falls through to the name
			// lookup below.
			int r = Integer.parseInt(icons.get(position));
			if (colorOverlay != Integer.MAX_VALUE) {
				Drawable drw = ImageUtils.getColoredDrawable(mContext, r, colorOverlay);
				imageView.setImageDrawable(drw);
			}
			else
				imageView.setImageResource(r);
		} catch (Exception e) {
			Drawable drw;

			if (colorOverlay != Integer.MAX_VALUE)
				drw = ImageUtils.getColoredDrawable(mContext, getter.getDrawable(icons.get(position)) ,colorOverlay);
			else
			{
				drw = getter.getDrawable(icons.get(position));
			}

			imageView.setImageDrawable(drw);
		}

		return imageView;
	}


}
