package com.cydero.remot.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the main looper (where remote actions report), letting its clock follow the time that
 * passes, until a condition holds or time runs out.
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
}
