/*
 * Runs an embedded NanoHTTPD server that makes BLE-connected AnyMotes usable from other machines
 * on the network. serve lowercases the URI, splits it on slashes and dispatches on the result.
 * /anymote shows or processes an HTML form that sends raw BLE packets or starts a recording. /logs
 * returns logcat as escaped HTML. /api/status, /api/send, /api/record and /api/isconnected answer
 * in JSON with a status and a message. Device lookups go through the BleManager given to
 * setBleManager, which must be set before any request that needs a device. A single instance is
 * created, and started, by the first getInstance call.
 */
package com.welvivio.anymotesdk.wifi;

import android.os.Build;
import android.text.TextUtils;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnRecordListener;
import com.welvivio.anymotesdk.ble.AnyMoteConnection;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.ble.model.BlePacket;
import com.welvivio.anymotesdk.util.AnyLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyMoteWifiProxyServer extends NanoHTTPD {
    private static final String LOG_TAG = "AnyMote HTTP Server";

    /**
     * Created lazily by getInstance; the service passed on that first call is the one kept.
     */
    private static AnyMoteWifiProxyServer instance = null;
    private AnyMoteService mContext;
    private BleManager bleManager;

    public static AnyMoteWifiProxyServer getInstance(AnyMoteService ctx) {
        if (instance == null) {
            instance = new AnyMoteWifiProxyServer(ctx);
        }
        return instance;
    }

    public void setBleManager(BleManager mManager){
        bleManager = mManager;
    }

    /**
     * Starts listening at once. A failure to start is only logged and the instance is still kept;
     * addConnectedAnyMoteDevice later calls start again if the server is not alive.
     */
    private AnyMoteWifiProxyServer(AnyMoteService ctx) {
        super(WifiScanner.PORT);
        this.mContext = ctx;
        try {
            start();
            AnyLog.log(LOG_TAG, "started http server on port 9009");
        } catch (Exception e) {
            e.printStackTrace();
            AnyLog.log(LOG_TAG, "could not start http server on port 9009: " + e.getMessage());
        }
    }

    /**
     * The device itself is not stored here, because requests look devices up through bleManager
     * when they arrive; this only logs and revives a stopped server.
     */
    public void addConnectedAnyMoteDevice(AnyMoteDevice dev) {
        AnyLog.log(LOG_TAG, dev.getName() + " can now be used through HTTP interface");
        try {
            if (!isAlive()) {
                // server lost its state
                start();
            }
        } catch (Exception e) {
        }
    }

    public void removeConnectedAnyMoteDevice(AnyMoteDevice dev) {
        AnyLog.log(LOG_TAG, dev.getName() + " can no longer be used through HTTP interface");
    }

    /**
     * Throws if bleManager is unset or the lookup yields no connection. The send and isconnected
     * paths catch this and treat it as no device. The record path and serveWebSend call it without
     * a catch, so the exception leaves serve.
     */
    private AnyMoteDevice getAnyMote(String address) {
        return bleManager.getConnectedAnyMote(address).getAnyMoteDevice();
    }

    @Override
    public Response serve(IHTTPSession session) {
        session.getMethod();
        Map<String, String> parms = session.getParms();
        // Only the path is lowercased; parameter values keep their case. For "/api/send", split
        // gives ["", "api", "send"], so start becomes 1 and parts[2] is the API name.
        String uri = session.getUri().trim().toLowerCase();
        AnyLog.log(LOG_TAG, "loading uri: " + uri);
        String[] parts = uri.split("/");
        Response response;
        // split drops trailing empty strings, so a URI made only of slashes, such as "/", yields
        // an empty array and gets a script redirect to /anymote/.
        if (parts.length == 0) {
            response = new Response("<script type='text/javascript'>document.location='/anymote/'</script>");
        } else {
            int start = 0;
            if (parts[0] == null || parts[0].trim().length() == 0) {
                // uri is /something/something...
                start = 1;
            }
            if (parts[start].equals("anymote")) {
                response = serveWebSend(parms);
            } else if (parts[start].equals("logs")) {
                // The filter is read from parts[2]. For /logs/ble that is "ble". Both /logs and
                // /logs/ split to two parts and give no filter.
                String filter = null;
                if (parts.length == 2) {
                    filter = null;
                } else {
                    filter = parts[2];
                }
                response = new Response("<pre>" + TextUtils.htmlEncode(getLog(filter)) + "</pre>");
            } else if (parts[start].equals("api") && parts.length > (start + 1)) {
                String api = parts[start + 1].trim();
                if (api.equals("status")) {
                    AnyLog.log(LOG_TAG, "params address: " + parms.get("address"));
                    response = serveStatus();
                } else if (api.equals("send")) {
                    // Each check returns its own JSON error, in this order: address missing, no
                    // connected device, code missing. Only when all three pass is the code handed
                    // to serveIrCodeSend.
                    String anymoteAddress = parms.get("address");
                    if (anymoteAddress == null) {
                        response = serveError("you need to provide an AnyMote device address");
                    } else {
                        AnyMoteDevice anymote = null;
                        try {
                            anymote = getAnyMote(anymoteAddress);
                        } catch (Exception e) {
                        }

                        if (anymote == null) {
                            response = serveError("there is no connected AnyMote with that address");
                        } else {
                            String irCode = parms.get("code");
                            if (irCode == null) {
                                response = serveError("you need to provide an ir code");
                            } else {
                                response = serveIrCodeSend(anymote, irCode);
                            }
                        }
                    }
                } else if (api.equals("record")) {
                    String anymoteAddress = parms.get("address");
                    if (anymoteAddress == null) {
                        response = serveError("you need to provide an AnyMote device address");
                    } else {
                        AnyMoteDevice anymote = getAnyMote(anymoteAddress);
                        if (anymote == null) {
                            response = serveError("there is no connected AnyMote with that address");
                        } else {
                            response = serveIrCodeRecord(anymote);
                        }
                    }
                } else if (api.equals("isconnected")) {
                    String anymoteAddress = parms.get("address");
                    if (anymoteAddress == null) {
                        response = serveError("you need to provide an AnyMote device address");
                    } else {
                        AnyMoteDevice anymote = null;
                        try {
                            anymote = getAnyMote(anymoteAddress);
                        } catch (Exception e) {
                        }
                        if (anymote == null) {
                            response = serveError("there is no connected AnyMote with that address");
                        } else {
                            response = serveSuccess();
                        }
                    }
                } else {
                    response = new Response("what do I do with all this?");
                }
            } else {
                response = new Response("what do I do with all this?");
            }
        }
        return response;
    }

    /**
     * Chooses one of three cases from the parameters. An address without record parses packet_0 to
     * packet_4 as byte lists, queues them on the device's BLE connection and sends one. An address
     * with record starts a recording. Anything else renders the form, prefilled with the first
     * connected device's address.
     */
    public Response serveWebSend(Map<String, String> parms) {
        StringBuffer sb = new StringBuffer();
        Response response;
        if (parms.containsKey("address") && !parms.containsKey("record")) {
            AnyMoteDevice anymote = getAnyMote(parms.get("address"));
            if (anymote == null) {
                response = serveError("there is no connected AnyMote with that address");
            } else {
                // The connection is looked up through BleManager.getInstance, not the bleManager
                // field.
                AnyMoteConnection conn = BleManager.getInstance(mContext).getConnectedAnyMote(anymote.getAddress());
                for (int i = 0; i < 5; i++) {
                    String packet = parms.get("packet_" + i);
                    if (packet == null) {
                        continue;
                    }
                    // Each token must parse as a signed byte from -128 to 127, so "23,62,-3"
                    // becomes {23,62,-3}. A field that is wholly empty becomes a zero-length array
                    // and is skipped. Any other bad token, including an empty one inside a list
                    // such as "1,,2", returns an error page naming the packet by its 1-based
                    // number.
                    String[] parts = packet.split(",");
                    byte[] bytes = new byte[parts.length];
                    int counter = 0;
                    for (String part : parts) {
                        if (counter == 0 && parts.length == 1 && (part == null || part.trim().length() == 0)) {
                            bytes = new byte[0];
                        } else {
                            try {
                                byte next = Byte.parseByte(part);
                                bytes[counter] = next;
                                counter++;
                            } catch (Exception e) {
                                return new Response("packet " + (i + 1) + "(length " + parts.length + ") is invalid, cannot parse as array of bytes - " + TextUtils.htmlEncode(packet) + "<br>unparsable: [" + TextUtils.htmlEncode(part) + "]");
                            }
                        }
                    }
                    if (bytes.length > 0) {
                        BlePacket blePacket = new BlePacket(bytes);
                        // Adds to the queue while holding the lock on conn, the same lock the send
                        // step below takes.
                        synchronized (conn) {
                            conn.queue.add(blePacket);
                        }
                    }
                }
                // Sends only the head of conn.queue. That may be a packet left over from an
                // earlier request, and the rest of the queue is left in place. If nothing was
                // queued, the response is a JSON error.
                synchronized (conn) {
                    if (conn.queue.isEmpty()) {
                        return serveError("no packets to send");
                    }
                    BlePacket p = conn.queue.get(0);
                    conn.queue.remove(0);
                    conn.sendPack(p.pack);
                }

                // Refreshes to /logs/ after two seconds, so the user lands on the log view after
                // sending.
                final String redirect = "<html>\n" +
                        "    <head>\n" +
                        "        <meta http-equiv=\"refresh\" content=\"2;url=/logs/\" />\n" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "        <h4>sending...</h4>\n" +
                        "    </body>\n" +
                        "</html>";
                response = new Response(redirect);
            }
        } else if (parms.containsKey("address") && parms.containsKey("record")) {
            AnyMoteDevice anymote = getAnyMote(parms.get("address"));
            if (anymote == null) {
                response = serveError("there is no connected AnyMote with that address");
            } else {
                response = serveIrCodeRecord(anymote);
            }
        } else {
            // The form submits by GET to the relative path "anymote", and its fields are the same
            // address and packet_i parameters that the first case above reads.
            sb.append("<form method='get' action='anymote' style='background-color: #DDDDFF'>");
            sb.append("Bytes to send (up to 5 packets at once, max 20 bytes each). Example: 23,62,11,73,12,-3,23" + "<br><br>");
            sb.append("To anymote with address:<br>");
            if (bleManager.getConnectedDevices().size() > 0) {
                sb.append("<input type='text' name='address' value='" + bleManager.getConnectedDevices().get(0).getAnyMoteDevice().getAddress() + "'>");
            } else {
                sb.append("<input type='text' name='address' value=''>");
            }
            sb.append("<table>");
            for (int i = 0; i < 5; i++) {
                sb.append("<tr>");
                sb.append("<td>Packet " + i + " (optional)</td>");
                sb.append("<td><input type='text' name='packet_" + i + "'></td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("<input type='submit' name='send' value='send'>");
            sb.append("</form>");
            if (bleManager.getConnectedDevices().size() > 0) {
                sb.append("<br><br><h3>OR</h3><br><br>");
                AnyMoteDevice anymote = bleManager.getConnectedDevices().get(0).getAnyMoteDevice();
                // The link sets record=yes together with the address, which sends the next request
                // into the recording case above.
                sb.append("<a href='/anymote?record=yes&address=" + anymote.getAddress() + "'>Record IR code using " + anymote.getName() + "</a>");
            }
            response = new Response(sb.toString());
        }
        return response;
    }

    /**
     * Blocks the serving thread for up to one minute on a latch that either callback counts down.
     * Success fills obj with a code string such as "38000,100,200," (with a trailing comma);
     * onTimeout fills it with an error. If the minute passes with no callback, status is still
     * missing and "recording failed" is set. Any exception from the manager or from waiting
     * becomes an error message.
     */
    public Response serveIrCodeRecord(AnyMoteDevice anymote) {
        final JSONObject obj = new JSONObject();
        try {
            AnyMoteManager manager = AnyMoteManager.getInstance(mContext);
            final CountDownLatch latch = new CountDownLatch(1);
            manager.recordIrPattern(anymote, new OnRecordListener() {
                @Override
                public void onTimeout() {
                    try {
                        obj.put("status", "error");
                        obj.put("message", "recording timed out");
                    } catch (Exception e) {
                    }
                    latch.countDown();
                }

                @Override
                public void onPatternRecorded(int frequency, int[] pattern) {
                    try {
                        obj.put("status", "success");
                        String code = frequency + ",";
                        for (int part : pattern) {
                            code += part + ",";
                        }
                        obj.put("code", code);
                    } catch (Exception e) {
                    }
                    latch.countDown();
                }
            });
            latch.await(1, TimeUnit.MINUTES);

            if (!obj.has("status")) {
                obj.put("status", "error");
                obj.put("message", "recording failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                obj.put("status", "error");
                obj.put("message", "failed to record code: " + e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return new Response(obj.toString());
    }

    /**
     * Parses "38000,100,200" as frequency 38000 and pattern {100,200}. split drops a trailing
     * comma, so the format that recording produces parses the same way. An empty string or a
     * non-numeric part throws and comes back as an error JSON. The time spent in the manager call
     * is logged.
     */
    public Response serveIrCodeSend(AnyMoteDevice anymote, String irCode) {
        JSONObject obj = new JSONObject();
        try {
            String[] parts = irCode.trim().split(",");
            int frequency = Integer.parseInt(parts[0]);
            int[] mod = new int[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                mod[i - 1] = Integer.parseInt(parts[i]);
            }
            long start = System.currentTimeMillis();
            AnyMoteManager manager = AnyMoteManager.getInstance(mContext);
            manager.sendIrPattern(anymote, frequency, mod);
            long dur = System.currentTimeMillis() - start;
            AnyLog.log(LOG_TAG, "sent ir code in " + dur + "ms");
            obj.put("status", "success");
            obj.put("message", "command sent");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                obj.put("status", "error");
                obj.put("message", "failed to send code: " + e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return new Response(obj.toString());
    }

    /**
     * Gives every validation failure the same JSON shape, a "status" of "error" plus the message.
     */
    public Response serveError(String message) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("status", "error");
            resp.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Response(resp.toString());
    }

    public Response serveSuccess() {
        JSONObject resp = new JSONObject();
        try {
            resp.put("status", "sucess");
            resp.put("message", "anymote is connected");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Response(resp.toString());
    }

    /**
     * Prefers the Bluetooth adapter's name. If reading it fails, or it is null or blank, the
     * result falls back to Build.BRAND and Build.MODEL joined by a space.
     */
    private String getDeviceName() {
        String name = null;
        try {
            name = bleManager.bleAdapter.getName();
        } catch (Exception e) {

        }
        if (name == null || name.trim().toString().equals("")) {
            name = Build.BRAND + " " + Build.MODEL;
        }
        return name;
    }

    /**
     * Lists every BLE-connected device under "anymotes", with its name taken from the connection
     * or else from the device object, and its address. It also adds this phone's name. A
     * JSONException stops filling in fields, but whatever was built so far is still returned.
     */
    public Response serveStatus() {
        JSONObject master = new JSONObject();
        try {
            master.put("response", "success");
            JSONArray jDevices = new JSONArray();
            AnyLog.log(LOG_TAG, "delivering status with " + bleManager.getConnectedDevices() + " running anymotes");
            for (AnyMoteConnection dev : bleManager.getConnectedDevices()) {
                JSONObject devObj = new JSONObject();
                if (dev.getName() != null) {
                    devObj.put("name", dev.getName());
                } else {
                    try {
                        devObj.put("name", dev.getAnyMoteDevice().getName());
                    } catch (Exception e) {

                    }
                }
                devObj.put("address", dev.getAnyMoteDevice().getAddress());
                jDevices.put(devObj);
            }
            master.put("anymotes", jDevices);
            master.put("name", getDeviceName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Response(master.toString());
    }

    /**
     * Dumps the current logcat buffer at every priority; -d makes logcat exit after the dump, so
     * the read loop ends. A line is kept when its lowercased text contains a slash followed by the
     * trimmed filter. The filter comes from the lowercased URI, so both sides are lowercase. If
     * the command fails the result is an empty string, and the process is destroyed in every case.
     */
    public static String getLog(String filter) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d *:V");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (filter == null || filter.length() == 0) {
                    log.append(line).append("\n");
                } else {
                    if (line.toLowerCase().contains("/" + filter.trim())) {
                        log.append(line).append("\n");
                    }
                }
            }
            bufferedReader.close();
            return log.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }
}
