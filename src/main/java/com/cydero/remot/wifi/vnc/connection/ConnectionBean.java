/*
 * A plain settings holder for one VNC connection, read through IConnectionBean getters. Only
 * address, port, password, color model, local cursor and keep-password can be changed here; every
 * other field keeps its initial value. Text settings start as empty strings rather than null. The
 * defaults give port 5900, the 24-bit color model, fit-center scaling, and both mouse following
 * and zoom buttons switched on.
 */
package com.cydero.remot.wifi.vnc.connection;

import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;

/** The settings of one VNC connection: where, which password, and how to show the screen. */
public class ConnectionBean implements IConnectionBean {

    private long id;
    private String nickname = "";
    private String address = "";
    /**
     * 5900 is the standard VNC port for the first display.
     */
    private int port = 5900;
    private String userName = "";
    /**
     * Used by initConnection for VNC authentication, where only the first 8 characters form the
     * DES key.
     */
    private String password = "";
    private String repeaterId = "";
    /**
     * Stored as the model's name string. initConnection compares it with each COLORMODEL's
     * nameString and keeps its current model when none matches.
     */
    private String colorModel = COLORMODEL.C24bit.nameString();
    private String secureConnectionType = "";
    private boolean useLocalCursor;
    private boolean followMouse = true;
    private boolean followPan;
    private boolean useRepeater;
    private boolean keepPassword;
    private boolean showZoomButtons = true;
    /**
     * Kept as a string and returned unchanged by getScaleModeAsString.
     */
    private String scaleMode = "FIT_CENTER";
    private String doubleTapAction = "";
    private long forceFull;
    private long lastMetaKeyId;
    private long metaListId;

    /**
     * There is no setter for id here, so it stays 0 unless set elsewhere.
     */
    @Override
    public long get_Id() {
        return id;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getRepeaterId() {
        return repeaterId;
    }

    @Override
    public String getColorModel() {
        return colorModel;
    }

    public void setColorModel(String colorModel) {
        this.colorModel = colorModel;
    }

    @Override
    public String getSecureConnectionType() {
        return secureConnectionType;
    }

    @Override
    public boolean getUseLocalCursor() {
        return useLocalCursor;
    }

    public void setUseLocalCursor(boolean useLocalCursor) {
        this.useLocalCursor = useLocalCursor;
    }

    @Override
    public boolean getFollowMouse() {
        return followMouse;
    }

    @Override
    public boolean getFollowPan() {
        return followPan;
    }

    @Override
    public boolean getUseRepeater() {
        return useRepeater;
    }

    @Override
    public boolean getKeepPassword() {
        return keepPassword;
    }

    public void setKeepPassword(boolean keepPassword) {
        this.keepPassword = keepPassword;
    }

    @Override
    public boolean getShowZoomButtons() {
        return showZoomButtons;
    }

    @Override
    public String getScaleModeAsString() {
        return scaleMode;
    }

    @Override
    public String getDoubleTapActionAsString() {
        return doubleTapAction;
    }

    @Override
    public long getForceFull() {
        return forceFull;
    }

    @Override
    public long getLastMetaKeyId() {
        return lastMetaKeyId;
    }

    @Override
    public long getMetaListId() {
        return metaListId;
    }
}
