/*
 * Read-only view of the settings a saved connection holds: where to connect and with which
 * credentials, plus color model, secure connection type, repeater, cursor, follow, zoom, scale and
 * double-tap options, and numeric ids.
 */
package com.cydero.remot.wifi.vnc.connection;

interface IConnectionBean {
    String getNickname();

    String getAddress();

    int getPort();

    String getUserName();

    String getPassword();

    String getRepeaterId();

    String getColorModel();

    String getSecureConnectionType();

    boolean getUseLocalCursor();

    boolean getFollowMouse();

    boolean getFollowPan();

    boolean getUseRepeater();

    boolean getKeepPassword();

    boolean getShowZoomButtons();

    String getScaleModeAsString();

    String getDoubleTapActionAsString();

    long getForceFull();

    long get_Id();

    long getLastMetaKeyId();

    long getMetaListId();
}
