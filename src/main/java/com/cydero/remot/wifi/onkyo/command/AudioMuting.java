/*
 * Builds the mute-state query for one zone and parses the reply. getStatusCmd picks the query
 * string for currentZone and returns this for chaining, and match reads a reply for the same zone
 * and stores the flag that isMute returns.
 */
package com.cydero.remot.wifi.onkyo.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioMuting extends CommandBase {

    private boolean mute;

    @Override
    public CommandBase getStatusCmd() {
        // MAIN falls through to the default branch and keeps this value.
        mCommandMessage = "AMTQSTN";
        switch (currentZone) {
            case ZONE2:
                mCommandMessage = "ZMTQSTN";
                break;
            case ZONE3:
                mCommandMessage = "MT3QSTN";
                break;
            case ZONE4:
                mCommandMessage = "MT4QSTN";
                break;
            default:
        }
        return this;
    }

    @Override
    public boolean match(String statusMessage) {

        boolean found = true;
        String lsMatchToken = "AMT";
        switch (currentZone) {
            case ZONE2:
                lsMatchToken = "ZMT";
                break;
            case ZONE3:
                lsMatchToken = "MT3";
                break;
            case ZONE4:
                lsMatchToken = "MT4";
                break;
            default:
        }
        // The whole reply must be "!1", the zone token and two word characters. For example, in
        // ZONE2 "!1ZMT01" sets mute true and "!1ZMT00" sets it false. A reply with extra trailing
        // text fails, because matches() needs the entire string.
        Pattern lxPattern = Pattern.compile(String.format("!1%s(\\w\\w)", lsMatchToken));
        Matcher loMatch = lxPattern.matcher(statusMessage);

        if (loMatch.matches()) {
            mute = (loMatch.group(1).equals("01"));
        } else {
            // On a failed match the previous mute value is kept unchanged.
            found = false;
        }
        return found;
    }

    public boolean isMute() {
        return mute;
    }

}
