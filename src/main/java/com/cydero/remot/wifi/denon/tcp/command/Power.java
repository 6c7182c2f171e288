/*
 * Builds power commands and queries for one zone and records the on state from status lines that
 * match.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Power extends CommandBase {

    private boolean on;

    public Power(Zone zone) {
        super("PW", "POWER", zone, WifiExtraKey.Type.BUTTON, true);
    }

    @Override
    public CommandBase getCmd() {
        // The main zone uses PW; other zones use Z plus the zone's ordinal, e.g. ordinal 2 gives
        // Z2%s, with %s taking the state.
        commandMessage = "PW";
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal();
        }
        commandMessage = commandMessage + "%s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        // Query text for the main zone, or for example Z2? for ordinal 2.
        commandMessage = "PW?";
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal() + "?";
        }
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        boolean match = false;
        // Only this zone's prefix is accepted. STANDBY and OFF both set on to false.
        String lsMatchToken = currentZone == Zone.MAIN
                ? "PW(ON|STANDBY|OFF)"
                : "Z" + currentZone.ordinal() + "(ON|STANDBY|OFF)";

        Pattern pattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = pattern.matcher(statusMessage);

        if (loMatch.matches()) {
            this.on = loMatch.group(1).equalsIgnoreCase("ON");
            match = true;
        }

        return match;
    }

    /**
     * Holds the state from the last successful match; false until one has matched.
     */
    public boolean isOn() {
        return on;
    }
}
