/*
 * Float math helpers for the picker: points on a circle, clamping, rounded-up division, wrapping a
 * value into a range, and degree/radian conversion using a float PI.
 */
package com.cydero.remot.ui.colorpicker.util;

/**
 * Utility class some common mathematical operations
 */
public class MathUtil {

    public static final float PI = 3.141593F;

    public static final float HALF_PI = 1.5707964F;

    public static final float TWO_PI = 6.2831855F;

    public static int calculateXPointOnArc(int centerX, int centerY, int radius, float degrees) {
        // The factor is π/180; since screen y grows downward, positive degrees move clockwise from
        // the right-hand side.
        double radians = degrees * 0.0174532925199433;
        return (int) Math.round(Math.cos(radians) * radius + centerX);
    }

    public static int calculateYPointOnArc(int centerX, int centerY, int radius, float degrees) {
        double radians = degrees * 0.0174532925199433;
        return (int) Math.round(Math.sin(radians) * radius + centerY);
    }

    public static float clamp(final float value, final float min, final float max) {
        // min equal to max is accepted and always returns that value.
        if (min > max) {
            throw new IllegalArgumentException("Minimum must be less than maximum");
        }

        return value < min ? min : (value > max ? max : value);
    }

    public static int divideRoundUp(final int dividend, final int divisor) {
        // Divides in double and rounds up, for example 7 / 2 = 3.5 becomes 4.
        return Double.valueOf(Math.ceil((double) dividend / divisor)).intValue();
    }

    /**
     * Shifts by whole ranges, for example -30 gives 330 and 370 gives 10 in 0..360; a value equal
     * to max is kept. Needs max greater than min.
     */
    public static float loop(float value, final float min, final float max) {
        final float delta = max - min;

        while (value < min) {
            value += delta;
        }

        while (value > max) {
            value -= delta;
        }

        return value;
    }

    public static float toDegrees(final float radians) {
        return (radians * 180f) / PI;
    }

    public static float toRadians(final float degrees) {
        return (degrees * PI) / 180f;
    }
}
