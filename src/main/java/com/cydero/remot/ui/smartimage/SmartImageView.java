package com.cydero.remot.ui.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * ImageView that shows an image fetched from a URL (through Volley, which caches it). A view that
 * is given another URL before the first image arrives shows only the latest one.
 */
public class SmartImageView extends ImageView {
    private static RequestQueue queue;
    private String url;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        this.url = url;
        if (url == null) return;
        synchronized (SmartImageView.class) {
            if (queue == null) queue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (url.equals(SmartImageView.this.url)) setImageBitmap(bitmap);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the image stays as it was
            }
        }));
    }
}
