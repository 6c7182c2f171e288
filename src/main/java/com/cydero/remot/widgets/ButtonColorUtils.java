/*
 * Renders a button background of a given color and size into a bitmap by drawing a
 * MaterialDrawable, themed with that color, onto an ARGB_8888 canvas. It also has a helper that
 * turns color and size into a hash-based file name.
 */
package com.cydero.remot.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.MaterialDrawable;

public class ButtonColorUtils {
	
	public static Bitmap getBitmapForButton(int color, int wdt, int hgt){
		
		// If either side exceeds 400, both are halved, keeping the aspect ratio: 500x200 becomes
		// 250x100.
		if(wdt>400||hgt>400){
			wdt = (int) (wdt*0.5f);
			hgt = (int) (hgt*0.5f);
		}
		
		Bitmap b = null;
		try{
			Resources r = ApplicationContext.getAppContext().getResources();

			// A zero side cannot back a bitmap, so the cancel icon resource is returned instead.
			if(wdt==0||hgt==0){
				b = BitmapFactory.decodeResource(r, R.drawable.button_cancel);
				return b;
			}
			
			// Each side is capped separately at 300 dp in pixels (600 px at density 2.0), so the
			// aspect ratio can change here.
			int maxSize = (int) (300*r.getDisplayMetrics().density);
			
			if(wdt>maxSize){
				wdt = maxSize;
			}
			if(hgt>maxSize){
				hgt = maxSize;
			}

			MaterialDrawable drawable = new MaterialDrawable(ApplicationContext.getAppContext(), "r");
			ColorTheme theme = new ColorTheme();
			theme.setButtonBgColor(color);
			drawable.setTheme(theme);
			drawable.setBounds(0, 0, wdt, hgt);

			b = Bitmap.createBitmap(wdt, hgt, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			drawable.draw(canvas);

			Logger.d("#generated widget bitmap", b.getWidth()+"x"+b.getHeight()+" with color "+color);
		}catch(Exception e){
			// Any failure while building the bitmap makes the method return null.
			e.printStackTrace();
			b = null;
		}

		return b;
		
	}
	
	/**
	 * Builds e.g. "5__10_20" for color 5, width 10, height 20, then names the file from its hash
	 * plus ".bmp".
	 */
	private static final String cacheFileName(int color, int wdt, int hgt){
		String colorStr = color+"__";
		colorStr+=(wdt+"_");
		colorStr+=hgt;

		int hash = colorStr.hashCode();
		hash = Math.abs(hash);
		colorStr = hash+".bmp";
		return colorStr;
	}
	
}
