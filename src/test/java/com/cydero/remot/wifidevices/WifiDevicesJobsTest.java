/*
 * Drives whole user journeys on Robolectric, from the discovery screen to a saved remote and its
 * screen. The journeys run through manual entry, sign-in pages and popups, against local player,
 * cloud and socket endpoints. Before each test the host is prepared and the phone's Wi-Fi reports
 * a loopback address. After each test, the remote whose id was stored in addedId is deleted from
 * RemoteManager. addByAddress and withTag are shared steps. The first adds a player on the manual
 * form and returns the intent that opens its remote; the second finds a screen button by its tag
 * text.
 */
package com.cydero.remot.wifidevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.uiwifi.FragmentBrowseWifiFolder;
import com.cydero.remot.uiwifi.WifiRemoteOAuthActivity;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.nest.API.NestAPI;

import devices.nestcloud.NestCloudStandIn;
import devices.vlc.VlcStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiDevicesJobsTest {

    /** The remote each test adds: the remotes list lives on in the host between tests. */
    private static String addedId;

    @Before
    public void host() throws Exception {
        Launcher.prepareHost();
        // the phone's Wi-Fi is this machine: discovery scans only loopback addresses
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        // Once set on the shadowed WifiManager, this info is what the app gets when it asks for
        // the current connection.
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void forgetAddedRemote() {
        // Deletes the remote the test saved, so the remotes list the host keeps does not carry it
        // into the next test.
        RemoteManager.deleteRemote(RemoteManager.getRemoteById(addedId));
    }

    /**
     * Search's Wi-Fi brand "VLC" opens discovery; a player added by its address on the manual
     * form is checked, saved as a remote, opened, and its pause key reaches the player.
     */
    @Test
    public void vlcAddedByAddressIsSavedAndItsKeysReachIt() throws Exception {
        VlcStandIn vlc = VlcStandIn.launch(0);
        try {
            // The returned intent is the one discovery started for the saved remote. Its id extra
            // names that remote.
            Intent next = addByAddress(vlc);
            Remote saved = RemoteManager.getRemoteById(next.getStringExtra("id"));
            assertNotNull(saved);
            assertEquals("VLC", saved.getBrand());
            // The remote screen is built from that same intent, so it opens the remote that was
            // just saved.
            Activity remote = Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
            // The pause button is found by its tag text. Clicking it is expected to send the
            // pl_pause command.
            View pause = withTag(remote.getWindow().getDecorView(), "button_icon_pause");
            assertNotNull(pause);
            pause.performClick();
            assertTrue(vlc.awaitReceived("GET /requests/status.json?command=pl_pause", 5000));
        } finally {
            vlc.stop();
        }
    }

    /** Search's Wi-Fi brand "VLC" opens discovery; the player is added on its manual form. */
    static Intent addByAddress(VlcStandIn vlc) throws Exception {
        // The type extra carries the enum's name, which selects the brand that discovery looks
        // for.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscoverWifiDevice.class);
        open.putExtra("type", RemoteType.VLC.name());
        final DiscoverWifiDevice discover = Robolectric.buildActivity(DiscoverWifiDevice.class, open).setup().get();
        // The manual form is hidden until this control is clicked. The three fields filled below
        // belong to that form.
        discover.findViewById(R.id.manualInputReveal).performClick();
        discover.editIp.setText("127.0.0.1");
        discover.editPort.setText("" + vlc.getListeningPort());
        discover.editPass.setText("pw");
        // Submitting starts the check. The saved remote's screen only starts after the check
        // succeeds, so the test polls for up to 10 s. The poll uses peek, which leaves the started
        // intent in place.
        discover.findViewById(R.id.manualInput).performClick();
        assertTrue(RemoteWait.until(() -> shadowOf(discover).peekNextStartedActivity() != null, 10000));
        // getNextStartedActivity takes the intent off the queue, whereas peek only looks at it.
        Intent next = shadowOf(discover).getNextStartedActivity();
        // Stored here so the After step deletes this remote.
        addedId = next.getStringExtra("id");
        return next;
    }

    /**
     * The VLC remote's FILES key opens the folder browser: it lists the player's folders, opens
     * one, which lists its own entries, and a file tapped there plays on the player.
     */
    @Test
    public void browsingFoldersPlaysTheTappedFile() throws Exception {
        VlcStandIn vlc = VlcStandIn.launch(0);
        try {
            final Activity remote = Robolectric.buildActivity(RemoteActivity.class, addByAddress(vlc)).setup().get();
            // The quotes are part of the searched text, so only a tag whose text holds FILES
            // inside quotes matches.
            withTag(remote.getWindow().getDecorView(), "\"FILES\"").performClick();
            // The browser fragment is expected to appear in the container within 5 s.
            assertTrue(RemoteWait.until(() -> remote.getFragmentManager().findFragmentById(R.id.fragmentContainer) != null, 5000));
            final FragmentBrowseWifiFolder browser = (FragmentBrowseWifiFolder) remote.getFragmentManager()
                    .findFragmentById(R.id.fragmentContainer);
            final ListView list = (ListView) browser.getView().findViewById(R.id.listView);
            // The list fills once the player answers, so both the adapter and its item count are
            // polled.
            assertTrue(RemoteWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
            assertEquals("music", ((WifiFolder) list.getAdapter().getItem(0)).getTitle());
            // Position 0 opens the music folder. The next wait expects more than one entry in it,
            // with sub listed first.
            list.performItemClick(null, 0, 0);
            assertTrue(RemoteWait.until(() -> list.getAdapter().getCount() > 1, 5000));
            assertEquals("sub", ((WifiFolder) list.getAdapter().getItem(0)).getTitle());
            // Position 1, right after sub, is tapped. The player is expected to get in_play with
            // the file URL of one.mp3, encoded as Uri.encode does.
            list.performItemClick(null, 1, 1);
            assertTrue(vlc.awaitReceived("command=in_play&input=" + Uri.encode("file:///music/one.mp3"), 5000));
        } finally {
            vlc.stop();
        }
    }

    /**
     * The manual form names what each field takes; an address that is no IP is refused on the
     * status line, which stays in sight, and nothing is connected.
     */
    @Test
    public void anInvalidAddressOnTheManualFormIsRefusedOnItsStatusLine() throws Exception {
        VlcStandIn vlc = VlcStandIn.launch(0);
        try {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscoverWifiDevice.class);
            final DiscoverWifiDevice discover = Robolectric.buildActivity(DiscoverWifiDevice.class,
                    open.putExtra("type", RemoteType.VLC.name())).setup().get();
            discover.findViewById(R.id.manualInputReveal).performClick();
            // The IP field's hint must match the app's string resource.
            assertEquals(discover.getString(R.string.wifi_discovery_hint_ip), discover.editIp.getEdit().getHint().toString());
            // localhost is a host name, not a numeric address, so the form is expected to refuse
            // it.
            discover.editIp.setText("localhost");
            discover.editPort.setText("" + vlc.getListeningPort());
            discover.findViewById(R.id.manualInput).performClick();
            TextView status = (TextView) discover.findViewById(R.id.status);
            assertTrue(status.isShown());
            assertEquals("please enter a valid IP address", status.getText().toString());
            // The wait's condition must stay false for the full 3 s: no screen may start and the
            // player may receive no request. A passing run therefore takes at least 3 s.
            assertFalse(RemoteWait.until(() -> shadowOf(discover).peekNextStartedActivity() != null || !vlc.getReceived().isEmpty(), 3000));
        } finally {
            vlc.stop();
        }
    }

    /**
     * Search's Wi-Fi brand "Nest" opens its sign-in page; the cloud refuses the first token, the
     * page opens again, and the right token typed there signs in and saves the thermostat.
     */
    @Test
    public void aThermostatSignsInWithTheRightTokenAfterARefusedOne() throws Exception {
        // The cloud is expected to accept c.token. Try-with-resources closes it when the test
        // ends.
        try (NestCloudStandIn cloud = new NestCloudStandIn("c.token", "t1")) {
            // apiUrl is a static field, so this redirects any code using the Nest API. reset is
            // called here and again in finally.
            NestAPI.apiUrl = cloud.url();
            NestAPI.reset();
            Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscoverWifiDevice.class);
            final DiscoverWifiDevice discover = Robolectric.buildActivity(DiscoverWifiDevice.class,
                    open.putExtra("type", RemoteType.NEST_THERMO.name())).setup().get();
            // Two rounds are run. The first token is refused, so discovery must start the sign-in
            // screen a second time, and the next round waits for that.
            for (String token : new String[] {"refused", "c.token"}) {
                assertTrue(RemoteWait.until(() -> shadowOf(discover).peekNextStartedActivity() != null, 10000));
                Intent signIn = shadowOf(discover).getNextStartedActivity();
                // Each round checks that the screen started is the OAuth sign-in activity.
                assertEquals(WifiRemoteOAuthActivity.class.getName(), signIn.getComponent().getClassName());
                WebView page = (WebView) Robolectric.buildActivity(WifiRemoteOAuthActivity.class, signIn).setup().get()
                        .findViewById(R.id.wv);
                // No page is loaded. Instead the WebView client is handed the redirect URL
                // directly, with the token after the # in its fragment.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://127.0.0.1/done#access_token=" + token);
            }
            // After the accepted token, discovery starts the saved remote's screen. Its id extra
            // is kept so the After step deletes the remote.
            assertTrue(RemoteWait.until(() -> shadowOf(discover).peekNextStartedActivity() != null, 10000));
            addedId = shadowOf(discover).getNextStartedActivity().getStringExtra("id");
            assertEquals("Nest", RemoteManager.getRemoteById(addedId).getBrand());
        } finally {
            NestAPI.reset();
        }
    }

    /**
     * Search's Wi-Fi brand "Freebox" asks for the box's code; the screen closed while the box is
     * still probed with it shows no toast and no popup again once the probe ends without a box.
     */
    @Test
    public void aFreeboxProbeEndingAfterTheScreenClosedReopensNothing() throws Exception {
        // The freebox.host system property is JVM-wide, so its old value is kept here and restored
        // in finally.
        String old = System.getProperty("freebox.host");
        // A loopback socket on a free port with a backlog of 10, on which accept is never called.
        // Connections queue up, but nothing reads or answers them.
        try (ServerSocket box = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("freebox.host", "127.0.0.1:" + box.getLocalPort());
            ActivityController<DiscoverWifiDevice> screen = Robolectric.buildActivity(DiscoverWifiDevice.class,
                    new Intent(RuntimeEnvironment.getApplication(), DiscoverWifiDevice.class)
                            .putExtra("type", RemoteType.FREEBOX.name())).setup();
            // Runs pending main-thread work so the code popup is showing before the test reads it.
            ShadowLooper.idleMainLooper();
            Dialog popup = ShadowDialog.getLatestDialog();
            ((FloatLabelEditText) ((ViewGroup) popup.findViewById(R.id.popup_customview)).getChildAt(0)).setText("12345678");
            // The left button submits the code, which is expected to start the probe against the
            // silent socket.
            popup.findViewById(R.id.button_left).performClick();
            ShadowLooper.idleMainLooper();
            // The dialogs shown so far are counted, so that any later dialog can be told apart
            // from them.
            int shown = ShadowDialog.getShownDialogs().size();
            // The screen is finished and taken through pause, stop and destroy while the probe is
            // still running.
            screen.get().finish();
            screen.pause().stop().destroy();
            // Closing the socket makes the probe end without finding a box.
            box.close();
            // A passing run waits the full 3 s and sees no toast and no dialog beyond the ones
            // counted earlier.
            assertFalse(RemoteWait.until(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getShownDialogs().size() > shown, 3000));
        } finally {
            // A null old value means the property was unset before the test, so it is cleared
            // rather than set.
            if (old == null) System.clearProperty("freebox.host");
            else System.setProperty("freebox.host", old);
        }
    }

    /** The remote screen's button whose item (its tag) holds the given text. */
    static View withTag(View view, String part) {
        // Only leaf views are matched, so a ViewGroup's own tag is never checked. A leaf matches
        // when the string form of its tag contains the given text.
        if (!(view instanceof ViewGroup) && view.getTag() != null && view.getTag().toString().contains(part)) {
            return view;
        }
        // Searches the children depth first, in child order, and returns the first match it finds,
        // or null if no leaf matches. For a leaf view the loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withTag(((ViewGroup) view).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
