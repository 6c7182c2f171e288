/*
 * Common base for receiver commands. Each subclass keeps a format template in commandMessage,
 * getCmd or getStatusCmd rewrites that template in place, and getExecutableCmd fills it and ends
 * it with CR LF. The two builders share one field, so whichever ran last decides what
 * getExecutableCmd produces.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.Locale;

public abstract class CommandBase {
    protected String commandMessage;
    private String description;
    protected WifiExtraKey.Type type = WifiExtraKey.Type.BUTTON;
    protected boolean expectsResponse;
    /**
     * Zone that subclasses read to pick the prefixes in their templates.
     */
    protected Zone currentZone;

    public CommandBase(Zone pZone) {
        this("", "", pZone);
    }
    public CommandBase(String pCmd, String pDesc) {
        this(pCmd, pDesc, Zone.MAIN);
    }
    public CommandBase(String pCmd, String pDesc, Zone pZone) {
        this(pCmd, pDesc, pZone, WifiExtraKey.Type.BUTTON);
    }
    public CommandBase(String pCmd, String pDesc, Zone pZone, WifiExtraKey.Type pType) {
        this(pCmd, pDesc, pZone, pType, false);
    }
    public CommandBase(String pCmd, String pDesc, Zone pZone, WifiExtraKey.Type pType, boolean pExpectsResponse) {
        commandMessage = pCmd;
        description = pDesc;
        // currentZone is set before getCmd runs because subclass getCmd methods read it; getCmd
        // then replaces the pCmd stored above.
        currentZone = pZone;
        type = pType;
        expectsResponse = pExpectsResponse;
        getCmd();
    }
    public String getExecutableCmd(Object... pParams) {
        if (pParams != null && pParams.length > 0) {
            // Locale.US keeps numeric formatting independent of the default locale; "MU%s" with
            // "ON" gives "MUON\r\n".
            return String.format(Locale.US, commandMessage + "\r\n", pParams);
        }
        // Without arguments the template goes out as it is, so a leftover "%s" stays literal.
        return commandMessage + "\r\n";
    }
    public String getDescription() {
        return description;
    }
    public boolean expectsResponse() {
        return expectsResponse;
    }
    public abstract CommandBase getCmd();
    public abstract CommandBase getStatusCmd();
    public abstract boolean match(String pMessage);
}
