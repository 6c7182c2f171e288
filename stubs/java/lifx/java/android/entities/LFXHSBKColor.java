// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: a colour as hue (0-360), saturation and brightness (0-1) and kelvin.
package lifx.java.android.entities;

public class LFXHSBKColor {
    private final float hue;
    private final float saturation;
    private final float brightness;
    private final int kelvin;

    private LFXHSBKColor(float hue, float saturation, float brightness, int kelvin) {
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        this.kelvin = kelvin;
    }

    public static LFXHSBKColor getColor(float hue, float saturation, float brightness, int kelvin) {
        return new LFXHSBKColor(hue, saturation, brightness, kelvin);
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }

    public int getKelvin() {
        return kelvin;
    }

    @Override
    public String toString() {
        return "HSBK(" + hue + ", " + saturation + ", " + brightness + ", " + kelvin + ")";
    }
}
