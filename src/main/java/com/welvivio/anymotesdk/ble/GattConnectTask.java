/*
 * Opens a GATT connection to a scanned device with a new ScanGattCallback, which later reads this
 * task's owner, device and rssi to report a match.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothDevice;

class GattConnectTask implements Runnable {
	final AnyMoteLeScanCallback owner;
	final BluetoothDevice device;
	final int rssi;

	GattConnectTask(AnyMoteLeScanCallback owner, BluetoothDevice device,
			int rssi) {
		this.owner = owner;
		this.device = device;
		this.rssi = rssi;
	}

	@Override
	public void run() {
		device.connectGatt(owner.mContext, BleManager.AUTO_RECONNECT,
				new ScanGattCallback(this));
	}
}
