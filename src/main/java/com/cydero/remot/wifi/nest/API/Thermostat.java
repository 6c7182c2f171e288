package com.cydero.remot.wifi.nest.API;

import com.cydero.remot.wifi.nest.NestThermostat;

/** A thermostat as the Nest API reports it (the stored fields of {@link NestThermostat}). */
public class Thermostat extends NestThermostat {
    public enum HVACMode {
        HEAT("heat"), COOL("cool"), HEAT_AND_COOL("heat-cool"), OFF("off");

        private final String key;

        HVACMode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static HVACMode from(String key) {
            for (HVACMode m : values()) {
                if (m.key.equals(key)) {
                    return m;
                }
            }
            return OFF;
        }
    }

    public String getDeviceID() {
        return getDevice_id();
    }

    public String getNameLong() {
        return getName_long();
    }

    public String getTemperatureScale() {
        return getTemperature_scale();
    }

    public HVACMode getHVACmode() {
        return HVACMode.from(getHvac_mode());
    }

    public boolean canHeat() {
        return isCan_heat();
    }

    public boolean canCool() {
        return isCan_cool();
    }

    public double getTargetTemperatureC() {
        return getTarget_temperature_c();
    }

    public double getTargetTemperatureF() {
        return getTarget_temperature_f();
    }

    public double getTargetTemperatureHighC() {
        return getTarget_temperature_high_c();
    }

    public double getTargetTemperatureHighF() {
        return getTarget_temperature_high_f();
    }

    public double getTargetTemperatureLowC() {
        return getTarget_temperature_low_c();
    }

    public double getTargetTemperatureLowF() {
        return getTarget_temperature_low_f();
    }

    public double getAmbientTemperatureC() {
        return getAmbient_temperature_c();
    }

    public double getAmbientTemperatureF() {
        return getAmbient_temperature_f();
    }
}
