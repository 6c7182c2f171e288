/*
 * Adapts a discovered network TV device to the app's WifiRemote interface, turning remote-control
 * calls into Connect SDK capability calls. Discovery, connection and image delivery run as actions
 * through a RemoteController that posts to a main-thread Handler. After connecting, loadState and
 * registerTrackInfoUpdates fill currentState, inputs and currentTrack from one-shot queries and
 * subscriptions, and push changes to the single registered state and track listeners. setCtx must
 * run before discoverDevices, connect or the stop methods, since they use remoteController.
 * setDevice must run before connect and before any method that calls mDevice.
 */
package com.cydero.remot.wifi.lgtv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.ProgramInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.ExternalInputControl.ExternalInputListListener;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.Launcher.AppInfoListener;
import com.connectsdk.service.capability.Launcher.AppLaunchListener;
import com.connectsdk.service.capability.Launcher.AppListListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TVControl.ChannelListListener;
import com.connectsdk.service.capability.TVControl.ChannelListener;
import com.connectsdk.service.capability.TVControl.ProgramInfoListener;
import com.connectsdk.service.capability.TVControl.State3DModeListener;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.VolumeControl.MuteListener;
import com.connectsdk.service.capability.VolumeControl.VolumeListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceCommandError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.TrackInfo.Type;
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
import com.cydero.remot.wifi.lgtv.control.ConnectAction;
import com.cydero.remot.wifi.lgtv.control.DiscoverAction;
import com.cydero.remot.wifi.lgtv.control.FetchImageAction;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyDownEvent;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.cydero.remot.wifi.util.ImageSource;
import com.cydero.remot.wifi.util.ImageSource.ImageFetchListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LgTvWiFiRemote extends WifiRemote {

	/**
	 * isDeviceCapable requires a device to expose every capability in this list, so isConnected
	 * reports false for a device that lacks even one of them, such as ExternalInputControl.
	 */
	private static List<Class<? extends CapabilityMethods>> capabilities = new ArrayList<Class<? extends CapabilityMethods>>();
	static {

		capabilities.add(KeyControl.class);
		capabilities.add(MediaControl.class);
		capabilities.add(PowerControl.class);
		capabilities.add(TVControl.class);
		capabilities.add(VolumeControl.class);
		capabilities.add(MouseControl.class);
		capabilities.add(TextInputControl.class);
		capabilities.add(Launcher.class);
		capabilities.add(ExternalInputControl.class);
	}

	/**
	 * Leaves remoteController null until setCtx is called, and the discovery, connect and stop
	 * methods dereference it.
	 */
	public LgTvWiFiRemote() {
		super();

	}

	/**
	 * Goes through setCtx so the RemoteController and its main-thread Handler exist straight after
	 * construction.
	 */
	public LgTvWiFiRemote(Context ctx) {
		setCtx(ctx);
	}

	/**
	 * The three transient fields are skipped by Java serialization, unlike externalInputAppSession
	 * and the state fields below.
	 */
	private transient ConnectableDevice mDevice;

	/**
	 * Gates connect so that only one ConnectAction is queued. This class only sets it to true, in
	 * connect. setIsConnecting swaps in a whole new AtomicBoolean instance rather than changing
	 * the value.
	 */
	private transient AtomicBoolean isConnecting = new AtomicBoolean(false);

	private transient RemoteController remoteController;

	/**
	 * Non-null while an input picker opened by the launch_input extra key is held open, so the
	 * next launch_input press closes it instead of opening another.
	 */
	private LaunchSession externalInputAppSession;

	public synchronized void setIsConnecting(AtomicBoolean isConnecting) {
		this.isConnecting = isConnecting;
	}

	@Override
	public void setCtx(Context ctx) {
		super.setCtx(ctx);
		// The Handler is bound to the context's main looper, so work the controller posts through
		// it runs on the UI thread.
		Handler mainThreadHandler = new Handler(ctx.getMainLooper());
		// A controller that is still running keeps its queued work and only receives the new
		// Handler. A missing or stopped controller is replaced with a new one.
		if (remoteController == null || !remoteController.isRunning()) {
			remoteController = new RemoteController(this, mainThreadHandler);
		} else {
			remoteController.setMainThreadHandler(mainThreadHandler);

		}
	}

	@Override
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
		if (!remoteController.isRunning()) {

			// The controller is started lazily on first use, so discovery works even if nothing
			// started it earlier.
			remoteController.start();
		}
		executeAction(new DiscoverAction(discoveryListener));
	}

	public synchronized ConnectableDevice getDevice() {
		return mDevice;
	}

	public synchronized void setDevice(ConnectableDevice device) {
		this.mDevice = device;
	}

	@Override
	public void stopDeviceDiscovery() {
		Log.e("LgTvWifiRemote", "stopping discovery action");
		// A stopped controller has no action to interrupt, so the interrupt is only sent while it
		// is running.
		if (remoteController.isRunning())
			remoteController.interruptAction(DiscoverAction.class);
	}

	@Override
	public void stopDeviceConnection() {
		Log.e("LgTvWifiRemote", "stopping connect action");
		if (remoteController.isRunning())
			remoteController.interruptAction(ConnectAction.class);
	}

	@Override
	public void connect(OnWifiConnectCallback connectListener) {
		if (!remoteController.isRunning()) {

			remoteController.start();
		}
		// While a connect is pending, later calls do nothing, so only the first callback passed in
		// is ever used.
		if (!this.isConnecting.get()) {
			this.isConnecting.set(true);
			// The device is captured when the action is built, so a later setDevice does not
			// change a ConnectAction that is already queued.
			executeAction(new ConnectAction(connectListener, mDevice));
		}
	}

	/**
	 * A new object replaces this on every loadState, and getRemoteState returns null until the
	 * first loadState.
	 */
	private WifiRemoteState currentState;
	private ServiceSubscription<?> volumeSub;
	private ServiceSubscription<?> muteSub;
	private ServiceSubscription<?> runningAppSub;

	/**
	 * Requires a non-null mDevice. It fires asynchronous one-shot reads of mute, volume, the
	 * external input list and the current channel, and adds volume and mute subscriptions. Each
	 * result is written into currentState, inputs or currentTrack as it arrives, and only the
	 * volume and mute paths notify wifiStateListener.
	 */
	public void loadState() {
		currentState = new WifiRemoteState();
		if (mDevice.getCapability(VolumeControl.class) != null) {
			mDevice.getCapability(VolumeControl.class).getMute(new MuteListener() {

				@Override
				public void onError(ServiceCommandError error) {

				}

				@Override
				public void onSuccess(Boolean object) {
					currentState.setMuted(object);
					if (wifiStateListener != null) {
						Log.e("#mutestatechange", " " + currentState.isMuted());
						wifiStateListener.onStateChanged(currentState);
					}
				}
			});

			mDevice.getCapability(VolumeControl.class).getVolume(new VolumeListener() {

				@Override
				public void onError(ServiceCommandError error) {

				}

				@Override
				public void onSuccess(Float object) {
					// The SDK volume is a float in the 0 to 1 range, and the cast truncates after
					// scaling. For example, 0.375 becomes 37.
					currentState.setVolume((int) (object * 100));
					if (wifiStateListener != null) {
						Log.e("#volumestatechange", " " + currentState.getVolume());
						wifiStateListener.onStateChanged(currentState);
					}

				}
			});

			// Each subscription is made only once until disconnect clears the field. Its callback
			// writes through the currentState field, so it keeps updating the newest object after
			// a later loadState replaces it.
			if (volumeSub == null)
				volumeSub = mDevice.getCapability(VolumeControl.class).subscribeVolume(new VolumeListener() {

					@Override
					public void onError(ServiceCommandError error) {

					}

					@Override
					public void onSuccess(Float object) {
						currentState.setVolume((int) (object * 100));
						Log.e("#statechangevolsub", " " + currentState.getVolume());
						if (wifiStateListener != null) {
							Log.e("#volsub NOT NULL", " " + currentState.getVolume());
							wifiStateListener.onStateChanged(currentState);
						}
					}
				});
			if (muteSub == null)
				muteSub = mDevice.getCapability(VolumeControl.class).subscribeMute(new MuteListener() {

					@Override
					public void onError(ServiceCommandError error) {

					}

					@Override
					public void onSuccess(Boolean object) {
						currentState.setMuted(object);
						Log.e("#statechangemutesub", " " + currentState.isMuted());
						if (wifiStateListener != null) {
							Log.e("#mutesub NOT NULL", " " + currentState.isMuted());
							wifiStateListener.onStateChanged(currentState);
						}
					}
				});
		}

		if (mDevice.getCapability(ExternalInputControl.class) != null) {
			mDevice.getCapability(ExternalInputControl.class).getExternalInputList(new ExternalInputListListener() {

				@Override
				public void onSuccess(List<ExternalInputInfo> object) {
					// The list is rebuilt in place, with a Live TV entry first that uses the
					// launcher app id sendExtraKey also launches. The device's inputs follow in
					// the order reported.
					inputs.clear();
					WifiUnit liveTv = new WifiUnit();
					liveTv.setId("com.webos.app.livetv");
					liveTv.setName("Live TV");
					liveTv.setIconUrl("ic_live_tv.png");
					inputs.add(liveTv);

					for (ExternalInputInfo input : object) {
						WifiUnit in = new WifiUnit();
						in.setId(input.getId());
						in.setName(input.getName());
						in.setIconUrl(input.getIconURL());

						inputs.add(in);
						// Keyed by the hash of the input id, which is the integer sendExtraKey
						// expects as the key value for input_ keys. Entries are overwritten per id
						// and never cleared here.
						rawInputs.put(input.getId().hashCode(), input);
					}
				}

				@Override
				public void onError(ServiceCommandError error) {

				}
			});
		}

		if (mDevice.getCapability(TVControl.class) != null) {
			mDevice.getCapability(TVControl.class).getCurrentChannel(new ChannelListener() {

				@Override
				public void onSuccess(ChannelInfo chInfo) {

					// optString yields an empty string for a missing key, so a channel without
					// programName takes the getProgramInfo branch. Unlike the subscription path in
					// registerTrackInfoUpdates, this direct branch sets currentTrack without
					// notifying the track listener.
					String programName = chInfo.getRawData().optString("programName");
					final TrackInfo currentChannelInfo = new TrackInfo();
					// For channels, trackPath carries the major channel number as text and artist
					// carries the channel name.
					currentChannelInfo.setTrackPath(String.valueOf(chInfo.getMajorNumber()));
					currentChannelInfo.setArtist(chInfo.getName());
					currentChannelInfo.setImageSource(chInfo.getRawData().optString("screenshot"));
					if (programName != null && programName.length() > 0) {
						currentChannelInfo.setTrack(programName);
						currentTrack = currentChannelInfo;
					} else
						mDevice.getCapability(TVControl.class).getProgramInfo(new ProgramInfoListener() {

							@Override
							public void onSuccess(ProgramInfo progInfo) {

								currentChannelInfo.setTrack(progInfo.getName());
								currentTrack = currentChannelInfo;

							}

							@Override
							public void onError(ServiceCommandError error) {
								currentTrack = currentChannelInfo;
								// trackPath was always set through String.valueOf, so this branch
								// is taken when the channel name is null. The item is then treated
								// as a running application.
								if (currentChannelInfo.getTrackPath() == null || currentChannelInfo.getArtist() == null) {
									currentChannelInfo.setTrackPath("");
									currentChannelInfo.setArtist("");
									mDevice.getCapability(Launcher.class).getRunningApp(new AppInfoListener() {

										@Override
										public void onSuccess(AppInfo appInfo) {
											currentChannelInfo.setId(appInfo.getId());
											currentChannelInfo.setType(Type.APPLICATION);
											currentChannelInfo.setTrackPath(appInfo.getName());
											currentChannelInfo.setArtist("");
											// The large icon replaces the channel screenshot only
											// when it is non-empty.
											if (appInfo.getRawData().optString("largeIcon").length() > 0)
												currentChannelInfo.setImageSource(appInfo.getRawData().optString("largeIcon"));

											currentTrack = currentChannelInfo;
											if (currentTrackListener != null) {
												currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
											}
										}

										@Override
										public void onError(ServiceCommandError error) {
											Log.e(getClass().toString(), "getRunningApp app " + error.getMessage());
										}
									});
								} else {
									if (currentTrackListener != null) {
										currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
									}
								}
							}
						});

				}

				@Override
				public void onError(ServiceCommandError error) {

				}
			});
		}
	}

	@Override
	public void loadImage(final ImageHoldingObject object, final OnWifiImageLoadListener loadListener) {

		try {
			// The fetched holder is handed to a FetchImageAction, so loadListener is reached
			// through the controller's action path. If fetchImage throws, the exception is dropped
			// and loadListener gets no callback.
			ImageSource.fetchImage(object, new ImageFetchListener() {

				@Override
				public void onFetchFinished(ImageHoldingObject holder) {
					executeAction(new FetchImageAction(loadListener, holder));
				}
			});
		} catch (Exception e) {

		}

	}

	@Override
	public boolean isConnected() {
		// Connected means the SDK reports a live connection and the device exposes every
		// capability in the list above.
		if (mDevice != null && mDevice.isConnected() && isDeviceCapable(mDevice))
			return true;
		return false;
	}

	@Override
	public void disconnect() {
		// The subscription fields are reset here, so later loadState and
		// registerTrackInfoUpdates calls subscribe again.
		if (volumeSub != null)
			volumeSub.unsubscribe();
		volumeSub = null;
		if (muteSub != null)
			muteSub.unsubscribe();
		muteSub = null;
		if (currChannelSub != null)
			currChannelSub.unsubscribe();
		currChannelSub = null;
		if (runningAppSub != null)
			runningAppSub.unsubscribe();
		runningAppSub = null;
		// Unregistering from the Otto bus stops key-up events from reaching onKeyUp.
		OttoBus.unregister(this);
		if (mDevice != null)
			mDevice.disconnect();
	}

	/**
	 * Stops at the first missing capability. For example, a device with every capability except
	 * MouseControl returns false.
	 */
	public static boolean isDeviceCapable(ConnectableDevice device) {
		boolean isCapable = true;
		for (Class<? extends CapabilityMethods> cls : capabilities) {
			isCapable = (device.getCapability(cls) != null);
			if (!isCapable)
				break;
		}

		return isCapable;
	}

	@Override
	public boolean isFeatureSupported(WifiFeature feature) {

		// Rebuilds the supported list on every call and scans it linearly.
		for (WifiFeature f : getSupportedFeatures()) {
			if (f.equals(feature))
				return true;
		}
		return false;

	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
		// A fixed whitelist of features. Features outside it, such as KEY_MENU and KEY_EXIT, are
		// not reported even though sendButtonKey handles them.
		for (WifiFeature feature : WifiFeature.values()) {

			switch (feature) {
			case FULL_KEYBOARD:
			case KEY_MUTE:
			case KEY_FAST_BACKWARD:
			case BROWSE_PLAYLIST:
			case GET_ALL_PLAYLISTS:
			case GET_CURRENT_PLAYLIST:
			case KEY_ARROW_DOWN:
			case KEY_ARROW_LEFT:
			case KEY_ARROW_RIGHT:
			case KEY_ARROW_UP:
			case KEY_BACK:
			case KEY_CHANNEL_DOWN:
			case KEY_CHANNEL_UP:
			case KEY_FAST_FORWARD:
			case KEY_HOME:
			case KEY_PAUSE:
			case KEY_PLAY:
			case KEY_POWEROFF:
			case KEY_SELECT:
			case KEY_STOP:
			case KEY_VOLUME_DOWN:
			case KEY_VOLUME_UP:
			case SEND_STRING_TEXT:
			case SET_SPECIFIC_VOLUME:
			case GET_REMOTE_STATE:
				supportedFeatures.add(feature);
				break;
			default:
				break;
			}

		}
		return supportedFeatures;
	}

	@Override
	public void setVolume(int volume) {
		// Maps the app's 0 to 100 scale to the SDK's 0 to 1 scale, so 45 becomes 0.45f. The null
		// listener means no result is reported.
		mDevice.getCapability(VolumeControl.class).setVolume(volume / 100f, null);
	}

	@Override
	public void getAllPlaylists(final OnPlaylistsLoadedListener listener) {
		// Converts the installed app list into one APPLICATIONS folder. While doing so, it
		// refreshes currentTrack's name and icon when the current track is an application with a
		// matching id.
		AppListListener appListener = new AppListListener() {

			@Override
			public void onError(ServiceCommandError error) {
				listener.onPlaylistsLoadFailed(1);

			}

			@Override
			public void onSuccess(List<AppInfo> object) {
				ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
				for (AppInfo app : object) {
					if (app != null) {
						TrackInfo ti = new TrackInfo();
						ti.setId(app.getId());
						ti.setTrack(app.getName());
						if (app.getRawData() != null) {
							ti.setMetaInfo(app.getRawData().toString());
							String iconUrl = app.getRawData().optString("icon");
							ti.setImageSource(iconUrl);
						}
						ti.setType(TrackInfo.Type.APPLICATION);
						tracks.add(ti);

						// Live TV is excluded so the channel details set by the channel paths are
						// not replaced by the launcher entry's app name.
						if (currentTrack != null && currentTrack.getType() == Type.APPLICATION && ti.getId().equals(currentTrack.getId()) && !ti.getId().contains("com.webos.app.livetv")) {
							currentTrack.setId(ti.getId());
							currentTrack.setType(Type.APPLICATION);
							currentTrack.setTrackPath(ti.getTrack());
							currentTrack.setArtist("");
							if (app.getRawData().optString("largeIcon").length() > 0)
								currentTrack.setImageSource(app.getRawData().optString("largeIcon"));
							if (currentTrackListener != null) {
								currentTrackListener.onTrackInfoUpdated(currentTrack);
							}
						}
					}
				}

				// All apps go into a single folder, and the listener always receives a one-element
				// list on success.
				WifiFolder result = new WifiFolder();
				result.setTitle("APPLICATIONS");
				result.setTracks(tracks);
				ArrayList<WifiFolder> all = new ArrayList<WifiFolder>();
				all.add(result);
				listener.onPlaylistsLoaded(all);

			}
		};
		mDevice.getCapability(Launcher.class).getAppList(appListener);
	}

	@Override
	public void browse(WifiFolder root, OnPlaylistLoadListener listener) {
		// nothing to browse
		listener.onPlaylistLoaded(root);
	}

	/**
	 * Holds the listener from the latest getCurrentPlaylist call. The shared channelListListener
	 * reports to whichever listener is stored when the reply arrives, so overlapping requests both
	 * deliver to the newer one.
	 */
	private OnPlaylistLoadListener playlistLoadListener;

	private ChannelListListener channelListListener = new ChannelListListener() {
		@Override
		public void onError(ServiceCommandError error) {
			if (playlistLoadListener != null) {
				playlistLoadListener.onPlaylistLoadFailed(1);
			}
		}

		@Override
		public void onSuccess(List<ChannelInfo> object) {

			ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
			for (ChannelInfo ch : object) {
				if (ch != null) {
					TrackInfo ti = new TrackInfo();

					ti.setId(ch.getId());
					// The major number is stored in trackNumber and the minor number in duration.
					// playTrack reads them back as fallbacks when the stored JSON lacks them.
					ti.setTrackNumber(ch.getMajorNumber());
					ti.setDuration(ch.getMinorNumber());
					ti.setMetaInfo(ch.getRawData().toString());
					ti.setTrack(ch.getName());
					ti.setTrackPath(ch.getNumber());
					ti.setType(Type.CHANNEL);
					ti.setAlbum("Channel " + ch.getNumber());
					tracks.add(ti);
				}
			}
			// Sorts by channel name, filling a null name from the album text, and that fill
			// changes the TrackInfo itself. String.compareTo is case-sensitive, so "News" sorts
			// before "movies".
			Collections.sort(tracks, new Comparator<TrackInfo>() {

				@Override
				public int compare(TrackInfo lhs, TrackInfo rhs) {
					if (lhs.getTrack() == null) {
						lhs.setTrack(lhs.getAlbum());
					}
					if (rhs.getTrack() == null) {
						rhs.setTrack(rhs.getAlbum());
					}
					return lhs.getTrack().compareTo(rhs.getTrack());
				}
			});

			WifiFolder result = new WifiFolder();
			result.setTitle("CHANNELS");
			result.setTracks(tracks);
			if (playlistLoadListener != null) {
				playlistLoadListener.onPlaylistLoaded(result);
			}
		}
	};

	private OnTrackInfoUpdateListener currentTrackListener;
	private TrackInfo currentTrack;
	/**
	 * Maps the hash of each input id to the SDK input object that setExternalInput needs.
	 */
	private SparseArray<ExternalInputInfo> rawInputs = new SparseArray<ExternalInputInfo>();

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
		// The listener is stored before the request so the shared callback can find it when the
		// reply arrives.
		playlistLoadListener = listener;
		mDevice.getCapability(TVControl.class).getChannelList(channelListListener);
	}

	@Override
	public void playTrack(TrackInfo track) {
		if (track != null) {
			// Applications are launched by id. Channels are rebuilt from the raw JSON kept in
			// metaInfo, with the TrackInfo fields as defaults for missing keys.
			if (track.getType().equals(TrackInfo.Type.APPLICATION)) {
				mDevice.getCapability(Launcher.class).launchApp(track.getId(), null);
			} else if (track.getType().equals(TrackInfo.Type.CHANNEL)) {
				ChannelInfo ch = new ChannelInfo();
				try {
					Log.e("#channel info", track.getMetaInfo());
					JSONObject obj = new JSONObject(track.getMetaInfo());
					ch.setNumber(obj.optString("channelNumber", track.getTrackPath()));
					ch.setName(obj.optString("channelName", track.getTrack()));
					ch.setId(obj.optString("channelId", track.getId()));
					ch.setMajorNumber(obj.optInt("majorNumber", track.getTrackNumber()));
					ch.setMinorNumber(obj.optInt("minorNumber", track.getDuration()));
					ch.setRawData(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mDevice.getCapability(TVControl.class).setChannel(ch, null);
			}
		}
	}

	@Override
	public void sendButtonKey(final WifiFeature key) {
		// Does nothing when not connected. Features without a case here are ignored.
		if (isConnected()) {
			switch (key) {
			case FULL_KEYBOARD:
				toggleKeyboard();
				break;
			case KEY_ARROW_DOWN:
				mDevice.getCapability(KeyControl.class).down(null);
				break;
			case KEY_ARROW_LEFT:
				mDevice.getCapability(KeyControl.class).left(null);
				break;
			case KEY_ARROW_RIGHT:
				mDevice.getCapability(KeyControl.class).right(null);
				break;
			case KEY_ARROW_UP:
				mDevice.getCapability(KeyControl.class).up(null);
				break;
			case KEY_BACK:
				mDevice.getCapability(KeyControl.class).back(null);
				break;
			case KEY_CHANNEL_DOWN:
				mDevice.getCapability(TVControl.class).channelDown(null);
				break;
			case KEY_CHANNEL_UP:
				mDevice.getCapability(TVControl.class).channelUp(null);
				break;
			case KEY_FAST_BACKWARD:
				mDevice.getCapability(MediaControl.class).rewind(null);
				break;
			case KEY_FAST_FORWARD:
				mDevice.getCapability(MediaControl.class).fastForward(null);
				break;
			case KEY_MUTE:
				// The mute toggle sends the opposite of the last cached mute state, so it relies
				// on loadState having created currentState.
				mDevice.getCapability(VolumeControl.class).setMute(!currentState.isMuted(), null);
				break;
			case KEY_PAUSE:
				mDevice.getCapability(MediaControl.class).pause(null);
				break;
			case KEY_PLAY:
				mDevice.getCapability(MediaControl.class).play(null);
				break;
			case KEY_POWEROFF:
				mDevice.getCapability(PowerControl.class).powerOff(null);
				break;
			case KEY_SELECT:
				mDevice.getCapability(KeyControl.class).ok(null);
				break;
			case KEY_HOME:
				mDevice.getCapability(KeyControl.class).home(null);
				break;
			case KEY_STOP:
				mDevice.getCapability(MediaControl.class).stop(null);
				break;
			case KEY_VOLUME_DOWN:
				mDevice.getCapability(VolumeControl.class).volumeDown(null);
				break;
			case KEY_VOLUME_UP:
				mDevice.getCapability(VolumeControl.class).volumeUp(null);
				break;
			case KEY_MENU:
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.QUICK_MENU, null);
				break;
			case KEY_EXIT:
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.EXIT, null);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void seek(int seekPosition) {
		mDevice.getCapability(MediaControl.class).seek(seekPosition, null);
	}

	private void processLocalKeyEvent(int keyCode, KeyEvent evt) {
		// Delete and enter are sent as their own commands; any other key's Unicode character is
		// sent as a one-character string.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			mDevice.getCapability(TextInputControl.class).sendDelete();
			return;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			mDevice.getCapability(TextInputControl.class).sendEnter();
			return;
		}
		sendText(String.valueOf((char) evt.getUnicodeChar()));
	}

	@Override
	public void sendKeyboardKey(char key) {

	}

	/**
	 * Key-down events are ignored and only key-up sends input, so each physical key press reaches
	 * the TV once.
	 */
	@Subscribe
	public void onKeyDown(RemoteActivityKeyDownEvent event) {
	}

	@Subscribe
	public void onKeyUp(RemoteActivityKeyUpEvent event) {
		int keyCode = event.keyCode;
		KeyEvent evt = event.event;

		Log.d("LgTvWifiRemote", "Input: key up: " + evt.toString());
		processLocalKeyEvent(keyCode, event.event);

	}

	/**
	 * Opens the SDK mouse connection that mouseLeftTap and mouseMoveCursor use.
	 */
	public void showMouseCursor() {
		mDevice.getCapability(MouseControl.class).connectMouse();
	}

	public void hideMouseCursor() {
		mDevice.getCapability(MouseControl.class).disconnectMouse();
	}

	@Override
	public void mouseLeftTap() {
		mDevice.getCapability(MouseControl.class).click();
	}

	@Override
	public void mouseMoveCursor(int deltaXdip, int deltaYdip) {
		// The deltas are passed to the SDK unchanged, without any density conversion.
		mDevice.getCapability(MouseControl.class).move(deltaXdip, deltaYdip);
	}

	private void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) getCtx().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only toggles the phone's own soft keyboard. The keys typed on it reach the TV through
		// onKeyUp and processLocalKeyEvent.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void sendText(String txt) {
		mDevice.getCapability(TextInputControl.class).sendText(txt);
	}

	private List<WifiUnit> inputs = new ArrayList<WifiUnit>();
	private ServiceSubscription<?> currChannelSub;

	@Override
	public WifiRemoteState getRemoteState() {
		return currentState;
	}

	/**
	 * Only one state listener is kept, and registering replaces the previous one.
	 */
	private OnWifiRemoteStateChangeListener wifiStateListener;

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		wifiStateListener = stateListener;
	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		// The argument is ignored, and whichever listener is registered is cleared.
		wifiStateListener = null;
	}

	@Override
	public List<WifiExtraKey> getExtraKeys() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public void sendExtraKey(WifiExtraKey key) {
		if (isConnected()) {

			// Extra keys are dispatched by name prefix. Each check is independent, so a name
			// matching several prefixes fires each matching command.
			if (key.getName().startsWith("digit_"))
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.createFromInteger(key.getValue()), null);
			if (key.getName().startsWith("input_")) {
				// A name containing live tv, in any case, launches the live TV app. Any other
				// input_ key uses its value as the hash key into rawInputs, which loadState
				// filled.
				if (key.getName().toLowerCase().contains("live tv"))
					mDevice.getCapability(Launcher.class).launchApp("com.webos.app.livetv", null);
				else
					mDevice.getCapability(ExternalInputControl.class).setExternalInput(rawInputs.get(key.getValue()), null);
			}
			if (key.getName().startsWith("launch_input")) {
				// Toggles the picker. The session is stored or cleared only when the device
				// confirms, so a failed call leaves the next press doing the same thing again.
				if (externalInputAppSession == null) {
					mDevice.getCapability(ExternalInputControl.class).launchInputPicker(new AppLaunchListener() {

						@Override
						public void onSuccess(LaunchSession object) {
							externalInputAppSession = object;
						}

						@Override
						public void onError(ServiceCommandError error) {

						}
					});
				} else {
					mDevice.getCapability(ExternalInputControl.class).closeInputPicker(externalInputAppSession, new ResponseListener<Object>() {

						@Override
						public void onSuccess(Object object) {
							externalInputAppSession = null;
						}

						@Override
						public void onError(ServiceCommandError error) {

						}
					});
				}
			}

			if (key.getName().startsWith("button_red")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RED, null);
			}
			if (key.getName().startsWith("button_green")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.GREEN, null);
			}
			if (key.getName().startsWith("button_yellow")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.YELLOW, null);
			}
			if (key.getName().startsWith("button_blue")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.BLUE, null);
			}
			if (key.getName().startsWith("button_dash")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.DASH, null);
			}
			if (key.getName().startsWith("button_3d")) {
				// Reads the current 3D state, then sets its inverse, which takes two device round
				// trips.
				mDevice.getCapability(TVControl.class).get3DEnabled(new State3DModeListener() {

					@Override
					public void onSuccess(Boolean object) {
						mDevice.getCapability(TVControl.class).set3DEnabled(!object, null);
					}

					@Override
					public void onError(ServiceCommandError error) {

					}
				});

			}
			if (key.getName().startsWith("button_rec")) {
				mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RECORD, null);
			}
			if (key.getName().startsWith("button_hulu")) {
				mDevice.getCapability(Launcher.class).launchHulu(null, null);
			}

			if (key.getName().startsWith("button_youtube")) {
				mDevice.getCapability(Launcher.class).launchYouTube(null, null);
			}
			if (key.getName().startsWith("button_netflix")) {
				mDevice.getCapability(Launcher.class).launchNetflix(null, null);
			}
			// The mute key must match the name exactly, while the unmute key matches as a prefix.
			if (key.getName().equals("force_mute")) {
				mDevice.getCapability(VolumeControl.class).setMute(true, null);
			}
			if (key.getName().startsWith("force_unmute")) {
				mDevice.getCapability(VolumeControl.class).setMute(false, null);
			}

		}
	}

	@Override
	public void scrollAspectRatio() {
	}

	@Override
	public void toggleCrossfade() {
		// nothing to do here
	}

	@Override
	public void toggleFullscreen() {

	}

	@Override
	public void setModeRepeat() {
		// not implemented
	}

	@Override
	public void setModeShuffle() {
		// not implemented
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
	public List<WifiUnit> getAvailableUnits() {
		// Returns the live list that loadState clears and refills in place, not a copy.
		return this.inputs;
	}

	@Override
	public void registerTrackInfoUpdates(final OnTrackInfoUpdateListener trackListener) {

		// The listener field is replaced on every call, so an existing channel subscription
		// reports to the newest listener.
		currentTrackListener = trackListener;

		if (currChannelSub == null)
			currChannelSub = mDevice.getCapability(TVControl.class).subscribeCurrentChannel(new ChannelListener() {

				@Override
				public void onSuccess(ChannelInfo chInfo) {

					String programName = chInfo.getRawData().optString("programName");
					final TrackInfo currentChannelInfo = new TrackInfo();
					currentChannelInfo.setTrackPath(String.valueOf(chInfo.getMajorNumber()));
					currentChannelInfo.setArtist(chInfo.getName());
					currentChannelInfo.setImageSource(chInfo.getRawData().optString("screenshot"));
					// Here the listener is notified directly when the channel carries a program
					// name, and otherwise only after getProgramInfo answers.
					if (programName != null && programName.length() > 0) {
						currentChannelInfo.setTrack(programName);
						currentTrack = currentChannelInfo;
						if (currentTrackListener != null) {
							currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
						}
					} else
						mDevice.getCapability(TVControl.class).getProgramInfo(new ProgramInfoListener() {

							@Override
							public void onSuccess(ProgramInfo progInfo) {

								currentChannelInfo.setTrack(progInfo.getName());
								currentTrack = currentChannelInfo;
								if (currentTrackListener != null) {
									currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
								}

							}

							@Override
							public void onError(ServiceCommandError error) {
								// As in loadState, this is taken when the channel name is null.
								// The current item is then followed as an application through a
								// running-app subscription, made once until disconnect clears it.
								if (currentChannelInfo.getTrackPath() == null || currentChannelInfo.getArtist() == null) {
									currentChannelInfo.setTrackPath("");
									currentChannelInfo.setArtist("");
									if (runningAppSub == null)
										runningAppSub = mDevice.getCapability(Launcher.class).subscribeRunningApp(new AppInfoListener() {

											@Override
											public void onSuccess(AppInfo appInfo) {
												currentChannelInfo.setId(appInfo.getId());
												currentChannelInfo.setType(Type.APPLICATION);
												currentChannelInfo.setTrackPath(appInfo.getName());
												currentChannelInfo.setArtist("");
												if (appInfo.getRawData().optString("largeIcon").length() > 0)
													currentChannelInfo.setImageSource(appInfo.getRawData().optString("largeIcon"));
												currentTrack = currentChannelInfo;
												if (currentTrackListener != null) {
													currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
												}
											}

											@Override
											public void onError(ServiceCommandError error) {
												Log.e(getClass().toString(), "getRunningApp app " + error.getMessage());
											}
										});
								} else {
									currentTrack = currentChannelInfo;
									if (currentTrackListener != null) {
										currentTrackListener.onTrackInfoUpdated(currentChannelInfo);
									}
								}

							}
						});
				}

				@Override
				public void onError(ServiceCommandError error) {
					// When the device cannot report the channel at all, a one-shot running-app
					// query fills a new currentTrack instead.
					if (error instanceof NotSupportedServiceCommandError && mDevice != null) {
						mDevice.getCapability(Launcher.class).getRunningApp(new AppInfoListener() {

							@Override
							public void onSuccess(AppInfo appInfo) {
								currentTrack = new TrackInfo();
								currentTrack.setId(appInfo.getId());
								currentTrack.setType(Type.APPLICATION);
								currentTrack.setTrackPath(appInfo.getName());
								currentTrack.setArtist("");
								if (appInfo.getRawData().optString("largeIcon").length() > 0)
									currentTrack.setImageSource(appInfo.getRawData().optString("largeIcon"));
								if (currentTrackListener != null) {
									currentTrackListener.onTrackInfoUpdated(currentTrack);
								}
							}

							@Override
							public void onError(ServiceCommandError error) {
								Log.e(getClass().toString(), "getRunningApp app " + error.getMessage());
							}
						});
					}
					// The subscription error is logged in every case, including after the
					// running-app fallback has been started.
					Log.e(getClass().toString(), "subscribeCurrentChannel error " + error.getMessage());
				}
			});
	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
		// The argument is ignored. The channel subscription stays active and keeps updating
		// currentTrack without notifying anyone.
		currentTrackListener = null;

	}

	@Override
	public TrackInfo getCurrentTrack() {
		// Null until a channel, program or running-app callback has stored a track.
		return currentTrack;
	}

	public boolean isConnecting() {
		return isConnecting.get();
	}

}
