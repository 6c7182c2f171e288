package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.systemline.SystemlineStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Systemline7WiFiRemoteTest {

    @Test
    public void connectAsksForTheZoneAndPowerOnReachesIt() throws Exception {
        SystemlineStandIn amplifier = new SystemlineStandIn();
        Systemline7WiFiRemote remote = new Systemline7WiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(amplifier.getPort());
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
            // Connecting alone, with no key pressed, must make the remote send the zone-name
            // request within one second.
            assertTrue(amplifier.awaitReceived("$g1gpn", 1000));

            WifiExtraKey powerOn = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("POWER ON".equals(key.getName())) powerOn = key;
            }
            remote.sendExtraKey(powerOn);
            assertTrue(amplifier.awaitReceived("$s1srcon", 5000));
        } finally {
            remote.disconnect();
            amplifier.stop();
        }
    }

    /** On a kept-open connection the reply to a zone-name request comes back whole. */
    @Test
    public void aPermanentConnectionReturnsTheWholeReply() throws Exception {
        SystemlineStandIn amplifier = new SystemlineStandIn();
        GenericTcp tcp = new GenericTcp();
        try {
            // Unlike the remote, GenericTcp takes host and port in one call, and its connect
            // returns success directly instead of through a callback.
            tcp.setConnectionData("127.0.0.1", amplifier.getPort());
            tcp.setPermanentConnection(true);
            assertTrue(tcp.connect());
            // The reply is read until the terminator "snlLocal\r\n" is seen, and the expected
            // string holds all six reply lines, so a reply cut short at a read boundary fails
            // here.
            assertEquals("$r1zn Lounge\r\n$r1sn1Radio\r\n$r1sn2CD\r\n$r1sn3TV\r\n$r1sn4Aux\r\n$r1snlLocal\r\n",
                    tcp.sendCommandWithResponse("$g1gpn\r\n", "snlLocal\r\n"));
        } finally {
            tcp.disconnect();
            amplifier.stop();
        }
    }
}
