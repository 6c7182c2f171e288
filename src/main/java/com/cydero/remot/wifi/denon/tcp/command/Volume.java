/*
 * Builds master volume commands and queries for one zone and parses the level from status lines.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Volume extends CommandBase {

    private int level;

    public Volume(Zone zone) {
        super("MV", "MASTER VOLUME", zone, WifiExtraKey.Type.SLIDER, true);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "MV";
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal();
        }
        // Integer levels are zero-padded to two digits, e.g. 5 gives MV05 in the main zone or Z205
        // for a zone with ordinal 2.
        commandMessage = commandMessage + "%02d";
        return this;
    }

    @Override
    public String getExecutableCmd(Object... params) {
        if (params != null && params.length > 0 && params[0] instanceof String) {
            // A String argument would fail the %02d conversion, so it is inserted as is; the
            // change stays in commandMessage until getCmd runs again.
            commandMessage = commandMessage.replace("%02d", "%s");
        }
        return super.getExecutableCmd(params);
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "MV?";
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal() + "?";
        }
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        boolean match = false;
        // Two or more digits are required and all of them are kept, e.g. MV455 gives level 455.
        String lsMatchToken = "MV([0-9]{2,})";

        if (currentZone != Zone.MAIN) {
            lsMatchToken = "Z" + currentZone.ordinal() + "([0-9]{2,})";
        }

        Pattern pattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = pattern.matcher(statusMessage);

        if (loMatch.matches()) {
            this.level = Integer.parseInt(loMatch.group(1));
            match = true;
        }

        return match;
    }

    public int getLevel() {
        return level;
    }
}
