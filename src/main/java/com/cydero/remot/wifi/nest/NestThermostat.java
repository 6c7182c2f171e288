/*
 * Holds one thermostat's state as a serializable bean of plain fields with a getter and setter for
 * each, starting from built-in defaults that act as sample values. Celsius and Fahrenheit readings
 * are kept as separate fields that no code here converts between, so a caller that sets one must
 * set its partner too. Modes and states are free strings with no validation.
 */
package com.cydero.remot.wifi.nest;

import java.io.Serializable;

public class NestThermostat implements Serializable {

    /**
     * Relative humidity as a whole number, default 40; the setter accepts any int.
     */
    private int humidity = 40;
    /**
     * Scale code string, default "C"; nothing here links it to which of the _c or _f fields are
     * used.
     */
    private String temperature_scale = "C";
    private boolean is_using_emergency_heat = false;
    private boolean has_fan = false;
    private boolean has_leaf = false;
    private String device_id = "";
    private String name = "Nest Thermostat";
    private boolean can_heat = false;
    private boolean can_cool = false;
    /**
     * Mode as a raw string, default "heat"; any string, including null, is stored as given.
     */
    private String hvac_mode = "heat";
    /**
     * Target in Celsius; the matching _f field is independent, so setting 21.5 here leaves
     * target_temperature_f at its own value.
     */
    private float target_temperature_c = 21.5F;
    private float target_temperature_f = 72F;
    /**
     * High and low targets form a range pair in each scale, and no check keeps low at or below
     * high, so setTarget_temperature_low_c(30) with high_c at 25 is stored as is.
     */
    private float target_temperature_high_c = 25F;
    private float target_temperature_high_f = 77F;
    private float target_temperature_low_c = 22F;
    private float target_temperature_low_f = 72F;
    /**
     * Ambient readings default to 24 C and 76 F and are set separately like the other pairs.
     */
    private float ambient_temperature_c = 24F;
    private float ambient_temperature_f = 76F;
    /**
     * Away limits default to 10 to 27.5 C and 50 to 82 F, again unchecked and unconverted.
     */
    private float away_temperature_high_c = 27.5F;
    private float away_temperature_high_f = 82F;
    private float away_temperature_low_c = 10F;
    private float away_temperature_low_f = 50F;
    private boolean fan_timer_active = false;
    private String name_long = "Nest Thermostat";
    /**
     * Defaults to true, so a new instance reads as online until setIs_online(false) is called.
     */
    private boolean is_online = true;
    /**
     * Current activity string, default "off", kept apart from hvac_mode; the setter does not
     * compare the two.
     */
    private String hvac_state = "off";


    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public String getTemperature_scale() {
        return temperature_scale;
    }

    public void setTemperature_scale(String temperature_scale) {
        this.temperature_scale = temperature_scale;
    }

    public boolean is_using_emergency_heat() {
        return is_using_emergency_heat;
    }

    public void setIs_using_emergency_heat(boolean is_using_emergency_heat) {
        this.is_using_emergency_heat = is_using_emergency_heat;
    }

    public boolean isHas_fan() {
        return has_fan;
    }

    public void setHas_fan(boolean has_fan) {
        this.has_fan = has_fan;
    }

    public boolean isHas_leaf() {
        return has_leaf;
    }

    public void setHas_leaf(boolean has_leaf) {
        this.has_leaf = has_leaf;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCan_heat() {
        return can_heat;
    }

    public void setCan_heat(boolean can_heat) {
        this.can_heat = can_heat;
    }

    public boolean isCan_cool() {
        return can_cool;
    }

    public void setCan_cool(boolean can_cool) {
        this.can_cool = can_cool;
    }

    public String getHvac_mode() {
        return hvac_mode;
    }

    public void setHvac_mode(String hvac_mode) {
        this.hvac_mode = hvac_mode;
    }

    public float getTarget_temperature_c() {
        return target_temperature_c;
    }

    /**
     * Stores the value only; target_temperature_f is not recalculated, so callers must call
     * setTarget_temperature_f as well to keep both scales in step.
     */
    public void setTarget_temperature_c(float target_temperature_c) {
        this.target_temperature_c = target_temperature_c;
    }

    public float getTarget_temperature_f() {
        return target_temperature_f;
    }

    public void setTarget_temperature_f(float target_temperature_f) {
        this.target_temperature_f = target_temperature_f;
    }

    public float getTarget_temperature_high_c() {
        return target_temperature_high_c;
    }

    public void setTarget_temperature_high_c(float target_temperature_high_c) {
        this.target_temperature_high_c = target_temperature_high_c;
    }

    public float getTarget_temperature_high_f() {
        return target_temperature_high_f;
    }

    public void setTarget_temperature_high_f(float target_temperature_high_f) {
        this.target_temperature_high_f = target_temperature_high_f;
    }

    public float getTarget_temperature_low_c() {
        return target_temperature_low_c;
    }

    public void setTarget_temperature_low_c(float target_temperature_low_c) {
        this.target_temperature_low_c = target_temperature_low_c;
    }

    public float getTarget_temperature_low_f() {
        return target_temperature_low_f;
    }

    public void setTarget_temperature_low_f(float target_temperature_low_f) {
        this.target_temperature_low_f = target_temperature_low_f;
    }

    public float getAmbient_temperature_c() {
        return ambient_temperature_c;
    }

    public void setAmbient_temperature_c(float ambient_temperature_c) {
        this.ambient_temperature_c = ambient_temperature_c;
    }

    public float getAmbient_temperature_f() {
        return ambient_temperature_f;
    }

    public void setAmbient_temperature_f(float ambient_temperature_f) {
        this.ambient_temperature_f = ambient_temperature_f;
    }

    public float getAway_temperature_high_c() {
        return away_temperature_high_c;
    }

    public void setAway_temperature_high_c(float away_temperature_high_c) {
        this.away_temperature_high_c = away_temperature_high_c;
    }

    public float getAway_temperature_high_f() {
        return away_temperature_high_f;
    }

    public void setAway_temperature_high_f(float away_temperature_high_f) {
        this.away_temperature_high_f = away_temperature_high_f;
    }

    public float getAway_temperature_low_c() {
        return away_temperature_low_c;
    }

    public void setAway_temperature_low_c(float away_temperature_low_c) {
        this.away_temperature_low_c = away_temperature_low_c;
    }

    public float getAway_temperature_low_f() {
        return away_temperature_low_f;
    }

    public void setAway_temperature_low_f(float away_temperature_low_f) {
        this.away_temperature_low_f = away_temperature_low_f;
    }

    public boolean isFan_timer_active() {
        return fan_timer_active;
    }

    public void setFan_timer_active(boolean fan_timer_active) {
        this.fan_timer_active = fan_timer_active;
    }

    public String getName_long() {
        return name_long;
    }

    public void setName_long(String name_long) {
        this.name_long = name_long;
    }

    public boolean is_online() {
        return is_online;
    }

    public void setIs_online(boolean is_online) {
        this.is_online = is_online;
    }

    public String getHvac_state() {
        return hvac_state;
    }

    public void setHvac_state(String hvac_state) {
        this.hvac_state = hvac_state;
    }
}
