/*
 * Finds Denon receivers on the local network and controls the selected one over UPnP and HTTP.
 * Discovery runs two ways: the UPnP control point feeds deviceAdded, which keeps devices whose
 * descriptive fields mention "denon" in the devices map keyed by UDN, and a LAN scan probes hosts
 * whose hardware address starts with KNOWN_MAC. Both paths report results to the discovery
 * listener on the main thread. Commands are wrapped as action objects and passed to executeAction.
 * After setCurrentControlledDevice, a daemon timer sends ZoneStatus every three seconds, and
 * playerChanged turns the current device's values into track and state updates. remoteController
 * is created in initialize, so a Context must be supplied through the constructor or setCtx before
 * connect or discoverDevices.
 */
package com.cydero.remot.wifi.denon.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.RemoteType;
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
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.command.InputSource;
import com.cydero.remot.wifi.denon.upnp.command.Menu;
import com.cydero.remot.wifi.denon.upnp.command.Power;
import com.cydero.remot.wifi.denon.upnp.command.Surround;
import com.cydero.remot.wifi.denon.upnp.command.TunerControl;
import com.cydero.remot.wifi.denon.upnp.command.ZoneStatus;
import com.cydero.remot.wifi.denon.upnp.control.ConnectAction;
import com.cydero.remot.wifi.denon.upnp.control.ExtraKeyAction;
import com.cydero.remot.wifi.denon.upnp.control.VolumeAction;
import com.cydero.remot.wifi.denon.upnp.control.WiFiKeyAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.ImageSource;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.controller.HttpConnectionUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

/**
 * Registered with the UPnP control point as a DeviceChangeListener, so deviceAdded and
 * deviceRemoved receive devices, and with the selected DenonDevice as its ChangeListener, so
 * playerChanged is called back.
 */
