/*
 * Controls networked media players of the UPnP ZonePlayer device type. A UPnP control point finds
 * devices, and each one is wrapped in a ZonePlayer, indexed by UDN and by location, and subscribed
 * to its topology, rendering and transport services. Incoming events are routed by variable name:
 * group topology XML rebuilds the ZoneGroup map and sends found, changed and lost notices to
 * soft-referenced listeners, LastChange XML updates one player through EventHandler, and media
 * server lists refill a lookup map. The public remote methods queue action objects through
 * executeAction, while two daemon timers renew subscriptions and watch index changes. The
 * no-argument constructor skips initialize, so remoteController stays null until setCtx or connect
 * creates it.
 */
package com.cydero.remot.wifi.sonos;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.cydero.remot.wifi.cache.Cache;
import com.cydero.remot.wifi.cache.FileSystemCache;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.sonos.control.BrowseAction;
import com.cydero.remot.wifi.sonos.control.BrowseRootAction;
import com.cydero.remot.wifi.sonos.control.ConnectAction;
import com.cydero.remot.wifi.sonos.control.CrossFadeAction;
import com.cydero.remot.wifi.sonos.control.DisconnectAction;
import com.cydero.remot.wifi.sonos.control.DiscoverAction;
import com.cydero.remot.wifi.sonos.control.EqualizerAction;
import com.cydero.remot.wifi.sonos.control.FetchImageAction;
import com.cydero.remot.wifi.sonos.control.GetPlaylistAction;
import com.cydero.remot.wifi.sonos.control.LoudnessAction;
import com.cydero.remot.wifi.sonos.control.MuteAction;
import com.cydero.remot.wifi.sonos.control.NextAction;
import com.cydero.remot.wifi.sonos.control.PlayPauseAction;
import com.cydero.remot.wifi.sonos.control.PreviousAction;
import com.cydero.remot.wifi.sonos.control.RepeatAction;
import com.cydero.remot.wifi.sonos.control.SeekAction;
import com.cydero.remot.wifi.sonos.control.ShuffleAction;
import com.cydero.remot.wifi.sonos.control.SwitchToLineInAction;
import com.cydero.remot.wifi.sonos.control.VolumeAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;
import com.cydero.remot.wifi.sonos.xml.SonosSaxParser;
import com.cydero.remot.wifi.sonos.xml.XMLHelper;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.ImageSource;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SonosWifiRemote extends WifiRemote implements DeviceChangeListener, EventListener, ZoneGroup.GroupListener,
        ZonePlayer.ChangeListener {

    /**
     * In milliseconds, so 5 s; both notifyGroupFound and isDiscoveryTimedOut compare it against
     * discoveryStartTime.
     */
    private static final long DISCOVERY_TIMEOUT = 5000;
    /**
     * A non-null control point is what isStarted reports, and the timer tasks and the subscription
     * thread in deviceAdded test it before each use because stop can set it to null at any time.
     */
    private transient ControlPoint cp;
    /**
     * Keyed by device UDN; deviceAdded fills it, and deviceRemoved and stop empty it.
     */
    private transient ConcurrentHashMap<String, ZonePlayer> players = new ConcurrentHashMap<>();
    /**
     * The same players keyed by location URL, which is the key getPlayer and isCoordinator work
     * with.
     */
    private transient ConcurrentHashMap<String, ZonePlayer> playersByLocation = new ConcurrentHashMap<>();
    /**
     * Keyed by group id; handleGroupEvent and checkInvalidGroups add entries, and
     * handleGroupEvent, deviceRemoved and stop remove them.
     */
    private transient ConcurrentHashMap<String, ZoneGroup> groups = new ConcurrentHashMap<>();
    /**
     * Each server is stored twice, under its UDN and under its Md value, so either key finds it;
     * the map is cleared and rebuilt on every server-list event.
     */
    private transient ConcurrentHashMap<String, MediaServer> mediaServers = new ConcurrentHashMap<>();
    /**
     * Soft references let the garbage collector clear a listener; the notify methods drop cleared
     * entries when they meet them. Every access goes through a synchronized method.
     */
    private transient HashSet<SoftReference<ZoneGroup.GroupListener>> listeners = new HashSet<>();
    /**
     * Groups that were parsed while not valid wait here until checkInvalidGroups finds them valid
     * and moves them into groups.
     */
    private transient HashSet<ZoneGroup> invalidGroups = new HashSet<>();
    private transient RemoteController remoteController;
    private transient SonosDiscoveryListener discoveryListener;
    private transient long discoveryStartTime;
    /**
     * Static, so shared by every instance. -1 means no topology event has been parsed since
     * discovery or connect reset it; otherwise it holds the number of groups in the last parsed
     * event.
     */
    private static final transient AtomicInteger groupsCount = new AtomicInteger(-1);
    private transient Timer indexMonitor;
    private transient Timer upnpMonitor;
    private transient OnTrackInfoUpdateListener onTrackInfoUpdateListener;
    private transient OnWifiRemoteStateChangeListener stateListener;
    /**
     * Only set from outside through setCurrentControlledGroupUDN; isConnected requires it to equal
     * getMacAddress().
     */
    private transient String currentControlledGroupUDN;

    public SonosWifiRemote() {
    }

    public SonosWifiRemote(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public void setCtx(Context context) {
        super.setCtx(context);
        initialize(context);
    }

    private void initialize(Context context) {
        // Re-creating every collection here gives a freshly attached context empty maps and
        // queues, whatever the field initializers left.
        actionQueue = new LinkedBlockingQueue<>();
        players = new ConcurrentHashMap<>();
        playersByLocation = new ConcurrentHashMap<>();
        groups = new ConcurrentHashMap<>();
        mediaServers = new ConcurrentHashMap<>();
        listeners = new HashSet<>();
        invalidGroups = new HashSet<>();
        // Registering itself means each found or changed group gets linked to this remote through
        // groupFound and groupChanged.
        addGroupListener(this);
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        // A controller that is already running is kept and only handed the new main-thread
        // Handler, so its queued work survives a context change; otherwise a new one is built.
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(mainThreadHandler);
        } else {
            remoteController = new RemoteController(this, mainThreadHandler);
        }
        SharedPreferences prefs = context.getSharedPreferences("com.cydero.remot.wifi.sonos", Context.MODE_PRIVATE);
        State.setPreferences(prefs);
        File cacheRoot = context.getCacheDir();
        File cacheDir = new File(cacheRoot, ".sonoscache");
        // mkdir returns false when the directory already exists, so isDirectory covers that case;
        // if both fail, no cache is set here.
        if (cacheDir.mkdir() || cacheDir.isDirectory()) {
            Cache cache = new FileSystemCache(cacheDir);
            State.setCache(cache);
        }
        // This parser is set on the UPnP class itself, so it applies to all XML parsing done
        // through that class, not just this control point.
        UPnP.setXMLParser(new SonosSaxParser());
    }

    public void start() {
        // Calling start twice stops the previous control point and timers first, so they are not
        // duplicated.
        if (isStarted()) {
            stop();
        }

        cp = UpnpControlPoint.newControlPoint();
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
        cp.setNMPRMode(true);
        // Devices the new control point already knows are reported through deviceAdded before the
        // change listener is attached, so none are missed.
        if (cp.getDeviceList() != null) {
            DeviceList devices = cp.getDeviceList();
            for (int i = 0; i < devices.size(); i++) {
                Debug.d("upnp", "reporting previously added devices: " + devices.getDevice(i).getFriendlyName());
                deviceAdded(devices.getDevice(i));
            }
        }
        cp.addDeviceChangeListener(this);
        cp.addEventListener(this);
        // The search target limits discovery to ZonePlayer devices; deviceAdded filters on the
        // same type string.
        cp.start("urn:schemas-upnp-org:device:ZonePlayer:1");

        monitorIndexChange();
        upnpMonitor = new Timer("monitor", true);
        // First run after 60 s, then every 60 s: renew event subscriptions and search again so new
        // players are found and subscriptions stay alive.
        upnpMonitor.schedule(new TimerTask() {

            @Override
            public void run() {
                if (cp != null) {
                    Debug.d("Renewing");
                    cp.renewSubscriberService();

                    Debug.d("Searching");
                    cp.search("urn:schemas-upnp-org:device:ZonePlayer:1");
                }
            }
        }, 60000, 60000);
        Debug.d("Started SonosWifiRemote");
    }

    public void stop() {
        Debug.d("Stopping SonosWifiRemote");
        // start does not add this listener back; only initialize does, so group linking stops
        // after a stop until initialize runs again.
        removeGroupListener(this);
        // When not started, nothing else is torn down; playersByLocation, mediaServers and
        // invalidGroups are not cleared by this method in either case.
        if (cp != null) {
            cp.stop();
            cp = null;
            for (ZonePlayer player : players.values()) {
                player.stopChecking();
            }
            players.clear();
            groups.clear();
            if (indexMonitor != null) {
                indexMonitor.cancel();
            }
            if (upnpMonitor != null) {
                upnpMonitor.cancel();
            }
        }

    }

    /**
     * First run after 30 s, then every 180 s, on a daemon timer. An index value of -1 is treated
     * as a lost device. A reported change later than the stored one clears the whole
     * shared cache.
     */
    private void monitorIndexChange() {
        indexMonitor = new Timer("IndexMonitor", true);
        indexMonitor.schedule(new TimerTask() {

            @Override
            public void run() {
                // Works on a snapshot array, so deviceRemoved can change players while the loop
                // runs.
                ZonePlayer[] pls = getPlayers();
                for (ZonePlayer player : pls) {
                    long changed = player.getIndexChanged();
                    if (changed == -1) {
                        deviceRemoved(player.getDevice());
                    } else {
                        long lastChange = State.getLastIndexChange(player.getUDN());
                        // Example: stored value 100, reported 150, so the cache is cleared and 150
                        // stored; a later report of 150 is not greater and changes nothing.
                        if (changed > lastChange) {
                            Debug.d("Upnp cache expired");
                            State.getCache().clear();
                            State.setLastIndexChange(player.getUDN(), changed);
                        }
                    }
                }
            }
        }, 30000, 180000);
    }

    @Override
    public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
        // media server values carry credentials, so they are not logged
        Debug.d("SonosWifiRemote.eventNotifyReceived(): " + varName
                + ("ThirdPartyMediaServers".equals(varName) ? "" : ", value: " + value));
        // Dispatch is by the evented variable name; names not listed fall through to the final
        // branch, which only logs.
        if ("ZoneGroupState".equals(varName)) {
            handleGroupEvent(value);
        } else if ("LastChange".equals(varName)) {
            // strip the service suffix after the last underscore to get the player UDN
            String eventUDN = "uuid:" + uuid;
            // Example: uuid "A1_B2" becomes "uuid:A1_B2", then "uuid:A1". A uuid with no
            // underscore makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            eventUDN = eventUDN.substring(0, eventUDN.lastIndexOf('_'));
            // players.get returns null for an unknown UDN; EventHandler then skips every element
            // and never notifies.
            ZonePlayer player = players.get(eventUDN);
            XMLHelper.parseXML(value, new EventHandler(player));
        } else if ("ThirdPartyMediaServers".equals(varName)) {
            setMediaServers(value);
        } else {
            Debug.d("SonosWifiRemote.eventNotifyReceived(): " + varName + ", value: " + value);
        }
    }

    public void setCurrentControlledGroupUDN(String currentControlledGroupUDN) {
        this.currentControlledGroupUDN = currentControlledGroupUDN;
    }

    private void setMediaServers(String value) {
        Debug.d("Servers updated");
        // Clearing before parsing makes servers missing from the new list disappear instead of
        // lingering.
        mediaServers.clear();
        XMLHelper.parseXML(value, new DefaultHandler() {

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                // Only Service elements count; each one provides the UDN, Md, Username0 and
                // Password0 attributes for a MediaServer.
                if ("Service".equals(localName)) {
                    MediaServer server = new MediaServer(attributes.getValue("UDN"), attributes.getValue("Md"),
                            attributes.getValue("Username0"), attributes.getValue("Password0"));
                    mediaServers.put(server.getUdn(), server);
                    mediaServers.put(server.getMd(), server);
                    Debug.d("Adding MediaServer (" + server.getUdn() + "): " + server);
                }
            }
        });
    }

    /**
     * Synchronized together with checkInvalidGroups, so the groups map and invalidGroups are not
     * updated by both at once.
     */
    private synchronized void handleGroupEvent(String value) {
        // Starts with every known group id; each parsed group removes its own id, and whatever is
        // left was absent from the event and is reported lost. Example: known {A, B}, event lists
        // A and C, so B is lost.
        HashSet<String> ids = new HashSet<>();
        for (ZoneGroup group : groups.values()) {
            ids.add(group.getId());
        }
        List<ZoneGroup> discoveredGroups = ZoneGroup.parse(value);
        // The count includes invalid groups too; notifyGroupFound compares it with groups.size()
        // to decide when discovery is complete.
        groupsCount.set(discoveredGroups.size());
        for (ZoneGroup group : discoveredGroups) {
            // Linking happens before the validity check, so even parked invalid groups are linked
            // to this remote.
            group.linkToRemote(this);
            if (group.isValid()) {
                ZoneGroup oldGroup = groups.get(group.getId());
                if (oldGroup != null) {
                    // Updating the stored object in place keeps the instance listeners already
                    // hold; a changed notice is sent only if it is still valid afterwards.
                    oldGroup.update(group);
                    if (oldGroup.isValid()) {
                        notifyGroupChanged(oldGroup);
                    }
                } else {
                    // A group with a new id that isSame reports as matching a stored group is not
                    // added and not announced.
                    if (!hasGroup(group)) {
                        groups.put(group.getId(), group);
                        notifyGroupFound(group);
                    }
                }
            } else {
                // The parked group's id is still removed from ids below, so a stored group with
                // that id is not reported lost.
                invalidGroups.add(group);
            }
            ids.remove(group.getId());
        }
        for (String removed : ids) {
            // groups.remove returns the removed group, which is what listeners receive.
            notifyGroupLost(groups.remove(removed));
        }
        // Parked groups from earlier events get another chance now that the map has changed.
        checkInvalidGroups();
    }

    /**
     * Returns the first group whose coordinator device either has a UDN equal to getMacAddress()
     * or a location host equal to getIpAddress(); null when none match.
     */
    public ZoneGroup getCurrentControlledGroup() {
        ZoneGroup group;
        for (Iterator<ZoneGroup> iterator = groups.values().iterator(); iterator.hasNext(); ) {
            group = iterator.next();
            Device dev = group.getCoordinator().getDevice();

            // If parsing fails the host stays empty, so that group can only match by UDN or by an
            // empty getIpAddress().
            String ip = "";
            try {
                Uri uri = Uri.parse(dev.getLocation());
                ip = uri.getHost();
            } catch (Exception e) {
            }

            if (dev.getUDN().equals(getMacAddress()) || getIpAddress().equals(ip)) {
                return group;
            }
        }
        return null;
    }

    private boolean hasGroup(ZoneGroup group) {
        for (ZoneGroup other : groups.values()) {
            // Matching uses isSame rather than the id, so a group under a new id can still count
            // as known.
            if (other.isSame(group)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void checkInvalidGroups() {

        // Copying to an array lets the loop remove entries from invalidGroups without disturbing
        // the iteration.
        ZoneGroup[] groupsArray = invalidGroups.toArray(new ZoneGroup[invalidGroups.size()]);
        for (ZoneGroup group : groupsArray) {
            if (group.isValid()) {
                invalidGroups.remove(group);
                // A group that turned valid is announced only if no group with its id was stored
                // meanwhile.
                if (!groups.containsKey(group.getId())) {
                    groups.put(group.getId(), group);
                    notifyGroupFound(group);
                }
            }
        }
    }

    private void notifyGroupFound(ZoneGroup group) {
        // Iterates over a snapshot taken under the lock, so listeners can add or remove listeners
        // during the callback.
        SoftReference<ZoneGroup.GroupListener>[] refs = getListeners();
        for (SoftReference<ZoneGroup.GroupListener> ref : refs) {
            ZoneGroup.GroupListener listener = ref.get();
            if (listener != null) {
                listener.groupFound(group);
                Debug.d("SonosWifiRemote.groupFound: " + group.getName());
            } else {
                // Passing null removes every entry whose referent is null, which drops all cleared
                // references at once, not just this one.
                removeGroupListener(null);
            }
        }

        if (discoveryListener != null) {
            // The coordinator receives the group name before being handed to the discovery
            // listener, so one device is reported per group.
            ZonePlayer player = group.getCoordinator();

            if (player != null) {
                player.setGroupName(group.getName());
                discoveryListener.discoveredDevice(player);
            }

            Debug.d("SonosWifiRemote.notifyGroupFound: groupsCount: " + groupsCount.get() + ", groups.size: " + groups.size());
            // Ends discovery when every parsed group is present or when DISCOVERY_TIMEOUT has
            // passed. For example, with groupsCount 3, adding the third group gives size 3 and
            // finishes. The listener stays registered, so discoveryFinished can fire more than
            // once; the waiting actions check the timeout too, so a scan with no group ends.
            if (groupsCount.get() == groups.size() || System.currentTimeMillis() > discoveryStartTime + DISCOVERY_TIMEOUT) {
                discoveryListener.discoveryFinished();
            }
        }
    }

    private void notifyGroupChanged(ZoneGroup group) {
        // Same snapshot and cleanup pattern as notifyGroupFound, without the discovery step.
        SoftReference<ZoneGroup.GroupListener>[] refs = getListeners();
        for (SoftReference<ZoneGroup.GroupListener> ref : refs) {
            ZoneGroup.GroupListener listener = ref.get();
            if (listener != null) {
                Debug.d("SonosWifiRemote.groupChanged: " + group.getName());
                listener.groupChanged(group);
            } else {
                removeGroupListener(null);
            }
        }
    }

    private void notifyGroupLost(ZoneGroup group) {
        // Same snapshot and cleanup pattern; listeners get the group object that was removed from
        // the map.
        SoftReference<ZoneGroup.GroupListener>[] refs = getListeners();
        for (SoftReference<ZoneGroup.GroupListener> ref : refs) {
            ZoneGroup.GroupListener listener = ref.get();
            if (listener != null) {
                Debug.d("SonosWifiRemote.groupLost: " + group.getName());
                listener.groupLost(group);
            } else {
                removeGroupListener(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized SoftReference<ZoneGroup.GroupListener>[] getListeners() {
        // Synchronized copy, so the notify methods run their callbacks without holding this lock.
        return listeners.toArray(new SoftReference[listeners.size()]);
    }

    public ZonePlayer getPlayer(String location) {
        ZonePlayer player = playersByLocation.get(location);
        if (player == null) {
            // Throws instead of returning null; the message lists all known players to help trace
            // which location was unknown.
            throw new IllegalArgumentException("No player for " + location + ", players: " + playersByLocation.values());
        }
        return player;
    }

    public boolean isCoordinator(ZonePlayer player) {
        boolean found = false;
        // True when any group's coordinator location equals this player's location; the array
        // snapshot keeps concurrent map changes from affecting the loop.
        ZoneGroup[] groupsArray = groups.values().toArray(new ZoneGroup[groups.size()]);
        for (ZoneGroup g : groupsArray) {
            if (g.getCoordinatorLocation().equals(player.getLocation())) {
                found = true;
                break;
            }
        }
        return found;
    }

    public ZoneGroup[] getGroups() {
        return groups.values().toArray(new ZoneGroup[groups.size()]);
    }

    public ZonePlayer[] getPlayers() {
        return players.values().toArray(new ZonePlayer[players.size()]);
    }

    public synchronized void addGroupListener(ZoneGroup.GroupListener listener) {
        listeners.add(new SoftReference<>(listener));
    }

    public synchronized void removeGroupListener(ZoneGroup.GroupListener listener) {
        for (Iterator<SoftReference<ZoneGroup.GroupListener>> i = listeners.iterator(); i.hasNext(); ) {
            SoftReference<ZoneGroup.GroupListener> e = i.next();
            // Compares referents by identity, so it removes every registration of this exact
            // object; a null argument removes every cleared reference.
            if (e.get() == listener) {
                i.remove();
            }
        }
    }

    @Override
    public void loadImage(final ImageHoldingObject object, final OnWifiImageLoadListener loadListener) {
        try {
            // Any exception thrown while starting the fetch is swallowed, and the load listener is
            // then never called; on success a FetchImageAction is queued for the holder.
            ImageSource.fetchImage(object, new ImageSource.ImageFetchListener() {

                @Override
                public void onFetchFinished(ImageHoldingObject holder) {
                    executeAction(new FetchImageAction(loadListener, holder));
                }
            });
        } catch (Exception e) {
        }
    }

    /* ********************************************************/
  /* *********** Remot Interface Implementation *************/
  /* *******************************************************/
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        // The controller must run for queued actions to be executed, so it is started on demand.
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        // Resetting to -1 means groups.size() can never equal it, so discovery can only finish by
        // timeout until a topology event sets the real count.
        groupsCount.set(-1);
        executeAction(new DiscoverAction(discoveryListener));
    }

    @Override
    public void connect(OnWifiConnectCallback connectListener) {
        if (remoteController == null) {
            initialize(getCtx());
        }

        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        // The count is reset only when no control point is running, so a reconnect keeps the count
        // from the current session.
        if (!isStarted()) {
            groupsCount.set(-1);
        }

        executeAction(new ConnectAction(connectListener));
    }

    @Override
    public boolean isConnected() {
        Log.e("#is connected", "" + isStarted() + " / " + currentControlledGroupUDN + " / " + remoteController.isRunning());

        // Connected needs all of: a started control point, a controlled group UDN equal to
        // getMacAddress(), and a running controller.
        return (isStarted() && currentControlledGroupUDN != null && currentControlledGroupUDN.equals(getMacAddress()) && remoteController.isRunning());
    }

    @Override
    public void disconnect() {
        // The DisconnectAction is queued before the controller is stopped.
        executeAction(new DisconnectAction());

        if (remoteController.isRunning()) {
            remoteController.stop();
        }
    }

    @Override
    public void stopDeviceConnection() {
        disconnect();
    }

    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Builds the full supported list on each call and scans it linearly.
        ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();

        for (WifiFeature f : supportedFeatures) {
            if (f.equals(feature)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<>();

        for (WifiFeature feature : WifiFeature.values()) {
            // Every feature not listed here falls to default and is reported unsupported.
            switch (feature) {
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_MUTE:
                case KEY_NEXT_TRACK:
                case KEY_PREV_TRACK:
                case KEY_VOLUME_UP:
                case KEY_VOLUME_DOWN:
                case SET_SPECIFIC_VOLUME:
                case SET_BALANCE:
                case SET_BASS:
                case SET_TREBLE:
                case CONTROL_MULTIPLE_VOLUMES:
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
        // Same action type as setUnitVolume, with a null unit id in place of a specific unit.
        executeAction(new VolumeAction(null, volume));
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {
        executeAction(new VolumeAction(unitId, volume));
    }

    @Override
    public void setBass(int bass) {
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.BASS, bass));
    }

    @Override
    public void setTreble(int treble) {
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.TREBLE, treble));
    }

    @Override
    public void setBalance(int balance) {
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.BALANCE, balance));
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Units come only from the group found by getCurrentControlledGroup; with no such group
        // the list is empty.
        ZoneGroup currentControlledGroup = getCurrentControlledGroup();

        List<WifiUnit> units = new ArrayList<>();

        if (currentControlledGroup != null) {
            List<String> members = currentControlledGroup.getRawMembers();
            List<String> memberNames = currentControlledGroup.getMemberNames();
            WifiUnit unit;

            // Raw member ids are paired with names by index; if the two lists differ in length, an
            // empty list is returned instead of a mismatched pairing.
            if (members.size() == memberNames.size()) {
                for (int i = 0; i < members.size(); i++) {
                    unit = new WifiUnit();
                    unit.setId(members.get(i));
                    unit.setName(memberNames.get(i));
                    units.add(unit);
                }
            }
        }

        return units;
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
        return getCurrentTrack(null);
    }

    public TrackInfo getCurrentTrack(ZonePlayer player) {
        ZoneGroup currentControlledGroup = getCurrentControlledGroup();

        TrackInfo track = new TrackInfo();

        if (currentControlledGroup != null) {
            // A null player means the coordinator of the controlled group; with no controlled
            // group or no player, an empty TrackInfo is returned.
            if (player == null) {
                player = currentControlledGroup.getCoordinator();
            }

            if (player != null) {
                Debug.d("PLAYER: ", "@" + player.getLocation());

                track = toTrackInfo(player.getInfo());
                // Only a track has a position and duration; any other stream reports -1 for both.
                if (player.getInfo().isTrack()) {
                    Debug.d("POSTIION: ", "" + player.getPositionSeconds());
                    Debug.d("DURATION: ", "" + player.getDurationSeconds());
                    track.setCurrentPosition(player.getPositionSeconds());
                    track.setDuration(player.getDurationSeconds());
                } else {
                    track.setCurrentPosition(-1);
                    track.setDuration(-1);
                }
                track.setImageSource(player.getUri(player.getInfo()));
            }
        }

        return track;
    }

    @Override
    public void sendButtonKey(WifiFeature key) {
        if (key != null) {
            switch (key) {
                // Play and pause both queue the same PlayPauseAction with no track.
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
                    // Volume keys step by 3 up or down through the relative VolumeAction
                    // constructor.
                    executeAction(new VolumeAction(3));
                    break;
                case KEY_VOLUME_DOWN:
                    executeAction(new VolumeAction(-3));
                    break;
                case TOGGLE_CROSSFADE:
                    executeAction(new CrossFadeAction());
                    break;
                case MODE_REPEAT:
                    executeAction(new RepeatAction());
                    break;
                case MODE_SHUFFLE:
                    executeAction(new ShuffleAction());
                    break;
                case KEY_LOUDNESS:
                    executeAction(new LoudnessAction());
                    break;
                default:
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
        // Unlike the play key, this passes the chosen track to the action.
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
        executeAction(new CrossFadeAction());
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
        // Only one track listener is kept; registering replaces the previous one.
        onTrackInfoUpdateListener = trackListener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
        // Clears the slot whatever listener is passed in.
        onTrackInfoUpdateListener = null;
    }

    @Override
    public void sendKeyboardKey(char key) {
    }

    @Override
    public void sendText(String txt) {
    }

    @Override
    public WifiRemoteState getRemoteState() {
        ZoneGroup currentControlledGroup = getCurrentControlledGroup();
        WifiRemoteState state;
        if (currentControlledGroup != null) {
            ZonePlayer player = currentControlledGroup.getCoordinator();
            // The coordinator of the controlled group supplies the player-level values; with no
            // controlled group, a default WifiRemoteState is returned.
            state = toWiFiRemoteState(player);
        } else {
            state = new WifiRemoteState();
        }

        return state;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // Clears the single state listener whatever argument is passed.
        this.stateListener = null;
    }

    public TrackInfo toTrackInfo(StreamInfo info) {
        // Copies the stream metadata only; callers set the image source themselves.
        TrackInfo track = new TrackInfo();
        track.setId(info.getId());
        track.setAlbum(info.getAlbum());
        track.setArtist(info.getArtist());
        track.setTrack(info.getTitle());
        track.setTrackPath(info.getEncodedUri());
        track.setMetaInfo(info.getURIMetadata());
        return track;
    }

    public WifiFolder toWiFiFolder(List<StreamInfo> queue, ZonePlayer player) {
        WifiFolder playlist = new WifiFolder();

        ArrayList<TrackInfo> tracks = new ArrayList<>();
        ArrayList<WifiFolder> folders = new ArrayList<>();
        // Entries are split by isTrack: tracks become TrackInfo and everything else a child folder
        // holding just a title and image, each list keeping queue order.
        for (StreamInfo info : queue) {
            if (info.isTrack()) {
                TrackInfo track = toTrackInfo(info);
                track.setImageSource(player.getUri(info));
                tracks.add(track);
            } else {
                WifiFolder folder = new WifiFolder();
                folder.setTitle(info.getTitle());
                folder.setImageSource(player.getUri(info));
                folders.add(folder);
            }
        }
        playlist.setTracks(tracks);
        playlist.setChildFolders(folders);

        return playlist;
    }

    private WifiRemoteState toWiFiRemoteState(ZonePlayer player) {
        WifiRemoteState state = new WifiRemoteState();

        // The group is looked up again here, so mute, volume and unit volumes come from the
        // controlled group, while the remaining fields come from the given player.
        ZoneGroup group = getCurrentControlledGroup();

        if (group != null) {
            Map<String, Integer> unitsVolume = new HashMap<>();
            state.setMuted(group.isMute());
            state.setVolume(group.getVolume());

            for (ZonePlayer member : group.getMembers()) {
                // Unit volumes are keyed by member location, not by the raw member ids that
                // getAvailableUnits uses.
                unitsVolume.put(member.getLocation(), member.getVolume());
            }

            state.setUnitsVolume(unitsVolume);
        }

        // A repeat flag gives MODE_REPEAT; any other case is reported as MODE_SHUFFLE.
        state.setRepeatMode(player.isRepeat() ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
        state.setCrossfade(player.isCrossfade());
        // PLAYING maps to playing, PAUSED_PLAYBACK to paused, and any other state to stopped.
        state.setTrackStatus(player.getState() == ZonePlayer.PlayerState.PLAYING ? WifiRemoteState.STATUS_PLAYING :
                player.getState() == ZonePlayer.PlayerState.PAUSED_PLAYBACK ? WifiRemoteState.STATUS_PAUSED : WifiRemoteState.STATUS_STOPPED);
        state.setBass(player.getBass());
        state.setTreble(player.getTreble());
        state.setBalance(player.getBalance());
        state.setLoudness(player.isLoudness());

        return state;
    }

    public void registerDiscoveryListener(SonosDiscoveryListener listener) {
        this.discoveryListener = listener;
    }

    public void unregisterDiscoveryListener() {
        this.discoveryListener = null;
    }

    @Override
    public void playerChanged(final ZonePlayer player) {
        // Posted to the main-thread Handler so listener callbacks run on the UI thread.
        remoteController.getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                // Only changes from the controlled device, matched by UDN or by IP address, reach
                // the listeners; other players are ignored.
                if (player.getDevice().getUDN().equals(getMacAddress()) || getIpAddress().equals(player.getIpAddress())) {
                    if (onTrackInfoUpdateListener != null) {
                        TrackInfo track = getCurrentTrack(player);
                        // A next track is attached only when the player has next-track metadata.
                        if (player.getNextTrackInfo() != null) {
                            TrackInfo nextTrack = toTrackInfo(player.getNextTrackInfo());
                            nextTrack.setImageSource(player.getUri(player.getNextTrackInfo()));
                            track.setNextTrack(nextTrack);
                        }

                        Debug.d("onTrackInfoUpdateListener.onTrackInfoUpdated: ", ":::" + player.getPositionSeconds() + " >> " + track.getCurrentPosition());
                        onTrackInfoUpdateListener.onTrackInfoUpdated(track);
                    }

                    if (stateListener != null) {
                        stateListener.onStateChanged(toWiFiRemoteState(player));
                    }
                }
            }
        });
    }

    @Override
    public void groupFound(ZoneGroup group) {
        group.linkToRemote(this);
    }

    @Override
    public void groupChanged(ZoneGroup group) {
        group.linkToRemote(this);
    }

    @Override
    public void groupLost(ZoneGroup group) {
        // Unlinking is skipped when the group has no coordinator.
        if (group.getCoordinator() != null) {
            group.unlinkRemote();
        }
    }

    public void setDiscoveryStartTime(long discoveryStartTime) {
        this.discoveryStartTime = discoveryStartTime;
    }

    public boolean isDiscoveryTimedOut() {
        // Strictly greater, so with a start time of 10000 the check is false at 15000 and true at
        // 15001.
        return System.currentTimeMillis() > discoveryStartTime + DISCOVERY_TIMEOUT;
    }

    @Override
    public void deviceAdded(Device dev) {
        // Devices of any other type are ignored.
        if ("urn:schemas-upnp-org:device:ZonePlayer:1".equals(dev.getDeviceType())) {
            final ZonePlayer player = new ZonePlayer(dev);
            final Service render = player.getRenderControlService();
            // A player without the rendering control service is never stored or subscribed.
            if (render == null) {
                Debug.d("Skipping unsupported device " + player);
            } else {
                players.put(dev.getUDN(), player);
                playersByLocation.put(player.getLocation(), player);
                // Subscribing and updating run on a separate thread because they involve network
                // calls; cp is checked again before each step because stop can clear it meanwhile.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (cp != null) {
                            Service topology = player.getTopologyService();
                            Service av = player.getAvtransportService();
                            if (topology == null || av == null) {
                                Debug.d("Player " + player + " not supported");
                                // A player missing the topology or transport service is marked
                                // unsupported but still gets subscriptions for the services it
                                // does have.
                                player.setSupported(false);
                            }
                            if (topology != null && cp != null) {
                                cp.subscribe(topology);
                            }
                            if (cp != null) {
                                cp.subscribe(render);
                            }
                            if (av != null && cp != null) {
                                cp.subscribe(av);
                            }
                            // After the player has refreshed, parked groups are retried, since a
                            // group may become valid once its players are known.
                            player.update();
                            checkInvalidGroups();
                        }
                    }
                }).start();
                Debug.d("Added device " + dev.getLocation());
            }
        }
    }

    /**
     * The player is removed from the UDN and location indexes here. Every group coordinated by this player is
     * removed and reported lost.
     */
    @Override
    public void deviceRemoved(Device dev) {
        ZonePlayer player = players.get(dev.getUDN());
        if (player != null) {
            players.remove(dev.getUDN());
            // Checking is stopped before the location index entry is dropped.
            player.stopChecking();
            if (player.getLocation() != null) {
                playersByLocation.remove(player.getLocation());
            }
            Debug.d("Lost contact to " + player);
            for (int i = 0; i < getGroups().length; i++) {
                ZoneGroup zoneGroup = getGroups()[i];
                if (zoneGroup.getCoordinatorLocation().equals(player.getLocation())) {
                    groups.remove(zoneGroup.getId());
                    notifyGroupLost(zoneGroup);
                }
            }
        }
    }

    public boolean isStarted() {
        return cp != null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return new ArrayList<WifiExtraKey>() {
            {
                // The key id is the hash code of its label; sendExtraKey compares ids the same
                // way, and initIosMap builds the same key.
                add(new WifiExtraKey("Line-in".hashCode(), "Line-in"));
            }
        };
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
        if (key.getId() == "Line-in".hashCode()) {
            executeAction(new SwitchToLineInAction());
        }
    }

  /* *********** Remot iOS Interface Implementation *************/

    private static HashMap<String, String> iosMap;

    /**
     * Maps lowercase command names to WifiFeature names; "linein" maps to the serialized Line-in
     * extra key instead of a feature name.
     */
    private static void initIosMap() {
        iosMap = new HashMap<>();

        iosMap.put("previous", WifiFeature.KEY_PREV_TRACK.name());
        iosMap.put("pause", WifiFeature.KEY_PAUSE.name());
        iosMap.put("play", WifiFeature.KEY_PLAY.name());
        iosMap.put("next", WifiFeature.KEY_NEXT_TRACK.name());
        iosMap.put("mute", WifiFeature.KEY_MUTE.name());
        iosMap.put("volumedown", WifiFeature.KEY_VOLUME_DOWN.name());
        iosMap.put("volumeup", WifiFeature.KEY_VOLUME_UP.name());
        iosMap.put("crossfade", WifiFeature.TOGGLE_CROSSFADE.name());
        iosMap.put("currenttrack", WifiFeature.GET_CURRENT_TRACK.name());
        iosMap.put("volumecustom", WifiFeature.SET_SPECIFIC_VOLUME.name());
        iosMap.put("moderepeat", WifiFeature.MODE_REPEAT.name());
        iosMap.put("modeshuffle", WifiFeature.MODE_SHUFFLE.name());
        iosMap.put("browsequeue", WifiFeature.GET_CURRENT_PLAYLIST.name());

        iosMap.put("linein", new WifiExtraKey("Line-in".hashCode(), "Line-in").toSerializedString());
    }

    public static String fromIosCode(String code) {
        if (iosMap == null) {
            initIosMap();
        }

        // Concatenating with an empty string turns a null code into "null", so it is looked up
        // instead of throwing; lowercasing makes the lookup ignore case. Unknown codes return
        // null.
        String s = "" + code;
        return iosMap.get(s.toLowerCase());
    }


    /**
     * Fed by notifyGroupFound: discoveredDevice gets each newly found group's coordinator, and
     * discoveryFinished marks the end of a scan.
     */
    public interface SonosDiscoveryListener {

        void discoveredDevice(ZonePlayer player);

        void discoveryFinished();
    }

    /**
     * Parses one LastChange document per instance and copies matching values onto the player.
     * Changes are collected in hasChanges and the player's listener is notified once at
     * endDocument instead of once per element.
     */
    private static class EventHandler extends DefaultHandler {

        /**
         * Set once transport metadata with a title has been seen, so a CurrentTrackMetaData
         * element later in the same document is ignored.
         */
        private boolean hasTransport;
        private boolean hasChanges = false;
        private final ZonePlayer player;

        public EventHandler(ZonePlayer player) {
            this.player = player;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (player != null) {
                // Only the Master channel counts here; LF and RF volumes are handled by later
                // branches.
                if ("Mute".equals(localName) && "Master".equals(attributes.getValue("channel"))) {
                    player.setMute("1".equals(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("Volume".equals(localName) && "Master".equals(attributes.getValue("channel"))) {
                    // Integer.valueOf throws NumberFormatException on a missing or non-numeric
                    // val, which ends the parse.
                    player.setVolume(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if (("AVTransportURIMetaData".equals(localName) || "EnqueuedTransportURIMetaData".equals(localName))
                        && attributes.getValue("val") != null) {
                    // An empty val is skipped, so an empty metadata string does not overwrite the
                    // current stream.
                    if (!"".equals(attributes.getValue("val"))) {
                        StreamInfo info = StreamInfo.parse(attributes.getValue("val"));
                        if (info != null && info.getTitle() != null) {
                            hasTransport = true;
                            // Transport metadata replaces the stream info only when the current
                            // info is not a track; for a track it just fills in missing album art.
                            if (!player.getInfo().isTrack()) {
                                player.setStreamInfo(info);
                            } else if (player.getInfo().getAlbumArtUri() == null) {
                                player.getInfo().setAlbumArtUri(info.getAlbumArtUri());
                            }
                            player.setMetaStreamInfo(info);
                            hasChanges = true;
                        }
                    }
                } else if ("AVTransportURI".equals(localName)) {
                    // Recording the transport URI does not set hasChanges, so it alone does not
                    // notify.
                    player.setAVTransportURI(attributes.getValue("val"));
                } else if ("CurrentTrackMetaData".equals(localName) && !hasTransport) {
                    StreamInfo info = StreamInfo.parse(attributes.getValue("val"));
                    if (info != null && info.getTitle() != null) {
                        player.setStreamInfo(info);
                        hasChanges = true;
                    }
                } else if ("NextTrackMetaData".equals(localName)) {
                    String value = attributes.getValue("val");
                    // Empty or missing next-track metadata clears the next track; this branch does
                    // not set hasChanges either.
                    if (value != null && !"".equals(value)) {
                        StreamInfo info = StreamInfo.parse(attributes.getValue("val"));
                        player.setNextTrackInfo(info);
                    } else {
                        player.setNextTrackInfo(null);
                    }
                } else if ("TransportState".equals(localName)) {
                    player.setState(attributes.getValue("val"));
                    hasChanges = true;
                } else if ("CurrentTrack".equals(localName)) {
                    player.setTrack(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("NumberOfTracks".equals(localName)) {
                    player.setTrackCount(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("TransportState".equals(localName)) {
                    player.setState(attributes.getValue("val"));
                    hasChanges = true;
                } else if ("CurrentPlayMode".equals(localName)) {
                    player.setPlayMode(attributes.getValue("val"));
                    hasChanges = true;
                } else if ("CurrentTrackDuration".equals(localName)) {
                    player.setDuration(attributes.getValue("val"));
                    hasChanges = true;
                } else if ("Bass".equals(localName)) {
                    player.setBass(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("Treble".equals(localName)) {
                    player.setTreble(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("Volume".equals(localName) && "LF".equals(attributes.getValue("channel"))) {
                    player.setLeftChannel(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("Volume".equals(localName) && "RF".equals(attributes.getValue("channel"))) {
                    player.setRightChannel(Integer.valueOf(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("Loudness".equals(localName)) {
                    player.setLoudness("1".equals(attributes.getValue("val")));
                    hasChanges = true;
                } else if ("CurrentTransportActions".equals(localName)) {
                    player.setActions(attributes.getValue("val"));
                    hasChanges = true;
                } else if ("CurrentCrossfadeMode".equals(localName)) {
                    player.setCrossfade(attributes.getValue("val"));
                    hasChanges = true;
                } else {
                    // Elements not matched above are only logged.
                    Debug.d("Unhandled event " + localName);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // hasChanges can only become true when player is non-null, so this call never runs
            // without a player.
            if (hasChanges) {
                player.notifyListener();
            }
        }
    }
}
