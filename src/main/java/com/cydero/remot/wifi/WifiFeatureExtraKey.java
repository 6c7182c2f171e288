/*
 * Lists the extra controls a Wi-Fi remote can offer, such as keys, modes and level settings, each
 * with a label for the screen and a numeric id. Each constant either takes its label from the
 * constructor argument or builds it from its own name. The id from _hashCode is the same number
 * that WifiRemote.getExtraKeyForFeature stores in a WifiExtraKey, so getExtraKeyForId can turn
 * such an id back into its constant.
 */
package com.cydero.remot.wifi;

import android.support.annotation.Nullable;

public enum WifiFeatureExtraKey {
    SEEK_TO_TRACK_POSITION,
    MODE_SHUFFLE,
    MODE_REPEAT,
    SCROLL_ASPECT_RATIO("ASPECT"),
    TOGGLE_FULLSCREEN,
    TOGGLE_CROSSFADE,
    PLAY_SPECIFIC_TRACK,
    CONTROL_MULTIPLE_VOLUMES,
    SEND_STRING_TEXT,
    // -- keyboard actions
    KEY_HOME,
    KEY_BACK,
    KEY_INSTANT_REPLAY,
    KEY_SEARCH,
    KEY_EJECT,
    KEY_PLAY,
    KEY_PAUSE,
    KEY_STOP,
    KEY_NEXT_TRACK,
    KEY_PREV_TRACK,
    SET_COLOR,
    SET_SPECIFIC_VOLUME,
    SET_BASS,
    SET_TREBLE,
    SET_BALANCE,
    KEY_LOUDNESS,
    KEY_VOLUME_UP("VOL +"),
    KEY_VOLUME_DOWN("VOL -"),
    KEY_ARROW_UP,
    KEY_ARROW_DOWN,
    KEY_ARROW_LEFT,
    KEY_ARROW_RIGHT,
    KEY_SELECT,
    KEY_CHANNEL_UP("CH +"),
    KEY_CHANNEL_DOWN("CH -"),
    KEY_CHANNEL_LIST,
    KEY_EXIT,
    KEY_HDMI,
    KEY_HDMI_1,
    KEY_HDMI_2,
    KEY_HDMI_3,
    KEY_HDMI_4,
    KEY_MENU,
    KEY_MUTE,
    KEY_POWER_OFF,
    KEY_APP_LIST,
    KEY_TITLE,
    KEY_INFO,
    KEY_FAST_FORWARD("FFWD"),
    KEY_FAST_BACKWARD("FBWD"),
    KEY_STAR("*"),
    KEY_POWER_ON,
    FULL_KEYBOARD("KEYBOARD"),
    KEY_TAB("TAB"),
    KEY_MOUSE_CURSOR("MOUSE CURSOR")
    ;


    private String displayName;

    WifiFeatureExtraKey() {
        // Removes every "KEY_" and then turns underscores into spaces, so KEY_ARROW_UP shows as
        // "ARROW UP" and SET_BASS as "SET BASS".
        this.displayName = name().replaceAll("KEY_","").replaceAll("_"," ");
    }

    WifiFeatureExtraKey(String displayName){
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public static WifiFeatureExtraKey getExtraKeyForId(int id){
        for(WifiFeatureExtraKey extraKey : WifiFeatureExtraKey.values()){
            if(extraKey._hashCode() == id)
                return extraKey;
        }
        return null;
    }

    public int _hashCode(){
        // Ordinal plus the hash of the constant's name, added in int arithmetic, so a large sum
        // wraps. Reordering the constants changes every id, so ids saved earlier would no longer
        // match.
        return ordinal() + (name() != null ? name().hashCode() : 0);
    }

}
