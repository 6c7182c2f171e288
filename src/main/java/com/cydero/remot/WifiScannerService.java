/*
 * Background service that probes the local network for many device types and broadcasts every
 * device found. onCreate installs a process-wide crash handler that counts crashes in shared
 * preferences and reschedules the service through AlarmManager. It then starts a low-priority
 * thread that builds each class in listAllAtOnce and runs its discovery on its own thread, plus a
 * second thread that stops the service after two minutes, and registers a receiver for the deliver
 * and stop actions. Each discovery callback adds to discoveredRemotes and rebroadcasts the whole
 * set as one ACTION_REMOTE_DISCOVERED intent per device. onDestroy exits the whole process 1.45 s
 * later.
 */
package com.cydero.remot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;
import com.cydero.remot.wifi.belkin.WemoInsightWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoLinkWiFiRemote;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.generic.AmikoWiFiRemote;
import com.cydero.remot.wifi.generic.DirecTVWifiRemote;
import com.cydero.remot.wifi.generic.FreeBoxWifiRemote;
import com.cydero.remot.wifi.generic.OnkyoWiFiRemote;
import com.cydero.remot.wifi.generic.SharpTvWiFiRemote;
import com.cydero.remot.wifi.insteon.InsteonWiFiRemote;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.lgtvold.LgOldWifiRemote;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.limitlessled.LimitlessLedWiFiRemote;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.orvibo.OrviboWifiRemote;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.cydero.remot.wifi.philipstv.PhilipsTvWifiRemote;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonysmarttv.SonySmartTvWifiRemote;
import com.cydero.remot.wifi.tcplights.TcpLightsWifiRemote;
import com.cydero.remot.wifi.tivo.TivoWiFiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;
import com.cydero.remot.wifi.xbmc.XBMCRemote;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WifiScannerService extends Service {
    public static final String TAG = "AnyMote-WifiScanService";

    /**
     * DELIVER asks for a rebroadcast of everything found so far and STOP stops the service;
     * REMOTE_DISCOVERED is what this service sends, one intent per device.
     */
    public static final String ACTION_DELIVER_REMOTES = "com.cydero.remot.wifiscanner.ACTION_DELIVER_REMOTES";
    public static final String ACTION_REMOTE_DISCOVERED = "com.cydero.remot.wifiscanner.ACTION_REMOTE_DISCOVERED";
    public static final String ACTION_STOP_DISCOVERY = "com.cydero.remot.wifiscanner.ACTION_STOP_DISCOVERY";

    /**
     * Keys for the extras on each ACTION_REMOTE_DISCOVERED intent, filled in
     * publishedAllDiscoveredRemotes.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_IP = "ip";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_MAC = "mac";
    public static final String EXTRA_EXTRA_DATA = "extra_data";
    public static final String EXTRA_REMOTE_TYPE = "remote_type";

    /**
     * Device classes probed in this order, filled by the static block at the end; each must be a
     * WifiRemote with a no-argument constructor, or its newInstance or cast fails and that entry
     * is silently skipped.
     */
    private static ArrayList<Class> listAllAtOnce = new ArrayList<Class>();

    /**
     * Concurrent set because discovery threads add to it while the receiver and callbacks copy it;
     * repeats collapse according to BasicWifiRemoteData's equals and hashCode.
     */
    private Set<OnBoardingActivity.BasicWifiRemoteData> discoveredRemotes = new CopyOnWriteArraySet<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Meant to be started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service started");

        // crash guard
        final SharedPreferences prefs = getSharedPreferences("wifi_discovery_crashes", MODE_PRIVATE);
        // Replaces the default handler for every thread in the process, not only the service's own
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The counter starts at 0 and rises once per crash, so crashes one to six each
                // schedule a restart and the seventh (count 6 > 5) exits without one; this file
                // never resets it.
                if (prefs.getInt("crashes", 0) > 5) {
                    Log.e(TAG, "service crashed, NOT scheduling restart because it already crashed too many times");
                    System.exit(2);
                    return;
                }

                // commit() writes synchronously, so the new count is stored before System.exit
                // ends the process.
                prefs.edit().putInt("crashes", prefs.getInt("crashes", 0) + 1).commit();
                Log.e(TAG, "service crashed, scheduling restart");

                ex.printStackTrace();

                PendingIntent intent = PendingIntent.getService(WifiScannerService.this, 0,
                        new Intent(WifiScannerService.this, WifiScannerService.class), 0);

                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm 2 s ahead restarts the service in a new process; RTC does not wake
                // a sleeping device, so it may fire later.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
                System.exit(2);
            }
        });

        Thread t = new Thread() {
            public void run() {
                try {
                    startGeneralDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        // Separate timer: once getComputersOnNetwork returns it waits 2 minutes and stops the
        // service, usually before startGeneralDiscovery's own final wait ends.
        new Thread() {
            public void run() {
                try {
                    NetworkInitializer.getComputersOnNetwork();

                    Thread.sleep(1000 * 60 * 2); // 2 minutes
                    stopSelf();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DELIVER_REMOTES);
        filter.addAction(ACTION_STOP_DISCOVERY);

        registerReceiver(deliveryReceiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure here, such as the receiver not being registered, is swallowed so
            // shutdown continues.
            unregisterReceiver(deliveryReceiver);
        } catch (Exception e) {
        }

        Debug.e("WifiScanner", "stopping in 1.45s");

        // Discovery threads are not daemons and would outlive the service, so the process is ended
        // with System.exit after a 1.45 s delay.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1450);
                } catch (Exception e) {
                }
                System.exit(0);
            }
        }.start();
        super.onDestroy();
    }

    public static void stopScannerService(Context ctx) {
        Intent intent = new Intent(ctx, WifiScannerService.class);
        ctx.stopService(intent);
    }

    /**
     * Makes two passes over listAllAtOnce, each building fresh instances, so every enabled type
     * runs discovery twice. Pacing counts only enabled or failed entries: the first 19 get an 80
     * ms pause, the 20th onward 600 ms. With all 33 enabled one pass takes about 19×80 + 14×600 +
     * 2000 = 11920 ms, followed after both passes by a final 120 s wait and stopSelf.
     */
    private void startGeneralDiscovery() throws InstantiationException, IllegalAccessException {
        for (int i = 0; i < 2; i++) {
            int pos = 0;
            for (final Class rem : listAllAtOnce) {
                try {
                    final WifiRemote remote = (WifiRemote) rem.newInstance();
                    RemoteType rt = RemoteType.findByWifiRemote(remote);
                    // continue skips pos++ and the pause, so disabled types cost no time and do
                    // not count toward the 20.
                    if (!RemoteType.isEnabled(this, rt)) continue;
                    remote.setCtx(this);

                    if (rem.equals(VlcWiFiRemote.class))
                        NetworkInitializer.getComputersOnNetwork(); // start before discover

                    Thread t = new Thread() {
                        public void run() {
                            Log.w(TAG, remote.getClass().getName());
                            try {
                                // Exceptions and Errors from one type's discovery are swallowed
                                // here, so they never reach the crash handler or stop other types.
                                remote.discoverDevices(WifiScannerService.this, discoveryListener);
                            } catch (Exception ee) {

                            } catch (Error e) {
                            }
                        }
                    };

                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();

                } catch (Exception ee) {

                } catch (Error e2) {
                }

                pos++;
                if (pos < 20) {
                    try {
                        Thread.sleep(80);
                    } catch (Exception e2) {
                    }
                } else {
                    try {
                        Thread.sleep(600);
                    } catch (Exception e3) {
                    }
                }
            }

            try {
                Thread.sleep(2000);
            } catch (Exception e5) {
            }
        }

        try {
            Thread.sleep(120000);
        } catch (Exception e3) {}

        stopSelf();
    }


    BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Appending "" turns a null action into the string "null", so the equals checks below
            // cannot throw.
            String action = intent.getAction() + "";

            if (action.equals(ACTION_DELIVER_REMOTES)) {
                // Snapshot so the broadcasts iterate a fixed set while discovery threads keep
                // adding.
                HashSet<OnBoardingActivity.BasicWifiRemoteData> tmp = new HashSet<>(discoveredRemotes);
                tmp.addAll(discoveredRemotes);

                publishedAllDiscoveredRemotes(tmp);
            }

            if (action.equals(ACTION_STOP_DISCOVERY)) {
                // stopSelf leads to onDestroy, which ends the process 1.45 s later.
                stopSelf();
            }
        }
    };

    private OnWifiDiscoveryListener discoveryListener = new OnWifiDiscoveryListener() {
        private HashMap<String, Boolean> foundRemotes = new HashMap<>();

        @Override
        public void onWifiScanStarted() {
        }

        @Override
        public void onWifiScanStopped() {
        }

        @Override
        public void onWifiScanInterrupted(int reason) {
        }

        @Override
        public void onWifiRemoteDiscovered(String ip, String port, String macAddress, String name, RemoteType type, String extraData) {
            Log.i(TAG, "discovered " + type.name() + " remote at " + ip + ":" + port);
            // Each discovery logs an analytics event and then rebroadcasts every device found so
            // far, so listeners get repeats: the third device found sends three intents.
            Analytics.sendAppEvent("discovered_wifi", "auto", type.name(), "", "", name, "");

            discoveredRemotes.add(new OnBoardingActivity.BasicWifiRemoteData(ip, port, macAddress, name, type, extraData));

            HashSet<OnBoardingActivity.BasicWifiRemoteData> tmp = new HashSet<>(discoveredRemotes);
            tmp.addAll(discoveredRemotes);

            publishedAllDiscoveredRemotes(tmp);
        }
    };

    /**
     * Sends one ACTION_REMOTE_DISCOVERED broadcast per device, so receivers must cope with devices
     * they have already seen.
     */
    private void publishedAllDiscoveredRemotes(Set<OnBoardingActivity.BasicWifiRemoteData> rems) {
        for (OnBoardingActivity.BasicWifiRemoteData rem : rems) {
            Intent data = new Intent(ACTION_REMOTE_DISCOVERED);
            data.putExtra(EXTRA_IP, rem.ip);
            data.putExtra(EXTRA_PORT, rem.port);
            data.putExtra(EXTRA_MAC, rem.macAddress);
            data.putExtra(EXTRA_NAME, rem.name);
            data.putExtra(EXTRA_REMOTE_TYPE, rem.type);
            data.putExtra(EXTRA_EXTRA_DATA, rem.extraData);

            sendBroadcast(data);
        }
    }

    static {
        // Order here is probe order, and a type's place among the enabled ones decides whether it
        // gets the 80 ms or 600 ms pause after launch.
        listAllAtOnce.add(SamsungTVWifiRemote.class);
        listAllAtOnce.add(SonosWifiRemote.class);
        listAllAtOnce.add(RokuWifiRemote.class);
        listAllAtOnce.add(BoxeeWiFiRemote.class);
        listAllAtOnce.add(PhilipsHueWiFiRemote.class);
        listAllAtOnce.add(LimitlessLedWiFiRemote.class);
        listAllAtOnce.add(FireTvWifiRemote.class);
        listAllAtOnce.add(WemoInsightWiFiRemote.class);
        listAllAtOnce.add(WemoLinkWiFiRemote.class);
        listAllAtOnce.add(DenonUpnpWifiRemote.class);
        listAllAtOnce.add(LgTvWiFiRemote.class);
        listAllAtOnce.add(LgOldWifiRemote.class);
        listAllAtOnce.add(WdTvWifiRemote.class);
        listAllAtOnce.add(TcpLightsWifiRemote.class);
        listAllAtOnce.add(AndroidTvWifiRemote.class);
        listAllAtOnce.add(OrviboWifiRemote.class);
        listAllAtOnce.add(SonySmartTvWifiRemote.class);
        listAllAtOnce.add(SonyAndroidTvWifiRemote.class);
        listAllAtOnce.add(YamahaWifiRemote.class);
        listAllAtOnce.add(NestWiFiRemote.class);
        listAllAtOnce.add(InsteonWiFiRemote.class);
        listAllAtOnce.add(TivoWiFiRemote.class);
        listAllAtOnce.add(VlcWiFiRemote.class);
        listAllAtOnce.add(XBMCRemote.class);
        listAllAtOnce.add(PhilipsTvWifiRemote.class);
        listAllAtOnce.add(PlexWiFiRemote.class);
        listAllAtOnce.add(MPDWiFiRemote.class);
        listAllAtOnce.add(SharpTvWiFiRemote.class);
        listAllAtOnce.add(AmikoWiFiRemote.class);
        listAllAtOnce.add(OnkyoWiFiRemote.class);
        listAllAtOnce.add(DirecTVWifiRemote.class);
        listAllAtOnce.add(FreeBoxWifiRemote.class);
        listAllAtOnce.add(LifxWiFiRemote.class);
    }
}
