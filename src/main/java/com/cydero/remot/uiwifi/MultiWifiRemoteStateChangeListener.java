/*
 * Fans each WifiRemote's state changes out to any number of listeners. The listener lists and one
 * root listener per remote are kept in maps keyed by the remote's id, so separate WifiRemote
 * objects with the same id share them. The root listener from getRootListener is the one to attach
 * to the remote; each call on it runs every listener then registered for that id, in the order
 * they were added.
 */
package com.cydero.remot.uiwifi;

import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives listeners externally and forwards a remote's state changes to all listeners registered for it
 */

public class MultiWifiRemoteStateChangeListener {


    private HashMap<String, ArrayList<OnWifiRemoteStateChangeListener>> listeners = new HashMap<>();
    private HashMap<String, OnWifiRemoteStateChangeListener> rootListeners = new HashMap<>();

    /** gets or creates */
    private ArrayList<OnWifiRemoteStateChangeListener> getListenersForRemote(WifiRemote wrem){
        // Because a missing list is created and stored, removeListener and callAllListeners also
        // leave an empty entry for an id not seen before.
        ArrayList<OnWifiRemoteStateChangeListener> ls = listeners.get(wrem.getId());
        if (ls == null){
            ls = new ArrayList<>();
            listeners.put(wrem.getId(), ls);
        }
        return ls;
    }




    /**
     * Duplicates are not filtered, so a listener added twice is called twice for each change.
     */
    public void addListener(WifiRemote wrem, OnWifiRemoteStateChangeListener lstnr) {
        getListenersForRemote(wrem).add(lstnr);
    }


    /**
     * A null listener is ignored, and ArrayList.remove drops only the first matching entry.
     */
    public void removeListener(WifiRemote wrem, OnWifiRemoteStateChangeListener lstnr){
        if (lstnr != null && getListenersForRemote(wrem).contains(lstnr)) {
            getListenersForRemote(wrem).remove(lstnr);
        }
    }

    private void callAllListeners(WifiRemote wrem, WifiRemoteState state){
        for (OnWifiRemoteStateChangeListener listener : getListenersForRemote(wrem)){
            listener.onStateChanged(state);
        }
    }

    /**
     * Cached per id, so repeat calls return the same object that was built on the first call with
     * that remote.
     */
    public OnWifiRemoteStateChangeListener getRootListener(final WifiRemote wrem) {
        OnWifiRemoteStateChangeListener listener = rootListeners.get(wrem.getId());
        if (listener == null){
            listener = new OnWifiRemoteStateChangeListener() {
                @Override
                public void onStateChanged(WifiRemoteState newState) {
                    callAllListeners(wrem, newState);
                }
            };
            rootListeners.put(wrem.getId(), listener);
        }
        return listener;
    }
}
