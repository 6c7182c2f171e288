package com.welvivio.anymotesdk.ble.model;

/**
 * One BLE write of at most 20 bytes, with how long the IR command it belongs to takes to
 * transmit, in milliseconds.
 */
public class BlePacket {

	public byte[] pack;
	public long duration;

	public BlePacket(byte[] pack) {
		this.pack = pack;
	}
}
