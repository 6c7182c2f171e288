/*
 * Requests the main-zone status XML with a GET and parses it with a SAX handler that copies
 * selected values into a DenonDevice. The handler tracks three flags: inside an item, inside a
 * recognised parameter element, and inside its value child. Text is buffered only while all three
 * hold. When the parameter element closes, its buffered text is applied to the device, and when
 * the item closes, the device's listener is notified once.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ZoneStatus extends CommandBase {
    public ZoneStatus() {
        super("", "/goform/formMainZone_MainZoneXml.xml", "Status", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
        method = "GET";
    }

    @Override
    public DefaultHandler getHandler(final DenonDevice device) {
        return new StatusEventHandler(device);
    }

    /**
     * getHandler creates a new instance on each call, so the flags and the buffer start cleared
     * for each parse they serve.
     */
    private static class StatusEventHandler extends DefaultHandler{

        private final DenonDevice device;

        private boolean hasInfo = false;
        private boolean hasParam = false;
        private boolean hasValue = false;

        private StringBuilder paramValue;

        public StatusEventHandler(DenonDevice device){
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // With a null device no flag is ever set, so the whole document is ignored and
            // endElement never reaches the device.
            if(device != null){
                // An item element opens the section in which parameter elements are looked for;
                // hasInfo stays set until that item closes.
                if(localName.equalsIgnoreCase("item"))
                    hasInfo = true;

                if(hasInfo) {
                    if(localName.equalsIgnoreCase("value"))
                        hasValue = true;
                    if (localName.equalsIgnoreCase("FriendlyName") ||
                        localName.equalsIgnoreCase("Power") ||
                        localName.equalsIgnoreCase("ZonePower") ||
                        localName.equalsIgnoreCase("RenameZone") ||
                        localName.equalsIgnoreCase("TopMenuLink") ||
                        localName.equalsIgnoreCase("VideoSelectDisp") ||
                        localName.equalsIgnoreCase("VideoSelect") ||
                        localName.equalsIgnoreCase("VideoSelectOnOff") ||
                        localName.equalsIgnoreCase("ECOModeDisp") ||
                        localName.equalsIgnoreCase("ECOMode") ||
                        localName.equalsIgnoreCase("AddSourceDisplay") ||
                        localName.equalsIgnoreCase("InputFuncSelect") ||
                        localName.equalsIgnoreCase("NetFuncSelect") ||
                        localName.equalsIgnoreCase("selectSurround") ||
                        localName.equalsIgnoreCase("VolumeDisplay") ||
                        localName.equalsIgnoreCase("MasterVolume") ||
                        localName.equalsIgnoreCase("Mute") ||
                        localName.equalsIgnoreCase("SubwooferDisplay") ||
                        localName.equalsIgnoreCase("Zone2VolDisp") ){
                        hasParam = true;
                        // A fresh buffer for each parameter keeps text from the previous parameter
                        // out of this one.
                        paramValue = new StringBuilder();

                    }
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may deliver one value's text in several chunks, so the text is appended rather
            // than assigned.
            if(hasInfo && hasParam && hasValue){
                paramValue.append(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Excluding value means the closing value tag leaves the flags set, so the buffer is
            // applied at the parent's closing tag. For example, Power, value ON, /value, /Power
            // sets the device on. hasValue is cleared only here, when a recognised parameter
            // closes.
            if (hasParam && hasValue && !localName.equalsIgnoreCase("value")) {
                hasValue = false;
                hasParam = false;
                if (localName.equalsIgnoreCase("FriendlyName")) {
                    device.setName(paramValue.toString());
                }
                if (localName.equalsIgnoreCase("Power")) {
                    // Any text other than ON, compared ignoring case, counts as off; Mute below
                    // follows the same rule.
                    device.setOn(paramValue.toString().equalsIgnoreCase("ON"));
                }
                if (localName.equalsIgnoreCase("ZonePower")) {
                    device.setHasZones(paramValue.toString().equalsIgnoreCase("ON"));
                }
                if (localName.equalsIgnoreCase("RenameZone")) {
                    device.setZone2Name(paramValue.toString());
                }
                if (localName.equalsIgnoreCase("TopMenuLink")) {

                }

                if (localName.equalsIgnoreCase("VideoSelectDisp")) {

                }

                if (localName.equalsIgnoreCase("VideoSelect")) {

                }

                if (localName.equalsIgnoreCase("VideoSelectOnOff")) {

                }

                if (localName.equalsIgnoreCase("ECOModeDisp")) {

                }

                if (localName.equalsIgnoreCase("ECOMode")) {

                }

                if (localName.equalsIgnoreCase("AddSourceDisplay")) {

                }

                if (localName.equalsIgnoreCase("InputFuncSelect")) {
                    device.setInputSource(paramValue.toString());
                }

                if (localName.equalsIgnoreCase("NetFuncSelect")) {
                    device.setNetSource(paramValue.toString());
                }

                if (localName.equalsIgnoreCase("selectSurround")) {
                    device.setSurroundMode(paramValue.toString());
                }

                if (localName.equalsIgnoreCase("VolumeDisplay")) {

                }

                if (localName.equalsIgnoreCase("MasterVolume")) {
                    int level;
                    try {
                        // The text is parsed as a float and cast to int, which truncates toward
                        // zero, so -40.5 becomes -40.
                        level = (int) Float.parseFloat(paramValue.toString());
                    } catch (NumberFormatException e) {
                        // Non-numeric text keeps the current level, so setVolumeLevel is called
                        // with an unchanged value.
                        level = device.getVolumeLevel();
                    }
                    device.setVolumeLevel(level);
                }

                if (localName.equalsIgnoreCase("Mute")) {
                    device.setIsMute(paramValue.toString().equalsIgnoreCase("on"));
                }

                if (localName.equalsIgnoreCase("SubwooferDisplay")) {

                }

                if (localName.equalsIgnoreCase("Zone2VolDisp")) {

                }

            }

            // This runs whether or not a parameter was applied, so one notification follows each
            // item that closes.
            if (hasInfo && localName.equalsIgnoreCase("item")) {
                hasInfo = false;
                device.notifyListener();
            }
        }
    }

    @Override
    public CommandBase getCmd() {
        this.commandMessage = "?";
        return this;
    }

}
