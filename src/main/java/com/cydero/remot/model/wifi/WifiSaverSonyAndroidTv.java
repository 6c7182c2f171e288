/*
 * Builds the saved phone layout for a Sony Android TV remote. It reports the remote, then names
 * and flags a RemoteObj as a TV. It fills a TvTemplate built on a local tv_codes list with volume
 * and channel rockers, an arrow pad with select, a top row and a bottom row. Three wide keys are
 * placed under the template's lowest point. That list becomes the tv codes, and every extra key is
 * also added to all_codes on a separate grid.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;

import java.util.ArrayList;
import java.util.Random;

public class WifiSaverSonyAndroidTv extends WifiSaver {


    public WifiSaverSonyAndroidTv(SonyAndroidTvWifiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.SONY_ANDROID_TV.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE))*-1;
        RemoteObj remote = new RemoteObj();
        remote.setType("TV");
        remote.setBrand("Sony");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        // The check ignores case, so "Bravia" becomes "Sony Bravia" while "SONY Bravia" is kept as
        // it is.
        if (!remote.getName().toLowerCase().contains("sony")) {
            remote.setName("Sony " + remote.getName());
        }

        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id+"");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(true);


        ArrayList<RemoteFunction> tv_codes = new ArrayList<RemoteFunction>();

        // The template receives tv_codes, and the three keys placed after it are added to the same
        // list directly.
        WifiSaver.TvTemplate tvTemplate = new WifiSaver.TvTemplate(tv_codes);

        // Each slot is filled by looking up the remote's extra key for a fixed feature and
        // converting it with the saver's helper.
        tvTemplate.putTriTopLeft(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_UP)));
        tvTemplate.putTriBottomLeft(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_DOWN)));

        tvTemplate.putTriTopRight(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_UP)));
        tvTemplate.putTriBottomRight(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_DOWN)));

        tvTemplate.putArrowsLTRBO(
                this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT)));


        RemoteFunction power = this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        // The power key is recolored and its label replaced by an image tag, as are three of the
        // bottom-row keys. The setters are chained on the returned value.
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);

        tvTemplate.putTop2(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_HOME)));

        tvTemplate.putTop3(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTop4(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));
        tvTemplate.putBottom1(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD)).setFunction("<img src=\"button_icon_previous\">"));

        // Unlike the other slots, this key is built from the SEND_STRING_TEXT feature, not from an
        // extra key.
        tvTemplate.putBottom2(this.wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT).setFunction("<img src=\"button_icon_a\">"));

        tvTemplate.putBottom3(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)).setFunction("<img src=\"button_icon_play\">"));

        tvTemplate.putBottom4(this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD)).setFunction("<img src=\"button_icon_next\">"));


        // The extra row starts at the template's greatest y, so the three 8 by 4 keys fill x 0 to
        // 23 right under it.
        int thisRowY = tvTemplate.getMaxY();
        RemoteFunction mute = this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MUTE));
        mute.setFrame(0, thisRowY, 8, 4);
        tv_codes.add(mute);

        RemoteFunction txt = this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.SEND_STRING_TEXT));
        txt.setFrame(8, thisRowY, 8, 4);
        tv_codes.add(txt);

        RemoteFunction chLst = this.wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_LIST));
        chLst.setFrame(16, thisRowY, 8, 4);
        tv_codes.add(chLst);


        remote.setTv_codes(tv_codes);



        // Every extra key, including those already placed above, also goes to all_codes in 6 by 4
        // cells, four per row. Keys sit at x 0, 6, 12 and 18, then cx wraps to 0 and y grows by 4.
        int cx = 0, cy = 0;
        for (WifiExtraKey feat : wrmt.getExtraKeys()) {
            RemoteFunction fct = this.wExtra2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFrame(cx, cy, 6, 4);
            cx += 6;
            if(cx >= 24){
                cy += 4;
                cx = 0;
            }
            remote.getAll_codes().add(fct);
        }

        remote.setTvMigratedToGrid(true);
        return remote;
    }
}
