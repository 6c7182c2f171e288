/*
 * A TV remote variant that narrows the base class's feature list to a fixed set of navigation,
 * media, channel, volume and power keys. It also adds a table of extra keys, each an id paired
 * with a label. When one of those ids is sent, it is delivered as a key-down packet followed by a
 * key-up packet through the inherited connection and packer.
 */
package com.cydero.remot.wifi.androidtv;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;

import java.util.ArrayList;
import java.util.List;

public class SonyAndroidTvWifiRemote extends AndroidTvWifiRemote {
    public SonyAndroidTvWifiRemote() {

    }

    public SonyAndroidTvWifiRemote(Context ctxt) {
        super(ctxt);
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // The loop walks WifiFeature.values() and keeps only the listed cases, so the result
        // follows the enum's declaration order, not the case order. The switch has no default, so
        // unlisted features are skipped.
        ArrayList<WifiFeature> basicFeatures = new ArrayList<WifiFeature>();

        for (WifiFeature f : WifiFeature.values()) {
            switch (f) {
                case KEY_POWEROFF:
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_UP:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_SELECT:
                case KEY_BACK:
                case KEY_HOME:
                case KEY_MENU:
                case KEY_CHANNEL_DOWN:
                case KEY_CHANNEL_UP:
                case KEY_VOLUME_DOWN:
                case KEY_VOLUME_UP:
                case KEY_CHANNEL_LIST:
                    basicFeatures.add(f);
            }
        }

        return basicFeatures;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // Returns a new list on each call, built with an anonymous ArrayList subclass whose
        // initializer adds each id and label pair. sendExtraKey recognises exactly these ids.
        return new ArrayList<WifiExtraKey>() {{
            add(new WifiExtraKey(242, "ANTENNA"));
            add(new WifiExtraKey(252, "AUDIO DESC"));
            add(new WifiExtraKey(254, "AUDIO DESC DOWN"));
            add(new WifiExtraKey(253, "AUDIO DESC UP"));
            add(new WifiExtraKey(256, "CONTENTS MENU"));
            add(new WifiExtraKey(230, "DATA SVC"));
            add(new WifiExtraKey(178, "INPUT TV"));
            add(new WifiExtraKey(249, "COMPONENT 1"));
            add(new WifiExtraKey(250, "COMPONENT 2"));
            add(new WifiExtraKey(247, "COMPOSITE 1"));
            add(new WifiExtraKey(248, "COMPOSITE 2"));
            add(new WifiExtraKey(243, "HDMI 1"));
            add(new WifiExtraKey(244, "HDMI 2"));
            add(new WifiExtraKey(245, "HDMI 3"));
            add(new WifiExtraKey(246, "HDMI 4"));
            add(new WifiExtraKey(251, "VGA 1"));
            add(new WifiExtraKey(257, "MEDIA CTX MENU"));
            add(new WifiExtraKey(241, "NET"));
            add(new WifiExtraKey(234, "NUMBER"));
            add(new WifiExtraKey(177, "WAKE"));
            add(new WifiExtraKey(232, "RADIO"));
            add(new WifiExtraKey(237, "SAT"));
            add(new WifiExtraKey(238, "SAT BS"));
            add(new WifiExtraKey(239, "SAT CS"));
            add(new WifiExtraKey(240, "SAT SVC"));
            add(new WifiExtraKey(233, "TELETEXT"));
            add(new WifiExtraKey(235, "ANALOG"));
            add(new WifiExtraKey(236, "DIGITAL"));
            add(new WifiExtraKey(258, "TIMER"));
            add(new WifiExtraKey(255, "ZOOM"));
        }};
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        super.sendExtraKey(extraKey);

        if (extraKey != null) {
            switch (extraKey.getId()) {
                case 242: // ANTENNA
                case 252: // AUDIO DESC
                case 254: // AUDIO DESC DOWN
                case 253: // AUDIO DESC UP
                case 256: // CONTENTS MENU
                case 230: // DATA SVC
                case 178: // INPUT TV
                case 249: // COMPONENT 1
                case 250: // COMPONENT 2
                case 247: // COMPOSITE 1
                case 248: // COMPOSITE 2
                case 243: // HDMI 1
                case 244: // HDMI 2
                case 245: // HDMI 3
                case 246: // HDMI 4
                case 251: // VGA 1
                case 257: // MEDIA CTX MENU
                case 241: // NET
                case 234: // NUMBER
                case 177: // WAKE
                case 232: // RADIO
                case 237: // SAT
                case 238: // SAT BS
                case 239: // SAT CS
                case 240: // SAT SVC
                case 233: // TELETEXT
                case 235: // ANALOG
                case 236: // DIGITAL
                case 258: // TIMER
                case 255: // ZOOM
                    // These key need two commands to be sent
                    // down and up
                    tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_DOWN,
                            extraKey.getId()));

                    // Add delay between the two commands
                    try { Thread.sleep(30); } catch (Exception e) { }

                    tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_UP,
                            extraKey.getId()));
            }
        }
    }
}
