/*
 * Builds a phone remote layout for a Denon UPnP receiver from the features and extra keys the
 * connected device reports. A fixed set of known keys goes into a TvTemplate that fills tv_codes,
 * and the matching WifiFeature entries are removed from feats as they are placed. The
 * current-track panel and everything still left (sliders, toggles, remaining features, then
 * remaining extra keys) go into all_codes. That grid is filled top to bottom with running column
 * and row counters shared across the four passes.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The constructor accepts only a DenonUpnpWifiRemote, which it hands to WifiSaver.
 */
public class WifiSaverDenonUpnp extends WifiSaver {

    public WifiSaverDenonUpnp(DenonUpnpWifiRemote wifiRemote) {
        super(wifiRemote);

    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.DENON2014.getServerId());
        // nextInt(Integer.MAX_VALUE) already yields 0 to MAX_VALUE-1, so the id is 0 or negative;
        // for example a draw of 42 gives -42.
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();

        remote.setType("receiver");
        remote.setBrand("Denon");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        // The path is derived from the id string, so a draw of 42 gives id "-42" and path
        // "-42.json".
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(true);


        // The removals below act on these returned lists directly. Whatever is still in them after
        // the fixed layout is what the generic grid places.
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
        List<WifiExtraKey> extraKeys = wrmt.getExtraKeys();


        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        TvTemplate tvTemplate = new TvTemplate(tv_codes);
        // Arguments follow the LTRBO order: left, up (top), right, down (bottom), then select as
        // the centre OK key.
        tvTemplate.putArrowsLTRBO( //put arrows to tv_codes

                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                wExtra2RemoteFunc(wrmt, remote.getId(),
                        wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT)));
        // ArrayList.remove drops only the first equal element and does nothing if the feature is
        // absent, so an unsupported key does not fail here. Removing placed features keeps the
        // feature loop below from adding them a second time.
        feats.remove(WifiFeature.KEY_ARROW_UP);
        feats.remove(WifiFeature.KEY_ARROW_DOWN);
        feats.remove(WifiFeature.KEY_ARROW_LEFT);
        feats.remove(WifiFeature.KEY_ARROW_RIGHT);
        feats.remove(WifiFeature.KEY_SELECT); //now tv_codes has remotes with the form described in TVTemplate class

        // The four slots around the arrow pad take info, back, menu and star.
        tvTemplate.putTriTopLeft(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_INFO)));
        tvTemplate.putTriBottomLeft(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));
        tvTemplate.putTriTopRight(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MENU)));
        tvTemplate.putTriBottomRight(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_STAR)));

        feats.remove(WifiFeature.KEY_INFO);
        feats.remove(WifiFeature.KEY_BACK);
        feats.remove(WifiFeature.KEY_MENU);
        feats.remove(WifiFeature.KEY_STAR);

        RemoteFunction power = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        // The setters return the function, so colour and icon label chain. The colour is an opaque
        // red in #AARRGGBB form.
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_UP)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_VOLUME_DOWN)));
        tvTemplate.putTop4(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_MUTE)));

        feats.remove(WifiFeature.KEY_POWEROFF);
        feats.remove(WifiFeature.KEY_VOLUME_UP);
        feats.remove(WifiFeature.KEY_VOLUME_DOWN);
        feats.remove(WifiFeature.KEY_MUTE);

        RemoteFunction volBar = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.SET_SPECIFIC_VOLUME));
        // The volume slider spans the full 24-unit width at y=29 with height 5. It ends at y=34,
        // where the transport row begins.
        volBar.setFrame(0, 29, 24, 5);
        volBar.setFunction("MASTER VOLUME");
        tv_codes.add(volBar);
        feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);
        // The transport row sits at y=34 as four 6-unit buttons at x 0, 6, 12 and 18, filling the
        // 24-unit width.
        tv_codes.add(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_BACKWARD))
                .setFunction("<img src=\"button_icon_previous\">").setFrame(0, 34, 6, 4));
        tv_codes.add(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PAUSE))
                .setFunction("<img src=\"button_icon_pause\">").setFrame(6, 34, 6, 4));
        tv_codes.add(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PLAY))
                .setFunction("<img src=\"button_icon_play\">").setFrame(12, 34, 6, 4));
        tv_codes.add(wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_FAST_FORWARD))
                .setFunction("<img src=\"button_icon_next\">").setFrame(18, 34, 6, 4));
        feats.remove(WifiFeature.KEY_FAST_BACKWARD);
        feats.remove(WifiFeature.KEY_PAUSE);
        feats.remove(WifiFeature.KEY_PLAY);
        feats.remove(WifiFeature.KEY_FAST_FORWARD);
        RemoteFunction f;
        f = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_STOP));
        // Stop, repeat and shuffle share the row at y=38 as three 8-unit buttons at x 0, 8 and 16.
        f.setFrame(0, 38, 8, 4);
        tv_codes.add(f);
        feats.remove(WifiFeature.KEY_STOP);
        f = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_REPEAT));
        f.setFrame(8, 38, 8, 4);
        tv_codes.add(f);
        feats.remove(WifiFeature.MODE_REPEAT);
        f = wExtra2RemoteFunc(wrmt, remote.getId(),
                wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.MODE_SHUFFLE));
        f.setFrame(16, 38, 8, 4);
        tv_codes.add(f);
        feats.remove(WifiFeature.MODE_SHUFFLE);

        // tv_codes is complete here. Everything built after this line goes into all_codes instead.
        remote.setTv_codes(tv_codes);

        RemoteFunction fct;

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.UPDATE_CURRENT_TRACK_INFO);
        // The track panel covers y 0 to 8 across the full width. This is why the grid below starts
        // its row counter at 2.
        fct.setFrame(0, 0, 24, 8);
        fct.setFunction("CURRENT TRACK");
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.UPDATE_CURRENT_TRACK_INFO);

        // find all SLIDERS and put them one per line, on the left
        int lx = 0;
        // ly counts 4-unit rows, so starting at 2 puts the first grid item at y=8, just under the
        // track panel.
        int ly = 2;

        ArrayList<RemoteFunction> leftPanelButtons = new ArrayList<>();

        //sliders
        Iterator<WifiExtraKey> it = extraKeys.iterator();
        // Each slider takes the full width and two rows (8 units). it.remove() takes it out of
        // extraKeys so the final extra-key loop skips it. For example, two sliders land at y=8 and
        // y=16 and leave ly at 6.
        while (it.hasNext()) {
            WifiExtraKey key = it.next();
            if (key.getType() == WifiExtraKey.Type.SLIDER) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                f.setFrame(lx, ly * 4, 24, 8);
                leftPanelButtons.add(f);
                it.remove();
                ly += 2;
            }
        }
        //toggle
        it = extraKeys.iterator();
        // lx is still 0 here because the slider pass never moves it.
        while (it.hasNext()) {
            WifiExtraKey key = it.next();
            if (key.getType() == WifiExtraKey.Type.TOGGLE) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                // Toggles run three per row, 8 units wide. With ly at 6, four toggles land at
                // (0,24), (8,24), (16,24) and then (0,28), leaving lx at 1.
                f.setFrame(lx * 8, ly * 4, 8, 4);
                leftPanelButtons.add(f);
                it.remove();
                lx++;
                if (lx > 2) {
                    lx = 0;
                    ly++;
                }
            }
        }

        //features
        if (lx != 0) {
            lx = 0;
            ly++;
        }
        for (WifiFeature feat : feats) {
            // A part-filled toggle row is closed first, so features start on a new row. Features
            // run four per row in 6-unit columns.
            f = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            // Five features starting at lx=0, ly=8 land at x 0, 6, 12 and 18 on y=32, then x 0 on
            // y=36, leaving lx at 1.
            f.setFrame(lx * 6, ly * 4, 6, 4);
            lx++;
            if (lx >= 4) {
                lx = 0;
                ly++;
            }
            leftPanelButtons.add(f);
        }

        //extra
        for (WifiExtraKey feat : extraKeys) {
            f = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
            f.setFrame(lx * 6, ly * 4, 6, 4);
            lx++;
            if (lx >= 4) {
                lx = 0;
                ly++;
            }
            leftPanelButtons.add(f);
        }

        // Grid buttons are appended after the current-track panel already in all_codes.
        remote.getAll_codes().addAll(leftPanelButtons);

        remote.setTvMigratedToGrid(true);

        return remote;
    }
}
