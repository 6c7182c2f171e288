/*
 * Drives an MPD server as a WifiRemote. Commands become action objects passed to executeAction and
 * run by a RemoteController, which discoverDevices and connect start on demand. Once
 * setCurrentControlledDevice supplies the server, an MPDAsyncHelper status monitor calls the
 * listener methods here. These fold each status into the shared currentState and currentTrack and
 * pass them to the one registered state or track listener, while UpdateTrackInfo adds song details
 * and cover paths. disconnect stops the controller, detaches from the monitor and closes the
 * connection; it also stops discovery or connecting and handles a lost connection.
 */
package com.cydero.remot.wifi.mpd;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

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
import com.cydero.remot.wifi.mpd.control.BrowseAction;
import com.cydero.remot.wifi.mpd.control.ConnectAction;
import com.cydero.remot.wifi.mpd.control.DiscoverAction;
import com.cydero.remot.wifi.mpd.control.GetFilesAction;
import com.cydero.remot.wifi.mpd.control.GetPlaylistAction;
import com.cydero.remot.wifi.mpd.control.PlayTrackAction;
import com.cydero.remot.wifi.mpd.control.SeekAction;
import com.cydero.remot.wifi.mpd.control.VolumeAction;
import com.cydero.remot.wifi.mpd.control.WiFiKeyAction;
import com.cydero.remot.wifi.mpd.helpers.AlbumInfo;
import com.cydero.remot.wifi.mpd.helpers.MPDAsyncHelper;
import com.cydero.remot.wifi.mpd.helpers.UpdateTrackInfo;
import com.cydero.remot.wifi.network.NetInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a0z.mpd.MPD;
import org.a0z.mpd.MPDStatus;
import org.a0z.mpd.event.StatusChangeListener;
import org.a0z.mpd.event.TrackPositionListener;
import org.a0z.mpd.item.Music;

