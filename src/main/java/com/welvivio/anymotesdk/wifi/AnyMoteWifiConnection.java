/*
 * Tracks whether one AnyMote device can be reached over Wi-Fi and sends IR patterns to it over
 * HTTP. getConnection gives out one shared instance per device address. connect starts a
 * background thread that checks every five seconds whether the device answers at its stored IP.
 * The connected flag changes, and onConnected or onDisconnected listeners are posted to the main
 * thread, only when the result differs from the last one. While the manager reports the device
 * connected but not over Wi-Fi, the thread only sleeps in two-second steps. sendIrPattern posts
 * the code to the device's /api/send endpoint and reports a disconnect if that fails or no IP is
 * known.
 */
package com.welvivio.anymotesdk.wifi;

import android.os.Handler;
import android.os.Looper;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.OnRecordListener;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.welvivio.anymotesdk.util.AnyLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class AnyMoteWifiConnection {
    private static final String LOG_TAG = "AnyMote Wifi Connection";

    /**
     * Keyed by device address and shared by every caller in the process; nothing here removes
     * entries, so an address keeps the same instance and its listeners for the life of the class.
     */
    private static HashMap<String, AnyMoteWifiConnection> staticConnections = new HashMap<>();

    private Runnable recordCancelRunner;

    private ArrayList<Runnable> runOnConnect = new ArrayList<Runnable>();
    private ArrayList<OnConnectionEventListener> connectionListeners = new ArrayList<OnConnectionEventListener>();

    private AnyMoteDevice anymote;
    private Handler handler;
    private Handler uiHandler;
    private boolean isRecording = false;
    /**
     * Written by the polling thread and by sendIrPattern; each poll compares its result with this
     * value so listeners fire on a change, not on every check.
     */
    private boolean connected = false;

    /**
     * Looper.prepare throws if the calling thread already has a looper; that exception is
     * swallowed so construction works on either kind of thread. handler is bound to the calling
     * thread's looper, and uiHandler to the main looper that listener callbacks use.
     */
    private AnyMoteWifiConnection(AnyMoteDevice anymote) {
        try {
            Looper.prepare();
        } catch (Exception e) {

        }
        this.anymote = anymote;
        this.handler = new Handler();
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the cached instance for the device's address, or creates and caches one. A later
     * call with a different AnyMoteDevice object for the same address gets the earlier instance,
     * which keeps the first device object.
     */
    public static AnyMoteWifiConnection getConnection(AnyMoteDevice anymote) {
        AnyMoteWifiConnection con;
        if (staticConnections.get(anymote.getAddress()) != null) {
            con = staticConnections.get(anymote.getAddress());
        } else {
            con = new AnyMoteWifiConnection(anymote);
            staticConnections.put(anymote.getAddress(), con);
        }
        return con;
    }

    /**
     * Duplicates are not filtered, so adding the same listener twice makes it fire twice per
     * change.
     */
    public void addConnectionChangeListener(OnConnectionEventListener cel) {
        if (connectionListeners == null) {
            connectionListeners = new ArrayList<OnConnectionEventListener>();
        }
        connectionListeners.add(cel);
    }

    public void removeConnectionChangeListener(OnConnectionEventListener cel) {
        if (connectionListeners != null && connectionListeners.contains(cel)) {
            connectionListeners.remove(cel);
        }
    }

    public String getName() {
        return this.anymote.getName();
    }

    /**
     * Each call starts a new polling thread that loops forever; nothing here stops an earlier one.
     * myIpAddress is read once, at call time, and is compared with the device IP so the phone's
     * own address is never probed.
     */
    public void connect() {
        final String myIpAddress = WifiManager.getIPAddress(true);
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    // The labeled block separates two exits. break waiter falls through to the
                    // Wi-Fi check below. An interrupted sleep breaks only the inner loop and
                    // reaches continue, which restarts the outer loop. Any exception from the
                    // manager ends the thread.
                    waiter:
                    {
                        try {
                            // while the anymote is connected but not over wifi, we don't need expensive periodic ip checks
                            while (true) {
                                AnyMoteManager manager = AnyMoteManager.getInstance(null);
                                boolean canShutUp = manager.isAnyMoteConnected(anymote) && !manager.isAnyMoteConnectedOverWifi(anymote);
                                if (!canShutUp) {
                                    break waiter;
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            return;
                        }
                        continue;
                    }

                    String ip = anymote.getIpAddress();
                    if (ip != null && ip.equals(myIpAddress)) {
                        // assume it's our own anymote
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // A null, blank or non-answering IP counts as disconnected. Only the change
                    // from connected to not connected notifies listeners: for example, two failed
                    // polls in a row notify once.
                    if (ip == null || ip.trim().length() == 0 || !WifiScanner.isAnyMoteAtIp(ip, anymote.getAddress())) {
                        if (connected) {
                            connected = false;
                            AnyLog.log(LOG_TAG, anymote.getName() + " is no longer connected through wifi after periodic(2s) check");
                            runConnectListeners(false);
                        }

                    } else if (!connected) {
                        connected = true;
                        AnyLog.log(LOG_TAG, anymote.getName() + " is now connected through wifi after periodic(2s) check");
                        runConnectListeners(true);
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread over a copy of the list, so a listener that adds or removes
     * listeners during its callback does not disturb the loop. The size check runs on the calling
     * thread, so with no listeners nothing is posted.
     */
    private void runConnectListeners(final boolean connect) {
        if (connectionListeners.size() > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<OnConnectionEventListener> listenersToRun = new ArrayList<OnConnectionEventListener>();
                    listenersToRun.addAll(connectionListeners);
                    for (OnConnectionEventListener cel : listenersToRun) {
                        if (connect) {
                            cel.onConnected();
                        } else {
                            cel.onDisconnected();
                        }
                    }
                }
            });
        }
    }

    public AnyMoteDevice getAnyMoteDevice() {
        return anymote;
    }

    public synchronized void rename(String name) {

    }

    public String getFirmwareVersion(OnValueReadListener orl) {
        // will not implement this here
        return null;
    }

    public String getHardwareVersion(OnValueReadListener orl) {
        // will not implement this here
        return null;
    }

    /**
     * Builds the code as the frequency followed by each pattern value, comma separated and with a
     * trailing comma: frequency 38000 and pattern {100,200} give "38000,100,200,". That string and
     * the device address are URL-encoded into three query parameters. Any exception, or a missing
     * device or IP, sets connected to false and notifies listeners of a disconnect even if the
     * flag was already false.
     */
    public synchronized void sendIrPattern(int frequency, int[] pattern, int repeatTimes) {
        if (anymote != null && anymote.getIpAddress() != null) {
            StringBuffer code = new StringBuffer();
            code.append(frequency + "");
            long codeDuration = 0;
            for (int p : pattern) {
                code.append("," + p);
                codeDuration += p;
            }
            code.append(",");
            long startSend = System.currentTimeMillis();
            try {
                String param1 = "code=" + URLEncoder.encode(code.toString(), "UTF-8");
                String param2 = "repeat=" + repeatTimes;
                String param3 = "address=" + URLEncoder.encode(getAnyMoteDevice().getAddress(), "UTF-8");
                String url = "http://" + anymote.getIpAddress() + ":9009/api/send";
                WifiManager.getResponseFromUrl(url, param1, param2, param3);
                long sendDuration = System.currentTimeMillis() - startSend + 50;
            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
                runConnectListeners(false);
            }
            return;
        } else {
            connected = false;
            runConnectListeners(false);
        }
    }

    public synchronized void recordIrPattern(OnRecordListener orl) {
        // will not implement this here
    }

    public synchronized void cancelRecording() {
    }
}
