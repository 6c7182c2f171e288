/*
 * Sends on-screen menu navigation keys and tracks whether the menu is shown. Option arguments
 * become their constant names before CommandBase fills the "MN%s" template. getStatusCmd asks for
 * the menu state, and match records the ON or OFF reply in on.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Menu extends CommandBase {
    public enum Option {
        CUP,
        CDN,
        CLT,
        CRT,
        ENT,
        RTN("Back"),
        OPT("Option"),
        INF,
        CHL,
        MEN,
        PRV,
        ZST;

        /**
         * getExecutableCmd does not read this, so RTN goes out as "MNRTN" rather than with "Back".
         */
        private String inputStr;

        private Option() { this.inputStr = this.toString(); }

        private Option(String input) { this.inputStr = input; }

        public String getInputStr() { return this.inputStr; }
        /**
         * Sums the ordinal and the hash code of the name.
         */
        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    /**
     * Last menu state from match; false until a reply matches.
     */
    private boolean on;

    public Menu() {
        super("MN", "INPUT SOURCE", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "MN%s";
        return this;
    }

    @Override
    public String getExecutableCmd(Object[] pParams) {
        if (pParams != null && pParams.length > 0) {
            for (int i = 0; i < pParams.length; i++) {
                Object param = pParams[i];
                // CUP, for example, sends "MNCUP\r\n"; the replacement is written into the
                // caller's array.
                if (param instanceof Option) {
                    pParams[i] = param.toString();
                }
            }
        }
        return super.getExecutableCmd(pParams);
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "MNMEN?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        boolean lbSuccess;
        // A space separates MEN from the state, so "MNMEN ON" matches but "MNMENON" does not.
        String lsMatchToken = "MNMEN (ON|OFF)";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        if ((lbSuccess = loMatch.matches())) {
            on = loMatch.group(1).equalsIgnoreCase("ON");
        }
        return lbSuccess;
    }

    public boolean isOn() {
        return on;
    }
}
