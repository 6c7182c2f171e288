/*
 * Filters BLE scan results for AnyMote devices by comparing each device's address with an address
 * embedded in its advertisement record. Two shared lists drive it: addresses already reported are
 * ignored, and a non-empty checking list blocks every other device until the current one is
 * resolved. A match creates an AnyMoteDevice and posts the listener call to the BleManager
 * handler. ScanGattCallback also writes both lists and reads isStopped.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnScanListener;
import com.welvivio.anymotesdk.util.AnyLog;
import com.welvivio.anymotesdk.util.Util;

import java.util.ArrayList;

class AnyMoteLeScanCallback implements BluetoothAdapter.LeScanCallback {

	private static final String LOG_TAG = "AnyMote Discovery";

	BluetoothAdapter bleAdapter;
	AnyMoteService mContext;
	Handler mHandler;
	OnScanListener bleDeviceFoundListener;
	ArrayList<String> foundDevicesAddresses = new ArrayList<String>();
	/**
	 * Acts as a one-device lock: while it holds an address, onLeScan skips all other results.
	 */
	ArrayList<String> checkingDevicesAddresses = new ArrayList<String>();
	boolean isStopped = false;

	public AnyMoteLeScanCallback(AnyMoteService ctx, BluetoothAdapter adapter,
			Handler handler, OnScanListener listener) {
		bleAdapter = adapter;
		mContext = ctx;
		mHandler = handler;
		bleDeviceFoundListener = listener;
	}

	public void stop() {
		isStopped = true;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi,
			byte[] scanRecord) {
		final String addr = device.getAddress();
		if (foundDevicesAddresses.contains(addr)) {
			AnyLog.log(LOG_TAG, device.getName()
					+ " was previously found, ignoring - " + this);
			return;
		}

		if (checkingDevicesAddresses.size() > 0) {
			AnyLog.log(LOG_TAG, "already checking another device, skipping "
					+ device.getName());
			return;
		}
		checkingDevicesAddresses.add(addr);
		// the advertised record carries the device address in reverse byte order
		if (scanRecord.length >= 16 && scanRecord[15] == 0x61) {
			String advertisedAddress = "";
			// Reads indexes 14 down to 9, six bytes, each prefixed with a colon. The leading colon
			// is stripped next, giving six colon-separated pairs to compare with getAddress.
			for (int i = 14; i > 8; i--) {
				advertisedAddress += ":" + Util.scanByteToHex(scanRecord[i]);
			}
			if (advertisedAddress.length() > 0)
				advertisedAddress = advertisedAddress.substring(1);
			if (device.getAddress().equals(advertisedAddress)) {
				final AnyMoteDevice anymote = new AnyMoteDevice(
						device.getAddress(), device.getName(), rssi);
				anymote.setContext(mContext);

				// The address is recorded before the lock is released, so later results from this
				// device are ignored.
				foundDevicesAddresses.add(advertisedAddress);
				checkingDevicesAddresses.remove(addr);

				BleManager.getInstance(mContext).getHandler()
						.post(new Runnable() {
							@Override
							public void run() {
								bleDeviceFoundListener
										.onBleDeviceFound(anymote);
							}
						});
				return;
			}
		}
		if (AnyMoteManager.HANDLE_ANYMOTUIONOS) {
		}
		checkingDevicesAddresses.remove(checkingDevicesAddresses.remove(addr));
	}
}
