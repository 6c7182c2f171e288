// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its
// callers: the local network context. It speaks the bulbs' LAN protocol (UDP port 56700, 36-byte
// little-endian header, Light Get/State, SetPower, SetColor, SetLabel, GetGroup/StateGroup); the
// discovery broadcast goes to broadcastAddress:port, which a setting may point elsewhere.
package lifx.java.android.network_context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.light.LFXLight;
import lifx.java.android.light.LFXLightCollection;
import lifx.java.android.light.LFXTaggedLightCollection;

/**
 * Finds bulbs and drives them over UDP: connect opens a broadcast socket, starts a receive thread,
 * broadcasts a Light Get and a Get Group, and after settleTimeMs reports connected to listeners,
 * but only if that same socket is still the current one. The receive loop records each sender's
 * address under its device id. A Light State reply updates that light and its collections. A State
 * Group reply adds the light to the collection for that group, and makes the collection and
 * notifies listeners the first time the group is seen; this code never removes a collection.
 * Power, colour and label commands go only to addresses already learned from replies, so a command
 * to a bulb that has not answered yet is dropped without error. Sequence numbers come from the
 * synchronized packet method and wrap at one byte on the wire.
 */
public class LFXNetworkContext {
    public interface LFXNetworkContextListener {
        void networkContextDidConnect(LFXNetworkContext networkContext);

        void networkContextDidDisconnect(LFXNetworkContext networkContext);

        void networkContextDidAddTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection collection);

