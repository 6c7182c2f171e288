package com.cydero.remot.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.helpers.WifiRemoteHelper;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the main looper (where remote actions report), letting its clock follow the time that
 * passes, until a condition holds or time runs out; saves a remote and finds its screen's controls.
 */
public final class RemoteWait {

    private RemoteWait() {
    }

    public static boolean until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /**
     * Connects the remote and waits, as until does, for its first report. The list holds
     * "connected" or "failed " + the code for each report, and keeps taking later ones.
     */
    public static List<String> connect(WifiRemote remote, long timeoutMillis) throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        remote.connect(new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectFailed(int code) {
                events.add("failed " + code);
            }
        });
        until(() -> !events.isEmpty(), timeoutMillis);
        return events;
    }

    /**
     * Starts the remote's discovery. The list takes each device it reports, as the six values it
     * passes (ip, port, mac, name, type, extra).
     */
    public static List<String[]> discover(WifiRemote remote) {
        final List<String[]> found = new CopyOnWriteArrayList<>();
        remote.discoverDevices(RuntimeEnvironment.getApplication(), new OnWifiDiscoveryListener() {
            @Override
            public void onWifiScanStarted() {
            }

            @Override
            public void onWifiScanStopped() {
            }

            @Override
            public void onWifiScanInterrupted(int code) {
            }

            @Override
            public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType type, String extra) {
                found.add(new String[] {ip, port, mac, name, String.valueOf(type), extra});
            }
        });
        return found;
    }

    /** Starts a scan; the list takes "started", "found " + each name, "stopped" and "interrupted " + code. */
    public static List<String> scan(WifiRemote remote) {
        final List<String> events = new CopyOnWriteArrayList<>();
        remote.discoverDevices(RuntimeEnvironment.getApplication(), new OnWifiDiscoveryListener() {
            @Override
            public void onWifiScanStarted() {
                events.add("started");
            }

            @Override
            public void onWifiScanStopped() {
                events.add("stopped");
            }

            @Override
            public void onWifiScanInterrupted(int code) {
                events.add("interrupted " + code);
            }

            @Override
            public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType type, String extra) {
                events.add("found " + name);
            }
        });
        return events;
    }

    /**
     * Saves the remote as the discovery screen does (WifiRemoteHelper connects it, then lays it
     * out) and opens the remote screen the save starts. Needs the app's own Application.
     */
    public static Activity saveAndOpen(WifiRemote remote) throws Exception {
        final BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        new WifiRemoteHelper(host).verifyAndSaveRemote(remote);
        assertTrue("the save opened no remote screen", until(() -> shadowOf(host).peekNextStartedActivity() != null, 10000));
        return Robolectric.buildActivity(RemoteActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The screen's controls: the views that carry a layout element. */
    public static List<View> controls(View view) {
        List<View> found = new ArrayList<>();
        if (view.getTag() instanceof Element) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(controls(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The screen's control whose layout element has the given name, or null. */
    public static View named(View view, String name) {
        for (View control : controls(view)) {
            if (name.equals(((Element) control.getTag()).getName())) {
                return control;
            }
        }
        return null;
    }
}
