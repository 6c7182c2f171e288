/*
 * Abstract base for a rotatable ring control that holds the current angle in radians and turns
 * touches into angle changes. Subclasses supply the drawing, angle normalization, the tap target
 * and what updateAngle does with a new value. ACTION_DOWN records the starting touch angle and
 * time, and ACTION_MOVE adds the angle swept since the previous event through updateAngle.
 * ACTION_UP either calls onRingTap or starts an ObjectAnimator through rotate. The animator writes
 * through ANGLE_PROPERTY, so animated frames take the same updateAngle path as drags. The class
 * also provides the shared ring stroke width and top indicator drawing, and reports sizes to an
 * optional ElementResizeListener.
 */
package com.cydero.remot.ui.colorpicker.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.cydero.remot.R;
import com.cydero.remot.ui.colorpicker.util.ColorUtil;
import com.cydero.remot.ui.colorpicker.util.MathUtil;
import com.cydero.remot.ui.colorpicker.util.ViewUtil;

public abstract class RingSelectionView extends View {
    private static final int RING_ZERO_A = 0;
    private static final int RING_ZERO_B = 0;

    // Start and sweep of the drawn ring arc, in degrees
    protected static int startAngle = RING_ZERO_A;
    /**
     * With both offsets zero this is a 0 start and a 360 sweep, a full circle; the fields are
     * static, so a change affects every instance.
     */
    protected static int sweepAngle = 360 - RING_ZERO_B + RING_ZERO_A;

    /**
     * Lets ObjectAnimator read and write the angle; set passes notifyListener true, so every
     * animation frame reaches listeners flagged as touched.
     */
    private static final Property<RingSelectionView, Float> ANGLE_PROPERTY
            = new RingSelectionViewProperty(Float.class, "angle");

    static final class RingSelectionViewProperty extends Property<RingSelectionView, Float> {
        RingSelectionViewProperty(Class<Float> type, String name) {
            super(type, name);
        }

        @Override
        public Float get(RingSelectionView object) {
            return object.getAngle();
        }

        @Override
        public void set(RingSelectionView object, Float value) {
            object.updateAngle(value, true);
        }
    }

    /**
     * Milliseconds used by rotate's animator, read in init; it stays 0 with the one-argument
     * constructor, which skips init.
     */
    private long animationDuration;

    private ObjectAnimator angleAnimator;

    public interface ElementResizeListener {
        public void elementResized(int width, int height);
    }

    protected ElementResizeListener elementResizeListener;

    protected final Paint paint = new Paint();
    protected float angle;

    private boolean isInitialized = false;
    private boolean isTouchingRing = false;
    /**
     * Touch angle of the previous event, so each ACTION_MOVE becomes a relative delta.
     */
    private float lastTouchAngle = 0;
    private float touchStartOffset = 0;
    /**
     * Time of ACTION_DOWN in milliseconds; Long.MIN_VALUE marks that no quick touch is pending.
     */
    private long touchTime = Long.MIN_VALUE;
    /**
     * Upper bound in milliseconds between ACTION_DOWN and ACTION_UP for release to go through
     * rotate.
     */
    private static final long MAX_FLICK_TIME = 300;

    public RingSelectionView(Context context) {
        super(context);
    }

    public RingSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RingSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The stroke is 3/6.5 of the radius, e.g. a radius of 130 gives a 60 px stroke.
     */
    protected static float computeRingStrokeWidth(int radius) {
        final float strokeWidth = 3F;
        final float ring = 6.5F;
        return (radius * strokeWidth) / ring;
    }

    @SuppressWarnings("unused")
    public void setElementResizeListener(ElementResizeListener elementResizeListener) {
        this.elementResizeListener = elementResizeListener;
    }

    private void updateSize(final int width, final int height) {
        if (elementResizeListener != null) {
            elementResizeListener.elementResized(width, height);
        }
    }

    /**
     * The TypedArray is recycled on both success and failure. The subclass init(a) runs before
     * recycling, so it may still read attributes.
     */
    private void init(Context context, AttributeSet attrs) throws RuntimeException {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorRingSelection,0 , 0);

