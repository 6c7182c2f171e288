/*
 * Base class for a network-reachable device that is driven as a remote: subclasses implement
 * connecting, browsing playlists, track info, keys and sound levels, and this class holds the
 * shared connection settings. Commands go through a producer and consumer handoff: executeAction
 * adds a RemoteAction to a FIFO queue and wakes any thread blocked in getCurrentAction. Both
 * methods synchronize on the remote itself. The queue and the Android Context are transient, so
 * they are not part of the serialized state, and JSON output goes through WifiRemoteSerializer.
 * setCtx also prepares the shared bitmap cache directory.
 */
package com.cydero.remot.wifi;

import android.content.Context;
import android.util.Log;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.BitmapCache;
import com.cydero.remot.wifi.util.Debug;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = WifiRemoteSerializer.class)
public abstract class WifiRemote implements Serializable {

    /**
     * Connection and identity settings default to empty strings and zero, so a new remote never
     * holds null here until a setter passes one.
     */
    private String name = "";
    private String pathName = "";
    private String id = "";
    private int sortPosition = 0;
    private String ipAddress = "";
    private int port = 0;
    private String macAddress = "";
    private String username = "";
    private String password = "";
    private String extraData = "";
    private int status;

    /**
     * Created lazily by getActionQueue, so the queue exists again after deserialization leaves
     * this transient field null.
     */
    protected transient LinkedBlockingQueue<RemoteAction> actionQueue;

    public LinkedBlockingQueue<RemoteAction> getActionQueue() {
        // Callers should use the getter rather than the field, because the getter creates the
        // queue on first use.
        if(actionQueue == null)
            setActionQueue(new LinkedBlockingQueue<RemoteAction>());
        return actionQueue;
    }

    public void setActionQueue(LinkedBlockingQueue<RemoteAction> actionQueue) {
        this.actionQueue = actionQueue;
    }

    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener){
        // Default for remotes that cannot discover devices; a subclass that supports discovery has
        // to override this, stopDeviceDiscovery and stopDeviceConnection.
        throw new RuntimeException("discovery not implemented for this wifi remote");
    }

    public void stopDeviceDiscovery(){
        throw new RuntimeException("discovery stop not implemented for this wifi remote");
    }

    /**
     * Blocks the caller until executeAction queues something, then returns actions in FIFO order.
     * wait() releases this object's monitor so that executeAction can enter. On an interrupt the
     * thread's interrupt status is restored and null is returned.
     */
    public synchronized RemoteAction getCurrentAction() {
        while (getActionQueue().isEmpty()) {
            try {
                Debug.d(String.valueOf(getClass()) + " waiting commands");
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // The loop ends only after the queue was seen non-empty while this monitor was held, so
        // this poll returns the oldest queued action.
        RemoteAction action = getActionQueue().poll();

        return action;
    }

    public synchronized void executeAction(RemoteAction action){
        try {
            // The queue has no capacity limit, so put adds at once rather than waiting for space.
            getActionQueue().put(action);
            Debug.d(getClass() + " current actions: " + getActionQueue());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached even if put was interrupted, and wakes every thread waiting in getCurrentAction
        // so each one checks the queue again.
        notifyAll();
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void stopDeviceConnection(){
        throw new RuntimeException("connection stop not implemented for this wifi remote");
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Transient like the queue, so after deserialization a caller must call setCtx again before
     * the Context is available.
     */
    private transient Context ctx;

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
        Log.d("WiFiRemote", "CONTEXT SET");
        File cd = ctx.getCacheDir();
        File mydir = new File(cd, ".wifi");
        // mkdir returns false when ".wifi" already exists, so the isDirectory check lets an
        // existing folder count too. BitmapCache.initialize runs only when the folder exists, and
        // it runs again on each setCtx call.
        if (mydir.mkdir() || mydir.isDirectory()){
            Log.d("BitmapCache", "opened cache dir");
            BitmapCache.initialize(mydir);
        }
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMacAddress(String macAddress){
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public WifiRemote() {
    }

    public WifiRemote(Context ctx) {
        this();
        // Assigns the field directly instead of calling setCtx, so this constructor does not
        // create the cache folder or initialize BitmapCache.
        this.ctx = ctx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSortPosition() {
        return sortPosition;
    }

    public void setSortPosition(int sortPosition) {
        this.sortPosition = sortPosition;
    }

    /**
     * Subclasses provide the device-specific protocol for each of these operations.
     */
    public abstract boolean isConnected();

    public abstract void connect(OnWifiConnectCallback callback);

    public abstract void disconnect();

    public abstract void browse(WifiFolder wifiFolder, OnPlaylistLoadListener listener);

    public abstract void loadImage(ImageHoldingObject imageHolder, OnWifiImageLoadListener listener);

    public abstract void getAllPlaylists(OnPlaylistsLoadedListener listener);

    public abstract void getCurrentPlaylist(OnPlaylistLoadListener listener);

    public abstract TrackInfo getCurrentTrack();

    public abstract void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener);

    public abstract void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener);

    public abstract void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener);

    public abstract void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener);

    public abstract WifiRemoteState getRemoteState();

    public abstract void sendKeyboardKey(char key);

    public abstract void sendButtonKey(WifiFeature wifiFeature);

    @JsonIgnore
    public abstract List<WifiExtraKey> getExtraKeys();

    public abstract void sendExtraKey(WifiExtraKey extraKey);

    public abstract void sendText(String string);

    public abstract void playTrack(TrackInfo trackInfo);

    public abstract boolean isFeatureSupported(WifiFeature feature);

    public abstract ArrayList<WifiFeature> getSupportedFeatures();

    public abstract void setModeShuffle();

    public abstract void setModeRepeat();

    public abstract void scrollAspectRatio();

    public abstract void toggleFullscreen();

    public abstract void toggleCrossfade();

    public abstract void setVolume(int newVolumeLevel);

    public abstract void setTreble(int newTrebleLevel);

    public abstract void setBass(int newTrebleLevel);

    public abstract void setBalance(int newTrebleLevel);

    public abstract void setUnitVolume(String unitId, int newVolumeLevel);

    public abstract List<WifiUnit> getAvailableUnits();

    public abstract void seek(int seekTime);

    @JsonIgnore
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey key){
        // The id uses the same formula as WifiFeatureExtraKey._hashCode, which lets
        // WifiFeatureExtraKey.getExtraKeyForId map the returned key back to its constant; the name
        // is the constant's display label.
        WifiExtraKey ek = new WifiExtraKey();
        ek.setId(key.ordinal() + (key.name() != null ? key.name().hashCode() : 0));
        ek.setName(key.getDisplayName());
        return ek;
    }

    // MOUSE
    public void mouseMoveCursor(int deltaX, int deltaY){

    }

    public void mouseLeftTap(){

    }

    public void mouseRightTap(){

    }

}
