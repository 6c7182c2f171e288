/*
 * Stand-in for the Play licence-check StrictPolicy (com.google.android.vending.licensing, the Play
 * store's licence server, which is not rebuilt).
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
