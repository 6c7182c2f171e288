/*
 * Checks the LAN host scan end to end on loopback. A local server socket acts as the only other
 * host, and Robolectric's Wi-Fi shadow places the phone next to it. A callback port-scans each
 * host the scan finds, so the test can assert that host's open port and greeting.
 */
package com.cydero.remot.wifi.network.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostScannerTest {

    /**
     * The phone sits at 127.0.0.2 on a /30, so the scan skips its own address and probes only
     * 127.0.0.1, where this test listens and greets like an MPD server.
     */
    @Test
    public void scanFromWifiAddressFindsOpenPortAndBanner() throws Exception {
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final int port = server.getLocalPort();
        // Each accepted connection gets one greeting line and is closed at once; accept throws
        // when the finally block closes the server, and that ends the loop.
        Thread greeter = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        OutputStream out = s.getOutputStream();
                        out.write("OK MPD 0.23.5\n".getBytes("UTF-8"));
                        out.flush();
                        s.close();
                    }
                } catch (Exception e) {
                    // server closed
                }
            }
        };
        // As a daemon, the greeter cannot keep the JVM alive if the close is never reached.
        greeter.setDaemon(true);
        greeter.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            WifiInfo info = ShadowWifiInfo.newInstance();
            // NetInfo reads the phone's address from this shadowed connection info, as the next
            // assertion confirms.
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
            shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

            NetInfo net = new NetInfo(ctx);
            assertEquals("127.0.0.2", net.ip);
            final HostScanner scanner = new HostScanner(net, false, 30);
            // The list is synchronized because onHostFound may run on the scanner's own threads
            // while the test thread reads it.
            final List<HostBean> found = Collections.synchronizedList(new ArrayList<HostBean>());
            scanner.setCallback(new HostScanner.HostScannerCallback() {
                @Override
                public void onHostFound(HostBean host) {
                    // The port scan runs inside the callback before the host is added, so a host
                    // only shows up in found after its ports and banners are filled in; scanning
                    // only the one port keeps this short.
                    new PortScanner().scan(host, scanner.getRate(), true, port, port);
                    found.add(host);
                }
            });
            scanner.setPrefferedPort(port);
            // The assertions follow straight after, so they count on scan(true) having delivered
            // every callback before it returns.
            scanner.scan(true);

            assertEquals(1, found.size());
            HostBean host = found.get(0);
            assertEquals("127.0.0.1", host.ipAddress);
            assertEquals(Collections.singletonList(port), host.portsOpen);
            // The stored banner lacks the trailing newline the greeter sent.
            assertEquals("OK MPD 0.23.5", host.banners.get(port));
        } finally {
            server.close();
        }
    }
}
