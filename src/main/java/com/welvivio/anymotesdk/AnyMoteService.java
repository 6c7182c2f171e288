package com.welvivio.anymotesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.ble.OnBleWriteListener;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.welvivio.anymotesdk.util.AnyLog;
import com.welvivio.anymotesdk.wifi.WifiClient;
import com.welvivio.anymotesdk.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Android Service that can be bound by clients of the AnyMote SDK.
 * It wraps the {@link BleManager} and {@link WifiManager} functionality
 * and routes requests to AnyMote devices over BLE or WiFi.
 */
public class AnyMoteService extends Service{
	
	/** Helpful tag for logging */
	public static final String LOG_TAG = "AnyMote Service";
	
	/**
	 * Null below API level 18 and after onDestroy, so every use below checks it first.
	 */
	private BleManager bleManager;
	private WifiManager wifiManager;
	
	/** Handler created on the service's thread when the service is created. */
	private android.os.Handler handler = null;
	
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Subscribers to certain anymote's connection changes, keyed by MAC address.
     */
    private HashMap<String, ArrayList<OnConnectionEventListener>> anymoteConnectionListeners = new HashMap<String, ArrayList<OnConnectionEventListener>>();
	
	
    /**
     * Class used for the client Binder.  
     */
    public class LocalBinder extends Binder {
    	AnyMoteService getService() {
            // Return this instance of AnyMoteService so clients can call its methods
            return AnyMoteService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		AnyLog.log(LOG_TAG, "onBind " + this.mBinder);
		return this.mBinder;
	}
	
