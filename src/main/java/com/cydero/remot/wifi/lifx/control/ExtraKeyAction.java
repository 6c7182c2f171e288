/*
 * Applies one extra-key command to the LIFX light or collection stored as the remote's control
 * point. The first key's ID picks the operation: fixed IDs switch power on or off or set
 * brightness, while IDs formed from the device ID's hash plus a feature offset set hue,
 * saturation, kelvin, brightness or an RGB color. Each color change reads the current HSBK color
 * and replaces only the one component the key controls.
 */
package com.cydero.remot.wifi.lifx.control;

import android.graphics.Color;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote.LifxFeatureIndex;
import com.cydero.remot.wifi.util.Debug;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;

public class ExtraKeyAction
        extends RemoteAction<WifiExtraKey, Void, Void, Void>{

    private static final String TAG = ExtraKeyAction.class.getSimpleName();

    /**
     * No listener and no second constructor argument; the keys become the parameters that are
     * later passed to execute.
     */
    public ExtraKeyAction(WifiExtraKey... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiExtraKey... params) throws Exception {
        // A null or empty key array does nothing; only the first key is applied when several are
        // given.
        if (params != null && params.length > 0) {
            int key = params[0].getId();
            // The control point is read on each call, so it must have been set by a successful
            // connect before any key is sent.
            final LFXLightTarget light =
                    ((LifxWiFiRemote) wifiRemote).getRemoteControlPoint();

            switch (key) {
                case LifxFeatureIndex.EXTRA_KEY_FEATURE_TOGGLE:
                    // A toggle key carries its target state; true switches the light on, and any
                    // other value falls through to off.
                    if (params[0].isToggleValue()) {
                        light.setPowerState(LFXTypes.LFXPowerState.ON);
                        break;
                    }
                    light.setPowerState(LFXTypes.LFXPowerState.OFF);
                    break;
                case LifxFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY:
                    LFXHSBKColor color = light.getColor();
                    // Percent is scaled to the 0 to 1 brightness range, for example 75 becomes
                    // 0.75, and hue, saturation and kelvin are kept.
                    float newBrightness = params[0].getValue() / 100f;
                    Debug.e(TAG, "new brightness " + newBrightness);
                    light.setColor(LFXHSBKColor.getColor(
                            color.getHue(),
                            color.getSaturation(),
                            newBrightness,
                            color.getKelvin()));
                    break;
                case LifxFeatureIndex.EXTRA_KEY_FEATURE_ON:
                    light.setPowerState(LFXTypes.LFXPowerState.ON);
                    break;
                case LifxFeatureIndex.EXTRA_KEY_FEATURE_OFF:
                    light.setPowerState(LFXTypes.LFXPowerState.OFF);
                    break;
                default:
                    // Per-device keys are the device ID's hash plus a feature offset, so the same
                    // feature has a different key for each light; these checks are independent
                    // ifs, not else-ifs.
                    if (key == (light.getTarget().getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_HUE)){
                        LFXHSBKColor color3 = light.getColor();
                        // Hue takes the key's raw value unscaled, while saturation and brightness
                        // below are divided by 100.
                        light.setColor(LFXHSBKColor.getColor(params[0].getValue(),
                                color3.getSaturation(),
                                color3.getBrightness(),
                                color3.getKelvin()));
                    }
                    if (key == (light.getTarget().getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_SATURATION)){
                        LFXHSBKColor color4 = light.getColor();
                        light.setColor(LFXHSBKColor.getColor(color4.getHue(),
                                params[0].getValue()/100f,
                                color4.getBrightness(),
                                color4.getKelvin()));
                    }
                    if (key == (light.getTarget().getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_KELVIN)){
                        LFXHSBKColor color5 = light.getColor();
                        // Kelvin also takes the raw value and leaves hue, saturation and
                        // brightness unchanged.
                        light.setColor(LFXHSBKColor.getColor(color5.getHue(),
                                color5.getSaturation(),
                                color5.getBrightness(),
                                params[0].getValue()));
                    }
                    if (key == (light.getTarget().getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY)){
                        LFXHSBKColor color2 = light.getColor();
                        float newBrightness2 = params[0].getValue() / 100f;
                        Debug.e(TAG, "new brightness " + newBrightness2);
                        light.setColor(LFXHSBKColor.getColor(
                                color2.getHue(),
                                color2.getSaturation(),
                                newBrightness2,
                                color2.getKelvin()));
                    }
                    if (key == (light.getTarget().getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_COLOR)){
                        LFXHSBKColor color8 = light.getColor();
                        // The value is read as an Android ARGB color int, for example 0xFFFF0000
                        // for red.
                        int newColor = params[0].getValue();
                        float[] hsv = new float[3];
                        // colorToHSV fills hue in degrees from 0 to 360 and saturation and value
                        // from 0 to 1, so red gives 0, 1, 1; only the light's kelvin is kept.
                        Color.colorToHSV(newColor, hsv);
                        Debug.e(TAG, "new color " + newColor);
                        light.setColor(LFXHSBKColor.getColor(hsv[0], hsv[1], hsv[2], color8.getKelvin()));
                    }
                    break;
            }

        }
    }
}
