/*
 * Stand-in for a LIFX bulb on the LAN (the bulb is not here): answers the LAN protocol on a
 * loopback UDP port (Light Get -> State, GetGroup -> StateGroup) and takes SetPower, SetColor and
 * SetLabel, keeping its state.
 */
package devices.lifx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.network_context.LFXNetworkContext;

public class LifxBulbStandIn implements AutoCloseable {
    private final DatagramSocket socket;
    private final String mac;
    private final String group;
    private String label;
    private boolean on;
    private LFXHSBKColor color = LFXHSBKColor.getColor(0, 0, 1, 3500);

    public LifxBulbStandIn(String mac, String label, String group) throws IOException {
        this.mac = mac;
        this.label = label;
        this.group = group;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("LIFX bulb stand-in") {
            @Override
            public void run() {
                serve();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized boolean isOn() {
        return on;
    }

    public synchronized LFXHSBKColor color() {
        return color;
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                int type = b.getShort(32) & 0xFFFF;
                int source = b.getInt(4);
                boolean tagged = (b.getShort(2) & 0x2000) != 0;
                String target = LFXNetworkContext.deviceId(p.getData(), 8);
                if (!tagged && !target.equals(mac)) {
                    continue;
                }
                b.position(LFXNetworkContext.HEADER_SIZE);
                synchronized (this) {
                    if (type == LFXNetworkContext.SET_POWER) {
                        on = (b.getShort() & 0xFFFF) != 0;
                    } else if (type == LFXNetworkContext.LIGHT_SET_COLOR) {
                        b.get();
                        color = LFXNetworkContext.readColor(b);
                    } else if (type == LFXNetworkContext.SET_LABEL) {
                        label = LFXNetworkContext.readString(b, 32);
                    }
                }
                if (type == LFXNetworkContext.LIGHT_GET) {
                    reply(p.getSocketAddress(), source, LFXNetworkContext.LIGHT_STATE, state());
                } else if (type == LFXNetworkContext.GET_GROUP && group != null) {
                    ByteBuffer g = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
                    byte[] id = new byte[16];
                    byte[] name = group.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(name, 0, id, 0, Math.min(16, name.length));
                    g.put(id);
                    byte[] label32 = new byte[32];
                    System.arraycopy(name, 0, label32, 0, Math.min(32, name.length));
                    g.put(label32).putLong(0);
                    reply(p.getSocketAddress(), source, LFXNetworkContext.STATE_GROUP, g.array());
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized byte[] state() {
        ByteBuffer s = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        LFXNetworkContext.writeColor(s, color);
        s.putShort((short) 0).putShort((short) (on ? 65535 : 0));
        byte[] name = new byte[32];
        byte[] raw = label.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(raw, 0, name, 0, Math.min(32, raw.length));
        s.put(name).putLong(0);
        return s.array();
    }

    private void reply(SocketAddress to, int source, int type, byte[] payload) throws IOException {
        byte[] packet = LFXNetworkContext.encode(type, source, 0, mac, payload);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    @Override
    public void close() {
        socket.close();
    }
}
