/*
 * Process-wide application object that sets up shared state when the app starts and serves it to
 * the rest of the program through static fields and helpers. The constructor stores the single
 * instance and starts the version fetch. onCreate then sets the build flags and debug logging,
 * reads screen metrics, and loads layout sizes from preferences. It also starts background work (a
 * network scan and one-time server and sync calls) and registers a receiver that collects Wi-Fi
 * remotes found on the network. Most static helpers reach preferences and resources through that
 * instance, so they only work after the constructor has run. The class also wraps privacy-aware
 * user identifiers, version checks, screen-class detection, and Wi-Fi connection with rediscovery
 * when a connect fails.
 */
package com.cydero.remot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.wifi.WifiManager;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.SynonymsManager;
import com.cydero.remot.events.WifiRemoteConnectionChange;
import com.cydero.remot.gcm.RegistrationIntentService;
import com.cydero.remot.helpers.ExceptionHandler;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteWifiConfig;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class ApplicationContext extends MultiDexApplication {
    /**
     * Assigned in the constructor; getAppContext returns it, and every static helper that reads
     * preferences or resources goes through it.
     */
    static ApplicationContext instance;

    /**
     * VERSION CHECK
     */
    private static int downloadedLastVersion = 0;
    /**
     * Only one listener is kept, and each setVersionLoadedListener call replaces it.
     * downloadedLastVersion stays 0 until a fetch succeeds, and 0 is read as "unknown".
     */
    private static Runnable notifyWhenVersionDownloaded = null;

    /**
     * Both privacy flags are stored in the shared preference file as the strings "true" or
     * "false".
     */
    private static final String KEY_PRIVACY = "private_data";
    private static final String KEY_PRIVACY_HASH = "private_data_hash";


    /**
     * Density factor, 1 until calculateUiLayout runs; before that, toPx returns its input
     * truncated.
     */
    public static float DPI = 1;
    public static float BUTTON_WIDTH = 76;

    /**
     * Filled by calculateUiLayout: raw pixels, and dp values obtained by dividing by DPI.
     */
    public static int SCREEN_HEIGHT_PX = 0;
    public static int SCREEN_WIDTH_PX = 0;
    public static int SCREEN_HEIGHT_DPI = 0;
    public static int SCREEN_WIDTH_DPI = 0;
    /**
     * Button footprint in grid cells; BUTTON_WIDTH is derived from the width, e.g. 14 * 3.0 * 6 =
     * 252 px at density 3.
     */
    public static int DEFAULT_BUTTON_CELL_WIDTH = 6;
    public static int DEFAULT_BUTTON_CELL_HEIGHT = 4;

    /**
     * Evaluated at class load while DPI is still 1, so both start at 14. onCreate replaces them
     * once the real density is known.
     */
    public static int CELL_SIZE = toPx(14);
    public static int CORNER_RADIUS = toPx(14);
    public static boolean BUTTONS_3D = false;

    public static final HashMap<String, Boolean> WIFI_REMOTES_CONNECTING_STATE_CACHE = new HashMap<>();
    public static final HashMap<String, WifiRemote> WIFI_REMOTES_CACHE = new HashMap<>();
    public static final HashMap<String, ArrayList<Runnable>> WIFI_REMOTES_CONNECTION_LISTENERS = new HashMap<>();

    public static boolean useLongCommands = false;
    public static Typeface FONT_REGULAR = null;
    public static Typeface FONT_CONDENSED = null;


    public static boolean AMAZON_VERSION = false;

    /**
     * Returns the field below, which defaults to true.
     */
    public static boolean useExternalIrBlasters() {
        return useExternalBlasters;
    }

    public static boolean useExternalBlasters = true;
    public static boolean useWtfCodes = false;

    /**
     * When permanentlyPro is set it also clears demo, so the pro flag always wins over the demo
     * flag.
     */
    public static boolean isDemo() {
        if (permanentlyPro) {
            demo = false;
            return demo;
        } else {
            return demo;
        }
    }

    /**
     * Both are reassigned in onCreate from the package name; until then the app counts as pro and
     * not demo.
     */
    public static boolean demo = false;
    public static boolean permanentlyPro = true;


    /**
     * Only the exact stored string "true" gives true; a missing key or any other value gives
     * false.
     */
    public static boolean proWithAds() {
        return retrieveStringFromPreff("settings_pro_with_ads", "false").equals("true");
    }

    public static final Random random = new Random();


    /**
     * Runs before onCreate. The instance is stored first because the version thread calls
     * getVersionCode, which reads it through getAppContext.
     */
    public ApplicationContext() {
        instance = this;
        downloadLastVersion();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Prepares the shared mapper used by objectToString and stringToObject.
        ApiConnect.initMapper();

        // The package name selects the flavour: one name gives the tester build (demo, not pro),
        // any other gives the full build.
        if (getPackageName().equals("com.cydero.remo")) {
            demo = true; //TESTER VERSION
            permanentlyPro = false;
        } else {
            permanentlyPro = true; //FULL VERSION
            demo = false;
        }


        getAppContext();
        // Raw device ID, also used below for the debug check and the server call.
        String udid = rawGetUDID();
        Log.d("Device udid", udid);

        //debug logging for known devices
        String DEBUG_UDIDS[] = new String[]{"f04da9168ce0f4b3", "4f7ff264b32a108a", "bf865b81a46d150a", "89b3128154ecf707", "3dabfd7cac5096b2", "ccf3a4f793eec959", "384c94b5124844cc", "e6628c1ab53f123", "bbf35487a1838832", "6a877ef2692a210e", "6bd40c7336c2867e", "339dcecf96f82c0f", "ff8f1dc56c3cfc0c", "cc6ffb1bc8d13e9a"};
        // A device on the fixed list turns logging on for all three loggers, and any other device
        // turns it off. The two checks below can only switch logging on, so a preference or a
        // package match overrides the list result.
        if (Arrays.asList(DEBUG_UDIDS).contains(udid)) {
            AnyMoteManager.DEBUG_ON = true;
            Logger.isLogOn = true;
            Debug.on();
        } else {
            AnyMoteManager.DEBUG_ON = false;
            Logger.isLogOn = false;
            Debug.off();
        }

        if (retrieveStringFromPreff("settings_enable_debug", "false").equals("true")) {
            AnyMoteManager.DEBUG_ON = true;
            Logger.isLogOn = true;
            Debug.on();
        }

        if (getPackageName().equals("com.cydero.remotb")) {
            AnyMoteManager.DEBUG_ON = true;
            Logger.isLogOn = true;
            Debug.on();
        }
        // Turns on the SDK's Wi-Fi support unconditionally.
        WifiManager.ENABLED = true;

        // Must run before the preference reads below, because their defaults call toPx, which
        // depends on DPI.
        calculateUiLayout();

        ExceptionHandler.register(this);

        // Created inside onCreate, which runs on the main thread, so the handler posts to the main
        // looper.
        handler = new Handler();


        AppIcons.init();


        //get all created remotes
        RemoteManager.getRemotesByKind("default");

        // Sizes are stored as strings and parsed. With density 3, the defaults are toPx(14) = 42
        // for cells and toPx(8) = 24 for corners.
        CELL_SIZE = Integer.parseInt(retrieveStringFromPreff("custom_cell_size", "" + toPx(14)));
        CORNER_RADIUS = Integer.parseInt(retrieveStringFromPreff("custom_corner_radius", "" + toPx(8)));
        BUTTONS_3D = retrieveStringFromPreff("buttons_3d", "false").equals("true");

        // The automatic setting is read first and a non-empty manual setting overrides it; e.g.
        // automatic "true" with manual "false" ends as false.
        if (retrieveStringFromPreff("settings_use_long_codes", "").equals("true")) {
            useLongCommands = true;
        } else {
            useLongCommands = false;
        }
        if (!retrieveStringFromPreff("settings_use_long_codes_manual", "").equals("")) {
            if (retrieveStringFromPreff("settings_use_long_codes_manual", "").equals("true")) {
                useLongCommands = true;
            } else {
                useLongCommands = false;
            }
        }

        // The flag is written before the work starts, so this block runs at most once per install
        // even if the request fails.
        if (retrieveStringFromPreff("tasks_first_run", "true").equals("true")) {
            putStringToPreff("tasks_first_run", "false");
            //run this only once on the first run.
            if (TaskerService.getAllTasksFromPreff(this).size() == 0) {
                new Thread() {
                    public void run() {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("udid", ApplicationContext.rawGetUDID());
                        try {
                            HttpConnectionUtils.doPost(params, Globals.SCHEDULE_CANCEL_ALL_ALARMS);
                        } catch (Exception | Error e) {
                        }
                    }
                }.start();
            }
        }

        SynonymsManager sMan = new SynonymsManager(this);
        sMan.updateSynonymsDbEventually();

        //this should run on app start
        new Thread() {
            @Override
            public void run() {
                try {
                    if (RemoteManager.getRemotesByKind("default").size() == 0) {
                        NetworkInitializer.getComputersOnNetwork();
                    } else {
                        Thread.sleep(5000);
                        NetworkInitializer.noHurryMode = true;
                        NetworkInitializer.getComputersOnNetwork();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Forwards the broadcast extras to onWifiRemoteDiscovered. A missing remote_type makes
        // type.name() throw, which is caught and logged here.
        BroadcastReceiver wifiDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onWifiRemoteDiscovered(intent.getStringExtra("ip"), intent.getStringExtra("port"), intent.getStringExtra("mac"), intent.getStringExtra("name"), (RemoteType) intent.getSerializableExtra("remote_type"), intent.getStringExtra("extra_data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydero.remot.wifiscanner.ACTION_REMOTE_DISCOVERED");
        // Only senders holding the named permission can deliver to this receiver.
        registerReceiver(wifiDiscoveryReceiver, filter, "com.cydero.remo.permission.WIFI_DISCOVERY", null);


        //sync all remotes once
        if (retrieveStringFromPreff("synced_alexa", "false").equals("false")) {
            putStringToPreff("synced_alexa", "true");
            List<Remote> remotes = RemoteManager.getAllRemotes();
            for (Remote rem : remotes) {
                RemoteManager.syncEchoRemote(rem);
            }
        }

        //retrieve GCM token
        RegistrationIntentService.requestTokenIfNeeded(this);

    }


    /**
     * Tri-state cache loaded lazily by isPrivateUser: -1 not yet read, 1 private, 0 not private.
     * canHashUser is loaded only when the user is private.
     */
    private int isPrivateUser = -1;
    private boolean canHashUser = false;


    public Handler handler = null;

    /**
     * Keys of the form ip:port@mac_TYPE already seen, used to drop repeated reports of the same
     * device.
     */
    private HashMap<String, Boolean> foundRemotes = new HashMap<>();

    /**
     * On first sighting of a key, the remote is appended to discoveredWifis under its type,
     * creating the list if needed. Repeats are ignored, and nothing removes keys, so a device
     * reported again at the same address stays ignored for the life of the process.
     */
    public void onWifiRemoteDiscovered(String ip, String port, String macAddress, String name, RemoteType type, String extraData) {
        String key = ip + ":" + port + "@" + macAddress + "_" + type.name();
        if (!foundRemotes.containsKey(key)) {
            foundRemotes.put(key, true);
            OnBoardingActivity.BasicWifiRemoteData rmt = new OnBoardingActivity.BasicWifiRemoteData(ip, port, macAddress, name, type, extraData);
            ArrayList<OnBoardingActivity.BasicWifiRemoteData> rems = discoveredWifis.get(type);
            if (rems == null) {
                rems = new ArrayList<>();
                discoveredWifis.put(type, rems);
            }
            rems.add(rmt);
        }
    }


    /**
     * Discovered remotes grouped by type, filled by onWifiRemoteDiscovered.
     */
    public static HashMap<RemoteType, ArrayList<OnBoardingActivity.BasicWifiRemoteData>> discoveredWifis = new HashMap<>();

    /**
     * converts a size in dpi to px
     */
    public static int toPx(float sizeInDpi) {
        // The cast truncates toward zero; e.g. density 2.625 × 14 = 36.75 gives 36 px.
        return (int) (DPI * sizeInDpi);
    }

    /**
     * Density comes from the display metrics and the size in pixels from the default display. Dp
     * values are pixels divided by density, truncated; e.g. 1080×1920 at 3.0 gives 360×640 dp.
     */
    public void calculateUiLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        DPI = metrics.density;

        Point displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);
        SCREEN_HEIGHT_DPI = (int) (displaySize.y / DPI);
        SCREEN_WIDTH_DPI = (int) (displaySize.x / DPI);
        SCREEN_HEIGHT_PX = displaySize.y;
        SCREEN_WIDTH_PX = displaySize.x;

        if (SCREEN_WIDTH_DPI > 600) {
        }
        // Base button width of 14 × DPI per cell; checkScreenSize raises the factor to 19 on big
        // tablets.
        BUTTON_WIDTH = (int) (14 * DPI * DEFAULT_BUTTON_CELL_WIDTH);
    }

    /**
     * True when either version is unknown (0) or the installed code is at least the fetched one.
     * Only both known and installed older gives false; e.g. installed 10 and fetched 12 gives
     * false.
     */
    public static boolean isLastVersion() {

        int myV = getVersionCode();
        if (
                myV == 0 ||
                        downloadedLastVersion == 0 ||
                        myV >= downloadedLastVersion) {
            return true;
        }
        return false;
    }

    public static boolean isCyanogenMod() {
        // Matches the lowercased kernel version string against the name.
        String version = System.getProperty("os.version");
        if (version.toLowerCase().contains("cyanogenmod")) return true;
        return false;
    }

    /**
     * Synchronized on the class, which is the same lock the fetch thread takes. If the version is
     * already known the listener runs here on the caller's thread; otherwise the fetch thread runs
     * it later, so it is not lost in between.
     */
    public static synchronized void setVersionLoadedListener(Runnable versionLoadListener) {
        notifyWhenVersionDownloaded = versionLoadListener;
        if (downloadedLastVersion != 0) {
            notifyWhenVersionDownloaded.run();
        }
    }

    /**
     * Reads the URL on a new thread and parses the trimmed body as an integer. Any network or
     * parse failure leaves the value at 0, so isLastVersion keeps reporting true.
     */
    private static void downloadLastVersion() {
        new Thread() {
            @Override
            public void run() {
                String result;
                try {
                    result = HttpConnectionUtils.readFromUrl(Globals.VERSION);
                    synchronized (ApplicationContext.class) {
                        downloadedLastVersion = Integer.parseInt(result.trim());
                        if (getVersionCode() != 0 &&
                                downloadedLastVersion != 0 &&
                                notifyWhenVersionDownloaded != null) {
                            notifyWhenVersionDownloaded.run();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public static ApplicationContext getAppContext() {
        return instance;
    }

    /**
     * Appends a fixed suffix before hashing. Each byte becomes two lowercase hex digits by OR-ing
     * with 0x100 and dropping the first char, e.g. 0x0a → "10a" → "0a", giving 32 chars.
     * "no_hash_avail" is returned only if MD5 is unavailable.
     */
    public static String md5(String md5) {
        String s = "no_hash_avail";
        try {
            md5 += "salty_for_md5_2333";
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            //should never happen
        }
        return s;
    }

    /**
     * Private users get the hashed ID when hashing is allowed, otherwise the literal "private";
     * non-private users get the raw ID.
     */
    public static String getUDID() {
        if (isPrivateUser()) {
            if (canHashUserData()) {
                return md5(rawGetUDID());
            }
            return "private";
        } else {
            return rawGetUDID();
        }
    }

    public static String rawGetUDID() {
        return Settings.System.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Same privacy rule as getUDID. A non-private user gets the email saved in settings if it is
     * non-empty, otherwise the one looked up by rawGetEmail.
     */
    public static String getEmail(Context ctx) {
        if (isPrivateUser()) {
            if (canHashUserData()) {
                return md5(rawGetEmail(ctx));
            }
            return "private";
        } else {
            if (getAppContext().retrieveStringFromPreff("settings_user_email", "").length() > 0) {
                return getAppContext().retrieveStringFromPreff("settings_user_email", "");
            } else {
                return rawGetEmail(ctx);
            }
        }
    }

    /**
     * Returns the first Google account name matching the email pattern, then the stored
     * "user_email", and finally falls back to the device ID, so the result is not always an email.
     */
    private static String rawGetEmail(Context ctx) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        //get default value
        if (getAppContext().retrieveStringFromPreff("user_email", "").length() > 0) {
            return getAppContext().retrieveStringFromPreff("user_email", "");
        } else {
            return rawGetUDID();
        }
    }

    /**
     * Saves a tv type with name and goes to grid editor
     *
     * @param name name of the new remote
     */
    public static void saveCustomRemote(String name, BaseActivity activity) {
        // The ID is the decimal string of a random non-negative int times 10000, and it also names
        // the JSON file. Status 555 is set as given.
        Random r = new Random();
        String id = String.valueOf(Math.abs(r.nextInt()) * 10000);
        RemoteObj obj = new RemoteObj();
        obj.setIs_tv(true);
        obj.setHas_numbers(true);
        obj.setName(name);
        obj.setId(id);
        obj.setStatus(555);
        obj.setPathName(id + ".json");
        // The TV-style layout is migrated to a grid before conversion to the stored Remote type.
        obj.migrateTvToGrid();
        Remote remote = MigrationHelper.remoteObjToRemote(obj);
        RemoteManager.saveRemote(remote);

        // The new ID is recorded as last used before the remote activity is launched with the edit
        // flag.
        activity.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, remote.getId());
        Intent add = new Intent(activity, RemoteActivity.getIntentClass(activity));
        add.putExtra("edit", true);
        activity.startActivity(add);
    }


    /**
     * Serializes with the shared mapper set up in onCreate; returns null and logs on any failure.
     */
    public static String objectToString(Object obj) {
        String s;
        try {

            s = ApiConnect.mapper.writeValueAsString(obj);
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    /**
     * Inverse of objectToString; returns null on any parse or mapping failure.
     */
    public static Object stringToObject(String str, Class type) {
        Object o;
        try {
            o = ApiConnect.mapper.readValue(str, type);
        } catch (Exception e) {
            e.printStackTrace();
            o = null;
        }
        return o;
    }

    /**
     * Returns 0 when the package lookup fails; isLastVersion treats 0 as unknown.
     */
    public static int getVersionCode() {
        int i = 0;
        try {
            i = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Falls back to "unknown" when the package lookup fails.
     */
    public static String getVersionName() {
        String s;
        try {
            s = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            s = "unknown";
        }
        return s;
    }


    /**
     * Default no-op listener; each connectWifiRemote call replaces it, so only the latest
     * attempt's listener is kept here.
     */
    OnWifiConnectCallback localListener = new OnWifiConnectCallback() {
        @Override
        public void onDeviceConnected() {

        }

        @Override
        public void onConnectFailed(int reason) {

        }
    };

    /**
     * Connects the remote, posts a connecting event for the UI, and reports back through the
     * caller's callback. Certain failure reasons trigger a network rediscovery by MAC address; if
     * the device is found it is reconnected at its new address and the saved configuration is
     * updated.
     */
    public void connectWifiRemote(final WifiRemote wrem, final OnWifiConnectCallback callback) {

        // A remote without a context gets the application context before connecting.
        if (wrem.getCtx() == null) {
            wrem.setCtx(getAppContext());
        }

        Debug.e("AppContext", "connectWifiRemote " + wrem.getName() + " at ip " + wrem.getIpAddress() + ":" + wrem.getPort());
        //check if connected and if not then start scan in case ip changed
        localListener = new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {
                Debug.e("AppContext", "onDeviceConnected " + wrem.getName() + " at ip " + wrem.getIpAddress() + ":" + wrem.getPort());
                callback.onDeviceConnected();
                OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECTED, 0));
            }

            @Override
            public void onConnectFailed(int reason) {

                Debug.e("AppContext", "onConnectFailed " + wrem.getName() + " at ip " + wrem.getIpAddress() + ":" + wrem.getPort() + " with reason " + reason);

                //connect failed listener for UI
                OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECT_FAIL, reason));

                //for these reasons rescan in case the device changed its address
                if (reason == 3 ||
                        reason == 1 ||
                        reason == 0) {

                    Debug.e("AppContext", "starting discovery");

                    try {
                        wrem.discoverDevices(ApplicationContext.getAppContext(), new OnWifiDiscoveryListener() {
                            // Set once a matching MAC is seen, so that onWifiScanStopped does not
                            // also report failure.
                            boolean wasFound = false;

                            @Override
                            public void onWifiScanStarted() {

                            }

                            @Override
                            public void onWifiScanStopped() {
                                if (!wasFound) {
                                    //didnt find anything
                                    callback.onConnectFailed(reason);
                                }
                                Debug.e("AppContext", "scanStopped, was found: " + wasFound);

                            }

                            @Override
                            public void onWifiScanInterrupted(int reason) {
                                callback.onConnectFailed(reason);
                                Debug.e("AppContext", "scan interrupted with reason: " + reason);
                            }

                            @Override
                            public void onWifiRemoteDiscovered(String ip, String port, String macAddress, String name, RemoteType type, String extra) {
                                // Devices are matched by MAC address, ignoring case; a remote with
                                // no stored MAC never matches, so the scan ends in a failure
                                // report.
                                if (wrem == null) {
                                    return;
                                }
                                if (wrem.getMacAddress() == null) {
                                    return;
                                }
                                Debug.e("AppContext", "remote discovered, same mac: " + wrem.getMacAddress().equalsIgnoreCase(macAddress));
                                if (wrem.getMacAddress().equalsIgnoreCase(macAddress)) {
                                    wasFound = true;
                                    try {
                                        wrem.stopDeviceDiscovery();
                                    } catch (Exception e) {
                                    }
                                    // The new address, port and extra data are applied before the
                                    // retry, which then reports success or failure on its own.
                                    wrem.setIpAddress(ip);
                                    wrem.setPort(Integer.parseInt(port));
                                    wrem.setMacAddress(macAddress);
                                    wrem.setExtraData(extra);

                                    //try again
                                    wrem.connect(new OnWifiConnectCallback() {
                                        @Override
                                        public void onDeviceConnected() {
                                            OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECTED, 0));
                                            callback.onDeviceConnected();
                                        }

                                        @Override
                                        public void onConnectFailed(int reason1) {
                                            OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECT_FAIL, reason1));
                                            callback.onConnectFailed(reason1);
                                        }
                                    });
                                    Debug.e("AppContext", "connecting " + wrem.getName() + " to " + wrem.getIpAddress() + ":" + wrem.getPort());
                                    OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECTING, 0));

                                    //save remote
                                    Iterator<Remote> iterator = RemoteManager.getRemotesByKind("default").iterator();
                                    while (iterator.hasNext()) {
                                        Remote rem = iterator.next();
                                        if (rem.getType().equals(Remote.Type.wifi) && rem.getWifi_remote() != null &&
                                                rem.getWifi_remote().getMacAddress().equals(wrem.getMacAddress())) {

                                            //save
                                            RemoteWifiConfig config = (RemoteWifiConfig) rem.getConfig();
                                            config.setAddress(ip);
                                            config.setPort(Integer.parseInt(port));
                                            rem.setConfiguration(config.toJson());
                                            Debug.e("AppContext", "saving remote " + rem.getName() + " with ip " + rem.getWifi_remote().getIpAddress());
                                            RemoteManager.saveRemote(rem);
                                            break;
                                        }
                                    }
                                }
                            }

                        });
                    } catch (Exception | Error e) {
                        callback.onConnectFailed(reason);
                    }
                } else {
                    callback.onConnectFailed(reason);
                }
            }
        };
        // Starts the attempt with the wrapper, then posts the connecting state for UI listeners.
        wrem.connect(localListener);

        //connecting listener for UI
        OttoBus.post(new WifiRemoteConnectionChange(wrem, WifiRemoteConnectionChange.STATE_CONNECTING, 0));


    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public void putStringToPreff(String key, String value) {
        SharedPreferences remotePreffs;
        remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString(key, value);
        e.commit();
    }

    /**
     * Static counterpart of putStringToPreff, reading the same file through the stored instance.
     */
    public static String retrieveStringFromPreff(String key, String defaultValue) {
        SharedPreferences remotePreffs;
        remotePreffs = getAppContext().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        return remotePreffs.getString(key, defaultValue);
    }

    /**
     * True once the key has ever been written, whatever its value.
     */
    public static boolean isPrivacySet() {
        return getAppContext().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).contains(KEY_PRIVACY);
    }

    public static boolean canHashUserData() {
        return getAppContext().canHashUser;
    }

    /**
     * Read once, then cached. A missing privacy key counts as private (default "true"), and a
     * missing hash key means no hashing.
     */
    public static boolean isPrivateUser() {
        if (getAppContext().isPrivateUser == -1) {
            if (getAppContext().retrieveStringFromPreff(KEY_PRIVACY, "true").equals("true")) {
                getAppContext().isPrivateUser = 1;
                if (getAppContext().retrieveStringFromPreff(KEY_PRIVACY_HASH, "false").equals("true")) {
                    getAppContext().canHashUser = true;
                } else {
                    getAppContext().canHashUser = false;
                }
            } else {
                getAppContext().isPrivateUser = 0;
            }
        }
        return (getAppContext().isPrivateUser == 1);
    }

    /**
     * Writes the preference and the cache together so isPrivateUser does not reread; canHashUser
     * is left unchanged.
     */
    public static void setPrivateUser(boolean privacy) {
        getAppContext().putStringToPreff(KEY_PRIVACY, "" + privacy);
        if (privacy) {
            getAppContext().isPrivateUser = 1;
        } else {
            getAppContext().isPrivateUser = 0;
        }
    }

    /**
     * Write-through like setPrivateUser: preference and cache together.
     */
    public static void setCanHashUser(boolean privacy) {
        getAppContext().putStringToPreff(KEY_PRIVACY_HASH, "" + privacy);
        getAppContext().canHashUser = privacy;
    }


    public static ColorTheme getApplicationTheme() {
        return ColorTheme.getDefault();
    }

    /**
     * Light theme with grey text and a near-white button and bar background.
     */
    public static ColorTheme getNotificationTheme() {
        ColorTheme theme = new ColorTheme();
        theme.setButtonTextColor(Color.parseColor("#556776"));
        theme.setButtonBgColor(Color.parseColor("#FBFBFB"));
        theme.setButtonTextColor(Color.parseColor("#556776"));
        theme.setActionBarBgColor(Color.parseColor("#FBFBFB"));
        return theme;
    }

    public static ColorTheme getApplicationPopupTheme() {
        return new ColorTheme();
    }

    public static ColorTheme getApplicationPopupOKTheme() {
        return new ColorTheme();
    }

    /**
     * Takes its background from the app's color resources; the other button colors stay at
     * ColorTheme defaults.
     */
    public static ColorTheme getApplicationRecordButtonTheme() {
        ColorTheme mt = new ColorTheme();
        mt.setButtonBgColor(getAppContext().getResources().getColor(R.color.red_orange));
        return mt;
    }

    public static ColorTheme getApplicationExeColorTheme() {
        ColorTheme mt = new ColorTheme();
        mt.setButtonBgColor(getApplicationTheme().getExecuteButtonOrange());
        return mt;
    }

    public static ColorTheme getApplicationMaterialTransparent() {
        ColorTheme mt = new ColorTheme();
        mt.setButtonBgColor(Color.TRANSPARENT);
        return mt;
    }

    public static ColorTheme getApplicationExecGreen() {
        ColorTheme mt = new ColorTheme();
        mt.setButtonBgColor(getApplicationTheme().getExecuteButtonBlue());
        return mt;
    }

    public static ColorTheme getApplicationHelpTheme() {
        ColorTheme mt = new ColorTheme();
        mt.setButtonBgColor(getApplicationTheme().getExecuteButtonOrange());
        return mt;
    }

    /**
     * Starts one Samsung and one LG discovery. Results arrive asynchronously, so the flags below
     * are still false right after this returns. Errors while starting either scan are ignored, and
     * the flags are only ever set to true here.
     */
    public static void autoDiscoverRemotes() {
        try {
            SamsungTVWifiRemote stv = new SamsungTVWifiRemote(getAppContext());
            stv.discoverDevices(getAppContext(), new OnWifiDiscoveryListener() {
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
                    foundSamsungTvOnNetwork = true;
                }
            });
        } catch (Exception | Error e) {
        }
        try {
            LgTvWiFiRemote stv = new LgTvWiFiRemote(getAppContext());
            stv.discoverDevices(getAppContext(), new OnWifiDiscoveryListener() {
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
                    foundLgTvOnNetwork = true;
                }
            });
        } catch (Exception | Error e) {
        }
    }

    public static boolean foundSamsungTvOnNetwork = false;
    public static boolean foundLgTvOnNetwork = false;

    /**
     * Screen class cache: -1 not yet computed, 1 tablet, 0 phone.
     */
    public static byte isTablet = -1;
    public static boolean isBigTablet = false;
    /**
     * Minimum grid size per screen class: 24 on phones, 49 on tablets, 67 on big tablets.
     */
    static int minGridSize = 24;

    /**
     * Computes the screen class on first use, then reads the cache.
     */
    public boolean isTablet() {
        if (isTablet == -1) {
            checkScreenSize();
        }
        return (isTablet == 1);
    }

    public void checkScreenSize() {

        // One named device build is always a tablet, without the size test or the big-tablet
        // check.
        if (Build.DEVICE.equalsIgnoreCase("grouper")) {
            isTablet = 1;
            minGridSize = 49;

        } else {
            try {
                // The force-phone preference is checked before force-tablet, so if both are "true"
                // the phone setting wins.
                if (retrieveStringFromPreff("settings_force_phone", "").equals("true")) {
                    //phone
                    isTablet = 0;
                    minGridSize = 24;
                    return;
                }
            } catch (Exception e) {
            }
            try {
                if (retrieveStringFromPreff("settings_force_tablet", "").equals("true")) {
                    isTablet = 1;
                    minGridSize = 49;
                    return;
                }
            } catch (Exception e) {
            }

            float screen_size = 6.7F; // inch - tablet, smartphone or other...
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // Size in inches is pixels divided by densityDpi. E.g. 1080×1920 at 480 dpi gives
            // 2.25×4 in, a diagonal of about 4.59, which counts as a phone.
            double width = (double) displayMetrics.widthPixels / displayMetrics.densityDpi;
            double height = (double) displayMetrics.heightPixels / displayMetrics.densityDpi;

            // diagonal of the screen
            double screenDiagonal = Math.sqrt(width * width + height * height);

            Debug.d("#SCREEN " + screenDiagonal);
            Debug.d("diagonal calculated: ", " " + screenDiagonal);

            if (screenDiagonal >= screen_size) {
                // tablet
                isTablet = 1;
                minGridSize = 49;
            } else {
                // smartphone
                isTablet = 0;
                minGridSize = 24;
            }

            //big tablets
            if (screenDiagonal >= 9.4) {
                isBigTablet = true;
                minGridSize = 67;
                BUTTON_WIDTH = (int) (19 * DPI * DEFAULT_BUTTON_CELL_WIDTH);
            }
        }
    }

    /**
     * isTablet is called only so that the screen check has run before minGridSize is read.
     */
    public static int getMinGridCells() {
        getAppContext().isTablet();
        return minGridSize;
    }

    /**
     * Reads the cached flags without computing them, so before checkScreenSize has run it returns
     * "phone-vertical".
     */
    public static String getDefaultLayoutType() {
        String type;

        type = isBigTablet ? "tablet-large" :
                isTablet == 1 ? "tablet-small" :
                        "phone-vertical";

        return type;
    }

    /**
     * @return screen width in cells
     */
    public static int getScreenWidthInCells() {
        // Whole cells across, minus one; e.g. 1080 px with 42 px cells gives 25 − 1 = 24.
        int screenWidthPixels = getAppContext().getResources().getDisplayMetrics().widthPixels;

        int cellsWidth = screenWidthPixels / CELL_SIZE - 1; //one cell in right margin
        return cellsWidth;
    }


    public static int getScreenHeightInCells() {
        int screenHeightPixels = getAppContext().getResources().getDisplayMetrics().heightPixels;
        // Whole cells down, minus 8 reserved cells; e.g. 1920 px with 42 px cells gives 45 − 8 =
        // 37.
        int cellsHeight = screenHeightPixels / CELL_SIZE - 8;
        return cellsHeight;
    }

}
