/*
 * Builds a sweep gradient centred in a view from 361 HSV colors whose hues are rotated relative to
 * a selected hue. The static color and HSV buffers are shared by every call, so building is
 * serialized on COLORS_ARRAY.
 */
package com.cydero.remot.ui.colorpicker.util;

import android.graphics.Color;
import android.graphics.SweepGradient;

/**
 * Encapsulates all logic of drawing rainbow gradient
 */
public class ColorShader extends SweepGradient {
    private static final int[] COLORS_ARRAY = new int[361];
    private static final float[] HSV = new float[3];

    static {
        // These defaults are overwritten by the saturation and value passed to each call.
        HSV[1] = 0.57f;
        HSV[2] = 0.75f;
    }


    private ColorShader(final float cx, final float cy, final int[] colors) {
        super(cx, cy, colors, null);
    }

    public static ColorShader getColorGradient(final int width, final int height, final float selectedHue,
                                                final float selectedSaturation, final float selectedValue) {
        synchronized (COLORS_ARRAY) {
            final float selectedHueDegrees = MathUtil.loop(MathUtil.toDegrees(selectedHue), 0f, 360f);

            for (int i = 0; i < COLORS_ARRAY.length - 1; i++) {
                // Indices above 270 map to negative angles; with selected hue 0, i=0 gives hue 90
                // and i=90 gives hue 0.
                final int angle = i <= 270 ? i : i - 360;
                final float degrees = MathUtil.loop(selectedHueDegrees - (angle - 90), 0f, 360f);
                HSV[0] = degrees;

                HSV[1] = selectedSaturation;
                HSV[2] = selectedValue;
                // Filled in reverse: i from 0 to 359 writes slots 360 down to 1.
                COLORS_ARRAY[360 - i] = Color.HSVToColor(HSV);
            }

            // Slot 0 copies slot 360 so both ends of the sweep carry the same color with no seam.
            COLORS_ARRAY[0] = COLORS_ARRAY[COLORS_ARRAY.length - 1];

            return new ColorShader(width / 2, height / 2, COLORS_ARRAY);
        }
    }
}
