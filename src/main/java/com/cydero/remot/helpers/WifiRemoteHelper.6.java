package com.cydero.remot.helpers;

import android.graphics.Color;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverItunes;
import com.cydero.remot.model.wifi.WifiSaverXbmc;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Turns a discovered WifiRemote into a saved RemoteObj, with one builder per remote type.
 */
public class WifiRemoteHelper {

    /**
     * Builds a Boxee remote whose layout depends on the features the device reports. Full
     * navigation gives a TV layout, and everything else goes into a 4-column grid.
     */
    private void saveBoxeeRemote(WifiRemote wrmt) {
        Random rand = new Random();
        // Report to server.
        reportAddedRemote(wrmt, RemoteType.BOXEE.getServerId());
        // A negative randomly generated ID for the remote will effectively and naively decrease chance of
        // conflict with other remotes
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        // Set remote basics
        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("Boxee");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        // The path name is built from the id, so setId must run first. An id of -12345 gives
        // "-12345.json". nextInt can return 0, so the id can also be 0.
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        // The following flags it as a specific Wifi remote.
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        // This one list drives both the TV-layout check and the grid loop below.
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

        // Add how the remote will look like
        if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
                && feats.contains(WifiFeature.KEY_ARROW_LEFT)
                && feats.contains(WifiFeature.KEY_ARROW_UP)
                && feats.contains(WifiFeature.KEY_ARROW_RIGHT)
                && feats.contains(WifiFeature.KEY_SELECT)) {
            // It's a complex TV remote
            remote.setIs_tv(true);
            // The TV layout is built only when all four arrows and select are supported. Otherwise
            // tv_buttons is never set here.
            HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
            tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
            tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
            tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
            tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
            tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
            tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK));
            tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK));
            tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
            tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
            WifiFeature feat;

            // Each optional TV slot is filled only when getNextAvailableFeature returns non-null;
            // on null that key is left out of tvButtons. Slots are requested in this order: power,
            // mute, BUT2, BUT3, then EXTRA0 to EXTRA3.
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }
            remote.setTv_buttons(tvButtons);
        }
        // Every other button is added in the "all_codes"
        int cx = 0;
        int cy = 0;
        for (WifiFeature feat : feats) {
            // Features already bound to a TV button are skipped, so no feature appears both in
            // tv_buttons and in all_codes.
            if (!inHash(remote.getTv_buttons(), feat)) {
                RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                // The grid wraps after four columns, and each cell is 6 by 4 absolute units. For
                // example, the sixth feature placed gets cx=1, cy=1, so absX=6 and absY=4.
                if (++cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }
        saveAndAdvance(remote);
    }

    private void saveXbmcRemote(WifiRemote wrmt) {
        // The layout comes from the saver, and this method itself does not call reportAddedRemote.
        WifiSaver saver = new WifiSaverXbmc(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveItunesRemote(ITunesWiFiRemote wrmt) {
        // As with XBMC, the saver builds the whole RemoteObj, and no server report is made in this
        // method.
        WifiSaver saver = new WifiSaverItunes(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    /**
     * Builds a Sonos remote with a fixed layout and a fixed theme, followed by extra-key buttons
     * and, for multi-room setups, per-unit volume sliders.
     */
    private RemoteObj saveSonosRemote(WifiRemote wrmt) {
        Random rand = new Random();
        // Report to server.
        reportAddedRemote(wrmt, RemoteType.SONOS.getServerId());
        // A negative randomly generated ID for the remote will effectively and naively decrease chance of
        // conflict with other remotes
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        // Set remote basics
        RemoteObj remote = new RemoteObj();
        // Sonos is typed "speakers", while Boxee and MPD are typed "WIFI".
        remote.setType("speakers");
        remote.setBrand("sonos");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        // The following flags it as a specific Wifi remote.
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        // Set remote theme
        ColorTheme theme = new ColorTheme();
        theme.setName("Night Sky");
        theme.setButtonBgColor(Color.rgb(0x46, 0x6a, 0x83));
        theme.setButtonTextColor(Color.WHITE);
        theme.setActionBarBgColor(Color.rgb(0x33, 0x41, 0x4e));
        theme.setActionBarTextColor(Color.WHITE);
        theme.setScreenBgColor(Color.rgb(0x26, 0x30, 0x3b));
        remote.setTheme(theme);

        RemoteFunction fct;

        // The absolute layout is 24 units wide. The track display takes 0..8, the two button rows
        // sit at grid rows 2 and 3, master volume takes 16..22 and the mode row takes 22..26.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
        fct.setAbsWidth(24);
        fct.setAbsHeight(8);
        fct.setAbsX(0);
        fct.setAbsY(0);
        fct.setFunction("CURRENT TRACK");
        // The background colour is stored as a string and the font colour as an int.
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
        fct.setOriginalFunctionName("PREVIOUS TRACK");
        fct.setX(0);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_previous\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
        fct.setOriginalFunctionName("PAUSE");
        fct.setX(1);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_pause\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
        fct.setOriginalFunctionName("PLAY");
        fct.setX(2);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_play\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
        fct.setOriginalFunctionName("NEXT TRACK");
        fct.setX(3);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_next\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
        fct.setX(0);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_mute\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
        fct.setX(1);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_volume_down\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
        fct.setX(2);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_volume_up\">");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
        fct.setX(3);
        fct.setY(3);
        remote.getAll_codes().add(fct);
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());

        // The master volume slider carries no code2, unlike the per-unit sliders below.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        fct.setAbsWidth(24);
        fct.setAbsHeight(6);
        fct.setAbsX(0);
        fct.setAbsY(16);
        fct.setFunction("MASTER VOLUME");
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(0);
        fct.setAbsY(22);
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        // Repeat, shuffle and queue fill three of the four 6-wide cells in the 24-wide row at absY
        // 22.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(6);
        fct.setAbsY(22);
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
        fct.setFunction("QUEUE");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(12);
        fct.setAbsY(22);
        fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
        fct.setFontColor(theme.getButtonTextColor());
        remote.getAll_codes().add(fct);

        // Any extra keys will be placed below
        int cx = 18;
        int cy = 22;
        // Only BUTTON-type extra keys are placed; other types are ignored. The first one lands at
        // absolute (18,22), beside QUEUE at 12.
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx);
                fct.setAbsY(cy);
                fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
                fct.setFontColor(theme.getButtonTextColor());
                if (++cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }
        // if there's more than one room, we add the sliders just below the basic buttons
        if (wrmt.getAvailableUnits().size() > 1) {
            int unitPos = 1;
            for (WifiUnit unit : wrmt.getAvailableUnits()) {
                fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
                fct.setCode2(unit.getId());
                fct.setAbsWidth(24);
                fct.setAbsHeight(6);
                fct.setAbsX(0);
                // Sliders stack 6 units apart, starting just below the mode row, which ends at
                // 22+4=26. The first unit is at 26, the second at 32 and the third at 38.
                fct.setAbsY((unitPos - 1) * 6 + 26);
                fct.setFunction(unit.getName());
                fct.setOriginalFunctionName("VOLUME " + unit.getName());
                remote.getAll_codes().add(fct);
                unitPos++;
            }
        }
        return saveAndAdvance(remote);
    }

    /**
     * Builds an MPD remote with the Sonos layout but no theme, no extra keys and no unit sliders.
     */
    private RemoteObj saveMPDRemote(WifiRemote wrmt) {
        Random rand = new Random();
        // Report to server.
        reportAddedRemote(wrmt, RemoteType.MPD.getServerId());
        // A negative randomly generated ID for the remote will effectively and naively decrease chance of
        // conflict with other remotes
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        // Set remote basics
        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("Music Player Daemon");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        // The following flags it as a specific Wifi remote.
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        RemoteFunction fct;

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
        fct.setAbsWidth(24);
        fct.setAbsHeight(8);
        fct.setAbsX(0);
        fct.setAbsY(0);
        fct.setFunction("CURRENT TRACK");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
        fct.setX(0);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_previous\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
        fct.setX(1);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_pause\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
        fct.setX(2);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_play\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
        fct.setX(3);
        fct.setY(2);
        fct.setFunction("<img src=\"button_icon_next\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
        fct.setX(0);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_mute\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
        fct.setX(1);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_volume_down\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
        fct.setX(2);
        fct.setY(3);
        fct.setFunction("<img src=\"button_icon_volume_up\">");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
        fct.setX(3);
        fct.setY(3);
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        fct.setAbsWidth(24);
        fct.setAbsHeight(6);
        fct.setAbsX(0);
        fct.setAbsY(16);
        fct.setFunction("MASTER VOLUME");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(0);
        fct.setAbsY(22);
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(6);
        fct.setAbsY(22);
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
        fct.setFunction("QUEUE");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(12);
        fct.setAbsY(22);
        remote.getAll_codes().add(fct);

        // FILES fills the fourth 6-wide cell, so the row at absY 22 spans the full width of 24.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
        fct.setFunction("FILES");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(18);
        fct.setAbsY(22);
        remote.getAll_codes().add(fct);

        return saveAndAdvance(remote);
    }
}
