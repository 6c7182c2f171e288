/*
 * Holds optional Nest callbacks chosen through Builder. The builder fills a single instance and
 * build returns that same instance, so setter calls made after build still change it. NestAPI
 * skips updates when the thermostat callback is null.
 */
package com.cydero.remot.wifi.nest.API;

/** What a caller of {@link NestAPI#addUpdateListener} wants to hear about. */
public class Listener {
    public interface ThermostatListener {
        void onThermostatUpdated(Thermostat thermostat);
    }

    private ThermostatListener thermostatListener;

    private Listener() {
    }

    ThermostatListener getThermostatListener() {
        return thermostatListener;
    }

    public static class Builder {
        private final Listener listener = new Listener();

        public Builder setThermostatListener(ThermostatListener thermostatListener) {
            listener.thermostatListener = thermostatListener;
            return this;
        }

        public Listener build() {
            return listener;
        }
    }
}
