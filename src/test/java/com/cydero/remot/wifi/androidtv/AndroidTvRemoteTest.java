package com.cydero.remot.wifi.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.google.polo.pairing.PairingSession;

import devices.androidtv.AndroidTvStandIn;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidTvRemoteTest {

    /** Each test's app has its own files, so the remote's identity is loaded from them afresh. */
    @Before
    public void freshKeyStore() {
        // The field is static, so without this reset it would outlive the test that filled it.
        KLoader.sKeyStoreManager = null;
    }

    /** Key events for HOME (3); the remote's keep-alive sends others. */
    private static List<int[]> homeEvents(AndroidTvStandIn tv) {
        List<int[]> home = new java.util.ArrayList<>();
        for (int[] e : tv.keyEvents()) {
            // e[0] is the action (0 then 1, down then up, as the test below asserts) and e[1] the
            // key code; keeping only code 3 drops the keep-alive keys, so indexes 0 and 1 are the
            // HOME press.
            if (e[1] == 3) {
                home.add(e);
            }
        }
        return home;
    }

    private static List<String> connectUnpaired(AndroidTvWifiRemote remote, AndroidTvStandIn tv) throws Exception {
        remote.setIpAddress("127.0.0.1");
        remote.setPort(tv.getPort());
        remote.setName("TV");
        // The 8000 ms wait lets the next line read events.get(0) at once; "failed 4" as the first
        // event is how the remote reports that a code is needed.
        final List<String> events = RemoteWait.connect(remote, 8000);
        assertEquals("the TV asks for its code", "failed 4", events.get(0));
        return events;
    }

    @Test
    public void anUnpairedRemoteAsksForTheShownCodeThenItsKeysReachTheTvAndOnlyThatTvIsTrusted() throws Exception {
        PairingSession.secretTimeoutMs = 3000;
        try (AndroidTvStandIn tv = new AndroidTvStandIn()) {
            AndroidTvWifiRemote remote = new AndroidTvWifiRemote(RuntimeEnvironment.getApplication());
            final List<String> events = connectUnpaired(remote, tv);
            String code = tv.shownCode();
            assertNotNull(code);

            remote.setPassword(code);
            // Entering the code resumes the pairing; a pairedCount of 1 shows the TV stored
            // exactly one client.
            RemoteWait.until(() -> events.contains("connected"), 8000);
            assertEquals(1, tv.pairedCount());
            assertEquals("connected", events.get(events.size() - 1));

            remote.sendButtonKey(WifiFeature.KEY_HOME);
            // Two HOME events cover one press, sent as down (0) and up (1); keep-alive keys in
            // between are left out by homeEvents.
            RemoteWait.until(() -> homeEvents(tv).size() >= 2, 8000);
            assertArrayEquals(new int[]{0, 3}, homeEvents(tv).get(0));
            assertArrayEquals(new int[]{1, 3}, homeEvents(tv).get(1));
            remote.disconnect();

            // the same TV showing another certificate than the one it paired with is not connected to
            try (AndroidTvStandIn rekeyed = new AndroidTvStandIn(tv)) {
                AndroidTvWifiRemote again = new AndroidTvWifiRemote(RuntimeEnvironment.getApplication());
                again.setIpAddress("127.0.0.1");
                again.setPort(rekeyed.getPort());
                final List<String> retry = RemoteWait.connect(again, 0);
                // With 0 the test does its own waiting: assertFalse holds only if "connected"
                // never appears during the full 3 s, so the test spends those 3 s on purpose.
                assertFalse(RemoteWait.until(() -> retry.contains("connected"), 3000));
            }
        } finally {
            PairingSession.secretTimeoutMs = 60000;
        }
    }

    @Test
    public void aPairingLeftWithoutTheCodeIsReportedFailedAndNotStartedAgain() throws Exception {
        // One second lets the code request expire without any code being entered.
        PairingSession.secretTimeoutMs = 1000;
        try (AndroidTvStandIn tv = new AndroidTvStandIn()) {
            AndroidTvWifiRemote remote = new AndroidTvWifiRemote(RuntimeEnvironment.getApplication());
            final List<String> events = connectUnpaired(remote, tv);
            assertTrue(RemoteWait.until(() -> events.contains("failed 0"), 8000));
            // Exactly one "failed 4" shows the expiry was reported as "failed 0" and no second
            // code request followed.
            assertEquals(1, Collections.frequency(events, "failed 4"));
        } finally {
            PairingSession.secretTimeoutMs = 60000;
        }
    }
}
