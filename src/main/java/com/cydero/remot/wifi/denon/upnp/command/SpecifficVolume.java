/*
 * Reads one zone's master volume and mute from formiPhoneAppVolume.xml and copies them into the
 * device. getCmd builds a zone-numbered query prefix. getHandler returns a new SAX handler that
 * collects the value text under VolumeDisplay, MasterVolume or Mute inside an item, applies it
 * when that element closes, and calls notifyListener when the item closes.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.util.Debug;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SpecifficVolume extends Volume {

    public SpecifficVolume() {
        // Hands the full six-argument form to Volume, marking this as a slider command that
        // expects a reply.
        super("", "/goform/formiPhoneAppVolume.xml", "MASTER VOLUME", Zone.MAIN,
                WifiExtraKey.Type.SLIDER, true);
    }

    public SpecifficVolume(Zone zone) {
        super("", "/goform/formiPhoneAppVolume.xml", "MASTER VOLUME", zone,
                WifiExtraKey.Type.SLIDER, true);
    }

    @Override
    public CommandBase getCmd() {
        // Locale.US keeps the digits ASCII whatever the default locale; an ordinal of 2 gives
        // "?2+".
        commandMessage = String.format(Locale.US, "?%d+", currentZone.ordinal());
        return this;
    }

    @Override
    public DefaultHandler getHandler(DenonDevice dev) {
        return new VolumeEventHandler(dev);
    }

    private static class VolumeEventHandler extends DefaultHandler {

        private final DenonDevice device;
        private boolean hasInfo = false;
        private boolean hasParam = false;
        private boolean hasValue = false;
        private StringBuilder paramValue;

        public VolumeEventHandler(DenonDevice device) {
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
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

                // Each of the three names starts a new buffer, so one parameter's text is not
                // carried into the next.
                if (localName.equalsIgnoreCase("VolumeDisplay")
                        || localName.equalsIgnoreCase("MasterVolume") || localName.equalsIgnoreCase("Mute")) {
                    hasParam = true;
                    paramValue = new StringBuilder();
                    Debug.d("HAS PARAM: " + localName);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {

            if (hasInfo && hasParam && hasValue) {
                paramValue.append(new String(ch, start, length));
                Debug.d("PARAM VALUE: " + paramValue.toString());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The flags clear when the named parameter closes, not when value closes.
            if (hasParam && hasValue && !localName.equalsIgnoreCase("value")) {
                Debug.d("XML el end: " + localName);
                hasValue = false;
                hasParam = false;

                if (localName.equalsIgnoreCase("VolumeDisplay")) {
                }
                if (localName.equalsIgnoreCase("MasterVolume")) {
                    Debug.d("MasterVolume: " + paramValue.toString());
                    // Parsed as a float and then cast, which truncates toward zero: "-40.5" gives
                    // -40. Non-numeric text throws NumberFormatException, which is not caught
                    // here.
                    device.setVolumeLevel((int) Float.parseFloat(paramValue.toString()));
                }
                if (localName.equalsIgnoreCase("Mute")) {
                    // Mute counts as on only for "on", in any letter case.
                    device.setIsMute(paramValue.toString().equalsIgnoreCase("on"));
                }
            }

            if (hasInfo && localName.equalsIgnoreCase("item")) {
                hasInfo = false;
                // Runs once per closed item, after whichever of volume and mute appeared in it
                // were applied.
                device.notifyListener();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            Debug.d("XML doc end");
        }

    }
}
