package com.welvivio.anymotesdk.ble;

/**
 * Read callbacks with empty defaults, so callers override only the value type they expect.
 */
public class OnValueReadListener {

	public void onIntRead(int value) {}
	public void onStringRead(String value) {}
	public void onByteArrayRead(byte[] value) {}
	
}
