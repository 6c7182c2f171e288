// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: ARGB colour arithmetic.
package com.philips.lighting.hue.sdk.utilities.impl;

public final class Color {
    private Color() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int rgb(int red, int green, int blue) {
        return argb(0xFF, red, green, blue);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** "#RRGGBB" or "#AARRGGBB". */
    public static int parseColor(String colorString) {
        if (colorString.length() > 0 && colorString.charAt(0) == '#') {
            long color = Long.parseLong(colorString.substring(1), 16);
            if (colorString.length() == 7) {
                color |= 0xFF000000L;
            } else if (colorString.length() != 9) {
                throw new IllegalArgumentException("Unknown color " + colorString);
            }
            return (int) color;
        }
        throw new IllegalArgumentException("Unknown color " + colorString);
    }
}
