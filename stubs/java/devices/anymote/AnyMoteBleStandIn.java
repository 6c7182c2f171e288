/*
 * Stand-in for an AnyMote IR blaster reached over Bluetooth LE (the device is not here). It holds
 * the device's GATT profile (the IR service ffa0 with its IR characteristic ffa1, which notifies,
 * and the device information service with the firmware revision) for the host's Bluetooth to offer,
 * and, once attached to the app's GATT connection, plays the learning side: after the app writes
 * the start-recording byte (4) to the IR characteristic, a remote's signal pointed at the blaster is
 * notified back in the AnyMote byte form: frequency / 250, each duration as one byte below 128 or
 * as a negated high 7-bit group and a low group, then 0 and the repeat count, in 20-byte packets.
 * It also keeps the auth ids of the phones allowed to connect, in a fixed number of slots (an
 * empty slot is all zeros), on the auth-list characteristic ffa5 (which notifies): after the app
 * writes the list request byte (4) to it, each slot is notified back, one 20-byte id each. Its
 * advertisement (scan record) carries its address, last byte first, in bytes 9 to 14 and the
 * AnyMote mark 0x61 in byte 15.
 */
package devices.anymote;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AnyMoteBleStandIn {

    private static final byte START_RECORDING = 4;
    private static final byte LIST_AUTH_IDS = 4;
    private static final int AUTH_SLOTS = 4;

    private final BluetoothGattService irService;
    private final BluetoothGattService infoService;
    private final BluetoothGattCharacteristic irCharacteristic;
    private final BluetoothGattCharacteristic authListCharacteristic;
    private final List<byte[]> authIds = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    public AnyMoteBleStandIn(String firmwareRevision) {
        irService = new BluetoothGattService(uuid("ffa0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        irCharacteristic = new BluetoothGattCharacteristic(uuid("ffa1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        irCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        irService.addCharacteristic(irCharacteristic);
        authListCharacteristic = new BluetoothGattCharacteristic(uuid("ffa5"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        authListCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        irService.addCharacteristic(authListCharacteristic);

        infoService = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(uuid("2a26"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue(firmwareRevision);
        infoService.addCharacteristic(firmware);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public List<BluetoothGattService> services() {
        return Arrays.asList(irService, infoService);
    }

    public BluetoothGattCharacteristic irCharacteristic() {
        return irCharacteristic;
    }

    /** The scan record the blaster with this address advertises. */
    public static byte[] advertisement(String address) {
        byte[] record = new byte[31];
        String[] bytes = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[14 - i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        record[15] = 0x61;
        return record;
    }

    /** The app's connection to this blaster, whose callback receives the notifications. */
    public void attach(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
    }

    /**
     * A remote control's signal reaching the blaster's receiver. While recording, it is notified to
     * the app and recording ends; returns whether it was recorded.
     */
    public synchronized boolean pointRemoteAt(int frequency, int[] durations) {
        byte[] last = irCharacteristic.getValue();
        if (callback == null || last == null || last.length != 1 || last[0] != START_RECORDING) {
            return false;
        }
        byte[] all = encode(frequency, durations);
        for (int from = 0; from < all.length; from += 20) {
            irCharacteristic.setValue(Arrays.copyOfRange(all, from, Math.min(all.length, from + 20)));
            callback.onCharacteristicChanged(gatt, irCharacteristic);
        }
        return true;
    }

    /** A phone paired with the blaster: its 20-byte auth id takes a free slot. */
    public synchronized void allow(byte[] authId) {
        if (authIds.size() < AUTH_SLOTS) {
            authIds.add(authId.clone());
        }
    }

    /**
     * Answers the app's auth-list request, if one was written: every slot is notified, empty
     * ones as zeros. Returns whether there was a request.
     */
    public synchronized boolean answerAuthListRequest() {
        byte[] last = authListCharacteristic.getValue();
        if (callback == null || last == null || last.length != 1 || last[0] != LIST_AUTH_IDS) {
            return false;
        }
        for (int slot = 0; slot < AUTH_SLOTS; slot++) {
            authListCharacteristic.setValue(slot < authIds.size() ? authIds.get(slot).clone() : new byte[20]);
            callback.onCharacteristicChanged(gatt, authListCharacteristic);
        }
        return true;
    }

    private static byte[] encode(int frequency, int[] durations) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((byte) (frequency / 250));
        for (int d : durations) {
            int high = (d >> 7) & 0x7F;
            int low = d & 0x7F;
            if (high == 0) {
                out.write(low);
            } else {
                out.write(-high);
                out.write(low == 0 ? 1 : low);
            }
        }
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }
}
