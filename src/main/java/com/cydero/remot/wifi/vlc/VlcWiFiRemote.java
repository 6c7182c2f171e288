/*
 * Adapts a VLC player's HTTP interface to the generic WifiRemote API. Most commands are wrapped in
 * an action object and handed to executeAction, and discovery and connect start the
 * RemoteController first if it is not running. A Timer polls a status request every second and
 * converts each reply into a WifiRemoteState, plus a TrackInfo when the reply has a track. It then
 * posts both to the registered listeners on the main thread through the controller's handler.
 * Playlists and files are mapped to WifiFolder and TrackInfo by the public converters. A Context
 * must be supplied, through the constructor or setCtx, before use.
 */
package com.cydero.remot.wifi.vlc;

import android.content.Context;
import android.os.Handler;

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
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.vlc.control.BrowseAction;
import com.cydero.remot.wifi.vlc.control.BrowseRootAction;
import com.cydero.remot.wifi.vlc.control.ConnectAction;
import com.cydero.remot.wifi.vlc.control.DiscoverAction;
import com.cydero.remot.wifi.vlc.control.FullscreenAction;
import com.cydero.remot.wifi.vlc.control.GetPlaylistAction;
import com.cydero.remot.wifi.vlc.control.KeyAction;
import com.cydero.remot.wifi.vlc.control.NextAction;
import com.cydero.remot.wifi.vlc.control.PlayPauseAction;
import com.cydero.remot.wifi.vlc.control.PreviousAction;
import com.cydero.remot.wifi.vlc.control.RepeatAction;
import com.cydero.remot.wifi.vlc.control.SeekAction;
import com.cydero.remot.wifi.vlc.control.ShuffleAction;
import com.cydero.remot.wifi.vlc.control.ToggleAspectAction;
import com.cydero.remot.wifi.vlc.control.VolumeAction;
import com.cydero.remot.wifi.vlc.model.File;
import com.cydero.remot.wifi.vlc.model.Playlist;
import com.cydero.remot.wifi.vlc.model.PlaylistItem;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.model.Track;
import com.cydero.remot.wifi.vlc.model.VlcTrackInfo;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;
import com.cydero.remot.wifi.vlc.network.http.StatusVlcRequest;
import com.cydero.remot.wifi.vlc.network.http.VlcAuthority;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VlcWiFiRemote extends WifiRemote {
	
	/**
	 * All fields are transient, so Java serialization skips them and they come back null or zero;
	 * setCtx rebuilds the controller and media server. The ticker's tasks run on the Timer's own
	 * thread, not the main thread.
	 */
	private transient Timer ticker;
	private transient StatusVlcRequest statusRequest;
	private transient RemoteController remoteController;
	private transient MediaServer mediaServer;
	/**
	 * currentState and currentTrack are written on the Timer thread and read on the main thread by
	 * posted callbacks and getters. Both are null until the first status load.
	 */
	private transient WifiRemoteState currentState;
	private transient TrackInfo currentTrack;
	private transient OnWifiRemoteStateChangeListener stateListener;
	private transient OnTrackInfoUpdateListener trackInfoListener;
	/**
	 * Holds the percent volume saved by KEY_MUTE just before muting, and is sent back on the next
	 * KEY_MUTE while the volume is zero.
	 */
	private transient int lastNonZeroVolume;
	

	/**
	 * Leaves every field unset, so setCtx must be called before any method that uses the
	 * controller or media server.
	 */
	public VlcWiFiRemote() {
		
	}
	
	public VlcWiFiRemote(Context ctx) {
		super(ctx);
		initialize(ctx);
	}
	
	
	/**
	 * Re-running initialize gives a remote created or restored without a Context its controller
	 * and media server. It also points a running controller at the new context's main looper.
	 */
	@Override
	public void setCtx(Context ctx) {
		super.setCtx(ctx);
		initialize(ctx);
	}
	
	
	public void setMediaServer(MediaServer mediaServer) {
		this.mediaServer = mediaServer;
	}
	
	
	public MediaServer getMediaServer() {
		return this.mediaServer;
	}
	
	
	/**
	 * A running controller is kept and only its handler is swapped, while a stopped or absent one
	 * is replaced. The media server is always rebuilt from the current address, port and password.
	 */
	private void initialize(Context ctx) {
		Handler mainThreadHandler = new Handler(ctx.getMainLooper());
		
		if (remoteController == null || !remoteController.isRunning()) {
			this.remoteController = new RemoteController(this, mainThreadHandler);
		} else {
			remoteController.setMainThreadHandler(mainThreadHandler);
		}
		
		mediaServer = new MediaServer(new VlcAuthority(getIpAddress() + ":" + getPort(), getPassword()));
	}
	
	
	/**
	 * The first load runs on the caller's thread, so currentState is set before the timer starts.
	 * After a one second delay the Timer thread reloads every second and posts to each listener,
	 * but only while the controller is running.
	 */
	public void startStatusUpdater() {
		this.statusRequest = mediaServer.status();
		loadCurrentState();
		
		ticker = new Timer();
		ticker.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				loadCurrentState();
				
				if (stateListener != null && remoteController.isRunning()) {
					// The posted runnable reads currentState when it runs, not when it is posted,
					// so a later tick's state may be the one delivered.
					remoteController.getMainThreadHandler().post(new Runnable() {
						
						@Override
						public void run() {
							// The listener is checked again here because it may be unregistered
							// between posting and running.
							if (stateListener != null) {
								stateListener.onStateChanged(currentState);
							}
						}
					});
				}
				
				if (trackInfoListener != null && remoteController.isRunning()) {
					remoteController.getMainThreadHandler().post(new Runnable() {
						
						@Override
						public void run() {
							if (trackInfoListener != null && remoteController.isRunning()) {
								trackInfoListener.onTrackInfoUpdated(currentTrack);
							}
						}
					});
				}
				
			}
		}, 1000, 1000);
	}
	
	

	/**
	 * The controller is started first if needed, as in connect, and the DiscoverAction can later
	 * be interrupted by its class through stopDeviceDiscovery.
	 */
	@Override
	public void discoverDevices(Context ctx,
			OnWifiDiscoveryListener discoveryListener) {

		if (!remoteController.isRunning()) {
			remoteController.start();
		}

		executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx)));
	}
	
	
	@Override
	public void stopDeviceDiscovery() {
		if (remoteController.isRunning()) {
			remoteController.interruptAction(DiscoverAction.class);
		}
	}

	@Override
	public void loadImage(ImageHoldingObject obj, OnWifiImageLoadListener loadListener) {
		//in case the image is given by regular url
		//just load it with picasso or whatever you want.
	}

	@Override
	public void connect(OnWifiConnectCallback connectListener) {
		if (!remoteController.isRunning()) {
			remoteController.start();
		}
		
		executeAction(new ConnectAction(connectListener, new NetInfo(getCtx())));
	}

	/**
	 * True only when the controller is running and the media server's authority equals the current
	 * ip:port. After the address or port changes this stays false until setCtx rebuilds the
	 * server.
	 */
	@Override
	public boolean isConnected() {
		return mediaServer != null && remoteController != null && remoteController.isRunning() &&
				mediaServer.getAuthority().equals(getIpAddress() + ":" + getPort());
	}

	/**
	 * Stops the controller and cancels the poller. A cancelled Timer cannot be scheduled again, so
	 * startStatusUpdater creates a fresh one.
	 */
	@Override
	public void disconnect() {
		if (remoteController.isRunning()) {
			remoteController.stop();
		}
		
		if (ticker != null) {
			ticker.cancel();
		}
	}

	/**
	 * Builds the full supported list on each call and scans it linearly, so the answer always
	 * matches getSupportedFeatures.
	 */
	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		for (WifiFeature f : getSupportedFeatures()) {
			if (f.equals(feature)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Walks every enum constant, so the list keeps the WifiFeature declaration order, and any
	 * constant not named in the switch is left out.
	 */
	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
		
		for (WifiFeature feature : WifiFeature.values()) {
		    switch (feature) {
			    case KEY_PLAY:
			    case KEY_PAUSE:
			    case KEY_MUTE:
			    case KEY_NEXT_TRACK:
			    case KEY_PREV_TRACK:
			    case KEY_VOLUME_UP:
			    case KEY_VOLUME_DOWN:
			    case SET_SPECIFIC_VOLUME:
			    case GET_ALL_PLAYLISTS:
			    case GET_CURRENT_PLAYLIST:
			    case GET_CURRENT_TRACK:
			    case TOGGLE_CROSSFADE:
			    case PLAY_SPECIFIC_TRACK:
			    case MODE_REPEAT:
			    case MODE_SHUFFLE:
			    case SEEK_TO_TRACK_POSITION:
			    case UPDATE_CURRENT_TRACK_INFO:
			    case GET_REMOTE_STATE:
			    case KEY_FAST_FORWARD:
			    case KEY_FAST_BACKWARD: supportedFeatures.add(feature); break;
				default: break;
		    }
		}
		
		return supportedFeatures;
	}

	@Override
	public void setVolume(int volume) {
		executeAction(new VolumeAction(volume));
	}

	@Override
	public void setUnitVolume(String unitId, int volume) {
		//no units available for VLC (server computer is a unit)	
	}

	@Override
	public void setBass(int bassValue) {
		//not supported for VLC HTTP
	}

	@Override
	public void setTreble(int trebleValue) {
		//not supported for VLC HTTP
	}

	@Override
	public void setBalance(int balanceValue) {
		//not supported for VLC HTTP
	}

	/**
	 * Callers get null rather than an empty list and must check for it.
	 */
	@Override
	public List<WifiUnit> getAvailableUnits() {
		//no units for VLC, only a desktop remote
		return null;
	}

	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
		executeAction(new BrowseRootAction(listener));
	}
	
	

	@Override
	public void browse(WifiFolder root, OnPlaylistLoadListener listener) {
		executeAction(new BrowseAction(listener, root));
	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
		executeAction(new GetPlaylistAction(listener));
	}

	@Override
	public TrackInfo getCurrentTrack() {
		return currentTrack;
	}

	/**
	 * A null key is ignored. KEY_PLAY and KEY_PAUSE both send a PlayPauseAction with no track, so
	 * they act as the same toggle.
	 */
	@Override
	public void sendButtonKey(WifiFeature key) {
		if (key != null) {
			switch (key) {
				case KEY_PLAY: executeAction(new PlayPauseAction(null)); break;
				case KEY_PAUSE: executeAction(new PlayPauseAction(null)); break;
				// Mute reads the volume from the last polled state, so startStatusUpdater must
				// have run first. For example, at 40 percent it stores 40 and sends 0, and pressed
				// again at 0 it sends the stored 40.
				case KEY_MUTE: 
					int currentVolume = currentState.getVolume();
					if (currentVolume > 0) {
						lastNonZeroVolume = currentVolume;
						executeAction(new VolumeAction(0));
					} else {
						executeAction(new VolumeAction(lastNonZeroVolume));
					}
				break;
				case KEY_NEXT_TRACK: executeAction(new NextAction()); break;
				case KEY_PREV_TRACK: executeAction(new PreviousAction()); break;
				case KEY_VOLUME_UP: executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP)); break;
				case KEY_VOLUME_DOWN: executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN)); break;
				case KEY_FAST_FORWARD: executeAction(new KeyAction(StatusVlcRequest.KEY_FFWD)); break;
				case KEY_FAST_BACKWARD: executeAction(new KeyAction(StatusVlcRequest.KEY_RWD)); break;
			default:
				break;
			}
		}
	}

	@Override
	public void setModeRepeat() {
		//repeat is an on/off toggle
		executeAction(new RepeatAction());
	}

	@Override
	public void setModeShuffle() {
		//only toogle for now
		//VLC doesn't have extra states like repeat all, repeat track;
		executeAction(new ShuffleAction());
	}

	/**
	 * Unlike the play and pause keys, this passes the chosen track to PlayPauseAction.
	 */
	@Override
	public void playTrack(TrackInfo track) {
		executeAction(new PlayPauseAction(track));
	}
	
	
	@Override
	public void scrollAspectRatio() {
		executeAction(new ToggleAspectAction());
	}
	
	
	@Override
	public void seek(int seekPosition) {
		executeAction(new SeekAction(seekPosition));
	}

	@Override
	public void toggleCrossfade() {
		//not supported for VLC HTTP
	}

	@Override
	public void toggleFullscreen() {
		executeAction(new FullscreenAction());
	}
	
	

	/**
	 * Only one listener is held: registering replaces the previous one, and unregistering clears
	 * it whatever argument is passed.
	 */
	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
		this.trackInfoListener = trackListener;
	}


	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
		this.trackInfoListener = null;
	}

	@Override
	public void sendKeyboardKey(char keyCode) {
		//not supported for VLC HTTP
	}

	@Override
	public void sendText(String txt) {
		//not supported for VLC HTTP
	}

	@Override
	public WifiRemoteState getRemoteState() {
		return currentState;
	}

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * As with track updates, only one state listener is held and unregistering clears it
	 * regardless of the argument.
	 */
	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		this.stateListener = null;
	}
	
	
	/**
	 * A reply with no data yields a state holding the WifiRemoteState defaults. Bass, treble,
	 * balance, loudness and crossfade are always fixed to zero or false, and a track in the reply
	 * also replaces currentTrack as a side effect.
	 */
	private WifiRemoteState toWiFiRemoteState(RemoteObject<Status> status) {
		WifiRemoteState state = new WifiRemoteState();
		
		if (status.data != null) {
			state.setRepeatMode(status.data.isRepeat() ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
			state.setCrossfade(false);
			state.setMuted(status.data.getVolume() == 0);
			// Playing wins over paused. Not playing and paused gives PAUSED, not playing and not
			// paused gives STOPPED, and playing gives PLAYING.
			state.setTrackStatus(!status.data.isPlaying() ? 
					status.data.isPaused() ? WifiRemoteState.STATUS_PAUSED : WifiRemoteState.STATUS_STOPPED : WifiRemoteState.STATUS_PLAYING);
			//VLC volume ranges 0..512, scaled to percent
			state.setVolume(status.data.getVolume() * 100 / VolumeAction.MAX_VOLUME);
			state.setBass(0);
			state.setTreble(0);
			state.setBalance(0);
			state.setLoudness(false);
			state.setAspectRatio(status.data.getAspectRatio());
			
			// When the reply has no track, currentTrack keeps its previous value. Position and
			// duration come from the status, not from the track.
			if (status.data.getTrack() != null) {
				Track track = status.data.getTrack();
				currentTrack = toTrackInfo(track);
				
				currentTrack.setCurrentPosition(status.data.getTime());
				currentTrack.setDuration(status.data.getLength());
			}
		}
		
		return state;
	}
	
	
	/**
	 * The numeric id serves as both the string id and the track number, text1 becomes the title
	 * and text2 the artist.
	 */
	private VlcTrackInfo toTrackInfo(Track track) {
		VlcTrackInfo trackInfo = new VlcTrackInfo();
		trackInfo.setAlbum(track.getAlbum());
		trackInfo.setId(track.getId() + "");
		trackInfo.setTrackNumber(track.getId());
		trackInfo.setTrack(track.getText1().toString());
		trackInfo.setArtist(track.getText2().toString());
		trackInfo.setImageSource(track.getArtUrl());
		trackInfo.setTrackPath(track.getUri());
		trackInfo.setType(track.isAudio() ? TrackInfo.Type.AUDIO : track.isVideo() ? TrackInfo.Type.VIDEO : TrackInfo.Type.UNKNOWN);
		
		
		return trackInfo;
	}
	
	
	/**
	 * The track number is set to -1, the file name fills both album and title, and the MRL goes
	 * into the meta info.
	 */
	public VlcTrackInfo toTrackInfo(File file) {
		VlcTrackInfo trackInfo = new VlcTrackInfo();
		trackInfo.setAlbum(file.getName());
		trackInfo.setTrackNumber(-1);
		trackInfo.setTrack(file.getName());
		trackInfo.setArtist("");
		trackInfo.setImageSource("");
		trackInfo.setTrackPath(file.getPath());
		trackInfo.setMetaInfo(file.getMrl());
		trackInfo.setType(file.isAudio() ? TrackInfo.Type.AUDIO : file.isVideo() ? TrackInfo.Type.VIDEO : TrackInfo.Type.UNKNOWN);
		
		
		return trackInfo;
	}
	
	
	/**
	 * Needs the statusRequest created by startStatusUpdater. Each call replaces currentState and
	 * may also refresh currentTrack.
	 */
	public void loadCurrentState() {
		currentState = toWiFiRemoteState(statusRequest.load());
	}
	
	
	/**
	 * Recurses into nested playlists. Items that are Tracks become this folder's tracks, and every
	 * other item is cast to Playlist and converted into a child folder, so recursion depth equals
	 * the nesting depth.
	 */
	public WifiFolder toWiFiFolder(Playlist playlist) {
		WifiFolder wifiFolder = new WifiFolder();
		wifiFolder.setId(String.valueOf(playlist.getId()));
		wifiFolder.setTitle(playlist.getName());
		
		ArrayList<WifiFolder> children = new ArrayList<WifiFolder>();
		ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
		
		for (PlaylistItem item : playlist) {
			if (item instanceof Track) {
				tracks.add(toTrackInfo((Track) item));
			} else {
				children.add(toWiFiFolder((Playlist)item));
			}
		}
		
		wifiFolder.setChildFolders(children);
		wifiFolder.setTracks(tracks);
		
		return wifiFolder;
	}

	/**
	 * Callers get null rather than an empty list and must check for it.
	 */
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		//no extra keys for VLC HTTP
		return null;
	}

	@Override
	public void sendExtraKey(WifiExtraKey extraKey) {
		//no extra keys for VLC HTTP
	}

}
