// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: conversions between RGB and the CIE xy colours lights take (sRGB, wide gamut).
package com.philips.lighting.hue.sdk.utilities;

import com.philips.lighting.hue.sdk.utilities.impl.Color;

public final class PHUtilities {
    private PHUtilities() {
    }

    private static double toLinear(double c) {
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    private static double toGamma(double c) {
        return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    }

    /**
     * The model argument is ignored here, so no gamut is applied. The Hue SDK uses the model to
     * find the light's gamut and moves an xy point outside it to the nearest point inside.
     */
    public static float[] calculateXY(int color, String model) {
        double r = toLinear(Color.red(color) / 255.0);
        double g = toLinear(Color.green(color) / 255.0);
        double b = toLinear(Color.blue(color) / 255.0);
        double x = r * 0.664511 + g * 0.154324 + b * 0.162028;
        double y = r * 0.283881 + g * 0.668433 + b * 0.047685;
        double z = r * 0.000088 + g * 0.072310 + b * 0.986039;
        double sum = x + y + z;
        if (sum == 0) {
            return new float[]{0f, 0f};
        }
        return new float[]{(float) (x / sum), (float) (y / sum)};
    }

    public static int colorFromXY(float[] xy, String model) {
        double x = xy[0];
        double y = xy[1];
        if (y == 0) {
            return Color.rgb(0, 0, 0);
        }
        double bigY = 1.0;
        double bigX = bigY / y * x;
        double bigZ = bigY / y * (1 - x - y);
        double r = bigX * 1.656492 - bigY * 0.354851 - bigZ * 0.255038;
        double g = -bigX * 0.707196 + bigY * 1.655397 + bigZ * 0.036152;
        double b = bigX * 0.051713 - bigY * 0.121364 + bigZ * 1.011530;
        double max = Math.max(r, Math.max(g, b));
        if (max > 1) {
            r /= max;
            g /= max;
            b /= max;
        }
        return Color.rgb(channel(r), channel(g), channel(b));
    }

    private static int channel(double linear) {
        return (int) Math.round(Math.max(0, Math.min(1, toGamma(Math.max(0, linear)))) * 255);
    }
}
