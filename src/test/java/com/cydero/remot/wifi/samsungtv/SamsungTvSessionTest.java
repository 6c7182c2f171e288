/*
 * Checks that opening a remote session to a TV set to refuse remotes throws
 * ConnectionDeniedException instead of returning a session.
 */
package com.cydero.remot.wifi.samsungtv;

import static org.junit.Assert.fail;

import android.app.Application;

import com.cydero.remot.wifi.samsungtv.rmt.ConnectionDeniedException;
import com.cydero.remot.wifi.samsungtv.rmt.RemoteSession;

import devices.samsungtv.SamsungTvStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamsungTvSessionTest {

    @Test
    public void aRemoteTheTvRefusesIsDenied() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            // With allow turned off, the TV turns the request down, so create has to throw before
            // the fail line is reached.
            tv.setAllow(false);
            try {
                RemoteSession.create("Sample TV Controller", "sample vendor", "127.0.0.1", tv.getPort());
                fail("connected although the TV refused");
            } catch (ConnectionDeniedException expected) {
                // the remote reports code 4 for this
            }
        }
    }
}
