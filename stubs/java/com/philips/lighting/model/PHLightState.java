// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: a light's state (null fields are left as they are on the bridge).
package com.philips.lighting.model;

public class PHLightState {
    private Boolean on;
    private Integer brightness;
    private Float x;
    private Float y;

    public Boolean isOn() {
        return on;
    }

    public void setOn(Boolean on) {
        this.on = on;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }
}
