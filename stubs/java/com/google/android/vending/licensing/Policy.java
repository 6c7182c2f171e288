/*
 * Stand-in for the Play licence-check policy (com.google.android.vending.licensing, the Play
 * store's licence server, which is not rebuilt).
 */
package com.google.android.vending.licensing;

public interface Policy {

    /** The reason given when the licence is refused. */
    int NOT_LICENSED = 0x0231;
}
