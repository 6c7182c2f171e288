/*
 * Process-wide logging switch: a static flag, off by default, gates the message, warning and
 * one-letter methods. message and warning use a fixed tag, while the one-letter methods take the
 * caller's tag.
 */
package com.cydero.remot.wifi.util;

import android.util.Log;

public final class Debug {
    public static boolean enabled = false;
    private static final String TAG = "WiFiFairy-DefaultLogger";

    public static void on() {
        enabled = true;

    }

    public static void off() {
        enabled = false;
    }

    public static boolean isOn() {
        return enabled;
    }

    /**
     * Writes at error level despite being a plain message.
     */
    public static void message(String text) {
        if (enabled)
            Log.e(TAG, "Message : " + text);
    }

    public static void message(String text, String suffix) {
        if (enabled)
            Log.e(TAG, "Message : " + text + suffix);
    }

    public static void warning(String text) {
        if (enabled)
            Log.w(TAG, "Warning : " + text);
    }

    public static void warning(String text, Exception ex) {
        if (enabled)
            Log.w(TAG, "Warning : " + text + " (" + ex.getMessage() + ")");
    }

    /**
     * The message goes through the gated warning, but the stack trace is printed even when logging
     * is off.
     */
    public static void warning(Exception ex) {
        warning(ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * Writes at warning level, not verbose.
     */
    public static void v(String componentName, String text) {
        // Concatenating with "" turns a null text into the string "null".
        if (enabled)
            Log.w(componentName, "" + text);
    }

    public static void e(String ComponentName, String text) {
        if (enabled)
            Log.e(ComponentName, "" + text);
    }

    public static void d(String componentName, String text) {
        if (enabled)
            Log.d(componentName, "" + text);
    }

    public static void d(String text) {
        if (enabled)
            Log.d(TAG, "" + text);
    }

    public static void w(String componentName, String text) {
        if (enabled)
            Log.w(componentName, "" + text);
    }

    public static void i(String componentName, String text) {
        if (enabled)
            Log.i(componentName, "" + text);
    }

}
