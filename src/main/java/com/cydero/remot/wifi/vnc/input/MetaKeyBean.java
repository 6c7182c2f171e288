/*
 * Pairs a MetaKeyBase with modifier flags and forwards name and keysym reads to it, so callers
 * handle one object. The static constants give the four arrow keys and the left Super key, each
 * with no modifiers held.
 */
package com.cydero.remot.wifi.vnc.input;

import android.view.KeyEvent;

/** A key together with the modifier flags (KeyEvent meta state) to hold while it is sent. */
public class MetaKeyBean {

    public static final MetaKeyBean keyArrowUp = new MetaKeyBean(new MetaKeyBase("Up", 0xff52, KeyEvent.KEYCODE_DPAD_UP), 0);
    public static final MetaKeyBean keyArrowDown = new MetaKeyBean(new MetaKeyBase("Down", 0xff54, KeyEvent.KEYCODE_DPAD_DOWN), 0);
    public static final MetaKeyBean keyArrowLeft = new MetaKeyBean(new MetaKeyBase("Left", 0xff51, KeyEvent.KEYCODE_DPAD_LEFT), 0);
    public static final MetaKeyBean keyArrowRight = new MetaKeyBean(new MetaKeyBase("Right", 0xff53, KeyEvent.KEYCODE_DPAD_RIGHT), 0);
    /**
     * Built with the two-argument MetaKeyBase constructor, so its Android key code is -1, unlike
     * the arrow keys.
     */
    public static final MetaKeyBean keyWinKey = new MetaKeyBean(new MetaKeyBase("Super_L", 0xffeb), 0);

    private final MetaKeyBase base;
    private final int metaFlags;

    public MetaKeyBean(MetaKeyBase base, int metaFlags) {
        this.base = base;
        this.metaFlags = metaFlags;
    }

    public String getName() {
        return base.getName();
    }

    public int getKeySym() {
        return base.getKeySym();
    }

    public int getMetaFlags() {
        return metaFlags;
    }
}
