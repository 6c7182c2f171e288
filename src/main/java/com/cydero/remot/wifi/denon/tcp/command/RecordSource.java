/*
 * Sends SR followed by a source code and queries with SR?, while passing SI to the parent
 * constructor.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordSource extends InputSource {

    public RecordSource() {
        super("SI", "RECORD SOURCE", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "SR%s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "SR?";
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        // Only uppercase letters and digits may follow SR, and at least one is required.
        final String lsMatchToken = "SR([A-Z0-9]+)";

        Pattern pattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = pattern.matcher(statusMessage);

        return loMatch.matches();
    }
}
