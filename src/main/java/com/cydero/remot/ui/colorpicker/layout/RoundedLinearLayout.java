/*
 * Clips its children to a circle and paints a disc previewing the chosen color behind them. It
 * keeps two colors: oldColor, the starting value set through setSelectedColor, and newColor,
 * updated from the hue ring through onAngleChange. When the ring reports its size, elementResized
 * shrinks the disc to the ring's size divided by 1.8 and rebuilds the geometry through
 * onSizeChanged. draw paints the disc, whole or split old/new when the attribute asks for it, then
 * draws the children inside the circular clip.
 */
package com.cydero.remot.ui.colorpicker.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cydero.remot.R;
import com.cydero.remot.ui.colorpicker.util.ColorUtil;
import com.cydero.remot.ui.colorpicker.view.ColorRingSelectionView;
import com.cydero.remot.ui.colorpicker.view.RingSelectionView;

/**
 * Designed to crop views into a circle and
 * draw a preview of selected color inside it
 */
public class RoundedLinearLayout extends LinearLayout
        implements ColorRingSelectionView.OnAngleChangedListener, RingSelectionView.ElementResizeListener {
    private Path path;
    private float x;
    private float y;
    private int width = 0;
    private int height = 0;

    private int oldColor;
    private int newColor;

    private Shader colorShader;
    private RectF mCenterRectangle;
    private boolean mShowCenterOldColor;

    public RoundedLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) throws RuntimeException {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorRingSelection,
                    0, 0);

            // The boolean at index 6 of the ColorRingSelection attributes sets
            // mShowCenterOldColor, false when absent or when built from code.
            mShowCenterOldColor = a.getBoolean(6, false);
            a.recycle();
        }

        // A LinearLayout skips its own drawing by default, which would keep the preview disc from
        // ever being painted.
        setWillNotDraw(false);

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            // Hardware acceleration lacks clipPath support before API 18, so those versions draw
            // this view in software.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // oldColor starts as fully transparent and newColor as opaque black; setSelectedColor
        // normally replaces both.
        oldColor = 0x000000;
        newColor = 0xff000000;
        setWillNotDraw(false);
    }

    @Override
    public void draw(final Canvas canvas) {
        Paint colorPaint = new Paint();
        // Nothing is painted until onSizeChanged or onAngleChange has built the rectangle; the
        // shader serves only as a readiness check here.
        if (colorShader != null && mCenterRectangle != null) {

            if (mShowCenterOldColor) {
                // Draw the old selected color in the left
                colorPaint.setColor(oldColor);
                // The arc starts at the bottom (90°) and sweeps 180° clockwise to the top, filling
                // the left half; the next one covers the right half.
                canvas.drawArc(mCenterRectangle, 90, 180, true, colorPaint);

                // Draw the new selected color in the right
                colorPaint.setColor(newColor);
                canvas.drawArc(mCenterRectangle, 270, 180, true, colorPaint);
            } else {
                colorPaint.setColor(newColor);
                canvas.drawArc(mCenterRectangle, 0, 360, true, colorPaint);
            }
        }

        // save and restore confine the circular clip to the children, leaving the disc above
        // unclipped.
        canvas.save();
        if (path != null) {
            canvas.clipPath(path);
        }
        super.draw(canvas);
        canvas.restore();
    }

    private int getResizedWidth() {
        // width and height stay 0 until elementResized runs, so the view's own size is used until
        // then.
        return width != 0 ? width : getWidth();
    }

    private int getResizedHeight() {
        return height != 0 ? height : getHeight();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        path = new Path();

        colorShader = new LinearGradient(x, y, getResizedWidth(), getResizedHeight(), oldColor, newColor, Shader.TileMode.CLAMP);
        mCenterRectangle = new RectF(x, y, getResizedWidth(), getResizedHeight());

        // The circle is centred at half the resized size, with a radius of half the resized
        // height.
        path.addCircle(getResizedWidth() / 2, getResizedHeight() / 2, getResizedHeight() / 2,
                Path.Direction.CW);
        path.close();
    }

    @Override
    public void onAngleChange(final float angle, final boolean fromUser) {
        if (fromUser) {
            // Only newColor changes, so the split preview keeps the starting color on the left;
            // postInvalidate lets this run off the UI thread.
            newColor = ColorUtil.calculateColor(angle);
            colorShader = new LinearGradient(x, y, getResizedWidth(), getResizedHeight(), oldColor, newColor, Shader.TileMode.CLAMP);
            mCenterRectangle = new RectF(x, y, getResizedWidth(), getResizedHeight());
            postInvalidate();
        }
    }

    @Override
    public void elementResized(int newWidth, int newHeight) {
        // The disc is the ring size divided by 1.8, for example 540 by 540 becomes 300 by 300.
        width = (int)(newWidth / 1.8);
        height = (int) (newHeight / 1.8);

        x = getWidth() - width;
        y = getHeight() - height;

        // Called directly so the clip path and rectangle are rebuilt with the new width, height
        // and offset.
        onSizeChanged(width, height, getWidth(), getHeight());
        postInvalidate();
    }

    public int getSelectedColor() {
        return newColor;
    }

    public void setSelectedColor(int selectedColor) {
        // Setting both makes this the baseline that getOldColor returns for Cancel.
        newColor = selectedColor;
        oldColor = selectedColor;
    }

    public int getOldColor() {
        return oldColor;
    }
}
