/*
 * Draws a SeekBar whose thumb is a circle bitmap, rebuilt on each progress change, showing the
 * current value as a number with an optional percent sign or as minutes and seconds. setProgress
 * and the wrapped change listener both pass through setPrg, which adds displayOffset to the shown
 * number only. offset shifts the raw progress stored in the superclass and is subtracted again by
 * getReadableProgress and before values reach the listener. In reversed mode onDraw mirrors the
 * whole view and onTouchEvent mirrors touch x, so the bar fills from the right. Until init has
 * built the paints, as in edit mode where it returns early, no thumb bitmap is drawn.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;

public class SeekBarPlus extends SeekBar implements IThemableView {
    /**
     * Screen density factor; stays 1.0 until init reads the display metrics, so anything derived
     * from it before then is in raw pixels.
     */
    private float dpi = 1.0f;
    private Paint paintWhite;
    private Paint paintGray;
    /**
     * Text baseline inside the thumb bitmap; setPrg resets it to 18 dp on every draw.
     */
    int textPadTop = 0;
    /**
     * Added to every value given to setProgress before the superclass stores it, and subtracted
     * again by getReadableProgress and the listener wrapper, so callers work in readable units.
     */
    int offset = 0;
    boolean isTrackTimer = false;
    private boolean isSmall = false;
    /**
     * Computed at field initialisation with the default density of 1.0; init and setThumbFontSize
     * recompute it with the real density.
     */
    private float FONT_SIZE_BIG = (11 * dpi);
    boolean showPercentage = true;
    /**
     * Added only to the number drawn on the thumb, never to the stored progress or to listener
     * values.
     */
    int displayOffset = 0;
    int mainColor = Color.WHITE;
    int secondaryColor = Color.rgb(171, 170, 171);

    boolean reversed = false;

    /**
     * When true, onTouchEvent refuses touches on one side of the thumb position.
     */
    boolean limitedTouch = false;

    public void setReversed(boolean reversed) {
        this.reversed = reversed;

        // Re-applying the readable progress rebuilds the thumb bitmap, which setPrg pre-mirrors
        // when reversed so that the flip in onDraw shows its text the right way round.
        setProgress(getProgress() - offset);
        setBackgroundResource(R.drawable.transparent_x);
    }

    public int getDisplayOffset() {
        return displayOffset;
    }

    public void setDisplayOffset(int displayOffset) {
        this.displayOffset = displayOffset;
    }

    public boolean isShowPercentage() {
        return showPercentage;
    }

    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
    }

    public boolean isTrackTimer() {
        return isTrackTimer;
    }

    public void setTrackTimer(boolean isTrackTimer) {
        this.isTrackTimer = isTrackTimer;
    }

    /**
     * Needs the paints built by init; the visible thumb shows the new size once the next
     * setProgress rebuilds its bitmap.
     */
    public void setThumbFontSize(int sizeInDpi) {
        FONT_SIZE_BIG = (sizeInDpi * dpi);
        paintWhite.setTextSize(FONT_SIZE_BIG);
        paintGray.setTextSize(FONT_SIZE_BIG);
        invalidate();
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
        if (paintWhite != null) {
            paintWhite.setColor(mainColor);
        }
        // MULTIPLY tints the progress drawable by mainColor; the thumb's stroke takes the new
        // color when setPrg next runs.
        getProgressDrawable().setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
        invalidate();
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        if (paintGray != null) {
            paintGray.setColor(secondaryColor);
        }
        invalidate();
    }

    /**
     * Side of the square thumb bitmap in pixels; init converts it to 30 dp.
     */
    int circleSize = 30;

    public SeekBarPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // In the layout editor the paints stay null, which makes setPrg skip thumb drawing.
        if (isInEditMode()) {
            return;
        }
        dpi = this.getResources().getDisplayMetrics().density;
        circleSize = ApplicationContext.toPx(30);
        FONT_SIZE_BIG = (11 * dpi);
        paintWhite = new Paint();
        paintWhite.setColor(mainColor);
        paintWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        paintWhite.setTypeface(BaseActivity.tf_bold);
        paintWhite.setTextSize(FONT_SIZE_BIG);
        paintWhite.setTextAlign(Paint.Align.LEFT);
        paintWhite.setAntiAlias(true);

        paintGray = new Paint();
        paintGray.setColor(secondaryColor);
        paintGray.setStyle(Paint.Style.FILL_AND_STROKE);
        paintGray.setTypeface(BaseActivity.tf_bold);
        paintGray.setTextSize(FONT_SIZE_BIG);
        paintGray.setTextAlign(Paint.Align.LEFT);
        paintGray.setAntiAlias(true);

        this.setMax(this.getMax());
        // Builds the first thumb bitmap now that the paints exist.
        setProgress(0);
        setPadding(ApplicationContext.toPx(20), 0, ApplicationContext.toPx(20), 0);

        if (reversed) {
            setBackgroundResource(R.drawable.transparent_x);
        }
    }

    public SeekBarPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarPlus(Context context) {
        super(context);
        init();
    }

    public boolean isSmall() {
        return isSmall;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-applies the current progress 100 ms after attach, which rebuilds the thumb bitmap
        // once the view is in a window.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgress(getProgress());
            }
        }, 100);
    }

    /**
     * Builds a new ARGB bitmap on each call: an oval filled with the default theme's button
     * background, stroked 2 dp in mainColor, with the value centred as text, then installs it as
     * the thumb.
     */
    private void setPrg(int val) {
        val += displayOffset;
        if (paintWhite != null) {

            Bitmap bmp = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            if (reversed) {
                // Pre-mirrors the bitmap so the horizontal flip in onDraw turns the text back to
                // readable.
                canvas.scale(-1, 1, circleSize / 2, circleSize / 2);

            }

            int[] colors = {ColorTheme.getDefault().getButtonBgColor(), ColorTheme.getDefault().getButtonBgColor()};
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(ApplicationContext.toPx(2), mainColor);
            shape.setBounds(0, 0, circleSize, circleSize);
            shape.draw(canvas);

            textPadTop = (int) (18 * dpi);
            int txtWidth;
            String text = val + "";
            String extraText = "%";

            if (!showPercentage) {
                extraText = "";
            }
            txtWidth = (int) paintWhite.measureText(text + extraText);

            // Track-timer mode replaces the number with mm:ss and re-measures; no suffix is drawn
            // in that mode.
            if (isTrackTimer) {
                text = secondsToTime(val);
                txtWidth = (int) paintWhite.measureText(text);
            }
            // Centres the measured width in the circle: with circleSize 90 px and 30 px measured
            // for "40%", drawing starts at x 30.
            int leftPad = (circleSize - txtWidth) / 2;
            canvas.drawText(text, leftPad, textPadTop, paintWhite);
            if (!isTrackTimer) {
                // Only the digits were drawn above; the suffix goes at the right end of the
                // measured width plus 1 dp, so with leftPad 30, txtWidth 30, a 10 px "%" and
                // density 3 it lands at 30 + 20 + 3 = 53.
                canvas.drawText(extraText, (circleSize - txtWidth) / 2 + (txtWidth - (int) paintWhite.measureText(extraText))
                        + (int) (1 * dpi), textPadTop, paintWhite);
            }

            BitmapDrawable drw = new BitmapDrawable(getResources(), bmp);
            this.setThumb(drw);
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The superclass stores offset + progress, while the thumb shows progress + displayOffset.
        super.setProgress(offset + progress);
        setPrg(progress);
    }

    public synchronized int getReadableProgress() {
        return super.getProgress() - offset;
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        // The given listener is called directly in every callback, so it must not be null.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Raw values at or below offset clamp to 0 and re-apply progress 0, so the bar
                // cannot rest below the readable zero.
                if (progress <= offset) {
                    progress = 0;
                    SeekBarPlus.this.setProgress(0);
                }
                if (progress == 0) {
                    setPrg(progress);
                } else {
                    setPrg(progress - offset);
                }
                // The listener receives the readable value, raw progress minus offset.
                listener.onProgressChanged(seekBar, progress - offset, fromUser);

            }
        });
    }

    @Override
    public void setTheme(ColorTheme theme) {
        setMainColor(theme.getButtonTextColor());
        int col = theme.getButtonTextColor();
        // Same color as the main one at alpha 100 of 255, used for the secondary paint.
        col = Color.argb(100, Color.red(col), Color.green(col), Color.blue(col));
        setSecondaryColor(col);
    }

    /**
     * Formats seconds as zero-padded minutes and seconds: 125 gives "02:05"; minutes are not
     * capped, so 6000 gives "100:00".
     */
    private static String secondsToTime(int secs) {
        int minutes = secs / 60;
        int seconds = secs - minutes * 60;
        String res = "";
        if (minutes < 10) {
            res += "0";
        }
        res += minutes + ":";

        if (seconds < 10) {
            res += "0";
        }
        res += seconds;
        return res;
    }

    public void setLimitedTouch(boolean limitedTouch) {
        this.limitedTouch = limitedTouch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (reversed) {
            float px = this.getWidth() / 2.0f;
            float py = this.getHeight() / 2.0f;
            // Mirrors the canvas about the view centre so the track and fill run right to left.
            canvas.scale(-1, 1, px, py);

            // width * progress is computed before dividing by max. For example, width 500, max
            // 100 and progress 40 give 200 px.
            int left = this.getWidth() * this.getProgress() / this.getMax() + circleSize + ApplicationContext.toPx(2);
            // Keeps drawing only from the mirrored start to just past the thumb, its width plus 2
            // dp; max must be nonzero here.
            canvas.clipRect(0, 0, left, getHeight());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With width 500, max 100, progress 40 and circleSize 90 the boundary is 200, so
        // non-reversed refuses x > 110 and reversed refuses x < 290; returning false hands the
        // event back to the parent views.
        if (limitedTouch
                && (reversed ? (event.getX() < this.getWidth() * this.getProgress() / this.getMax() + circleSize)
                : (event.getX() > this.getWidth() * this.getProgress() / this.getMax() - circleSize))) {
            return false;
        }
        if (reversed) {
            // Flips x so the superclass, which maps touch position left to right, sets progress in
            // step with the mirrored drawing; with width 500 a touch at 100 is handled as 400.
            event.setLocation(getWidth() - event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }
}
