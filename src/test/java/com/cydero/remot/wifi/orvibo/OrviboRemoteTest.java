/*
 * Drives the Orvibo remote over UDP against a local OrviboStandIn. The first test follows the
 * subscribe, power-on and power-off messages the device receives. The second points the remote at
 * a port nothing holds and expects an unreachable failure.
 */
package com.cydero.remot.wifi.orvibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.orvibo.OrviboStandIn;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrviboRemoteTest {

    /**
     * The remote listens for the socket's answer on the socket's own port, which the stand-in holds
     * on this machine, so only what reaches the socket is checked here, not the connect result.
     */
    @Test
    public void theSocketIsSubscribedThenSwitchedOnAndOff() throws Exception {
        // The same MAC is set on the remote below.
        OrviboStandIn socket = new OrviboStandIn("ac:cf:23:00:00:01", 0);
        try {
            WifiRemote remote = RemoteType.ORVIBO.createWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(socket.getPort());
            remote.setMacAddress("ac:cf:23:00:00:01");
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                }

                @Override
                public void onConnectFailed(int code) {
                }
            });
            // The connect callbacks record nothing here, so the first received message, the
            // subscribe, is what shows that the connect step ran.
            RemoteWait.until(() -> !socket.getReceived().isEmpty(), 5000);

            // Extra key 0 switches the socket on and key 1 switches it off, as the isOn checks
            // after each send show.
            remote.sendExtraKey(remote.getExtraKeys().get(0));
            RemoteWait.until(socket::isOn, 5000);
            assertTrue(socket.isOn());
            remote.sendExtraKey(remote.getExtraKeys().get(1));
            // Waiting for three messages makes sure the power 0 message itself has arrived before
            // the exact list is compared.
            RemoteWait.until(() -> socket.getReceived().size() == 3, 5000);
            assertFalse(socket.isOn());
            assertEquals(Arrays.asList("subscribe", "power 1", "power 0"), socket.getReceived());
        } finally {
            socket.stop();
        }
    }

    /** A socket that never answers (switched off) is reported unreachable once the wait ends. */
    @Test
    public void aSocketThatNeverAnswersIsReportedUnreachable() throws Exception {
        // Binding to port 0 and closing straight away yields a port that was free a moment ago, so
        // nothing should answer there.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        WifiRemote remote = RemoteType.ORVIBO.createWifiRemote(RuntimeEnvironment.getApplication());
        remote.setIpAddress("127.0.0.1");
        remote.setPort(port);
        remote.setMacAddress("ac:cf:23:00:00:01");
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        remote.connect(new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {
            }

            @Override
            public void onConnectFailed(int code) {
                failures.add(code);
            }
        });
        // The 6000 ms wait leaves room for the remote's own wait to run out before the test gives
        // up.
        assertTrue(RemoteWait.until(() -> !failures.isEmpty(), 6000));
        assertEquals(OnWifiConnectCallback.ERR_UNREACHABLE, (int) failures.get(0));
    }
}
