/*
 * Adapts a DAAP media-control session to the app's generic WifiRemote interface. User commands
 * become action objects handed to executeAction; a RemoteController runs them and is started on
 * demand by discovery and connection. The Status object from the service session sends update
 * messages to a handler on a background HandlerThread. That handler copies playback data into one
 * shared TrackInfo and one WifiRemoteState, then posts the single registered listeners on the main
 * thread. A context must be supplied (constructor or setCtx) before controller calls, and
 * setiTunesService must run before anything that reads status.
 */
package com.cydero.remot.wifi.apple.itunes;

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
import com.cydero.remot.wifi.apple.itunes.control.ArrowAction;
import com.cydero.remot.wifi.apple.itunes.control.BrowseAction;
import com.cydero.remot.wifi.apple.itunes.control.BrowseRootAction;
import com.cydero.remot.wifi.apple.itunes.control.ConnectAction;
import com.cydero.remot.wifi.apple.itunes.control.DiscoverAction;
import com.cydero.remot.wifi.apple.itunes.control.FineSeekAction;
import com.cydero.remot.wifi.apple.itunes.control.GetPlaylistAction;
import com.cydero.remot.wifi.apple.itunes.control.HomeAction;
import com.cydero.remot.wifi.apple.itunes.control.MenuAction;
import com.cydero.remot.wifi.apple.itunes.control.MuteAction;
import com.cydero.remot.wifi.apple.itunes.control.NextAction;
import com.cydero.remot.wifi.apple.itunes.control.PlayPauseAction;
import com.cydero.remot.wifi.apple.itunes.control.PreviousAction;
import com.cydero.remot.wifi.apple.itunes.control.RepeatAction;
import com.cydero.remot.wifi.apple.itunes.control.SeekAction;
import com.cydero.remot.wifi.apple.itunes.control.SelectAction;
import com.cydero.remot.wifi.apple.itunes.control.SendTextAction;
import com.cydero.remot.wifi.apple.itunes.control.ShuffleAction;
import com.cydero.remot.wifi.apple.itunes.control.VolumeAction;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.itunes.network.http.daap.Status;
import com.cydero.remot.wifi.apple.itunes.service.ITunesService;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class AppleTvWiFiRemote extends WifiRemote
{

    /**
     * Set by setiTunesService; until then isConnected is false and status-dependent calls have no
     * status to read.
     */
    private transient ITunesService iTunesService;
    /**
     * Built by initialize from the context's main looper, so its main-thread handler is what
     * status callbacks use to reach listeners.
     */
    private transient RemoteController remoteController;
    /**
     * Background thread whose looper runs StatusUpdateHandler, keeping status processing off the
     * main thread; started lazily, at most once per instance, in setiTunesService.
     */
    private transient HandlerThread statusUpdater = new HandlerThread("iTunesStatusUpdater", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Obtained from the session in setiTunesService and read by both the handler thread and the
     * command methods that check play status.
     */
    private transient Status status;
    /**
     * Album id whose cover was last applied to currentTrack; the cover step compares against it so
     * an unchanged album does not reapply its image.
     */
    private transient String showingAlbumId;
    /**
     * A single mutable object, updated in place on the status thread and returned as-is by
     * getCurrentTrack and to listeners.
     */
    private transient TrackInfo currentTrack = new TrackInfo();
    /**
     * Like currentTrack, one instance mutated by the UPDATE_STATE step and handed out by
     * getRemoteState.
     */
    private transient WifiRemoteState currentState = new WifiRemoteState();
    /**
     * Holds at most one listener; registering another replaces it, and the status thread reads it
     * at posting time and again when the post runs.
     */
    private transient OnTrackInfoUpdateListener trackInfoListener;
    private transient OnWifiRemoteStateChangeListener stateListener;


    public static final String DEFAULT_PAIRING_CODE = "8888";

    /**
     * Leaves remoteController null, so setCtx must be called before discovery, connect or any
     * status callback that posts through the controller.
     */
    public AppleTvWiFiRemote()
    {
    }

    public AppleTvWiFiRemote(Context ctx)
    {
        super(ctx);
        initialize(ctx);
    }

    /**
     * Rebuilding the controller here lets an instance made with the no-arg constructor become
     * usable; each call replaces any previous controller.
     */
    @Override
    public void setCtx(Context ctx)
    {
        super.setCtx(ctx);
        initialize(ctx);
    }

    private void initialize(Context ctx)
    {
        remoteController = new RemoteController(this, new Handler(ctx.getMainLooper()));
    }

    public ITunesService getiTunesService()
    {
        return iTunesService;
    }

    /**
     * Order matters: the thread must be started before getLooper, which blocks until the looper
     * exists. The Status must then be bound to the new handler before the first message is sent.
     * Each call makes a fresh handler, so repeated calls rebind the status to the newest one.
     */
    public void setiTunesService(ITunesService iTunesService)
    {
        this.iTunesService = iTunesService;
        // Starting a Java thread twice throws IllegalThreadStateException, so a second call reuses
        // the running thread.
        if (!statusUpdater.isAlive())
        {
            statusUpdater.start();
        }
        final Handler h = new StatusUpdateHandler(statusUpdater.getLooper());
        final Session session = this.iTunesService.getLibrary().getSession();
        // The handler is passed both when obtaining the status and again through updateHandler.
        // This means a status that already existed for this session is also redirected to the
        // current handler.
        status = session.singletonStatus(h);
        Debug.e("setiTunesService", "status != null:" + (status != null));
        status.updateHandler(h);
        // Queues message code 4 on the background looper; the handler acts on it only if it equals
        // one of the Status update constants, otherwise its default branch returns.
        h.sendEmptyMessage(4);

    }

    public Status getiTunesStatus()
    {
        return status;
    }

    /**
     * Maps one browse response into an empty folder. The miid number becomes the string id, and
     * mimc is turned into text for the subtitle.
     */
    public WifiFolder toWiFiFolder(Response from)
    {
        WifiFolder to = new WifiFolder();
        to.setId(String.valueOf(from.getNumberLong("miid")));
        to.setTitle(from.getString("minm"));
        to.setSubtitle(String.valueOf(from.getNumberLong("mimc")));
        // Empty lists rather than null, so callers can add children or tracks directly.
        to.setChildFolders(new ArrayList<WifiFolder>());
        to.setTracks(new ArrayList<TrackInfo>());
        return to;
    }


    /**
     * Builds the fixed "Now playing" folder from a list of item responses, one TrackInfo per
     * response in list order; an empty list yields a folder with no tracks.
     */
    public WifiFolder toWiFiFolder(String id, List<Response> fromList)
    {
        WifiFolder to = new WifiFolder();
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        to.setId(id);
        to.setTitle("Now playing");
        for (Response r : fromList)
        {
            TrackInfo nt = new TrackInfo();
            nt.setId(r.getNumber("miid").toString());
            nt.setTrack(r.getString("minm"));
            nt.setArtist(r.getString("asar"));
            // The cast binds before the division, so the long is narrowed to int and then
            // integer-divided: 215999 becomes 215 and anything under 1000 becomes 0.
            nt.setDuration((int) r.getNumberLong("astm") / 1000);
            nt.setTrackPath("");
            tracks.add(nt);
        }
        to.setTracks(tracks);
        to.setChildFolders(new ArrayList<WifiFolder>());
        return to;
    }

    /**
     * Starts the controller if needed so the discovery action has something to run it; NetInfo is
     * built from the caller's context, not the stored one.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener)
    {
        if (!remoteController.isRunning())
        {
            remoteController.start();
        }
        executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx)));
    }

    /**
     * Only interrupts a running DiscoverAction; if the controller never started there is nothing
     * to stop.
     */
    @Override
    public void stopDeviceDiscovery()
    {
        if (remoteController.isRunning())
        {
            remoteController.interruptAction(DiscoverAction.class);
        }
    }

    @Override
    public void stopDeviceConnection()
    {
        if (remoteController.isRunning())
        {
            remoteController.interruptAction(ConnectAction.class);
        }
    }

    /**
     * Calls back only when the status says a cover exists, handing the same holder object back;
     * with no cover the listener is never called. Needs status, so setiTunesService must have run.
     */
    @Override
    public void loadImage(ImageHoldingObject iho, OnWifiImageLoadListener loadListener)
    {
        if (!status.coverEmpty)
        {
            loadListener.onImageLoaded(iho);
        }
    }

    @Override
    public void connect(OnWifiConnectCallback connectListener)
    {
        if (!remoteController.isRunning())
        {
            remoteController.start();
        }
        executeAction(new ConnectAction(connectListener));
    }

    @Override
    public boolean isConnected()
    {
        // Short-circuit order keeps each later check from running on a null service, library or
        // status; a status reporting destroyed counts as disconnected.
        return iTunesService != null && iTunesService.getLibrary() != null && getiTunesStatus() != null && !getiTunesStatus().isDestroyed();
    }

    /**
     * Purges every status on the session rather than only this remote's; with no service it does
     * nothing.
     */
    @Override
    public void disconnect()
    {
        if (iTunesService != null)
        {
            iTunesService.getLibrary().getSession().purgeAllStatus();
        }
    }

    /**
     * Linear scan over a list rebuilt on every call by getSupportedFeatures.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature)
    {
        ArrayList<WifiFeature> featureList = getSupportedFeatures();
        for (WifiFeature f : featureList)
        {
            if (f.equals(feature))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Result follows the declaration order of WifiFeature, not the order of the cases.
     * KEY_FAST_FORWARD and KEY_FAST_BACKWARD are handled by sendButtonKey but are not listed, so
     * isFeatureSupported returns false for them.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures()
    {
        ArrayList<WifiFeature> features = new ArrayList<>();
        for (WifiFeature f : WifiFeature.values())
        {
            switch (f)
            {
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
                case KEY_ARROW_DOWN:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_ARROW_UP:
                case KEY_SELECT:
                case KEY_HOME:
                case KEY_MENU:
                case SEND_STRING_TEXT:
                {
                    features.add(f);
                    break;
                }
            }
        }
        return features;
    }

    @Override
    public void setVolume(int newVolume)
    {
        executeAction(new VolumeAction(newVolume));
    }

    @Override
    public void setUnitVolume(String unitID, int newVolume)
    {

    }

    @Override
    public void setBass(int newBass)
    {

    }

    @Override
    public void setTreble(int newTreble)
    {

    }

    @Override
    public void setBalance(int newBalance)
    {

    }

    /**
     * Returns null rather than an empty list, so callers must null-check.
     */
    @Override
    public List<WifiUnit> getAvailableUnits()
    {
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistsListener)
    {
        executeAction(new BrowseRootAction(playlistsListener));
    }

    @Override
    public void browse(WifiFolder requestFolder, OnPlaylistLoadListener playlistLoadListener)
    {
        executeAction(new BrowseAction(playlistLoadListener, requestFolder));

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener)
    {
        executeAction(new GetPlaylistAction(playlistLoadListener));
    }

    @Override
    public TrackInfo getCurrentTrack()
    {
        return currentTrack;
    }

    /**
     * Null or unlisted keys are ignored. Arrow keys map to ArrowAction codes up 1, left 2, down 3,
     * right 4, matching sendExtraKey.
     */
    @Override
    public void sendButtonKey(WifiFeature requestKey)
    {
        if (requestKey != null)
        {
            switch (requestKey)
            {
                // Play and pause both send the same PlayPauseAction with no track, unlike
                // playTrack, which passes one.
                case KEY_PLAY:
                {
                    executeAction(new PlayPauseAction(null));
                    break;
                }
                case KEY_PAUSE:
                {
                    executeAction(new PlayPauseAction(null));
                    break;
                }
                case KEY_MUTE:
                {
                    executeAction(new MuteAction());
                    break;
                }
                case KEY_NEXT_TRACK:
                {
                    executeAction(new NextAction());
                    break;
                }
                case KEY_PREV_TRACK:
                {
                    executeAction(new PreviousAction());
                    break;
                }
                case KEY_VOLUME_UP:
                {
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
                    break;
                }
                case KEY_VOLUME_DOWN:
                {
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
                    break;
                }
                case MODE_REPEAT:
                {
                    executeAction(new RepeatAction());
                    break;
                }
                case MODE_SHUFFLE:
                {
                    executeAction(new ShuffleAction());
                    break;
                }
                case KEY_ARROW_DOWN:
                {
                    executeAction(new ArrowAction(3));
                    break;
                }
                case KEY_ARROW_LEFT:
                {
                    executeAction(new ArrowAction(2));
                    break;
                }
                case KEY_ARROW_RIGHT:
                {
                    executeAction(new ArrowAction(4));
                    break;
                }
                case KEY_ARROW_UP:
                {
                    executeAction(new ArrowAction(1));
                    break;
                }
                case KEY_SELECT:
                {
                    executeAction(new SelectAction());
                    break;
                }
                case KEY_HOME:
                {
                    executeAction(new HomeAction());
                    break;
                }
                case KEY_MENU:
                {
                    executeAction(new MenuAction());
                    break;
                }
                // Reads status, so this branch needs setiTunesService to have run; play status 5
                // sends the same track-less PlayPauseAction that play and pause send, any other
                // value starts a forward FineSeekAction.
                case KEY_FAST_FORWARD:
                {
                    // already fast-forwarding: toggle back to normal playback
                    if (status.getPlayStatus() == 5)
                    {
                        executeAction(new PlayPauseAction(null));
                        break;
                    }
                    executeAction(new FineSeekAction(1));
                    break;
                }
                // Mirror of fast-forward: play status 6 sends the track-less PlayPauseAction,
                // anything else a FineSeekAction with direction -1.
                case KEY_FAST_BACKWARD:
                {
                    // already rewinding: toggle back to normal playback
                    if (status.getPlayStatus() == 6)
                    {
                        executeAction(new PlayPauseAction(null));
                        break;
                    }
                    executeAction(new FineSeekAction(-1));
                    break;
                }
            }
        }
    }

    @Override
    public void setModeRepeat()
    {
        executeAction(new RepeatAction());
    }

    @Override
    public void setModeShuffle()
    {
        executeAction(new ShuffleAction());
    }

    /**
     * The only path that passes a concrete track to PlayPauseAction.
     */
    @Override
    public void playTrack(TrackInfo toPlay)
    {
        executeAction(new PlayPauseAction(toPlay));
    }

    @Override
    public void scrollAspectRatio()
    {

    }

    @Override
    public void seek(int timePosition)
    {
        executeAction(new SeekAction(timePosition));
    }

    @Override
    public void toggleCrossfade()
    {

    }

    @Override
    public void toggleFullscreen()
    {

    }

    /**
     * Keeps only the latest listener; the status thread posts currentTrack to it on the main
     * thread.
     */
    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener)
    {
        this.trackInfoListener = trackInfoUpdateListener;
    }

    /**
     * Clears whatever listener is held, even if the argument is a different one.
     */
    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener)
    {
        this.trackInfoListener = null;
    }

    @Override
    public void sendKeyboardKey(char character)
    {

    }

    @Override
    public void sendText(String text)
    {
        executeAction(new SendTextAction(text));
    }

    @Override
    public WifiRemoteState getRemoteState()
    {
        return currentState;
    }

    /**
     * Same single-slot rule as the track listener: a new registration replaces the old one, and
     * unregistering clears it regardless of the argument.
     */
    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener)
    {
        this.stateListener = stateListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener)
    {
        this.stateListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys()
    {
        return new ArrayList<>();
    }

    /**
     * Starts from the base class's key and only adjusts type and range. Features not listed keep
     * the base settings. A null featExtraKey throws NullPointerException when the enum switch
     * runs.
     */
    @Override
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey featExtraKey)
    {
        WifiExtraKey extraKey = super.getExtraKeyForFeature(featExtraKey);
        switch (featExtraKey)
        {
            case SEEK_TO_TRACK_POSITION:
            {
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                break;
            }
            case MODE_SHUFFLE:
            {
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            }
            case MODE_REPEAT:
            {
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            }
            // Volume slider range 0 to 100; the chosen value later goes unchanged into
            // VolumeAction through sendExtraKey.
            case SET_SPECIFIC_VOLUME:
            {
                extraKey.setMinValue(0);
                extraKey.setMaxValue(100);
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                break;
            }
        }
        return extraKey;
    }

    /**
     * Looks up the feature by the key's id; a null key or an id with no matching feature does
     * nothing. Slider keys pass their value straight through, so a seek slider at 90 sends
     * SeekAction(90).
     */
    @Override
    public void sendExtraKey(WifiExtraKey extraKey)
    {
        if (extraKey != null)
        {
            WifiFeatureExtraKey featureExtraKey = WifiFeatureExtraKey.getExtraKeyForId(extraKey.getId());
            if (featureExtraKey != null)
            {
                switch (featureExtraKey)
                {
                    case SEEK_TO_TRACK_POSITION:
                    {
                        executeAction(new SeekAction(extraKey.getValue()));
                        break;
                    }
                    case MODE_SHUFFLE:
                    {
                        executeAction(new ShuffleAction());
                        break;
                    }
                    case MODE_REPEAT:
                    {
                        executeAction(new RepeatAction());
                        break;
                    }
                    case SET_SPECIFIC_VOLUME:
                    {
                        executeAction(new VolumeAction(extraKey.getValue()));
                        break;
                    }
                    case KEY_PLAY:
                    {
                        executeAction(new PlayPauseAction(null));
                        break;
                    }
                    case KEY_PAUSE:
                    {
                        executeAction(new PlayPauseAction(null));
                        break;
                    }
                    case KEY_MUTE:
                    {
                        executeAction(new MuteAction());
                        break;
                    }
                    case KEY_NEXT_TRACK:
                    {
                        executeAction(new NextAction());
                        break;
                    }
                    case KEY_PREV_TRACK:
                    {
                        executeAction(new PreviousAction());
                        break;
                    }
                    case KEY_VOLUME_UP:
                    {
                        executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
                        break;
                    }
                    case KEY_VOLUME_DOWN:
                    {
                        executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
                        break;
                    }
                    // Same toggle rule as sendButtonKey: play status 5 sends the track-less
                    // PlayPauseAction, otherwise a forward fine seek.
                    case KEY_FAST_FORWARD:
                    {
                        if (status.getPlayStatus() == 5)
                        {
                            executeAction(new PlayPauseAction(null));
                            break;
                        }
                        executeAction(new FineSeekAction(1));
                        break;
                    }
                    case KEY_FAST_BACKWARD:
                    {
                        if (status.getPlayStatus() == 6)
                        {
                            executeAction(new PlayPauseAction(null));
                            break;
                        }
                        executeAction(new FineSeekAction(-1));
                        break;
                    }
                    case KEY_ARROW_UP:
                    {
                        executeAction(new ArrowAction(1));
                        break;
                    }
                    case KEY_ARROW_LEFT:
                    {
                        executeAction(new ArrowAction(2));
                        break;
                    }
                    case KEY_ARROW_RIGHT:
                    {
                        executeAction(new ArrowAction(4));
                        break;
                    }
                    case KEY_ARROW_DOWN:
                    {
                        executeAction(new ArrowAction(3));
                        break;
                    }
                    case KEY_SELECT:
                    {
                        executeAction(new SelectAction());
                        break;
                    }
                    case KEY_MENU:
                    {
                        executeAction(new MenuAction());
                        break;
                    }
                    case KEY_HOME:
                    {
                        executeAction(new HomeAction());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the statusUpdater looper, so all writes to currentTrack, currentState and
     * showingAlbumId happen on that one thread. Listeners are reached only through posts to the
     * main thread.
     */
    private class StatusUpdateHandler extends Handler
    {
        public StatusUpdateHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages arriving before a status exists are dropped.
            if (AppleTvWiFiRemote.this.status != null)
            {
                // each update type falls through to the updates below it
                switch (msg.what)
                {
                    case Status.UPDATE_PROGRESS:
                    {
                        break;
                    }
                    // Fills the shared track from status, using the track name for both id and
                    // title. When a listener is set, it posts a notification, and the fall-through
                    // also reaches the post at the end of the method, so a track update posts
                    // twice.
                    case Status.UPDATE_TRACK:
                    {
                        AppleTvWiFiRemote.this.currentTrack.setId(status.getTrackName());
                        AppleTvWiFiRemote.this.currentTrack.setTrack(status.getTrackName());
                        AppleTvWiFiRemote.this.currentTrack.setAlbum(status.getTrackAlbum());
                        AppleTvWiFiRemote.this.currentTrack.setArtist(status.getTrackArtist());
                        AppleTvWiFiRemote.this.currentTrack.setDuration(status.getProgressTotal());
                        AppleTvWiFiRemote.this.currentTrack.setCurrentPosition(status.getProgress());
                        if (trackInfoListener != null)
                        {
                            remoteController.getMainThreadHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Re-reading the field inside the posted runnable means a
                                    // listener unregistered between posting and running is not
                                    // called.
                                    OnTrackInfoUpdateListener l = trackInfoListener;
                                    if (l != null)
                                    {
                                        l.onTrackInfoUpdated(currentTrack);
                                    }
                                }
                            });
                        }
                    }
                    case Status.UPDATE_COVER:
                    {
                        //extract and update to trackinfo image
                        boolean forceRefresh = (msg.what == Status.UPDATE_COVER);
                        // Reached directly for UPDATE_COVER or by fall-through from UPDATE_TRACK.
                        // From a track update, the cover is applied only if the album id differs
                        // from showingAlbumId and a cover exists. Example: same album,
                        // forceRefresh false, nothing changes.
                        boolean requestCover = !status.albumId.equals(showingAlbumId) && status.coverEmpty != true;
                        if (forceRefresh)
                        {
                            requestCover = true;
                        }
                        if (requestCover)
                        {
                            // An empty cover clears the bitmap. A missing cache leaves the
                            // previous image in place but still records the album as shown.
                            if (status.coverEmpty)
                            {
                                AppleTvWiFiRemote.this.currentTrack.setImageBitmap(null);
                            } else if (status.coverCache != null)
                            {
                                AppleTvWiFiRemote.this.currentTrack.setImageBitmap(status.coverCache);
                            }
                            // Recording the album here stops later track updates for the same
                            // album from reapplying the cover.
                            showingAlbumId = status.albumId;
                            AppleTvWiFiRemote.this.currentTrack.setMetaInfo(status.albumId);
                        }
                    }
                    case Status.UPDATE_STATE:
                    {
                        // Only play status 4 reports playing; every other value, including 5 and 6
                        // tested by the fast-seek keys, reports paused. Repeat mode is MODE_REPEAT
                        // for play status 1 or 2, otherwise MODE_SHUFFLE.
                        currentState.setTrackStatus((status.getPlayStatus() == 4) ? WifiRemoteState.STATUS_PLAYING : WifiRemoteState.STATUS_PAUSED);
                        currentState.setVolume((int) status.getVolume());
                        currentState.setRepeatMode((status.getPlayStatus() == 1 || status.getPlayStatus() == 2) ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
                        currentState.setMuted(status.isMuted());
                        if (stateListener != null)
                        {
                            remoteController.getMainThreadHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    OnWifiRemoteStateChangeListener l = stateListener;
                                    if (l != null)
                                    {
                                        l.onStateChanged(currentState);
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // Returning here skips the position refresh below, so unknown message codes
                    // change nothing and notify no one.
                    default:
                    {
                        return;
                    }
                }
                // Runs after every handled update, including UPDATE_PROGRESS, which does nothing
                // else. This keeps the position current and posts the track listener even when
                // only state changed.
                AppleTvWiFiRemote.this.currentTrack.setCurrentPosition(status.getProgress());
                if (trackInfoListener != null)
                {
                    remoteController.getMainThreadHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            OnTrackInfoUpdateListener l = trackInfoListener;
                            if (l != null)
                            {
                                l.onTrackInfoUpdated(currentTrack);
                            }
                        }
                    });

                }
            }
        }
    }
}