public class DenonUpnpWifiRemote extends WifiRemote implements NotifyListener, EventListener, DeviceChangeListener, SearchResponseListener,
        DenonDevice.ChangeListener {
  

    /**
     * Reads every value from getCurrentControlledDevice(), not from the player argument, so it
     * always reflects the currently selected device; that device is non-null here because only
     * setCurrentControlledDevice registers this listener.
     */
    @Override
    public void playerChanged(DenonDevice player) {
        this.currentTrack = new TrackInfo();
        
        
        
        this.currentTrack.setArtist(getCurrentControlledDevice().getInputSource());
        this.currentTrack.setAlbum(getCurrentControlledDevice().getSurroundMode());
        // The dB level goes into the text unchanged, so a level of -35 shows as "Vol: -35 dB".
        this.currentTrack.setTrack("Vol: "+ Integer.toString(getCurrentControlledDevice().getVolumeLevel()) + " dB");
        
        if(this.trackListener!=null){
            // Posted to the main thread for UI listeners; the listener is read again at run time
            // because unregistering may null it between post and run.
            remoteController.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    OnTrackInfoUpdateListener listener = DenonUpnpWifiRemote.this.trackListener;
                    // currentTrack here is the field, not a captured copy, so if a later call has
                    // replaced it the runnable delivers the newer track.
                    if(listener != null){ listener.onTrackInfoUpdated(currentTrack); }
                }
            });
        }
        
        if(this.stateListener != null){
            // A final local, unlike currentTrack, so each posted runnable delivers the snapshot
            // built in this call.
            final WifiRemoteState state = new WifiRemoteState();
            // The device reports volume in dB, from -80 to 18. Adding 80 moves it to the 0..98
            // scale of the SET_SPECIFIC_VOLUME slider, so -35 dB becomes 45 and 18 dB becomes 98.
            state.setVolume(getCurrentControlledDevice().getVolumeLevel() + 80);
            state.setMuted(getCurrentControlledDevice().isMute());
            remoteController.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    OnWifiRemoteStateChangeListener listener = DenonUpnpWifiRemote.this.stateListener;
                    if(listener != null){ listener.onStateChanged(state); }
                }
            });
        }
    }

    public static final String SSDP_ALL_DEVICES = "ssdp:all";

    /**
     * Keyed by UDN and written from the control point callbacks and the discovery threads while
     * the timer thread reads it, hence the concurrent map; being transient it is null after Java
     * deserialization, which is why several methods re-create it.
     */
    public transient ConcurrentHashMap<String, DenonDevice> devices = new ConcurrentHashMap<>();
    private transient ControlPoint cp;

    private transient RemoteController remoteController;
    private transient DenonDevice currentControlledDevice;
    /**
     * Polling timer for ZoneStatus; replaced on each setCurrentControlledDevice and cancelled by
     * stop and disconnect.
     */
    private transient Timer indexMonitor;
    private transient TrackInfo currentTrack;
    /**
     * Bound to the main looper at construction; verifyAndReportHost posts through it rather than
     * through remoteController's handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hardware-address prefix used to pick scan candidates; the check is a case-sensitive
     * startsWith, so an address written in lower case does not match.
     */
    private static final String KNOWN_MAC = "00:05:CD";

    private transient OnTrackInfoUpdateListener trackListener;

    private transient OnWifiRemoteStateChangeListener stateListener;

    

    /**
     * Leaves remoteController null; setCtx must run before any method that dereferences it.
     */
    public DenonUpnpWifiRemote() {
        super();
    }

    public DenonUpnpWifiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }
    
    /**
     * Calling initialize again keeps a controller that is already running and only swaps in a
     * handler for the new context's main looper.
     */
    @Override
    public void setCtx(Context ctx) {
    	super.setCtx(ctx);
    	initialize(ctx);
    }

    private void initialize(Context ctx){
      final Handler mainThreadHandler = new Handler(ctx.getMainLooper());
      if(devices == null){ devices = new ConcurrentHashMap<>();}
      
      // Create a new remote controller unless one is already running
      if(!(remoteController != null && remoteController.isRunning())){
          remoteController = new RemoteController(this, mainThreadHandler);
      }
      // otherwise make sure that we have the correct handler to the main thread
      else{
    	  remoteController.setMainThreadHandler(mainThreadHandler);
      }
    }
    
    /**
     * Guarded by isStarted, so a second call while cp is set does nothing.
     */
    public void start() {
    	if(!isStarted()){
    		
    		if(devices == null){ devices = new ConcurrentHashMap<>();}
    		UPnP.setEnable(9);
    		cp = UpnpControlPoint.getControlPoint();
            cp.setNMPRMode(true);
            cp.addDeviceChangeListener(this);
            cp.start();
            cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
            
            // Devices the control point already knows are replayed through deviceAdded so they
            // enter the map and reach the discovery listener.
            if(cp.getDeviceList() != null){
            	DeviceList dl = cp.getDeviceList();
            	for(int i=0; i<dl.size(); i++){
            		Debug.d("Denon upnp", "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
            		deviceAdded(dl.getDevice(i));
            	}
            }
            
    		Debug.d("Started DenonUpnpWifiRemote");
    	}
    };
    
	/**
	 * Nulling cp makes isStarted false so start can run again; the timer is cancelled here only
	 * when cp was set.
	 */
	public void stop(){
		if(cp != null){
			cp.stop();
            cp = null;
            if(indexMonitor != null){ indexMonitor.cancel();}
		}
	}

    public void registerDiscoveryListener(DenonDiscoveryListener listener){
    }
    
    /**
     * Clears the listener that discoverDevices set; runnables already posted re-read it and return
     * early.
     */
    public void unregisterDiscoveryListener(){
    	discoveryListener = null;
    }
	
	/**
	 * Stopping the connection and stopping discovery both go through disconnect, so either one
	 * also stops the controller and the polling timer.
	 */
	@Override
    public void stopDeviceConnection() {
        disconnect();
    }

    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }
	
	/**
	 * Returns a snapshot; toArray copes with the map changing size between size() and the copy.
	 */
	public DenonDevice[] getDevices(){
        return devices.values().toArray(new DenonDevice[devices.size()]);
	}
	
    public boolean isStarted()
    {
        return this.cp != null;
    }

    @Override
    public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
    	
    }

    /**
     * Known devices only get their SSDP packet refreshed; unknown ones are built from the
     * description XML at the packet's LOCATION and handed to the control point's add-device path.
     */
    @Override
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
        String usn = ssdpPacket.getUSN();
        String nt = ssdpPacket.getST();
        String location = ssdpPacket.getLocation();
        long leaseTime = ssdpPacket.getLeaseTime();
        String uuid = ssdpPacket.getUSN();
        // A USN of the form "uuid:...::urn:..." is reduced to its UDN part, which is the key
        // getDevice looks up.
        uuid = USN.getUDN(uuid);
        Device dev = cp.getDevice(uuid);
        if (dev != null) {
            dev.setSSDPPacket(ssdpPacket);
        } else {
            String devLocation = ssdpPacket.getLocation();
            try {
                URL locationUrl = new URL(devLocation);
                Parser parser = UPnP.getXMLParser();
                // Fetches and parses the description over the network on the calling thread.
                Node rootNode = parser.parse(locationUrl);
                Node devNode = rootNode.getNode(Device.ELEM_NAME);
                Device rootDev = new Device(rootNode, devNode);
                rootDev.setSSDPPacket(ssdpPacket);
                cp.performAddDeviceListener(rootDev);
            } catch (MalformedURLException me) {
                Debug.warning(ssdpPacket.toString());
                Debug.warning(me);
            } catch (ParserException pe) {
                Debug.warning(ssdpPacket.toString());
                Debug.warning(pe);
            }
        }
    }
	
    @Override
    public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
    	
    }
    
    @Override
    public void deviceAdded(Device device) {
    	// String concatenation turns null fields into "null", so the match is a case-insensitive
    	// search for "denon" across friendly name, manufacturer, model name and manufacturer URL
    	// together.
    	String deviceName = device.getFriendlyName() + device.getManufacture() + device.getModelName() + device.getManufactureURL(); 
        if(deviceName == null || deviceName.toLowerCase().contains("denon")){
        	Debug.d("DenonUpnpWifiRemote.deviceAdded(): " + device.getDeviceType() + " -> " + device.getSSDPPacket().toString());
            if(devices == null){ start(); }
            // Forcing port 80 before reading getHTTPPort means every DenonDevice from this path
            // carries 80, whatever the description announced.
            device.setHTTPPort(80);
            final DenonDevice denonDevice =  new DenonDevice(device.getFriendlyName(), device.getLocation(), device.getUDN(), device.getHTTPPort(),
            		"ZONE1");
            // Keyed by UDN, so a device reported twice replaces its earlier entry.
            devices.put(device.getUDN(), denonDevice);
            
            if(discoveryListener != null){
                remoteController.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                    	OnWifiDiscoveryListener listener = discoveryListener;
                    	if(listener == null){ return; }
                    	listener.onWifiRemoteDiscovered(HTTP.getHost(denonDevice.getLocation()),
                    			Integer.toString(HTTP.getPort(denonDevice.getLocation())),
                    			denonDevice.getUDN(), denonDevice.getName(),
                    			RemoteType.DENON2014, denonDevice.toString());
                    }
                });
            }
            
            Debug.d("Added device " + device.getLocation());
        }
    }

    @Override
    public void deviceRemoved(Device device) {
        // Only logs; the entry stays in devices, so the timer keeps sending ZoneStatus to it.
        DenonDevice denonDevice = devices.get(device.getUDN());
        if (denonDevice != null) {
        	Debug.d("Lost contact to " + denonDevice);
        }
    }

	/**
	 * The device must be non-null, since it is dereferenced to register this class as its listener
	 * before polling restarts.
	 */
	public void setCurrentControlledDevice(DenonDevice device){
		currentControlledDevice = device;
		currentControlledDevice.setListener(this);
		monitorDeviceChange();
	}
	
	public DenonDevice getCurrentControlledDevice(){
		return currentControlledDevice;
	}

    /**
     * The previous timer is cancelled first so only one polling thread exists; the new one is a
     * daemon and will not keep the process alive.
     */
    private void monitorDeviceChange() {
        if(indexMonitor != null){ indexMonitor.cancel(); }
        indexMonitor = new Timer("StateMonitor", true);
        indexMonitor.schedule(new TimerTask() {
            @Override
            public void run() {
                // Sends to every known device, not only the selected one; an exception is printed
                // and the loop moves on to the next device.
                for (DenonDevice dev : getDevices()) {
                    try {
                        dev.sendCommand(new ZoneStatus(), "ZoneName", "ZONE1");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 3000L, 3000);

    }

	@Override
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
		// remoteController comes from initialize; without a Context this call fails.
		if(!remoteController.isRunning()){
			remoteController.start();
		}
		this.discoveryListener = discoveryListener;

	    if(devices == null){ devices = new ConcurrentHashMap<>();}
	    
		UPnP.setEnable(9);
		cp = UpnpControlPoint.getControlPoint();
        cp.setNMPRMode(true);
        cp.addDeviceChangeListener(this);
		// Send a search request
        new Thread() {
            @Override
            public void run() {
            	if(cp == null){
            		cp = UpnpControlPoint.getControlPoint();
                    cp.setNMPRMode(true);
                    cp.addDeviceChangeListener(DenonUpnpWifiRemote.this);
            	}
            	cp.start();
                cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
                
                if(cp.getDeviceList() != null){
                	try{
                		DeviceList dl = cp.getDeviceList();
                    	for(int i=0; i<dl.size(); i++){
                    		Debug.d("Denon upnp", "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
                    		deviceAdded(dl.getDevice(i));
                    	}
                	}
                	catch(Exception e){
                		if(Debug.isOn()){ e.printStackTrace(); }
                	}
                	
                }
            }
        }.start();
        
        // LAN scan: only hosts with a hardware address starting with KNOWN_MAC are probed, one
        // after another on this thread; any exception ends the scan silently.
        new Thread() {
            @Override
            public void run() {
            	try {
					ArrayList<HostBean> hosts = NetworkInitializer.getComputersOnNetwork();
					for (final HostBean host : hosts) {
		                if (host != null && host.hardwareAddress != null) {
		                    if (host.hardwareAddress.startsWith(KNOWN_MAC)) {
		                    	verifyAndReportHost(host);
		                    }
		                }
		            }
				} catch (Exception e) {}
			}     
        }.start();
		
	}
	
	/**
	 * Reported only when the description fetched from port 8080 contains "denon" in any case. The
	 * hardware address stands in as the id and port "80" is reported; the device is not put into
	 * devices, so the timer does not poll it.
	 */
	private void verifyAndReportHost(final HostBean host){
		try {
			String location = "http://" + host.ipAddress + ":8080/description.xml";
            String response = HttpConnectionUtils.readFromUrl(location);
	    	if(response.toLowerCase().contains("denon")){
	    		final DenonDevice dev = new DenonDevice("Denon @ " + host.ipAddress, location, host.hardwareAddress, 80, "ZONE1");
	    		mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						OnWifiDiscoveryListener listener = discoveryListener;
						if(listener == null){ return; }
						listener.onWifiRemoteDiscovered(host.ipAddress, "80", host.hardwareAddress,
								"Denon @ " + host.ipAddress, RemoteType.DENON2014,
                                dev.toString());
					}
				});
	    	}
		} catch (Exception e) {}
	}

	@Override
	public void loadImage(final ImageHoldingObject object,
			final OnWifiImageLoadListener loadListener) {
		
        ImageSource.fetchImage(object, new ImageSource.ImageFetchListener() {
            @Override
            public void onFetchFinished(final ImageHoldingObject imgObj) {
                
            }
        });
	}

	/**
	 * Makes sure the controller runs, then hands a ConnectAction carrying the callback to
	 * executeAction.
	 */
	@Override
	public void connect(OnWifiConnectCallback connectListener) {
		if(!remoteController.isRunning()){
			remoteController.start();
	 	}
		executeAction(new ConnectAction(connectListener));
	}

	@Override
	public boolean isConnected() {
		// Needs both a selected device and a running controller; disconnect leaves the selection
		// in place, so after it only the stopped controller makes this false.
		return currentControlledDevice != null && remoteController.isRunning();
	}

	@Override
	public void disconnect() {
		// stop() cancels the timer only when cp is set, so the cancel below covers a timer started
		// while cp was already null.
		stop();
		if(remoteController.isRunning()){ remoteController.stop(); }
		if(indexMonitor != null){ indexMonitor.cancel(); }
	}

	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		// Rebuilds the feature list on every call and scans it linearly.
		ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();
		for(WifiFeature f : supportedFeatures){
			if(f.equals(feature)){
				return true;
			}
		}
		return false;
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<>();
	    // Keeps the listed features in WifiFeature declaration order.
	    for (WifiFeature feature : WifiFeature.values()) {
	        switch (feature) {
	        case KEY_ARROW_DOWN: case KEY_ARROW_LEFT: case KEY_ARROW_RIGHT: case KEY_ARROW_UP: case KEY_BACK: case KEY_FAST_BACKWARD:
	        case KEY_FAST_FORWARD: case KEY_INFO: case KEY_MENU: case KEY_MUTE: case KEY_PAUSE: case KEY_PLAY: case KEY_SELECT:
	        case KEY_STAR: case KEY_STOP: case KEY_VOLUME_DOWN: case KEY_VOLUME_UP:case MODE_REPEAT: case MODE_SHUFFLE: case GET_REMOTE_STATE:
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
		executeAction(new VolumeAction(volume));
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
		return null;
	}

	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener loadListener) {

	}

	@Override
	public void browse(WifiFolder source, OnPlaylistLoadListener loadListener) {

	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener loadListener) {

	}

	@Override
	public TrackInfo getCurrentTrack() {
		return null;
	}

	@Override
	public void sendButtonKey(WifiFeature key) {
		executeAction(new WiFiKeyAction(key));
	}

	@Override
	public void setModeRepeat() {

	}

	@Override
	public void setModeShuffle() {

	}

	@Override
	public void playTrack(TrackInfo track) {

	}

	@Override
	public void scrollAspectRatio() {

	}

	@Override
	public void seek(int pos) {

	}

	@Override
	public void toggleCrossfade() {

	}

	@Override
	public void toggleFullscreen() {

	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
		// Only one track listener is kept; a new registration replaces the previous one.
		this.trackListener = trackListener;
	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
		// Ignores the argument and clears whichever listener is registered.
		this.trackListener = null;
	}

	@Override
	public void sendKeyboardKey(char key) {

	}

	@Override
	public void sendText(String text) {

	}

	@Override
	public WifiRemoteState getRemoteState() {
		return null;
	}

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		// Only one state listener is kept; a new registration replaces the previous one.
		this.stateListener = stateListener;
	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
		// Ignores the argument and clears whichever listener is registered.
		this.stateListener = null;
	}

	@Override
	public List<WifiExtraKey> getExtraKeys() {
		List<WifiExtraKey> extraKeys = new ArrayList<WifiExtraKey>();
		
		// Add all inputs as extra keys
		for(InputSource.Input src : InputSource.Input.values()){
			// Labels replace underscores with spaces in the input name.
			WifiExtraKey key = new WifiExtraKey(src._hashCode(), src.toString().replace("_", " "));
			extraKeys.add(key);
		}
		
		// Add all inputs with the "R" prefix as extra keys
		for(InputSource.Input src : InputSource.Input.values()){
			// "R".hashCode() is 82, so the id is 82 plus the input's own code; int addition wraps
			// on overflow, so the id stays deterministic.
			WifiExtraKey key = new WifiExtraKey("R".hashCode()+src._hashCode(), "R " + src.toString().replace("_", " "));
			extraKeys.add(key);
		}
		
		// Add general OPT for menu navigation
		extraKeys.add(new WifiExtraKey(Menu.Option.OPT._hashCode(), Menu.Option.OPT.getInputStr()));
		
		// Add Zone2 features
		extraKeys.add(new WifiExtraKey(Zone.ZONE2._hashCode()+Power.State.STANDBY._hashCode(), Zone.ZONE2.name()+" POWER OFF"));
		// Zone 2 ids are the zone code plus the power state code.
		extraKeys.add(new WifiExtraKey(Zone.ZONE2._hashCode()+Power.State.ON._hashCode(), Zone.ZONE2.name()+" POWER ON"));
		// The " volume" string hashed for the id includes its leading space.
		extraKeys.add(new WifiExtraKey(Zone.ZONE2._hashCode()+" volume".hashCode(), Zone.ZONE2.name()+" VOLUME", WifiExtraKey.Type.SLIDER));
		
		// Add Tuner specific keys
		extraKeys.addAll(TunerControl.getWiFiKeys());
		
		// Add Surround specific keys
		extraKeys.addAll(Surround.getWiFiKeys());
		
		return extraKeys;
	}
	
	@Override
	public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey featExtraKey) {
		// Starts from the base class key, which must be non-null for the cases below; other
		// features come back unchanged.
		WifiExtraKey extraKey = super.getExtraKeyForFeature(featExtraKey);
		
		switch (featExtraKey){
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
			// The receiver's 0..98 scale: DenonDevice.setVolume shifts it by -80 to dB, and
			// playerChanged's +80 shift reports the state on it.
			extraKey.setMinValue(0);
			extraKey.setMaxValue(98);
			extraKey.setType(WifiExtraKey.Type.SLIDER);
			break;
		default:
			break;
		}
		
		return extraKey;
	}

	@Override
	public void sendExtraKey(WifiExtraKey key) {
		// The key is passed whole to ExtraKeyAction, which receives the id built in getExtraKeys.
		executeAction(new ExtraKeyAction(key));
	}
	
	/**
	 * Written by discoverDevices and unregisterDiscoveryListener and read into a local inside each
	 * posted runnable, so a null set in between is seen before use.
	 */
	OnWifiDiscoveryListener discoveryListener;
	
	/**
	 * Callback type accepted by registerDiscoveryListener.
	 */
	public interface DenonDiscoveryListener{
		public void onDeviceDiscovered(DenonDevice dev);
	}
	
}
