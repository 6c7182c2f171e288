/*
 * Callback pair reporting whether a BLE write completed or failed.
 */
package com.welvivio.anymotesdk.ble;

public interface OnBleWriteListener {

	public void onWriteComplete();
	public void onWriteFailed();
}
