/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.cydero.remot.wifi.ottoevents;

public class ZopimInitialized {

}
