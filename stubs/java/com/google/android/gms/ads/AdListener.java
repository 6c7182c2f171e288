/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads, an ad service that is
 * not rebuilt): the callbacks of an ad load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
