/*
 * An ImageView that takes over touch dispatch so that only touches on pixels with alpha above 50
 * count as presses, while touches on transparent pixels go on to View's normal dispatch. The drawn
 * image is scaled to the view size, copied to ARGB_4444 and cached for hit tests. init drops that
 * cache whenever the image changes or the view is laid out. Click and long-click listeners are
 * kept in fields and fired here rather than by View. A press on an opaque pixel sets the pressed
 * state, notifies the start-pressing listener and schedules a long click 700 ms later. A release
 * on an opaque pixel while still pressing fires the click.
 */
package com.cydero.remot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydero.remot.model.OnStartPressingListener;

/**
 * Custom ImageView extending ImageView to make image transparent regions of image transparent to interactions.
 * Clicks pass through transparent areas of the image and activate button behind such ImageView.
 */
public class ImageViewOpaque extends ImageView {
    /**
     * Kept in this class and never passed to View, so View's own click handling never calls them.
     */
    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;
    OnStartPressingListener pressListener;

    /**
     * Backs the overridden isPressed(), separate from View's own pressed state.
     */
    private boolean isPressed = false;

    /**
     * After calling the long-click listener it dispatches a synthetic ACTION_CANCEL, which clears
     * isPressing so the later release gives no click.
     */
    Runnable longClickRunnable = new Runnable() {

        @Override
        public void run() {  //simulate long click

            if (longClickListener!=null) {
                longClickListener.onLongClick(ImageViewOpaque.this);

                MotionEvent event = MotionEvent.obtain(0, System.currentTimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0, 0, 0,
                        0, 0, 0, 0);

                ImageViewOpaque.this.dispatchTouchEvent(event);


            }
        }
    };

    /**
     * True from an opaque ACTION_DOWN until an up, cancel or outside event; it gates the click on
     * release.
     */
    private boolean isPressing=false;
    /**
     * Hit-test bitmap sized to the view; null means it is rebuilt on the next touch.
     */
    private Bitmap bmpCache=null;

    public ImageViewOpaque(Context context) {
        super(context);

        init();
    }

    public ImageViewOpaque(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ImageViewOpaque(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        init();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        init();
    }

    /**
     * Clears the hit-test cache and puts a StateListDrawable back into its empty (unpressed)
     * state.
     */
    private void init() { //force drawable to reset state
        bmpCache=null;
        final Drawable drw = getDrawable();
        if (drw instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) getDrawable();
            drawable.setState(new int[]{});
        }
    }

    @Override
    public boolean isPressed()
    {
        return isPressed;
    }

    public void setOnStartPressingListener(OnStartPressingListener listener){
        this.pressListener=listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l){

        this.clickListener=l;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l){

        this.longClickListener=l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A disabled view skips all hit testing and pressed-state handling.
        if (!isEnabled()) {
            return super.dispatchTouchEvent(event);
        }

        // Bounds are strict, so a touch at column 0 or row 0 never counts as a press; alpha runs
        // from 0 to 255, so 51 and above is opaque.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Bitmap bitmap = getBitmapCache();

            // only perform the action if the touch event was on a non-transparent pixel
            if (bitmap != null
                    && ((int) event.getX() > 0)
                    && ((int) event.getX() < bitmap.getWidth())
                    && ((int) event.getY() > 0)
                    && ((int) event.getY() < bitmap.getHeight())
                    && (Color.alpha(bitmap.getPixel((int) event.getX(),
                    (int) event.getY())) > 50)) {

                final Drawable drw = getDrawable();
                if (drw instanceof StateListDrawable) {
                    StateListDrawable drawable = (StateListDrawable) getDrawable();
                    drawable.setState(new int[]{android.R.attr.state_pressed});
                }

                isPressed = true;
                if (pressListener!=null) {
                    pressListener.startPressing(this);
                }
                // If no up or cancel arrives within 700 ms, the long click fires.
                postDelayed(longClickRunnable, 700L);
                isPressing = true;

                // Consuming the down keeps the rest of the gesture coming to this view.
                return true;
            }
        }

