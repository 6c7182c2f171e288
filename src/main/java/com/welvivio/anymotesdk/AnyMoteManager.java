package com.welvivio.anymotesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.OnBleWriteListener;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.welvivio.anymotesdk.util.AnyLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Central AnyMoteManager class to handle AnyMote scanning and interaction with the
 * {@link com.welvivio.anymotesdk.AnyMoteService}. This class includes methods to start and
 * stop scanning for nearby AnyMote devices, as well as all connection and IR interaction
 * methods within the AnyMote SDK.
 *
 * startAnyMoteScan() - Starts scanning for available AnyMote devices nearby
 * stopAnyMoteScan() - Stops AnyMote scanning
 *
 * disconnectAnyMote() - Disconnects from the given AnyMote device
 *
 * connectAnyMote() - Connect to specific AnyMote device
 *
 * sendIrPattern() - Sends an IR pattern to the given AnyMote device
 */
public final class AnyMoteManager {
	
	public static final String LOG_TAG = "AnyMote Manager";

	private static final String SCAN_START_THREAD = "AnyMoteScanStart";

	public static boolean DEBUG_ON = false;
	public static boolean HANDLE_ANYMOTUIONOS = true;

	public static String customUdid = "";

	boolean mBound = false;
	
	Context mContext;
	AnyMoteService mService = null;

	boolean binding = false;
	ArrayList<Runnable> boundListeners = new ArrayList<Runnable>();

	private static AnyMoteManager instance;
	/**
	 * Only the first call's context is used; later arguments are ignored. The first call must pass
	 * a non-null context.
	 */
	public static AnyMoteManager getInstance(Context ctx) {
		if( instance == null )
			instance = new AnyMoteManager( ctx.getApplicationContext() );
		return instance;
	}

	private AnyMoteManager( Context ctx ) {
		AnyLog.log( LOG_TAG, "creating" );
		this.mContext = ctx;
		// Binding starts as soon as the singleton is created, so early calls usually find the
		// service already connecting.
		bindService();
	}

	void bindService() {

		// The mBound and binding flags keep repeated calls from issuing a second bind while one is
		// done or still pending.
		if( mBound ) {
			AnyLog.log( LOG_TAG, "bindService() called while service was already bound" );
			return;
		}
		if( binding ) {
			AnyLog.log( LOG_TAG, "bindService() called while service was currently binding" );
			return;
		}

		AnyLog.log( LOG_TAG, "preparing latch" );
		binding = true;
	
		AnyLog.log( LOG_TAG, "request to bind service" );
		ServiceConnection serviceConnection = new ServiceConnection() {
			volatile boolean mConnectedAtLeastOnce = false;
	
			@Override
	        public void onServiceConnected(ComponentName className, IBinder service) {
				AnyLog.log( LOG_TAG, "service connected" );

	            AnyMoteService.LocalBinder binder = (AnyMoteService.LocalBinder) service;
	            synchronized( AnyMoteManager.this ) {
	            mService = binder.getService();
	            mBound = true;
	            binding = false;
	            if( !mConnectedAtLeastOnce ) {
		            mConnectedAtLeastOnce = true;
		        }

		        // run the work queued while the service was not yet bound
		        while( boundListeners.size() > 0 ) {
		        	Runnable listener = boundListeners.get( 0 );
		        	boundListeners.remove( 0 );
	        		if( listener instanceof Thread ) ((Thread)listener).start();
	        		else listener.run();
		        }
	            }
	        }
	
	        @Override
	        public void onServiceDisconnected(ComponentName arg0) {
	            // Only mBound is cleared. The next ensureServiceBound queues its work and binds
	            // again.
	            mBound = false;
	            AnyLog.log( LOG_TAG, "service disconnected" );
	        }
	    };
	
	    Intent intent = new Intent( mContext, AnyMoteService.class );
	    // The service is also started, so it keeps running independently of this binding.
	    mContext.startService( intent );
	    boolean result = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    AnyLog.log( LOG_TAG, "binding service with BIND_AUTO_CREATE result: " + result );
	}
	
	/**
	 * Work submitted before the connection is queued and runs from onServiceConnected. Once bound,
	 * Thread runners start immediately.
	 */
	private synchronized void ensureServiceBound( Runnable runner ) {
	    if( !mBound ) {
	        boundListeners.add( runner );
	        AnyLog.log(LOG_TAG, "service requested wasn't bound - binding");
	        bindService();
	    }
	    else {
	        if( runner instanceof Thread ) ((Thread)runner).start();
	        else runner.run();
	    }
	}

	public void startAnyMoteScan(final OnScanListener scanListener) {
		ensureServiceBound(new Thread( SCAN_START_THREAD ) {
			public void run() {
				mService.startAnyMoteScan(scanListener);
			}
		});
	}

	public void stopAnyMoteScan() {
		// A scan start still waiting for the service is dropped from the queue.
		synchronized( this ) {
			for( int i = boundListeners.size() - 1; i >= 0; i-- ) {
				Runnable queued = boundListeners.get( i );
				if( queued instanceof Thread && SCAN_START_THREAD.equals( ((Thread)queued).getName() ) ) boundListeners.remove( i );
			}
		}
		if( mService != null ) mService.stopAnyMoteScan();
	}
	
