package com.cydero.remot.wifi;

import java.io.Serializable;

/**
 * One addressable part of a Wi-Fi remote: a speaker of a group, a light, a TV input.
 */
public class WifiUnit implements Serializable {

    private String id;
    private String name;
    private String iconUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