        void networkContextDidRemoveTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection collection);
    }

    public static final int GET_POWER = 20, SET_POWER = 21, STATE_POWER = 22, SET_LABEL = 24, STATE_LABEL = 25;
    public static final int GET_GROUP = 51, STATE_GROUP = 53, LIGHT_GET = 101, LIGHT_SET_COLOR = 102, LIGHT_STATE = 107;
    public static final int HEADER_SIZE = 36;

    public static String broadcastAddress = "255.255.255.255";
    public static int port = 56700;
    /** How long connect listens for bulbs before it reports the network connected. */
    public static long settleTimeMs = 1000;

    private final List<LFXNetworkContextListener> listeners = new CopyOnWriteArrayList<>();
    private final LFXLightCollection allLights = new LFXLightCollection();
    private final ArrayList<LFXTaggedLightCollection> tagged = new ArrayList<>();
    private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<>();
    private final Map<String, LFXLight> lightsById = new ConcurrentHashMap<>();
    private final int source = new Random().nextInt() | 1;
    private volatile DatagramSocket socket;
    private volatile boolean connected;
    private int sequence;

    public void addNetworkContextListener(LFXNetworkContextListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNetworkContextListener(LFXNetworkContextListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public LFXLightCollection getAllLightsCollection() {
        return allLights;
    }

    public ArrayList<LFXTaggedLightCollection> getTaggedLightCollections() {
        synchronized (tagged) {
            return new ArrayList<>(tagged);
        }
    }

    public LFXTaggedLightCollection getTaggedLightCollectionForTag(String tag) {
        synchronized (tagged) {
            for (LFXTaggedLightCollection c : tagged) {
                if (c.getTag().equals(tag)) {
                    return c;
                }
            }
        }
        return null;
    }

    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket();
            s.setBroadcast(true);
            socket = s;
            new Thread("LIFX receive") {
                @Override
                public void run() {
                    receive(s);
                }
            }.start();
            scanNetworkForLightStates();
            new Thread("LIFX settle") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(settleTimeMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (socket == s) {
                        connected = true;
                        for (LFXNetworkContextListener l : listeners) {
                            l.networkContextDidConnect(LFXNetworkContext.this);
                        }
                    }
                }
            }.start();
        } catch (IOException e) {
            socket = null;
        }
    }

    public synchronized void disconnect() {
        DatagramSocket s = socket;
        socket = null;
        boolean was = connected;
        connected = false;
        if (s != null) {
            s.close();
        }
        if (was) {
            for (LFXNetworkContextListener l : listeners) {
                l.networkContextDidDisconnect(this);
            }
        }
    }

    /** Asks every bulb for its state and group. */
    public void scanNetworkForLightStates() {
        try {
            SocketAddress all = new InetSocketAddress(InetAddress.getByName(broadcastAddress), port);
            send(all, packet(LIGHT_GET, null, new byte[0]));
            send(all, packet(GET_GROUP, null, new byte[0]));
        } catch (IOException e) {
            // not reachable now; a later scan tries again
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                break;
            }
            if (p.getLength() < HEADER_SIZE) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            String id = deviceId(p.getData(), 8);
            int type = b.getShort(32) & 0xFFFF;
            addresses.put(id, p.getSocketAddress());
            b.position(HEADER_SIZE);
            if (type == LIGHT_STATE) {
                LFXHSBKColor color = readColor(b);
                b.getShort();
                boolean on = (b.getShort() & 0xFFFF) != 0;
                String label = readString(b, 32);
                LFXLight light = lightFor(id);
                light.updateFromDevice(label, color, on ? LFXTypes.LFXPowerState.ON : LFXTypes.LFXPowerState.OFF);
                allLights.lightDidUpdate(light);
                for (LFXTaggedLightCollection c : getTaggedLightCollections()) {
                    if (c.getLights().contains(light)) {
                        c.lightDidUpdate(light);
                    }
                }
            } else if (type == STATE_GROUP) {
                byte[] group = new byte[16];
                b.get(group);
                String tag = deviceId(group, 0) + deviceId(group, 6);
                String label = readString(b, 32);
                LFXTaggedLightCollection c = getTaggedLightCollectionForTag(tag);
                if (c == null) {
                    c = new LFXTaggedLightCollection(tag, label);
                    synchronized (tagged) {
                        tagged.add(c);
                    }
                    for (LFXNetworkContextListener l : listeners) {
                        l.networkContextDidAddTaggedLightCollection(this, c);
                    }
                }
                c.addLight(lightFor(id));
            }
        }
    }

    private LFXLight lightFor(String id) {
        LFXLight light = lightsById.get(id);
        if (light == null) {
            light = new LFXLight(this, id);
            lightsById.put(id, light);
            allLights.addLight(light);
        }
        return light;
    }

    public void sendSetPower(LFXLight light, boolean on) {
        sendTo(light, packet(SET_POWER, light.getDeviceID(),
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (on ? 65535 : 0)).array()));
    }

    public void sendSetColor(LFXLight light, LFXHSBKColor color) {
        ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0);
        writeColor(b, color);
        b.putInt(0);
        sendTo(light, packet(LIGHT_SET_COLOR, light.getDeviceID(), b.array()));
    }

    public void sendSetLabel(LFXLight light, String label) {
        byte[] payload = new byte[32];
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, payload, 0, Math.min(32, text.length));
        sendTo(light, packet(SET_LABEL, light.getDeviceID(), payload));
    }

    private void sendTo(LFXLight light, byte[] packet) {
        SocketAddress address = addresses.get(light.getDeviceID());
        if (address != null) {
            try {
                send(address, packet);
            } catch (IOException e) {
                // the bulb went away; its state stays as last known
            }
        }
    }

    private void send(SocketAddress address, byte[] packet) throws IOException {
        DatagramSocket s = socket;
        if (s == null) {
            throw new IOException("not connected");
        }
        s.send(new DatagramPacket(packet, packet.length, address));
    }

    /** A whole packet: header (tagged when it goes to every bulb) and payload. */
    public synchronized byte[] packet(int type, String deviceId, byte[] payload) {
        return encode(type, source, ++sequence, deviceId, payload);
    }

    public static byte[] encode(int type, int source, int sequence, String deviceId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (HEADER_SIZE + payload.length));
        b.putShort((short) (1024 | 0x1000 | (deviceId == null ? 0x2000 : 0)));
        b.putInt(source);
        if (deviceId != null) {
            for (int i = 0; i < 6; i++) {
                b.put((byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16));
            }
            b.putShort((short) 0);
        } else {
            b.putLong(0);
        }
        b.put(new byte[6]);
        b.put((byte) 1);
        b.put((byte) sequence);
        b.putLong(0);
        b.putShort((short) type);
        b.putShort((short) 0);
        b.put(payload);
        return b.array();
    }

    public static String deviceId(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02x", data[offset + i] & 0xFF));
        }
        return sb.toString();
    }

    public static LFXHSBKColor readColor(ByteBuffer b) {
        float hue = (b.getShort() & 0xFFFF) * 360f / 65535f;
        float saturation = (b.getShort() & 0xFFFF) / 65535f;
        float brightness = (b.getShort() & 0xFFFF) / 65535f;
        int kelvin = b.getShort() & 0xFFFF;
        return LFXHSBKColor.getColor(hue, saturation, brightness, kelvin);
    }

    public static void writeColor(ByteBuffer b, LFXHSBKColor color) {
        b.putShort((short) Math.round(Math.max(0, Math.min(360, color.getHue())) / 360f * 65535f));
        b.putShort((short) Math.round(Math.max(0, Math.min(1, color.getSaturation())) * 65535f));
        b.putShort((short) Math.round(Math.max(0, Math.min(1, color.getBrightness())) * 65535f));
        b.putShort((short) color.getKelvin());
    }

    public static String readString(ByteBuffer b, int length) {
        byte[] raw = new byte[length];
        b.get(raw);
        int end = 0;
        while (end < length && raw[end] != 0) {
            end++;
        }
        return new String(raw, 0, end, StandardCharsets.UTF_8);
    }
}
