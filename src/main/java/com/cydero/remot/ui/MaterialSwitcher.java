/*
 * Draws a toggle switch as a knob circle on a horizontal line, and animates the knob between
 * edges. onLayout sets the geometry from the view size, and onDraw moves the knob 2 px per frame
 * in the current direction, calling invalidate until it reaches the far edge. The knob's position
 * sets the alpha of the off-colour and on-colour paints, so colours crossfade as it travels.
 * switchState sets the direction before calling setOn or setOff, so they leave currentX where it
 * is and the animation starts from there.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaterialSwitcher extends View {

    /**
     * Y is the line's vertical centre, currentX the knob centre, and xPercentage the knob's
     * progress from left to right.
     */
    int width, height, radius, Y, currentX, xPercentage;
    Paint paintLineInitColor, paintLineFinalColor, paintFull, paintEmpty;
    boolean isOn = false;
    enum DIRECTION {LEFT_TO_RIGHT, RIGHT_TO_LEFT, NONE};
    DIRECTION currentDirection = DIRECTION.NONE;
    int alphaInitTransparent = 1, alphaEndOpaque = 255;
    int offColor=Color.parseColor("#93999C");
    int onColor=Color.WHITE;

    public MaterialSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * init rebuilds the paints with a stroke width of 10, so the height-based widths are applied
     * again afterwards.
     */
    public void setOnColor(int colorForOnState){
        this.onColor=colorForOnState;
        init();
        applyLayoutStrokeWidths();
        invalidate();
    }

    public void setOffColor(int colorForOffState){
        this.offColor=colorForOffState;
        init();
        applyLayoutStrokeWidths();
        invalidate();
    }

    /**
     * Before the first layout height is 0, and the widths of 10 from init stay.
     */
    private void applyLayoutStrokeWidths() {
        if (height > 0) {
            paintFull.setStrokeWidth(height / 10f);
            paintEmpty.setStrokeWidth(height / 10f);
            paintLineInitColor.setStrokeWidth(height / 10f);
            paintLineFinalColor.setStrokeWidth(height / 10f);
        }
    }

    public void init()
    {
        paintLineInitColor=new Paint();
        paintLineInitColor.setColor(offColor);
        paintLineInitColor.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLineInitColor.setStrokeWidth(10);
        paintLineInitColor.setAntiAlias(true);


        paintLineFinalColor=new Paint();
        paintLineFinalColor.setColor(onColor);
        paintLineFinalColor.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLineFinalColor.setStrokeWidth(10);
        paintLineFinalColor.setAntiAlias(true);


        paintFull = new Paint();
        paintFull.setColor(onColor);
        paintFull.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFull.setStrokeWidth(10);
        paintFull.setAntiAlias(true);

        paintEmpty = new Paint();
        paintEmpty.setColor(offColor);
        paintEmpty.setStyle(Paint.Style.STROKE);
        paintEmpty.setStrokeWidth(10);
        paintEmpty.setAntiAlias(true);

    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);




        // Alphas come from the knob position each frame, so the colour crossfade follows the
        // animation.
        calcPercentageAndAlpha();

        paintFull.setAlpha(alphaEndOpaque);
        canvas.drawCircle(currentX, Y, radius, paintFull);

        paintEmpty.setAlpha(alphaInitTransparent);
        canvas.drawCircle(currentX, Y, radius, paintEmpty);

        paintLineInitColor.setAlpha(alphaInitTransparent);
        // Lines run from just beyond the knob, with a gap of height/20, out to each view edge.
        canvas.drawLine(currentX + radius + (height / 20), Y, width, Y, paintLineInitColor);
        canvas.drawLine(currentX - radius - (height / 20), Y, 0, Y, paintLineInitColor);

        paintLineFinalColor.setAlpha(alphaEndOpaque);
        canvas.drawLine(currentX + radius + (height / 20), Y, width, Y, paintLineFinalColor);
        canvas.drawLine(currentX - radius - (height / 20), Y, 0, Y, paintLineFinalColor);


        // Each frame moves the knob 2 px and schedules another frame, while a direction is set.
        if (currentDirection == DIRECTION.LEFT_TO_RIGHT) {
            currentX += 2;
            invalidate();
        }

        if (currentDirection == DIRECTION.RIGHT_TO_LEFT) {
            currentX -= 2;
            invalidate();
        }


        // Stops once the knob reaches its end position, so the loop of invalidate calls ends.
        if (currentDirection == DIRECTION.LEFT_TO_RIGHT && currentX>= width - radius - (height / 20)) {
            currentDirection = DIRECTION.NONE;
        }

        if (currentDirection == DIRECTION.RIGHT_TO_LEFT && currentX<= radius + (height / 20)) {
            currentDirection = DIRECTION.NONE;
        }
    }


    /**
     * E.g. width 200, radius 20, currentX 110: (90*100)/160 = 56, on-alpha (int)(2.55*56) = 142,
     * off-alpha (int)(255 - 0.56*255) = 112. Negative progress is clamped to 0.
     */
    void calcPercentageAndAlpha() {
        xPercentage = (currentX - radius) * 100 / (width - radius - radius);
        if (xPercentage < 0) xPercentage = 0;

        alphaEndOpaque = (int) (2.55f * xPercentage);
        alphaInitTransparent = (int) (255f - xPercentage / 100f * 255f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.width = getWidth();
        this.height = getHeight();

        this.radius = height / 2;

        paintFull.setStrokeWidth(height / 10f);
        paintEmpty.setStrokeWidth(height / 10f);


        paintLineInitColor.setStrokeWidth(height / 10f);
        paintLineFinalColor.setStrokeWidth(height / 10f);

        // When idle the knob sits at the edge for isOn; mid-animation it restarts from the
        // starting edge.
        if (currentDirection == DIRECTION.NONE) {
            if (isOn)
                currentX = width - (radius);
            else
                currentX = radius;
        } else {
            if (currentDirection == DIRECTION.LEFT_TO_RIGHT) currentX = radius;
            else currentX = width - radius;
        }


        Y = (int) (height / 2f);

        // Shrinks the radius by half the stroke so the stroked circle fits in the height; e.g.
        // height 40 gives radius 20, stroke 4, radius 18.
        radius -= paintFull.getStrokeWidth() / 2f;


    }

    /**
     * The direction is set before setOn or setOff, so they do not snap currentX and onDraw
     * animates instead.
     */
    public void switchState() {
        if (isOn) {
            currentDirection = DIRECTION.RIGHT_TO_LEFT;
            setOff();
            invalidate();
        }

        else {
            currentDirection = DIRECTION.LEFT_TO_RIGHT;
            invalidate();
            setOn();
        }
    }


    public void setOn()
    {
        isOn = true;
        // Snaps only when idle and already laid out; height/2 is the radius before the stroke
        // adjustment.
        if (currentDirection == DIRECTION.NONE && width > 0) currentX = width - height / 2;
        invalidate();
    }

    public void setOff()
    {

        isOn = false;
        if (currentDirection == DIRECTION.NONE && width > 0) currentX = height / 2;
        invalidate();
    }

    public boolean isOn()
    {
        return isOn;
    }

}
