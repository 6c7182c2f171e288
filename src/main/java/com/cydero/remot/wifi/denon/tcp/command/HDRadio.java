/*
 * Queries HD radio metadata and collects reply fields into a map keyed by Property. match splits a
 * reply into a field name and its text, and stores the text when the name equals a Property name
 * with underscores turned into spaces. getProperties exposes the map that successive replies fill.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HDRadio extends CommandBase {
    public enum Property {
        ST_NAME,
        STL_NAME,
        SIG_LEV,
        MLT_CURRCH,
        MLT_CAST_CH,
        PTY,
        ARTIST,
        TITLE,
        ALBUM,
        GENRE,
        MODE
    }
    /**
     * Sized for one entry per Property; each key keeps the latest value seen.
     */
    private Map<Property, String> properties = new HashMap<>(Property.values().length);

    public HDRadio() {
        super("HD", "HD RADIO", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
    }


    @Override
    public CommandBase getCmd() {
        commandMessage = "HD%s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        commandMessage = "HD?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        boolean lbSuccess;
        // The trailing \\w+ alternative lets unknown field names match as well; group 2 is the
        // rest of the line, up to any carriage return.
        String lsMatchToken = "HD(ST NAME|STL NAME|SIG LEV|MLT CURRCH|MLT CAST CH|PTY|ARTIST|TITLE|ALBUM|GENRE|MODE|\\w+) ([^\\r]+)";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        if ((lbSuccess = loMatch.matches())) {
            // "HDARTIST Some Band" stores "Some Band" under ARTIST; a field name with no Property
            // still returns true but stores nothing.
            for (Property p : Property.values()) {
                String key = p.name().replace("_", " ");
                if (loMatch.group(1).equals(key)) {
                    properties.put(p, loMatch.group(2));
                }
            }
        }
        return lbSuccess;
    }

    /**
     * Returns the field itself, so callers see later updates.
     */
    public Map<Property, String> getProperties() {
        return properties;
    }
}
