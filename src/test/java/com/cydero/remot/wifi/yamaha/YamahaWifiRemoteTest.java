/*
 * Connects a YamahaWifiRemote to a local YamahaStandIn that logs requests and keeps the settings
 * it is sent, keyed by element path. The tests check a volume key, a slider level and the Option
 * menu key. The connect helper waits up to 5 s for connected.
 */
package com.cydero.remot.wifi.yamaha;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;

import devices.yamaha.YamahaStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YamahaWifiRemoteTest {

    private static void connect(YamahaWifiRemote remote, YamahaStandIn receiver) throws Exception {
        remote.setIpAddress("127.0.0.1");
        remote.setPort(receiver.getListeningPort());
        List<String> events = RemoteWait.connect(remote, 0);
        assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
    }

    @Test
    public void aVolumeKeyAndTheSliderLevelReachTheReceiver() throws Exception {
        YamahaStandIn receiver = YamahaStandIn.launch("uuid:yamaha-standin-1");
        YamahaWifiRemote remote = new YamahaWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, receiver);

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            // The outer poll repeats the receiver's own 50 ms wait for up to 5 s. The expected
            // text is the method, then the control path, then the XML that sets the main zone
            // level to Up.
            assertTrue(RemoteWait.until(() -> receiver.awaitReceived(
                    "POST /YamahaRemoteControl/ctrl <YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Lvl><Val>Up</Val>", 50), 5000));
            // the slider's level 25 is -40.2 dB, which the receiver keeps
            remote.setVolume(25);
            // The stored level is polled for up to 5 s rather than read once after setVolume.
            assertTrue(RemoteWait.until(() -> "-402".equals(receiver.settings().get("Main_Zone/Volume/Lvl/Val")), 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }

    @Test
    public void theOptionMenuKeySendsTheMenuWordTheReceiverKnows() throws Exception {
        YamahaStandIn receiver = YamahaStandIn.launch("uuid:yamaha-standin-1");
        YamahaWifiRemote remote = new YamahaWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, receiver);

            // The key's id is the hash code of the Option menu control. The receiver is expected
            // to store the word Option under the menu control path.
            remote.sendExtraKey(new WifiExtraKey(YamahaDevice.MenuControl.OPTION._hashCode(), "Option"));
            assertTrue(RemoteWait.until(() -> "Option".equals(receiver.settings().get("Main_Zone/List_Control/Menu_Control")), 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
