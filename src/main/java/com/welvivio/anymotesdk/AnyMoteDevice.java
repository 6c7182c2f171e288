package com.welvivio.anymotesdk;

import android.content.Context;

import com.welvivio.anymotesdk.ble.OnValueReadListener;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information regarding an AnyMote unit and methods to control it.
 * Please see {@link AnyMoteManager} on setting up the SDK for your app.
 */
public class AnyMoteDevice implements Serializable, Comparable {

    /**
     * Static: setting the context through any one device sets it for every AnyMoteDevice instance.
     */
    private static transient Context mContext;

    private String address;
    private String name;
    /**
     * Transient, and not written by toString, so a device restored by deserialization or
     * fromString has an rssi of 0.
     */
    private transient int rssi;
    private String ipAddress;

    /**
     * Create an empty AnyMoteDevice target.
     */
    public AnyMoteDevice() {}

    /**
     * Create a fully-parameterized AnyMoteDevice target.
     * @param macAddress MAC address of this AnyMote device
     * @param name Name of this AnyMote device
     * @param rssi RSSI of this AnyMote device
     */
    public AnyMoteDevice(String macAddress, String name, int rssi) {
        this.address = macAddress;
        this.name = name;
        this.rssi = rssi;
    }

    /**
     * Used to internally set the context for this AnyMote instance.
     */
    public void setContext(Context ctx) {
        // Keeps only the application context. A null argument leaves any earlier context in place.
        if (ctx != null) mContext = ctx.getApplicationContext();
    }

    private void ensureAddressSet() {
        // An address made only of whitespace counts as unset.
        if (address == null || address.trim().length() == 0) {
            throw new RuntimeException("MAC address this AnyMoteDevice object cannot be null. Please call setAddress(String) first");
        }
    }

    /**
     * Callers run this after ensureAddressSet, so a missing address is reported before a missing
     * context.
     */
    private void ensureContextSet(String callingMethodName) {
        if (mContext == null) {
            throw new RuntimeException("You cannot call " + callingMethodName + "() without setting a context on this AnyMoteDevice object. Please call setContext(Context) first");
        }
    }

    public void connect() {
        ensureAddressSet();
        ensureContextSet("connect");
        AnyMoteManager.getInstance(mContext).connectAnyMote(this);
    }

    /**
     * Does no address or context check. With no context set, this works only if the manager
     * singleton already exists, because getInstance dereferences its argument on first use.
     */
    public boolean isConnected() {
        return AnyMoteManager.getInstance(mContext).isAnyMoteConnected(this);
    }

    public void disconnect() {
        ensureAddressSet();
        ensureContextSet("disconnect");
        AnyMoteManager.getInstance(mContext).disconnectAnyMote(this);
    }

    public String getFirmwareVersion(OnValueReadListener firmwareVersionLoadListener) {
        ensureAddressSet();
        ensureContextSet("getFirmwareVersion");
        return AnyMoteManager.getInstance(mContext).getFirmwareVersion(this, firmwareVersionLoadListener);
    }

    public String getHardwareVersion(OnValueReadListener hardwareVersionLoadListener) {
        ensureAddressSet();
        ensureContextSet("getHardwareVersion");
        return AnyMoteManager.getInstance(mContext).getHardwareVersion(this, hardwareVersionLoadListener);
    }

    public String getBatteryLevel(OnValueReadListener batteryLevelLoadListener) {
        ensureAddressSet();
        ensureContextSet("getBatteryLevel");
        return AnyMoteManager.getInstance(mContext).getBatteryLevel(this, batteryLevelLoadListener);
    }

    public void reboot() {
        ensureAddressSet();
        ensureContextSet("reboot");
        AnyMoteManager.getInstance(mContext).reboot(this);
    };

    public void factoryReset() {
        ensureAddressSet();
        ensureContextSet("factoryReset");
        AnyMoteManager.getInstance(mContext).factoryReset(this);
    };

    public void rename(String newName) {
        ensureAddressSet();
        ensureContextSet("rename");
        AnyMoteManager.getInstance(mContext).rename(this, newName);
    }

