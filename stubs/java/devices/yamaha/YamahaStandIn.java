/*
 * Stand-in Yamaha network receiver (the receiver is not here): on 127.0.0.1, "/" is its UPnP
 * description with the Yamaha X_URLBase and X_controlURL, and /YamahaRemoteControl/ctrl takes the
 * YAMAHA_AV PUT commands, recording each body and keeping each value it sets by its element path
 * (settings(); a volume "Up" or "Down" steps the level kept by 0.5 dB, a mute "On/Off" toggles
 * it), and answering RC="0" with the command's elements, without their values.
 */
package devices.yamaha;

import devices.common.HttpStandIn;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YamahaStandIn extends HttpStandIn {

    private final String udn;
    private final Map<String, String> settings = new HashMap<>();

    public YamahaStandIn(String udn) {
        super(0);
        this.udn = udn;
        settings.put("Main_Zone/Power_Control/Power", "On");
        settings.put("Main_Zone/Volume/Lvl/Val", "-400");
        settings.put("Main_Zone/Volume/Mute", "Off");
    }

    /** The values the commands set, by element path under YAMAHA_AV ("Main_Zone/Volume/Lvl/Val"). */
    public synchronized Map<String, String> settings() {
        return new HashMap<>(settings);
    }

    public static YamahaStandIn launch(String udn) throws IOException {
        YamahaStandIn s = new YamahaStandIn(udn);
        s.startServer();
        return s;
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/")) {
            return ok("text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" "
                    + "xmlns:yamaha=\"urn:schemas-yamaha-com:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>Yamaha stand-in</friendlyName><manufacturer>Yamaha Corporation</manufacturer>"
                    + "<modelName>stand-in</modelName><UDN>" + udn + "</UDN>"
                    + "<yamaha:X_device><yamaha:X_URLBase>http://127.0.0.1:" + getListeningPort() + "/</yamaha:X_URLBase>"
                    + "<yamaha:X_serviceList><yamaha:X_service><yamaha:X_controlURL>/YamahaRemoteControl/ctrl</yamaha:X_controlURL>"
                    + "</yamaha:X_service></yamaha:X_serviceList></yamaha:X_device></device></root>");
        }
        if (uri.equals("/YamahaRemoteControl/ctrl") && body != null && body.startsWith("<YAMAHA_AV cmd=\"PUT\">")) {
            Deque<String> path = new ArrayDeque<>();
            Matcher m = Pattern.compile("<(/?)(\\w+)[^>]*>([^<]*)").matcher(body);
            while (m.find()) {
                if (!m.group(1).isEmpty()) {
                    path.removeLast();
                    continue;
                }
                path.addLast(m.group(2));
                if (m.group(3).isEmpty() || !body.startsWith("</" + m.group(2) + ">", m.end())) {
                    continue;
                }
                String key = String.join("/", path).substring("YAMAHA_AV/".length());
                String value = m.group(3);
                if (value.equals("Up") || value.equals("Down")) {
                    value = "" + (Integer.parseInt(settings.getOrDefault(key, "0")) + (value.equals("Up") ? 5 : -5));
                } else if (value.equals("On/Off")) {
                    value = "On".equals(settings.get(key)) ? "Off" : "On";
                }
                settings.put(key, value);
            }
            return ok("text/xml", body.replaceAll(">[^<]+<", "><").replace("cmd=\"PUT\"", "rsp=\"PUT\" RC=\"0\""));
        }
        return notFound();
    }
}
