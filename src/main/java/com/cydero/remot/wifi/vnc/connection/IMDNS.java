/*
 * Callbacks for mDNS discovery: startup outcome, then notifications carrying the affected
 * connection and the current table.
 */
package com.cydero.remot.wifi.vnc.connection;

import java.util.Hashtable;

public interface IMDNS {

    void onMDNSstartupCompleted(boolean success);

    void onMDNSnotify(String typeStatusString, ConnectionBean conn, Hashtable<String, ConnectionBean> availableConnections);
}
