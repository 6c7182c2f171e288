/*
 * Master-volume query for the main zone. The no-argument constructor sends ?MV as a GET to
 * /goform/formiPhoneAppDirect.xml with executeInSequence set, while the other constructor passes
 * every setting straight to CommandBase.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class Volume extends CommandBase {
    public Volume() {
        super("", "/goform/formiPhoneAppDirect.xml", "MASTER VOLUME", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
        method = "GET";
    }

    public Volume(String author, String path, String title, Zone zone, WifiExtraKey.Type wifiExtraKeyType, boolean executeInSequence) {
        super(author, path, title, zone, wifiExtraKeyType, executeInSequence);
    }

    @Override
    public CommandBase getCmd() {
        this.commandMessage = "?MV";
        return this;
    }
}
