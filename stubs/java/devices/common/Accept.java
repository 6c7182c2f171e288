/*
 * Stand-in device helper: binds a TCP port on 127.0.0.1 and serves each connection on a thread
 * of its own, until the socket is closed.
 */
package devices.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public final class Accept {

    private Accept() {
    }

    /** Port 0 takes any free port. */
    public static ServerSocket listen(int port, String name, final Consumer<Socket> serve) throws IOException {
        return serve(new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")), name, serve);
    }

    /** Serves the connections of a socket already bound (a TLS one, or one with its own backlog). */
    public static <S extends ServerSocket> S serve(final S server, String name, final Consumer<Socket> serve) {
        Thread t = new Thread(name) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        Thread c = new Thread(() -> serve.accept(s));
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server;
    }
}
