/*
 * Base for receiver commands. Each instance holds a message, an endpoint path, an HTTP method, a
 * zone, a control type and a response flag. Subclasses set the message in getCmd, which returns
 * the instance itself, and getExecutableCmd joins that message with the parameters. Commands that
 * parse a reply override getHandler to supply a SAX handler.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;

import org.xml.sax.helpers.DefaultHandler;

public abstract class CommandBase {

    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";
    private String description;
    protected WifiExtraKey.Type type = WifiExtraKey.Type.BUTTON;
    protected boolean expectsResponse;
    /**
     * Stays GET unless a subclass constructor reassigns it after super, as Status does with POST.
     */
    protected String method = METHOD_GET;
    protected String commandURL;
    protected Zone currentZone;

    protected String commandMessage;

    public CommandBase() {
        this("", "");
    }

    public CommandBase(String commandMessage, String description) {
        this(commandMessage, description, Zone.MAIN);
    }

    public CommandBase(String commandMessage, String description, Zone zone) {
        this(commandMessage, description, zone, WifiExtraKey.Type.BUTTON);
    }

    public CommandBase(String commandMessage, String description, Zone zone, WifiExtraKey.Type type) {
        this(commandMessage, description, zone, type, false);
    }

    public CommandBase(String commandMessage, String description, Zone zone, WifiExtraKey.Type type, boolean expectsResponse) {
        // Every shorter constructor funnels here, so commands without their own path use
        // formiPhoneAppDirect.xml.
        this(commandMessage, "/goform/formiPhoneAppDirect.xml", description, zone, type, expectsResponse);
    }

    public CommandBase(String commandMessage, String commandURL, String description, Zone zone, WifiExtraKey.Type type, boolean expectsResponse) {
        this.commandMessage = commandMessage;
        this.description = description;
        this.currentZone = zone;
        this.type = type;
        this.expectsResponse = expectsResponse;
        this.commandURL = commandURL;
    }

    public abstract CommandBase getCmd();


    /**
     * Parameters alternate name and value: message "X" with ("a","1","b","2") gives "Xa=1&b=2".
     * With no parameters the result is empty and the message is left out.
     */
    public String getExecutableCmd(Object... params) {
        StringBuilder paramsQuery = new StringBuilder();
        if (params != null && params.length > 0) {
            paramsQuery.append(commandMessage);
            for (int i = 0, len = params.length; i < len; i++) {
                Object param = params[i];
                paramsQuery.append(param);
                if (i % 2 == 0) {
                    paramsQuery.append("=");
                } else {
                    paramsQuery.append("&");
                }
            }
            // Drops the separator left after the last parameter: "=" for an odd count, "&" for an
            // even one.
            paramsQuery.deleteCharAt(paramsQuery.length() - 1);
        }
        return paramsQuery.toString();
    }

    public String getDescription() {
        return description;
    }

    public String getMethod() {
        return method;
    }

    public String getCommandURL() {
        return commandURL;
    }

    /**
     * Returns null here; AudioMuting, Power, SpecifficVolume and Status override it.
     */
    public DefaultHandler getHandler(DenonDevice dev){
        return null;
    }
}
