/*
 * Stand-in for a Global Caché network IR unit (the device is not here). It listens on
 * 127.0.0.1:4998 for the unit's text commands, one per line: "getdevices" lists one IR module
 * (module 1, three connectors) and "sendir,<connector>,<id>,..." is kept and acknowledged with
 * "completeir,<connector>,<id>".
 */
package devices.globalcache;

import devices.common.Accept;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GlobalCacheStandIn {

    public static final int PORT = 4998;

    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();

    public GlobalCacheStandIn() throws IOException {
        server = Accept.serve(new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1")), "global-cache-stand-in", this::talk);
    }

    /** The sendir commands received, as sent. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void talk(Socket client) {
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII"));
             PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("getdevices")) {
                    out.print("device,0,0 ETHERNET\r\ndevice,1,3 IR\r\nendlistdevices\r\n");
                    out.flush();
                } else if (line.startsWith("sendir,")) {
                    String[] parts = line.split(",");
                    synchronized (this) {
                        received.add(line);
                    }
                    out.print("completeir," + parts[1] + "," + parts[2] + "\r\n");
                    out.flush();
                } else {
                    out.print("unknowncommand " + line + "\r\n");
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closes the connection once it has its answer
        }
    }
}
