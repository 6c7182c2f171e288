/*
 * Connects the Roku remote to a local RokuStandIn and checks that a button, a typed letter and a
 * request for the channel list each reach it over HTTP.
 */
package com.cydero.remot.wifi.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;

import devices.roku.RokuStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RokuWifiRemoteTest {

    /**
     * The device's UDN, which the remote is also given as its MAC address so that the two match.
     */
    private static final String UDN = "uuid:roku:ecp:STANDIN1";

    @Test
    public void keysTextAndTheChannelListReachTheRoku() throws Exception {
        RokuStandIn roku = RokuStandIn.launch(0, UDN);
        RokuWifiRemote remote = new RokuWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(roku.getListeningPort());
            remote.setMacAddress(UDN);
            // A wait of 0 hands back the event list, and the next line polls it for connected.
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            remote.sendButtonKey(WifiFeature.KEY_HOME);
            assertTrue(roku.awaitReceived("POST /keypress/Home", 5000));
            remote.sendKeyboardKey('a');
            // A keyboard character goes out as a Lit_ keypress carrying that letter.
            assertTrue(roku.awaitReceived("POST /keypress/Lit_a", 5000));

            final AtomicReference<WifiFolder> apps = new AtomicReference<>();
            // The channel list comes back as a playlist, and the first track's artist field holds
            // the first channel's name.
            remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
                @Override
                public void onPlaylistLoaded(WifiFolder playlist) {
                    apps.set(playlist);
                }

                @Override
                public void onPlaylistLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> apps.get() != null, 5000));
            assertEquals("Channel One", apps.get().getTracks().get(0).getArtist());
        } finally {
            remote.disconnect();
            roku.stop();
        }
    }
}
