package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.ZonePlayer;
import com.cydero.remot.wifi.util.Debug;

import java.util.concurrent.atomic.AtomicBoolean;

import org.cybergarage.http.HTTP;

/**
 * An action to discover a {@link com.cydero.remot.wifi.sonos.SonosWifiRemote SonosWifiRemote}.
 * Attempts to contact the {@link com.cydero.remot.wifi.sonos.SonosWifiRemote SonosWifiRemote}
 */
public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, ZonePlayer, Void> implements SonosWifiRemote.SonosDiscoveryListener {

	private AtomicBoolean isDiscovering = new AtomicBoolean(false);

	public DiscoverAction(OnWifiDiscoveryListener listener) {
		super(listener, null);
	}

	@Override
	public void onPreExecute(OnWifiDiscoveryListener callback) {
		callback.onWifiScanStarted();
	}

	@Override
	public void onProgress(OnWifiDiscoveryListener callback, ZonePlayer... values) {
		ZonePlayer player = values[0];

		// Host and port are taken from the device location URL, and the UDN is passed as the MAC
		// argument.
		String IP = HTTP.getHost(player.getDevice().getLocation());
		String MAC = player.getDevice().getUDN();

		callback.onWifiRemoteDiscovered(IP, Integer.toString(HTTP.getPort(player.getDevice().getLocation())), MAC, player.getGroupName(), RemoteType.SONOS, null);
	}

	@Override
	public void onFail(OnWifiDiscoveryListener callback, Throwable e) {
		// Only an interrupt is reported to the callback, with code 2; other failures produce no
		// callback.
		if(e instanceof InterruptedException) {
			callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
		}
	}


	@Override
	public void onSuccess(OnWifiDiscoveryListener callback, Void isTerminate) {
		callback.onWifiScanStopped();
	}


	/**
	 * The listener is registered and the flag set before the remote starts (onPreExecute is only
	 * posted, so it could run after the wait), so no early device is missed and the wait holds.
	 */
	@Override
	public void execute(Void... noParams) throws InterruptedException {
		((SonosWifiRemote) wifiRemote).registerDiscoveryListener(this);
		((SonosWifiRemote) wifiRemote).setDiscoveryStartTime(System.currentTimeMillis());
		isDiscovering.set(true);

		// A running remote is stopped and started again so that a full new discovery runs and
		// every device is reported.
		if(!((SonosWifiRemote)wifiRemote).isStarted()) {
			((SonosWifiRemote)wifiRemote).start();
		} else {
			((SonosWifiRemote)wifiRemote).stop();
			((SonosWifiRemote)wifiRemote).start();
		}

		// Polls every 100 ms until discoveryFinished clears the flag, which it also calls once the
		// discovery timeout has passed.
		while(isDiscovering.get()) {
			Thread.sleep(100);
			if (((SonosWifiRemote)wifiRemote).isDiscoveryTimedOut()) {
				discoveryFinished();
			}
		}
	}

	@Override
	public void discoveredDevice(ZonePlayer player) {
		Debug.d("DiscoverAction.discoveredDevice: " + player.toString() + " in group: " + player.getGroupName());
		publishProgress(player);
	}

	/**
	 * The remote is stopped once discovery ends. Success is published before the flag is cleared,
	 * so execute returns only after the callback is queued.
	 */
	@Override
	public void discoveryFinished() {
		((SonosWifiRemote)wifiRemote).unregisterDiscoveryListener();
		((SonosWifiRemote)wifiRemote).stop();

		publishSuccess();
		isDiscovering.set(false);
	}

}
