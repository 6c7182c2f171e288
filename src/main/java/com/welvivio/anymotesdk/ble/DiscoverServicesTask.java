/*
 * Starts GATT service discovery once ScanGattCallback posts it to the scan callback's handler
 * after connecting; results arrive in onServicesDiscovered.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothGatt;

class DiscoverServicesTask implements Runnable {
	final ScanGattCallback gattCallback;
	final BluetoothGatt gatt;

	DiscoverServicesTask(ScanGattCallback gattCallback,
			BluetoothGatt gatt) {
		this.gattCallback = gattCallback;
		this.gatt = gatt;
	}

	@Override
	public void run() {
			gatt.discoverServices();
	}
}
