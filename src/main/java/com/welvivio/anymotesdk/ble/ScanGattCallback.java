/*
 * Handles the GATT connection used to probe a scanned device for an AnyMote service. Once
 * connected, it posts service discovery to the scan callback's handler. When services arrive, it
 * searches for the primary remote UUID, and for the alternate one only if the primary is absent. A
 * match records the address in the owner's found list and posts a listener task to the BleManager
 * handler. The device is disconnected whether or not it matched, its checking entry is released,
 * and scanning restarts unless the owner was stopped.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.util.AnyLog;

import java.util.List;

class ScanGattCallback extends BluetoothGattCallback {
	private static final String LOG_TAG = "AnyMote Discovery";

	final GattConnectTask connectTask;

	ScanGattCallback(GattConnectTask connectTask) {
		this.connectTask = connectTask;

	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			AnyLog.log(LOG_TAG, "connected to " + connectTask.device.getName()
					+ ", looking for remote service");
			connectTask.owner.mHandler.post(new DiscoverServicesTask(this,
					gatt));
		}
		if (newState == BluetoothProfile.STATE_CONNECTING) {
			AnyLog.log(LOG_TAG, "connecting to " + connectTask.device.getName());
		}
		if (newState == BluetoothProfile.STATE_DISCONNECTING) {
			AnyLog.log(LOG_TAG,
					"disconnecting from " + connectTask.device.getName());
		}

		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			AnyLog.log(LOG_TAG,
					"disconnecting from " + connectTask.device.getName());
			// Closing on disconnect releases the client, so this gatt object must not be used
			// afterward.
			if (gatt != null)
				gatt.close();
		}
		super.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
		AnyLog.log(LOG_TAG,
				"services discovered for " + gatt.getDevice().getName());
		boolean found = false;
		List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService bgs : services) {
			// The loop does not stop at a match, so a UUID listed twice is reported twice.
			if (bgs.getUuid().toString().equals(BleUuid.BLE_REMOTE_SERVICE_UUID)) {
				found = true;
				// this is anymote
				final AnyMoteDevice anymote = new AnyMoteDevice(
						connectTask.device.getAddress(),
						connectTask.device.getName(), connectTask.rssi);

				connectTask.owner.foundDevicesAddresses.add(gatt.getDevice()
						.getAddress());
				BleManager.getInstance(connectTask.owner.mContext).getHandler()
						.post(new DeviceFoundPrimaryTask(this, anymote));

				super.onServicesDiscovered(gatt, status);
				gatt.disconnect();
			}
		}

		if (!found) {
			for (BluetoothGattService bgs : services) {
				if (bgs.getUuid().toString()
						.equals(BleUuid.BLE_ALT_REMOTE_SERVICE_UUID)) {
					found = true;
					// this is anymote
					final AnyMoteDevice anymote = new AnyMoteDevice(
							connectTask.device.getAddress(),
							connectTask.device.getName(), connectTask.rssi);

					connectTask.owner.foundDevicesAddresses.add(gatt
							.getDevice().getAddress());

					BleManager.getInstance(connectTask.owner.mContext)
							.getHandler()
							.post(new DeviceFoundSecondaryTask(this, anymote));

					super.onServicesDiscovered(gatt, status);
					gatt.disconnect();
				}
			}
		}
		if (!found)
			gatt.disconnect();
		// Releasing the device here, matched or not, lets the scan callback examine the next
		// device.
		connectTask.owner.checkingDevicesAddresses.remove(gatt.getDevice()
				.getAddress());
		// stop() only takes effect here: it keeps scanning from being restarted with the owner as
		// callback.
		if (!connectTask.owner.isStopped)
			connectTask.owner.bleAdapter.startLeScan(connectTask.owner);
	}
}
