/*
 * Builds the on-screen layout for an Android TV network remote. It reports the new remote with the
 * Android TV server id, fills a RemoteObj with fixed metadata and a random id that is zero or
 * negative, then lays out buttons through a TvTemplate that is given the same tv_codes list later
 * stored on the remote. Each button comes from the inherited wExtra2RemoteFunc or
 * wFeat2RemoteFunc. A final row of three buttons is placed by hand below the template's lowest
 * point.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;

import java.util.ArrayList;
import java.util.Random;

public class WifiSaverAndroidTv extends WifiSaver {

    public WifiSaverAndroidTv(AndroidTvWifiRemote wifiRemote) {
        super(wifiRemote);
    }

    /**
     * Returns the filled RemoteObj. The id must be set before any button is created, because every
     * wExtra2RemoteFunc and wFeat2RemoteFunc call is passed remote.getId().
     */
    @Override
    protected RemoteObj createAndSavePhoneLayout() {

        /////////// CREATE LAYOUT
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.ANDROID_TV.getServerId());
        // nextInt(Integer.MAX_VALUE) never returns a negative value, so Math.abs leaves it
        // unchanged and the product lies between -(2^31-2) and 0. For a draw of 12345 the id is
        // -12345 and the path name is -12345.json.
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("tv");
        remote.setBrand("Android TV");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(true);
        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        TvTemplate tvTemplate = new TvTemplate(tv_codes);
        // The four corner slots hold volume up and down on the left and channel up and down on the
        // right.
        tvTemplate.putTriTopLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_UP)));
        tvTemplate.putTriBottomLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_DOWN)));
        tvTemplate.putTriTopRight(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_UP)));
        tvTemplate.putTriBottomRight(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_DOWN)));
        // Arguments go in the order left, up, right, down, then select.
        tvTemplate.putArrowsLTRBO(
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT))
        );
        RemoteFunction power = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        // setColor returns the function, so setFunction chains onto it. The label becomes an image
        // tag for the power icon, and the colour is opaque red in ARGB hex.
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_HOME)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTop4(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));

        // Each bottom button has its label replaced by an icon image tag. Text entry here is built
        // from the feature SEND_STRING_TEXT rather than from an extra key.
        tvTemplate.putBottom1(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD)).setFunction("<img src=\"button_icon_previous\">"));
        tvTemplate.putBottom2(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT).setFunction("<img src=\"button_icon_a\">"));
        tvTemplate.putBottom3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)).setFunction("<img src=\"button_icon_play\">"));
        tvTemplate.putBottom4(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD)).setFunction("<img src=\"button_icon_next\">"));


        /// THIRD ROW
        int thisRowY = tvTemplate.getMaxY();
        {
            // All three buttons share thisRowY, which is read once from the template's largest y
            // before any of them is added. Each button is 8 wide and 4 tall, at x 0, 8 and 16,
            // filling a 24-wide row; they go straight into tv_codes without passing through the
            // template.
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MUTE));
            f.setFrame(0, thisRowY, 8, 4);
            tv_codes.add(f);
        }
        {
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.SEND_STRING_TEXT));
            f.setFrame(8, thisRowY, 8, 4);
            tv_codes.add(f);
        }
        {
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_CHANNEL_LIST));
            f.setFrame(16, thisRowY, 8, 4);
            tv_codes.add(f);
        }
        // The list handed to TvTemplate and then extended by hand becomes the remote's TV codes,
        // and the grid flag is set with it.
        remote.setTv_codes(tv_codes);
        remote.setTvMigratedToGrid(true);

        return remote;
    }




}
