package com.cydero.remot.ui.material;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Full-screen overlay for screen changes: a circle grows from a starting point (the view that was
 * pressed) until it covers the whole view, its color going from the start color to the end color.
 */
public class CircleTransitionView extends View {
    private static final long DURATION_MS = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor;
    private int endColor;
    private float startX, startY;
    private float startRadius;
    private float radius;

    public CircleTransitionView(Context context) {
        super(context);
    }

    public void setStartColor(int color) {
        startColor = color;
        paint.setColor(color);
    }

    public void setEndColor(int color) {
        endColor = color;
    }

    public void setStartPoint(float x, float y) {
        startX = x;
        startY = y;
    }

    public void setRadius(int radius) {
        startRadius = radius;
        this.radius = radius;
    }

    /** Grows the circle, then runs onEnd (which may be null). */
    public void startAnim(final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        final ArgbEvaluator colors = new ArgbEvaluator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                radius = startRadius + (maxRadius() - startRadius) * f;
                paint.setColor((Integer) colors.evaluate(f, startColor, endColor));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) onEnd.run();
            }
        });
        animator.start();
    }

    /** The distance from the start point to the farthest corner. */
    private float maxRadius() {
        float dx = Math.max(startX, getWidth() - startX);
        float dy = Math.max(startY, getHeight() - startY);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(startX, startY, radius, paint);
    }
}
