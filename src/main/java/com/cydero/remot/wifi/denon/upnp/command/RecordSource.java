/*
 * Same as InputSource but sends "?SR", under the same "INPUT SOURCE" description.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class RecordSource extends InputSource {

    public RecordSource() {
        super("?SR", "/goform/formiPhoneAppDirect.xml", "INPUT SOURCE", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        method = METHOD_GET;
    }

    @Override
    public CommandBase getCmd() {
        // Restores "?SR", which the inherited getCmd would replace with "?SI".
        commandMessage = "?SR";
        return this;
    }
}
