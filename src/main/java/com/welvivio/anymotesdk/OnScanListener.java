package com.welvivio.anymotesdk;

/**
 * Also used for WiFi discovery, despite the name onBleDeviceFound.
 */
public interface OnScanListener {
	
	/** indicates to the client that the scanning process has finished. */
	void onScanStopped();

	/** called when a device has been found during the scan */
	void onBleDeviceFound(AnyMoteDevice sender);

}
