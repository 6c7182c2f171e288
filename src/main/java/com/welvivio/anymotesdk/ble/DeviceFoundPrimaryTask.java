/*
 * Delivers an AnyMote found through the primary remote service UUID to the scan listener.
 * ScanGattCallback posts it so the listener runs on the BleManager handler.
 */
package com.welvivio.anymotesdk.ble;

import com.welvivio.anymotesdk.AnyMoteDevice;

class DeviceFoundPrimaryTask implements Runnable {
	final ScanGattCallback gattCallback;
	final AnyMoteDevice anymote;

	DeviceFoundPrimaryTask(ScanGattCallback gattCallback,
			AnyMoteDevice device) {
		this.gattCallback = gattCallback;
		this.anymote = device;
	}

	@Override
	public void run() {
		gattCallback.connectTask.owner.bleDeviceFoundListener
				.onBleDeviceFound(anymote);
	}
}
