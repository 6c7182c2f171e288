/*
 * Queries one zone's power state over HTTP GET and copies the XML reply into the device. getCmd
 * builds the query from the zone's ordinal. getHandler returns a new SAX handler that finds the
 * Power value inside an item, stores it through setOn and calls notifyListener when the item
 * closes. Text is kept only after item, Power and value have opened in that nesting.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.util.Debug;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Power extends CommandBase {

    public enum State {
        STANDBY, ON;
        public int _hashCode(){
            return this.ordinal() + (name()==null?0:name().hashCode());
        }
    }

    public Power() {
        super("", "/goform/formiPhoneAppPower.xml", "POWER", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
        method = METHOD_GET;
    }

    /**
     * Same request as the no-argument form, but this zone decides the number placed in the query.
     */
    public Power(Zone zone) {
        super("", "/goform/formiPhoneAppPower.xml", "POWER", zone, WifiExtraKey.Type.BUTTON, true);
        method = METHOD_GET;
    }

    @Override
    public CommandBase getCmd() {
        // The number is the ordinal of currentZone, so reordering the Zone constants changes what
        // is sent.
        commandMessage = "?" + currentZone.ordinal() + "+Power";
        return this;
    }

    @Override
    public DefaultHandler getHandler(DenonDevice dev) {
        // A new handler per call, since its flags and buffer belong to a single parse.
        return new PowerEventHandler(dev);
    }

    private static class PowerEventHandler extends DefaultHandler {

        private final DenonDevice device;
        private boolean hasInfo = false;
        private boolean hasParam = false;
        private boolean hasValue = false;
        private StringBuilder paramValue;

        public PowerEventHandler(DenonDevice device) {
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Without a device no flag is set, which keeps the later callbacks from touching it.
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

                if (localName.equalsIgnoreCase("Power")) {
                    hasParam = true;
                    paramValue = new StringBuilder();
                    Debug.d("HAS PARAM: " + localName);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {

            if (hasInfo && hasParam && hasValue) {
                // Text can arrive in several chunks, so it accumulates until Power closes.
                paramValue.append(new String(ch, start, length));
                Debug.d("PARAM VALUE: " + paramValue.toString());
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (hasParam && hasValue && !localName.equalsIgnoreCase("value")) {
                Debug.d("XML el end: " + localName);
                hasValue = false;
                hasParam = false;

                if (localName.equalsIgnoreCase("Power")) {
                    // Only "ON", in any letter case, means on; "STANDBY" or any other text sets it
                    // off.
                    device.setOn(paramValue.toString().equalsIgnoreCase("ON"));
                }
            }

            if (hasInfo && localName.equalsIgnoreCase("item")) {
                hasInfo = false;
                // Listeners are told once per item, after the values read inside it are stored.
                device.notifyListener();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            Debug.d("XML doc end");
        }

    }
}
