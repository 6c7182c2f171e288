/*
 * Stand-in Sonos zone player (the player is not here), alone in its group, all on 127.0.0.1 and
 * free ports: it answers SSDP searches with its root-device answer (the UPnP control point adds
 * root devices), serves its ZonePlayer description and the service descriptions, takes SOAP
 * actions (AVTransport, RenderingControl, DeviceProperties, ContentDirectory browsing of its
 * queue Q:0) and event subscriptions, after which it sends the service's state in a NOTIFY to
 * the subscriber's callback port on 127.0.0.1 (the group topology; the transport state with the
 * current track; the volume and mute), and again after each action that sets it. The current
 * track is the queue's entry that SetAVTransportURI named or Next and Previous reached; the volume
 * and mute are those last set. Each action and subscription is kept in getReceived().
 */
package devices.sonos;

import devices.common.Accept;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonosStandIn implements AutoCloseable {

    private static final String UPNP = "urn:schemas-upnp-org:service:";
    /** service -> actions, each "Name in,in > out,out". */
    private static final Map<String, String[]> SERVICES = new LinkedHashMap<String, String[]>();

    static {
        SERVICES.put("ZoneGroupTopology", new String[] {"GetZoneGroupState > ZoneGroupState"});
        SERVICES.put("DeviceProperties", new String[] {"GetZoneAttributes > CurrentZoneName,CurrentIcon",
                "GetZoneInfo > SerialNumber,SoftwareVersion,IPAddress,MACAddress"});
        SERVICES.put("AVTransport", new String[] {
                "GetTransportInfo InstanceID > CurrentTransportState,CurrentTransportStatus,CurrentSpeed",
                "GetPositionInfo InstanceID > Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime",
                "SetAVTransportURI InstanceID,CurrentURI,CurrentURIMetaData", "Play InstanceID,Speed", "Pause InstanceID",
                "Stop InstanceID", "Next InstanceID", "Previous InstanceID", "Seek InstanceID,Unit,Target",
                "SetPlayMode InstanceID,NewPlayMode"});
        // A real player's RenderingControl has more actions, such as GetMute and
        // SetRelativeVolume; only these three are described and answered here.
        SERVICES.put("RenderingControl", new String[] {"GetVolume InstanceID,Channel > CurrentVolume",
                "SetVolume InstanceID,Channel,DesiredVolume", "SetMute InstanceID,Channel,DesiredMute"});
        SERVICES.put("ContentDirectory", new String[] {
                "Browse ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria > Result,NumberReturned,TotalMatches,UpdateID",
                "GetLastIndexChange > LastIndexChange"});
    }

    private final String id;
    private final String zoneName;
    private final List<String[]> queue = new ArrayList<String[]>();
    private final List<String> received = new ArrayList<String>();
    private final DatagramSocket ssdp;
    private final ServerSocket http;
    private String transportState = "PLAYING";
    private int current;
    private int volume = 20;
    private String mute = "0";
    private int subscriptions;
    /** sid -> {service, callback URL} of each event subscription. */
    private final Map<String, String[]> subscribers = new LinkedHashMap<String, String[]>();

    /** id is the player's RINCON id (its UDN without "uuid:"); queue holds {title, artist, album}. */
    public SonosStandIn(String id, String zoneName, List<String[]> queue) throws IOException {
        this.id = id;
        this.zoneName = zoneName;
        this.queue.addAll(queue);
        // The search socket is a free loopback port that takes unicast packets only; a real player
        // listens on the SSDP multicast group at port 1900 and serves HTTP on port 1400.
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        http = Accept.listen(0, "Sonos stand-in", this::serve);
        Thread t = new Thread("Sonos SSDP stand-in") {
            @Override
            public void run() {
                answerSearches();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/xml/device_description.xml";
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    private synchronized void record(String line) {
        received.add(line);
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(p);
                Map<String, String> h = headers(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                // Any packet with an ST header is answered, echoing that ST but always naming the
                // root device in the USN; a real player answers only targets it matches, with a
                // USN for that target.
                if (!h.containsKey("ST")) {
                    continue;
                }
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                        + "\r\nSERVER: Linux UPnP/1.0 Sonos/1.0 (stand-in)\r\nST: " + h.get("ST") + "\r\nUSN: uuid:" + id
                        + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The header lines of an HTTP-like message, names in upper case. */
    private static Map<String, String> headers(String message) {
        Map<String, String> h = new HashMap<String, String>();
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.startsWith("HTTP/")) {
                h.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return h;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] request = head.split("\r\n")[0].split(" ");
            Map<String, String> h = headers(head.substring(head.indexOf("\r\n") + 2));
            byte[] body = new byte[h.containsKey("CONTENT-LENGTH") ? Integer.parseInt(h.get("CONTENT-LENGTH")) : 0];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) break;
                n += r;
            }
            OutputStream out = socket.getOutputStream();
            String path = request[1];
            String service = path.split("/").length > 1 ? path.split("/")[1] : "";
            if (request[0].equals("GET") && path.equals("/xml/device_description.xml")) {
                reply(out, "200 OK", "", description());
            } else if (request[0].equals("GET") && path.startsWith("/xml/") && SERVICES.containsKey(path.substring(5, path.length() - 5))) {
                reply(out, "200 OK", "", scpd(SERVICES.get(path.substring(5, path.length() - 5))));
            } else if (request[0].equals("POST") && SERVICES.containsKey(service)) {
                String action = h.get("SOAPACTION").replace("\"", "");
                action = action.substring(action.indexOf('#') + 1);
                Map<String, String> args = arguments(new String(body, StandardCharsets.UTF_8));
                String answer = soap(service, action, perform(action, args));
                record(service + "#" + action + " " + args);
                reply(out, "200 OK", "", answer);
                if (!action.startsWith("Get") && !action.equals("Browse")) {
                    List<String[]> told = new ArrayList<String[]>();
                    synchronized (this) {
                        for (Map.Entry<String, String[]> e : subscribers.entrySet()) {
                            if (e.getValue()[0].equals(service)) {
                                told.add(new String[] {e.getKey(), e.getValue()[1]});
                            }
                        }
                    }
                    for (String[] subscriber : told) {
                        notify(subscriber[1], subscriber[0], service);
                    }
                }
            } else if (request[0].equals("SUBSCRIBE") && SERVICES.containsKey(service)) {
                // Each SUBSCRIBE makes a new SID, so a renewal that sends SID but no CALLBACK gets
                // a fresh SID and no events; a real player renews the subscription and keeps its
                // SID.
                String sid;
                synchronized (this) {
                    sid = "uuid:" + id + "_sub" + (++subscriptions);
                    if (h.get("CALLBACK") != null) {
                        subscribers.put(sid, new String[] {service, h.get("CALLBACK")});
                    }
                }
                record("SUBSCRIBE " + service);
                reply(out, "200 OK", "SID: " + sid + "\r\nTIMEOUT: Second-1800\r\n", "");
                notify(h.get("CALLBACK"), sid, service);
            } else if (request[0].equals("UNSUBSCRIBE")) {
                synchronized (this) {
                    subscribers.remove(h.get("SID"));
                }
                // Any SID, known or not, is answered 200 here; a real player refuses an unknown
                // SID with 412.
                reply(out, "200 OK", "", "");
            } else {
                reply(out, "404 Not Found", "", "");
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
        }
        return head.toString("UTF-8");
    }

    private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nCONTENT-LENGTH: " + b.length
                + "\r\nCONNECTION: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    private static Map<String, String> arguments(String soap) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(soap);
        while (m.find()) {
            args.put(m.group(1), unescape(m.group(2)));
        }
        return args;
    }

    /** The output arguments of one action, in the player's state. */
    private synchronized Map<String, String> perform(String action, Map<String, String> args) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        switch (action) {
            case "GetZoneAttributes":
                out.put("CurrentZoneName", zoneName);
                out.put("CurrentIcon", "x-rincon-roomicon:living");
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", transportState);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                break;
            case "GetPositionInfo":
                out.put("Track", "" + (current + 1));
                out.put("TrackDuration", "0:03:00");
                out.put("TrackMetaData", didl(queue.subList(current, Math.min(current + 1, queue.size())), current));
                out.put("TrackURI", uri(current));
                out.put("RelTime", "0:00:10");
                out.put("AbsTime", "NOT_IMPLEMENTED");
                break;
            case "SetAVTransportURI":
                // A URI that names no queue entry leaves the current track as it was; a real
                // player takes any URI as its new source.
                for (int i = 0; i < queue.size(); i++) {
                    if (uri(i).equals(args.get("CurrentURI"))) {
                        current = i;
                    }
                }
                break;
            case "Next":
                current = Math.min(current + 1, Math.max(0, queue.size() - 1));
                break;
            case "Previous":
                current = Math.max(current - 1, 0);
                break;
            case "Play":
                transportState = "PLAYING";
                break;
            case "Pause":
            // Stop leaves the state at PAUSED_PLAYBACK here, where a real player reports STOPPED.
            case "Stop":
                transportState = "PAUSED_PLAYBACK";
                break;
            case "GetVolume":
                out.put("CurrentVolume", "" + volume);
                break;
            case "SetVolume":
                // The volume is not checked against 0 to 100, and a missing or non-numeric value
                // throws, so serve closes the connection with no answer instead of the SOAP fault
                // a real player returns.
                volume = Integer.parseInt(args.get("DesiredVolume"));
                break;
            case "SetMute":
                mute = args.get("DesiredMute");
                break;
            case "Browse": {
                int from = Math.min(Integer.parseInt(args.get("StartingIndex")), queue.size());
                int to = Math.min(from + Integer.parseInt(args.get("RequestedCount")), queue.size());
                // BrowseFlag is ignored, so BrowseMetadata returns the same page as
                // BrowseDirectChildren.
                boolean isQueue = "Q:0".equals(args.get("ObjectID"));
                List<String[]> page = isQueue ? queue.subList(from, to) : new ArrayList<String[]>();
                out.put("Result", didl(page, from));
                out.put("NumberReturned", "" + page.size());
                out.put("TotalMatches", "" + (isQueue ? queue.size() : 0));
                out.put("UpdateID", "1");
                break;
            }
            case "GetLastIndexChange":
                out.put("LastIndexChange", "");
                break;
            case "GetZoneGroupState":
                out.put("ZoneGroupState", zoneGroupState());
                break;
            // Other actions, Seek and SetPlayMode among them, get an empty successful answer and
            // change nothing; a real player applies those and faults an unknown action.
            default:
                break;
        }
        return out;
    }

    private String zoneGroupState() {
        return "<ZoneGroups><ZoneGroup Coordinator=\"" + id + "\" ID=\"" + id + ":1\"><ZoneGroupMember UUID=\"" + id
                + "\" Location=\"" + getLocation() + "\" ZoneName=\"" + zoneName + "\"/></ZoneGroup></ZoneGroups>";
    }

    /** The URI of the queue's entry at index. */
    private static String uri(int index) {
        return "x-file-cifs://shelf/" + (index + 1) + ".mp3";
    }

    private static String didl(List<String[]> tracks, int first) {
        StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
        for (int i = 0; i < tracks.size(); i++) {
            String[] t = tracks.get(i);
            sb.append("<item id=\"Q:0/").append(first + i + 1).append("\" parentID=\"Q:0\" restricted=\"true\">")
                    .append("<res>").append(uri(first + i)).append("</res>")
                    .append("<dc:title>").append(escape(t[0])).append("</dc:title><dc:creator>").append(escape(t[1]))
                    .append("</dc:creator><upnp:album>").append(escape(t[2]))
                    .append("</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
        }
        return sb.append("</DIDL-Lite>").toString();
    }

    /** Sends the service's state to the subscriber, on 127.0.0.1 whatever host its callback names. */
    private void notify(String callback, String sid, String service) {
        Matcher m = Pattern.compile("<http://[^:/]+:(\\d+)(/[^>]*)>").matcher(callback == null ? "" : callback);
        if (!m.find()) {
            return;
        }
        String variable;
        String value;
        synchronized (this) {
            if (service.equals("ZoneGroupTopology")) {
                variable = "ZoneGroupState";
                value = zoneGroupState();
            } else if (service.equals("AVTransport")) {
                variable = "LastChange";
                value = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\""
                        + transportState + "\"/><CurrentPlayMode val=\"NORMAL\"/><NumberOfTracks val=\"" + queue.size()
                        + "\"/><CurrentTrack val=\"" + (current + 1) + "\"/><CurrentTrackDuration val=\"0:03:00\"/><CurrentTrackMetaData val=\""
                        + escape(didl(queue.subList(current, Math.min(current + 1, queue.size())), current)) + "\"/></InstanceID></Event>";
            } else if (service.equals("RenderingControl")) {
                variable = "LastChange";
                value = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume
                        + "\"/><Mute channel=\"Master\" val=\"" + mute + "\"/></InstanceID></Event>";
            } else {
                return;
            }
        }
        byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + variable
                + ">" + escape(value) + "</" + variable + "></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(m.group(1)))) {
            OutputStream out = s.getOutputStream();
            // SEQ is always 0, so every event looks like the first; UPnP numbers a subscription's
            // events 0, 1, 2 and on.
            out.write(("NOTIFY " + m.group(2) + " HTTP/1.1\r\nHOST: 127.0.0.1:" + m.group(1) + "\r\nCONTENT-TYPE: text/xml\r\n"
                    + "CONTENT-LENGTH: " + body.length + "\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid
                    + "\r\nSEQ: 0\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            s.getInputStream().read();
        } catch (IOException e) {
            // the subscriber went away
        }
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        // Every service sits on the root device under /Name/Control; a real player puts
        // AVTransport and RenderingControl in an embedded MediaRenderer device under
        // /MediaRenderer/.
        for (String name : SERVICES.keySet()) {
            services.append("<service><serviceType>").append(UPNP).append(name).append(":1</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(name).append("</serviceId><controlURL>/").append(name).append("/Control</controlURL><eventSubURL>/")
                    .append(name).append("/Event</eventSubURL><SCPDURL>/xml/").append(name).append("1.xml</SCPDURL></service>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType>"
                + "<friendlyName>127.0.0.1 - stand-in player</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>Zone player stand-in</modelName><UDN>uuid:" + id + "</UDN><serviceList>" + services
                + "</serviceList></device></root>";
    }

    private static String scpd(String[] actions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion>"
                + "<major>1</major><minor>0</minor></specVersion><actionList>");
        for (String action : actions) {
            String[] parts = action.split(" > ");
            String[] nameAndIn = parts[0].split(" ");
            sb.append("<action><name>").append(nameAndIn[0]).append("</name><argumentList>");
            if (nameAndIn.length > 1) {
                for (String arg : nameAndIn[1].split(",")) {
                    sb.append("<argument><name>").append(arg).append("</name><direction>in</direction></argument>");
                }
            }
            if (parts.length > 1) {
                for (String arg : parts[1].split(",")) {
                    sb.append("<argument><name>").append(arg).append("</name><direction>out</direction></argument>");
                }
            }
            sb.append("</argumentList></action>");
        }
        // The state table is empty, unlike a real player's descriptions, which declare each state
        // variable.
        return sb.append("</actionList><serviceStateTable/></scpd>").toString();
    }

    private static String soap(String service, String action, Map<String, String> out) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + UPNP + service + ":1\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        return sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Waits up to timeoutMillis for a received action or subscription containing text. */
    public boolean awaitReceived(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (String r : getReceived()) {
                if (r.contains(text)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        ssdp.close();
        http.close();
    }
}
