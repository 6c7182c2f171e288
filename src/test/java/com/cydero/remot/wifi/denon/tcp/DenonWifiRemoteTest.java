package com.cydero.remot.wifi.denon.tcp;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;

import devices.denon.DenonTcpStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DenonWifiRemoteTest {

    private static void connect(DenonWifiRemote remote, DenonTcpStandIn receiver) throws Exception {
        remote.setIpAddress("127.0.0.1");
        remote.setPort(receiver.getPort());
        List<String> events = RemoteWait.connect(remote, 0);
        assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
    }

    @Test
    public void volumeAndMuteKeysReachTheReceiver() throws Exception {
        DenonTcpStandIn receiver = new DenonTcpStandIn();
        DenonWifiRemote remote = new DenonWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, receiver);
            assertTrue(receiver.awaitReceived("MV?", 1000));

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            assertTrue(receiver.awaitReceived("MVUP", 5000));
            remote.sendButtonKey(WifiFeature.KEY_MUTE);
            assertTrue(receiver.awaitReceived("MUON", 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }

    @Test
    public void extraKeysSendTheChannelLevelStepTheSurroundModeAndAParameterValue() throws Exception {
        DenonTcpStandIn receiver = new DenonTcpStandIn();
        DenonWifiRemote remote = new DenonWifiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, receiver);

            // Extra keys are picked by exact name, including the double space in the reference
            // level key; a key not found is simply not sent, and its awaitReceived below then
            // fails.
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if (key.getName().equals("FRONT LEFT UP") || key.getName().equals("QUICK4 MEMORY")
                        || key.getName().equals("Reference Level Offset  10")) {
                    remote.sendExtraKey(key);
                }
            }
            // Each name goes out as a prefixed command: FRONT LEFT UP as "CVFL UP", QUICK4 MEMORY
            // as "MSQUICK4 MEMORY", and the level offset 10 as "PSREFLEV 10".
            assertTrue(receiver.awaitReceived("CVFL UP", 5000));
            assertTrue(receiver.awaitReceived("MSQUICK4 MEMORY", 5000));
            assertTrue(receiver.awaitReceived("PSREFLEV 10", 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
