/*
 * Connects a VncClientWifiRemote to a local VncStandIn that logs key and pointer events as text
 * lines. The tests check the screen contents, one key, a pointer move and tap, and the system Back
 * key. The connect helper sets an empty password and waits up to 5 s for connected.
 */
package com.cydero.remot.wifi.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyDownEvent;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyUpEvent;

import devices.vnc.VncStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VncClientWifiRemoteTest {

    private static void connect(VncClientWifiRemote remote, VncStandIn server) throws Exception {
        remote.setIpAddress("127.0.0.1");
        remote.setPort(server.getPort());
        remote.setPassword("");
        List<String> events = RemoteWait.connect(remote, 0);
        assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
    }

    @Test
    public void theScreenArrivesAndKeysAndPointerReachTheServer() throws Exception {
        VncStandIn server = new VncStandIn("desk");
        VncClientWifiRemote remote = new VncClientWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, server);
            // The remote's name is expected to be built from the desktop name the server was
            // created with.
            assertEquals("VNC at desk", remote.getName());
            // Android pixels are ARGB ints, so the server's colour is compared with a fully opaque
            // alpha byte ORed in. The poll waits until the first pixel of the frame has arrived.
            assertTrue(RemoteWait.until(() -> remote.getConnection().getPixels()[0] == (0xff000000 | VncStandIn.colour()), 5000));

            remote.sendExtraKey(new WifiExtraKey(WifiFeatureExtraKey.KEY_SELECT._hashCode(), "Enter"));
            // A single tap of the key is expected as a key down, followed by a key up with the
            // same code.
            assertTrue(server.awaitReceived("key down 0xff0d", 5000));
            assertTrue(server.awaitReceived("key up 0xff0d", 5000));

            // The pointer position is read before the move so the expected lines can be computed.
            // For example, from 100,50 a move of 5,-3 expects the line pointer 0 105,47.
            int x = remote.getConnection().getMouseX(), y = remote.getConnection().getMouseY();
            remote.mouseMoveCursor(5, -3);
            assertTrue(server.awaitReceived("pointer 0 " + (x + 5) + "," + (y - 3), 5000));
            remote.mouseLeftTap();
            // The tap is expected at the moved position, logged with 1 in place of the 0 the move
            // carried.
            assertTrue(server.awaitReceived("pointer 1 " + (x + 5) + "," + (y - 3), 5000));
        } finally {
            remote.disconnect();
            server.stop();
        }
    }

    /** The system's Back key is pressed on the server as Escape, and released as Escape too. */
    @Test
    public void backIsPressedAndReleasedAsEscape() throws Exception {
        VncStandIn server = new VncStandIn("desk");
        VncClientWifiRemote remote = new VncClientWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, server);

            // The event is flagged as coming from the system, as a real Back press is.
            // changeAction below copies it with ACTION_UP to make the release.
            KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM);
            remote.onKeyDown(new RemoteActivityKeyDownEvent(KeyEvent.KEYCODE_BACK, down));
            remote.onKeyUp(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
            assertTrue(server.awaitReceived("key down 0xff1b", 5000));
            assertTrue(server.awaitReceived("key up 0xff1b", 5000));
        } finally {
            remote.disconnect();
            server.stop();
        }
    }
}
