/*
 * Asks the receiver for volume level, mute status, source names and source status in one POST to
 * AppCommand.xml, sent as an XML tx document. getCmd builds that body. getHandler returns a SAX
 * handler that tracks only whether the most recently opened element is app.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.util.Debug;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Status extends CommandBase {

    private boolean on;

    public Status() {
        super("", "/goform/AppCommand.xml", "Status", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
        // Set after super because the constructors leave it at GET, and the XML body built in
        // getCmd goes out with POST.
        method = METHOD_POST;
    }

    @Override
    public CommandBase getCmd() {
        // All four cmd elements share id "1"; the body is rebuilt on each call but its text does
        // not change.
        commandMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n" +
                "<tx>" + "\n" +
                " <cmd id=\"1\">GetVolumeLevel</cmd>" + "\n" +
                " <cmd id=\"1\">GetMuteStatus</cmd>" + "\n" +
                " <cmd id=\"1\">GetRenameSource</cmd>" + "\n" +
                " <cmd id=\"1\">GetSourceStatus</cmd>" + "\n" +
                "</tx>";
        return this;
    }

    @Override
    public DefaultHandler getHandler(DenonDevice dev) {
        return new StatusEventHandler(dev);
    }

    public boolean isOn() {
        return on;
    }

    private static class StatusEventHandler extends DefaultHandler {

        private final DenonDevice device;
        private boolean hasApp = false;

        public StatusEventHandler(DenonDevice device) {
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // With no device the flag is never touched and nothing is logged.
            if (device == null)
                return;

            // Any element other than app clears the flag, so it holds only while app is the latest
            // opened element; every other element name is logged.
            if ("app".equalsIgnoreCase(localName)) {
                hasApp = true;
            } else {
                Debug.d("Unhandled event " + localName);
                hasApp = false;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {

            if (hasApp) {
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            if ("app".equalsIgnoreCase(localName)) {
            }
        }

        @Override
        public void endDocument() throws SAXException { }
    }

}
