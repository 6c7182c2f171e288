package com.cydero.remot.wifi.plex.discovery.gdm;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A GDM answer: an HTTP-like status line then "Name: value" lines (Resource-Identifier, Name,
 * Port, Content-Type...), and the address it came from.
 */
public class GDMResponseMessage {

    private final InetAddress mAddress;
    private final String mStatusLine;
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    public GDMResponseMessage(String message, InetAddress address) {
        mAddress = address;
        String[] lines = message.split("\r?\n");
        mStatusLine = lines.length > 0 ? lines[0].trim() : "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                mHeaders.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    /** True for a "200 OK" answer. */
    public boolean isOk() {
        return mStatusLine.contains(" 200 ");
    }

    /** A header's value by case-insensitive name, or null. */
    public String getHeader(String name) {
        return mHeaders.get(name.toLowerCase(Locale.US));
    }
}
