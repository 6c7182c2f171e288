/*
 * Stand-in network Denon / Marantz receiver of 2014 on (the receiver is not here), with its main
 * zone only: its HTTP control pages on 127.0.0.1, each request recorded. The direct commands of
 * /goform/formiPhoneAppDirect.xml (?MVUP, ?MVDOWN in 0.5 dB steps, ?SI + input), the main zone's
 * power (formiPhoneAppPower.xml?1+PowerOn / 1+PowerStandby), volume in dB
 * (formiPhoneAppVolume.xml?1+-30) and mute (formiPhoneAppMute.xml?1+MuteOn / 1+MuteOff) pages and
 * AppCommand.xml's SetSurroundMode set what the status pages (formMainZone_MainZoneXml.xml and
 * those three) report. Other commands, and other zones' pages, are answered with an empty item.
 */
package devices.denon;

import devices.common.HttpStandIn;

import java.io.IOException;
import java.util.Locale;

public class DenonHttpStandIn extends HttpStandIn {

    private String power = "ON";
    private String mute = "off";
    private String input = "TUNER";
    private String surround = "STEREO";
    private double volume = -40;

    public DenonHttpStandIn() {
        super(0);
    }

    public static DenonHttpStandIn launch() throws IOException {
        DenonHttpStandIn s = new DenonHttpStandIn();
        s.startServer();
        return s;
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (!uri.startsWith("/goform/")) {
            return notFound();
        }
        String query = query(session);
        boolean mainZone = query.startsWith("1+");
        String value = query.substring(query.indexOf('+') + 1);
        if (uri.equals("/goform/formiPhoneAppDirect.xml")) {
            if (query.equals("MVUP")) volume += 0.5;
            else if (query.equals("MVDOWN")) volume -= 0.5;
            else if (query.startsWith("SI")) input = query.substring(2);
        } else if (uri.equals("/goform/AppCommand.xml") && body != null && body.contains("SetSurroundMode")) {
            surround = tag(body, "value");
        } else if (uri.equals("/goform/formMainZone_MainZoneXml.xml") || mainZone) {
            if (uri.equals("/goform/formiPhoneAppPower.xml")) power = value.equals("PowerOn") ? "ON" : "STANDBY";
            else if (uri.equals("/goform/formiPhoneAppVolume.xml")) volume = Double.parseDouble(value);
            else if (uri.equals("/goform/formiPhoneAppMute.xml")) mute = value.equals("MuteOn") ? "on" : "off";
            return ok("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><item><Power><value>" + power
                    + "</value></Power><InputFuncSelect><value>" + input + "</value></InputFuncSelect><selectSurround><value>"
                    + surround + "</value></selectSurround><MasterVolume><value>" + String.format(Locale.ROOT, "%.1f", volume)
                    + "</value></MasterVolume><Mute><value>" + mute + "</value></Mute></item>");
        }
        return ok("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><item></item>");
    }
}
