package com.cydero.remot.wifi.vnc.drawing.color;

/**
 * The pixel formats the client asks the server for: 24-bit true colour in 32-bit pixels, or 256
 * colours packed as 3 bits red, 3 green, 2 blue.
 */
public enum COLORMODEL {
    C24bit(4, 24, 255, 255, 255, 16, 8, 0, "24-bit color (4 bpp)"),
    C256(1, 8, 7, 7, 3, 0, 3, 6, "256 colors (1 bpp)");

    public final int bytesPerPixel;
    public final int depth;
    public final int redMax, greenMax, blueMax;
    public final int redShift, greenShift, blueShift;
    private final String name;

    COLORMODEL(int bytesPerPixel, int depth, int redMax, int greenMax, int blueMax,
               int redShift, int greenShift, int blueShift, String name) {
        this.bytesPerPixel = bytesPerPixel;
        this.depth = depth;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;
        this.name = name;
    }

    /** The key a ConnectionBean stores the model under. */
    public String nameString() {
        return name();
    }

    /** A pixel value of this format (little-endian) as an opaque ARGB colour. */
    public int toArgb(int pixel) {
        int r = ((pixel >> redShift) & redMax) * 255 / redMax;
        int g = ((pixel >> greenShift) & greenMax) * 255 / greenMax;
        int b = ((pixel >> blueShift) & blueMax) * 255 / blueMax;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public String toString() {
        return name;
    }
}
