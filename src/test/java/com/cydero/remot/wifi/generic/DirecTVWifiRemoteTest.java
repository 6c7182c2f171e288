package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.directv.DirecTvStandIn;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirecTVWifiRemoteTest {

    @Test
    public void connectChecksTheCallbackAndPowerReachesTheReceiver() throws Exception {
        DirecTvStandIn receiver = new DirecTvStandIn();
        receiver.startServer();
        WifiRemote remote = RemoteType.DIRECTTV.createWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(receiver.getListeningPort());
            // 1 = connected, negative = the failure code
            final AtomicInteger outcome = new AtomicInteger();
            // outcome stays 0 until one of the two callbacks runs, which is what the wait below
            // polls for.
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    outcome.set(1);
                }

                @Override
                public void onConnectFailed(int code) {
                    // Negating the code keeps any failure apart from success: a failure with code
                    // 3 leaves -3 and fails the assertEquals.
                    outcome.set(-code);
                }
            });
            assertTrue(RemoteWait.until(() -> outcome.get() != 0, 5000));
            assertEquals(1, outcome.get());
            // The connect is made with an options request carrying callback=anymote.
            assertTrue(receiver.awaitReceived("GET /info/getOptions?callback=anymote", 1000));

            WifiExtraKey power = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("POWER TOGGLE".equals(key.getName())) power = key;
            }
            remote.sendExtraKey(power);
            assertTrue(receiver.awaitReceived("GET /remote/processKey?key=power", 5000));

            // the channel list, from the lineup the app's server gives; a channel picked tunes the receiver
            BackendServer.launch();
            final AtomicReference<WifiFolder> channels = new AtomicReference<>();
            remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
                @Override
                public void onPlaylistLoaded(WifiFolder playlist) {
                    channels.set(playlist);
                }

                @Override
                public void onPlaylistLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> channels.get() != null, 5000));
            // Index 1 is the second channel of the lineup; playing it sends its major number, 206,
            // to tv/tune.
            TrackInfo channel = channels.get().getTracks().get(1);
            assertEquals("Sport Three", channel.getTrack());
            remote.playTrack(channel);
            assertTrue(receiver.awaitReceived("GET /tv/tune?major=206", 5000));
        } finally {
            BackendServer.shutdown();
            remote.disconnect();
            receiver.stop();
        }
    }
}
