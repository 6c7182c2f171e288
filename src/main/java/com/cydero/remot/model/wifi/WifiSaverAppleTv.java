/*
 * Builds the layout for an Apple TV network remote. After reporting it with the Apple TV server
 * id, it fills a RemoteObj with type WIFI, is_tv off and a random id that is zero or negative. It
 * then places the arrows, four top buttons and four media buttons through a TvTemplate that shares
 * one list. Unlike the other two layouts here, that list is stored with setAll_codes, and no
 * corner buttons, power button, extra row or grid flag are set.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;

import java.util.ArrayList;
import java.util.Random;

public class WifiSaverAppleTv extends WifiSaver {

    public WifiSaverAppleTv(AppleTvWiFiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {

        /////////// CREATE LAYOUT
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.APPLE_TV.getServerId());
        // The bounded nextInt is never negative, so the id runs from -(2^31-2) to 0. The id is set
        // before any button is built, because each button receives remote.getId().
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("Apple TV");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(false);
        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        TvTemplate tvTemplate = new TvTemplate(tv_codes);
        tvTemplate.putArrowsLTRBO(
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT))
        );
        // Play appears twice: once as a plain top button and again with an icon on the bottom row.
        // The text entry button is made from the feature, not from an extra key.
        tvTemplate.putTop1(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_HOME)));
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)));
        tvTemplate.putTop4(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT));
        // Each bottom button has its label replaced by an icon image tag through the chained
        // setFunction.
        tvTemplate.putBottom1(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PREV_TRACK)).setFunction("<img src=\"button_icon_previous\">"));
        tvTemplate.putBottom2(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PAUSE)).setFunction("<img src=\"button_icon_pause\">"));
        tvTemplate.putBottom3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)).setFunction("<img src=\"button_icon_play\">"));
        tvTemplate.putBottom4(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_NEXT_TRACK)).setFunction("<img src=\"button_icon_next\">"));

        // The shared list is stored as all codes rather than as TV codes.
        remote.setAll_codes(tv_codes);

        return remote;
    }
}
