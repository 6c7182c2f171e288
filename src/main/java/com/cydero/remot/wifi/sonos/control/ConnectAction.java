package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ZonePlayer;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An action to connect a {@link com.cydero.remot.wifi.sonos.SonosWifiRemote SonosWifiRemote}.
 * Creates an attempted discovery for a given address, then sets that as the current controlled group
 */
public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> implements SonosWifiRemote.SonosDiscoveryListener {

	/**
	 * Set at the start of execute and cleared in discoveryFinished; execute waits while it is true.
	 */
	private AtomicBoolean isConnecting = new AtomicBoolean(false);
	
	public ConnectAction(OnWifiConnectCallback listener, Void... params) {
		super(listener, null, params);
	}
	
	@Override
	public void onFail(OnWifiConnectCallback callback, Throwable e) {
		// NoRouteToHostException and UnknownHostException are both IOExceptions, so they must be
		// tested first. Codes: 1 no route, 3 unknown host, 2 other I/O, 0 anything else.
		if(e instanceof NoRouteToHostException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
		}
		else if(e instanceof UnknownHostException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
		}
		else if(e instanceof IOException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
		}
		else {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
		}
	}
		
	/**
	 * The listener is registered and the flag set before execute starts discovery (onPreExecute
	 * is only posted, so it could run after the wait). If the flag were set later, a fast
	 * discoveryFinished could be overwritten and execute would wait forever.
	 */
	@Override
	public void execute(Void... noParams) throws InterruptedException {
		((SonosWifiRemote)wifiRemote).registerDiscoveryListener(this);
		((SonosWifiRemote)wifiRemote).setDiscoveryStartTime(System.currentTimeMillis());
		isConnecting.set(true);
		
		// Discovery is started only if the remote is stopped or has no groups.
		if(!((SonosWifiRemote)wifiRemote).isStarted() || ((SonosWifiRemote)wifiRemote).getGroups().length == 0) {
			((SonosWifiRemote)wifiRemote).start();
		}
		
		// Polls every 100 ms. Only discoveryFinished clears the flag, so the action waits until
		// discovery ends, or calls it once the discovery timeout has passed.
		while(isConnecting.get()) {
			Thread.sleep(100);
			if (((SonosWifiRemote)wifiRemote).isDiscoveryTimedOut()) {
				discoveryFinished();
			}
		}
	}
	
	@Override
	public void onSuccess(OnWifiConnectCallback callback, Void noResponse) {
		callback.onDeviceConnected();
	}
	
	@Override
	public void discoveredDevice(ZonePlayer player) {
		// A player matches when its UDN equals the stored MAC address or its IP equals the stored
		// IP.
		if(wifiRemote.getMacAddress().equals(player.getDevice().getUDN()) || 
				wifiRemote.getIpAddress().equals(player.getIpAddress())) {
            
			((SonosWifiRemote)wifiRemote).setCurrentControlledGroupUDN(wifiRemote.getMacAddress());
            player.setListener(((SonosWifiRemote)wifiRemote));
            State.setZoneGroup(((SonosWifiRemote)wifiRemote).getCurrentControlledGroup());
        }
	}

	@Override
	public void discoveryFinished() {
		if(!wifiRemote.isConnected()) {
			publishFailure(new NoRouteToHostException());
		} else {
			publishSuccess();
		}
		
		((SonosWifiRemote)wifiRemote).unregisterDiscoveryListener();
		
		// Cleared last, after the result is published and the listener removed, which releases
		// execute.
		isConnecting.set(false);
	}
}
