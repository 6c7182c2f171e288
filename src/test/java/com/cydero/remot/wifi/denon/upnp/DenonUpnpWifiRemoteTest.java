package com.cydero.remot.wifi.denon.upnp;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;

import devices.denon.DenonHttpStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DenonUpnpWifiRemoteTest {

    @Test
    public void theStoredReceiverTakesAVolumeKeyAndShowsItsVolume() throws Exception {
        DenonHttpStandIn receiver = DenonHttpStandIn.launch();
        DenonUpnpWifiRemote remote = new DenonUpnpWifiRemote(RuntimeEnvironment.getApplication());
        try {
            int port = receiver.getListeningPort();
            // The JSON names the device, its description URL, UDN, HTTP port and the zone to
            // control.
            remote.setExtraData("{\"name\":\"AVR\",\"location\":\"http://127.0.0.1:" + port + "/description.xml\","
                    + "\"udn\":\"uuid:denon-standin\",\"httpPort\":" + port + ",\"currentZone\":\"ZONE1\"}");
            final AtomicReference<TrackInfo> shown = new AtomicReference<>();
            // The track listener carries the status text, e.g. the volume as "Vol: -39 dB", not a
            // song title.
            remote.registerTrackInfoUpdates(shown::set);
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            assertTrue(receiver.awaitReceived("GET /goform/formiPhoneAppDirect.xml?MVUP", 5000));
            // the screen's status poll shows the volume the key left (-40 dB + 0.5)
            assertTrue(RemoteWait.until(() -> shown.get() != null && "Vol: -39 dB".equals(shown.get().getTrack()), 10000));

            // the master volume slider at 44 % sets the receiver's level 43 of 98, sent as -37 dB
            WifiExtraKey volume = remote.getExtraKeyForFeature(WifiFeatureExtraKey.SET_SPECIFIC_VOLUME);
            volume.setValuePercentage(44);
            remote.sendExtraKey(volume);
            // The slider goes to formiPhoneAppVolume.xml with 1 and the dB value, while the key
            // went to formiPhoneAppDirect.xml with the raw MVUP command.
            assertTrue(receiver.awaitReceived("GET /goform/formiPhoneAppVolume.xml?1+-37", 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
