package com.cydero.remot.wifi.vnc.connection;

import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;

/** The settings of one VNC connection: where, which password, and how to show the screen. */
public class ConnectionBean implements IConnectionBean {

    private long id;
    private String nickname = "";
    private String address = "";
    private int port = 5900;
    private String userName = "";
    private String password = "";
    private String repeaterId = "";
    private String colorModel = COLORMODEL.C24bit.nameString();
    private String secureConnectionType = "";
    private boolean useLocalCursor;
    private boolean followMouse = true;
    private boolean followPan;
    private boolean useRepeater;
    private boolean keepPassword;
    private boolean showZoomButtons = true;
    private String scaleMode = "FIT_CENTER";
    private String doubleTapAction = "";
    private long forceFull;
    private long lastMetaKeyId;
    private long metaListId;

    @Override public long get_Id() { return id; }
    public void set_Id(long id) { this.id = id; }
    @Override public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    @Override public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    @Override public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    @Override public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    @Override public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    @Override public String getRepeaterId() { return repeaterId; }
    public void setRepeaterId(String repeaterId) { this.repeaterId = repeaterId; }
    @Override public String getColorModel() { return colorModel; }
    public void setColorModel(String colorModel) { this.colorModel = colorModel; }
    @Override public String getSecureConnectionType() { return secureConnectionType; }
    public void setSecureConnectionType(String type) { this.secureConnectionType = type; }
    @Override public boolean getUseLocalCursor() { return useLocalCursor; }
    public void setUseLocalCursor(boolean useLocalCursor) { this.useLocalCursor = useLocalCursor; }
    @Override public boolean getFollowMouse() { return followMouse; }
    public void setFollowMouse(boolean followMouse) { this.followMouse = followMouse; }
    @Override public boolean getFollowPan() { return followPan; }
    public void setFollowPan(boolean followPan) { this.followPan = followPan; }
    @Override public boolean getUseRepeater() { return useRepeater; }
    public void setUseRepeater(boolean useRepeater) { this.useRepeater = useRepeater; }
    @Override public boolean getKeepPassword() { return keepPassword; }
    public void setKeepPassword(boolean keepPassword) { this.keepPassword = keepPassword; }
    @Override public boolean getShowZoomButtons() { return showZoomButtons; }
    public void setShowZoomButtons(boolean showZoomButtons) { this.showZoomButtons = showZoomButtons; }
    @Override public String getScaleModeAsString() { return scaleMode; }
    public void setScaleModeAsString(String scaleMode) { this.scaleMode = scaleMode; }
    @Override public String getDoubleTapActionAsString() { return doubleTapAction; }
    public void setDoubleTapActionAsString(String action) { this.doubleTapAction = action; }
    @Override public long getForceFull() { return forceFull; }
    public void setForceFull(long forceFull) { this.forceFull = forceFull; }
    @Override public long getLastMetaKeyId() { return lastMetaKeyId; }
    public void setLastMetaKeyId(long lastMetaKeyId) { this.lastMetaKeyId = lastMetaKeyId; }
    @Override public long getMetaListId() { return metaListId; }
    public void setMetaListId(long metaListId) { this.metaListId = metaListId; }
}
