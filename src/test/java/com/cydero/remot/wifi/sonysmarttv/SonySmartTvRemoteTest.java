/*
 * Drives the Sony TV remote on Robolectric against a local SonyTvStandIn that only accepts the PIN
 * it was built with. The first test connects without the PIN and expects a failure. It then
 * connects again with the PIN and sends a key. The second test saves the remote with the PIN,
 * opens its screen and taps a digit. Each test stops the TV in finally, so its port is released
 * even when an assertion fails.
 */
package com.cydero.remot.wifi.sonysmarttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.sonytv.SonyTvStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SonySmartTvRemoteTest {

    @Test
    public void withoutThePinTheTvAsksForItThenAKeyReachesIt() throws Exception {
        // The TV listens on a port of its own, which getPort reads back, and it is built with the
        // PIN the later steps use.
        SonyTvStandIn tv = new SonyTvStandIn("0815");
        try {
            SonySmartTvWifiRemote remote = new SonySmartTvWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // No password is set yet, so the first event RemoteWait.connect reports is expected to
            // be the failure with reason 4.
            assertEquals("failed 4", RemoteWait.connect(remote, 6000).get(0));

            remote.setPassword("0815");
            // the answer comes on the main thread, where the remote screen enables its buttons
            final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    // This records only whether the delivering thread is the main looper. The
                    // thread-safe list lets the test thread read the entry while the callback
                    // thread writes it.
                    onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                }

                // A failure records nothing, so the wait below runs its full 6 s and the assertion
                // fails.
                @Override
                public void onConnectFailed(int reason) {
                }
            });
            assertTrue(RemoteWait.until(() -> !onMainThread.isEmpty(), 6000));
            // The callback must have run exactly once, and on the main thread. A second call or a
            // background thread fails this check.
            assertEquals(Arrays.asList(true), onMainThread);
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            // The wait's result is not asserted. The equality below is the real check, and it
            // shows what the TV received if that differs.
            RemoteWait.until(() -> !tv.received().isEmpty(), 6000);
            assertEquals(Arrays.asList("VolumeUp"), tv.received());
        } finally {
            tv.stop();
        }
    }

    /**
     * With the right PIN the TV is saved as a remote (its keys under the names the layout asks
     * for): the screen opens with every button enabled, and a digit reaches the TV.
     */
    @Test
    @Config(application = ApplicationContext.class)
    public void theRemoteSavedWithThePinSendsItsKeys() throws Exception {
        Launcher.prepareHost();
        SonyTvStandIn tv = new SonyTvStandIn("0815");
        try {
            SonySmartTvWifiRemote remote = new SonySmartTvWifiRemote(RuntimeEnvironment.getApplication());
            remote.setName("Sony TV");
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            remote.setPassword("0815");
            // Saving and opening yields an activity. Its decor view is the tree that is searched
            // for the remote's controls.
            View screen = RemoteWait.saveAndOpen(remote).getWindow().getDecorView();
            final List<View> controls = RemoteWait.controls(screen);
            // The screen enables its buttons only once the connect answers, so every control is
            // polled for up to 6 s rather than checked at once.
            assertTrue(RemoteWait.until(() -> controls.stream().allMatch(View::isEnabled), 6000));
            RemoteWait.named(screen, "DIGIT 1").performClick();
            // The button named DIGIT 1 is expected to reach the TV as Num1.
            assertTrue(RemoteWait.until(() -> tv.received().contains("Num1"), 6000));
        } finally {
            tv.stop();
        }
    }
}
