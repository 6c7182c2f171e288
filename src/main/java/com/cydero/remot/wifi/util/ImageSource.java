/*
 * Fills an ImageHoldingObject with a bitmap and tells a listener when done. Memory and disk
 * lookups run on the caller's thread, while network fetches run on a shared pool and notify the
 * listener from a pool thread.
 */
package com.cydero.remot.wifi.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.cydero.remot.wifi.ImageHoldingObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSource {

    public static final String TAG = "ImageSource";

    /**
     * Ten worker threads shared by all fetches; extra tasks wait in the pool's unbounded queue.
     */
    static ExecutorService sFetcherPool = Executors.newFixedThreadPool(10);


    public static void fetchImage(final ImageHoldingObject holder, final ImageFetchListener listener) {
        final String url = holder.getImageSource();

        if (url == null) {
            holder.setImageBitmap(null);
            listener.onFetchFinished(holder);
            Log.w(TAG, "Invalid URL passed to fetchImage");
            return;
        }

        // Passing false means no network, but a disk hit is decoded on the calling thread.
        final Bitmap fastBitmap = BitmapCache.get().getBitmapForUrl(url, false);

        if (fastBitmap != null) {
            holder.setImageBitmap(fastBitmap);
            listener.onFetchFinished(holder);
            Log.i(TAG, "Fetched image from cache");
        } else {
            sFetcherPool.execute(new Runnable() {
                public void run() {
                    try {

                        // Looks up again with fetching allowed; another task may have cached the
                        // URL since the first check.
                        final Bitmap fastBitmap = BitmapCache.get().getBitmapForUrl(url, true);
                        holder.setImageBitmap(fastBitmap);

                        if (fastBitmap == null) {
                            Log.w(TAG, "Could not fetch image: " + url);
                        }

                        listener.onFetchFinished(holder);

                    } catch (OutOfMemoryError err) {
                        Log.e(TAG, "Could not fetch image: " + url);
                        err.printStackTrace();

                        listener.onFetchFinished(holder);
                    }
                }
            });
        }
    }



    /**
     * Callback receiving the same holder that was passed in, after its bitmap has been set or left
     * null.
     */
    public static interface ImageFetchListener {
        public void onFetchFinished(ImageHoldingObject result);
    }
}
