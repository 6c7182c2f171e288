/*
 * Builds the layout for a Denon receiver remote in two parts: buttons at fixed positions, and a
 * panel filled from what the device reports. It takes the remote's supported features and extra
 * keys, and removes each feature from the list once its fixed button is placed. It then lays out
 * sliders, toggles, the leftover features and the leftover extra keys, in that order, on rows
 * counted down from the height of the existing codes. Fixed buttons go into tv_codes through a
 * TvTemplate or by hand; panel buttons are appended to the list that getAll_codes returns.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WifiSaverDenonTcp extends WifiSaver {

    public WifiSaverDenonTcp(DenonWifiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {

        /////////// CREATE LAYOUT
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.DENON.getServerId());
        // The bounded nextInt is never negative, so the id is 0 or below. The id must be set
        // before buttons are built, because each one receives remote.getId().
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("receiver");
        remote.setBrand("Denon");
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
        // feats and extraKeys are changed in place below, by remove and iterator.remove, and that
        // is how the later loops skip entries already placed.
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
        List<WifiExtraKey> extraKeys = wrmt.getExtraKeys();
        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        TvTemplate tvTemplate = new TvTemplate(tv_codes);
        tvTemplate.putArrowsLTRBO(
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT))
        );
        // ArrayList.remove with an object drops the first equal entry and does nothing when it is
        // absent, so a device lacking any of these features causes no error here.
        feats.remove(WifiFeature.KEY_ARROW_UP);
        feats.remove(WifiFeature.KEY_ARROW_DOWN);
        feats.remove(WifiFeature.KEY_ARROW_LEFT);
        feats.remove(WifiFeature.KEY_ARROW_RIGHT);
        feats.remove(WifiFeature.KEY_SELECT);

        // The corners hold info and back on the left, and menu and star on the right.
        tvTemplate.putTriTopLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_INFO)));
        tvTemplate.putTriBottomLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));
        tvTemplate.putTriTopRight(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTriBottomRight(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_STAR)));
        feats.remove(WifiFeature.KEY_INFO);
        feats.remove(WifiFeature.KEY_BACK);
        feats.remove(WifiFeature.KEY_MENU);
        feats.remove(WifiFeature.KEY_STAR);

        RemoteFunction power = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_UP)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_DOWN)));
        tvTemplate.putTop4(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MUTE)));
        feats.remove(WifiFeature.KEY_POWEROFF);
        feats.remove(WifiFeature.KEY_VOLUME_UP);
        feats.remove(WifiFeature.KEY_VOLUME_DOWN);
        feats.remove(WifiFeature.KEY_MUTE);


        {
            // Master volume spans the full 24-wide grid at y 29 and is five units tall, ahead of
            // the transport row at y 34.
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.SET_SPECIFIC_VOLUME));
            f.setFrame(0, 29, 24, 5);
            f.setFunction("MASTER VOLUME");
            tv_codes.add(f);
        }
        feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);

        {
            RemoteFunction f;
            // The transport row at y 34 has four buttons 6 wide, at x 0, 6, 12 and 18, each
            // labelled with an icon image tag.
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD)).setFunction("<img src=\"button_icon_previous\">");
            f.setFrame(0, 34, 6, 4);
            tv_codes.add(f);
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PAUSE)).setFunction("<img src=\"button_icon_pause\">");
            f.setFrame(6, 34, 6, 4);
            tv_codes.add(f);
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY)).setFunction("<img src=\"button_icon_play\">");
            f.setFrame(12, 34, 6, 4);
            tv_codes.add(f);
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD)).setFunction("<img src=\"button_icon_next\">");
            f.setFrame(18, 34, 6, 4);
            tv_codes.add(f);
        }
        feats.remove(WifiFeature.KEY_FAST_BACKWARD);
        feats.remove(WifiFeature.KEY_PAUSE);
        feats.remove(WifiFeature.KEY_PLAY);
        feats.remove(WifiFeature.KEY_FAST_FORWARD);
        {
            RemoteFunction f;
            // The row at y 38 holds stop, repeat and shuffle as three buttons 8 wide, at x 0, 8
            // and 16, and each feature is removed from feats right after its block.
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_STOP));
            f.setFrame(0, 38, 8, 4);
            tv_codes.add(f);
        }
        feats.remove(WifiFeature.KEY_STOP);
        {
            RemoteFunction f;
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_REPEAT));
            f.setFrame(8, 38, 8, 4);
            tv_codes.add(f);
        }
        feats.remove(WifiFeature.MODE_REPEAT);
        {
            RemoteFunction f;
            f = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_SHUFFLE));
            f.setFrame(16, 38, 8, 4);
            tv_codes.add(f);
        }
        feats.remove(WifiFeature.MODE_SHUFFLE);


        remote.setTv_codes(tv_codes);

        // Panel buttons are collected separately and appended only at the end, so the getHeight
        // call below reads the codes as they stand before the panel.
        ArrayList<RemoteFunction> rightPanelButtons = new ArrayList<>();

        int lx = 0;
        // ly counts panel rows, and a frame's y is ly * 4. Sliders come first, each full-width
        // slider taking two rows, and each is removed from extraKeys so the later loops skip it.
        int ly = remote.getHeight(remote.getAll_codes());
        for (Iterator<WifiExtraKey> iterator = extraKeys.iterator(); iterator.hasNext(); ) {
            WifiExtraKey key = iterator.next();
            if (key.getType() == WifiExtraKey.Type.SLIDER) {
                RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                // A slider is 24 wide and 8 tall, two rows of 4, so ly advances by 2. With ly at
                // 10, a slider sits at y 40 and the next one at y 48; lx stays 0 throughout this
                // loop.
                f.setFrame(lx, ly * 4, 24, 8);
                rightPanelButtons.add(f);
                iterator.remove();
                ly += 2;
            }

        }
        // Toggles pack three per row at x 0, 8 and 16. A partly filled toggle row is closed
        // after this loop, so the next loop starts on a fresh row.
        for (Iterator<WifiExtraKey> iterator = extraKeys.iterator(); iterator.hasNext(); ) {
            WifiExtraKey key = iterator.next();
            if (key.getType() == WifiExtraKey.Type.TOGGLE) {
                RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                // For example, four toggles starting at ly 12 land at x 0, 8 and 16 on y 48, then
                // at x 0 on y 52, which leaves lx at 1.
                f.setFrame(lx * 8, ly * 4, 8, 4);
                rightPanelButtons.add(f);
                iterator.remove();
                lx++;
                if (lx > 2) {
                    lx = 0;
                    ly++;
                }
            }
        }
        if (lx > 0) {
            lx = 0;
            ly++;
        }
        // Leftover features pack four to a row, 6 wide at x 0, 6, 12 and 18, so lx wraps after 3
        // here instead of after 2 as for toggles.
        for (WifiFeature feat : feats) {
            RemoteFunction f = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            f.setFrame(lx * 6, ly * 4, 6, 4);
            lx++;
            if (lx >= 4) {
                lx = 0;
                ly++;
            }
            rightPanelButtons.add(f);
        }
        // Extra keys still in the list after the slider and toggle loops continue on the row where
        // the features ended, with no row break between. With five leftover features, the first
        // extra key lands at x 6 on the second row.
        for (WifiExtraKey feat : extraKeys) {
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
            f.setFrame(lx * 6, ly * 4, 6, 4);
            lx++;
            if (lx >= 4) {
                lx = 0;
                ly++;
            }
            rightPanelButtons.add(f);
        }

        // The panel buttons follow the fixed ones in the list returned by getAll_codes, and the
        // grid flag is set afterwards.
        remote.getAll_codes().addAll(rightPanelButtons);
        remote.setTvMigratedToGrid(true);


        return remote;
    }


}
