/*
 * Queries the receiver's mute state over HTTP GET and copies the XML reply into the device. getCmd
 * fills in the query string, and getHandler supplies a new SAX handler. That handler finds the
 * Mute value inside an item, stores it through setIsMute and calls notifyListener when the item
 * closes.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.util.Debug;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AudioMuting extends CommandBase {

    public AudioMuting() {
        // The message starts empty and only carries the mute query after getCmd runs;
        // expectsResponse is true, so getHandler is overridden.
        super("", "/goform/formiPhoneAppMute.xml", "MUTE", Zone.MAIN, WifiExtraKey.Type.TOGGLE, true);
        method = METHOD_GET;
    }

    @Override
    public CommandBase getCmd() {
        // Overwrites the instance field and returns the same object rather than a copy.
        commandMessage = "?1+Mute";
        return this;
    }

    @Override
    public DefaultHandler getHandler(DenonDevice dev) {
        return new MuteEventHandler(dev);
    }

    private static class MuteEventHandler extends DefaultHandler {

        private final DenonDevice device;
        private boolean hasInfo = false;
        private boolean hasParam = false;
        private boolean hasValue = false;
        private StringBuilder paramValue;

        public MuteEventHandler(DenonDevice device) {
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // With no device no flag is ever set, so characters and endElement never reach the
            // device either.
            if (device == null)
                return;

            if (localName.equalsIgnoreCase("item")) {
                hasInfo = true;
                Debug.d("HAS INFO: " + localName);
            }

            if (hasInfo) {
                if (localName.equalsIgnoreCase("value")) {
                    hasValue = true;
                    Debug.d("HAS VALUE: " + localName);
                }

                if (localName.equalsIgnoreCase("Mute")) {
                    hasParam = true;
                    paramValue = new StringBuilder();
                    Debug.d("HAS PARAM: " + localName);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {

            // SAX may split one text node over several calls, so the pieces are appended to the
            // buffer.
            if (hasInfo && hasParam && hasValue) {
                paramValue.append(new String(ch, start, length));
                Debug.d("PARAM VALUE: " + paramValue.toString());
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // A closing value is skipped; the flags clear when the enclosing Mute closes. For
            // example, Mute wrapping a value of "ON" matches case-insensitively and sets mute
            // true.
            if (hasParam && hasValue && !localName.equalsIgnoreCase("value")) {
                Debug.d("XML el end: " + localName);
                hasValue = false;
                hasParam = false;

                if (localName.equalsIgnoreCase("Mute")) {
                    device.setIsMute(paramValue.toString().equalsIgnoreCase("on"));
                }
            }

            if (hasInfo && localName.equalsIgnoreCase("item")) {
                hasInfo = false;
                device.notifyListener();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            Debug.d("XML doc end");
        }

    }
}
