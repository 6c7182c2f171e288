/*
 * Provides static helpers that render a Drawable into a Bitmap, recolor a drawable so that every
 * pixel takes one flat colour while keeping its own transparency, and map a wifi remote type to a
 * logo drawable resource id. The helpers share no state and need no call order. Each
 * three-argument getColoredDrawable passes MULTIPLY to its four-argument overload, and the
 * four-argument overloads build the colour filter. An id returned by the logo lookup can be handed
 * to the id-taking overloads, which load that resource and tint it.
 */
package com.cydero.remot.ui.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.cydero.remot.R;
import com.cydero.remot.wifi.RemoteType;

public class ImageUtils {

    public static Bitmap drawableToBitmap(Drawable drawable) {
      Bitmap bitmap;

      // Drawables with no fixed size report a non-positive intrinsic width or height (a plain
      // ColorDrawable reports -1), so they get a 1x1 bitmap and createBitmap is never given a zero
      // or negative size.
      if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); 
      } else {
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                     drawable.getIntrinsicHeight(), 
                                     Bitmap.Config.ARGB_8888);
      }

      Canvas canvas = new Canvas(bitmap);
      // Bounds must be set before draw, or the drawable paints into whatever bounds it already
      // had; stretching them to the canvas size makes it fill the whole bitmap.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
  
      return bitmap;
    }
	
	public static Drawable getColoredDrawable(Context ctx, Drawable oldDrawable, int color)
	{
		return getColoredDrawable(ctx, oldDrawable, color, PorterDuff.Mode.MULTIPLY);
	}

	public static Drawable getColoredDrawable(Context ctx, Drawable oldDrawable, int color, PorterDuff.Mode mode)
	{		
		// Masks out each channel and shifts it down to the 0..255 scale that the matrix offset
		// column expects; for a red channel of 0x80, 0x800000 / 0xFFFF is 8388608 / 65535, which
		// truncates to 128.
		int r = (color & 0x00FF0000) / 0xFFFF;
	    int g = (color & 0x0000FF00) / 0xFF;
	    int b = (color & 0x000000FF);
	     
	    // Replaces the RGB channels with the given color, keeping the alpha channel
	    float[] colorTransform = { 0, 0, 0, 0, r,
	                               0, 0, 0, 0, g,
	                               0, 0, 0, 0, b,
	                               0, 0, 0, 1, 0 };
	 
	    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
	 
	    // mutate gives this drawable its own state, so the filter does not also tint other
	    // drawables loaded from the same resource; the instance returned is the one that gets
	    // filtered.
	    Drawable newDrawable = oldDrawable.mutate();
	    newDrawable.setColorFilter(colorFilter);
	    return newDrawable;
	}
	
	public static Drawable getColoredDrawable(Context ctx, int drawableId, int color)
	{
		return getColoredDrawable(ctx, drawableId, color, PorterDuff.Mode.MULTIPLY);
	}
	
	public static Drawable getColoredDrawable(Context ctx, int drawableId, int color, PorterDuff.Mode mode)
    {
		// Same channel split and colour matrix as the Drawable-taking overload; only the way the
		// source drawable is obtained differs.
		int r = (color & 0x00FF0000) / 0xFFFF;
	    int g = (color & 0x0000FF00) / 0xFF;
	    int b = (color & 0x000000FF);
	     
	    float[] colorTransform = { 0, 0, 0, 0, r,
	                               0, 0, 0, 0, g,
	                               0, 0, 0, 0, b,
	                               0, 0, 0, 1, 0 };
	 
	    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
	 
	    // The resource is loaded here, so callers pass an id, and the mutate that follows keeps
	    // the tint off other users of that resource.
	    Drawable oldDrawable = ctx.getResources().getDrawable(drawableId);
	    Drawable newDrawable = oldDrawable.mutate();
	    newDrawable.setColorFilter(colorFilter);
	    return newDrawable;
    }
	
	// Types without a dedicated logo keep the generic category image
	public static int getLogoForWifiRemote(RemoteType remoteType)
	{
		// A null type matches no comparison below and also gets this default.
		int drawableId =  R.drawable.cat_multizone;
		
		// Branches are tested top to bottom and the first match wins; several types share one
		// logo, for example DENON and DENON2014, or the socket brands grouped under the orvibo
		// image.
		if (remoteType == RemoteType.WEMO_LINK || remoteType == RemoteType.WEMO_INSIGHT)
			drawableId = R.drawable.logo_wemo;
		else if (remoteType == RemoteType.ROKU)
			drawableId = R.drawable.logo_roku;
		else if (remoteType == RemoteType.SONOS)	
			drawableId = R.drawable.logo_sonos;
		else if (remoteType == RemoteType.PHILIPS_HUE)	
			drawableId = R.drawable.logo_hue;		
		else if (remoteType == RemoteType.SAMSUNG_TV)	
			drawableId = R.drawable.logo_samsung_smarttv;
		else if (remoteType == RemoteType.LG_TV)	
			drawableId = R.drawable.logo_lg;
		else if (remoteType == RemoteType.XBMC)	
			drawableId = R.drawable.logo_kodi;
		else if (remoteType == RemoteType.BOXEE)
			drawableId = R.drawable.logo_boxee;
		else if (remoteType == RemoteType.VLC)
			drawableId = R.drawable.logo_vlc;
		else if (remoteType == RemoteType.ONKYO)
			drawableId = R.drawable.logo_onkyo;
		else if (remoteType == RemoteType.ITUNES)
			drawableId = R.drawable.logo_itunes;
		else if (remoteType == RemoteType.DIRECTTV)
			drawableId = R.drawable.logo_directv;
		else if (remoteType == RemoteType.PLEX)
			drawableId = R.drawable.logo_plex;
		else if (remoteType == RemoteType.LIMITLESS_LED)
			drawableId = R.drawable.logo_limitless_led;
		else if (remoteType == RemoteType.YAMAHA)
			drawableId = R.drawable.logo_yamaha;
		else if (remoteType == RemoteType.FIRE_TV)
			drawableId = R.drawable.logo_firetv;
		else if (remoteType == RemoteType.DENON)
			drawableId = R.drawable.logo_denon;
		else if (remoteType == RemoteType.DENON2014)
			drawableId = R.drawable.logo_denon;
		else if (remoteType == RemoteType.SHARP_TV)
			drawableId = R.drawable.logo_sharp;
		else if (remoteType == RemoteType.FREEBOX)
			drawableId = R.drawable.logo_freebox;
		else if (remoteType == RemoteType.LIFX)
			drawableId = R.drawable.logo_lifx;
		else if (remoteType == RemoteType.NEST_THERMO)
			drawableId = R.drawable.logo_nest;
		else if (remoteType == RemoteType.LIMITLESS_LED	
				|| remoteType == RemoteType.MILIGHT
				|| remoteType == RemoteType.EASYBULB)
			drawableId = R.drawable.logo_limitless_led;
		else if (remoteType == RemoteType.TCP_LIGHTS)
			drawableId = R.drawable.logo_tcp;
		else if (remoteType == RemoteType.SHARP_TV)
			drawableId = R.drawable.logo_sharp;
		else if (remoteType == RemoteType.SONY_TV)
			drawableId = R.drawable.logo_sony;
		else if (remoteType == RemoteType.ANDROID_TV)
			drawableId = R.drawable.logo_android_tv;
		else if (remoteType == RemoteType.ORVIBO
				|| remoteType == RemoteType.BAYIT_SOCKET
				|| remoteType == RemoteType.ARLEC_SOCKET
				|| remoteType == RemoteType.BAUHN_SOCKET
				|| remoteType == RemoteType.LITEXIM_SOCKET
				|| remoteType == RemoteType.ITIAN_SOCKET)
			drawableId = R.drawable.logo_orvibo;
		else if (remoteType == RemoteType.TIVO)
			drawableId = R.drawable.logo_tivo;
		else if (remoteType == RemoteType.WD_LIVE)
			drawableId = R.drawable.logo_wd;
		else if (remoteType == RemoteType.INSTEON)
			drawableId = R.drawable.logo_insteon;
		
		// The value is a drawable resource id, not a Drawable, so callers load it themselves or
		// pass it to an id-taking getColoredDrawable.
		return drawableId;
	}
}
