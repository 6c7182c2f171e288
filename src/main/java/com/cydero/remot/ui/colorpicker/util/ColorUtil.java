/*
 * Static color helpers. calculateColor maps an angle on the ring to a color by interpolating
 * linearly through the COLORS stops. colorToAngle maps a color back to an angle through its hue.
 * getNamedColor looks colors up by name. The class also exposes constant tables of Kelvin values,
 * tint offsets and temperature names.
 */
package com.cydero.remot.ui.colorpicker.util;

import android.graphics.Color;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Encapsulates all manipulations with a color
 */
public abstract class ColorUtil {
    public static final int[] kelvinTemperatures = { 2500,  2750,  3000,  3200,  3500,  4000,  4500, 5000,  5500,
        6000,  6500,  7000,  7500,  8000,  8500,  9000 };
    public static final int[] kelvinTemperaturesCapped = { 2500,  2750,  3000,  3200,  3500,  4000,  4500, 5000,  5500,
        6000,  6500,  6500,  6500,  6500,  6500,  6500 };
    public static final int[] tintOffsets = { -8520,  -7752,  -6974,  -6457,  -6197,  -5167,  -4136, -69412, -134943,
        -331033, -461587, -592655, -723466, -985863, -1182469, -1313539 };
    public static final String[] kelvinTemperatureNames = { "Ultra Warm", "Incandescent",
                                                             "Warm", "Neutral Warm", "Neutral", "Cool",
                                                             "Cool Daylight", "Soft Daylight", "Daylight",
                                                            "Noon Daylight", "Bright Daylight",
                                                            "Blue Daylight", "Blue Overcast", "Blue Water", "Blue Ice" };
    public static final String[] kelvinTemperatureNamesLimited = { "Ultra Warm", "Incandescent",
        "Warm", "Neutral Warm", "Neutral", "Cool",
        "Cool Daylight", "Soft Daylight", "Daylight",
        "Noon Daylight", "Bright Daylight",
        "Bright Daylight", "Bright Daylight", "Bright Daylight", "Bright Daylight" };

    /**
     * Seven stops, red through magenta, blue, cyan, green and yellow back to red, so the first and
     * last match and the wheel wraps without a jump.
     */
    public static final int[] COLORS = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
            0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    private static final Map<String, Integer> namedColors = new ArrayMap<>();

    static {
        namedColors.put("black", Color.BLACK);
        namedColors.put("white", Color.WHITE);
        namedColors.put("red", Color.RED);
        namedColors.put("green", Color.GREEN);
        namedColors.put("blue", Color.BLUE);
        namedColors.put("yellow", Color.YELLOW);
        namedColors.put("cyan", Color.CYAN);
        namedColors.put("magenta", Color.MAGENTA);
        namedColors.put("aqua", Color.CYAN);
        namedColors.put("fuchsia", Color.MAGENTA);
        namedColors.put("lime", Color.GREEN);
        namedColors.put("maroon", 0xFF800000);
        namedColors.put("navy", 0xFF000080);
        namedColors.put("olive", 0xFF808000);
        namedColors.put("purple", 0xFF800080);
        namedColors.put("teal", 0xFF008080);
        namedColors.put("orange", 0xFFFF9900);
        namedColors.put("pink", Color.MAGENTA);
    }

    public static Integer getNamedColor(String colorName) {

        // Matching ignores case through toLowerCase; an unknown name returns null and a null name
        // throws.
        return namedColors.get(colorName.toLowerCase());
    }

    /**
     * Linear blend with rounding, for example ave(0, 255, 0.5) = 0 + round(127.5) = 128.
     */
    private static int ave(final int s, final int d, final float p) {
        return s + Math.round(p * (d - s));
    }

    public static int calculateColor(final float angleRadians) {
        // Turns the angle into a fraction of a full turn; a negative fraction is shifted up by one
        // turn only once, so anything below -2π still ends up at COLORS[0].
        float p = (float) (angleRadians / (2 * Math.PI));

        if (p < 0) {
            p += 1f;
        }

        // Both ends are handled here because colorGradient reads COLORS[i + 1], which p = 1 would
        // push past the array. Example: -π/2 gives 0.75, then 4.5, halfway from green to yellow,
        // which is ARGB (255, 128, 255, 0).
        return p <= 0 ? COLORS[0] : p >= 1 ? COLORS[COLORS.length - 1] :
                colorGradient(p * (COLORS.length - 1));
    }

    public static float colorToAngle(final int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // The hue is negated to match the ring: hue 240 gives -240°, which calculateColor turns
        // into 1/3, then 2, then COLORS[2], blue.
        return (float) Math.toRadians(-hsv[0]);
    }

    private static int colorGradient(float p) {
        // The integer part picks the segment between two stops and the fraction left in p is the
        // blend between them.
        final int i = (int) p;
        p -= i;

        final int c0 = COLORS[i];
        final int c1 = COLORS[i + 1];
        final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        final int r = ave(Color.red(c0), Color.red(c1), p);
        final int g = ave(Color.green(c0), Color.green(c1), p);
        final int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }
}
