/*
 * Coordinates Bluetooth LE for the service: it scans for AnyMote devices, opens GATT connections
 * and forwards commands to each device's AnyMoteConnection. Open connections live in
 * connectedDevices, keyed by upper-cased address. connectingDevices holds addresses with a connect
 * attempt in flight, so a repeat call queues a listener instead of connecting twice. Command
 * methods such as sendIrPattern, rename and the auth-id calls run at once when connected;
 * otherwise they hand their work to connectAnyMote as the runnable to run on connect. Scans and
 * connect attempts end through 60-second stoppers on a shared scheduled pool, and a broadcast
 * receiver drops all connections when Bluetooth turns off.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnAuthIdListedListener;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.OnRecordListener;
import com.welvivio.anymotesdk.OnScanListener;
import com.welvivio.anymotesdk.util.AnyLog;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BleManager {

	/**
	 * Passed as the autoConnect flag of connectGatt in both connect paths; false asks Android for
	 * a direct connection attempt instead of waiting for the device to appear.
	 */
	public static boolean AUTO_RECONNECT = false;

	private static BleManager instance;
	private BluetoothManager bleManager;
	/**
	 * Reassigned by the receiver on STATE_ON, so readers get the adapter fetched after Bluetooth
	 * last came on.
	 */
	public BluetoothAdapter bleAdapter;

	/**
	 * The service's handler; disconnects, scan stops and the delayed pre-connect connect are
	 * posted here instead of running on the caller's thread.
	 */
	private Handler mHandler;
	
	/**
	 * Set when the instance is created; after onDestroy the next getInstance creates a new one.
	 */
	private AnyMoteService mContext;
	/**
	 * Registers mReceiver at once, so onDestroy has to run to unregister it before the service
	 * goes away.
	 */
	private BleManager(AnyMoteService ctx) {
		mContext = ctx;
		bleManager = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		bleAdapter = bleManager.getAdapter();
		mHandler = ctx.getHandler();
		
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
	}

	/**
	 * Not synchronized; ctx is used only when the first manager is built, and later calls return
	 * the existing manager whatever service they pass.
	 */
	public static BleManager getInstance(AnyMoteService ctx) {
		if (instance == null) {
			instance = new BleManager(ctx);
		}
		return instance;
	}

	/**
	 * Unregisters the receiver and drops the instance, so the next service's getInstance creates
	 * a new manager.
	 */
	public void onDestroy() {
		mContext.unregisterReceiver(mReceiver);
		// Clears the static reference only if it still points here, so an old manager's onDestroy
		// cannot drop a newer one.
		if (instance == this) instance = null;
	}
	
	private BluetoothAdapter getBleAdapter() {
		return bleAdapter;
	}

	public AnyMoteService getContext() {
		return mContext;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Open connections keyed by upper-cased address; every lookup helper upper-cases its argument,
	 * so aa:bb:cc:dd:ee:ff is stored and found as AA:BB:CC:DD:EE:FF.
	 */
	private HashMap<String, AnyMoteConnection> connectedDevices = new HashMap<String, AnyMoteConnection>();

	/**
	 * Current discovery callback; startAnyMoteScan stops the previous one before replacing it, and
	 * stopDiscovery stops it.
	 */
	AnyMoteLeScanCallback callback;
	/**
	 * Addresses with a connect attempt pending, stored as given without upper-casing; guarded by
	 * synchronizing on the list itself.
	 */
	ArrayList<String> connectingDevices = new ArrayList<String>();
	
	/**
	 * Static pool shared by every manager; each scan or connect attempt shuts it down and builds a
	 * new one. Under the standard ScheduledThreadPoolExecutor policy, shutdown still lets tasks
	 * already scheduled on the old pool run, while the shutdownNow in stopDiscovery drops them.
	 */
	private static ScheduledExecutorService scheduleWorker = Executors.newScheduledThreadPool(20);

	/**
	 * Pending 60-second stopper from startAnyMoteScan, kept so the next scan can cancel it.
	 */
	private ScheduledFuture<?> scanStopperTask;

	private boolean isConnecting(String address) {
		synchronized (connectingDevices) {
			return connectingDevices.contains(address);
		}
	}


	/**
	 * Returns the map's live key view, so it follows later connects and disconnects, and removing
	 * a key from it removes that connection entry.
	 */
	public Set<String> getConnectedDeviceAddresses() {
		return connectedDevices.keySet();
	}


	/**
	 * Requests enabling when the adapter is off but returns true as soon as an adapter exists,
	 * without waiting for it to come on; returns false below API 18 or when there is no adapter.
	 */
	public static final boolean isBleEnabled(Context ctx) {
		boolean enabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager bleManager = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bleManager.getAdapter();
			if(mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
				enabled = true;
			}
		}
		return enabled;
	}


	public void startAnyMoteScan(final OnScanListener bleDeviceFoundListener) {
		
		// Logs devices currently connected over GATT; used only for diagnostics.
		List<BluetoothDevice> dList = bleManager.getConnectedDevices(BluetoothGatt.GATT);
		for (BluetoothDevice dev : dList) {
			AnyLog.log("list conn GATT", " " + dev.getName());
		}
		dList = bleManager.getConnectedDevices(BluetoothGatt.GATT_SERVER);
		for (BluetoothDevice dev : dList) {
			AnyLog.log("list conn GATT_S", " " + dev.getName());
		}
		
		// Stops the previous scan so only one discovery callback stays registered; a failure here
		// is ignored.
		if (callback != null) {
			try {
				getBleAdapter().stopLeScan(callback);
			} catch (Exception e) {
				
			}
		}
		callback = new AnyMoteLeScanCallback(mContext, getBleAdapter(), mHandler, bleDeviceFoundListener);


		// Already connected devices are reported to the listener first, before the new scan
		// starts.
		Collection<AnyMoteConnection> connections = connectedDevices.values();
		AnyLog.log("BLE Manager", "starting scan with " + connectedDevices.size() + " already connected devices");
		for (final AnyMoteConnection con : connections) {
			AnyLog.log("BLE Manager", con.getName() + " was already connected, delivering as scan result");
			bleDeviceFoundListener.onBleDeviceFound(con.getAnyMoteDevice());
		}
		getBleAdapter().startLeScan(callback);

		Runnable scheduledScanStopper = new Runnable() {
			@Override
			public void run() {
				bleDeviceFoundListener.onScanStopped();
				stopDiscovery();
			}
		};

		// Cancels the previous stopper without interrupting it, then schedules a new one on a
		// fresh pool, so onScanStopped fires 60 seconds after the latest call.
		if (scanStopperTask != null) {
			scanStopperTask.cancel(false);
		}
		scheduleWorker.shutdown();
		scheduleWorker = Executors.newScheduledThreadPool(20);
		scanStopperTask = scheduleWorker.schedule(scheduledScanStopper, 60, TimeUnit.SECONDS);
	}

	public void stopDiscovery() {
		AnyLog.log("AnyMote Ble Manager", "stopping discovery");
		// Drops the current pool's pending tasks, which can include a connect attempt's timeout
		// stopper; the next scan or connect builds a new pool.
		scheduleWorker.shutdownNow();
		if (callback != null) {
			// stop runs at once, while the adapter calls are posted to the handler thread.
			callback.stop();				

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						getBleAdapter().stopLeScan(callback);
					} catch (Exception e) {

					}
				}
			});
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getBleAdapter().cancelDiscovery();
			}
		});
	}


	/**
	 * Returns true only when the device was already connected, after running runOnConnect on the
	 * caller's thread. Every other path returns false and hands runOnConnect to a new
	 * AnyMoteConnection or to a queued listener.
	 */
	public boolean connectAnyMote(final AnyMoteDevice anymote, final Runnable runOnConnect) {
		boolean result = false;
		if (isConnected(anymote)) {
			AnyLog.log("AnyMote Ble Manager", anymote.getName() + " already connected");
			if (runOnConnect != null) runOnConnect.run();
			result = true;
		} else {
			// Builds a list of pending addresses; it feeds only the two log calls below.
			String connecting = "";
			synchronized (connectingDevices) {
				for (String pending : connectingDevices) {
					connecting += pending + " / ";
				}
			}
			if (isConnecting(anymote.getAddress())) {
				AnyLog.logw("already connecting", anymote.getAddress() + " in list " + connecting);
			} else {
				AnyLog.logw("NOT already connecting", anymote.getAddress() + " in list " + connecting);
			}
			// A repeat call during an attempt adds a one-shot listener to the service's list for
			// this address; it removes itself on any event and runs runOnConnect only on
			// onConnected.
			if (isConnecting(anymote.getAddress())) { 
				synchronized (mContext.getConnectionListeners(anymote.getAddress())) {
					mContext.getConnectionListeners(anymote.getAddress()).add(new OnConnectionEventListener() {
						@Override
						public void onConnected() {
							mContext.getConnectionListeners(anymote.getAddress()).remove(this);
							if (runOnConnect != null) runOnConnect.run();
						}

						@Override
						public void onConnectionFailed(Reason reason) {
							mContext.getConnectionListeners(anymote.getAddress()).remove(this);
						}

						@Override
						public void onDisconnected() {
							mContext.getConnectionListeners(anymote.getAddress()).remove(this);
						}
					});
				}
			} else {

				// Marks the attempt as pending and posts its removal after 30 seconds, so a later
				// call can start a fresh attempt even if this one never reports back.
				synchronized (connectingDevices) {
					connectingDevices.add(anymote.getAddress());
				}
				BluetoothAdapter.LeScanCallback preConnectScanCallback;
				
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (connectingDevices) {
							connectingDevices.remove(anymote.getAddress());
						}
					}
				}, 30000L); // remove after 30 seconds
				
				try {

					// Connects directly by address, without scanning first.
					BluetoothDevice dev = bleAdapter.getRemoteDevice(anymote.getAddress());

					AnyMoteConnection callbackAnyMote = new AnyMoteConnection(this, dev);
					callbackAnyMote.runOnConnect(runOnConnect);
					BluetoothGatt tGatt = dev.connectGatt(mContext, AUTO_RECONNECT, callbackAnyMote);
					AnyLog.log("AnyMote", "new connect: " + tGatt);
					
					// callbackAnyMote is never null here, so the method returns false whenever
					// connectGatt returns without throwing; the scan fallback below runs only when
					// getRemoteDevice or connectGatt throws.
					if (callbackAnyMote != null) { return result; }
				} catch (Exception e) {
					if (Debug.isOn()) {
						e.printStackTrace();
					}
					
				}

				// Fallback path: scans until the wanted address shows up, then stops the scan and
				// connects to the device that was found.
				preConnectScanCallback = new BluetoothAdapter.LeScanCallback() {
					// Keeps repeated onLeScan callbacks for the same device from starting more
					// than one connect.
					boolean foundAndConnecting = false;

					@Override
					public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
						if ((!foundAndConnecting) && (device.getAddress().equalsIgnoreCase(anymote.getAddress()))) {
							getBleAdapter().stopLeScan(this);
							foundAndConnecting = true;
							try {
								final AnyMoteConnection callback = new AnyMoteConnection(BleManager.this, device);
								callback.runOnConnect(runOnConnect);
								AnyLog.log("AnyMote Ble Manager", "preparing to connect to " + anymote.getName() + ", with runner on connect: " + (runOnConnect == null ? false : true));
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// stopDiscovery shuts down the current pool, which
										// normally also cancels the 60-second stopper scheduled
										// below for this attempt.
										stopDiscovery();

										if (device.getAddress().equalsIgnoreCase(anymote.getAddress())) {

											// connect on the handler after a short delay
											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													device.connectGatt(mContext, AUTO_RECONNECT, callback);
													AnyLog.log("AnyMote Ble Manager", anymote.getName().trim() + " connect gatt");
												}
											}, 200L);

										}
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};

				boolean scanStartResult = getBleAdapter().startLeScan(preConnectScanCallback);
				AnyLog.log("AnyMote Ble Manager", "pre-connect scan start result: " + scanStartResult);
				final BluetoothAdapter.LeScanCallback callback = preConnectScanCallback;

				// After 60 seconds this clears the pending mark and stops the fallback scan. If
				// the device is still not connected, it reports onConnectionFailed with
				// UNREACHABLE to each listener for the address.
				Runnable scheduledScanStopper = new Runnable() {
					@Override
					public void run() {
						synchronized (connectingDevices) {
							connectingDevices.remove(anymote.getAddress());
						}
						try {

							getBleAdapter().stopLeScan(callback);
							if (!AnyMoteManager.getInstance(getContext()).isAnyMoteConnected(anymote)) {
								ArrayList<OnConnectionEventListener> listeners = mContext.getConnectionListeners(anymote.getAddress());
								// Iterates a copy because listeners, such as the one-shot listener
								// above, remove themselves from the service's list inside
								// onConnectionFailed.
								ArrayList<OnConnectionEventListener> listenersNew = new ArrayList<OnConnectionEventListener>();
								listenersNew.addAll(listeners);
								for (OnConnectionEventListener listener : listenersNew) {
									try {
										listener.onConnectionFailed(OnConnectionEventListener.Reason.UNREACHABLE);	// send UNREACHABLE reason
									} catch (Exception e) {
										AnyLog.logw("AnyMote Ble Manager", "connection listener failed: " + e);
									}
								}
							}
						} catch (Exception e) {

						}
					}
				};

				// Replaces the shared pool, so this stopper runs on the new pool while shut-down
				// pools still finish their own scheduled tasks.
				scheduleWorker.shutdown();
				scheduleWorker = Executors.newScheduledThreadPool(20);
				scheduleWorker.schedule(scheduledScanStopper, 60, TimeUnit.SECONDS);
			}
		}
		return result;
	}


	/**
	 * Removes the map entry at once, while the GATT disconnect itself runs later on the handler;
	 * does nothing when not connected and prints any failure instead of throwing.
	 */
	public void disconnectAnyMote(AnyMoteDevice anymote) {
		try {
			if (isConnected(anymote)) {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						con.disconnect();
					}
				});
				markDeviceDisconnected(anymote.getAddress());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends with a repeat count of 0.
	 */
	public boolean sendIrPattern(final AnyMoteDevice anymote, final int frequency, final int[] pattern, final OnBleWriteListener listener) {
		return sendIrPattern(anymote, frequency, pattern, 0, listener);
	}

	/**
	 * Returns true only if the pattern went to an open connection now; otherwise it connects with
	 * the send as the on-connect runnable and returns false.
	 */
	public boolean sendIrPattern(final AnyMoteDevice anymote, final int frequency, final int[] pattern, final int repeat, final OnBleWriteListener listener) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				// If the connection is still missing when the runner runs, it starts another
				// connect with an empty runnable, so this pattern is not sent on that path.
				if (con == null) {
					connectAnyMote(anymote, new Runnable() {
						@Override
						public void run() {

						}

					});
				} else {
					con.sendIrPattern(frequency, pattern, repeat, listener);
				}
			}
		};
		
		boolean result = false;
				
		if (!isConnected(anymote)) {
			AnyLog.log("AnyMote Ble Manager", "trying to send IR pattern, but not connected. Connecting...");
			connectAnyMote(anymote, runner);
		} else {
			runner.run();
			result = true;
		}
		
		return result;
	}

	/**
	 * Adds to the service's per-address list, the same list that connectAnyMote's queued listeners
	 * and timeout use.
	 */
	public void addConnectionChangeListener(AnyMoteDevice anymote, OnConnectionEventListener listener) {
		mContext.getConnectionListeners(anymote.getAddress()).add(listener);
	}

	/**
	 * Acts only while connected and hands the removal to the connection.
	 */
	public void removeConnectionChangeListener(AnyMoteDevice anymote, OnConnectionEventListener toRemove) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			con.removeConnectionChangeListener(toRemove);
		}
	}

	/**
	 * Same connect-or-run pattern as sendIrPattern; the runner expects the connection to be in
	 * connectedDevices by the time it runs.
	 */
	public boolean rename(final AnyMoteDevice anymote, final String newName) {

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				con.rename(newName);
			}
		};
		
		boolean result = false;

		if (!isConnected(anymote)) {
			connectAnyMote(anymote, runner);
		} else {
			runner.run();
			result = true;
		}
		
		return result;
	}

	/**
	 * Same pattern as rename, passing the id bytes to addAuthUdid.
	 */
	public boolean addAuthId(final AnyMoteDevice anymote, final byte[] authId) {

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				con.addAuthUdid(authId);
			}
		};
		
		boolean result = false;
		
		if (!isConnected(anymote)) {
			connectAnyMote(anymote, runner);
		} else {
			runner.run();
			result = true;
		}
		
		return result;
	}

	/**
	 * Same pattern as rename, passing the id bytes to removeAuthUdid.
	 */
	public boolean removeAuthId(final AnyMoteDevice anymote, final byte[] authId) {

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				con.removeAuthUdid(authId);
			}
		};
		
		boolean result = false;
		
		if (!isConnected(anymote)) {
			connectAnyMote(anymote, runner);
		} else {
			runner.run();
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns null when not connected; otherwise returns whatever the connection returns and
	 * passes the listener on.
	 */
	public String getFirmwareVersion(final AnyMoteDevice anymote, OnValueReadListener listener) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			return con.getFirmwareVersion(listener);
		} else {
			return null;
		}
	}

	/**
	 * Same as getFirmwareVersion, for the hardware version.
	 */
	public String getHardwareVersion(final AnyMoteDevice anymote, OnValueReadListener listener) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			return con.getHardwareVersion(listener);
		} else {
			return null;
		}
	}

	/**
	 * Same as getFirmwareVersion, for the battery level.
	 */
	public String getBatteryLevel(final AnyMoteDevice anymote, OnValueReadListener listener) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			return con.getBatteryLevel(listener);
		} else {
			return null;
		}
	}

	public String getDebugData(final AnyMoteDevice anymote, OnValueReadListener listener) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			return con.getDebugData(listener);
		} else {
			return null;
		}
	}

	/**
	 * Does nothing when not connected; factoryReset below behaves the same way.
	 */
	public void reboot(final AnyMoteDevice anymote) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			con.reboot();
		}
	}

	public void factoryReset(final AnyMoteDevice anymote) {
		if (isConnected(anymote)) {
			AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			con.factoryReset();
		}
	}
	
	/**
	 * Same connect-or-run pattern, with no result flag.
	 */
	public void recordIrPattern(final AnyMoteDevice anymote, final OnRecordListener listener) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
				con.recordIrPattern(listener);
			}
		};
		
		if (!isConnected(anymote)) {
			connectAnyMote(anymote, runner);
		} else {
			runner.run();
		}
	}
	
	/**
	 * When not connected the lookup returns null, and the resulting NullPointerException is caught
	 * and printed.
	 */
	public void cancelRecording(final AnyMoteDevice anymote) {
		try {
			final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			con.cancelRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same failure handling as cancelRecording.
	 */
	public void listAllowedIds(final AnyMoteDevice anymote, final OnAuthIdListedListener listener) {
		try {
			final AnyMoteConnection con = getConnectedAnyMote(anymote.getAddress());
			con.listAllowedIds(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public AnyMoteConnection getConnectedAnyMote(String address) {
		return connectedDevices.get(address.toUpperCase());
	}

	public boolean isConnected(AnyMoteDevice anymote) {
		return connectedDevices.containsKey(anymote.getAddress().toUpperCase());
	}

	/**
	 * Upper-cases the key as every lookup does, so case differences never split one device into
	 * two entries.
	 */
	public void markDeviceConnected(String macAddress, AnyMoteConnection con) {
		connectedDevices.put(macAddress.toUpperCase(), con);
	}

	public void markDeviceDisconnected(String macAddress) {
		connectedDevices.remove(macAddress.toUpperCase());
	}

	/**
	 * Returns a copy, unlike the live view from getConnectedDeviceAddresses.
	 */
	public ArrayList<AnyMoteConnection> getConnectedDevices() {
		return new ArrayList<AnyMoteConnection>(connectedDevices.values());
	}

	
	/**
	 * On STATE_OFF disconnects every open connection; on STATE_ON fetches the manager and adapter
	 * again so later calls use the current adapter.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            // A missing extra gives ERROR, which matches neither case and is ignored.
	            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	            switch (state) {
		            case BluetoothAdapter.STATE_OFF:
		            	// copy, since disconnecting removes entries from the map
		            	Collection<AnyMoteConnection> values = new ArrayList<AnyMoteConnection>(connectedDevices.values());
		            	try {
		            	for (AnyMoteConnection con : values) {
		            		disconnectAnyMote(con.getAnyMoteDevice());
		            	}
		            	} catch (Exception e) {
		            		
		            	}
		            	break;
		            case BluetoothAdapter.STATE_ON:
		            	bleManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		        		bleAdapter = bleManager.getAdapter();
		        		break;
	            }
	        }
	    }
	};
	
	
}
