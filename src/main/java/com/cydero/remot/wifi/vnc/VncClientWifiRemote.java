/*
 * Adapts the generic WifiRemote interface to a VNC session by turning input into action objects
 * that are handed to executeAction. A RemoteController, bound to a main-thread Handler built from
 * the current Context, is started before connect or discovery actions are queued. Key events
 * arrive at the @Subscribe handlers, taps and cursor moves arrive through the mouse methods, and
 * extra keys arrive through sendExtraKey. The VNCConnection is supplied through setConnection and
 * shut down by disconnect, which also stops the controller and unregisters from the bus. Media,
 * playlist and volume calls do nothing or return null here.
 */
package com.cydero.remot.wifi.vnc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyDownEvent;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.control.ConnectAction;
import com.cydero.remot.wifi.vnc.control.DiscoverAction;
import com.cydero.remot.wifi.vnc.control.ExtraKeyAction;
import com.cydero.remot.wifi.vnc.control.KeyAction;
import com.cydero.remot.wifi.vnc.control.MousePointerAction;
import com.cydero.remot.wifi.vnc.control.WiFiKeyAction;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class VncClientWifiRemote extends WifiRemote {
	
	private static final String TAG = "VncClientWifiRemote";

    /**
     * Each id is the String hash of a fixed text, so ids are the same in every run and instance.
     * The numeric values are set in the static block below.
     */
    public static final WifiExtraKey CTRL_KEY = new WifiExtraKey("CTRL".hashCode(), "CTRL", WifiExtraKey.Type.TOGGLE);
    public static final WifiExtraKey ALT_KEY = new WifiExtraKey("ALT".hashCode(), "ALT", WifiExtraKey.Type.TOGGLE);
    public static final WifiExtraKey CAPS_LOCK_KEY = new WifiExtraKey("CAPS LOCK".hashCode(), "CAPS LOCK", WifiExtraKey.Type.TOGGLE);
    public static final WifiExtraKey SHIFT_KEY = new WifiExtraKey("SHIFT".hashCode(), "SHIFT", WifiExtraKey.Type.TOGGLE);
    public static final WifiExtraKey WIN_KEY = new WifiExtraKey("WIN_KEY".hashCode(), "<img src=\"button_icon_media_center\">", WifiExtraKey.Type.BUTTON);
    public static final WifiExtraKey DEL_KEY = new WifiExtraKey("DEL_KEY".hashCode(), "DELETE", WifiExtraKey.Type.BUTTON);
    public static final WifiExtraKey MENU_KEY = new WifiExtraKey("MENU_KEY".hashCode(), "<img src=\"button_icon_main_menu\">", WifiExtraKey.Type.BUTTON);
    public static final WifiExtraKey INS_KEY = new WifiExtraKey("INS_KEY".hashCode(), "INSERT", WifiExtraKey.Type.TOGGLE);
    
    static {
    	// Values are assigned here rather than in the constructors; CAPS_LOCK_KEY and SHIFT_KEY
    	// both receive 0x01.
    	CTRL_KEY.setValue(0x04);
    	ALT_KEY.setValue(0x02);
    	CAPS_LOCK_KEY.setValue(0x01);
    	SHIFT_KEY.setValue(0x01);
    	WIN_KEY.setValue(0xFFEB);
    	DEL_KEY.setValue(0xFFFF);
    	MENU_KEY.setValue(0xFF67);
    	INS_KEY.setValue(0xFF63);
    }
    
    /**
     * Static initializers run in textual order, so every key already has its value when this array
     * is built. The array holds the same instances as the constants above.
     */
    public static final WifiExtraKey[] META_KEYS = {
    	CTRL_KEY,
    	ALT_KEY,
    	CAPS_LOCK_KEY,
    	SHIFT_KEY,
    	WIN_KEY,
    	DEL_KEY,
    	MENU_KEY,
    	INS_KEY
    };

    /**
     * Transient, so Java serialization leaves it out; on a deserialized object it stays null until
     * setCtx runs initialize again.
     */
    private transient RemoteController remoteController;
    private VNCConnection connection;

	public void setConnection(VNCConnection connection) {
		this.connection = connection;
	}

	public VNCConnection getConnection() {
		return connection;
	}

	/**
	 * Leaves remoteController null, so setCtx must be called before connect, disconnect or
	 * discoverDevices, each of which dereferences it.
	 */
	public VncClientWifiRemote() {
	}

	public VncClientWifiRemote(Context context) {
		super(context);
		initialize(context);
	}

	@Override
	public void setCtx(Context context) {
		super.setCtx(context);
		initialize(context);
	}

	/**
	 * A running controller is kept and only pointed at the new Context's main looper, so a live
	 * session survives a Context change. A missing or stopped controller is replaced by a new one
	 * bound to this remote.
	 */
	private void initialize(Context context) {
		Handler mainThreadHandler = new Handler(context.getMainLooper());
		if (remoteController != null && remoteController.isRunning()) {
			remoteController.setMainThreadHandler(mainThreadHandler);
		} else {
			remoteController = new RemoteController(this, mainThreadHandler);
		}
	}
	
	@Override
	public void stopDeviceConnection() {
		disconnect();
	}
	
	/**
	 * Both stop paths go through disconnect, so stopping discovery also shuts down any open
	 * connection.
	 */
	@Override
	public void stopDeviceDiscovery() {
		disconnect();
	}

	/**
	 * Returns true whatever the controller or connection state; isConnected is the method that
	 * checks them.
	 */
	public boolean isStarted() {
		return true;
	}

	@Override
	public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {

	}

	@Override
	public void connect(OnWifiConnectCallback connectListener) {
		// The controller is started first so that it is running when the ConnectAction is queued.
		// The callback travels with the action and is not called here.
		if (!remoteController.isRunning()) {
			remoteController.start();
		}
        ConnectAction connectAction = new ConnectAction(connectListener);
        executeAction(connectAction);
	}

	@Override
	public boolean isConnected() {
		// All three must hold: a connection set through setConnection, that connection reporting
		// itself connected, and a running controller. A null connection short-circuits before
		// remoteController is touched.
		return connection != null && connection.isConnected() && remoteController.isRunning();
	}

	@Override
	public void disconnect() {
        // Order is bus unregistration, then controller stop, then connection shutdown. The
        // connection field keeps its object after shutdown.
        OttoBus.unregister(this);
        remoteController.stop();
		if (connection != null) {
			connection.shutdown();
		}
	}

	@Override
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
		// As in connect, the controller is made to run first; the DiscoverAction then carries a
		// NetInfo built from the given Context.
		if (!remoteController.isRunning()) {
			remoteController.start();
			Log.d("VNC discoverDevices", " main controller started! ");
		}
		Log.d("VNC discoverDevices", " SHOULD START! ");

		DiscoverAction discoverAction = new DiscoverAction(discoveryListener, new NetInfo(ctx));
		executeAction(discoverAction);
	}

	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		// Builds a fresh list through getSupportedFeatures on every call and scans it with equals,
		// which for an enum is identity; for example, KEY_HOME gives true.
		ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();
		for (WifiFeature f : supportedFeatures) {
			if (f.equals(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handle keys pressed on the remote activity and forward them to the VNC server.
	 */
	@Subscribe
	public void onKeyDown(RemoteActivityKeyDownEvent event) {
		int keyCode = event.keyCode;
		KeyEvent evt = event.event;
		Log.d(TAG, "Input: key down: " + evt.toString());

		// Back is only forwarded when it comes from the system, and then as Escape.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This is an equality test, not a bit test: a Back event whose flags include
			// FLAG_FROM_SYSTEM together with any other flag is dropped.
			if (evt.getFlags() != KeyEvent.FLAG_FROM_SYSTEM) {
				return;
			} else {
				keyCode = KeyEvent.KEYCODE_ESCAPE;
			}
		}
		processLocalKeyEvent(keyCode, evt);
	}

	/**
	 * Handle keys released on the remote activity and forward them to the VNC server.
	 */
	@Subscribe
	public void onKeyUp(RemoteActivityKeyUpEvent event) {
		int keyCode = event.keyCode;
		KeyEvent evt = event.event;
		Log.d(TAG, "Input: key up: " + evt.toString());

		// As on key down, Back is sent as Escape, so the Escape pressed on key down is released.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyCode = KeyEvent.KEYCODE_ESCAPE;
		}
		processLocalKeyEvent(keyCode, evt);
	}

	private void processLocalKeyEvent(int keyCode, KeyEvent evt) {
		// Down and up events share this path. The KeyAction carries the possibly rewritten key
		// code together with the original KeyEvent.
		KeyAction keyAction = new KeyAction(keyCode, evt);
		executeAction(keyAction);
	}

    public void toggleKeyboard() {
    	// Needs the Context from setCtx or the Context constructor. SHOW_FORCED keeps the soft
    	// keyboard open until it is explicitly toggled or hidden.
    	InputMethodManager imm = (InputMethodManager) getCtx().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		// The cases fall through to a single add, so each listed feature is included and all
		// others hit the default. The list follows enum declaration order.
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
		for (WifiFeature feature : WifiFeature.values()) {
			switch (feature) {

                // standard
                case KEY_POWEROFF:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_UP:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_SELECT:
                case KEY_EXIT:
                // custom
                case FULL_KEYBOARD:
                case TOGGLE_FULLSCREEN:

                case KEY_HOME:
                case KEY_BACK:
                case KEY_PREV_TRACK:
                case KEY_MENU:
                case SEND_STRING_TEXT:
                case MOUSE_CURSOR:
                    supportedFeatures.add(feature);
                    break;
                default: break;					
			}
		}
		return supportedFeatures;
	}

	@Override
	public WifiRemoteState getRemoteState() {
		// Returns null, so callers must not dereference the state.
		return null;
	}

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

	}

	@Override
	public List<WifiExtraKey> getExtraKeys() {
		// Builds a new list on every call through an instance initializer. Ids hash "Function1" to
		// "Function12", while names are "F1" to "F12". Values count up from 0xFFBE: i = 1 gives
		// 0xFFBE, and i = 12 gives 0xFFBE + 11 = 0xFFC9.
		return new ArrayList<WifiExtraKey>() {
			{
				for (int i = 1; i <= 12; i++) {
					WifiExtraKey fKey = new WifiExtraKey(("Function" + i).hashCode(), "F" + i);
					fKey.setValue(0xFFBE + (i - 1));
					add(fKey);
				}
			}
		};
	}

	@Override
	public void sendExtraKey(WifiExtraKey key) {
		// The key is wrapped as it is, so the value and type it carries reach the action
		// unchanged.
		ExtraKeyAction extraKeyAction = new ExtraKeyAction(key);
		executeAction(extraKeyAction);
	}

	@Override
	public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey featExtraKey) {
		// Sets the name, and for TOGGLE_FULLSCREEN also the type, on the object the superclass
		// returned. Features without a case come back unchanged.
		WifiExtraKey extraKey = super.getExtraKeyForFeature(featExtraKey);
		switch (featExtraKey) {
			case KEY_SELECT:
				extraKey.setName("ENTER");
				break;
				case KEY_EXIT:
				extraKey.setName("ESC");
				break;
			case KEY_BACK:
				extraKey.setName("END");
				break;
			case KEY_PREV_TRACK:
				extraKey.setName("BACKSPACE");
				break;
			case KEY_NEXT_TRACK:
				extraKey.setName("DELETE");
				break;
			case TOGGLE_FULLSCREEN:
				extraKey.setName("SCREEN");
				extraKey.setType(WifiExtraKey.Type.VNC_LAUNCHER);
				break;
            default:
                break;
        }
        return extraKey;
    }

	/**
	 * Modifier bitmask: addKeyFlags combines masks with OR and removeKeyFlags clears them with AND
	 * NOT. For example, adding 0x04 and then 0x02 gives 0x06, and removing 0x04 leaves 0x02.
	 * Removing a mask that is not set changes nothing.
	 */
	private int keyFlags = 0;

	// flag : 2^n. eg: 0x01 0x02 ... 0x40
	public void addKeyFlags(int mask) {
		keyFlags |= mask;
	}

	public void removeKeyFlags(int mask) {
		keyFlags &= ~mask;
	}

	public int getKeyFlags() {
		return keyFlags;
	}

	/**
	 * The sound, playlist and playback calls from here down to toggleFullscreen have empty bodies
	 * or return null for this remote.
	 */
	@Override
	public void setVolume(int volume) {

	}

	@Override
	public void setUnitVolume(String unitId, int volume) {

	}

	@Override
	public void setBass(int bass) {

	}

	@Override
	public void setTreble(int treble) {

	}

	@Override
	public void setBalance(int balance) {

	}

	@Override
	public List<WifiUnit> getAvailableUnits()
	{
		// Returns null, so callers must check before iterating.
		return null;
	}

	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener onPlaylistsLoadedListener) {

	}

	@Override
	public void browse(WifiFolder root, OnPlaylistLoadListener onPlaylistLoadListener) {

	}

	@Override
	public void seek(int seek) {

	}

	@Override
	public void playTrack(TrackInfo track) {

	}

	@Override
	public void setModeRepeat() {

	}

	@Override
	public void setModeShuffle() {

	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener onPlaylistLoadListener) {

	}

	@Override
	public void scrollAspectRatio() {

	}

	@Override
	public void toggleCrossfade() {

	}

	@Override
	public TrackInfo getCurrentTrack() {
		// Returns null, so callers must not dereference the track.
		return null;
	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

	}

	@Override
	public void toggleFullscreen() {

	}

	@Override
	public void mouseRightTap() {
        Log.d("VNC mouse@@rightTap", " RIGHT TAP ");
        // Queues two actions in order: an event built as (0, 4), then one built as (0, 0), so
        // every press is followed by the release.
        MousePointerAction action = new MousePointerAction(new MousePointerAction.MouseEvent(0, 4));
        executeAction(action);
		MousePointerAction releaseAction = new MousePointerAction(new MousePointerAction.MouseEvent(0, 0));
		executeAction(releaseAction);
	}

	@Override
	public void mouseLeftTap() {
        Log.d("VNC mouse@@leftTap", " LEFT TAP ");
		// Same press-then-release pair as mouseRightTap, with 1 in place of 4.
		MousePointerAction action = new MousePointerAction(new MousePointerAction.MouseEvent(0, 1));
		executeAction(action);
		MousePointerAction releaseAction = new MousePointerAction(new MousePointerAction.MouseEvent(0, 0));
		executeAction(releaseAction);
	}

	@Override
	public void mouseMoveCursor(int x, int y) {
		// Sends x and y with both trailing arguments 0; the tap methods also use 0 as the second
		// value in their release events.
		MousePointerAction action = new MousePointerAction(new MousePointerAction.MouseEvent(x, y, 0, 0));
		executeAction(action);
	}

	@Override
	public void sendButtonKey(WifiFeature key) {
		// The WifiFeature is wrapped unchanged, and WiFiKeyAction turns it into VNC input.
		WiFiKeyAction wiFiKeyAction = new WiFiKeyAction(key);
		executeAction(wiFiKeyAction);
	}

	@Override
	public void sendKeyboardKey(char character) {
	}

	@Override
	public void sendText(String text) {
	}
}
