/*
 * Shared string constants: a preferences file name, a connection key, and the key names under
 * which single preference values are stored and read.
 */
package com.cydero.remot.wifi.vnc.util;

public class Constants {
    public final static String PREFSNAME = "MultiVNC";
    public final static String CONNECTION = "CONNECTION";
    public final static String PREFS_KEY_MOUSEBUTTONS = "showMouseButtons";
    public final static String PREFS_KEY_APPSTARTS = "appStarts";
    public final static String PREFS_KEY_SUPPORTDLG = "showSupportDialog";
    public final static String PREFS_KEY_COMMERCIALDLG = "showCommercialDialog";
    public final static String PREFS_KEY_POINTERHIGHLIGHT = "doPointerHighlight";
}