    public void sendIrPattern(int frequency, int[] pattern) {
        // A repeat count of 0 is the default.
        sendIrPattern(frequency, pattern, 0);
    }

    public void sendIrPattern(int frequency, int[] pattern, int repeat) {
        ensureAddressSet();
        ensureContextSet("sendIrPattern");
        AnyMoteManager.getInstance(mContext).sendIrPattern(this, frequency, pattern, repeat);
    }

    public ContinuousHolder holdIrPattern(int frequency, int[] pattern) {
        ensureAddressSet();
        ensureContextSet("holdIrPattern");
        return AnyMoteManager.getInstance(mContext).holdIrPattern(this, frequency, pattern);
    }

    public void recordIrPattern(OnRecordListener listener) {
        ensureAddressSet();
        ensureContextSet("recordIrPattern");
        AnyMoteManager.getInstance(mContext).recordIrPattern(this, listener);
    }

    public void cancelRecording() {
        ensureAddressSet();
        ensureContextSet("cancelRecording");
        AnyMoteManager.getInstance(mContext).cancelRecording(this);
    }

    public void addConnectionChangeListener(OnConnectionEventListener listener) {
        ensureAddressSet();
        ensureContextSet("addConnectionChangeListener");
        AnyMoteManager.getInstance(mContext).addConnectionChangeListener(this, listener);
    }

    public void removeConnectionChangeListener(OnConnectionEventListener listener) {
        ensureAddressSet();
        ensureContextSet("removeConnectionChangeListener");
        AnyMoteManager.getInstance(mContext).removeConnectionChangeListener(this, listener);
    }


    public void listAllowedIds(OnAuthIdListedListener listener) {
        ensureAddressSet();
        ensureContextSet("listAllowedIds");
        AnyMoteManager.getInstance(mContext).listAllowedIds(this, listener);
    }

    public void addAuthId(byte[] authId) {
        ensureAddressSet();
        ensureContextSet("addAuthId");
        AnyMoteManager.getInstance(mContext).addAuthId(this, authId);
    }

    public void removeAuthId(byte[] authId) {
        ensureAddressSet();
        ensureContextSet("removeAuthId");
        AnyMoteManager.getInstance(mContext).removeAuthId(this, authId);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public int hashCode() {
        // Only the address contributes, so a null address always hashes to 1.
        int result = 1;
        if (address != null) result += address.toLowerCase(Locale.ROOT).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AnyMoteDevice)) return false;

        AnyMoteDevice other = (AnyMoteDevice) o;
        // Matching addresses are compared without regard to case.
        if(this.address != null && other.address != null && this.address.equalsIgnoreCase(other.address)) {
            return true;
        } else if(this.address == null && other.address == null){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Object another) {
        if(another instanceof AnyMoteDevice) {
            // Both addresses must be non-null. The order is case-sensitive string order. A
            // non-device argument compares as 0.
            return this.address.compareTo(((AnyMoteDevice)another).address);
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // Produces the JSON form read back by fromString, with keys "ip", "mac" and "name".
        // org.json drops a key whose value is null, so unset fields are simply absent.
        String result;
        try {
            JSONObject json = new JSONObject();
            json.put("ip", this.getIpAddress());
            json.put("mac", this.getAddress());
            json.put("name", this.getName());
            result = json.toString();
        } catch (JSONException e) {
            result = super.toString();
        }
        return result;
    }

    public static AnyMoteDevice fromString(String raw) {
        JSONObject json;
        try {
            // Text that is not a JSON object raises a RuntimeException. Missing keys leave the
            // matching field null.
            json = new JSONObject(raw);
        } catch (JSONException e) {
            throw new RuntimeException("Invalid AnyMoteDevice serialized string", e);
        }
        AnyMoteDevice dev = new AnyMoteDevice();

        if (json.has("name")) {
            try {
                dev.setName(json.getString("name"));
            } catch (JSONException e) {}
        }
        if (json.has("mac")) {
            try {
                dev.setAddress(json.getString("mac"));
            } catch (JSONException e) {}
        }
        if (json.has("ip")) {
            try {
                dev.setIpAddress(json.getString("ip"));
            } catch (JSONException e) {}
        }
        return dev;
    }
}
