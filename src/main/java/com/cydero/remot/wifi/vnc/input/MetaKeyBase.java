package com.cydero.remot.wifi.vnc.input;

/** A named key as an X11 keysym, the value RFB key events carry, with its Android key code. */
public class MetaKeyBase {

    private final String name;
    private final int keySym;
    private final int keyEvent;

    public MetaKeyBase(String name, int keySym) {
        this(name, keySym, -1);
    }

    public MetaKeyBase(String name, int keySym, int keyEvent) {
        this.name = name;
        this.keySym = keySym;
        this.keyEvent = keyEvent;
    }

    public String getName() {
        return name;
    }

    public int getKeySym() {
        return keySym;
    }
}
