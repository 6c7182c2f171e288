/*
 * Browses streams, returning an iterator over the children of the given id.
 */
package com.cydero.remot.wifi.sonos.stream;

import java.util.Iterator;

public interface StreamProvider {

    public Iterator<StreamInfo> browse(String id);
    
}
