/*
 * Delivers an AnyMote found through the alternate remote service UUID to the scan listener.
 * ScanGattCallback posts it so the listener runs on the BleManager handler.
 */
package com.welvivio.anymotesdk.ble;

import com.welvivio.anymotesdk.AnyMoteDevice;

class DeviceFoundSecondaryTask implements Runnable {
	final ScanGattCallback gattCallback;
	final AnyMoteDevice anymote;

	DeviceFoundSecondaryTask(ScanGattCallback gattCallback,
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
