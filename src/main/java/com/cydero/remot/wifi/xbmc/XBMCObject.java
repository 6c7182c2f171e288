/*
 * Holds a host's connection settings, the method and id of the JSON-RPC request, and player state
 * that other code stores here. getUrl joins ip and port into the endpoint address, and
 * createRepeat steps the repeat mode through REPEAT_CYCLE. Nothing here sends a request; every
 * field is plain state that callers read and write.
 */
package com.cydero.remot.wifi.xbmc;

/**
 * One Kodi (XBMC) host and the JSON-RPC call being built for it, plus the player state read back
 * from it (player, volume, mute, shuffle, repeat, fullscreen).
 */
public class XBMCObject {

    /**
     * The order matters: createRepeat moves to the entry after the current one and wraps from the
     * last entry back to the first.
     */
    private static final String[] REPEAT_CYCLE = {"off", "all", "one"};

    private String name;
    private String ip;
    /**
     * Used by getUrl until setPort replaces it; it is kept as a string and joined into the URL
     * unchanged.
     */
    private String port = "8080";
    private String username;
    private String password;
    private String method;
    /**
     * Starts at 1, and nothing in this class changes it.
     */
    private int id = 1;
    private int playerId;
    private String playerType;
    private int volume;
    /**
     * Public and also set through setMuted; there is no getter, so readers use the field directly.
     */
    public boolean isMuted;
    private boolean shuffled;
    private boolean fullscreen;
    /**
     * Starts at "off", which is the first entry of REPEAT_CYCLE.
     */
    private String repeat = "off";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getId() {
        return id;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    /** The JSON-RPC protocol member and its value. */
    public String getProtocol() {
        return "jsonrpc";
    }

    public String getProtocolVal() {
        return "2.0";
    }

    /** The JSON-RPC endpoint of the host. */
    public String getUrl() {
        return "http://" + ip + ":" + port + "/jsonrpc";
    }

    /** Moves repeat to the next mode: off, all, one, then off again. */
    public void createRepeat() {
        // Linear search for the current mode: "all" at index 1 becomes REPEAT_CYCLE[2] = "one",
        // and "one" at index 2 wraps by (2+1)%3 = 0 to "off".
        for (int i = 0; i < REPEAT_CYCLE.length; i++) {
            if (REPEAT_CYCLE[i].equals(repeat)) {
                repeat = REPEAT_CYCLE[(i + 1) % REPEAT_CYCLE.length];
                return;
            }
        }
        // Reached only when repeat matches no mode, for example null or a different case, since
        // equals is case-sensitive; it resets repeat to "off".
        repeat = REPEAT_CYCLE[0];
    }
}
