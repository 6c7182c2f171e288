/*
 * Holds the zone, label and format string that device commands share. Subclasses fill
 * mCommandMessage, and getExecutableCmd formats it with the caller's parameters.
 */
package com.cydero.remot.wifi.onkyo.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.onkyo.Zone;

public abstract class CommandBase {

    protected Zone currentZone;
    private String description;
    protected String mCommandMessage;

    protected WifiExtraKey.Type type = WifiExtraKey.Type.BUTTON;

    public CommandBase() {
        description = "";
        currentZone = Zone.MAIN;
    }

    public CommandBase(String desc, final Zone zone) {
        description = desc;
        currentZone = zone;
    }

    /**
     * mCommandMessage is used as the format pattern, so it must be set first, for example by
     * getStatusCmd. Surplus parameters are ignored by String.format.
     */
    public String getExecutableCmd(Object[] params) {
        return String.format(mCommandMessage, params);
    }

    public abstract CommandBase getStatusCmd();

    public abstract boolean match(String statusMessage);

    public String getDescription() {
        return description;
    }

}
