/*
 * Sends per-channel volume commands and parses the level from replies. Each Channel derives a
 * short code, and getExecutableCmd swaps that code in for Channel arguments before CommandBase
 * fills the "CV%s %s" template with the channel and a level. getStatusCmd queries the levels, and
 * match stores the number from a reply in level.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelVolume extends CommandBase {
    public enum Channel {
        CENTER,
        FRONT_LEFT,
        FRONT_RIGHT,
        FRONT_HEIGHT_LEFT,
        FRONT_HEIGHT_RIGHT,
        FRONT_WIDE_LEFT,
        FRONT_WIDE_RIGHT,
        FRONT_DOLBY_LEFT,
        FRONT_DOLBY_RIGHT,
        TOP_FRONT_LEFT,
        TOP_FRONT_RIGHT,
        TOP_MIDDLE_RIGHT,
        TOP_MIDDLE_LEFT,
        TOP_REAR_LEFT,
        TOP_REAR_RIGHT,
        REAR_HEIGHT_LEFT,
        REAR_HEIGHT_RIGHT,
        SUBWOOFER("SW"),
        SUBWOOFER_2("SW2"),
        SURROUND_LEFT,
        SURROUND_RIGHT,
        SURROUND_BACK_LEFT,
        SURROUND_BACK_RIGHT,
        SURROUND_BACK,
        SURROUND_DOLBY_LEFT,
        SURROUND_DOLBY_RIGHT,
        BACK_DOLBY_LEFT,
        BACK_DOLBY_RIGHT,
        ZERO_RESET_LEVELS;

        /**
         * Code sent in place of the constant.
         */
        private String cmdStr;

        // command string is built from the first letter of each name part
        private Channel() {
            // For example FRONT_LEFT gives "FL", CENTER gives "C", SURROUND_BACK_LEFT gives "SBL"
            // and ZERO_RESET_LEVELS gives "ZRL"; SUBWOOFER and SUBWOOFER_2 use their explicit
            // codes instead.
            String[] parts = toString().split("_");
            StringBuilder sb = new StringBuilder();
            for (String s1 : parts) {
                sb.append(s1.substring(0,1));
            }
            cmdStr = sb.toString();
        }

        private Channel(String pCmdStr) {
            this.cmdStr = pCmdStr;
        }

        public String getCmdStr() {
            return cmdStr;
        }

        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    /**
     * Last level parsed by match; 0 until a reply matches.
     */
    private int level;

    public ChannelVolume(Zone pZone) {
        super("CV", "CHANNEL VOLUME", pZone, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public String getExecutableCmd(Object[] pParams) {
        if (pParams != null && pParams.length > 0) {
            // Channel arguments are replaced inside the caller's own array, so it holds code
            // strings after the call; other argument types reach String.format unchanged.
            for (int i = 0; i < pParams.length; i++) {
                Object param = pParams[i];
                if (param instanceof Channel) {
                    pParams[i] = ((Channel)param).getCmdStr();
                }
            }
        }
        // A reset sends an empty level, which leaves no space before the line end: "CVZRL".
        return super.getExecutableCmd(pParams).replace(" \r\n", "\r\n");
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "CV";
        if (currentZone != Zone.MAIN) commandMessage = "Z" + currentZone.ordinal() + "CV";
        commandMessage += "%s %s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "CV?";
        if (currentZone != Zone.MAIN) commandMessage = "Z" + currentZone.ordinal() + "CV?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        boolean lbSuccess;
        // The pattern has no zone prefix, so only unprefixed "CV" replies match, whatever
        // currentZone is; group 1 is a channel code of one to three letters or digits.
        String lsMatchToken = "CV([A-Z0-9]{1,3}) (UP|DOWN|[0-9]{2})";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        if ((lbSuccess = loMatch.matches())) {
            // Group 2 becomes the level, so "CVFL 50" sets level to 50.
            level = Integer.parseInt(loMatch.group(2));
        }
        return lbSuccess;
    }
}
