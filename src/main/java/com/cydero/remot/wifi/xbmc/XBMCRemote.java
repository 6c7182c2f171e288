/*
 * Drives a JSON-over-HTTP media center as a WifiRemote. Each command maps a WifiFeature to a
 * method name through XBMCMapFeatures, has XBMCCommunication build the JSON, and posts it with
 * HttpConnectionUtils.doPostJson, mostly on short-lived background threads. Shared state sits in
 * the xbmc object (address, credentials, current method, player id, volume) and in comm (parsed
 * track and folder); initSendCommand refreshes that state with a blocking query before most
 * commands read it. connect verifies the host, then on the main thread marks the remote connected
 * and starts an UpdaterThread that polls the current track about every five seconds for registered
 * listeners.
 */
package com.cydero.remot.wifi.xbmc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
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

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class XBMCRemote extends WifiRemote{
	public String TAG = " # XBMCRemote.java";

	
	/**
	 * Stays null with the no-argument constructor until setCtx runs; connect posts its result
	 * through it, so a context must be supplied first.
	 */
	transient Handler mainHandler = null;
	
	/**
	 * xbmcConnect only serves discovery; xbmc and comm are the shared target and message builder
	 * that every command thread reads and rewrites.
	 */
	private 	transient		XBMCConnection		xbmcConnect;
					transient 	XBMCObject 				xbmc;
					transient	XBMCCommunication 		comm;
	private         transient   UpdaterThread          updaterThread = null;
	private boolean connected = false;
	public XBMCRemote() {
		super();
		init();
	}

	public XBMCRemote(Context ctx) {
		super(ctx);
		mainHandler = new Handler(Looper.getMainLooper());
		init();
	}

	/**
	 * comm wraps the first xbmc here; later commands re-point it with setXbmc because connect
	 * replaces the xbmc field.
	 */
	public void init(){
		xbmcConnect = new XBMCConnection();
		xbmc = new XBMCObject();
		comm = new XBMCCommunication(xbmc);
	}
	
	
	@Override
	public void setCtx(Context ctx) {
		super.setCtx(ctx);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A SocketException is only printed, so after onWifiScanStarted the callback gets no further
	 * word from this method in that case.
	 */
	@Override
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener callback) {

		callback.onWifiScanStarted();
		
		try {
			xbmcConnect.discoverOnNetwork(ctx, callback);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadImage(ImageHoldingObject obj, OnWifiImageLoadListener callback) {


	}

	/**
	 * Created lazily on first registration; its own monitor guards add, remove and the copy the
	 * updater takes.
	 */
	private ArrayList<OnTrackInfoUpdateListener>	trackInfoListeners;
	private OnWifiRemoteStateChangeListener 		remoteStateListener;


	@Override
	public void connect(final OnWifiConnectCallback connectListener){
		// Verification does network I/O off the caller's thread, and the outcome is handled
		// through mainHandler so connectListener runs on the main thread.
		new Thread(){
			public void run(){
				// Replaces the shared xbmc field with one that carries credentials; the field comm
				// still points at the old object until initSendCommand calls setXbmc.
				xbmc = new XBMCObject();
				xbmc.setIp(getIpAddress());
				xbmc.setPort(""+getPort());
				xbmc.setUsername(getUsername());
				xbmc.setPassword(getPassword());
				// A local comm, so the probe leaves the shared comm's parsed state alone.
				final XBMCCommunication comm = new XBMCCommunication(xbmc);
				final int result = comm.verifyIfXBMC();
				mainHandler.post(new Runnable(){
					public void run(){
						if (result == GlobalsWIFI.XBMC_DETECT_POSITIVE) {
							connectListener.onDeviceConnected();
							connected = true;
							getRemoteState();
							// Starts polling only if track listeners are already registered;
							// otherwise registerTrackInfoUpdates starts it later.
							startUpdaterThread();
						} else {
							connectListener.onConnectFailed(result);
							Logger.e("#Z", "failed to connect "+result);
							connected = false;
							stopUpdaterThread();
						}
					}
				});
			}
		}.start();

	}

	@Override
	public void disconnect() {
		connected = false;
		stopUpdaterThread();
	}


	/**
	 * Static, so every instance shares it; getSupportedFeatures hands out this same list, and a
	 * caller that edits it changes isFeatureSupported for all remotes.
	 */
	private static ArrayList<WifiFeature> features = new ArrayList<WifiFeature>();
	static {
		features.add(WifiFeature.KEY_ARROW_DOWN);
		features.add(WifiFeature.KEY_ARROW_LEFT);
		features.add(WifiFeature.KEY_ARROW_RIGHT);
		features.add(WifiFeature.KEY_ARROW_UP);
		features.add(WifiFeature.KEY_VOLUME_DOWN);
		features.add(WifiFeature.KEY_VOLUME_UP);
		features.add(WifiFeature.SET_SPECIFIC_VOLUME);
		features.add(WifiFeature.KEY_MUTE);
		features.add(WifiFeature.KEY_MENU);
		features.add(WifiFeature.KEY_POWEROFF);
		features.add(WifiFeature.KEY_PAUSE);
		features.add(WifiFeature.KEY_PLAY);
		features.add(WifiFeature.KEY_STOP);
		features.add(WifiFeature.KEY_FAST_FORWARD);
		features.add(WifiFeature.KEY_FAST_BACKWARD);
		features.add(WifiFeature.MODE_SHUFFLE);
		features.add(WifiFeature.MODE_REPEAT);
		features.add(WifiFeature.TOGGLE_FULLSCREEN);
		features.add(WifiFeature.KEY_INFO);
		features.add(WifiFeature.KEY_SELECT);
		features.add(WifiFeature.KEY_BACK);
		features.add(WifiFeature.KEY_HOME);
		features.add(WifiFeature.SEEK_TO_TRACK_POSITION);
		features.add(WifiFeature.GET_CURRENT_TRACK);
		features.add(WifiFeature.GET_ALL_PLAYLISTS);
		features.add(WifiFeature.BROWSE_PLAYLIST);
		features.add(WifiFeature.PLAY_SPECIFIC_TRACK);
		features.add(WifiFeature.KEY_NEXT_TRACK);
		features.add(WifiFeature.KEY_PREV_TRACK);
		features.add(WifiFeature.GET_REMOTE_STATE);
		features.add(WifiFeature.SEND_STRING_TEXT);
		features.add(WifiFeature.UPDATE_CURRENT_TRACK_INFO);
	}

	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		return features.contains(feature);
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		return features;
	}

	@Override
	public void setVolume(int vol) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("volume", vol);
		sendButtonKeyAsyncWithParams(WifiFeature.SET_SPECIFIC_VOLUME, params);
		checkConnection();
	}
	@Override
	public TrackInfo getCurrentTrack() {
		Logger.d("CREATE CURRENT TRACK");
		// Blocking query that refreshes the parsed player state before the player type is read
		// below.
		initSendCommand(WifiFeature.KEY_PAUSE);
		TrackInfo track = new TrackInfo();
		if (xbmc.getPlayerType() != null && xbmc.getPlayerType().contains("audio")) {
			track.setType(TrackInfo.Type.AUDIO);
		} else if (xbmc.getPlayerType() != null && xbmc.getPlayerType().contains("video")) {
			track.setType(TrackInfo.Type.VIDEO);
		} else {
			track.setType(TrackInfo.Type.UNKNOWN);
		}
		Logger.d("getcurrent track --> track type "+xbmc.getPlayerType()+" " +
				"AUDIO=0;VIDEO=1;UNKNOWN=anything else");
		// Both replies are parsed into comm, and the track comm then holds is what this method
		// returns.
		initSendCommand(WifiFeature.GET_CURRENT_TRACK);
		initSendCommand(WifiFeature.UPDATE_CURRENT_TRACK_INFO);
		
		Logger.d("AFTER PARSE TRACK_INFO CURRENT TRACK "+comm.getCurrentTrack().getTrack()+" $$ ARTIST "+comm.getCurrentTrack().getArtist());
		
		return comm.getCurrentTrack();
	}
	/**
	 * Synchronized on this, so method selection, query building, posting and parsing run as one
	 * step against other synchronized senders. Any exception returns an empty string and skips
	 * parsing, leaving xbmc and comm with their previous values.
	 */
	public synchronized String initSendCommand(WifiFeature key) {

		xbmc.setIp(getIpAddress());
		xbmc.setPort(""+getPort());
		xbmc.setMethod(XBMCMapFeatures.mapFeature(key));
		// Recreates comm if setComm(null) cleared it.
		if (comm == null){
			comm = new XBMCCommunication(xbmc);
		}
		comm.setXbmc(xbmc);

		String message = comm.createGetProperties(key);
		String response = "";
		try {
			response = HttpConnectionUtils.doPostJson(message, xbmc.getUrl(), xbmc.getUsername(), xbmc.getPassword());
			comm.parseMessage(response, key);
		} catch (Exception e) {
			response = "";
		}
		return response;

	}
	/**
	 * The message is built under the lock on the caller's thread, so its method is fixed; the URL
	 * and credentials are read from the shared xbmc only when the worker posts. Only the first
	 * latch is counted down, and only after parsing succeeds, so on failure a waiter runs to its
	 * timeout.
	 */
	public synchronized void sendButtonCommandWithResponse(final WifiFeature key, HashMap<String, Object> params, final CountDownLatch... latch){

		xbmc.setIp(getIpAddress());
		xbmc.setPort(""+getPort());
		xbmc.setMethod(XBMCMapFeatures.mapFeature(key));
		comm.setXbmc(xbmc);
		final String message = comm.createMessage(params);

		new Thread(){
			public void run(){
				String response = "";
				try {
					Logger.d("message send " + message);
					response = HttpConnectionUtils.doPostJson(message, xbmc.getUrl(), xbmc.getUsername(), xbmc.getPassword());
					comm.parseMessage(response, key);
					if (latch != null && latch.length > 0) latch[0].countDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		checkConnection();
	}
	/**
	 * Sends with whatever method xbmc currently holds and ignores the reply; callers set the
	 * method first through the synchronized overload.
	 */
	public void sendButtonCommand(HashMap<String, Object> params){

		final String message = comm.createMessage(params);
		Logger.d(TAG + " sendText STEP 1");
		new Thread(){
			public void run(){
				try {
					Logger.d(TAG + " set to xbmc server /n " + message);
					HttpConnectionUtils.doPostJson(message, xbmc.getUrl(), xbmc.getUsername(), xbmc.getPassword());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Each send also starts a separate verification that can flip connected and start or stop
		// the updater.
		checkConnection();
	}

	/**
	 * Sets the method and builds the message under the lock initSendCommand holds, so another
	 * thread's query can't swap the method in between.
	 */
	private synchronized void sendButtonCommand(String method, HashMap<String, Object> params) {
		xbmc.setMethod(method);
		sendButtonCommand(params);
	}

	/**
	 * The worker mutates params, so a caller should not reuse the map. For a seek the player id
	 * comes from the query just made, so it reflects the current player.
	 */
	public void sendButtonKeyAsyncWithParams (final WifiFeature key, final HashMap<String, Object> params){
		new Thread(){
			@Override
			public void run() {
				initSendCommand(key);
				if (key == WifiFeature.SET_SPECIFIC_VOLUME) {
					params.put("volume", params.get("volume"));
				}
				if (key == WifiFeature.SEEK_TO_TRACK_POSITION) {
					params.put("playerid", xbmc.getPlayerId());
					params.put("value", params.get("value"));
				}
				sendButtonCommand(XBMCMapFeatures.mapFeature(key), params);

			}
		}.start();
	}

	/**
	 * Queries first so player id, volume, shuffle and repeat are current, then adds key-specific
	 * parameters; a key with no branch sends its mapped method with an empty map.
	 */
	public void sendButtonKeyAsync(final WifiFeature key){

		new Thread(){
			public void run(){
				HashMap<String, Object> params = new HashMap<String, Object>();
				initSendCommand(key);
				if (key == WifiFeature.KEY_MUTE) {
					params.put("mute", "toggle");
				}
				// Steps the last parsed volume by two with no clamping here: a reading of 50 sends
				// 52 for up and 48 for down.
				if (key == WifiFeature.KEY_VOLUME_DOWN || key ==WifiFeature.KEY_VOLUME_UP) {
					int vol = xbmc.getVolume();
					if (key == WifiFeature.KEY_VOLUME_DOWN) vol -= 2;
					if (key == WifiFeature.KEY_VOLUME_UP) vol += 2;
					params.put("volume", vol);
				}
				if (key == WifiFeature.KEY_PAUSE || key == WifiFeature.KEY_STOP
						|| key == WifiFeature.KEY_PLAY) {
					params.put("playerid", xbmc.getPlayerId());
				}
				if (key == WifiFeature.TOGGLE_FULLSCREEN) {
					params.put("fullscreen", "toggle");
				}
				if (key == WifiFeature.MODE_SHUFFLE) {
					// Sends the opposite of the last parsed shuffle flag, so true sends false.
					params.put("shuffle", xbmc.isShuffled() == true ? false : true);
					params.put("playerid", xbmc.getPlayerId());
				}
				if (key == WifiFeature.MODE_REPEAT) {
					// Sends the repeat value that createRepeat leaves in xbmc.
					xbmc.createRepeat();
					params.put("repeat", xbmc.getRepeat());
					params.put("playerid", xbmc.getPlayerId());
				}
				if (key == WifiFeature.KEY_NEXT_TRACK) {
					params.put("to", "next");
					params.put("playerid", xbmc.getPlayerId());
				}
				if (key == WifiFeature.KEY_PREV_TRACK) {
					params.put("to", "previous");
					params.put("playerid", xbmc.getPlayerId());
				}
				if (key == WifiFeature.KEY_FAST_FORWARD) {
					params.put("action", "fastforward");
				}
				if (key == WifiFeature.KEY_FAST_BACKWARD) {
					params.put("action", "rewind");
				}


				sendButtonCommand(XBMCMapFeatures.mapFeature(key), params);
			}
		}.start();

	}

	/**
	 * Sends the given key on a background thread via sendButtonKeyAsync.
	 */	
	@Override
	public void sendButtonKey(final WifiFeature key) {
		// Returns at once; the inner call starts yet another worker that does the query and the
		// send.
		new Thread() {
			public void run() {
				sendButtonKeyAsync(key);

			}
		}.start();
	}
	// END BUTTON KEY FUNCTIONS


	@Override
	public void setModeRepeat() {
		// Blocking refresh on the caller's thread before the asynchronous toggle, which queries
		// again on its own worker.
		initSendCommand(WifiFeature.KEY_PAUSE);
		sendButtonKeyAsync(WifiFeature.MODE_REPEAT);
	}
	@Override
	public void setModeShuffle() {
		initSendCommand(WifiFeature.KEY_PAUSE);
		sendButtonKeyAsync(WifiFeature.MODE_SHUFFLE);
	}

	@Override
	public void playTrack(TrackInfo track) {
		// The track is stored in comm before the send so that building the PLAY_SPECIFIC_TRACK
		// message can find it there.
		getComm().setCurrentTrack(track);
		sendButtonKeyAsync(WifiFeature.PLAY_SPECIFIC_TRACK);
	}

	@Override
	public void scrollAspectRatio() {

	}
	@Override
	public void seek(int pos) {
		initSendCommand(WifiFeature.KEY_PAUSE);
		// A zero duration gets one refresh; if it stays zero the seek is dropped, which keeps the
		// division below from dividing by zero.
		if (comm.getCurrentTrack().getDuration() == 0) {
			getCurrentTrack();
			if (comm.getCurrentTrack().getDuration() == 0) return;
		}

		// Converts pos to a whole percentage of the duration in the same unit, truncating: pos 30
		// of 120 gives 25, pos 59 of 120 gives 49.
		int xbmc_pos = (pos * 100)/comm.getCurrentTrack().getDuration();
		HashMap<String, Object> params = new HashMap<>();
		params.put("value", xbmc_pos);
		sendButtonKeyAsyncWithParams(WifiFeature.SEEK_TO_TRACK_POSITION, params);
	}

	@Override
	public void toggleCrossfade() {

	}

	@Override
	public void toggleFullscreen() {
		sendButtonKeyAsync(WifiFeature.TOGGLE_FULLSCREEN);
	}

	/**
	 * Adding a listener starts the updater if none is running; the updater's loop still ends at
	 * once when not connected.
	 */
	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener l) {
		if (trackInfoListeners == null) trackInfoListeners = new ArrayList<OnTrackInfoUpdateListener>();
		synchronized (trackInfoListeners) {
			trackInfoListeners.add(l);
		}
		startUpdaterThread();
	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener l) {
		if (trackInfoListeners != null) {
			synchronized (trackInfoListeners) {
				trackInfoListeners.remove(l);
			}
		}
		// With no listeners left the updater is told to stop; its loop would also end at its next
		// condition check.
		if (trackInfoListeners == null || trackInfoListeners.size() == 0) {
			if (updaterThread != null && updaterThread.isUpdating()){
				updaterThread.stopUpdating();
			}
		}
		Logger.d("## UNREGISTER TRACK INFO UPDATES");
	}

	@Override
	public void sendKeyboardKey(char key) {

	}


	@Override
	public List<WifiUnit> getAvailableUnits() {
		return null;
	}

	/**
	 * Uses its own XBMCObject and comm so the probe does not overwrite the shared target or parsed
	 * state, and acts from a plain thread, not the main thread.
	 */
	private void checkConnection() {
		new Thread() {
			public void run() {
				XBMCObject xbmc = new XBMCObject();
				xbmc.setIp(getIpAddress());
				xbmc.setPort("" + getPort());
				xbmc.setUsername(getUsername());
				xbmc.setPassword(getPassword());
				XBMCCommunication comm = new XBMCCommunication(xbmc);
				int result = comm.verifyIfXBMC();
				if (result == GlobalsWIFI.XBMC_DETECT_POSITIVE) {
					connected = true;
					startUpdaterThread();
				} else {
					Logger.e("#Z", "failed to detect connection " + result);
					connected = false;
					stopUpdaterThread();
				}
			}
		}.start();
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	@Override
	public void setUnitVolume(String unitName, int volume) {

	}
	/**
	 * Returns two fixed root folders synchronously; their ids "audio" and "video" are the ones
	 * browse treats as media roots instead of directories.
	 */
	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
		ArrayList<WifiFolder> playlists = new ArrayList<WifiFolder>();

		WifiFolder audio = new WifiFolder();
		audio.setId("audio");
		audio.setTitle("AUDIO");
		playlists.add(audio);
		WifiFolder video = new WifiFolder();
		video.setId("video");
		video.setTitle("VIDEO");
		playlists.add(video);

		listener.onPlaylistsLoaded(playlists);

	}
	@Override
	public void sendText(String text) {
		HashMap<String, Object> hash = new HashMap<>();
		hash.put("text", text);
		sendButtonKeyAsyncWithParams(WifiFeature.SEND_STRING_TEXT, hash);
		Logger.d(TAG + " sendText STEP 1");
	}
	@Override
	public void setBass(int val) {

	}
	@Override
	public void setTreble(int val) {

	}
	@Override
	public void setBalance(int val) {

	}
	/**
	 * One shared instance: getRemoteState returns it before its worker refreshes it, so callers
	 * see the previous values, updated in place later.
	 */
	WifiRemoteState state = new WifiRemoteState();
	@Override
	public WifiRemoteState getRemoteState() {
		new Thread(){
			public void run() {
				// The query mapped to KEY_VOLUME_DOWN refreshes the volume read next, and the
				// KEY_MUTE query refreshes the mute flag after it.
				initSendCommand(WifiFeature.KEY_VOLUME_DOWN);
				state.setVolume(comm.getXbmc().getVolume());
				
				initSendCommand(WifiFeature.KEY_MUTE);
				
				state.setMuted(comm.getXbmc().isMuted);
			}
		}.start();
		
		return state;
	}
	@Override
	public void registerWifiStateUpdates(
			final OnWifiRemoteStateChangeListener stateListener) {
		new Thread(){
			public void run() {
				remoteStateListener = stateListener;
				// Runs until unregisterWifiStateUpdates clears the field; each pass posts the
				// shared state to the main thread, so the listener sees whatever the state holds
				// when the post runs.
				while (remoteStateListener != null) {
					final WifiRemoteState currentState = getRemoteState();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable(){
						public void run() {
							stateListener.onStateChanged(currentState);
						}
					});
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.d("## LISTENER NULL");
			}
		}.start();

	}
	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		Logger.d("##UNREGISTER WIFI STATE LISTENER");
		// The argument is ignored; clearing the field ends the polling loop after its current
		// sleep.
		remoteStateListener = null;
	}

	@Override
	public void browse(final WifiFolder root,
			final OnPlaylistLoadListener listener) {

		new Thread(){
			public void run(){
				comm.setCurrentFolder(root);
				HashMap<String, Object> params = new HashMap<String, Object>();
				final CountDownLatch latch = new CountDownLatch(1);

				// The two fixed root ids request media listings by type; any other id is sent as a
				// directory to browse.
				if (root.getId().equals("audio") || root.getId().equals("video")) {
					params.put("media", root.getId());
					sendButtonCommandWithResponse(WifiFeature.GET_ALL_PLAYLISTS, params, latch);
				} else {
					params.put("directory", root.getId());
					sendButtonCommandWithResponse(WifiFeature.BROWSE_PLAYLIST, params, latch);
				}
				
				try {
					// Waits at most ten seconds; on timeout or failure the listener still gets
					// whatever folder comm holds, and it is called on this worker thread, not the
					// main thread.
					latch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				listener.onPlaylistLoaded(comm.getCurrentFolder());
			}
		}.start();
	}
	
	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener listener) {

	}
	public XBMCCommunication getComm() {
		return comm;
	}
	public void setComm(XBMCCommunication comm) {
		this.comm = comm;
	}
	private boolean stopDiscovery = false;
	@Override
	public void stopDeviceConnection() {
		stopDiscovery = true;
		// Discovery is stopped through xbmcConnect's own flag.
		xbmcConnect.setStopDiscovery(true);
		
	}
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		List<WifiExtraKey> extras = new ArrayList<>();
		// Digits 0 to 9 become "DIGIT n" with the id "numbern".hashCode(), for example
		// "number3".hashCode() for DIGIT 3, which is how sendExtraKey maps ids back to actions.
		for (int i=0; i<=9; i++) {
			WifiExtraKey extra = new WifiExtraKey();
			extra.setName("DIGIT "+i);
			extra.setId(("number"+i).hashCode());
			extras.add(extra);
		}
		if (XBMCMapFeatures.extraKeys == null || XBMCMapFeatures.extraKeys.size() == 0) {
			XBMCMapFeatures.initExtras();
		}
		for (int j=0; j<XBMCMapFeatures.extraKeys.size(); j++) {
			WifiExtraKey extra = new WifiExtraKey();
			// Names starting with "number" are skipped because the digit loop above already added
			// them.
			if (XBMCMapFeatures.extraKeys.get(j).startsWith("number")) continue;
			extra.setName(XBMCMapFeatures.extraKeys.get(j).toUpperCase());
			extra.setId(XBMCMapFeatures.extraKeys.get(j).hashCode());
			extras.add(extra);
		}
		return extras;
	}
	@Override
	public void sendExtraKey(final WifiExtraKey key) {
		new Thread(){
			@Override
			public void run() {
				final HashMap<String, Object> params = new HashMap<>();
				xbmc.setIp(getIpAddress());
				xbmc.setPort(""+getPort());
				comm.setXbmc(xbmc);
				// The action name is recovered from the String hash id made in getExtraKeys; the
				// method is always Input.ExecuteAction.
				params.put("action", XBMCMapFeatures.getExtraKeyforHashCode(key.getId()));
				sendButtonCommand("Input.ExecuteAction", params);
			}
		}.start();
	}
	void stopUpdaterThread() {
		if (updaterThread != null && updaterThread.isUpdating())
			updaterThread.stopUpdating();
	}
	void startUpdaterThread() {
		// A new thread is made only when none is running and listeners exist, so repeated calls
		// never run two pollers.
		if (updaterThread == null || !updaterThread.isUpdating()) {
			if (trackInfoListeners != null && trackInfoListeners.size() > 0) {
				updaterThread = new UpdaterThread();
				updaterThread.start();
			}
		}
	}
	class UpdaterThread extends Thread {
		private volatile boolean updating = false;

		public UpdaterThread() {
			setPriority(MIN_PRIORITY);
			// Set before start, so a startUpdaterThread call before run begins sees it updating.
			updating = true;
		}
		public void stopUpdating() {
			updating = false;
		}
		public boolean isUpdating() {return updating;}
		public void run() {
			// The loop checks the stop flag, the connection and the listener count. It ends when
			// stopped, when the connection is lost or when the last listener is removed.
			while (updating && isConnected() && trackInfoListeners != null && trackInfoListeners.size() > 0) {
				// Each pass is paced to about five seconds: a fetch taking 1200 ms is followed by
				// a 3800 ms sleep, and one taking 5000 ms or more starts the next pass at once.
				long currentTime = System.currentTimeMillis();
				TrackInfo trackInfo = getCurrentTrack();
				// Listeners are called from a copy on this thread, so registering or unregistering
				// during a callback does not disturb the loop.
				ArrayList<OnTrackInfoUpdateListener> listeners;
				synchronized (trackInfoListeners) {
					listeners = new ArrayList<OnTrackInfoUpdateListener>(trackInfoListeners);
				}
				for (OnTrackInfoUpdateListener listener : listeners) {
					listener.onTrackInfoUpdated(trackInfo);
				}
				long updateTime = System.currentTimeMillis() - currentTime;
				if (updateTime < 5000) {
					try {
						Thread.sleep(5000 - updateTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Cleared on every exit path so startUpdaterThread sees it stopped and can start a
			// fresh thread.
			updating = false;
		}

	}
}