public class MPDWiFiRemote extends WifiRemote implements StatusChangeListener,
        TrackPositionListener, UpdateTrackInfo.FullTrackInfoUpdate {

    public static final transient String MPD_REMOTE_PLAYLIST_NAME = "SmartRemote - Anymote playlist";

    /**
     * Set by getAllPlaylists and otherwise changed only through setFilePicking.
     */
    private transient boolean isFilePicking;
    private transient WifiRemoteState currentState;
    /**
     * Last volume requested via setVolume; the volume the server reports goes into currentState
     * instead.
     */
    private transient int mVolume;

    /**
     * Null until initialize runs, so after the no-arg constructor, setCtx must come before any
     * other call.
     */
    private transient RemoteController remoteController;

    private transient MPD currentControlledDevice;
    private transient MPDAsyncHelper mpdAsyncHelper;

    private transient OnWifiRemoteStateChangeListener wifiRemoteStateChangeListener;
    private transient OnTrackInfoUpdateListener trackInfoUpdateListener;

    /**
     * Created in setCurrentControlledDevice; the status callbacks call it without a null check, so
     * they rely on that having run.
     */
    private transient UpdateTrackInfo mUpdateTrackInfoHelper;

    private transient TrackInfo currentTrack;

    /**
     * Leaves every field unset; setCtx must follow before any action method is used.
     */
    public MPDWiFiRemote() {
    }

    public MPDWiFiRemote(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    private void initialize(Context context) {
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        // A running controller is kept and only gets the new main-thread handler; a missing or
        // stopped one is replaced.
        if (remoteController == null || !remoteController.isRunning()){
            remoteController = new RemoteController(this, mainThreadHandler);
        } else {
            remoteController.setMainThreadHandler(mainThreadHandler);
        }
    }

    public boolean isFilePicking() {
        return isFilePicking;
    }

    public void setFilePicking(boolean isFilePicking) {
        this.isFilePicking = isFilePicking;
    }

    public void setCurrentControlledDevice(MPD currentControlledDevice) {

        this.currentControlledDevice = currentControlledDevice;

        // Built from the controller's handler looper, so initialize must have run; each call
        // replaces the previous helper reference.
        mpdAsyncHelper = new MPDAsyncHelper(this.currentControlledDevice, remoteController.getMainThreadHandler().getLooper());
        // Listeners and the monitor are set up only if the new helper reports no live monitor.
        if (!mpdAsyncHelper.isStatusMonitorAlive()) {

            mUpdateTrackInfoHelper = new UpdateTrackInfo(this);
            mUpdateTrackInfoHelper.addCallback(this);

            mpdAsyncHelper.addStatusChangeListener(this);
            mpdAsyncHelper.addTrackPositionListener(this);

            // These are MPD idle subsystem names; changes in them arrive through the
            // StatusChangeListener methods below.
            mpdAsyncHelper.startStatusMonitor(new String[]{
                    "database", "mixer",
                    "options", "output", "player",
                    "playlist", "sticker", "update",
            });
        }

        // Fresh state and track objects on every device change; the callbacks below write into
        // these.
        currentState = new WifiRemoteState();
        currentTrack = new TrackInfo();

    }

    public WifiRemoteState getCurrentState() {
        return currentState;
    }

    public MPD getCurrentControlledDevice() {
        return currentControlledDevice;
    }
// ---------------------------
    // actions controllers
    // ---------------------------

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {

        // disconnect stops the controller, so discovery and connect restart it before queuing
        // work.
        if (!remoteController.isRunning()){
            remoteController.start();
        }

        executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx) ));
    }

    @Override
    public void stopDeviceDiscovery() {
        // Stopping a search is a full disconnect, closing any connected device as well.
        disconnect();
    }

    @Override
    public void loadImage(ImageHoldingObject imageUrlHoldingObject,
                          OnWifiImageLoadListener loadListener) {

    }

    @Override
    public void connect(OnWifiConnectCallback connectListener) {

        if (!remoteController.isRunning()){
            remoteController.start();
        }

        executeAction(new ConnectAction(connectListener));
    }

    @Override
    public void stopDeviceConnection() {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        // The only null-safe check of remoteController here; all four conditions must hold.
        return remoteController != null && remoteController.isRunning() && currentControlledDevice != null
                && currentControlledDevice.isConnected();
    }

    @Override
    public void disconnect() {
        // Assumes initialize has run, since remoteController is used without a null check.
        if (remoteController.isRunning()) {
            remoteController.stop();
        }

        // Detaches this remote from a live monitor and stops it; a dead monitor is left alone.
        if (mpdAsyncHelper != null && mpdAsyncHelper.isStatusMonitorAlive()) {
            mpdAsyncHelper.removeStatusChangeListener(this);
            mpdAsyncHelper.removeTrackPositionListener(this);
            mpdAsyncHelper.stopStatusMonitor();
        }

        if (currentControlledDevice != null) {
            try {
                // A failed close is only printed; the device reference stays set, so isConnected
                // then depends on the MPD object's own state.
                currentControlledDevice.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feat) {
        // Linear scan over a list rebuilt on each call.
        for (WifiFeature feature : getSupportedFeatures()) {
            if (feat == feature) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
        // Walks every enum constant and keeps only the listed cases; a new feature needs a case
        // here to be reported.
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
        // Stored before the action runs, so getVolume returns the requested value even if the
        // server never applies it.
        mVolume = volume;
        executeAction(new VolumeAction(volume));
    }

    public int getVolume(){
        return mVolume;
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {

    }

    @Override // NONE of the following
    public void setBass(int bassValue) {


    }

    @Override
    public void setTreble(int trebleValue) {


    }

    @Override
    public void setBalance(int balanceValue) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistsListener) {
        // Raised before the files load and not lowered here.
        isFilePicking = true;
        executeAction(new GetFilesAction(playlistsListener));
    }

    @Override
    public void browse(WifiFolder playlistId, OnPlaylistLoadListener playlistLoadListener) {
        executeAction(new BrowseAction(playlistLoadListener, playlistId));
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener) {
        executeAction(new GetPlaylistAction(playlistLoadListener));
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public void sendButtonKey(WifiFeature buttonKey) {
        executeAction(new WiFiKeyAction(buttonKey));
    }

    @Override
    public void setModeRepeat() {
        executeAction(new WiFiKeyAction(WifiFeature.MODE_REPEAT));
    }

    @Override
    public void setModeShuffle() {
        executeAction(new WiFiKeyAction(WifiFeature.MODE_SHUFFLE));
    }

    @Override
    public void playTrack(TrackInfo track) {

        executeAction(new PlayTrackAction(track));
    }

    @Override
    public void scrollAspectRatio() {
        // not supported
    }

    @Override
    public void seek(int position) {
        Log.e("~~~~~~ seek ~~~~~~~", ""+position);
        executeAction(new SeekAction(position));
    }

    @Override
    public void toggleCrossfade() {
        executeAction(new WiFiKeyAction(WifiFeature.TOGGLE_CROSSFADE));
    }

    @Override
    public void toggleFullscreen() {
        // not supported
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {
        // A single slot: registering replaces any earlier listener.
        this.trackInfoUpdateListener = trackInfoUpdateListener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {
        // Ignores the argument and clears whatever listener is registered.
        this.trackInfoUpdateListener = null;
    }

    @Override
    public void sendKeyboardKey(char keyChar) {
        // not supported
    }

    @Override
    public void sendText(String value) {
        // not supported
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return currentState;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener wifiRemoteStateChangeListener) {
        // A single slot, as with track updates: a new registration replaces the old one.
        this.wifiRemoteStateChangeListener = wifiRemoteStateChangeListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener wifiRemoteStateChangeListener) {
        // Ignores the argument and clears whatever state listener is registered.
        this.wifiRemoteStateChangeListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return null;
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {

    }

    // ---------------------------
    // connection state change
    // ---------------------------

    @Override
    public void connectionStateChanged(boolean connected, boolean connectionFailed) {
        // connectionFailed is ignored; any loss of connection tears everything down, including the
        // controller.
        if (!connected) {
            // makes sense to disconnect on connection lost when controller already opened
            disconnect();
        }
    }

    @Override
    public void libraryStateChanged(boolean isUpdating, boolean dbChanged) {
    }

    @Override
    public void playlistChanged(MPDStatus mpdStatus, int oldPlaylistVersion) {
        Log.e("~~~~~~ playlistChanged ~~~~~~~", mpdStatus.toString());
        // Reloads song details; the helper reports back through onTrackInfoUpdate and
        // onCoverUpdate, registered in setCurrentControlledDevice.
        mUpdateTrackInfoHelper.refresh(mpdStatus, true);
        // Volume 0 counts as muted; no separate mute flag is read from the status.
        currentState.setMuted(mpdStatus.getVolume() == 0);
        currentState.setVolume(mpdStatus.getVolume());
        // Repeat off maps to MODE_SHUFFLE, so the repeat mode only ever holds these two values.
        currentState.setRepeatMode(mpdStatus.isRepeat() ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
        // State code 2 becomes paused, 1 stopped, and any other code playing; e.g. a code of 0 or
        // 3 reads as playing.
        currentState.setTrackStatus(mpdStatus.isState(2) ? WifiRemoteState.STATUS_PAUSED
                : mpdStatus.isState(1) ? WifiRemoteState.STATUS_STOPPED
                : WifiRemoteState.STATUS_PLAYING);

        if (wifiRemoteStateChangeListener != null)
            wifiRemoteStateChangeListener.onStateChanged(currentState);
    }

    @Override
    public void randomChanged(boolean random) {
        // Random is kept apart from the repeat mode, which only repeatChanged and the status
        // callbacks set.
        currentState.setShuffle(random);
        if (wifiRemoteStateChangeListener != null)
            wifiRemoteStateChangeListener.onStateChanged(currentState);
    }

    @Override
    public void repeatChanged(boolean repeating) {
        currentState.setRepeatMode(repeating ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
        if (wifiRemoteStateChangeListener != null)
            wifiRemoteStateChangeListener.onStateChanged(currentState);
    }

    @Override
    public void stateChanged(MPDStatus mpdStatus, int oldState) {
        // Same mapping as playlistChanged, without the track reload.
        currentState.setMuted(mpdStatus.getVolume() == 0);
        currentState.setVolume(mpdStatus.getVolume());
        currentState.setRepeatMode(mpdStatus.isRepeat() ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
        currentState.setTrackStatus(mpdStatus.isState(2) ? WifiRemoteState.STATUS_PAUSED
                : mpdStatus.isState(1) ? WifiRemoteState.STATUS_STOPPED
                : WifiRemoteState.STATUS_PLAYING);
        if (wifiRemoteStateChangeListener != null)
            wifiRemoteStateChangeListener.onStateChanged(currentState);
    }

    @Override
    public void stickerChanged(MPDStatus mpdStatus) {
        // A sticker change only triggers a reload of track details.
        mUpdateTrackInfoHelper.refresh(mpdStatus, true);
    }

    @Override
    public void trackChanged(MPDStatus mpdStatus, int oldTrack) {
        mUpdateTrackInfoHelper.refresh(mpdStatus, true);
        // Times are cast to int, dropping any fraction; the track number is the song's playlist
        // position.
        currentTrack.setDuration((int) mpdStatus.getTotalTime());
        currentTrack.setCurrentPosition((int) mpdStatus.getElapsedTime());
        currentTrack.setTrackNumber(mpdStatus.getSongPos());
        if (trackInfoUpdateListener != null)
            trackInfoUpdateListener.onTrackInfoUpdated(currentTrack);
    }

    @Override
    public void volumeChanged(MPDStatus mpdStatus, int oldVolume) {
        Log.e("~~~~~~ playlistChanged ~~~~~~~", mpdStatus.toString());
        // Only the volume changes here; the muted flag keeps the value the last full status gave
        // it.
        currentState.setVolume(mpdStatus.getVolume());
        if (wifiRemoteStateChangeListener != null)
            wifiRemoteStateChangeListener.onStateChanged(currentState);
    }

    @Override
    public void trackPositionChanged(MPDStatus status) {
        Log.e("~~~~~~ trackPositionChanged ~~~~~~~", status.toString());
        // The one-argument refresh, used for position ticks rather than track changes.
        mUpdateTrackInfoHelper.refresh(status);
        currentTrack.setDuration((int) status.getTotalTime());
        currentTrack.setCurrentPosition((int) status.getElapsedTime());
        if (trackInfoUpdateListener != null)
            trackInfoUpdateListener.onTrackInfoUpdated(currentTrack);
    }

    @Override
    public void onCoverUpdate(AlbumInfo mAlbumCover) {
        Log.e("~~~~~~ onCoverUpdate ~~~~~~~", ""+mAlbumCover);
        // A null cover leaves the previous image in place and notifies no one.
        if (mAlbumCover != null) {
            currentTrack.setImageSource(mAlbumCover.getPath());
            if (trackInfoUpdateListener != null)
                trackInfoUpdateListener.onTrackInfoUpdated(currentTrack);
        }
    }

    @Override
    public void onTrackInfoUpdate(Music updatedSong, float mStickerRating, CharSequence mAlbum, CharSequence mArtist, CharSequence mDate, CharSequence mTitle) {
        Log.e("~~~~~~ onTrackInfoUpdate ~~~~~~~", ""+updatedSong);
        // Only artist, title and album are copied; the rating and the separate text values go
        // unused.
        if (updatedSong != null) {
            currentTrack.setArtist(updatedSong.getArtist());
            currentTrack.setTrack(updatedSong.getTitle());
            currentTrack.setAlbum(updatedSong.getAlbum());
            if (trackInfoUpdateListener != null)
                trackInfoUpdateListener.onTrackInfoUpdated(currentTrack);

        }

    }
}
