/*
 * Manages one BLE link to a remote IR device: it connects, finds the GATT services, authenticates,
 * sends IR patterns, records them and reads device info. Each GATT request goes through a
 * single-thread executor as a BleCommand. A one-permit semaphore is released in the GATT
 * callbacks, so only one request is in flight at a time. Connection state flows from
 * onConnectionStateChange to onServicesDiscovered, then through an auth write and read, to
 * publishConnectedEvent. That last step registers the link with BleManager and WifiManager and
 * notifies the per-address listeners on the manager's Handler. IR patterns are encoded into
 * packets of at most 20 bytes, queued, and sent one per write completion.
 */
package com.welvivio.anymotesdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.OnAuthIdListedListener;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.OnRecordListener;
import com.welvivio.anymotesdk.ble.model.BlePacket;
import com.welvivio.anymotesdk.util.AnyLog;
import com.welvivio.anymotesdk.util.Util;
import com.welvivio.anymotesdk.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * GATT callback for a single BluetoothDevice. Most callbacks and public operations are
 * synchronized on this object, so the listener fields, the packet queue and the characteristic
 * references are read and written under that lock.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AnyMoteConnection extends BluetoothGattCallback {

	private OnValueReadListener batteryListener;
	private OnRecordListener recordListener;
	private OnValueReadListener authListListener;

	private OnBleWriteListener writeListener;
	private OnValueReadListener debugDataListener;
	private OnValueReadListener hwVerListener;
	private OnValueReadListener fwVerListener;

	/**
	 * Time of the last notification on the IR characteristic. A gap of more than
	 * MAX_RECORD_PACKET_INTERVAL since then discards the partly recorded bytes.
	 */
	private long lastReadTimestamp = 0;

	private String fwVerValue = null;
	private String hwVerValue = null;
	/**
	 * Packets still waiting to go out for the current IR pattern. The head is removed and sent
	 * each time a write completes in onCharacteristicWrite.
	 */
	public ArrayList<BlePacket> queue = new ArrayList<BlePacket>();

	/**
	 * Built with one core thread, one maximum thread and a PriorityBlockingQueue. Commands
	 * therefore run one at a time, in the natural ordering of BleCommand rather than strictly in
	 * submission order.
	 */
	private ThreadPoolExecutor mCommandQueue;

	Handler handler;
	BluetoothGatt mGatt;
	private BleManager mManager;
	private BluetoothDevice mDevice;
	private String name;
	/**
	 * Tasks that run once, in insertion order, on the thread that calls publishConnectedEvent. The
	 * list is emptied as they run.
	 */
	private ArrayList<Runnable> runOnConnect = new ArrayList<Runnable>();

	/**
	 * Pending RECORD_TIMEOUT task. It is removed when a pattern completes or recording is
	 * cancelled.
	 */
	private Runnable recordCancelRunner;
	/**
	 * Accumulates notification bytes until the second-to-last byte is 0, the same end marker that
	 * addIrCodeToQueue writes before the repeat count.
	 */
	private ArrayList<Byte> recordedBytes = new ArrayList<Byte>();
	private BluetoothGattCharacteristic bleAuthChar;
	private BluetoothGattCharacteristic bleAuthListChar;
	private BluetoothGattCharacteristic bleAuthDeleteChar;
	private BluetoothGattCharacteristic irRemoteChar;
	private BluetoothGattCharacteristic bleNameChar;
	private BluetoothGattCharacteristic batteryChar;
	private BluetoothGattCharacteristic fwVerChar;
	private BluetoothGattCharacteristic hwVerChar;
	private boolean isRecording = false;
	/**
	 * Guards publishConnectedEvent, so connect listeners and runners fire once per connection. It
	 * is reset by the disconnect paths.
	 */
	private boolean publishedConnected = false;
	/**
	 * Separates a first attempt that failed, which is retried quietly, from the loss of an
	 * established link, which notifies listeners.
	 */
	private boolean wasConnectedAtLeastOnce = false;
	private boolean isAuthenticated = false;
	private List<BluetoothGattService> mServices = null;
	private static final long MAX_RECORD_PACKET_INTERVAL = 5000;
	private static final long RECORD_TIMEOUT = 60000;
	/**
	 * A single permit, so at most one GATT operation is outstanding. It is released by the
	 * completion callbacks and, when held, by the disconnect paths so that a lost link cannot
	 * leave it taken.
	 */
	private final Semaphore mSemaphore = new Semaphore(1);
	static String LOG_TAG = "AnyMote Connection";
	/**
	 * Starts at MAX_VALUE, which matches no BluetoothProfile state. A DISCONNECTED callback that
	 * arrives before any CONNECTING or CONNECTED one is therefore ignored.
	 */
	private int currentState = Integer.MAX_VALUE;
	/**
	 * Counts the delayed reconnects after status 133. On the tenth, the bluetooth error event is
	 * published instead of another connectGatt.
	 */
	private int connectionRetries = 0;
	/**
	 * Set when onServicesDiscovered runs. The manufacturer-specific polling thread stops waiting
	 * once it becomes true.
	 */
	boolean servicesDiscoveredCalled = false;
	/**
	 * Cleared on each STATE_CONNECTED. Once characteristics have been mapped, later
	 * onServicesDiscovered calls for the same connection do nothing.
	 */
	private boolean servicesHandled = false;

	/**
	 * Takes its Handler from the manager, so listener callbacks and timeouts run on whatever
	 * Looper that Handler belongs to.
	 */
	public AnyMoteConnection(BleManager mManager, BluetoothDevice mDevice) {
		this.mManager = mManager;
		this.mDevice = mDevice;
		this.handler = mManager.getHandler();
		this.mCommandQueue = new ThreadPoolExecutor(1, 1, 0,TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * Runners added after the connection has already been published stay in the list until the
	 * next publishConnectedEvent on a new connection.
	 */
	public void runOnConnect(Runnable runner) {
		if (runOnConnect == null) {
			runOnConnect = new ArrayList<Runnable>();
		}
		runOnConnect.add(runner);
	}

	/**
	 * Listeners live in the context's per-address list, not in this object, so they survive a new
	 * AnyMoteConnection for the same address.
	 */
	public void addConnectionChangeListener(OnConnectionEventListener list) {
		mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).add(list);
	}

	public void removeConnectionChangeListener(OnConnectionEventListener list) {
		if (mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).contains(list)) {
			mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).remove(list);
		}
	}

	public BluetoothGatt getGatt() {
		return mGatt;
	}

	/**
	 * Caches the device name on first call. rename overwrites the cache, so later calls return the
	 * new name even before the device reports it.
	 */
	public String getName() {
		if (name == null) {
			name = mDevice.getName();
		}
		return name;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/**
	 * The command is passed only for the log line. This call blocks until the previous GATT
	 * operation's callback has released the permit.
	 */
	public void acquireSemaphore(BleCommand cmd) throws InterruptedException {
		mSemaphore.acquire();
		AnyLog.log("#semaphore", "acquired " + cmd);
	}

	public void releaseSemaphore(String afterOperation) {
		mSemaphore.release();
		AnyLog.log("#semaphore", "released " + afterOperation);
	}

	/**
	 * The read request holds the permit until this callback, so it must release it or every later
	 * command would block.
	 */
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
		releaseSemaphore("read rssi");
	}

	/**
	 * Handles three cases. Status 133 on disconnect triggers a delayed retry, up to ten times. A
	 * first connection that fails is retried through the transport-aware connectGatt. Losing an
	 * established link closes the gatt, unregisters the device and tells listeners.
	 */
	@Override
	synchronized public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);

		String stateString = "unknown";
		switch (newState) {
		case BluetoothProfile.STATE_CONNECTED:
			stateString = "state connected";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			stateString = "state connecting";
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			stateString = "state disconnected";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			stateString = "state disconnecting";
			break;
		}

		AnyLog.log("ConnState", "" + stateString);

		
		// Status 133 is checked before the newState branches. When a gatt is present this path
		// returns early, so currentState is not updated and the DISCONNECTED handling below is
		// skipped.
		if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
			// try again
			
			mManager.connectingDevices.remove(mDevice.getAddress());
			
			AnyLog.logw("connection err state change", mDevice.getName() + "=> status: " + status + ", newState: " + newState);
			

			if (gatt != null) {
				
				
				// Closes the old gatt before reconnecting, so each retry starts from a fresh
				// BluetoothGatt created by connectGatt with this object as callback.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gatt.close();
						connectionRetries++;
						// The counter is reset only on STATE_CONNECTED. Ten 133 failures in a row,
						// each one second apart, therefore end the retries with a BLUETOOTH_ERROR
						// event.
						if (connectionRetries == 10) {
							publishConnectionBluetoothErrorEvenet();
						} else {
							mDevice.connectGatt(mManager.getContext(), BleManager.AUTO_RECONNECT, AnyMoteConnection.this);
							AnyLog.logw("retrying connect", mDevice.getName() + " ");
							
						}

					}
				}, 1000);
				return;
			}

		}

		if (newState == BluetoothProfile.STATE_CONNECTING) {
			AnyLog.log(LOG_TAG, "connecting to anymote " + mDevice.getName());
			currentState = newState;
			return;
		} else if (newState == BluetoothProfile.STATE_CONNECTED) {

			// A new connection starts with service mapping enabled again, so onServicesDiscovered
			// re-resolves characteristics for this gatt.
			connectionRetries = 0;
			servicesHandled = false;
			wasConnectedAtLeastOnce = true;
			mDevice = gatt.getDevice();
			mGatt = gatt;

			// Counts services already cached on the gatt, for the log only. Discovery is still
			// requested below.
			int cachedServices = 0;
			if (mGatt.getServices() != null) {
				cachedServices = mGatt.getServices().size();
			}
			AnyLog.log(LOG_TAG, "connected to anymote " + mDevice.getName() + " / " + mDevice.getAddress() + ", discovering services(" + cachedServices + ") / main looper: " + (Looper.myLooper() == Looper.getMainLooper()));



			// run them in the background (service discovery)
			mCommandQueue.execute(new BleCommand(this, BleCommand.DISCOVER_SERVICES, null));

			// For one manufacturer string, a background thread polls every second, for up to 30
			// seconds, and calls onServicesDiscovered itself once the gatt lists any services. The
			// servicesHandled guard makes a later real callback a no-op.
			if (Build.MANUFACTURER != null) {
				if (Build.MANUFACTURER.toUpperCase().trim().equals("LGE")) {
					new Thread() {

						@Override
						public void run() {
							int wait = 30;
							while (wait > 0 && !servicesDiscoveredCalled) {
								wait--;

								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}

								try {
									AnyLog.logw(LOG_TAG,
											"LGE waiting for services, current size: "
													+ (mGatt.getServices() != null ? mGatt.getServices().size() : 0));

									if (mGatt.getServices() != null && mGatt.getServices().size() > 0) {
										onServicesDiscovered(mGatt, 0);
									}
								} catch (Exception e) {
								}

							}

						}

					}.start();

				}

			}

		} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
			
			AnyLog.log(LOG_TAG, "disconnecting from anymote " + mDevice.getName() + "...");
			isAuthenticated = false;
			try {
				// Frees the permit if a GATT operation was pending when the link went down.
				// Otherwise its callback would never arrive and the next command would block
				// forever.
				if (mSemaphore.availablePermits() == 0) {
					mSemaphore.release();
				}
			} catch (Exception exc) {
			}

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

			try {
				if (mSemaphore.availablePermits() == 0) {
					mSemaphore.release();
				}
			} catch (Exception exc) {
			}
			
			// Only a transition from CONNECTED or CONNECTING is treated as a real disconnect.
			// Repeated DISCONNECTED callbacks fall through here without notifying anyone.
			if (currentState != BluetoothProfile.STATE_CONNECTED && currentState != BluetoothProfile.STATE_CONNECTING) {
				return;
			}
			
			AnyLog.log(LOG_TAG, "disconnected from anymote " + mDevice.getName());
			isAuthenticated = false;

			// A link that never reached STATE_CONNECTED is retried after 1000 ms, with autoConnect
			// false and transport 2. Listeners are not notified; the failed gatt is closed first.
			if (!wasConnectedAtLeastOnce) {
				// try again
				AnyLog.logw(LOG_TAG, "connection attempt failed, retrying " + mDevice.getName());
				// Runs 1000 ms later on the handler. currentState is set to DISCONNECTED right
				// away, so a duplicate callback meanwhile returns early.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gatt.close();

						// connectGatt with a transport argument is looked up by reflection
						try {
							Method connectGatt = null;
							try {
								// If the lookup fails, connectGatt stays null and the invoke below
								// throws. That exception is caught by the inner catch, so the
								// outer fallback to the three-argument connectGatt runs only for
								// exceptions outside those two blocks.
								connectGatt = gatt.getDevice().getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
							try {
								connectGatt.invoke(gatt.getDevice(), mManager.getContext(), false, AnyMoteConnection.this, 2);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} catch (Exception e) {
							gatt.getDevice().connectGatt(mManager.getContext(), BleManager.AUTO_RECONNECT, AnyMoteConnection.this);
						}
					}
				}, 1000);
				currentState = newState;
				return;
			}

			try {

				// The permit was already released above if it was held. This second check matters
				// only if a command took the permit in between.
				if (mSemaphore != null && mSemaphore.availablePermits() == 0) {
					releaseSemaphore("connection state changed");
				}
				mManager.markDeviceDisconnected(mDevice.getAddress());
				
				// Setting mGatt to null also turns the delayed close in disconnect() into a no-op
				// if both paths run.
				if (mGatt != null) {
					mGatt.close();
					mGatt = null;
				}
				
			} catch (Exception exc) {
				exc.printStackTrace();
			}
				
			AnyLog.log(LOG_TAG, "closed connection to anymote " + mDevice.getName());

			// Unregisters from WifiManager using a fresh AnyMoteDevice built from the current
			// address.
			WifiManager.getInstance(mManager.getContext()).removeConnectedAnyMoteDevice(getAnyMoteDevice());

			runConnectListeners(false);

			publishedConnected = false;
		}

		currentState = newState;

	}

	
	/**
	 * Asks the gatt to disconnect and closes it 200 ms later if mGatt is still set. The manager
	 * and listener bookkeeping runs right away, whether or not the gatt calls succeed. An
	 * exception from a null mGatt is swallowed.
	 */
	void disconnect() {
		try {
			
			mGatt.disconnect();
			
			handler.postDelayed(new Runnable() {		
				@Override
				public void run() {
					if (mGatt != null) {
						
						AnyLog.logw("#close ", "connection delayed 133");
						
						mGatt.close();
					}
				}
			}, 200);

		} catch (Exception e) {

		}
		
		mManager.markDeviceDisconnected(mDevice.getAddress());
		AnyLog.log(LOG_TAG, "closed connection to anymote " + mDevice.getName());

		WifiManager.getInstance(mManager.getContext()).removeConnectedAnyMoteDevice(getAnyMoteDevice());

		runConnectListeners(false);

		publishedConnected = false;
	}
	
	/**
	 * Takes a snapshot of the address's listener list inside the posted Runnable, so listeners can
	 * remove themselves while being notified. Nothing is posted if the list is empty when this is
	 * called.
	 */
	private void runConnectListeners(final boolean connected) {
		AnyLog.log(LOG_TAG, "running " + mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() + " connection listeners on "
				+ getName());

		if (mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() > 0) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					ArrayList<OnConnectionEventListener> connectionListeners = mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress());

					ArrayList<OnConnectionEventListener> listeners = new ArrayList<OnConnectionEventListener>();

					listeners.addAll(connectionListeners);

					for (OnConnectionEventListener list : listeners) {
						if (connected) {
							list.onConnected();
						} else {
							list.onDisconnected();
						}
					}
				}
			});

		}
	}
	
	
	/**
	 * Reports BLUETOOTH_ERROR to the listeners registered at call time, then tears down through
	 * disconnect(). The connecting entry is cleared only when there is at least one listener.
	 */
	private void publishConnectionBluetoothErrorEvenet() {

		AnyLog.log(LOG_TAG, "running " + mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() + " connection NOT ALLOWED listeners");

		if (mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() > 0) {

		
			mManager.connectingDevices.remove(mDevice.getAddress());
			
			

			handler.post(new Runnable() {

				@Override
				public void run() {

					ArrayList<OnConnectionEventListener> connectionListeners = mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress());

					ArrayList<OnConnectionEventListener> newListeners = new ArrayList<OnConnectionEventListener>();

					newListeners.addAll(connectionListeners);

					for (OnConnectionEventListener list : newListeners) {
						list.onConnectionFailed(OnConnectionEventListener.Reason.BLUETOOTH_ERROR);
					}
				}
			});
				
			
		}
		
		// disconnect device
		disconnect();
		

	
	}
	
	
	/**
	 * Used when the auth read does not confirm access. Listeners get NOT_AUTHORIZED on the handler
	 * thread, and disconnect() then notifies them again through onDisconnected.
	 */
	private void publishConnectionDisallowedEvent() {

		AnyLog.log(LOG_TAG, "running " + mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() + " connection NOT ALLOWED listeners");

		if (mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress()).size() > 0) {

			
			mManager.connectingDevices.remove(mDevice.getAddress());
			
			

			handler.post(new Runnable() {

				@Override
				public void run() {

					ArrayList<OnConnectionEventListener> connectionListeners = mManager.getContext().getConnectionListeners(getAnyMoteDevice().getAddress());

					ArrayList<OnConnectionEventListener> newListeners = new ArrayList<OnConnectionEventListener>();

					newListeners.addAll(connectionListeners);

					for (OnConnectionEventListener list : newListeners) {
						list.onConnectionFailed(OnConnectionEventListener.Reason.NOT_AUTHORIZED);
					}
				}
			});
				
			
		}
		
		// disconnect device
		disconnect();
				
	}
	

	/**
	 * Builds a new AnyMoteDevice on every call from the current BluetoothDevice. The callers only
	 * use its address, name and context.
	 */
	public AnyMoteDevice getAnyMoteDevice() {
		AnyMoteDevice dev = new AnyMoteDevice();

		dev.setAddress(mDevice.getAddress());
		dev.setContext(mManager.getContext());
		dev.setName(mDevice.getName());

		return dev;
	}

	/**
	 * Maps the needed characteristics and then starts authentication. With an auth characteristic
	 * it writes the hashed device ID, and the write and read callbacks finish the handshake.
	 * Without one, but with an IR characteristic, it publishes the connection at once.
	 */
	@Override
	synchronized public  void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (servicesHandled) {
			return;
		}
		servicesDiscoveredCalled = true;
		super.onServicesDiscovered(gatt, status);

		List<BluetoothGattService> services = gatt.getServices();
		
		
		// A null list re-queues discovery without releasing the permit. Any later completion
		// callback is what releases it.
		if (services == null) {
			servicesDiscoveredCalled = false;
			mCommandQueue.execute(new BleCommand(this, BleCommand.DISCOVER_SERVICES, null));
			return;
		}

		int servicesSize = 0;
		if (services != null) {
			servicesSize = services.size();
		}

		releaseSemaphore("services discovered, size: " + servicesSize);

		// Falls back to a previously stored list only when the new one has fewer than 2 entries
		// and the stored one has more than 2.
		if ((services == null || services.size() < 2) && mServices != null && mServices.size() > 2) {
			services = mServices;
		}

		if (services == null) {
			// trigger service discovery again
			mCommandQueue.execute(new BleCommand(this, BleCommand.DISCOVER_SERVICES, null));
			return;
		} else {
			// A list with 0 or 1 service is treated as incomplete, and discovery is requested
			// again. The permit was already released above, so the next command can proceed.
			if (services.size() < 2) {

				for (BluetoothGattService s : services) {
					AnyLog.log("#service", "discovered " + s.getUuid().toString());
				}

				// trigger service discovery again
				mCommandQueue.execute(new BleCommand(this, BleCommand.DISCOVER_SERVICES, null));
				return;
			} else {
				// Set before the mapping loops, so a re-entrant call from the polling thread
				// returns at the top.
				servicesHandled = true;

				boolean foundInfoService = false;
				boolean found = false;
				// Matches services by UUID string. The primary remote service supplies the IR,
				// name and auth characteristics. The battery service supplies its first
				// characteristic. The info service is scanned for the firmware and hardware
				// version characteristics.
				for (BluetoothGattService bgs : services) {
					if (bgs.getUuid().toString().equals(BleUuid.BLE_REMOTE_SERVICE_UUID)) {
						found = true;
						irRemoteChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_REMOTE_CHAR_UUID));
						bleNameChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_NAME_CHAR_UUID));
						bleAuthChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_AUTH_CHAR_UUID));
						bleAuthListChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_AUTH_LIST_CHAR_UUID));
						bleAuthDeleteChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_AUTH_DELETE_CHAR_UUID));
					} else if (bgs.getUuid().toString().equals(BleUuid.BLE_BATTERY_SERVICE_UUID)) {
						batteryChar = bgs.getCharacteristics().get(0);
					} else if (bgs.getUuid().toString().equals(BleUuid.BLE_INFO_SERVICE_UUID)) {
						foundInfoService = true;
						List<BluetoothGattCharacteristic> chars = bgs.getCharacteristics();
						for (BluetoothGattCharacteristic chr : chars) {
							if (chr.getUuid().toString().equals(BleUuid.BLE_FIRMWARE_VER_CHAR_UUID)) {
								fwVerChar = chr;
							} if (chr.getUuid().toString().equals(BleUuid.BLE_HARDWARE_VER_CHAR_UUID)) {
								hwVerChar = chr;
							}
						}
					}
				}

				// The alternative remote service is used only when the primary one is absent, and
				// it provides just the IR characteristic. Name and auth stay null on such devices.
				if (!found) {
					for (BluetoothGattService bgs : services) {
						if (bgs.getUuid().toString().equals(BleUuid.BLE_ALT_REMOTE_SERVICE_UUID)) {
							irRemoteChar = bgs.getCharacteristic(UUID.fromString(BleUuid.BLE_ALT_REMOTE_CHAR_UUID));
						} else if (bgs.getUuid().toString().equals(BleUuid.BLE_BATTERY_SERVICE_UUID)) {
							batteryChar = bgs.getCharacteristics().get(0);
						} else if (bgs.getUuid().toString().equals(BleUuid.BLE_INFO_SERVICE_UUID)) {
							foundInfoService = true;
							List<BluetoothGattCharacteristic> chars = bgs.getCharacteristics();
							for (BluetoothGattCharacteristic chr : chars) {
								if (chr.getUuid().toString().equals(BleUuid.BLE_FIRMWARE_VER_CHAR_UUID)) {
									fwVerChar = chr;
								} if (chr.getUuid().toString().equals(BleUuid.BLE_HARDWARE_VER_CHAR_UUID)) {
									hwVerChar = chr;
								}
							}
						}
					}
				}

				if (batteryChar == null) {
					AnyLog.log(LOG_TAG, "Couldn't find service " + BleUuid.BLE_BATTERY_SERVICE_UUID + " to get battery char from it");
				}

				if (bleNameChar == null) {
					AnyLog.log(LOG_TAG, "Couldn't find char " + BleUuid.BLE_NAME_CHAR_UUID + " to get anymote rename char from it");
				}

				if (bleAuthChar == null) {
					AnyLog.log(LOG_TAG, "Couldn't find char " + BleUuid.BLE_NAME_CHAR_UUID + " to get auth with this anymote");
				}
				
				if (!foundInfoService) {
					AnyLog.log(LOG_TAG, "Couldn't find service " + BleUuid.BLE_INFO_SERVICE_UUID + " for reading firmware and hardware rev");
				} else {
					if (fwVerChar == null) {
						AnyLog.log(LOG_TAG, "Couldn't find " + BleUuid.BLE_FIRMWARE_VER_CHAR_UUID + " char in service " + BleUuid.BLE_INFO_SERVICE_UUID);
					}
					
					if (hwVerChar == null) {
						AnyLog.log(LOG_TAG, "Couldn't find " + BleUuid.BLE_HARDWARE_VER_CHAR_UUID + " char in service " + BleUuid.BLE_INFO_SERVICE_UUID);
					}
				}

				if (bleAuthChar != null) {

					// The same hashed ID is written to the device here and reported to the server
					// below. The device's reply to the later read decides whether the connection
					// is published.
					bleAuthChar.setValue(getUDID());

					try {
						// The write is only queued, and it waits on the permit released just
						// above. This 200 ms pause runs while holding the object lock, so other
						// synchronized calls wait too.
						Thread.sleep(200);
					} catch (Exception exc) {
					}
					writeCharacteristic(bleAuthChar);
					AnyLog.log(LOG_TAG, "sent auth packet to " + BleUuid.BLE_AUTH_CHAR_UUID + " with value " + Util.bytesToStr(getUDID()));

					String phoneName = mManager.bleAdapter.getName();

					if (phoneName == null || phoneName.trim().toString().equals("")) {
						phoneName = Build.BRAND + " " + Build.MODEL;
					}

					// Reports the hex ID, a phone name and the device address to the auth server.
					// The phone name is the adapter name, or BRAND plus MODEL when that is blank.
					Util.sendAuthIdToServer(mManager.getContext(), Util.bytesToHex(getUDID()), phoneName, mGatt.getDevice().getAddress());

				}

				// Devices that expose the IR characteristic but no auth characteristic are
				// published as connected without any handshake.
				if (irRemoteChar != null && bleAuthChar == null) {
					publishConnectedEvent();
				}
			}
		}

	}

	/**
	 * Each GATT request becomes a BleCommand on the single-thread executor instead of calling the
	 * gatt from the caller's thread.
	 */
	private void writeCharacteristic(BluetoothGattCharacteristic chr) {
		mCommandQueue.execute(new BleCommand(this, BleCommand.WRITE, chr));
	}

	private void readCharacteristic(BluetoothGattCharacteristic chr) {
		mCommandQueue.execute(new BleCommand(this, BleCommand.READ, chr));
	}

	/**
	 * Writes the given ID to the auth characteristic. Its write callback reads the auth state back
	 * if not yet authenticated. This throws if services lacked the auth characteristic.
	 */
	public void addAuthUdid(byte[] value) {
		bleAuthChar.setValue(value);
		writeCharacteristic(bleAuthChar);
		AnyLog.log(LOG_TAG, "sent auth packet to " + BleUuid.BLE_AUTH_CHAR_UUID + " with value " + Util.bytesToStr(value));
	}
	
	/**
	 * Writes the ID to the delete characteristic, which is only set when the primary remote
	 * service was found.
	 */
	public void removeAuthUdid(byte[] value) {
		bleAuthDeleteChar.setValue(value);
		writeCharacteristic(bleAuthDeleteChar);
		AnyLog.log(LOG_TAG, "sent auth packet to " + BleUuid.BLE_AUTH_DELETE_CHAR_UUID + " with value " + Util.bytesToStr(value));
	}
	
	/**
	 * Clears the connecting entry even on a repeated call. Registration, runners and listener
	 * notification happen only on the first call per connection.
	 */
	private void publishConnectedEvent() {

		mManager.connectingDevices.remove(mDevice.getAddress());

		if (publishedConnected) {
			AnyLog.log(LOG_TAG, "already published connection, returning");
			return;
		}

		publishedConnected = true;
		mManager.markDeviceConnected(mDevice.getAddress(), this);

		WifiManager.getInstance(mManager.getContext()).addConnectedAnyMoteDevice(getAnyMoteDevice());

		// run whatever was next in queue
		if (runOnConnect != null) {

			AnyLog.log(LOG_TAG, "running " + runOnConnect.size() + " runners on " + getName());

			try {
				// Waits 800 ms before the runners, on the calling thread and while holding the
				// object lock.
				Thread.sleep(800);
			} catch (Exception exc) {
			}

			// Reads and removes from the front each time, so a runner that adds to runOnConnect
			// gets its addition run in the same loop.
			while (runOnConnect.size() > 0) {
				Runnable runner = runOnConnect.get(0);
				if (runner != null) {
					runner.run();
				}

				runOnConnect.remove(0);
			}
		} else {
			AnyLog.log(LOG_TAG, "no runners to run upon connection of " + getName());
		}

		// Listeners are told after every runner has returned.
		runConnectListeners(true);

	}

	/**
	 * Releases the permit first so the next queued command can start. The result is then routed by
	 * UUID. Each one-shot listener is cleared after use, so a second read needs a new listener.
	 */
	@Override
	synchronized public  void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		releaseSemaphore("char read");
		
		// A failed string decode leaves the previous cached value, which may be null, and the
		// listener still receives it.
		if (fwVerChar != null && fwVerChar.getUuid().equals(characteristic.getUuid())) {
			try {
				fwVerValue = fwVerChar.getStringValue(0);
			} catch (Exception e) {
			}

			if (fwVerListener != null) {
				AnyLog.log(LOG_TAG, "Called firmware version load listener");
				fwVerListener.onStringRead(fwVerValue);
				fwVerListener = null;
			}
			AnyLog.log(LOG_TAG, "found firmware char, value is: " + fwVerValue);
		}
		
		if (hwVerChar != null && hwVerChar.getUuid().equals(characteristic.getUuid())) {
			try {
				hwVerValue = hwVerChar.getStringValue(0);
			} catch (Exception e) {
			}

			if (hwVerListener != null) {
				AnyLog.log(LOG_TAG, "Called hardware version load listener");
				hwVerListener.onStringRead(hwVerValue);
				hwVerListener = null;
			}
			AnyLog.log(LOG_TAG, "found hardware char, value is: " + hwVerValue);
		}
		
		
		if (batteryChar != null && batteryChar.getUuid().equals(characteristic.getUuid())) {
			AnyLog.log(LOG_TAG, "step 1");

			if (batteryListener != null) {
				AnyLog.log(LOG_TAG, "Calling battery level load listener");
				// Reads the battery value as a signed 8-bit integer at offset 0.
				batteryListener.onIntRead(batteryChar.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
				AnyLog.log(LOG_TAG, "Called battery level load listener");
				batteryListener = null;
			}
		}

		
		// The handshake result is ready only after the auth write completes and
		// onCharacteristicWrite queues this read.
		if (bleAuthChar != null && characteristic.getUuid().equals(bleAuthChar.getUuid())) {
			
			byte[] state = characteristic.getValue();
			
			AnyLog.log(LOG_TAG, "RETURNED AUTH (" + status + "): " + Util.bytesToStr(state));
				
			// Access needs a reply of at least 3 bytes whose second byte is 1. For example, {x, 1,
			// y} publishes the connection, while {x, 0, y} or a 2-byte reply triggers the
			// NOT_AUTHORIZED path and disconnect.
			if (state.length >= 3 && state[1] == (byte)1) {
				isAuthenticated = true;
				publishConnectedEvent();
			} else {
				publishConnectionDisallowedEvent();
			}
			
		}
		
		
		// A read of the auth list characteristic only logs its descriptor UUIDs. Actual ID entries
		// arrive as notifications in onCharacteristicChanged.
		if (bleAuthListChar != null && characteristic.getUuid().equals(bleAuthListChar.getUuid())) {
			List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
			for (BluetoothGattDescriptor desc : descriptors) {
				AnyLog.log(LOG_TAG, "desc: "+desc.getUuid());
			}
		}
		
		
		// The debug listener gets the raw bytes and then the same bytes decoded with the platform
		// default charset.
		if (irRemoteChar != null && characteristic.getUuid().equals(irRemoteChar.getUuid())) {
			if (debugDataListener != null) {
				debugDataListener.onByteArrayRead(characteristic.getValue());
				debugDataListener.onStringRead(new String(characteristic.getValue()));
				debugDataListener = null;

			}
		}

		super.onCharacteristicRead(gatt, characteristic, status);
	}

	/**
	 * The auth write has its own branch. All other writes drive the IR packet pump: each
	 * completion sends the next queued packet, pauses after a packet holding a zero byte, and
	 * re-arms a 1500 ms timeout while packets remain.
	 */
	@Override
	synchronized public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		
		releaseSemaphore("char written");
		
		// An auth write is followed by a read to learn the device's verdict, unless a previous
		// read already authenticated this connection.
		if (bleAuthChar != null && characteristic.getUuid().equals(bleAuthChar.getUuid())) {
			AnyLog.log(LOG_TAG, "sent AUTH characteristic, confirmed connection (" + status + "): " + Util.bytesToStr(characteristic.getValue()));
			if (!isAuthenticated) {
				// initiate reading
				readCharacteristic(bleAuthChar);
			}
		} else {
			AnyLog.log(LOG_TAG, "char written");
			AnyLog.logw(LOG_TAG, "wrote: " + Util.bytesToStr(characteristic.getValue()));
				
			// check and push the next char
	
			if (queue.size() > 0) {
				// The packet is sent from inside this callback. Its own completion triggers the
				// next step, so the queue drains one write at a time.
				BlePacket packet = queue.get(0);
				queue.remove(0);
				sendPack(packet.pack);
	
				if (nextCancel != null) {
					handler.removeCallbacks(nextCancel);
					nextCancel = null;
				}
	
				// A zero byte marks the end of a pattern. The pause is min(duration, 250) ms. For
				// example, a 236 ms pattern sleeps 236 ms and a 900 ms pattern sleeps 250 ms, all
				// while holding the object lock.
				if (packet.pack != null && isEndOfCommand(packet.pack)) {
					// we need to give it a little pause
					// after receiving the end of a command - to allow the
					// anymote to play it a little bit (at most 250 ms)
	
					long min = Math.min(packet.duration, 250);
					try {
						Thread.sleep(min);
					} catch (Exception exc) {
					}
				}
			}
	
			// If no further write completes within 1500 ms, the queue is cleared, so a stalled
			// link does not hold stale packets.
			if (queue.size() > 0) {
	
				// wait for the next packet
				// in case it doesn't come
				// we clear the queue
				nextCancel = new Runnable() {
	
					@Override
					public void run() {
						AnyLog.log(LOG_TAG, "sending commands timed out - clearing queue");
	
						synchronized (AnyMoteConnection.this) {
							queue.clear();
						}
					}
				};
	
				handler.postDelayed(nextCancel, 1500);
			}
	
			// Also fires after unrelated writes, such as rename, whenever the queue is empty and a
			// write listener was set earlier.
			if (queue.isEmpty() && writeListener != null) {
				// all queued packets were written
				writeListener.onWriteComplete();
			}
	
			super.onCharacteristicWrite(gatt, characteristic, status);
		
		}
		

	}

	private Runnable nextCancel = null;

	/**
	 * Blank names are ignored. When the trimmed length exceeds 20, the untrimmed name is cut to
	 * its first 20 chars. The bytes are written with the default charset, and the cached name is
	 * updated before the write completes.
	 */
	synchronized public void rename(String name) {
		if (bleNameChar == null) {
			AnyLog.log(LOG_TAG, "renaming char is null");
		} else {
			if (name == null || name.trim().length() == 0) {
				AnyLog.log(LOG_TAG, "Cannot rename to an empty name");
			} else {
				if (name.trim().length() > 20) {
					name = name.substring(0, 20);
					AnyLog.log(LOG_TAG, "Name was longer than 20 characters, trimmed to [" + name + "]");
				}
				AnyLog.log(LOG_TAG, "Renaming " + this.name + " to " + name);
				this.name = name;
				sendPack(bleNameChar, name.getBytes());
			}
		}
	}

	/**
	 * A cached value goes to the listener at once and is returned. Otherwise it queues a read and
	 * returns null, and the listener is called later from onCharacteristicRead. If the
	 * characteristic is missing, the listener is never called.
	 */
	synchronized public  String getFirmwareVersion(OnValueReadListener listener) {
		if (fwVerValue != null) {
			listener.onStringRead(fwVerValue);
			return fwVerValue;
		} else {
			if (fwVerChar != null) {
				AnyLog.log(LOG_TAG, "reading firmware version");
				readCharacteristic(fwVerChar);
				fwVerListener = listener;
			}
			return null;

		}

	}

	/**
	 * Same flow as getFirmwareVersion, with hwVerChar and the hardware listener. Storing the
	 * listener after the read is queued is enough, because this method and onCharacteristicRead
	 * share the object lock.
	 */
	synchronized public  String getHardwareVersion(OnValueReadListener listener) {
		if (hwVerValue != null) {
			listener.onStringRead(hwVerValue);
			return hwVerValue;
		} else {
			if (hwVerChar != null) {
				AnyLog.log(LOG_TAG, "reading firmware version");
				readCharacteristic(hwVerChar);
				hwVerListener = listener;
			}
			return null;

		}

	}

	/**
	 * Always returns null. The level arrives through listener.onIntRead, and nothing is delivered
	 * when the battery characteristic was not found.
	 */
	synchronized public  String getBatteryLevel(OnValueReadListener listener) {
		if (batteryChar != null) {
			AnyLog.log(LOG_TAG, "reading battery level");
			readCharacteristic(batteryChar);
			batteryListener = listener;
		}
		return null;
	}
	
	synchronized public  String getDebugData(OnValueReadListener listener) {
		if (irRemoteChar != null) {
			AnyLog.log(LOG_TAG, "reading debug data");
			readCharacteristic(irRemoteChar);
			debugDataListener = listener;
		}
		return null;
	}
	
	/**
	 * Replaces the write listener for all later writes. The first packet is sent here only when
	 * nothing was queued before. Otherwise the write callback chain already running picks up the
	 * new packets.
	 */
	synchronized public  void sendIrPattern(int frequency, int[] pattern, int times, OnBleWriteListener listener) {
		writeListener = listener;

		boolean wasEmpty = queue.isEmpty();

		addIrCodeToQueue(frequency, pattern, times);

		String cmd = "";
				
		for (int p: pattern) {
			cmd += p + ",";
		}
		
		AnyLog.log(LOG_TAG, "sending "+times+"x ir code frequency: " + frequency + ", pattern: " + cmd);
		
		if (wasEmpty) {
			BlePacket packet = queue.get(0);
			queue.remove(0);
			sendPack(packet.pack);
		}

	}

	
	/**
	 * Sends the single byte 101 on the IR characteristic.
	 */
	synchronized public  void reboot() {
		byte[] pack = { (byte) 101 };
		sendPack(pack);
	}
	
	/**
	 * Sends the single byte 102 on the IR characteristic.
	 */
	synchronized public  void factoryReset() {
		byte[] pack = { (byte) 102 };
		sendPack(pack);
	}
	

	synchronized public  void sendPack(byte[] pack) {

		sendPack(irRemoteChar, pack);

	}

	/**
	 * Returns silently when the characteristic was not found. Writes use WRITE_TYPE_NO_RESPONSE
	 * and still go through the command executor and the permit.
	 */
	synchronized public  void sendPack(BluetoothGattCharacteristic chr, byte[] pack) {
		if (chr == null) {
			return;
		}

		String cmd = "";

		for (byte p : pack) {
			cmd += p + ",";
		}

		AnyLog.log(LOG_TAG, "sending BLE packet to " + chr.getUuid() + ": " + cmd);
		chr.setValue(pack);

		chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		writeCharacteristic(chr);

	}

	/**
	 * Encodes a pattern as [1, frequency/250, each entry as 7-bit bytes, 0, repeats] and splits it
	 * into packets of up to 20 bytes. If the last packet would start with the 0 marker, the
	 * pattern is extended and re-encoded instead.
	 */
	synchronized private BlePacket addIrCodeToQueue(int frequency, int[] pattern, int repeats) {
		
		int originalFrequency = frequency;
		
		// Milliseconds per cycle, used to turn pattern entries given in cycles into a duration. At
		// 38000 Hz this is 1000/38000, about 0.0263.
		float nsMultiplier = 1000f / frequency;
		
		long duration = 0;
		BlePacket result = null;

		// The frequency is stored in units of 250 Hz in one byte. For example, 38000 gives 152,
		// which the byte cast turns into -104. The recorder maps it back with (freqByte + 256) *
		// 250.
		byte freq = (byte) (frequency / 250);

		ArrayList<Byte> allBytes = new ArrayList<Byte>();

		allBytes.add(new Byte((byte) 1));
		allBytes.add(freq);
		int i = 0;

		for (i = 0; i <= pattern.length - 1; i++) {

			int patternPiece = pattern[i];

			// Splits an entry into high and low 7-bit groups. For example, 9000 gives high 70 and
			// low 40, so it is sent as -70, 40. An entry of 100 has high 0 and is sent as the
			// single byte 100.
			byte b1 = intTo7bitArray(patternPiece)[0];
			byte b2 = intTo7bitArray(patternPiece)[1];

			// A low group of 0 is sent as 1, so data bytes are never 0 and only the end marker is.
			// For example, 128 goes out as -1, 1 and comes back as 129.
			if (b2 == 0)
				b2 = 1;

			if (b1 == 0) {
				allBytes.add(b2);
			} else {
				allBytes.add((byte) (b1 * -1));
				allBytes.add(b2);
				// Only entries with a nonzero high group add to the duration. For example, 9000 at
				// 38000 Hz adds (long)(9000 * 0.0263), which is 236 ms.
				duration += (long) (patternPiece * nsMultiplier);
			}
		}

		// end of pattern
		allBytes.add((byte) 0);

		// repeats
		allBytes.add((byte) repeats);

		// split into packets of at most 20 bytes
		int currentBytePos = 0;
		ArrayList<BlePacket> temporaryQueue = new ArrayList<BlePacket>();

		// For example, 45 bytes become packets of 20, 20 and 5. Each packet carries the whole
		// pattern duration times max(1, repeats).
		while (currentBytePos < allBytes.size()) {

			ArrayList<Byte> curPack = new ArrayList<Byte>();

			while (curPack.size() < 20 && currentBytePos < allBytes.size()) {
				Byte currentByte = allBytes.get(currentBytePos);
				curPack.add(currentByte);
				currentBytePos++;
			}

			byte[] pack = new byte[curPack.size()];
			for (i = 0; i < curPack.size(); i++) {
				pack[i] = curPack.get(i);
			}

			BlePacket bPacket = new BlePacket(pack);
			bPacket.duration = Math.max(1, repeats) * duration;
			temporaryQueue.add(bPacket);
			result = bPacket;
		}

		// if the last packet starts with the end marker, pad the pattern and rebuild it
		if (temporaryQueue.size() > 0) {
			BlePacket lastPacket = temporaryQueue.get(temporaryQueue.size() - 1);

			// This happens when the total byte count leaves exactly the 0 marker and the repeat
			// byte for a final 2-byte packet, for example 42 bytes.
			if (lastPacket.pack.length > 0 && lastPacket.pack[0] == 0) {
				// The copy is two entries longer. Fixed values are then written into the last
				// original slot and the two new ones before encoding again.
				int[] newPattern = Arrays.copyOf(pattern, pattern.length + 2);
				newPattern[pattern.length - 1] = 5000;
				newPattern[pattern.length] = 4;
				newPattern[pattern.length + 1] = 3200;
				return addIrCodeToQueue(originalFrequency, newPattern, repeats);
			}

		}

		// Packets join the shared queue only after the padding check, so a rebuilt pattern is
		// queued once.
		for (BlePacket p : temporaryQueue) {

			queue.add(p);
		}

		return result;
	}

	/**
	 * Turns on notifications for the IR characteristic. When that descriptor write completes,
	 * onDescriptorWrite sends the start byte, and incoming bytes collect in
	 * onCharacteristicChanged. Without a complete pattern within 60 s, recording is cancelled and
	 * listener.onTimeout runs.
	 */
	synchronized public void recordIrPattern(final OnRecordListener listener) {
		
		recordListener = listener;
		isRecording = true;
		recordedBytes.clear();

		mCommandQueue.execute(new BleCommand(this, BleCommand.ENABLE_NOTIFICATION, irRemoteChar));
		AnyLog.log(LOG_TAG, "requested start of pattern recording");

		// cancel recording after 1 minute
		recordCancelRunner = new Runnable() {
			@Override
			public void run() {
				isRecording = false;
				cancelRecording();
				listener.onTimeout();


			}
		};
		// Only the latest timeout is kept in recordCancelRunner. Calling this again before the
		// first timeout fires leaves the older Runnable posted.
		handler.postDelayed(recordCancelRunner, RECORD_TIMEOUT);
	}
	
	
	/**
	 * Enables notifications on the auth list characteristic. Each notified ID is then looked up on
	 * the auth server on its own thread, and the name and age are reported through the listener.
	 */
	synchronized public void listAllowedIds(final OnAuthIdListedListener listener) {
		
		authListListener = new OnValueReadListener() {

			@Override
			public void onByteArrayRead(byte[] value) {
				new Thread() {
					
					public void run() {
						String result = "";
						try {							
							// The query carries the ID as hex and the device address. The reply is
							// parsed as JSON with the fields name and seconds_ago.
							result = Util.readFromUrl(Util.AUTH_SERVER + "anymote_auth_get.php?auth_id="+URLEncoder.encode(Util.bytesToHex(value))+"&mac="+URLEncoder.encode(mGatt.getDevice().getAddress())+"&titi=tuti");
							JSONObject obj = new JSONObject(result);
							
							listener.onAuthIdFound(value, obj.getString("name"), obj.getLong("seconds_ago"));
						} catch (Exception e) {
							// Any network or parse failure still reports the ID, with name
							// "unknown" and 0 seconds.
							listener.onAuthIdFound(value, "unknown", 0);
						}
					};
					
				}.start();
			}

			
		};
		
		mCommandQueue.execute(new BleCommand(this, BleCommand.ENABLE_NOTIFICATION, bleAuthListChar));
	}
	
	
	
	

	/**
	 * Sends the single byte 5 and removes the pending timeout. The byte is sent even when no
	 * recording was running.
	 */
	synchronized public void cancelRecording() {

		if (!isRecording) {
			AnyLog.log(LOG_TAG, "requested record cancel while recording wasn't running");
		}
		byte[] pack = { 5 };
		sendPack(pack);
		isRecording = false;

		if (recordCancelRunner != null) {
			try {
				handler.removeCallbacks(recordCancelRunner);
			} catch (Exception exc) {
			}
		}

	}

	/**
	 * Runs after a notification-enable command. Writing byte 4 on the characteristic that was just
	 * enabled starts the device sending data, either recorded IR bytes or auth list entries.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		
		super.onDescriptorWrite(gatt, descriptor, status);
		
		// Must come before sendPack, because that write waits on the same permit.
		releaseSemaphore("descriptor written");
		
		AnyLog.log(LOG_TAG, "descriptor wrote for char: " + descriptor.getCharacteristic().getUuid());
		
				
		// start reading
		if (descriptor.getCharacteristic().getUuid().toString().equals(BleUuid.BLE_REMOTE_CHAR_UUID) || descriptor.getCharacteristic().getUuid().toString().equals(BleUuid.BLE_ALT_REMOTE_CHAR_UUID)) {
		
	
			byte[] pack = { (byte) 4 };
			sendPack(pack);	
			
		}
		
		
		if (descriptor.getCharacteristic().getUuid().toString().equals(BleUuid.BLE_AUTH_LIST_CHAR_UUID)) {		
	
			byte[] pack = { (byte) 4 };
			sendPack(bleAuthListChar, pack);	
			
			
		}
		
	}
	
	
	
	
	/**
	 * IR notifications are appended to recordedBytes and decoded once a full pattern is there.
	 * Auth list notifications are passed to authListListener.
	 */
	@Override
	synchronized public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		if (characteristic.getUuid().equals(irRemoteChar.getUuid())) {
			
			// add all packets to the pattern
			
			if (System.currentTimeMillis() - lastReadTimestamp > MAX_RECORD_PACKET_INTERVAL) {
				// Stale bytes from an earlier burst older than 5000 ms are dropped, so a new
				// pattern does not start mid-buffer.
				recordedBytes.clear();
			}
			
			lastReadTimestamp = System.currentTimeMillis();
							
			byte[] read = characteristic.getValue();
			
			String cmd = "";
			for (byte b : read) {
				recordedBytes.add(b);
				cmd += b + ",";
			}
			
			AnyLog.log(LOG_TAG, "received from anymote: " + cmd);
			
			
			int size = recordedBytes.size();
			
			// look if it makes a full pattern, 
			// so we can stop recording and respond
			if (size > 1 && recordedBytes.get(size - 2) == 0) {
				if (recordListener != null) {					
										
					int[] pattern = new int[size];

					// Byte 0 holds the frequency in 250 Hz units. Negative values are shifted by
					// 256, so -104 gives 152 * 250 = 38000.
					byte freqByte = recordedBytes.get(0);
					int freq = freqByte * 250;
					if (freqByte < 0) {
						freq = (freqByte + 256) * 250;
					}
					final int frequency = freq;
		
					// A negative byte starts a two-byte entry. For example, -70, 40 decode to
					// 70*128+40 = 9000, stored at the index of the 40. A positive byte is an entry
					// by itself. A negative byte with nothing after it stops decoding.
					for (int i = 1; i < size; i++) {
						byte p = recordedBytes.get(i);
						if (p < 0) {
							if (i + 1 >= size) {
								break;
							}
							p = (byte) (p * -1);
							i++;
							pattern[i] = bitArrayToInt(p, recordedBytes.get(i));
						} else {
							pattern[i] = p;
						}
					}
					
					ArrayList<Integer> pt = new ArrayList<Integer>();
					for (int p: pattern) {
						// Slots skipped by two-byte entries, and the 0 marker, are left as 0 in
						// pattern. They are dropped here to give the compact entry list.
						if (p == 0) {
							continue;
						}
						pt.add(p);
					}
					
					final int[] finalPattern = new int[pt.size()];				
					for (int i = 0 ; i < finalPattern.length; i++) {
						int p = pt.get(i);
						finalPattern[i] = p;
					}
					
					// A completed pattern cancels the 60 s timeout. Notifications stay enabled,
					// and the buffer is not cleared here.
					if (recordCancelRunner != null) {
						handler.removeCallbacks(recordCancelRunner);
					}

					isRecording = false;

					String cmd1 = "";

					for (int b : finalPattern) {
						cmd1 += b + ",";
					}

					AnyLog.log(LOG_TAG, "delivering command, frequency: " + frequency + ", pattern:" + cmd1);
					
					// The pattern and frequency are final copies, so the listener gets a stable
					// result even if more notifications change recordedBytes.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// run listener on the handler's thread
							recordListener.onPatternRecorded(frequency, finalPattern);
							
						}
					});
				} 	
			}			

		}
		
		// Each notification is passed on as one ID, and listAllowedIds's listener starts one
		// server lookup per value.
		if (bleAuthListChar != null && bleAuthListChar.getUuid().equals(characteristic.getUuid())) {
			
			if (authListListener != null) {
				authListListener.onByteArrayRead(characteristic.getValue());
			}
			
		}

		super.onCharacteristicChanged(gatt, characteristic);
	}

	/**
	 * Returns {high, low} 7-bit groups. Only values below 16384 survive the round trip, because
	 * higher bits are masked away.
	 */
	private static final byte[] intTo7bitArray(int anInt) {
		byte a = (byte) (anInt & 0x7F);
		byte b = (byte) ((anInt >> 7) & 0x7F);
		byte[] bytesReturn = { b, a };// we only return up to two bytes..
		return bytesReturn;
	}

	/**
	 * Inverse of intTo7bitArray for a positive high group: first*128 + second. For example, (70,
	 * 40) gives 9000.
	 */
	private static final int bitArrayToInt(byte first, byte second) {
		int total = first * 128;
		total += second;
		return total;
	}

	/**
	 * Reads ANDROID_ID and hashes it with Util.hash20. The resulting bytes identify this phone
	 * both to the device's auth characteristic and to the auth server.
	 */
	private byte[] getUDID() {

		String uniqueID = Settings.System.getString(mManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		return Util.hash20(uniqueID);

	}

	/**
	 * Returns true when any byte is 0. In the packets from addIrCodeToQueue, only the end marker
	 * is 0, unless the frequency byte is 0 for rates below 250 Hz.
	 */
	private boolean isEndOfCommand(byte[] command) {
		boolean findZero = false;
		for (byte b : command) {
			if (b == 0) {
				findZero = true;
				break;
			}
		}

		return findZero;
	}
}
