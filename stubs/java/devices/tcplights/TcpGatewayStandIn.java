/*
 * Stand-in for a TCP Connected lighting gateway (the gateway is not here): its HTTPS API
 * (/gwr/gop.php with cmd and an XML data parameter) on a loopback port with a self-signed
 * certificate. GWRLogin hands out a token (as when the gateway's button is pressed), RoomGetCarousel
 * lists one room with its bulbs, DeviceSendCommand switches or dims a bulb.
 */
package devices.tcplights;

import devices.tls.SelfSignedTls;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpGatewayStandIn extends NanoHTTPD {
    public static final String TOKEN = "standintoken";

    private final Map<String, int[]> bulbs = new LinkedHashMap<>();

    public TcpGatewayStandIn() throws IOException {
        super("127.0.0.1", 0);
        bulbs.put("216438039298518643", new int[]{0, 100});
        try {
            makeSecure(SelfSignedTls.serverContext("tcp-gateway").getServerSocketFactory(), null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    /** {state, level} of a bulb. */
    public synchronized int[] bulb(String did) {
        return bulbs.get(did).clone();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml", body);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String cmd = session.getParms().get("cmd");
        String data = session.getParms().get("data");
        data = data == null ? "" : data;
        if ("GWRLogin".equals(cmd)) {
            return xml("<gip><version>1</version><rc>200</rc><token>" + TOKEN + "</token></gip>");
        }
        if (!TOKEN.equals(tag(data, "token"))) {
            return xml("<gip><version>1</version><rc>401</rc></gip>");
        }
        // Any GWRBatch gets the room carousel back whatever commands its data batches, whereas the
        // gateway carries out the batched commands. There is only one room, and every bulb in it
        // is named Lamp.
        if ("GWRBatch".equals(cmd)) {
            StringBuilder devices = new StringBuilder();
            for (Map.Entry<String, int[]> e : bulbs.entrySet()) {
                devices.append("<device><did>").append(e.getKey()).append("</did><known>1</known><state>")
                        .append(e.getValue()[0]).append("</state><level>").append(e.getValue()[1])
                        .append("</level><name>Lamp</name></device>");
            }
            return xml("<gwrcmds><gwrcmd><gcmd>RoomGetCarousel</gcmd><gdata><gip><version>1</version><rc>200</rc>"
                    + "<room><rid>0</rid><name>Living room</name>" + devices + "</room></gip></gdata></gwrcmd></gwrcmds>");
        }
        if ("DeviceSendCommand".equals(cmd)) {
            int[] bulb = bulbs.get(tag(data, "did"));
            if (bulb == null) {
                return xml("<gip><version>1</version><rc>404</rc></gip>");
            }
            int value = Integer.parseInt(tag(data, "value"));
            if ("level".equals(tag(data, "type"))) {
                bulb[1] = value;
            } else {
                bulb[0] = value;
            }
            return xml("<gip><version>1</version><rc>200</rc></gip>");
        }
        return xml("<gip><version>1</version><rc>500</rc></gip>");
    }
}
