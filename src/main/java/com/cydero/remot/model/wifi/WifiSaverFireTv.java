/*
 * Builds the Fire TV phone layout entirely as a TvTemplate over tv_codes. The template holds an
 * arrow pad with select and four corner slots for pause, play, fast forward and fast backward. It
 * also holds a top row of power, home, menu and back and a bottom row of previous, text entry,
 * play and next. Every button goes to a fixed template slot. Nothing is added to all_codes, and no
 * loop places the remaining features or extra keys.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;

import java.util.ArrayList;
import java.util.Random;

/**
 * The constructor accepts only a FireTvWifiRemote, which it hands to WifiSaver.
 */
public class WifiSaverFireTv extends WifiSaver {

    public WifiSaverFireTv(FireTvWifiRemote wifiRemote) {
        super(wifiRemote);

    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.FIRE_TV.getServerId());
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1 and the product negates it, so a draw
        // of 7 gives id -7 and path "-7.json".
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();

        remote.setType("WIFI");
        remote.setBrand("Fire TV");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(true);
        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        TvTemplate tvTemplate = new TvTemplate(tv_codes);

        // The corner slots around the arrow pad hold the playback keys here rather than info and
        // menu keys.
        tvTemplate.putTriTopLeft(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PAUSE)));
        tvTemplate.putTriBottomLeft(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)));
        tvTemplate.putTriTopRight(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD)));
        tvTemplate.putTriBottomRight(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD)));

        // Arguments follow the LTRBO order: left, up, right, down, then select for the centre.
        tvTemplate.putArrowsLTRBO(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT)));

        RemoteFunction power = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        // The setters chain. Power gets an opaque red colour and an icon label before going into
        // the first top slot.
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_HOME)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTop4(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));

        // The bottom row builds second functions for fast backward, play and fast forward, which
        // already sit in the corner slots, each with an icon label.
        tvTemplate.putBottom1(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD))
                .setFunction("<img src=\"button_icon_previous\">"));
        // Text entry comes straight from the SEND_STRING_TEXT feature rather than from an extra
        // key looked up by feature.
        tvTemplate.putBottom2(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT)
                .setFunction("<img src=\"button_icon_a\">"));
        tvTemplate.putBottom3(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY))
                .setFunction("<img src=\"button_icon_play\">"));
        tvTemplate.putBottom4(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD))
                .setFunction("<img src=\"button_icon_next\">"));

        remote.setTv_codes(tv_codes);


        remote.setTvMigratedToGrid(true);


        return remote;
    }
}