	@Override
	public void onCreate() {
		AnyLog.log(LOG_TAG, "creating");
		super.onCreate();
		// A Handler built without a Looper binds to the thread running onCreate, so posts from
		// other threads run on that thread.
		handler = new Handler();
		//instantiate and configure BLE manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			this.bleManager = BleManager.getInstance(this);
		
		//instantiate and configure WiFi manager
		wifiManager = WifiManager.getInstance(this);
		// Receives null on devices below API level 18.
		wifiManager.setBleManager(bleManager);
	}

	
	@Override
	public void onDestroy() {
		// Only the BLE manager is released here; the WiFi manager is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			if (bleManager != null){
				bleManager.onDestroy();
				bleManager = null;
			}
		}
		super.onDestroy();
	}
	
	/**
	 * @return the handler for posting updates to this service from other threads
	 */
	public android.os.Handler getHandler() {
		return handler;
	}


	/**
	 * Both transports report to the same listener, so it can receive devices found over BLE and
	 * over WiFi.
	 */
	void startAnyMoteScan(OnScanListener deviceFoundListener) {
		AnyLog.log(LOG_TAG, "starting scan over BLE and WiFi");
		if (bleManager != null) 
			bleManager.startAnyMoteScan(deviceFoundListener);

		wifiManager.discoverNetworkWifiServers(deviceFoundListener);
	}
	
	void stopAnyMoteScan() {
		if (bleManager!=null)
			bleManager.stopDiscovery();

		wifiManager.stopDiscovery();
	}
	
	void connectAnyMote(final AnyMoteDevice device){
		AnyLog.log(LOG_TAG, "connecting to anymote device " + device.getName() + " with addr " + device.getAddress() +" / " + device.getIpAddress());
		
		// Connecting runs on its own thread so the BLE attempt and the WiFi reachability check
		// never run on the caller's thread.
		new Thread(){
			@Override
			public void run() {

				//1) Try BLE, stop here if already connected over BLE
				//2) If the device is not reachable at its known WiFi address, attempt to discover network WiFi servers and set the IP address once found
				
				// 1)
				if (bleManager!=null){
					// A true result ends the attempt and WiFi is not tried at all.
					boolean alreadyConnected = bleManager.connectAnyMote(device, null);
					
					if (alreadyConnected) {
						AnyLog.log(LOG_TAG, "already connected over BLE: " + device.getName());
						return;
					}
					// A false result still falls through to the WiFi step, so both transports may
					// be tried for the same device.
					AnyLog.log(LOG_TAG, "trying to connect over BLE: " + device.getName());
						
				}
				
				// 2)
				if (device.getIpAddress() != null &&
					device.getIpAddress().trim().length() > 0 &&
					WifiClient.getInstance(AnyMoteService.this).isAnyMoteAtIp(device.getIpAddress(), device.getAddress())){
					
					AnyLog.log(LOG_TAG, device.getName() + " connected through WiFi");
				} else {
					AnyLog.log(LOG_TAG, "searching over wifi " + device.getName());
					wifiManager.discoverNetworkWifiServers(new OnScanListener() {
						
						@Override
						public void onScanStopped() {
							
						}
						
						@Override
						public void onBleDeviceFound(AnyMoteDevice foundDevice) {
							// Devices are matched by MAC address; the found IP is copied onto the
							// device passed to connectAnyMote.
							if (device.getAddress().equals(foundDevice.getAddress())){
								device.setIpAddress(foundDevice.getIpAddress());
							
								// This call also stores an empty list for the address if none
								// existed.
								ArrayList<OnConnectionEventListener> listeners = getConnectionListeners(device.getAddress());
								
								if (listeners != null && listeners.size() > 0) {
									//notify a copy of the listeners and ignore exceptions thrown by listener implementations
									ArrayList<OnConnectionEventListener> newListeners = new ArrayList<OnConnectionEventListener>();
									// Listeners are notified from a copy, so one that adds or
									// removes listeners during onConnected does not change the
									// list being iterated.
									newListeners.addAll(listeners);
									for (OnConnectionEventListener listener : newListeners) {
										try {
											listener.onConnected();
										} catch (Exception e){
											AnyLog.logw(LOG_TAG, "connection listener failed: " + e);
										}
									}
								}
							}
						}
					});
				}
			};
		}.start();
	}
	
	void disconnectAnyMote(AnyMoteDevice device){
		if (bleManager!=null) {
			AnyLog.log(LOG_TAG, "disconnecting from anymote device " + device.getName());
			bleManager.disconnectAnyMote(device);
		}
	}
	
	/**
	 * A device counts as connected if either BLE or WiFi reports it.
	 */
	boolean isAnyMoteConnected(AnyMoteDevice anymote) {
		if (bleManager != null)
			return bleManager.isConnected(anymote) ||
					WifiClient.getInstance(this).isAnyMoteConnected(anymote);
		else 
			return WifiClient.getInstance(this).isAnyMoteConnected(anymote);
	}
	
	boolean isAnyMoteConnectedOverWifi(AnyMoteDevice anymote){
		return WifiClient.getInstance(this).isAnyMoteConnected(anymote);
	}
	
	/**
	 * Renames the device over BLE; does nothing while it is connected over WiFi.
	 */
	void rename(AnyMoteDevice anymote, String name){
		if (!WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			if (bleManager!=null)
				bleManager.rename(anymote, name);
	}
	
	/**
	 * A WiFi connection wins over BLE and yields a fixed message. With no BLE manager the result
	 * is an empty string. The same rule holds for the three getters below.
	 */
	String getFirmwareVersion(AnyMoteDevice anymote, OnValueReadListener callback){
		if (WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			return "unsupported on Wifi";
		else
			return bleManager == null ? "" : bleManager.getFirmwareVersion(anymote, callback);
	}
	
	String getHardwareVersion(AnyMoteDevice anymote, OnValueReadListener callback){
		if (WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			return "unsupported on Wifi";
		else
			return bleManager == null ? "" : bleManager.getHardwareVersion(anymote, callback);
	}
	
	String getBatteryLevel(AnyMoteDevice anymote, OnValueReadListener callback){
		if (WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			return "unsupported on Wifi";
		else
			return bleManager == null ? "" : bleManager.getBatteryLevel(anymote, callback);
	}
	
	String getDebugData(AnyMoteDevice anymote, OnValueReadListener callback){
		if (WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			return "unsupported on Wifi";
		else
			return bleManager == null ? "" : bleManager.getDebugData(anymote, callback);
	}
	
	/**
	 * Reboots the device over BLE; does nothing while it is connected over WiFi.
	 */
	void reboot(AnyMoteDevice anymote){
		if (!WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			if (bleManager!=null)
				bleManager.reboot(anymote);
	}
	
	/**
	 * Factory resets the device over BLE; does nothing while it is connected over WiFi.
	 */
	void factoryReset(AnyMoteDevice anymote){
		if (!WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			if (bleManager!=null)
				bleManager.factoryReset(anymote);
	}
	
	void sendIrPattern(AnyMoteDevice anymote, int carrierFrequency, int[] pattern, OnBleWriteListener writeListener){
		sendIrPattern(anymote, carrierFrequency, pattern, 0, writeListener);
	}
	
	void sendIrPattern(AnyMoteDevice anymote, int carrierFrequency, int[] pattern, int repeatFrom, OnBleWriteListener writeListener){
		// Clamps the carrier to 20000..60000: 10000 becomes 20000, 70000 becomes 60000, 38000 is
		// unchanged.
		if (carrierFrequency < 20000) carrierFrequency = 20000;
		if (carrierFrequency > 60000) carrierFrequency = 60000;
		// BLE is used whenever it is connected; WiFi only when BLE is missing or not connected.
		if (bleManager==null || !bleManager.isConnected(anymote)){
			if (WifiClient.getInstance(this).isAnyMoteConnected(anymote)){
				AnyLog.logw(LOG_TAG, "sending command through WiFi");
				WifiClient.getInstance(this).sendIrPattern(anymote, carrierFrequency, pattern, repeatFrom);
				// Completion is reported as soon as the WiFi call returns. On this path
				// writeListener must not be null.
				writeListener.onWriteComplete();
			} else {
				AnyLog.logw(LOG_TAG, "trying to connect through BLE and then sending the command");
				// The pattern goes to the BLE manager before the connect attempt starts. With no
				// BLE manager the pattern is not sent and writeListener is never called.
				if (bleManager != null)
					bleManager.sendIrPattern(anymote, carrierFrequency, pattern, repeatFrom, writeListener);
				connectAnyMote(anymote);
			}
		} else {
			AnyLog.logw(LOG_TAG, "sending command through BLE");
			bleManager.sendIrPattern(anymote, carrierFrequency, pattern, repeatFrom, writeListener);
		}
	}

	
	void recordIrPattern(AnyMoteDevice anymote, final OnRecordListener callback){
		if (!WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			if (bleManager!=null)
				bleManager.recordIrPattern(anymote, callback);
	}

	void cancelRecording(AnyMoteDevice anymote) {
		if (!WifiClient.getInstance(this).isAnyMoteConnected(anymote))
			if (bleManager!=null)
				bleManager.cancelRecording(anymote);
	}
	
	/**
	 * Registered with both transports so events from either reach the listener; removal below
	 * mirrors this.
	 */
	void addConnectionChangeListener(AnyMoteDevice anymote, OnConnectionEventListener listener) {
		WifiClient.getInstance(this).addConnectionChangeListener(anymote, listener);
		if (bleManager != null)
			bleManager.addConnectionChangeListener(anymote, listener);
	};
	
	void removeConnectionChangeListener(AnyMoteDevice anymote, OnConnectionEventListener listener) {
		WifiClient.getInstance(this).removeConnectionChangeListener(anymote, listener);
		if (bleManager != null)
			bleManager.removeConnectionChangeListener(anymote, listener);
	};
	
	/**
	 * Queries the device's whitelist over BLE and returns the auth ids through the listener
	 * @param anymote AnyMote device
	 * @param listener listener to get the auth ids back when they were read over BLE
	 */
	public void listAllowedIds(AnyMoteDevice anymote, final OnAuthIdListedListener listener){
		if (bleManager!=null)
			bleManager.listAllowedIds(anymote, listener);
	}
	
	/**
	 * Adds an authorization code to the device's BLE whitelist
	 * @param authId an auth id to be added
	 */
	public void addAuthId(AnyMoteDevice anymote, byte[] authId){
		if (bleManager!=null)
			bleManager.addAuthId(anymote, authId);
	}
	
	/**
	 * Removes an authorization code from the device's BLE whitelist
	 * @param authId an auth id to be removed
	 */
	public void removeAuthId(AnyMoteDevice anymote, byte[] authId){
		if (bleManager!=null)
			bleManager.removeAuthId(anymote, authId);
	}

	/**
	 * Never returns null. An unknown address gets a new empty list that is stored for later calls.
	 */
	public ArrayList<OnConnectionEventListener> getConnectionListeners(String macAddress) {
		ArrayList<OnConnectionEventListener> listenerList = anymoteConnectionListeners.get(macAddress);
		if (listenerList == null){
			listenerList = new ArrayList<OnConnectionEventListener>();
			anymoteConnectionListeners.put(macAddress, listenerList);
		}
		return listenerList;
	}

	public Set<String> getConnectedDeviceAddresses() {
		if (this.bleManager != null){
			return bleManager.getConnectedDeviceAddresses();
		} else {
			// Without a BLE manager the set is always empty; WiFi connections are not included.
			return new TreeSet<String>();
		}
	}
}
