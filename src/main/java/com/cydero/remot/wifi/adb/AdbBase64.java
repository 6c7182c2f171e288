package com.cydero.remot.wifi.adb;

/** Base64 as the platform does it, for the public key ADB devices are shown. */
public interface AdbBase64 {
    String encodeToString(byte[] data);
}
