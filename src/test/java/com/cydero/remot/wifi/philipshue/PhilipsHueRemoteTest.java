/*
 * Runs the Philips Hue remote against a local HueBridgeStandIn. One test links a user by pushlink
 * and switches a light off, one activates a scene, and one finds the bridge through an SSDP
 * answer. Each test sets static fields on the Hue SDK classes to point at local ports, and those
 * stay set for whatever runs afterwards in the same class loader.
 */
package com.cydero.remot.wifi.philipshue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;

import devices.hue.HueBridgeStandIn;
import devices.ssdp.SsdpResponder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhilipsHueRemoteTest {

    @Test
    public void pushlinkCreatesAUserThenALightIsSwitchedOff() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        try {
            // The SDK reads this static port, so it has to point at the local bridge before the
            // remote connects.
            PHHueSDK.bridgePort = bridge.getPort();
            // Pressing the link button first lets the remote's pushlink request create a user; the
            // username checked below is the one the bridge hands out.
            bridge.pressLinkButton();
            PhilipsHueWiFiRemote remote = new PhilipsHueWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            assertEquals("standinuser1", remote.getUsername());

            // The key id is the hash of light id "1"; a TOGGLE key whose state is false switches
            // the light off, and the test checks this through the bridge's stored light state.
            remote.sendExtraKey(new WifiExtraKey("1".hashCode(), "Desk lamp Toggle", WifiExtraKey.Type.TOGGLE, false));
            RemoteWait.until(() -> !bridge.changes().isEmpty(), 6000);
            // Exactly one recorded change shows that the toggle sent a single request.
            assertEquals(1, bridge.changes().size());
            assertFalse(bridge.lightState("1").getBoolean("on"));
        } finally {
            bridge.stop();
        }
    }

    @Test
    public void aSceneWhoseIdHasNoOnOffMarkerIsActivated() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        PhilipsHueWiFiRemote remote = new PhilipsHueWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            PHHueSDK.bridgePort = bridge.getPort();
            bridge.pressLinkButton();
            remote.setIpAddress("127.0.0.1");
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));

            // A BUTTON key whose id is the scene id's hash; the bridge should see it as a scene
            // recall on group 0.
            remote.sendExtraKey(new WifiExtraKey("3T2SvsxvwteNNys".hashCode(), "Reading", WifiExtraKey.Type.BUTTON));
            RemoteWait.until(() -> !bridge.changes().isEmpty(), 6000);
            assertEquals("PUT /groups/0/action {\"scene\":\"3T2SvsxvwteNNys\"}", bridge.changes().get(0));
        } finally {
            remote.disconnect();
            bridge.stop();
        }
    }

    @Test
    public void theBridgeIsFoundByItsSsdpAnswer() throws Exception {
        try (SsdpResponder ssdp = new SsdpResponder().offer("upnp:rootdevice",
                "LOCATION: http://127.0.0.1:80/description.xml\r\nhue-bridgeid: " + HueBridgeStandIn.BRIDGE_ID + "\r\n")) {
            // The bridge search sends its request to these static fields, which here name the
            // local SSDP responder.
            PHBridgeSearchManager.searchAddress = "127.0.0.1";
            PHBridgeSearchManager.searchPort = ssdp.getPort();
            PhilipsHueWiFiRemote remote = new PhilipsHueWiFiRemote(RuntimeEnvironment.getApplication());
            List<String[]> found = RemoteWait.discover(remote);
            RemoteWait.until(() -> !found.isEmpty(), 6000);
            // Only the address, MAC and type of the first result are compared, taken from
            // positions 0, 2 and 4 of its array.
            assertEquals("127.0.0.1 00:17:88:0a:0b:0c PHILIPS_HUE", found.get(0)[0] + " " + found.get(0)[2] + " " + found.get(0)[4]);
        }
    }
}
