/*
 * Builds an iTunes phone layout by hand, giving each button an explicit frame on a grid 24 units
 * wide and adding all of them to all_codes. Unlike the Denon and Fire TV savers it sets no
 * tv_codes, no TV flag and no grid-migration flag. Rows run top to bottom: the track panel, then
 * transport, then mute, volume and crossfade. A full-width volume slider follows, and the last row
 * holds repeat, shuffle and two playlist views.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;

import java.util.Random;

/**
 * The constructor accepts only an ITunesWiFiRemote, which it hands to WifiSaver.
 */
public class WifiSaverItunes extends WifiSaver {

    public WifiSaverItunes(ITunesWiFiRemote wifiRemote) {
        super(wifiRemote);

    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.ITUNES.getServerId());
        // The id is 0 or negative because nextInt(Integer.MAX_VALUE) is already non-negative
        // before the negation. A draw of 5 gives id -5 and path "-5.json".
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();

        remote.setType("WIFI");
        remote.setBrand("itunes");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        RemoteFunction fct;

        // The current-track panel covers y 0 to 8 at full width, so the first button row starts at
        // y=8.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
        fct.setFrame(0, 0, 24, 8);
        fct.setFunction("CURRENT TRACK");
        remote.getAll_codes().add(fct);

        //row_1: previous, pause, play,  next;
        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PREV_TRACK));
        // Each 4-unit row holds four 6-unit buttons at x 0, 6, 12 and 18. setFrame returns the
        // function, so the icon label chains onto it.
        fct.setFrame(0, 8, 6, 4).setFunction("<img src=\"button_icon_previous\">");
        remote.getAll_codes().add(fct);


        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PAUSE));
        fct.setFrame(6, 8, 6, 4).setFunction("<img src=\"button_icon_pause\">");
        remote.getAll_codes().add(fct);

        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY));
        fct.setFrame(12, 8, 6, 4).setFunction("<img src=\"button_icon_play\">");
        remote.getAll_codes().add(fct);


        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_NEXT_TRACK));
        fct.setFrame(18, 8, 6, 4).setFunction("<img src=\"button_icon_next\">");
        remote.getAll_codes().add(fct);


        //row_2: mute, vol down, volup, crossfade

        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MUTE));
        // The second button row sits at y=12, directly below the transport row's height of 4.
        fct.setFrame(0, 12, 6, 4).setFunction("<img src=\"button_icon_mute\">");
        remote.getAll_codes().add(fct);

        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_DOWN));
        fct.setFrame(6, 12, 6, 4).setFunction("<img src=\"button_icon_volume_down\">");

        fct.setFunction("<img src=\"button_icon_volume_down\">");
        remote.getAll_codes().add(fct);

        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_UP));
        fct.setFrame(12, 12, 6, 4).setFunction("<img src=\"button_icon_volume_up\">");
        remote.getAll_codes().add(fct);


        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.TOGGLE_CROSSFADE));
        fct.setFrame(18, 12, 6, 4);
        remote.getAll_codes().add(fct);

//row3:setvolume
        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.SET_SPECIFIC_VOLUME));
        // The slider is 6 units tall, from y 16 to 22. The last row therefore starts at y=22
        // rather than 20.
        fct.setFrame(0, 16, 24, 6);
        fct.setFunction("VOLUME");
        remote.getAll_codes().add(fct);
//row4 repeat , shuffle, GET_CURRENT_PLAYLIST, GET_ALL_PLAYLISTS

        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_REPEAT));
        // Repeat and shuffle take the first two columns of the y=22 row.
        fct.setFrame(0, 22, 6, 4);
        remote.getAll_codes().add(fct);


        fct = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_SHUFFLE));
        fct.setFrame(6, 22, 6, 4);
        remote.getAll_codes().add(fct);

        // PLAYLIST and FILES are built from features directly rather than extra keys, and they get
        // text labels instead of icons.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
        fct.setFunction("PLAYLIST");
        fct.setFrame(12, 22, 6, 4);
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
        fct.setFunction("FILES");
        fct.setFrame(18, 22, 6, 4);
        remote.getAll_codes().add(fct);

        return remote;
    }
}
