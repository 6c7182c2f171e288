/*
 * Sends per-channel volume commands, turning Channel constants into short speaker codes before the
 * base class joins the parameters; no reply is expected.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class ChannelVolume extends CommandBase {

    public enum Channel {
        CENTER, FRONT_LEFT, FRONT_RIGHT, FRONT_HEIGHT_LEFT, FRONT_HEIGHT_RIGHT, FRONT_WIDE_LEFT, FRONT_WIDE_RIGHT, FRONT_DOLBY_LEFT, FRONT_DOLBY_RIGHT,
        TOP_FRONT_LEFT, TOP_FRONT_RIGHT, TOP_MIDDLE_RIGHT, TOP_MIDDLE_LEFT, TOP_REAR_LEFT, TOP_REAR_RIGHT,
        REAR_HEIGHT_LEFT, REAR_HEIGHT_RIGHT, SUBWOOFER("SW"), SUBWOOFER_2("SW2"), SURROUND_LEFT, SURROUND_RIGHT, SURROUND_BACK_LEFT, SURROUND_BACK_RIGHT,
        SURROUND_BACK, SURROUND_DOLBY_LEFT, SURROUND_DOLBY_RIGHT, BACK_DOLBY_LEFT, BACK_DOLBY_RIGHT, ZERO_RESET_LEVELS;

        private String cmdStr;

        Channel() {
            // Takes the first letter of each underscore-separated word: FRONT_LEFT gives "FL",
            // TOP_MIDDLE_RIGHT gives "TMR", CENTER gives "C".
            final String[] s = toString().split("_");
            final StringBuilder sb = new StringBuilder();
            for (final String s1 : s)
                sb.append(s1.substring(0, 1));

            cmdStr = sb.toString();
        }

        /**
         * Bypasses the initials rule: SUBWOOFER gets "SW" where the rule would give "S".
         */
        Channel(String cmd) {
            cmdStr = cmd;
        }

        public String getCmdStr() {
            return cmdStr;
        }
    }

    public ChannelVolume() {
        super("CV", "CHANNEL VOLUME", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public String getExecutableCmd(Object[] params) {
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                // Replaces each Channel in the caller's own array with its code; other values pass
                // through unchanged.
                if (param instanceof Channel)
                    params[i] = ((Channel) param).cmdStr;
            }
        }
        return super.getExecutableCmd(params);
    }

    @Override
    public CommandBase getCmd() {
        // Replaces the "CV" set in the constructor; the base class appends this message as-is,
        // without substituting anything.
        commandMessage = "CV%s %s";
        return this;
    }

}
