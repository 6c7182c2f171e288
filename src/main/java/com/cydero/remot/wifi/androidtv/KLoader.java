/*
 * Loads a KeyStoreManager on an AsyncTask background thread and caches it in a static field, so
 * later runs return the same instance. The key store is initialized only when it lacks a server
 * identity alias.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.os.AsyncTask;

public class KLoader extends AsyncTask<Context,Void,KeyStoreManager> {
    static KeyStoreManager sKeyStoreManager;
    @Override
    protected KeyStoreManager doInBackground(Context... contexts) {
       if(sKeyStoreManager==null){
           // Only the first Context passed to execute is used; executing with no arguments makes
           // contexts[0] throw.
           sKeyStoreManager = new KeyStoreManager(contexts[0]);
           if (!sKeyStoreManager.hasServerIdentityAlias()) {
               sKeyStoreManager.initializeKeyStore();
           }
       }
       return sKeyStoreManager;
    }
}