	public void connectAnyMote(final AnyMoteDevice anymoteDevice) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.connectAnyMote(anymoteDevice);
			}
		});
	}

	public boolean isAnyMoteConnected(final AnyMoteDevice device) {
		// Reports false instead of waiting, and starts binding so later calls can get a real
		// answer.
		if (mService == null) {
			bindService();
			return false;
		} else {
			return mService.isAnyMoteConnected(device);
		}
	}

	public boolean isAnyMoteConnectedOverWifi(final AnyMoteDevice device) {
		if (mService == null) {
			bindService();
			return false;
		} else {
			return mService.isAnyMoteConnectedOverWifi(device);
		}
	}
	
	public void disconnectAnyMote(final AnyMoteDevice anymoteDevice) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.disconnectAnyMote(anymoteDevice);
			}
		});
	}
	
	public void sendIrPattern(final AnyMoteDevice anymoteDevice, final int frequency, final int[] pattern) {
		sendIrPattern(anymoteDevice, frequency, pattern, 0);
	}
	
	public void sendIrPattern(final AnyMoteDevice anymoteDevice, final int frequency, final int[] pattern, final int repeat) {

		// Blocks the calling thread until the write callback fires or 500 ms pass. After the
		// timeout the method returns either way.
		final CountDownLatch latch = new CountDownLatch(1);
		OnBleWriteListener listener = new OnBleWriteListener() {

			@Override
			public void onWriteFailed() {
				finishWrite();
			}

			@Override
			public void onWriteComplete() {
				finishWrite();
			}

			void finishWrite() {
				// When repeats are requested, waits 50 ms before releasing the caller, which
				// spaces out back-to-back sends.
				if (repeat > 0) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {}
				}
				latch.countDown();
			}
		};

		ensureServiceBound(new Thread() {
			public void run() {
				mService.sendIrPattern(anymoteDevice, frequency, pattern, repeat, listener);
			}
		});

		try {
			latch.await(500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ContinuousHolder holdIrPattern(final AnyMoteDevice anymoteDevice, final int frequency, final int[] pattern) {
		
		final ContinuousHolder holder = new ContinuousHolder();
		
		// Resends until the holder is stopped. Each pass is paced by sendIrPattern's wait. There
		// is an extra 400 ms pause after the first send only.
		new Thread() {
			public void run() {
				int times = 0;
				int repeat = 0;
				while( !holder.isStopped() ) {
					
					sendIrPattern(anymoteDevice, frequency, pattern, repeat);
					
					if( times == 0 ) {
						try { Thread.sleep(400); } catch (Exception e){}
					}
					// The repeat counts for successive sends are 0, 0, 1, 1, 2, 2, 3, and then
					// stay at 3 once times reaches 7.
					if( ++times < 7 ) repeat = times / 2;
				}
			}
		}.start();
		
		return holder;
	}
	
	/**
	 * The calls from here through factoryReset use mService directly without queueing, so the
	 * service must already be bound.
	 */
	public String getFirmwareVersion(final AnyMoteDevice anymote, OnValueReadListener firmwareVersionLoadListener) {
		return mService.getFirmwareVersion(anymote, firmwareVersionLoadListener);
	}
	
	public String getHardwareVersion(final AnyMoteDevice anymote, OnValueReadListener hardwareVersionLoadListener) {
		return mService.getHardwareVersion(anymote, hardwareVersionLoadListener);
	}
	
	public String getBatteryLevel(final AnyMoteDevice anymote, OnValueReadListener batteryLevelLoadListener) {
		return mService.getBatteryLevel(anymote, batteryLevelLoadListener);
	}

	public String getDebugData(final AnyMoteDevice anymote, OnValueReadListener batteryLevelLoadListener) {
		return mService.getDebugData(anymote, batteryLevelLoadListener);
	}

	
	public void reboot(final AnyMoteDevice anymote) {
		mService.reboot(anymote);
	}

	public void factoryReset(final AnyMoteDevice anymote) {
		mService.factoryReset(anymote);
	}

	public void rename(final AnyMoteDevice anymote, final String newName) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.rename(anymote, newName);
			}
		});
	}

	public void recordIrPattern(final AnyMoteDevice anymote, final OnRecordListener listener) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.recordIrPattern(anymote, listener);
			}
		});
	}

	public void cancelRecording(final AnyMoteDevice anymote) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.cancelRecording(anymote);
			}
		});
	}

	public void addConnectionChangeListener(final AnyMoteDevice anymote, final OnConnectionEventListener listener) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.addConnectionChangeListener(anymote, listener);
			}
		});
	}

	public void removeConnectionChangeListener(final AnyMoteDevice anymote, final OnConnectionEventListener listener) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.removeConnectionChangeListener(anymote, listener);
			}
		});
	}

	public void listAllowedIds(final AnyMoteDevice anymote, final OnAuthIdListedListener listener) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.listAllowedIds(anymote, listener);
			}
		});
	}

	public void addAuthId(final AnyMoteDevice anymote, final byte[] authId) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.addAuthId(anymote, authId);
			}
		});
	}

	public void removeAuthId(final AnyMoteDevice anymote, final byte[] authId) {
		ensureServiceBound(new Thread() {
			public void run() {
				mService.removeAuthId(anymote, authId);
			}
		});
	}

	public Set<String> getConnectedDeviceAddresses() {
		if (mBound && mService != null) {
			return mService.getConnectedDeviceAddresses();
		} else {
			// When not bound, returns a new empty set rather than null.
			return new TreeSet<String>();
		}
	}
}