        getResources();

        try {
            // Attribute index 5 holds a duration in seconds with a default of 0.5, converted to
            // milliseconds: 0.5 becomes 500.
            animationDuration = (long) (a.getFloat(5, 0.5f)
                    * 1000);

            this.init(a);
        } catch (RuntimeException e) {
            a.recycle();
            throw e;
        }
        a.recycle();
    }

    private void setTouchingRing(boolean isTouchingSelector) {
        if (isTouchingSelector != isTouchingRing) {
            isTouchingRing = isTouchingSelector;
        }
    }

    // Draws the marker at the top of the ring that frames one color segment
    protected final void drawIndicator(Canvas canvas) {
        // Width of one colour segment in whole degrees by integer division, e.g. 12 colours would
        // give 30.
        final int segmentAngle = 360 / ColorUtil.COLORS.length;
        // Canvas arc angles grow clockwise from the right, so -90 is the top. Going back half a
        // segment centres the indicator on the top, e.g. a 30° segment starts at -105.
        final int indicatorStart = -90 - segmentAngle / 2;

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(5F);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The centre and radius both come from the height alone, so the circle assumes a square
        // view.
        final int center = getHeight() / 2;
        final float radius = center;
        RectF bounds = new RectF();
        bounds.set(center - radius, center - radius, center + radius, center + radius);
        // Shifted 3 px down to match the +3 on the line start points below.
        bounds.offset(0F, 3F);

        Path arc = new Path();
        arc.arcTo(bounds, indicatorStart, segmentAngle, true);
        canvas.drawPath(arc, strokePaint);

        Point segmentStart = ViewUtil.getPointOnArc(center, center, center, indicatorStart);
        Point segmentEnd = ViewUtil.getPointOnArc(center, center, center, segmentAngle + indicatorStart);
        // The tip sits horizontally midway between the segment ends and radius/5 below the start
        // point, forming a downward V from the arc.
        Point tip = new Point((segmentEnd.x + segmentStart.x) / 2, segmentStart.y + (int) radius / 5);

        canvas.drawLine(segmentStart.x, segmentStart.y + 3, tip.x, tip.y, strokePaint);
        canvas.drawLine(segmentEnd.x, segmentEnd.y + 3, tip.x, tip.y, strokePaint);

        // Shadow lines below the indicator
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLACK);
        // The two shadow lines run 10 px below the V, each with a mirrored transparent-to-black
        // gradient over 5 px; the shader is swapped between the two lines.
        LinearGradient endShadow = new LinearGradient(0F, 0F, 5F, 5F, Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.MIRROR);
        shadowPaint.setShader(new LinearGradient(0F, 5F, 5F, 0F, Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.MIRROR));
        canvas.drawLine(segmentStart.x, segmentStart.y + 3 + 10, tip.x, tip.y + 10, shadowPaint);
        shadowPaint.setShader(endShadow);
        canvas.drawLine(segmentEnd.x, segmentEnd.y + 3 + 10, tip.x, tip.y + 10, shadowPaint);
    }

    protected abstract void init(TypedArray a);

    protected abstract void onRingTap();

    protected abstract void onRingDraw(Canvas canvas);

    protected abstract float getTouchAngle(float angle);

    protected abstract float getRotationDelta(float touchAngle);

    abstract void updateAngle(float newAngle, boolean notifyListener);

    /**
     * Any running animation is cancelled first, so two animators never write the angle at once.
     */
    private void rotate(final float angle) {
        clearAnimation();
        if (angleAnimator != null) {
            angleAnimator.cancel();
        }

        final float startAngle = getAngle();
        float fixedAngle = MathUtil.loop(angle, 0, 6.2831855F);

        // Picks whichever of target, target+2π and target−2π is nearest the current angle, so the
        // animation takes the short way. E.g. from 0.2 toward 6.0 the target becomes about −0.28,
        // and getAngle bounds it again on read.
        if (Math.abs(fixedAngle - startAngle) > Math.abs(fixedAngle + 6.2831855F - startAngle)) {
            fixedAngle += 6.2831855F;
        } else if (Math.abs(fixedAngle - startAngle) > Math.abs(fixedAngle - 6.2831855F - startAngle)) {
            fixedAngle -= 6.2831855F;
        }

        angleAnimator = ObjectAnimator.ofFloat(this, ANGLE_PROPERTY, fixedAngle);
        angleAnimator.setDuration(animationDuration);
        angleAnimator.start();
    }

    public float getAngle() {
        // Reading through MathUtil.loop keeps callers in 0..2π even if a subclass stores the angle
        // unbounded.
        return MathUtil.loop(angle, 0, 6.2831855F);
    }

    protected int getRadius() {
        return getHeight() / 2;
    }

    public float getScaledAngle() {
        // Angle as a fraction of a full turn, e.g. π gives 0.5.
        return getAngle() / 6.2831855F;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first draw reports the current size to the resize listener once; later sizes come
        // through onSizeChanged.
        if (!isInitialized) {
            this.isInitialized = true;
            updateSize(getWidth(), getHeight());
        }

        this.onRingDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        updateSize(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are scaled to 0..2 on each axis, so the view centre is (1, 1) whatever the
        // size.
        final float x = 2 * event.getX() / getWidth();
        final float y = 2 * event.getY() / getHeight();
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP: {
                final int touchAction = event.getAction();
                // The angle between (x, y) and the middle in radians in the interval [-PI, PI]
                final float rawAngle = (float) Math.atan2(y - 1, x - 1);
                // Adding π/2 makes the top of the ring 0: a touch straight above the centre gives
                // atan2(-1, 0) = -π/2, plus π/2 is 0. The subclass then normalizes the result.
                final float touchAngle = getTouchAngle(1.5707964F + rawAngle);
                final float touchAngleDegrees = MathUtil.toDegrees(touchAngle);

                if (touchAction == MotionEvent.ACTION_DOWN) {
                    touchStartOffset = touchAngleDegrees - 90;
                }
                switch (touchAction) {
                    case MotionEvent.ACTION_DOWN: {
                        this.setTouchingRing(true);
                        lastTouchAngle = touchAngle;
                        touchTime = System.currentTimeMillis();
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // Movement of more than 0.01 rad after ACTION_DOWN clears touchTime, so
                        // the release no longer counts as a quick touch.
                        if (touchTime != Long.MIN_VALUE) {
                            //see if we moved too much for a tap
                            float diff = Math.abs(lastTouchAngle - touchAngle);
                            if (diff > 0.01) {
                                touchTime = Long.MIN_VALUE;
                            }
                        }
                        // The ring turns by the angle swept since the previous event, so it
                        // follows the finger relative to where the drag began.
                        this.updateAngle(angle + (touchAngle - lastTouchAngle), true);
                        lastTouchAngle = touchAngle;
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP: {
                        this.setTouchingRing(false);
                        // While touchTime is still set and less than MAX_FLICK_TIME has passed,
                        // release animates to getRotationDelta's target; in every other case
                        // onRingTap is called.
                        boolean didTap = touchTime != Long.MIN_VALUE;
                        boolean isTap = didTap && (System.currentTimeMillis() - touchTime < MAX_FLICK_TIME);
                        if (!isTap) {
                            onRingTap();
                        } else {
                            rotate(getRotationDelta(touchAngle));
                        }
                        // Reset so a later ACTION_MOVE without a new ACTION_DOWN never counts as
                        // pending.
                        touchTime = Long.MIN_VALUE;
                        break;
                    }
                }
                break;
            }
            // Cancel only clears the touching flag; touchTime keeps its value.
            case MotionEvent.ACTION_CANCEL:
                this.setTouchingRing(false);
                break;
        }

        // True only for ACTION_DOWN and ACTION_MOVE; ACTION_UP and ACTION_CANCEL return false.
        return handled;
    }

    public void setAngle(float newAngle) {
        // A programmatic set, so listeners receive touched as false.
        updateAngle(newAngle, false);
    }

}
