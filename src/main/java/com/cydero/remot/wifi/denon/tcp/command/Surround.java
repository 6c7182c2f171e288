/*
 * Builds MS commands that select a surround mode and maps each mode to a button key. The
 * constant's text, with underscores turned into spaces, serves as both the label and the command
 * text. Each key id comes from _hashCode, which getParamForWiFiExtraKey computes again to find the
 * mode. getCmd must set the MS pattern before getExecutableCmd fills it.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Surround extends CommandBase {

    public enum Param {
        MOVIE, MUSIC, GAME, DIRECT, PURE_DIRECT, STEREO, AUTO, DOLBY_DIGITAL,
        DTS_SURROUND, MCH_STEREO, WIDE_SCREEN, SUPER_STADIUM, ROCK_ARENA, JAZZ_CLUB,
        CLASSIC_CONCERT, MONO_MOVIE, MATRIX, VIDEO_GAME, VIRTUAL, LEFT, RIGHT, QUICK1,
        QUICK2, QUICK3, QUICK4, QUICK5, QUICK1_MEMORY, QUICK2_MEMORY, QUICK3_MEMORY,
        QUCIK4_MEMORY, QUICK5_MEMORY;

        @Override
        public String toString() {
            // The label and command text for QUCIK4_MEMORY read QUICK4_MEMORY, but _hashCode uses
            // name(), so its id keeps the constant's own spelling.
            return this == QUCIK4_MEMORY ? "QUICK4_MEMORY" : name();
        }

        public int _hashCode() {
            int ordinal = ordinal();
            int result = ordinal + (name() == null ? 0 : name().hashCode());
            return result;
        }
    }


    private Param param;

    public Surround(Param p) {
        super("MS", p.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.param = p;
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "MS%s";
        return this;
    }

    @Override
    public String getExecutableCmd(Object[] params) {
        // Example: PURE_DIRECT fills MS%s to give MSPURE DIRECT.
        commandMessage = super.getExecutableCmd(param.toString().replace("_", " "));
        commandMessage = commandMessage.replace("\r\n", "");

        if (params != null && params.length > 0) {
            commandMessage = commandMessage + "%s";

            // Unlike Parameter, this rewrites the caller's array in place, and only Param entries
            // are converted.
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof Surround.Param) {
                    params[i] = param.toString().replace("_", " ");
                }
            }
        }
        return super.getExecutableCmd(params);
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "MS%s?";
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        // Any MS line of letters, digits and whitespace matches, whichever mode it names.
        final String lsMatchToken = "MS([a-zA-Z0-9\\s]*)";

        Pattern pattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = pattern.matcher(statusMessage);

        return loMatch.matches();
    }

    public static List<WifiExtraKey> getWiFiKeys() {
        List<WifiExtraKey> params = new ArrayList<>();
        for (Param p : Param.values()) {
            WifiExtraKey wifiExtraKey = new WifiExtraKey(p._hashCode(), p.toString().replace("_", " "), WifiExtraKey.Type.BUTTON);
            params.add(wifiExtraKey);
        }
        return params;
    }

    public static Surround getParamForWiFiExtraKey(WifiExtraKey key) {

        // Returns the first mode whose id equals the key id, or null if none does.
        for (Param p : Param.values()) {
            if (p._hashCode() == key.getId()) {
                return new Surround(p);
            }
        }

        return null;
    }
}
