/*
 * On creation, the activity starts network service discovery for the Android TV remote service
 * type. When the first device is found, discovery stops, and a background thread waits one second
 * before connecting to that device. The connection listener mostly logs its callbacks. On the
 * first connect failure only, it calls startPairing on a new thread. The static instance, the
 * main-thread Handler and the discovery agent are set up in onCreate, and onPause stops discovery.
 */
package com.cydero.remot.wifi.androidtv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    // Direction flag -> Android D-pad key codes (up, down, left, right)
    private static final Map<Integer, int[]> keyCodeMap =
            new HashMap<Integer, int[]>() {{
                put(1, new int[] {19});
                put(2, new int[] {20});
                put(4, new int[] {21});
                put(8, new int[] {22});
            }};

    StreamPacker mEncoder;
    Handler handler;
    /**
     * Static reference that each onCreate overwrites with the newest activity.
     */
    static MainActivity instance;
    /**
     * Holds the device built by connect and stays null until a discovered device has been
     * connected to.
     */
    NetAndroidTvBaseDevice tcpDevice2 = null;
    AndroidTvNsdManager discoveryAgent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        instance = this;
        // Created in onCreate, so it is bound to the main thread's looper and is set before
        // discovery can lead to connect, which passes it to the device.
        handler = new Handler();

        startAndroidTVDiscovery();

        mEncoder = new StreamPacker();

    }


    @Override
    protected void onResume() {
        super.onResume();


    }


    public void startAndroidTVDiscovery() {
        // Service type in DNS-SD form, meaning service name and protocol with a trailing dot.
        discoveryAgent = new AndroidTvNsdManager(this, "_androidtvremote._tcp.");
        discoveryAgent.startDiscovery(new DiscoveryAgent.Listener() {

            @Override
            public void onDeviceFound(final WifiDeviceInfo deviceinfo) {
                Log.e("#found device", "" + deviceinfo);

                // Discovery is halted on the first result, so the connection targets whichever
                // device is reported first.
                discoveryAgent.stopDiscovery();

                // The sleep runs on a separate thread so the discovery callback is not blocked. If
                // the sleep is interrupted, the exception is swallowed and connect still runs.
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        // Connect after a short delay
                        connect(deviceinfo);
                    }
                }.start();

            }
        });

    }

    public void connect(final WifiDeviceInfo deviceInfo) {

        // Each call replaces tcpDevice2 with a new device and a new listener, passing in the
        // Handler created in onCreate.
        tcpDevice2 = new NetAndroidTvBaseDevice(this, deviceInfo, new AndroidTvBaseDevice.Listener() {
            private String TAG = "#TCP DEV";

            @Override
            public void onConnected(AndroidTvBaseDevice device) {

                Log.d(TAG, "onConnected() called with: device = [" + device + "]");

            }

            // Belongs to this listener instance, so it resets with every connect call. The first
            // failure starts pairing, and later failures on the same device do nothing, not even
            // log.
            boolean failedOnce = false;

            @Override
            public void onConnectFailed(AndroidTvBaseDevice device) {

                if(failedOnce == false) {
                    failedOnce = true;
                    new Thread() {
                        @Override
                        public void run() {

                            startPairing(deviceInfo);
                        }
                    }.start();
                    // Logged only on the first failure, after the pairing thread has been started.
                    Log.d(TAG, "onConnectFailed() called with: device = [" + device + "]");
                }
            }

            @Override
            public void onDisconnected(AndroidTvBaseDevice device) {
                Log.d(TAG, "onDisconnected() called with: device = [" + device + "]");
            }

            @Override
            public void onPairingRequired(AndroidTvBaseDevice device) {
                Log.d(TAG, "onPairingRequired() called with: device = [" + device + "]");
            }

            @Override
            public void onConfigureFailure(AndroidTvBaseDevice device, int i) {
                Log.d(TAG, "onConfigureFailure() called with: device = [" + device + "], i = [" + i + "]");
            }

            @Override
            public void onConfigureSuccess(AndroidTvBaseDevice device) {
                Log.d(TAG, "onConfigureSuccess() called with: device = [" + device + "]");
            }

            @Override
            public void onConnecting(AndroidTvBaseDevice device) {
                Log.d(TAG, "onConnecting() called with: device = [" + device + "]");
            }

            @Override
            public void onShowIme(AndroidTvBaseDevice device, EditorInfo editorInfo, boolean restarting) {
                Log.d(TAG, "onShowIme() called with: device = [" + device + "], editorInfo = [" + editorInfo + "], z = [" + restarting + "]");
            }

            @Override
            public void onHideIme(AndroidTvBaseDevice device) {
                Log.d(TAG, "onHideIme() called with: device = [" + device + "]");
            }

            @Override
            public void onCompletionInfo(AndroidTvBaseDevice device, CompletionInfo[] completionInfoArr) {
                Log.d(TAG, "onCompletionInfo() called with: device = [" + device + "], completionInfoArr = [" + completionInfoArr + "]");
            }

            @Override
            public void onException(AndroidTvBaseDevice device, Exception e) {
                Log.d(TAG, "onException() called with: device = [" + device + "], exception = [" + e + "]");
            }

        }, handler);
    }

    /**
     * Reached from onConnectFailed on its own background thread, not on the main thread.
     */
    public void startPairing(final WifiDeviceInfo deviceInfo) {
        Log.e("#step ", " 1");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Guards against the agent being null before discovery has started. Stopping here means
        // discovery does not keep running while the activity is paused.
        if(discoveryAgent != null) {
            discoveryAgent.stopDiscovery();
        }
    }

}