        // The pending long click is removed first, so a release before 700 ms never fires it.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            final Drawable drw = getDrawable();
            if (drw instanceof StateListDrawable) {
                StateListDrawable drawable = (StateListDrawable) getDrawable();
                drawable.setState(new int[]{});
            }

            isPressed = false;
            removeCallbacks(longClickRunnable);

            // With no click listener the release goes straight to onTouchEvent, skipping the hit
            // test.
            if (clickListener  == null) {
                return super.onTouchEvent(event);
            }

            // only perform the action if the touch event was on a non-transparent pixel
            Bitmap bitmap = getBitmapCache();

            if (bitmap != null
                    && ((int) event.getX() > 0)
                    && ((int) event.getX() < bitmap.getWidth())
                    && ((int) event.getY() > 0)
                    && ((int) event.getY() < bitmap.getHeight())) {

                // An exception from getPixel is ignored and handling falls through as if the pixel
                // were transparent.
                try {
                    if (Color.alpha(bitmap.getPixel((int) event.getX(),
                            (int) event.getY())) > 50) {

                        // After a long click isPressing is already false, so the release is
                        // consumed but gives no click.
                        if (isPressing) {
                            clickListener.onClick(this);
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                        return true;
                    }
                }catch(Exception e){}
            }

            // Reached only when the release lands outside the bitmap or on a pixel with alpha 50
            // or less.
            isPressing = false;

        }

        // Cancel and outside events reset the same state as a release but never fire a click.
        if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

            final Drawable drw = getDrawable();
            if (drw instanceof StateListDrawable) {
                StateListDrawable drawable = (StateListDrawable) getDrawable();
                drawable.setState(new int[]{});
            }

            isPressed = false;
            removeCallbacks(longClickRunnable);

            isPressing = false;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * The bitmap built is kept until the image changes or the view is laid out again, then
     * rebuilt on the next touch.
     */
    private Bitmap getBitmapCache() {

        if (bmpCache!=null) {

            return bmpCache;
        }

        Bitmap result;

        final Drawable drw = getDrawable();

        // A BitmapDrawable is scaled to the view size even when the sizes already match.
        if (drw instanceof BitmapDrawable) {

            if (bmpCache!=null) try{bmpCache.recycle();}catch (Exception e){}
            bmpCache= Bitmap.createScaledBitmap (((BitmapDrawable) drw).getBitmap(), getWidth(), getHeight(), false);
            // ARGB_4444 keeps alpha at 2 bytes per pixel instead of 4. The scaled bitmap is
            // recycled once copied, unless it is the image's own bitmap.
            Bitmap tmpBmp=bmpCache.copy(Bitmap.Config.ARGB_4444,false);
            // createScaledBitmap can hand back the source when no scaling is needed, so the source
            // is never recycled here.
            if (bmpCache != ((BitmapDrawable) drw).getBitmap()) bmpCache.recycle();
            bmpCache=tmpBmp;

            result = bmpCache;

        } else {

            // For a StateListDrawable the bitmap of its current state is sampled. Other
            // drawables give no bitmap.
            if (!(drw instanceof StateListDrawable)) {
                return null;
            }
            StateListDrawable drawable = (StateListDrawable) drw;

            Drawable bit = drawable.getCurrent();
            if (!(bit instanceof BitmapDrawable)) {
                return null;
            }
            Bitmap bitmap = ((BitmapDrawable) bit).getBitmap();

            // A state bitmap that already matches the view size is used as is, without copying or
            // converting it.
            if ((getWidth() == bitmap.getWidth())
                    && (getHeight() == bitmap.getHeight())) {
                bmpCache = bitmap;
            } else {
                bmpCache = Bitmap.createScaledBitmap (bitmap, getWidth(), getHeight(), false);

                Bitmap tmpBmp=bmpCache.copy(Bitmap.Config.ARGB_4444,false);
                bmpCache.recycle();
                bmpCache=tmpBmp;
            }

            result = bmpCache;
        }

        return result;
    }

    /**
     * A new layout can change the view size, so the cache is dropped and rebuilt at the new size
     * on the next touch.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        init();
    }

}
