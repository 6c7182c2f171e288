/*
 * Selects an input source for a zone and recognises input replies. Each Input constant is turned
 * into a command string, which getExecutableCmd substitutes for Input arguments before CommandBase
 * fills the template built by getCmd. match only checks a reply's form. A public five-argument
 * constructor lets callers supply their own code, description and flags.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputSource extends CommandBase {
    public enum Input {
        PHONO,
        CD,
        TUNER,
        DVD,
        BD,
        TV,
        SAT_CBL,
        MPLAY,
        GAME,
        HDRADIO,
        NET,
        PANDORA,
        SIRIUSXM,
        SPOTIFY,
        LASTFM,
        FLICKR,
        IRADIO,
        SERVER,
        FAVORITES,
        AUX1,
        AUX2,
        AUX3,
        AUX4,
        AUX5,
        AUX6,
        AUX7,
        BT,
        USB_IPOD,
        USB,
        IPD,
        IRP,
        FVP;

        private String cmdStr;

        private Input() {
            // Underscores become slashes, so SAT_CBL sends "SAT/CBL" and USB_IPOD sends
            // "USB/IPOD".
            this.cmdStr = this.toString().replace("_", "/");
        }

        private Input(String cmd) {
            this.cmdStr = cmd;
        }

        public String getCmdStr() {
            return this.cmdStr;
        }

        /**
         * Sums the ordinal and the hash code of the name.
         */
        public int _hashCode() {
            return ordinal() + ((name() == null) ? 0 : name().hashCode());
        }
    }


    /**
     * The base constructor still calls this class's getCmd, which replaces pCmd with "SI%s" or a
     * zone template.
     */
    public InputSource(String pCmd, String pDesc, Zone pZone, WifiExtraKey.Type pType, boolean expectsResponse) {
        super(pCmd, pDesc, pZone, pType, expectsResponse);
    }

    public InputSource(Zone pZone) {
        super("SI", "INPUT SOURCE", pZone, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "SI";
        // Non-main zones use only "Z" plus the ordinal, so a zone with ordinal 2 and TUNER sends
        // "Z2TUNER\r\n".
        if (currentZone != Zone.MAIN) commandMessage = "Z" + currentZone.ordinal();
        commandMessage += "%s";
        return this;
    }

    @Override
    public String getExecutableCmd(Object... pParams) {
        if (pParams != null && pParams.length > 0) {
            // Input arguments are replaced inside the caller's array before formatting.
            for (int i = 0; i < pParams.length; i++) {
                Object param = pParams[i];
                if (param instanceof Input) {
                    pParams[i] = ((Input)param).getCmdStr();
                }
            }
        }
        return super.getExecutableCmd(pParams);
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "SI?";
        // A zone with ordinal 2 queries with "Z2?".
        if (currentZone != Zone.MAIN) commandMessage = "Z" + currentZone.ordinal() + "?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        // Only replies that begin with "SI" match, such as "SISAT/CBL"; a reply without that
        // prefix returns false.
        String lsMatchToken = "SI([A-Z0-9/]+)";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        return loMatch.matches();
    }

}
