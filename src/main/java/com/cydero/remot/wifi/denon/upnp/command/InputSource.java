/*
 * Queries the input source and names each input by the string sent to the receiver; Z2 constants
 * keep that prefix in the sent string. RecordSource uses the public constructors to choose its own
 * message and path.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class InputSource extends CommandBase {

    public enum Input {

        PHONO, CD, TUNER, DVD, BD, TV, SAT_CBL, MPLAY, GAME, HDRADIO, NET,
        PANDORA, SIRIUSXM, SPOTIFY, LASTFM, FLICKR, IRADIO, SERVER, FAVORITES, AUX1,
        AUX2, AUX3, AUX4, AUX5, AUX6, AUX7, BT, USB_IPOD("USB/IPOD"), USB,
        IPD, IRP, FVP("FVP"),
        Z2PHONO, Z2CD, Z2TUNER, Z2DVD, Z2BD, Z2TV, Z2SAT_CBL, Z2MPLAY, Z2GAME, Z2HDRADIO, Z2NET,
        Z2PANDORA, Z2SIRIUSXM, Z2SPOTIFY, Z2LASTFM, Z2FLICKR, Z2IRADIO, Z2SERVER, Z2FAVORITES,
        Z2AUX1, Z2AUX2, Z2AUX3, Z2AUX4, Z2AUX5, Z2AUX6, Z2AUX7, Z2BT, Z2USB_IPOD("Z2USB/IPOD"), Z2USB, Z2IPD, Z2IRP, Z2FVP("Z2FVP");

        private String cmdStr;

        Input() {
            // Underscores become slashes: SAT_CBL gives "SAT/CBL", Z2SAT_CBL gives "Z2SAT/CBL".
            cmdStr = toString().replace("_", "/");
        }

        Input(String cmd) {
            cmdStr = cmd;
        }

        public String getCmdStr() {
            return cmdStr;
        }

        public int _hashCode(){
            // Adds the ordinal to the name's String hash, so unlike Enum.hashCode the value is the
            // same in every run.
            return this.ordinal() + (name()==null?0:name().hashCode());
        }
    }

    public InputSource(String cmd, String desc, Zone zone, WifiExtraKey.Type type, boolean expectsResponse) {
        super(cmd, desc, zone, type, expectsResponse);
    }

    public InputSource(String cmd, String url, String desc, Zone zone, WifiExtraKey.Type type, boolean expectsResponse) {
        super(cmd, url, desc, zone, type, expectsResponse);
    }

    public InputSource() {
        // Sends "?SI" by GET to the direct form path, with no reply parsed.
        super("?SI", "/goform/formiPhoneAppDirect.xml", "INPUT SOURCE", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        method = METHOD_GET;
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "?SI";
        return this;
    }
}
