/*
 * Sends one fixed playback action per instance; the Param given to the constructor sets both the
 * description and the code sent.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class MusicControl extends CommandBase {

    public enum Param {
        PLAY("9A"), PAUSE("9B"), STOP("9C"), SKIP_FWD("9D"), SKIP_RWD("9E"), REPEAT("RPT"), SHUFFLE("RND");

        private String inputStr;

        Param() {
            inputStr = toString();
        }

        Param(String input) {
            inputStr = input;
        }

        public String getInputStr() {
            return inputStr;
        }
    }

    private Param param;

    public MusicControl(Param p) {
        // SKIP_FWD gives the description "SKIP FWD"; a null Param throws here.
        super("?NS", p.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        param = p;
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "?NS";
        return this;
    }

    @Override
    public String getExecutableCmd(Object[] params) {
        // Caller parameters are ignored: PLAY yields "?NS9A=", and the base removes the trailing
        // "=" to leave "?NS9A".
        return super.getExecutableCmd(param.getInputStr());
    }


}
