package com.cydero.remot.wifidevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.ui.vnc.VncCanvas;
import com.cydero.remot.uiwifi.FragmentMouseCursor;
import com.cydero.remot.uiwifi.FragmentVncCanvas;

import devices.kodi.KodiStandIn;
import devices.vnc.VncStandIn;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiScreensJobsTest {

    @Before
    public void host() throws Exception {
        Launcher.prepareHost();
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Search's Wi-Fi brand opens discovery; the device is added on its manual form and its remote screen opens. */
    static Activity addByAddress(RemoteType type, int port, String password) throws Exception {
        // The brand goes in the "type" extra as the enum's name, not its ordinal.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscoverWifiDevice.class).putExtra("type", type.name());
        final DiscoverWifiDevice discover = Robolectric.buildActivity(DiscoverWifiDevice.class, open).setup().get();
        // The manual form is revealed first; its fields are then filled through the activity's
        // editIp, editPort and editPass fields rather than looked up by id.
        discover.findViewById(R.id.manualInputReveal).performClick();
        discover.editIp.setText("127.0.0.1");
        discover.editPort.setText("" + port);
        discover.editPass.setText(password);
        // Submitting starts the remote screen asynchronously. peek leaves the intent queued, so
        // the getNextStartedActivity below still receives it.
        discover.findViewById(R.id.manualInput).performClick();
        assertTrue(RemoteWait.until(() -> shadowOf(discover).peekNextStartedActivity() != null, 10000));
        // The remote screen is built from the exact intent discovery started, so it gets whatever
        // extras discovery put on it.
        return Robolectric.buildActivity(RemoteActivity.class, shadowOf(discover).getNextStartedActivity()).setup().get();
    }

    /**
     * A VNC desktop's remote: its SCREEN key opens the canvas, which shows the desktop and sends a
     * typed key; its MOUSE CURSOR key opens the touch pad, whose drag moves the pointer and whose
     * tap clicks.
     */
    @Test
    public void theVncCanvasShowsTheDesktopAndTheTouchPadMovesItsPointer() throws Exception {
        VncStandIn server = new VncStandIn("desk");
        try {
            final Activity remote = addByAddress(RemoteType.VNC_CLIENT, server.getPort(), "");
            final View screen = RemoteWait.named(remote.getWindow().getDecorView(), "SCREEN");
            // SCREEN is clicked only once it is enabled, waiting up to 5 s.
            assertTrue(RemoteWait.until(screen::isEnabled, 5000));
            screen.performClick();
            assertTrue(RemoteWait.until(() -> remote.getFragmentManager().findFragmentById(R.id.fragmentContainer) != null, 5000));
            VncCanvas canvas = ((FragmentVncCanvas) remote.getFragmentManager().findFragmentById(R.id.fragmentContainer)).getVncCanvas();
            final Bitmap shown = Bitmap.createBitmap(VncStandIn.WIDTH, VncStandIn.HEIGHT, Bitmap.Config.ARGB_8888);
            assertTrue(RemoteWait.until(() -> {
                canvas.draw(new Canvas(shown));
                return shown.getPixel(VncStandIn.WIDTH / 2, VncStandIn.HEIGHT / 2) == (0xff000000 | VncStandIn.colour());
            }, 5000));
            // KEYCODE_A should arrive as key 0x61, the character code of lowercase 'a'.
            remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            assertTrue(server.awaitReceived("key down 0x61", 5000));
            // the key reaches the server once: a second copy has a second to come
            assertFalse(RemoteWait.until(() -> server.getReceived().stream().filter("key down 0x61"::equals).count() > 1, 1000));

            RemoteWait.named(remote.getWindow().getDecorView(), "MOUSE CURSOR").performClick();
            assertTrue(RemoteWait.until(() -> remote.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentMouseCursor, 5000));
            View pad = remote.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.toucher);
            // The expected pointer position is taken before the drag: the current mouse position
            // plus the drag's offset from (100,100) to (120,110). For example, a mouse at 50,40
            // gives "70,50".
            String moved = (canvas.getVncConn().getMouseX() + 20) + "," + (canvas.getVncConn().getMouseY() + 10);
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_MOVE, 120, 110);
            touch(pad, MotionEvent.ACTION_UP, 120, 110);
            // The drag reports the moved position with button mask 0. The tap at the same spot
            // must then report mask 1 at that same position.
            assertTrue(server.awaitReceived("pointer 0 " + moved, 5000));
            touch(pad, MotionEvent.ACTION_DOWN, 120, 110);
            touch(pad, MotionEvent.ACTION_UP, 120, 110);
            assertTrue(server.awaitReceived("pointer 1 " + moved, 5000));
        } finally {
            server.stop();
        }
    }

    /** A Kodi player's remote: its KEYBOARD key asks for text, and the text typed reaches the player as typed (UTF-8). */
    @Test
    public void textTypedOnTheRemoteReachesKodi() throws Exception {
        // The port is read back with getListeningPort instead of assuming the value passed here.
        KodiStandIn kodi = KodiStandIn.launch(0);
        try {
            Activity remote = addByAddress(RemoteType.XBMC, kodi.getListeningPort(), "");
            // the screen's refreshes (state, track info; every 5 s) set their methods on the call
            // object the text goes out on: type once they have been quiet for a second
            final long[] lastChange = {System.currentTimeMillis(), -1};
            assertTrue(RemoteWait.until(() -> {
                if (kodi.getReceived().size() != lastChange[1]) {
                    lastChange[1] = kodi.getReceived().size();
                    lastChange[0] = System.currentTimeMillis();
                }
                // True once the count has stayed the same for over a second, allowing up to 15 s
                // in all. For example, the last request at t=3.2 s lets typing start after t=4.2
                // s.
                return System.currentTimeMillis() - lastChange[0] > 1000;
            }, 15000));
            RemoteWait.named(remote.getWindow().getDecorView(), "KEYBOARD").performClick();
            assertTrue(RemoteWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
            // The first EditText in the dialog's view tree, searched depth first.
            EditText text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
            // "ö" and "ß" are non-ASCII, so a wrong text encoding would fail the match.
            text.setText("Größe kodi");
            // Launcher.click finds the button by its text. The assertion checks that such a button
            // was found and clicked.
            assertTrue(Launcher.click(remote, remote.getString(R.string.wifi_send_text)));
            assertTrue(kodi.awaitReceived("Größe kodi", 10000));
            // Beyond the text arriving at all, one request must name Input.SendText together with
            // that text.
            assertTrue(kodi.getReceived().stream().anyMatch(r -> r.contains("Input.SendText") && r.contains("Größe kodi")));
        } finally {
            kodi.stop();
        }
    }

    /**
     * A pre-order, depth-first search. It returns the view itself if it matches, otherwise the
     * first match among its children in order, and null if there is none. The loop condition ends
     * at once for a view that is not a ViewGroup.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Down time, event time and meta state are all 0. Coordinates are in the view's own frame, and
     * the event is dispatched straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
