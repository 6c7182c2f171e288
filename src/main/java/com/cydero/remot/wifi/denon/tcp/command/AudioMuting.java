/*
 * Builds mute commands for one zone and reads mute replies back. getCmd leaves a template in
 * commandMessage for getExecutableCmd to fill, getStatusCmd swaps in a query, and match turns a
 * reply line into the flag that isMute returns.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioMuting extends CommandBase {
    /**
     * Last state parsed by match; false until a matching reply arrives.
     */
    private boolean mute;

    public AudioMuting(Zone zone) {
        super("MU", "MUTE", zone, WifiExtraKey.Type.TOGGLE, true);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "MU";
        // Non-main zones get "Z" plus the zone ordinal, so a zone with ordinal 2 gives "Z2MU%s",
        // which filled with "ON" sends "Z2MUON\r\n".
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal() + "MU";
        }
        commandMessage += "%s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "MU?";
        if (currentZone != Zone.MAIN) {
            commandMessage = "Z" + currentZone.ordinal() + "MU?";
        }
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        boolean lbSuccess;
        String lsMatchToken = "MU(ON|OFF)";
        if (currentZone != Zone.MAIN) {
            lsMatchToken = "Z" + currentZone.ordinal() + "MU(ON|OFF)";
        }
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        // The whole line must match: "MUOFF" sets mute false, while a reply for another zone fails
        // and leaves mute unchanged.
        if ((lbSuccess = loMatch.matches())) {
            mute = loMatch.group(1).equals("ON");
        }
        return lbSuccess;
    }

    public boolean isMute() {
        return mute;
    }
}
