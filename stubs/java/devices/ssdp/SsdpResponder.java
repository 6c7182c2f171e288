/*
 * Part of the Wi-Fi device stand-ins (the devices are not here): answers SSDP M-SEARCH requests on a
 * loopback UDP port, the way a TV, box or bridge answers the multicast search, with the headers
 * given for each search target it offers. Point the code's search address and port at it.
 */
package devices.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SsdpResponder implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, String> answers = new LinkedHashMap<>();

    public SsdpResponder() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("SSDP stand-in") {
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

    /** Answers a search for st (or ssdp:all) with these extra header lines ("NAME: value\r\n"). */
    public synchronized SsdpResponder offer(String st, String headers) {
        answers.put(st, headers);
        return this;
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = "";
                for (String line : text.split("\r\n")) {
                    if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                List<String> replies = new ArrayList<>();
                synchronized (this) {
                    for (Map.Entry<String, String> e : answers.entrySet()) {
                        if (st.equals(e.getKey()) || st.equals("ssdp:all")) {
                            replies.add("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: " + e.getKey()
                                    + "\r\nUSN: uuid:standin::" + e.getKey() + "\r\n" + e.getValue() + "\r\n");
                        }
                    }
                }
                for (String r : replies) {
                    byte[] out = r.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
