/*
 * Declares a single hook for handing a ConnectionBean to an implementing object.
 */
package com.cydero.remot.wifi.vnc.connection;

public interface ConnectionSettable {
    void setConnection(ConnectionBean connection);
}
