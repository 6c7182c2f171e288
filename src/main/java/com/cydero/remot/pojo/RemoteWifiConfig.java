/*
 * Holds the connection settings for a Wi-Fi controlled device and turns them into a WifiRemote.
 * fromJson and toJson share key names, so a config survives a JSON round trip, with device_type
 * written as the enum constant name. getWifiRemote builds the remote from the stored fields on
 * first use and keeps it. The wifiRemote field and its getter are marked @JsonIgnore so Jackson
 * skips them.
 */
package com.cydero.remot.pojo;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.json.JSONObject;

public class RemoteWifiConfig extends RemoteConfig implements Serializable {
    private String name;
    private RemoteType device_type;
    private String address;
    private int port;
    private String mac;
    private String username;
    private String password;
    private String extra;
    /**
     * The getId/setId overrides below read and write only this field, not whatever RemoteConfig
     * uses for its id.
     */
    private String id;
    @JsonIgnore
    private WifiRemote wifiRemote;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Every key is optional, and an absent key leaves its field null or 0. Parsing stops at the
     * first exception, which is printed and swallowed. Fields set before it are kept, so a
     * non-numeric port leaves mac, username, password and extra unset.
     */
    public static RemoteWifiConfig fromJson(String json) {
        RemoteWifiConfig config = new RemoteWifiConfig();
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has("type")) {
                String jsonType = obj.getString("type");
                Type parsedType = Type.valueOf(jsonType);
                if (parsedType != null) {
                    config.setType(parsedType);
                }
            }
            if (obj.has("device_type")) {
                // Concatenating with "" yields a plain String, and upper-casing lets a value such
                // as "samsung_tv" match the constant SAMSUNG_TV.
                String jsonType = "" + obj.getString("device_type");
                RemoteType parsedType = RemoteType.valueOf(jsonType.toUpperCase());
                if (parsedType != null) {
                    config.setDevice_type(parsedType);
                }
            }

            if (obj.has("id")) {
                config.setId(obj.getString("id"));
            }
            if (obj.has("name")) {
                config.setName(obj.getString("name"));
            }
            if (obj.has("address")) {
                config.setAddress(obj.getString("address"));
            }
            if (obj.has("port")) {
                config.setPort(obj.getInt("port"));
            }
            if (obj.has("mac")) {
                config.setMac(obj.getString("mac"));
            }
            if (obj.has("username")) {
                config.setUsername(obj.getString("username"));
            }
            if (obj.has("password")) {
                config.setPassword(obj.getString("password"));
            }
            if (obj.has("extra")) {
                config.setExtra(obj.getString("extra"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            // If getType() returns null, the exception is thrown before any key is added, and the
            // result is "{}".
            obj.put("type", getType().name());
            obj.put("name", getName());
            // With org.json, putting a null value removes the key. Null fields, including a
            // missing device_type, are therefore left out of the output rather than written as
            // null, and fromJson then skips them.
            obj.put("device_type", getDevice_type() == null ? null : getDevice_type().name());
            obj.put("address", getAddress());
            obj.put("port", getPort());
            obj.put("mac", getMac());
            obj.put("username", getUsername());
            obj.put("password", getPassword());
            obj.put("extra", getExtra());
            obj.put("id", getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RemoteType getDevice_type() {
        return device_type;
    }

    public void setDevice_type(RemoteType device_type) {
        this.device_type = device_type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * The remote is created lazily and cached, so later calls return the same instance and changes
     * made through the setters after the first call do not reach it. A null device_type falls back
     * to SAMSUNG_TV. If createWifiRemote returns null, null is stored and returned, and the next
     * call tries to create the remote again.
     */
    @JsonIgnore
    public WifiRemote getWifiRemote() {
        if (wifiRemote != null) {
            return wifiRemote;
        }
        RemoteType rt = getDevice_type();
        if (rt == null) {
            rt = RemoteType.SAMSUNG_TV;
        }
        WifiRemote wrmt = rt.createWifiRemote(ApplicationContext.getAppContext());
        if (wrmt != null) {
            wrmt.setIpAddress(address);
            wrmt.setPort(port);
            wrmt.setMacAddress(mac);
            wrmt.setUsername(username);
            wrmt.setPassword(password);
            wrmt.setExtraData(extra);
            wrmt.setName(name);
        }

        this.wifiRemote = wrmt;

        return wifiRemote;
    }
}
