/*
 * Bridges a generic WiFi remote interface to an iTunes-style library service. User commands become
 * action objects handed to executeAction, run by a RemoteController that holds a Handler on the
 * main looper. After setiTunesService, a background HandlerThread receives messages from the
 * session's Status. It copies that status into one shared TrackInfo and one shared
 * WifiRemoteState, and listener callbacks are posted to the main thread. A Context must be
 * supplied (constructor or setCtx) before discovery, connect or browsing, and setiTunesService
 * must run before any call that reads status. DAAP Response items are converted into WifiFolder
 * trees for browsing.
 */
package com.cydero.remot.wifi.itunes;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cydero.remot.wifi.ImageHoldingObject;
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
import com.cydero.remot.wifi.itunes.control.BrowseAction;
import com.cydero.remot.wifi.itunes.control.BrowseRootAction;
import com.cydero.remot.wifi.itunes.control.ConnectAction;
import com.cydero.remot.wifi.itunes.control.DiscoverAction;
import com.cydero.remot.wifi.itunes.control.FineSeekAction;
import com.cydero.remot.wifi.itunes.control.GetPlaylistAction;
import com.cydero.remot.wifi.itunes.control.MuteAction;
import com.cydero.remot.wifi.itunes.control.NextAction;
import com.cydero.remot.wifi.itunes.control.PlayPauseAction;
import com.cydero.remot.wifi.itunes.control.PreviousAction;
import com.cydero.remot.wifi.itunes.control.RepeatAction;
import com.cydero.remot.wifi.itunes.control.SeekAction;
import com.cydero.remot.wifi.itunes.control.ShuffleAction;
import com.cydero.remot.wifi.itunes.control.VolumeAction;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.itunes.network.http.daap.Status;
import com.cydero.remot.wifi.itunes.service.ITunesService;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field below is transient, so Java serialization skips it; after deserialization the
 * controller and status must be rebuilt through setCtx and setiTunesService.
 */
public class ITunesWiFiRemote extends WifiRemote {

