/*
 * Sends one fixed playback action for network audio. The Param given to the constructor sets both
 * the description and the code that getExecutableCmd inserts into "NS%s", whatever arguments it
 * receives. match only checks a reply's form and stores nothing.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicControl extends CommandBase {
    public enum Param {
        PLAY("9A"),
        PAUSE("9B"),
        STOP("9C"),
        SKIP_FWD("9D"),
        SKIP_RWD("9E"),
        REPEAT("RPT"),
        SHUFFLE("RND");

        private String inputStr;

        private Param() { this.inputStr = this.toString(); }

        private Param(String input) { this.inputStr = input; }

        public String getInputStr() { return this.inputStr; }
    }

    private Param param;

    public MusicControl(Param p) {
        // The description is the constant name with spaces, so SKIP_FWD becomes "SKIP FWD".
        super("NS", p.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        param = p;
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "NS%s";
        return this;
    }

    @Override
    public String getExecutableCmd(Object[] pParams) {
        // PLAY, for example, sends "NS9A\r\n" whatever pParams holds.
        return super.getExecutableCmd(param.getInputStr());
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "NS%s?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        // Accepts "NS" followed by any letters, digits or whitespace, or by nothing at all.
        String lsMatchToken = "NS([a-zA-Z0-9\\s]*)";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        return loMatch.matches();
    }
}
