package com.welvivio.atvp;

import android.content.Context;

/** The Android TV key store under the name the pairing code uses; the same store and identity. */
public class KeyStoreManager extends com.cydero.remot.wifi.androidtv.KeyStoreManager {
    public KeyStoreManager(Context context) {
        super(context);
    }
}