    public static final String DEFAULT_PAIRING_CODE = "8888";
    private transient RemoteController remoteController;
    private transient Status status;
    private transient ITunesService iTunesService;
    /**
     * Created with the object but started only in setiTunesService; it is never started anywhere
     * else.
     */
    private transient HandlerThread statusUpdater = new HandlerThread("iTunesStatusUpdater", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Album id whose cover was last copied into currentTrack, so later track updates from the same
     * album skip the cover work.
     */
    private transient String showingAlbumId;
    /**
     * One instance is mutated on the status thread and handed to listeners on the main thread;
     * getters return this same object, so callers see later updates in place.
     */
    private transient TrackInfo currentTrack = new TrackInfo();
    private transient WifiRemoteState currentState = new WifiRemoteState();
    private transient OnTrackInfoUpdateListener trackInfoListener;
    private transient OnWifiRemoteStateChangeListener stateListener;

    /**
     * Leaves remoteController null; setCtx must be called before discoverDevices, connect or stop
     * calls, which dereference it.
     */
    public ITunesWiFiRemote() {
    }

    public ITunesWiFiRemote(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public void setCtx(final Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * Each call replaces the controller, binding its Handler to the context's main looper.
     */
    private void initialize(Context ctx) {
        remoteController = new RemoteController(this, new Handler(ctx.getMainLooper()));
    }

    public ITunesService getiTunesService() {
        return iTunesService;
    }

    /**
     * Precondition: iTunesService is non-null with a library and session, or this throws. The
     * thread is started only if not alive, because a Thread may be started only once. getLooper
     * waits until the looper exists. Each call creates a new handler and points the status at it.
     */
    public void setiTunesService(ITunesService iTunesService) {
        this.iTunesService = iTunesService;

        if (!statusUpdater.isAlive()) {
            statusUpdater.start();
        }

        Handler statusUpdate = new StatusUpdateHandler(statusUpdater.getLooper());

        Session session = iTunesService.getLibrary().getSession();
        status = session.singletonStatus(statusUpdate);
        Debug.e("setiTunesService", "status != null:" + (status != null));

        status.updateHandler(statusUpdate);

        // UPDATE_TRACK falls through to the cover and state cases, so this one message fills
        // currentTrack and currentState right away instead of waiting for the first change.
        statusUpdate.sendEmptyMessage(Status.UPDATE_TRACK);
    }

    public Status getiTunesStatus() {
        return status;
    }

    /**
     * Converts one browse item into a folder with empty child and track lists for a later browse
     * to fill. Numeric fields become strings, e.g. a miid of 42 becomes id "42".
     */
    public WifiFolder toWiFiFolder(Response item) {
        WifiFolder folder = new WifiFolder();

        folder.setId(String.valueOf(item.getNumberLong("miid")));
        folder.setTitle(item.getString("minm"));

        folder.setSubtitle(String.valueOf(item.getNumberLong("mimc")));

        ArrayList<WifiFolder> folders = new ArrayList<>();

        folder.setChildFolders(folders);
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        folder.setTracks(tracks);

        return folder;
    }

    /**
     * Builds the fixed "Now playing" folder from queue items; an empty list yields a folder with
     * no tracks.
     */
    public WifiFolder toWiFiFolder(String id, List<Response> itemsList) {
        WifiFolder folder = new WifiFolder();

        ArrayList<TrackInfo> tracks = new ArrayList<>();
        folder.setId(id);
        folder.setTitle("Now playing");
        for (Response item : itemsList) {
            TrackInfo info = new TrackInfo();
            info.setId(item.getNumber("miid").toString());
            info.setTrack(item.getString("minm"));
            info.setArtist(item.getString("asar"));
            // The cast binds before the division, so the long is narrowed to int and then divided
            // by 1000: astm 245300 gives 245 seconds.
            info.setDuration((int) item.getNumberLong("astm") / 1000);
            info.setTrackPath("");
            tracks.add(info);
        }

        folder.setTracks(tracks);
        ArrayList<WifiFolder> folders = new ArrayList<>();

        folder.setChildFolders(folders);

        return folder;
    }

    /**
     * Starts the controller lazily, so discovery works even if connect has not run yet.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx)));
    }

    /**
     * Interrupts by action class, so any running DiscoverAction is targeted. Nothing happens when
     * the controller is not running.
     */
    @Override
    public void stopDeviceDiscovery() {
        if (remoteController.isRunning()) {
            Debug.e("MAIN", "STOPPING DISCOVERY");
            remoteController.interruptAction(DiscoverAction.class);
        }
    }

    @Override
    public void stopDeviceConnection() {
        if (remoteController.isRunning()) {
            remoteController.interruptAction(ConnectAction.class);
        }
    }

    /**
     * Hands the same holder straight back when the status reports a cover; otherwise the listener
     * is never called. Requires setiTunesService to have run, since status is read directly.
     */
    @Override
    public void loadImage(ImageHoldingObject imageHoldingObject, OnWifiImageLoadListener listener) {
        if (!status.coverEmpty) {
            listener.onImageLoaded(imageHoldingObject);
        }
    }

    @Override
    public void connect(OnWifiConnectCallback connectCallback) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        executeAction(new ConnectAction(connectCallback));
    }

    /**
     * The checks short-circuit in order, so a missing service, library or status yields false
     * without throwing.
     */
    @Override
    public boolean isConnected() {
        return iTunesService != null && iTunesService.getLibrary() != null && getiTunesStatus() != null && !getiTunesStatus().isDestroyed();
    }

    /**
     * Purges the session's statuses only; the controller and the status thread keep running.
     */
    @Override
    public void disconnect() {
        if (iTunesService != null) {
            iTunesService.getLibrary().getSession().purgeAllStatus();
        }
    }

    /**
     * Linear scan over a freshly built list; equality is the enum's identity.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();

        for (WifiFeature supportedFeature : supportedFeatures) {
            if (supportedFeature.equals(feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the listed features in WifiFeature declaration order; every other constant falls
     * through the switch and is left out.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> l = new ArrayList<>();
        for (WifiFeature f : WifiFeature.values()) {
            switch (f) {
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
                case SET_FAVORITE_TRACK:
                case UPDATE_CURRENT_TRACK_INFO:
                case GET_REMOTE_STATE:
                    l.add(f);
                    break;
            }
        }
        return l;
    }

    /**
     * The level is passed unchanged; getExtraKeyForFeature advertises this as a 0–100 slider.
     */
    @Override
    public void setVolume(int level) {
        executeAction(new VolumeAction(level));
    }

    @Override
    public void setUnitVolume(String unitId, int level) {

    }

    @Override
    public void setBass(int level) {

    }

    @Override
    public void setTreble(int level) {

    }

    @Override
    public void setBalance(int level) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistsLoadedListener) {
        executeAction(new BrowseRootAction(playlistsLoadedListener));
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener playlistLoadListener) {
        // The folder built by toWiFiFolder carries the id the BrowseAction works from.
        executeAction(new BrowseAction(playlistLoadListener, folder));
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener) {
        executeAction(new GetPlaylistAction(playlistLoadListener));
    }

    /**
     * Returns the live shared instance rather than a snapshot.
     */
    @Override
    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    /**
     * A null feature, or one not listed here, is ignored. Play and pause both send
     * PlayPauseAction(null), the same action without a specific track (playTrack passes one), so
     * each press goes through one action either way.
     */
    @Override
    public void sendButtonKey(WifiFeature feature) {
        if (feature != null) {
            switch (feature) {
                case KEY_PLAY:
                    executeAction(new PlayPauseAction(null));
                    break;
                case KEY_PAUSE:
                    executeAction(new PlayPauseAction(null));
                    break;
                case KEY_MUTE:
                    executeAction(new MuteAction());
                    break;
                case KEY_NEXT_TRACK:
                    executeAction(new NextAction());
                    break;
                case KEY_PREV_TRACK:
                    executeAction(new PreviousAction());
                    break;
                case KEY_VOLUME_UP:
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
                    break;
                case KEY_VOLUME_DOWN:
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
                    break;
                case MODE_REPEAT:
                    executeAction(new RepeatAction());
                    break;
                case MODE_SHUFFLE:
                    executeAction(new ShuffleAction());
                    break;
                case KEY_FAST_FORWARD:
                    // When the play status equals 5, a play/pause is sent instead of another fine
                    // seek; otherwise the position moves forward by one fine step.
                    if (status.getPlayStatus() == 5) {
                        executeAction(new PlayPauseAction(null));
                    } else {
                        executeAction(new FineSeekAction(1));
                    }
                    break;
                case KEY_FAST_BACKWARD:
                    // Mirror of fast forward: status 6 sends play/pause, anything else a fine seek
                    // of -1.
                    if (status.getPlayStatus() == 6) {
                        executeAction(new PlayPauseAction(null));
                    } else {
                        executeAction(new FineSeekAction(-1));
                    }
                    break;
            }
        }
    }

    @Override
    public void setModeRepeat() {
        executeAction(new RepeatAction());
    }

    @Override
    public void setModeShuffle() {
        executeAction(new ShuffleAction());
    }

    @Override
    public void playTrack(TrackInfo track) {
        // Unlike the button keys, this passes the chosen track to the action.
        executeAction(new PlayPauseAction(track));
    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void seek(int seekPosition) {
        executeAction(new SeekAction(seekPosition));
    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    /**
     * Single listener slot; registering again replaces the previous listener.
     */
    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener updateListener) {
        this.trackInfoListener = updateListener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener updateListener) {
        // Clears the slot whatever listener is passed in.
        this.trackInfoListener = null;
    }

    @Override
    public void sendKeyboardKey(char key) {

    }

    @Override
    public void sendText(String text) {

    }

    /**
     * Live shared state object, updated in place by the status handler.
     */
    @Override
    public WifiRemoteState getRemoteState() {
        return currentState;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener updateListener) {
        this.stateListener = updateListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener updateListener) {
        this.stateListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return new ArrayList<>();
    }

    /**
     * Starts from the base class's key and adjusts only its type and range; other features come
     * back as the base built them.
     */
    @Override
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey feature) {
        WifiExtraKey extraKey = super.getExtraKeyForFeature(feature);
        switch (feature) {
            case SEEK_TO_TRACK_POSITION:
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                break;
            case MODE_SHUFFLE:
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case MODE_REPEAT:
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case SET_SPECIFIC_VOLUME:
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                // This range matches the level passed straight to VolumeAction by setVolume and
                // sendExtraKey.
                extraKey.setMinValue(0);
                extraKey.setMaxValue(100);
                break;
        }
        return extraKey;
    }

    /**
     * A null key or an id with no matching feature is ignored. Slider keys pass their value on
     * (seek position, volume level); toggle keys ignore the value and send the same toggling
     * action as a button press.
     */
    @Override
    public void sendExtraKey(WifiExtraKey wifiExtraKey) {
        if (wifiExtraKey != null) {
            WifiFeatureExtraKey feature = WifiFeatureExtraKey.getExtraKeyForId(wifiExtraKey.getId());

            if (feature != null) {
                switch (feature) {
                    case SEEK_TO_TRACK_POSITION:
                        executeAction(new SeekAction(wifiExtraKey.getValue()));
                        break;
                    case MODE_SHUFFLE:
                        executeAction(new ShuffleAction());
                        break;
                    case MODE_REPEAT:
                        executeAction(new RepeatAction());
                        break;
                    case SET_SPECIFIC_VOLUME:
                        executeAction(new VolumeAction(wifiExtraKey.getValue()));
                        break;
                    case KEY_PLAY:
                        executeAction(new PlayPauseAction(null));
                        break;
                    case KEY_PAUSE:
                        executeAction(new PlayPauseAction(null));
                        break;
                    case KEY_MUTE:
                        executeAction(new MuteAction());
                        break;
                    case KEY_NEXT_TRACK:
                        executeAction(new NextAction());
                        break;
                    case KEY_PREV_TRACK:
                        executeAction(new PreviousAction());
                        break;
                    case KEY_VOLUME_UP:
                        executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
                        break;
                    case KEY_VOLUME_DOWN:
                        executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
                        break;
                    case KEY_FAST_FORWARD:
                        // Same play-status rule as in sendButtonKey: status 5 sends play/pause,
                        // otherwise a fine seek of +1.
                        if (status.getPlayStatus() == 5) {
                            executeAction(new PlayPauseAction(null));
                        } else {
                            executeAction(new FineSeekAction(1));
                        }
                        break;
                    case KEY_FAST_BACKWARD:
                        if (status.getPlayStatus() == 6) {
                            executeAction(new PlayPauseAction(null));
                        } else {
                            executeAction(new FineSeekAction(-1));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs on statusUpdater's looper, so all writes to currentTrack, currentState and
     * showingAlbumId happen on that one background thread; listeners are reached only through
     * posts to the main-thread handler.
     */
    private class StatusUpdateHandler extends Handler {
        StatusUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before a status exists are dropped.
            if (status != null) {
                switch (msg.what) {
                    // Breaks out of the switch so only the position refresh and track notification
                    // after it run.
                    case Status.UPDATE_PROGRESS:
                        break;
                    // Copies track fields from the status, notifies, then falls into the cover
                    // case and then the state case, so one track change also refreshes cover and
                    // playback state.
                    case Status.UPDATE_TRACK: {

                        // The id is set from the track name, so two tracks with the same name
                        // share an id here.
                        currentTrack.setId(status.getTrackName());
                        currentTrack.setTrack(status.getTrackName());
                        currentTrack.setAlbum(status.getTrackAlbum());
                        currentTrack.setArtist(status.getTrackArtist());
                        currentTrack.setDuration(status.getProgressTotal());

                        currentTrack.setCurrentPosition(status.getProgress());

                        if (trackInfoListener != null) {
                            remoteController.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is read again when the Runnable runs, so an
                                    // unregister between posting and running suppresses the
                                    // callback.
                                    OnTrackInfoUpdateListener l = trackInfoListener;
                                    if (l != null) {
                                        l.onTrackInfoUpdated(currentTrack);
                                    }
                                }
                            });
                        }
                    }
                    // falls through to the cover update
                    case Status.UPDATE_COVER:
                        // An explicit UPDATE_COVER always applies. When reached by fall-through,
                        // the cover applies only if the album changed and a cover exists. Example:
                        // album A showing, new track on album B with a cover → updated; same album
                        // A → skipped.
                        boolean force = msg.what == Status.UPDATE_COVER;

                        boolean shouldUpdate = !status.albumId.equals(showingAlbumId) && !status.coverEmpty;

                        if (force) {
                            shouldUpdate = true;
                        }

                        if (shouldUpdate) {
                            // Reachable only on the forced path, because fall-through requires a
                            // cover. A null cache with a cover present leaves the old bitmap but
                            // still records the album.
                            if (status.coverEmpty) {
                                currentTrack.setImageBitmap(null);
                            } else if (status.coverCache != null) {
                                currentTrack.setImageBitmap(status.coverCache);
                            }
                            // Recording the id is what makes the album comparison above skip
                            // covers already shown.
                            showingAlbumId = status.albumId;
                            currentTrack.setMetaInfo(status.albumId);
                        }
                        // falls through to the state update
                    case Status.UPDATE_STATE:
                        // Only play status 4 counts as playing; every other value, including
                        // unknown ones, is reported as paused. Volume is narrowed to int.
                        currentState.setTrackStatus(status.getPlayStatus() == 4 ? WifiRemoteState.STATUS_PLAYING : WifiRemoteState.STATUS_PAUSED);
                        currentState.setVolume((int) status.getVolume());
                        currentState.setRepeatMode(status.getPlayStatus() != 1 && status.getPlayStatus() != 2 ? WifiRemoteState.MODE_SHUFFLE : WifiRemoteState.MODE_REPEAT);
                        currentState.setMuted(status.isMuted());
                        // Posted the same way as track updates, reading the listener again at run
                        // time.
                        if (stateListener != null) {
                            remoteController.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    OnWifiRemoteStateChangeListener l = stateListener;
                                    if (l != null) {
                                        l.onStateChanged(currentState);
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        // Unknown message codes return early, skipping the position refresh and
                        // notification below.
                        return;
                }

                // every handled message also refreshes the playback position
                currentTrack.setCurrentPosition(status.getProgress());

                // For UPDATE_TRACK this is a second post after the one inside the case, so the
                // listener receives the same track object twice.
                if (trackInfoListener != null) {
                    remoteController.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            OnTrackInfoUpdateListener l = trackInfoListener;
                            if (l != null) {
                                l.onTrackInfoUpdated(currentTrack);
                            }
                        }
                    });
                }
            }
        }
    }
}
