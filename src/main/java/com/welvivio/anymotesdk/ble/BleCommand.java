/*
 * Represents one GATT operation on a characteristic for an AnyMoteConnection. run waits on the
 * connection's semaphore, then performs the operation directly for writes and through the
 * connection handler for every other type. Commands are equal when they hold the same
 * characteristic object and operation type, and they are ordered by the numeric type constant.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.welvivio.anymotesdk.util.AnyLog;

public class BleCommand implements Comparable<BleCommand>, Runnable {
	/**
	 * The numeric values set the order used by compareTo and index the names in toString.
	 */
	public static final int ENABLE_NOTIFICATION = 0x00;
	public static final int DISABLE_NOTIFICATION = 0x01;
	public static final int WRITE = 0x02;
	public static final int READ = 0x03;
	public static final int DISCONNECT = 0x04;
	public static final int UPDATE_RSSI = 0x05;
	public static final int DISCOVER_SERVICES = 0x06;
	public static final int CONNECT = 0x08;

	private final BluetoothGattCharacteristic field;
	private final int operationType;
	private AnyMoteConnection con;

	public BleCommand(AnyMoteConnection connection, int operationType,
			BluetoothGattCharacteristic field) {
		this.operationType = operationType;
		this.field = field;
		con = connection;
	}

	@Override
	public boolean equals(Object another) {
		return this == another
				|| (another instanceof BleCommand
						&& this.field == ((BleCommand) another).field && this.operationType == ((BleCommand) another).operationType);
	}

	@Override
	public String toString() {
		// Indexed by operationType, so this array must stay aligned with the constants; index 7
		// holds a name with no constant in this class.
		String[] optype = { "NOTIF_ENABLE", "NOTIF_DISABLE", "WRITE", "READ",
				"DISCONNECT", "UPDATE_RSSI", "DISCOVER_SERVICES", "SCAN", "CONNECT" };
		return "{" + optype[operationType] + "}";
	}

	@Override
	public int compareTo(BleCommand that) {
		// Lower type values sort first: WRITE (2) compared with READ (3) returns -1.
		return (this.field == that.field && this.operationType == that.operationType) ? 0
				: (this.operationType < that.operationType ? -1 : 1);
	}

	@Override
	public void run() {
		try {
			// Blocks until the connection hands out its semaphore; an interrupt skips the
			// operation and only prints the trace.
			con.acquireSemaphore(this);

			// writes run on the calling thread, everything else on the connection handler
			if (operationType == WRITE)
				doWork();
			else
				con.handler.post(new Runnable() {
					@Override
					public void run() {
						doWork();
					}
				});

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void doWork() {
		try {
			// Nothing happens without a GATT client. Exceptions thrown inside are caught and
			// printed, so callers do not see them.
			if (con.mGatt != null) {
				BluetoothGattCharacteristic c = field;
				switch (operationType) {
				case ENABLE_NOTIFICATION:
					// With a descriptor, notifications are switched on locally and the standard
					// enable value is written to the first descriptor. Without one, a single byte
					// 0x04 is written with no response expected.
					if (c.getDescriptors().size() > 0) {
						con.mGatt.setCharacteristicNotification(c, true);
						BluetoothGattDescriptor descriptor = c
								.getDescriptors().get(0);
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						con.mGatt.writeDescriptor(descriptor);
					} else {
						con.mGatt.setCharacteristicNotification(c, true);
						c.setValue(new byte[] { 0x04 });
						c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						con.mGatt.writeCharacteristic(c);
					}

					break;
				case DISABLE_NOTIFICATION:
					if (c.getDescriptors().size() > 0) {
						con.mGatt.setCharacteristicNotification(c, false);
						BluetoothGattDescriptor descriptor = c
								.getDescriptors().get(0);
						descriptor
								.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						con.mGatt.writeDescriptor(descriptor);
					} else {
						con.mGatt.setCharacteristicNotification(c, false);
						c.setValue(new byte[] { 0x04 });
						c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						con.mGatt.writeCharacteristic(c);
					}
					break;
				case WRITE:
					// Sends whatever value the caller already set on the characteristic. The
					// boolean only tells whether the request was started, and it is just logged.
					boolean res = con.mGatt.writeCharacteristic(c);
					AnyLog.log("AnyMote BleCommand", "write char result: " + res);
					break;
				case READ:
					con.mGatt.readCharacteristic(c);
					break;
				case DISCONNECT:
					if (con.mGatt != null)
						con.mGatt.disconnect();
					break;
				case UPDATE_RSSI:
					if (con.mGatt != null)
						con.mGatt.readRemoteRssi();
					break;
				case DISCOVER_SERVICES:
					// LG devices need service discovery off the handler thread
					if (Build.MANUFACTURER != null
							&& Build.MANUFACTURER.toUpperCase().trim()
									.equals("LGE")) {
						new Thread() {
							@Override
							public void run() {
								con.mGatt.discoverServices();
							}
						}.start();
					} else
						con.mGatt.discoverServices();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
