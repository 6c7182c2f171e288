/*
 * Routes a remote-control Item to the channel it needs: built-in app actions, raw network or HTTP
 * requests, a Wi-Fi remote connection, or an IR blaster chosen through IRFactory. Macros are
 * expanded recursively, and their delay items are honoured with sleeps. sendCode hands the work to
 * a new thread. From there sendItemCommandSync tries the action handler, then the network handler,
 * and only then falls through to Wi-Fi or IR sending, sleeping after each send to pace the codes
 * that follow. init copies preference values into static flags on ApplicationContext and into the
 * haptic flag, so it must run before any sending, which both constructors ensure. Toasts are
 * posted through a Handler tied to a Looper because the sends usually run on worker threads.
 */
package com.cydero.remot.helpers;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.MacroFunctionsActivity;
import com.cydero.remot.NotificationEditorActivity;
import com.cydero.remot.NotificationService;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.StartActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.ChatHeadService;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.IntentUtils;
import com.cydero.remot.controller.NetUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.GoagalAnalytics;
import com.cydero.remot.model.ir.HtcIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.InfraredException;
import com.cydero.remot.model.ir.InfraredService;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.uiwifi.FragmentBrowseWifiFolder;
import com.cydero.remot.uiwifi.FragmentMouseCursor;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.util.Debug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CommandManager {

    /**
     * Static, so it is shared by every CommandManager instance. It maps "mac_id_name" to the last
     * Boolean sent for a toggle key, so the state survives across instances. All reads and writes
     * in toggleWifiState hold this map's lock.
     */
    private static final HashMap<String, Object> stateCache = new HashMap<String, Object>();
    /**
     * Set by init from the "haptic_feedback" preference, which defaults to "true". When set, each
     * non-macro send vibrates first.
     */
    private boolean hapticFeedback = false;
    private String TAG = "#COMM MANAGER";
    private Context ctx;
    /**
     * Posts Toast calls to the looper's thread. Sends run on threads started by sendCode or by
     * network code, and those threads may have no looper of their own.
     */
    private Handler handler;
    static HtcIR htcir = null;


    /**
     * Binds the handler to the main looper, so toasts appear on the UI thread.
     */
    public CommandManager(Context ctx) {
        this.ctx = ctx;
        handler = new Handler(Looper.getMainLooper());
        init();
    }

    /**
     * Lets the caller choose the looper that receives posted toasts, for example a service's
     * worker looper.
     */
    public CommandManager(Context ctx, Looper looper) {
        this.ctx = ctx;
        handler = new Handler(looper);
        init();
    }

    /**
     * Missing preferences read as "", so both code flags end up false by default. Because the
     * flags are static on ApplicationContext, each instance's init overwrites them for the whole
     * app.
     */
    private void init() {
        if (retrieveStringFromPreff("settings_use_long_codes").equals("true")) {
            ApplicationContext.useLongCommands = true;
        } else {
            ApplicationContext.useLongCommands = false;
        }
        // A non-empty manual setting overrides the automatic one. For example,
        // settings_use_long_codes "true" with settings_use_long_codes_manual "false" leaves
        // useLongCommands false.
        if (!retrieveStringFromPreff("settings_use_long_codes_manual").equals("")) {
            if (retrieveStringFromPreff("settings_use_long_codes_manual").equals("true")) {
                ApplicationContext.useLongCommands = true;
            } else {
                ApplicationContext.useLongCommands = false;
            }
        }

        if (retrieveStringFromPreff("settings_use_wtf_code").equals("true")) {
            ApplicationContext.useWtfCodes = true;
        } else {
            ApplicationContext.useWtfCodes = false;
        }

        // Haptic feedback is on unless the preference holds a value other than "true".
        if (retrieveStringFromPreff("haptic_feedback","true").equals("true")) {
            hapticFeedback = true;
        } else {
            hapticFeedback = false;
        }
    }

    /**
     * Re-reads all preference-driven flags. Call it after settings change, because the values are
     * cached only when init runs.
     */
    public void resetSettings() {
        init();
    }

    /**
     * Returns "" instead of null for an absent key, so the equals checks in init are safe on a
     * fresh install.
     */
    public String retrieveStringFromPreff(String key) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        return remotePreffs.getString(key, "");
    }

    public String retrieveStringFromPreff(String key, String defaultVal) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        return remotePreffs.getString(key, defaultVal);
    }


    /**
     * Sends through the internal IR blaster by way of sendIrCode, which skips blank codes and
     * prints any exception instead of passing it on.
     */
    public void sendIRCode(String code, int repeatCount, boolean isHex) throws InfraredException {
        sendIrCode(IRFactory.getInternalIRBlaster(), code, repeatCount);
    }

    /**
     * Estimates how long a code takes to transmit, in milliseconds. The code is comma separated:
     * the first value is the carrier frequency and the rest are durations. The durations are
     * summed and integer-divided by the frequency to get whole seconds, and 100 ms is added.
     * Example: "38000,40000,36000" sums to 76000, giving 2 s, so the result is 2100. Any sum below
     * the frequency gives 100.
     */
    public static long getCodeDuration(String code) {
        long duration = 200;
        try {
            String []codes = code.split(",");
            int freq = 40000;
            try {
                // An unparsable first value leaves the frequency at 40000.
                freq = Integer.parseInt(codes[0]);
            } catch (Exception e) {

            }
            int len = codes.length-1;
            boolean lenChanged = false;
            if ((len) % 2 == 1) {
                len++;
                lenChanged = true;
            }
            int[] mod = new int[len];
            if (lenChanged) {
                mod[len - 1] = 0xFE;
            }
            int total = 0;
            for (int i = 1; i < codes.length; i++ ) {
                // An unparsable duration, or a frequency of 0 (division by zero), throws into the
                // outer catch, and the 200 ms default is returned.
                total += Integer.parseInt(codes[i]);
            }
            // Integer division truncates, so 1.9 s of signal counts as 1 s.
            int seconds = total / freq;
            duration = seconds * 1000 + 100;
        } catch (Exception e) {

        }
        return duration;
    }

    /**
     * Returns the WifiRemote already stored under the same id. Otherwise it stores defaultRem and
     * returns it, so callers share one instance per id.
     */
    private WifiRemote cacheRemote(WifiRemote defaultRem) {
        String key = defaultRem.getId();
        WifiRemote remote;
        if (ApplicationContext.WIFI_REMOTES_CACHE.containsKey(key)) {
            remote = ApplicationContext.WIFI_REMOTES_CACHE.get(key);
        } else {
            ApplicationContext.WIFI_REMOTES_CACHE.put(key, defaultRem);
            remote = defaultRem;
        }
        return remote;
    }

    /**
     * Plays the track at once if connected. Otherwise it toasts, connects through wrem.connect,
     * and plays only in onDeviceConnected. A failed connect only toasts.
     */
    void playTrack(final WifiRemote wrem, final TrackInfo track) {
        if (!wrem.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "reconnecting...", Toast.LENGTH_SHORT).show();
                }
            });
            wrem.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    wrem.playTrack(track);
                }

                @Override
                public void onConnectFailed(int errCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "couldn't reconnect", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            wrem.playTrack(track);
        }
    }

    /**
     * Shows a three-line text input dialog. The entered text reaches onDataReturned, which hides
     * the dialog and sends the text, connecting first when needed. The popup is built here, so
     * this must be called on the UI thread, as sendWifiCode does through runOnUiThread.
     */
    void sendText(final WifiRemote wrem) {
        final PopupBuilder builder = new PopupBuilder(ctx, PopupBuilder.TYPE.OK_CANCEL);
        builder.setOKLeftButton(ctx.getResources().getString(R.string.wifi_send_text));
        builder.setCancelRightButton(ctx.getResources().getString(R.string.cancel));
        builder.setTitle(ctx.getString(R.string.wifi_send_text_title));
        builder.addEditView(new PopupBuilder.IDialogDataReturn() {
            @Override
            public boolean ok() {
                return false;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }

            @Override
            public void onDataReturned(final String data) {
                Logger.d("String DATA RETURNED " + data);
                builder.hide();
                // A null remote closes the dialog without sending anything.
                if (wrem != null) {
                    if (!wrem.isConnected()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, "reconnecting...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        wrem.connect(new OnWifiConnectCallback() {
                            @Override
                            public void onDeviceConnected() {
                                wrem.sendText(data);
                            }

                            @Override
                            public void onConnectFailed(int errCode) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, "couldn't reconnect", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    } else {
                        wrem.sendText(data);
                    }
                }
            }
        });
        builder.setEditorLines(3);
        builder.display();
    }


    /**
     * Asks the blaster registered under this id whether it can record codes.
     */
    public boolean supportsIRLearning(String IrBlasterId)
    {
        return IRFactory.getBlaster(IrBlasterId).supportsIRLearning();
    }

    /**
     * Delegates to the blaster found by id. Received codes arrive through the listener, not as a
     * return value.
     */
    public void waitForIRCode(String IrBlasterId, IRCommunication.IRCodeReceiver listener)
    {
        IRFactory.getBlaster(IrBlasterId).waitForIRCode(listener);
    }

    /**
     * Frees only the internal blaster. A failure is printed and not rethrown.
     */
    public void releaseIrResources()
    {
        try {
            IRFactory.getInternalIRBlaster().releaseResources();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Same as sendCode with no UI helper, so no sending indicator is shown.
     */
    public void sendCode(final Item fct) {
        sendCode(fct, null);
    }

      /**
       * Runs the blocking sendItemCommandSync on a new thread so the caller is not held by its
       * sleeps.
       */
      public void sendCode(final Item fct, final RemoteMainUI uiHelper) {
        Logger.d("sending command", fct.getFunction() + " => " + fct.getCode1());

        // Single commands get the sending indicator and maximum thread priority. Macros run on a
        // normal-priority thread with no indicator.
        if (!fct.isMacro()) {
            Logger.d("IS SINGLE COMMAND < SEND MULTIPLE CODES ");
            if (uiHelper != null) uiHelper.showCodeSending();
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        sendItemCommandSync(fct, fct.getRepeat_count());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached even when sending throws, because the exception is caught above, so
                    // the indicator is always hidden. It is called from the worker thread, not the
                    // UI thread.
                    if (uiHelper != null) uiHelper.hideCodeSending();
                }
            };
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            Logger.d("IS MACRO COMMAND < SEND MACRO CODES");
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        sendItemCommandSync(fct, fct.getRepeat_count());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }
    }

    /**
     * send a signal to the wifi remote depending on the previous function state
     */
    private void toggleWifiState(final WifiRemote wrem, Item fct) {
        // Starts from the toggle value stored on the key. A value cached for the same device and
        // key takes precedence, so repeated presses alternate even when the Item is recreated.
        boolean prevState = fct.getWifiExtraKey().isToggleValue();

        // Includes the MAC address, so the same extra key on two devices keeps separate states.
        final String key = wrem.getMacAddress() + "_" + fct.getWifiExtraKey().getId() + "_" + fct.getWifiExtraKey().getName();
        boolean newState;
        synchronized (stateCache) {
            if (stateCache.containsKey(key)) {
                prevState = ((boolean)stateCache.get(key));
            }

            // Flips the state: a previous false sends true, and a previous true sends false.
            if (!prevState){
                //set true
                newState = true;
            } else {
                //set false
                newState = false;
            }
            // Written inside the lock, so two concurrent presses read and flip in turn and do not
            // both send the same value.
            stateCache.put(key, new Boolean(newState));
        }

        // The flipped value is stored on the key before sending, so sendExtraKey transmits the new
        // state.
        fct.getWifiExtraKey().setToggleValue(newState);
        wrem.sendExtraKey(fct.getWifiExtraKey());
    }

    /**
     * Sets a volume level over Wi-Fi. Non-Wi-Fi items and a null remote are logged and ignored.
     */
    public void setWifiVolume(final WifiRemote wrem, final Item fct, final int volume) {
        if (!fct.isWifi()) {
            Logger.e("#wifi button", "tried to send IR function over wifi. are you nuts?");
            return;
        } else if (wrem == null) {
            Logger.e("#wifi button", "no wifi remote in the remote object");
            return;
        }
        // Gives the remote the application context, not ctx, which may be an Activity.
        wrem.setCtx(ctx.getApplicationContext());
        if (!wrem.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "reconnecting...", Toast.LENGTH_SHORT).show();
                }
            });
            // Reconnects through ApplicationContext.connectWifiRemote instead of wrem.connect. The
            // volume is applied only after the connection succeeds.
            ApplicationContext.getAppContext().connectWifiRemote(wrem, new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    wrem.setVolume(volume);
                }

                @Override
                public void onConnectFailed(int errCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "couldn't reconnect", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            wrem.setVolume(volume);
        }
    }


    /**
     * Handles push-style Wi-Fi codes. Codes starting KEY_EXTRA_ are sent as extra keys, taken from
     * the Item or parsed from code1 when absent. Other KEY_ codes must name a WifiFeature
     * constant, because valueOf throws for any other name. The five named features after that are
     * matched separately.
     */
    public void sendWifiCommand(WifiRemote wrem, Item func) {
        long startExecTime = System.currentTimeMillis();
        if (func.getCode1().startsWith("KEY_")) {
            if (func.getCode1().startsWith("KEY_EXTRA_")) {
                WifiExtraKey extraKey = func.getWifiExtraKey();
                if (extraKey == null) {
                    extraKey = WifiExtraKey.fromSerializedString(func.getCode1());
                }
                wrem.sendExtraKey(extraKey);
            } else {
                wrem.sendButtonKey(WifiFeature.valueOf(func.getCode1().trim()));
            }
        }

        if (func.getCode1().equals(WifiFeature.SCROLL_ASPECT_RATIO.name())) {
            wrem.scrollAspectRatio();
        }
        if (func.getCode1().equals(WifiFeature.MODE_REPEAT.name())) {
            wrem.setModeRepeat();
        }
        if (func.getCode1().equals(WifiFeature.MODE_SHUFFLE.name())) {
            wrem.setModeShuffle();
        }
        if (func.getCode1().equals(WifiFeature.TOGGLE_CROSSFADE.name())) {
            wrem.toggleCrossfade();
        }
        if (func.getCode1().equals(WifiFeature.TOGGLE_FULLSCREEN.name())) {
            wrem.toggleFullscreen();
        }

        long endExecTime = System.currentTimeMillis();
        // Pads fast sends so successive buttons are spaced out. If sending took 5 ms, the thread
        // sleeps 100 ms. If it took 60 ms, it returns at once.
        if (endExecTime - startExecTime < 40) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Decides whether a Wi-Fi code is sent as a plain press by sendWifiCommand. KEY_ codes count
     * unless their extra key is a toggle or slider. Non-KEY_ codes count only for the five
     * features that sendWifiCommand matches by name. Example: a KEY_EXTRA_ code whose key type is
     * TOGGLE returns false.
     */
    public static boolean isPushyButton(Item fct) {
        boolean pushy = true;
        final String key = fct.getCode1();
        if (key.startsWith("KEY_")) {
            if (fct.getWifiExtraKey() == null || fct.getWifiExtraKey().getType() == WifiExtraKey.Type.BUTTON) {
                pushy = true;
            } else {
                pushy = false;
            }
        } else {
            if (key.equals(WifiFeature.MODE_SHUFFLE.name()))
                pushy = true;
            else if (key.equals(WifiFeature.MODE_REPEAT.name()))
                pushy = true;
            else if (key.equals(WifiFeature.TOGGLE_CROSSFADE.name()))
                pushy = true;
            else if (key.equals(WifiFeature.TOGGLE_FULLSCREEN.name()))
                pushy = true;
            else if (key.equals(WifiFeature.SCROLL_ASPECT_RATIO.name()))
                pushy = true;
            else
                pushy = false;
        }
        return pushy;
    }

    /**
     * True only for KEY_ codes carrying an extra key of type TOGGLE. Such codes are sent through
     * toggleWifiState.
     */
    public boolean isToggleButton(Item fct) {
        return fct.getCode1().startsWith("KEY_") && fct.getWifiExtraKey() != null && fct.getWifiExtraKey().getType() == WifiExtraKey.Type.TOGGLE;
    }

    /**
     * True only for KEY_ codes carrying an extra key of type SLIDER. The key is sent as is, with
     * whatever value it holds.
     */
    public boolean isExtraSlider(Item fct) {
        return fct.getCode1().startsWith("KEY_") && fct.getWifiExtraKey() != null && fct.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER;
    }

    /**
     * Sends text directly, with no connection check.
     */
    public void sendWifiText(WifiRemote wrem, String text) {
        wrem.sendText(text);
    }

    /**
     * Sends a Wi-Fi item after checking three things in order: the item is Wi-Fi, it has a parent
     * Remote, and that Remote has a WifiRemote. A failure at any step is logged and the method
     * returns.
     */
    public void sendWifiCode(final Item fct) {
        if (!fct.isWifi()) {
            Logger.e("#wifi button", "tried to send IR function over wifi. are you nuts?");
            return;
        }
        Remote rem = fct.getParentRemote();
        if (rem == null) {
            Log.e("#wifi button", "wifi function with no parent remote... not good! / " + fct.getParent_remote_id());
            return;
        }
        Logger.e("#step", "0.3");
        WifiRemote wrem = rem.getWifi_remote();
        if (wrem == null) {
            Logger.e("#wifi button", "no wifi remote in the remote object [" + rem.getName() + "]");
            return;
        }

        // Sets the context only if the remote has none, so an existing context is not replaced.
        if (wrem.getCtx() == null) wrem.setCtx(ctx.getApplicationContext());

        //push, toggle and slider buttons are sent in the else branch, reconnecting first if needed
        if (!isPushyButton(fct) && !isToggleButton(fct) && !isExtraSlider(fct)) {

            // This branch covers features that open UI or play content. None of them goes through
            // the reconnect logic below.
            Debug.d("Sending: " + fct.getCode1());

            //a custom button (doesn't fit into one of the above types) might need some updates
            if (ctx instanceof RemoteActivity) {
                // UI features open only when ctx is a RemoteActivity. From a service or other
                // context, all but track playback are skipped. The fragment is added to the back
                // stack, so Back removes it.
                if (fct.getCode1().equals(WifiFeature.MOUSE_CURSOR.name())) {
                    FragmentManager fragmentManager = ((RemoteActivity) ctx).getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    FragmentMouseCursor fragment = new FragmentMouseCursor();
                    fragment.setWifiRemote(wrem);
                    fragmentTransaction.add(R.id.fragmentContainer, fragment).addToBackStack("mouse_cursor");
                    fragmentTransaction.commit();
                }

                if (fct.getCode1().equals(WifiFeature.SEND_STRING_TEXT.name())) {
                    final WifiRemote textRemote = wrem;
                    ((RemoteActivity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendText(textRemote);
                        }
                    });
                }

                // Sent without a connection check, unlike the push, toggle and slider codes.
                if (fct.getCode1().equals(WifiFeature.FULL_KEYBOARD.name())) {
                    wrem.sendButtonKey(WifiFeature.valueOf(fct.getCode1().trim()));
                }
                if (fct.getCode1().equals(WifiFeature.GET_CURRENT_PLAYLIST.name()) || fct.getCode1().equals(WifiFeature.GET_ALL_PLAYLISTS.name())) {
                    FragmentManager fragmentManager = ((RemoteActivity) ctx).getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    FragmentBrowseWifiFolder fragment = new FragmentBrowseWifiFolder();
                    // Type 2 selects all playlists. The current playlist uses the fragment's
                    // default type.
                    if (fct.getCode1().equals(WifiFeature.GET_ALL_PLAYLISTS.name())) {
                        fragment.setType(2);
                    }
                    fragment.setWifiRemote(wrem);
                    fragmentTransaction.add(R.id.fragmentContainer, fragment).addToBackStack("get_playlists");
                    fragmentTransaction.commit();
                }
            }
            try {
                // Runs for any ctx type. The track is parsed from JSON in code2, and a parse
                // failure is printed and nothing plays.
                if (fct.getCode1().equals(WifiFeature.PLAY_SPECIFIC_TRACK.name())) {
                    TrackInfo track = TrackInfo.fromJson(fct.getCode2());
                    playTrack(wrem, track);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Disconnected remotes are reconnected first. The send happens in the callback, which
            // may run later on another thread.
            if (!wrem.isConnected()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "reconnecting...", Toast.LENGTH_SHORT).show();
                    }
                });
                Logger.e("#stap", "111111: " + wrem.getClass().getName());
                ApplicationContext.getAppContext().connectWifiRemote(wrem, new OnWifiConnectCallback() {
                    @Override
                    public void onDeviceConnected() {
                        try {
                            // Waits 200 ms after connecting before sending. Each send has its own
                            // try, so an exception in one is swallowed and the later checks still
                            // run.
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                        if (isPushyButton(fct)) {
                            try {
                                sendWifiCommand(wrem, fct);
                            } catch (Exception err) {
                            }
                        }
                        if (isToggleButton(fct)) {
                            try {
                                toggleWifiState(wrem, fct);
                            } catch (Exception err) {

                            }
                        }
                        if (isExtraSlider(fct)) {
                            final WifiExtraKey extraKey = fct.getWifiExtraKey();
                            if (extraKey != null) {
                                try {
                                    wrem.sendExtraKey(extraKey);
                                } catch (Exception err) {
                                }
                            }
                        }
                    }

                    @Override
                    public void onConnectFailed(int errCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, "couldn't reconnect", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            } else {
                // The three predicates exclude each other, since pushy requires no extra key or a
                // BUTTON key, so at most one send happens here. Any exception is swallowed.
                try {
                    if (isPushyButton(fct)) {
                        sendWifiCommand(wrem, fct);
                    }
                    if (isToggleButton(fct)) {
                        toggleWifiState(wrem, fct);
                    }
                    if (isExtraSlider(fct)) {
                        final WifiExtraKey extraKey = fct.getWifiExtraKey();
                        if (extraKey != null) {
                            wrem.sendExtraKey(extraKey);
                        }
                    }
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Blank or null codes are skipped without an error. Codes are always sent as non-hex, and
     * blaster errors are printed, not rethrown.
     */
    public void sendIrCode(IRCommunication blaster, String code, int repeat) {
        try {
            if (code != null && code.trim().length() != 0) {
                blaster.sendIRCode(code, repeat, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking send on the calling thread, the same as sendItemCommandSync.
     */
    public void sendCodeSync(final Item fct, int repeatCount) {
        sendItemCommandSync(fct, repeatCount);
    }

    /**
     * Blocks until the item, and every step of a macro, has been sent and its pacing sleep has
     * finished. For this reason sendCode calls it on a worker thread. Macro steps call it
     * recursively.
     */
    public void sendItemCommandSync(final Item fct, int repeatCount) {
        if (fct == null) return;

        Analytics.sendUserEvent(
                "send_command",
                Analytics.getSubtype(fct),
                "command",
                Analytics.getType(fct),
                Analytics.getRemoteId(fct),
                Analytics.getName(fct),
                ""
        );

        // The || short-circuits, so network prefixes are checked only when no action prefix
        // matched. Either match ends the call before the Goagal analytics event, haptics and any
        // Wi-Fi or IR send.
        if (handleItemActionCommand(fct) || handleItemNetworkCommand(fct)) return; // these don't enclose IR or Wifi commands

        try {
            // Failures in the analytics call are printed so they never block the send.
            if (!fct.isMacro())
                GoagalAnalytics.get(ctx).sendUserEvent("remote_command", fct.getFunction());
            else
                GoagalAnalytics.get(ctx).sendUserEvent("remote_macro", fct.getMacro_name());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!fct.isMacro()) {
            if (hapticFeedback) {
                Utils.vibrateButton();
            }
            if (fct.isWifi()){
                sendWifiCode(fct);
            } else {
                try {
                    long start = System.currentTimeMillis();
                    String codeToSend = fct.getCodeToSend();
                    sendIrCode(IRFactory.getBlaster(fct.getIr_blaster_id()), codeToSend, repeatCount);
                    long end = System.currentTimeMillis();
                    // A send that returns in under 20 ms is followed by a sleep for the code's
                    // estimated duration from getCodeDuration, such as 2100 ms for 2 s of signal.
                    // This keeps the next code in a macro from starting while the previous one may
                    // still be transmitting.
                    if (end-start < 20) {
                        try {
                            Thread.sleep(getCodeDuration(codeToSend));
                        } catch (Exception err) {

                        }
                    } else if (Utils.isHTC()) {
                        //we will sleep for 20 miliseconds
                        try {
                            Thread.sleep(20);
                        } catch (Exception err) {

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            //long macros are handed to the service, the rest are executed here
            if (!(ctx instanceof InfraredService) && isMacroLong(fct)) {
                // Macros with a delay longer than 20 s are sent to InfraredService. Inside that
                // service the check fails, so the macro runs inline and is not re-dispatched
                // again.
                Debug.d(TAG + " MACRO LONG OPEN SERVICE");

                Intent commandIntent = new Intent(ctx, InfraredService.class);
                commandIntent.setAction("com.welvivio.remote.ACTION_SEND_COMMAND");
                commandIntent.putExtra("function", fct);
                // Gives each intent distinct data from the current time, so two command intents
                // never compare equal under Intent.filterEquals.
                commandIntent.setData(Uri.parse("file://" + System.currentTimeMillis()));
                ctx.startService(commandIntent);
            } else {

                Debug.d(TAG + " MACRO EXECUTE START");

                try {
                    // Iterates a copy of the list, so changes to the macro's items during a long
                    // run do not disturb this loop. Delay items sleep for their length, and all
                    // other items, including nested macros, are sent recursively.
                    for (final Item code : new ArrayList<Item>(fct.getMacro_items())) {
                        if (code.isDelay()) {
                            try {
                                Thread.sleep(code.getDelay_length());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sendItemCommandSync(code, code.getRepeat_count());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Debug.d(TAG + " FINISHED EXECUTING MACRO");
            }
        }
    }

    /**
     *
     * @param fct
     * @return true if this is handled as a network command
     */
    public boolean handleItemNetworkCommand(final Item fct) {
        // Matches code1 prefixes for raw TCP, raw UDP, HTTP GET and HTTP POST. Each starts its
        // request on a new thread, sleeps 130 ms on the calling thread, and returns true no matter
        // whether the request succeeds. A null code1, or any other prefix, returns false.
        if (fct.getCode1() != null) {
            if (fct.getCode1().startsWith("network_raw_tcp")) {
                new Thread() {
                    public void run() {
                        NetUtils.sendItemTCPData(fct);
                    }
                }.start();
                try {
                    Thread.sleep(130);
                } catch (Exception e) {

                }
                return true;
            } else if (fct.getCode1().startsWith("network_raw_udp")) {
                new Thread() {
                    public void run() {
                        NetUtils.sendItemUDPData(fct);
                    }
                }.start();
                try {
                    Thread.sleep(130);
                } catch (Exception e) {

                }
                return true;
            } else if (fct.getCode1().startsWith("network_http_get")) {
                new Thread() {
                    public void run() {
                        try {
                            String url = fct.getCode2();
                            // URLs that do not start with "http" are opened with ACTION_VIEW.
                            // Because the application context is used, FLAG_ACTIVITY_NEW_TASK is
                            // required. Other URLs are fetched and the response is not used.
                            if (!url.toLowerCase().startsWith("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ApplicationContext.getAppContext().startActivity(intent);
                            } else {
                                HttpConnectionUtils.readFromUrl(url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                try {
                    Thread.sleep(130);
                } catch (Exception e) {
                }
                return true;
            } else if (fct.getCode1().startsWith("network_http_post")) {
                new Thread() {
                    public void run() {
                        String url = fct.getCode2();
                        // POST parameters are parsed from the item's extra field. The URL comes
                        // from code2.
                        HashMap<String, String> params = ApiConnect.retrievePostparams(fct.getExtra());
                        try {
                            HttpConnectionUtils.doPost(params, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                try {
                    Thread.sleep(130);
                } catch (Exception e) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param fct
     * @return true if the action was handled
     */
    public boolean handleItemActionCommand(final Item fct) {
        // Matches code1 prefixes for in-app actions and returns true once one has been performed.
        // code2 carries the argument: a remote id, MAC address, package name, "email:tag" pair or
        // task name. A null code1, or no matching prefix, returns false.
        if (fct.getCode1() != null) {
            if (fct.getCode1().startsWith("action_show_remote")) {
                final Intent i = new Intent(ctx, StartActivity.class);
                // Stores the target remote id as the last used remote before StartActivity opens,
                // so it shows that remote.
                ApplicationContext.getAppContext().putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, fct.getCode2());
                // Starting an Activity from a non-Activity context, such as a service or the
                // floating remote, requires FLAG_ACTIVITY_NEW_TASK.
                if (!(ctx instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(i);
                try {
                    // Closes system dialogs such as the notification shade, so the remote that
                    // opens is not covered by them.
                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    ctx.sendBroadcast(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Closes the current Activity so StartActivity replaces it. MacroFunctionsActivity
                // is left open.
                if (ctx instanceof Activity && !(ctx instanceof MacroFunctionsActivity)) {
                    ((Activity)ctx).finish();
                }
                return true;
            } else if (fct.getCode1().startsWith("action_show_chathead")) {
                // Starts the service with the intent IntentUtils builds, without changing the
                // floating_remote preference.
                ctx.startService(IntentUtils.getShowChatHeadIntent(ctx));
                return true;
            } else if (fct.getCode1().startsWith("action_enable_chathead")) {
                //trigger chathead start
                ApplicationContext.getAppContext().putStringToPreff("floating_remote", "true");
                // The preference is written before the service starts, and the disable branch
                // writes "false" before stopping it.
                ApplicationContext.getAppContext().startService(new Intent(ApplicationContext.getAppContext(), ChatHeadService.class));
                return true;
            } else if (fct.getCode1().startsWith("action_disable_chathead")) {
                //stop the chathead
                ApplicationContext.getAppContext().putStringToPreff("floating_remote", "false");
                ApplicationContext.getAppContext().stopService(new Intent(ApplicationContext.getAppContext(), ChatHeadService.class));
                return true;
            } else if (fct.getCode1().startsWith("action_wake_on_lan")) {
                String mac = fct.getCode2();
                // The MAC address is taken from code2 as is.
                NetUtils.wakeOnLan(mac);
                return true;
            } else if (fct.getCode1().startsWith("action_open_app")) {
                // The package name comes from code2. A package with no launch intent opens
                // nothing, but the call still returns true.
                Intent launchIntent = ApplicationContext.getAppContext().getPackageManager().getLaunchIntentForPackage(fct.getCode2());
                if (launchIntent != null) {
                    if (!(ctx instanceof Activity)) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    ctx.startActivity(launchIntent);
                }
                return true;
            } else if (fct.getCode1().startsWith("action_ifttt_trigger")) {
                // code2 is split on ':' and its first two parts are posted as email and tag on a
                // background thread.
                String args [] = fct.getCode2().split(":");
                final HashMap <String, String> hashArgs = new HashMap<String, String>();
                hashArgs.put("email", args[0]);
                hashArgs.put("tag", args[1]);
                new Thread() {
                    public void run () {
                        try {
                            HttpConnectionUtils.doPost(hashArgs, Globals.IFTTT_TRIGER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                return true;
            } else if (fct.getCode1().startsWith("action_run_tasker_task")) {
                // The task name in code2 is passed to Utils.executeTaskerTask.
                Utils.executeTaskerTask(fct.getCode2());
                return true;
            } else if (fct.getCode1().startsWith("action_show_notif")) {
                //show the small notification
                ApplicationContext.getAppContext().putStringToPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE, NotificationEditorActivity.NOTIF_ON);
                // Saves the ON state first, then starts the service that shows the small
                // notification.
                Intent intent = new Intent(ApplicationContext.getAppContext(), NotificationService.class);
                ApplicationContext.getAppContext().startService(intent);
                return true;
            } else if (fct.getCode1().startsWith("action_hide_notif")) {
                //hide the small notification
                ApplicationContext.getAppContext().putStringToPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE, NotificationEditorActivity.NOTIF_OFF);
                // Cancels the small notification by its id and stops its service after saving the
                // OFF state.
                NotificationManager mNotificationManager = (NotificationManager) ApplicationContext.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(NotificationService.NOTIFICATION_SMALL_ID);
                Intent intent = new Intent(ApplicationContext.getAppContext(), NotificationService.class);
                ApplicationContext.getAppContext().stopService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * True if any direct delay step is longer than 20000 ms. A delay of exactly 20000 ms does not
     * count, and delays inside nested macros are not examined.
     */
    public static boolean isMacroLong(Item fct) {
        for (final Item code : fct.getMacro_items()) {
            if (code.isDelay() && code.getDelay_length() > 20000) return true;
        }
        return false;
    }

    /**
     * Returns the clock time, in 24-hour HH:mm, at which the macro's direct delays would end if it
     * started now, not a duration. Example: at 14:50, delays totalling 600000 ms give "15:00".
     * Delays inside nested macros are not added.
     */
    public static String getTotalDelayPerMacro(Item fct) {
        long time = 0;
        for (final Item code : fct.getMacro_items()) {
            if (code.isDelay()) time += code.getDelay_length();
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, (int)time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(cal.getTime());
    }
}
