/*
 * Bridges a UPnP control point to the generic WifiRemote contract for Yamaha devices. start()
 * takes the shared control point, replays devices it already knows, registers this object for
 * device, event, notify and search callbacks, starts it, and schedules a renew-and-search every 60
 * seconds. Root devices that reach deviceAdded are wrapped in YamahaDevice, validated, stored by
 * UDN and reported to the optional DiscoveryListener. Discovery, connection and key commands are
 * wrapped in action objects and passed to executeAction, with remoteController started lazily.
 * remoteController exists only after initialize runs (Context constructor or setCtx), so the
 * methods that use it need one of those first.
 */
package com.cydero.remot.wifi.yamaha;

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
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.wifi.yamaha.control.ConnectAction;
import com.cydero.remot.wifi.yamaha.control.DiscoverAction;
import com.cydero.remot.wifi.yamaha.control.ExtraKeyAction;
import com.cydero.remot.wifi.yamaha.control.WiFiKeyAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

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

public class YamahaWifiRemote extends WifiRemote implements NotifyListener, EventListener, DeviceChangeListener,
		SearchResponseListener {
	
	/**
	 * Holds only devices that passed validation, keyed by UDN; a repeated UDN overwrites the
	 * earlier entry, and nothing here ever removes entries, so deviceRemoved leaves them in place.
	 */
	private transient ConcurrentHashMap<String, YamahaDevice> devices = new ConcurrentHashMap<String, YamahaDevice>();
	/**
	 * Search target sent by the periodic monitor, asking every root device on the network to
	 * answer.
	 */
	public static final transient String SSDP_SEARCH_TARGET = "upnp:rootdevice";
	private transient RemoteController remoteController;
	/**
	 * Null means discovery is not started, which is exactly what isStarted reports; readers copy
	 * it into a local first because stop can clear it at any time.
	 */
	private transient volatile ControlPoint cp;
	private transient Timer upnpMonitor;
	/**
	 * Set from outside; isConnected and setVolume depend on it being non-null.
	 */
	private transient YamahaDevice currentControlledDevice;
	/**
	 * A single slot, so registering a second listener replaces the first.
	 */
	private transient DiscoveryListener discoveryListener;
	

	/**
	 * Leaves remoteController null; setCtx must be called before any method that uses the
	 * controller.
	 */
	public YamahaWifiRemote() {
		super();
	}
	
	public YamahaWifiRemote(Context ctx){
		super(ctx);
		initialize(ctx);
	}
	
	/**
	 * Re-running initialize here gives the controller a handler bound to the new context's main
	 * looper.
	 */
	@Override
	public void setCtx(Context ctx) {
		super.setCtx(ctx);
		initialize(ctx);
	}
	
	/**
	 * A running controller is kept and only has its handler swapped, so work in progress is not
	 * lost; a missing or stopped one is replaced with a fresh controller.
	 */
	private void initialize(Context ctx){
		Handler mainThreadHandler = new Handler(ctx.getMainLooper());
		if(remoteController == null || !remoteController.isRunning()){
			remoteController = new RemoteController(this,mainThreadHandler);
		}else{
			remoteController.setMainThreadHandler(mainThreadHandler);
		}
	}
	
	/**
	 * Starts the discovery process on the UPnP network
	 * if not started already
	 */
	public void start(){
		if(!isStarted()){
			UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
			cp = UpnpControlPoint.getControlPoint();
			cp.setNMPRMode(true);
            // Devices found by an earlier start on the shared control point would not be announced
            // again, so they are pushed through deviceAdded before the listeners are attached.
            if( cp.getDeviceList() != null ){
				DeviceList dl = cp.getDeviceList();
				for( int i=0; i<dl.size(); i++ ){
					Debug.d("upnp", "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
					deviceAdded( dl.getDevice(i) );
				}
            }
			cp.addDeviceChangeListener(this);
			cp.addEventListener(this);
			cp.addNotifyListener(this);
			cp.addSearchResponseListener(this);
			// If start fails, cp is cleared so start can be retried, and the monitor below is not
			// scheduled.
			try{
			if(!cp.start()){
				throw new IllegalStateException("Control point did not start");
			}
			cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
			}catch(Exception ex){
				Debug.warning(ex);
				cp = null;
				return;
			}
			// Daemon timer, so it never keeps the process alive; the first run comes 60 seconds
			// after start, then every 60 seconds.
			upnpMonitor = new Timer("UPnPMonitor", true);
			upnpMonitor.schedule(new TimerTask() {

				@Override
				public void run() {
					// Reads cp once so a stop between the null check and the calls cannot cause a
					// null dereference.
					ControlPoint point = cp;
					if(point != null){
						Debug.d("Renewing");
						point.renewSubscriberService();
						Debug.d("Searching");
						point.search(SSDP_SEARCH_TARGET);
					}
					
				}
			}, 60000, 60000);
			Debug.d("Started YamahaWifiRemote");
		}
	}
	
	/**
	 * Stops the discovery process on the UPnP network
	 * if previously started
	 */
	public void stop(){
		// The timer is cancelled only when discovery was started; a cancelled Timer cannot be
		// reused, which is why start builds a new one each time.
		if(cp != null){
			cp.stop();
			cp = null;
			if(upnpMonitor != null){
				upnpMonitor.cancel();
			}
		}
	}
	
	public void registerDiscoveryListener(DiscoveryListener listener){
		this.discoveryListener = listener;
	}
	
	public void unregisterDiscoveryListener(){
		this.discoveryListener = null;
	}
	
	/**
	 * Ending the connection also stops discovery and the controller, because disconnect tears
	 * everything down.
	 */
	@Override
	public void stopDeviceConnection() {
		disconnect();
		
	}

	/**
	 * Same full teardown as stopDeviceConnection.
	 */
	@Override
	public void stopDeviceDiscovery() {
		disconnect();
	}

	/**
	 * Returns a snapshot; later additions to the map do not appear in the array.
	 */
	public YamahaDevice[] getDevices() {
		return devices.values().toArray(new YamahaDevice[devices.size()]);
	}

	public boolean isStarted() {
		return cp != null;
	}

	@Override
	public void eventNotifyReceived(String uuid, long seq, String name,
			String value) {
		Debug.d("event notify : uuid = " + uuid + ", seq = " + seq + ", name = " + name + ", value =" + value);

	}

	/**
	 * A response for a UDN the control point already knows only refreshes its SSDP packet. An
	 * unknown one has its description XML fetched from the LOCATION URL and built into a root
	 * Device, which is passed to performAddDeviceListener so registered device change listeners,
	 * this object included, get deviceAdded.
	 */
	@Override
	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
		Debug.d("YamahaWifiRemote.deviceSearchResponseReceived(): " + ssdpPacket.toString());
		String uuid = ssdpPacket.getUSN();
		String st = ssdpPacket.getST();
		String location = ssdpPacket.getLocation();
		ssdpPacket.getLeaseTime();
		Debug.d("device search response : uuid = " + uuid + ", ST = " + st + ", location = " + location);
		
		Device dev;
		String usn = ssdpPacket.getUSN();
		// Strips the service part of the USN, so "uuid:abc::upnp:rootdevice" becomes "uuid:abc",
		// the key used for lookups.
		String udn = USN.getUDN(usn);

		// Responses can arrive after stop has cleared cp, so the shared control point is fetched
		// again without storing it in cp.
		ControlPoint point = cp;
		if( point == null ){
			point = UpnpControlPoint.getControlPoint();
		}
		
		dev = point.getDevice(udn);
		if( dev != null ){
			dev.setSSDPPacket(ssdpPacket);
		}
		else {
			String locationStr = ssdpPacket.getLocation();

			try {
				URL locationUrl = new URL(locationStr);
				Parser parser = UPnP.getXMLParser();
				Node rootNode = parser.parse(locationUrl); 
				Node devNode = rootNode.getNode(Device.ELEM_NAME);
				Device rootDev = new Device(rootNode, devNode);
				rootDev.setSSDPPacket(ssdpPacket);
				point.performAddDeviceListener(rootDev);
			}
			catch (MalformedURLException me) {
				Debug.warning(ssdpPacket.toString());
				Debug.warning(me);
			}
			catch (ParserException pe) {
				Debug.warning(ssdpPacket.toString());
				Debug.warning(pe);
			}
		}
	}

	/**
	 * Only logs SSDP discover, alive and byebye packets; device state is not changed here.
	 */
	@Override
	public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
		if (ssdpPacket.isDiscover() == true) {
			String st = ssdpPacket.getST();
			Debug.d("ssdp:discover : ST = " + st);
		} else if (ssdpPacket.isAlive() == true) {
			String uuid = ssdpPacket.getUSN();
			String nt = ssdpPacket.getNT();
			String location = ssdpPacket.getLocation();
			Debug.d("ssdp:alive : uuid = " + uuid + ", NT = " + nt + ", location = " + location);
		} else if (ssdpPacket.isByeBye() == true) {
			String uuid = ssdpPacket.getUSN();
			String nt = ssdpPacket.getNT();
			Debug.d("ssdp:byebye : uuid = " + uuid + ", NT = " + nt);
		}

	}

	/**
	 * Devices that fail validation are dropped without notice; a valid device with an already
	 * known UDN replaces the stored one and the listener is notified again.
	 */
	@Override
	public void deviceAdded(Device dev) {
		Debug.d("YamahaWifiRemote.deviceAdded(): " + dev.getDeviceType() + " -> " + dev.getSSDPPacket().toString());
		YamahaDevice device = new YamahaDevice(dev);
		device.validateDevice();
		if(device.isValid()){
			devices.put(dev.getUDN(),device);
			if(discoveryListener != null){
				discoveryListener.onDeviceDiscovered(device);
			}
			Debug.d("Added device " + dev.getLocation());
		}
	}

	/**
	 * Only logs the loss; the device stays in the map and getDevices still returns it.
	 */
	@Override
	public void deviceRemoved(Device dev) {
		YamahaDevice device = devices.get(dev.getUDN());
		if(device != null){
			Debug.d("Lost contact to " + device);
		}
	}
	
	public void setCurrentControlledDevice(YamahaDevice device){
		this.currentControlledDevice = device;
	}
	
	public YamahaDevice getCurrentControlledDevice(){
		return this.currentControlledDevice;
	}

	/**
	 * Receives each validated device as it is added, on whatever thread called deviceAdded.
	 */
	public static interface DiscoveryListener{
		void onDeviceDiscovered(YamahaDevice device);
	}

	/**
	 * Starts the controller on demand before queuing the discovery action with network information
	 * from the given context.
	 */
	@Override
	public void discoverDevices(Context ctx,
			OnWifiDiscoveryListener discoveryListener) {
		if(!remoteController.isRunning()){
			remoteController.start();
		}
		executeAction(new DiscoverAction(discoveryListener,new NetInfo(ctx)));
	}

	@Override
	public void loadImage(ImageHoldingObject imageObject,
			OnWifiImageLoadListener loadListener) {

	}

	/**
	 * Like discoverDevices, starts the controller on demand before queuing the connect action.
	 */
	@Override
	public void connect(OnWifiConnectCallback connectListener) {
		if(!remoteController.isRunning()){
			remoteController.start();
		}
		executeAction(new ConnectAction(connectListener));
	}

	/**
	 * Needs both a chosen device and a running controller; stopping the controller alone makes
	 * this false.
	 */
	@Override
	public boolean isConnected() {
		return currentControlledDevice != null && remoteController.isRunning();
	}

	/**
	 * Stops discovery first, then the controller; the timer is cancelled again here for the case
	 * where stop skipped it because discovery had not been started.
	 */
	@Override
	public void disconnect() {
		stop();
		if(remoteController.isRunning()){
			remoteController.stop();
		}
		if(upnpMonitor != null){
			upnpMonitor.cancel();
		}
		
	}

	/**
	 * Linear scan over a freshly built feature list, so each call rebuilds the list.
	 */
	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		boolean contains = false;
		
		for (WifiFeature f : getSupportedFeatures()) {
			if(f.equals(feature)){
				contains = true;
				break;
			}
			
		}
		return contains;
	}

	/**
	 * Power off and power on come first, then the keys named in the switch in the order
	 * WifiFeature declares them; every other feature falls to default and is left out.
	 */
	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
		supportedFeatures.add(WifiFeature.KEY_POWEROFF);
		supportedFeatures.add(WifiFeature.KEY_POWERON);
		for (WifiFeature feature : WifiFeature.values()) {
			switch (feature) {
			case KEY_PLAY:
			case KEY_PAUSE:
			case KEY_MUTE:
			case KEY_STOP:
			case KEY_FAST_BACKWARD:
			case KEY_FAST_FORWARD:
			case KEY_ARROW_DOWN:
			case KEY_ARROW_UP:
			case KEY_ARROW_LEFT:
			case KEY_ARROW_RIGHT:
			case KEY_SELECT:
			case KEY_INFO:
			case KEY_BACK:
			case KEY_HOME:
			case KEY_MENU:
			case KEY_VOLUME_DOWN:
			case KEY_VOLUME_UP:	
				supportedFeatures.add(feature);
				break;
			default:
				break;
			}
		}
		return supportedFeatures;
	}

	/**
	 * Precondition: a device must have been set with setCurrentControlledDevice.
	 */
	@Override
	public void setVolume(int value) {
		currentControlledDevice.setVolume(value);

	}

	@Override
	public void setUnitVolume(String unitId, int value) {

	}

	@Override
	public void setBass(int value) {

	}

	@Override
	public void setTreble(int value) {

	}

	@Override
	public void setBalance(int value) {

	}

	@Override
	public List<WifiUnit> getAvailableUnits() {
		return null;
	}

	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener listener) {

	}

	@Override
	public void browse(WifiFolder folder, OnPlaylistLoadListener listener) {

	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener listener) {

	}

	@Override
	public TrackInfo getCurrentTrack() {
		return null;
	}

	@Override
	public void sendButtonKey(WifiFeature key) {
		// Wraps the key in an action and passes it to executeAction; no check against
		// getSupportedFeatures is made here.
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
	public void seek(int seconds) {

	}

	@Override
	public void toggleCrossfade() {

	}

	@Override
	public void toggleFullscreen() {

	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

	}

	@Override
	public void unregisterTrackInfoUpdates(
			OnTrackInfoUpdateListener trackListener) {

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
	public void registerWifiStateUpdates(
			OnWifiRemoteStateChangeListener stateListener) {

	}

	@Override
	public void unregisterWifiStateUpdates(
			OnWifiRemoteStateChangeListener stateListener) {

	}

	/**
	 * Builds one key per value of four YamahaDevice enums, in a fixed order: input sources,
	 * surround types, menu controls, then extra commands. Each id comes from the value's _hashCode
	 * and each label from its string accessor, or toString for extra commands.
	 */
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		List<WifiExtraKey> extraKeys = new ArrayList<WifiExtraKey>();
		for (YamahaDevice.InputSource src : YamahaDevice.InputSource.values()) {
			WifiExtraKey key = new WifiExtraKey(src._hashCode(), src.getInputStr());
			extraKeys.add(key);
		}
		for (YamahaDevice.SurroundType srnd : YamahaDevice.SurroundType.values()) {
			WifiExtraKey key = new WifiExtraKey(srnd._hashCode(), srnd.getTypeStr());
			extraKeys.add(key);
		}
		for (YamahaDevice.MenuControl mnu : YamahaDevice.MenuControl.values()) {
			WifiExtraKey key = new WifiExtraKey(mnu._hashCode(), mnu.getMenuStr());
			extraKeys.add(key);
		}
		for (YamahaDevice.ExtraCmds extraCmd : YamahaDevice.ExtraCmds.values()) {
			WifiExtraKey key = new WifiExtraKey(extraCmd._hashCode(), extraCmd.toString());
			extraKeys.add(key);
		}
		return extraKeys;
	}

	@Override
	public void sendExtraKey(WifiExtraKey key) {
		// Passes the key, unchanged, inside an action to executeAction.
		executeAction(new ExtraKeyAction(key));
		
	}
	
}
