package com.cydero.remot.helpers;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverDenonTcp;
import com.cydero.remot.model.wifi.WifiSaverDenonUpnp;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WifiRemoteHelper {

    /**
     * Builds a WD TV remote. Every feature or extra key placed on a fixed slot is removed from
     * feats or extras, so the grid loops at the end don't give it a second button.
     */
    private void saveWdTvRemote(WifiRemote wrmt) {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.WD_LIVE.getServerId());

        // nextInt with a bound already returns 0..Integer.MAX_VALUE-1, so abs changes nothing and
        // the id is always zero or negative. For example, 12345 becomes -12345 and the path name
        // becomes "-12345.json".
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();

        remote.setType("WIFI");
        remote.setBrand("Western Digital");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(true);
        remote.setHas_numbers(true);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        // add buttons
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
        List<WifiExtraKey> extras = wrmt.getExtraKeys();

        RemoteFunction fct;

        // The TV layout is used only when all five navigation features are present. Otherwise
        // tv_buttons is never set and the slots below stay empty.
        if(feats.contains(WifiFeature.KEY_ARROW_DOWN) &&
           feats.contains(WifiFeature.KEY_ARROW_LEFT) &&
           feats.contains(WifiFeature.KEY_ARROW_UP) &&
           feats.contains(WifiFeature.KEY_ARROW_RIGHT) &&
           feats.contains(WifiFeature.KEY_SELECT) ) {

            remote.setIs_tv(true);
            HashMap<String, RemoteFunction> tvButtons = new HashMap<>();

            tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
            tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
            tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
            tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
            tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

            fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_PREV_PAGE);
            fct.setFunction("<img src=\"button_icon_page_up\">");
            tvButtons.put(Globals.FCT_CHUP, fct);
            // Removed so the page key doesn't show up again among the leftover grid buttons.
            extras.remove(WdTvWifiRemote.KEY_PREV_PAGE);

            fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_NEXT_PAGE);
            fct.setFunction("<img src=\"button_icon_page_down\">");
            tvButtons.put(Globals.FCT_CHDO, fct);
            extras.remove(WdTvWifiRemote.KEY_NEXT_PAGE);

            // The two volume slots carry BACK and MENU.
            tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK));
            feats.remove(WifiFeature.KEY_BACK);

            tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MENU));
            feats.remove(WifiFeature.KEY_MENU);

            WifiFeature feat = getNextAvailableFeature(feats);
            // A null result leaves the slot out of the map.
            if(feat != null)
                tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));

            feat = getNextAvailableFeature(feats);
            if(feat != null)
                tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));

            feat = WifiFeature.KEY_PLAY;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_play_pause\">");
            tvButtons.put(Globals.FCT_BUT2, fct);
            feats.remove(feat);
            // PAUSE is dropped along with PLAY because the single play_pause button stands in for
            // both.
            feats.remove(WifiFeature.KEY_PAUSE);

            feat = WifiFeature.KEY_STOP;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_stop\">");
            tvButtons.put(Globals.FCT_BUT3, fct);
            feats.remove(feat);

            feat = WifiFeature.KEY_PREV_TRACK;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_previous\">");
            tvButtons.put(Globals.FCT_EXTRA0, fct);
            feats.remove(feat);

            feat = WifiFeature.KEY_NEXT_TRACK;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_next\">");
            tvButtons.put(Globals.FCT_EXTRA1, fct);
            feats.remove(feat);

            feat = WifiFeature.KEY_FAST_BACKWARD;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_rewind\">");
            tvButtons.put(Globals.FCT_EXTRA2, fct);
            feats.remove(feat);

            feat = WifiFeature.KEY_FAST_FORWARD;
            fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            fct.setFunction("<img src=\"button_icon_ffwd\">");
            tvButtons.put(Globals.FCT_EXTRA3, fct);
            feats.remove(feat);

            remote.setTv_buttons(tvButtons);

        }

        // add advanced WD TV buttons
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        fct.setAbsWidth(24);
        fct.setAbsHeight(6);
        fct.setAbsX(0);
        fct.setAbsY(0);
        fct.setFunction("MASTER VOLUME");
        feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
        fct.setFunction("SERVICES");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(0);
        fct.setAbsY(6);
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.GET_CURRENT_PLAYLIST);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SEARCH);
        fct.setFunction("SEARCH");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(6);
        fct.setAbsY(6);
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.KEY_SEARCH);

        fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_SETUP);
        fct.setFunction("SETUP");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(12);
        fct.setAbsY(6);
        remote.getAll_codes().add(fct);
        extras.remove(WdTvWifiRemote.KEY_SETUP);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_EJECT);
        fct.setFunction("EJECT");
        fct.setAbsWidth(6);
        fct.setAbsHeight(4);
        fct.setAbsX(18);
        fct.setAbsY(6);
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.KEY_EJECT);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
        fct.setFunction("SEND TEXT");
        fct.setAbsWidth(12);
        fct.setAbsHeight(4);
        fct.setAbsX(0);
        fct.setAbsY(10);
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.SEND_STRING_TEXT);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
        fct.setFunction("<img src=\"button_icon_mute\">");
        fct.setAbsWidth(12);
        fct.setAbsHeight(4);
        fct.setAbsX(12);
        fct.setAbsY(10);
        remote.getAll_codes().add(fct);
        feats.remove(WifiFeature.KEY_MUTE);

        // create tv_colors
        HashMap<String, RemoteFunction> colors =new HashMap<>();
        Iterator<WifiExtraKey> it = extras.iterator();
        while (it.hasNext()) {
            WifiExtraKey extra = it.next();
            // Colour keys are found by comparing the extra's id with the String hash of the key
            // name. Java defines that hash, so it is the same on every run.
            if (extra.getId() == "KEY_RED".hashCode() ||
                extra.getId() == "KEY_GREEN".hashCode() ||
                extra.getId() == "KEY_YELLOW".hashCode() ||
                extra.getId() == "KEY_BLUE".hashCode()) {

                fct = wExtra2RemoteFunc(wrmt, remote.getId(), extra);
                if(extra.getId() == "KEY_RED".hashCode())
                    fct.setColor("red");
                if(extra.getId() == "KEY_GREEN".hashCode())
                    fct.setColor("green");
                if(extra.getId() == "KEY_YELLOW".hashCode())
                    fct.setColor("yellow");
                if(extra.getId() == "KEY_BLUE".hashCode())
                    fct.setColor("blue");
                // The map is keyed by colour name, so a second extra with the same colour replaces
                // the first.
                colors.put(fct.getColor(), fct);
                // Removed so colour keys are neither treated as digits nor given grid buttons.
                it.remove();
            }
        }
        remote.setColors(colors);

        // Deal with all remaining buttons
        int cx = 0;
        // The grid starts at row 4 (absY 16), below the advanced buttons, which end at absY 14.
        // Rows hold four 6x4 cells, e.g. the fifth grid button lands at cx 0, cy 5, abs (0, 20).
        int cy = 4;
        for(WifiFeature feat : feats) {
            // Features already placed in tv_buttons are skipped here. GET_REMOTE_STATE never gets
            // a button.
            if(!inHash(remote.getTv_buttons(), feat) && !feat.equals(WifiFeature.GET_REMOTE_STATE)) {

                fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx*6);
                fct.setAbsY(cy*4);

                cx++;
                if(cx >= 4) {
                    cx = 0;
                    cy++;
                }

                remote.getAll_codes().add(fct);
            }
        }

        // add numbers
        HashMap<String, RemoteFunction> numbers = new HashMap<>();
        it = extras.iterator();
        while (it.hasNext()) {
            WifiExtraKey extra = it.next();
            // "DIGIT 5" is stored as "digit_5". A name like "DIGIT5" also matches but keeps its
            // name unchanged.
            if(extra.getName().startsWith("DIGIT")) {
                numbers.put(extra.getName().replace("DIGIT ", "digit_"),
                        wExtra2RemoteFunc(wrmt, remote.getId(), extra));
                it.remove();
            }
        }
        remote.setNumbers(numbers);

        // cx and cy carry on from the feature loop, so extra keys continue the same grid. Extras
        // that aren't BUTTON type get no button.
        for(WifiExtraKey feat : extras) {
            if(feat.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx*6);
                fct.setAbsY(cy*4);

                cx++;
                if(cx >= 4) {
                    cx = 0;
                    cy++;
                }

                remote.getAll_codes().add(fct);
            }
        }

        saveAndAdvance(remote);
    }

    /**
     * Builds a Yamaha receiver remote with two panels. The right panel (tv_codes) has fixed
     * positions; the left panel (all_codes) is a grid of whatever is left over.
     */
    private void saveYamahaRemote(WifiRemote wrmt) {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.YAMAHA.getServerId());

        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();

        remote.setType("receiver");
        remote.setBrand("Yamaha");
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

        // add buttons
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
        List<WifiExtraKey> extraKeys = wrmt.getExtraKeys();

        ArrayList<RemoteFunction> rightPanelButtons = new ArrayList<>();
        ArrayList<RemoteFunction> leftPanelButtons = new ArrayList<>();
        RemoteFunction fct;
        RemoteFunction f;

        // A container with no command of its own. The five navigation functions go into its macro
        // list, each named after the matching Globals slot.
        fct=new RemoteFunction();
        fct.setFunction("CURSOR PAD");
        fct.setCode1("arrows_pad");
        rightPanelButtons.add(fct);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP);
        f.setFunction(Globals.FCT_CURUP);
        fct.getFunctionsMacro().add(f);
        feats.remove(WifiFeature.KEY_ARROW_UP);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN);
        f.setFunction(Globals.FCT_CURDO);
        fct.getFunctionsMacro().add(f);
        feats.remove(WifiFeature.KEY_ARROW_DOWN);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT);
        f.setFunction(Globals.FCT_CURL);
        fct.getFunctionsMacro().add(f);
        feats.remove(WifiFeature.KEY_ARROW_LEFT);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT);
        f.setFunction(Globals.FCT_CURR);
        fct.getFunctionsMacro().add(f);
        feats.remove(WifiFeature.KEY_ARROW_RIGHT);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT);
        f.setFunction(Globals.FCT_BUT1);
        fct.getFunctionsMacro().add(f);
        feats.remove(WifiFeature.KEY_SELECT);

        fct.setColor("transparent");
        // Covers absY 4..28 at full width. The transparent colour lets the OPTION, DISPLAY and
        // volume buttons placed inside this area show through.
        fct.setAbsX(0).setAbsY(4)
                .setAbsWidth(24)
                .setAbsHeight(24);

        // Sits directly under the cursor pad area, at absY 28..34.
        RemoteFunction volBar = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        volBar.setAbsWidth(24);
        volBar.setAbsHeight(6);
        volBar.setAbsX(0);
        volBar.setAbsY(28);
        volBar.setFunction("MASTER VOLUME");
        rightPanelButtons.add(volBar);
        feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);

        // The top row holds HOME, INFO, ON_SCREEN and TOP_MENU at x 0, 6, 12 and 18, each 6x4.
        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME);
        f.setAbsX(0).setAbsY(0)
                .setAbsWidth(6)
                .setAbsHeight(4);
        rightPanelButtons.add(f);
        feats.remove(WifiFeature.KEY_HOME);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_INFO);
        f.setAbsX(6).setAbsY(0)
                .setAbsWidth(6)
                .setAbsHeight(4);
        rightPanelButtons.add(f);
        feats.remove(WifiFeature.KEY_INFO);

        // Matched menu keys are removed so they don't appear again in the left panel.
        Iterator<WifiExtraKey> it = extraKeys.iterator();
        while(it.hasNext()) {
            WifiExtraKey key = it.next();
            if(key.getId() == YamahaDevice.MenuControl.OPTION._hashCode()) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                f.setShape(1);
                f.setFontSize(21);
                f.setAbsX(0).setAbsY(4)
                        .setAbsWidth(11)
                        .setAbsHeight(11);
                rightPanelButtons.add(f);
                it.remove();
            } else if(key.getId() == YamahaDevice.MenuControl.DISPLAY._hashCode()) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                f.setShape(3);
                f.setFontSize(21);
                f.setAbsX(0).setAbsY(17)
                        .setAbsWidth(11)
                        .setAbsHeight(11);
                rightPanelButtons.add(f);
                it.remove();
            } else if(key.getId() == YamahaDevice.MenuControl.ON_SCREEN._hashCode()) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                f.setAbsX(12).setAbsY(0)
                        .setAbsWidth(6)
                        .setAbsHeight(4);
                rightPanelButtons.add(f);
                it.remove();
            } else if(key.getId() == YamahaDevice.MenuControl.TOP_MENU._hashCode()) {
                f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                f.setAbsX(18).setAbsY(0)
                        .setAbsWidth(6)
                        .setAbsHeight(4);
                rightPanelButtons.add(f);
                it.remove();
            }
        }

        // VOLUME_UP and VOLUME_DOWN mirror OPTION and DISPLAY on the right side of the pad: x 13
        // against x 0, at absY 4 and 17.
        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
        f.setShape(2);
        f.setFontSize(21);
        f.setAbsX(13).setAbsY(4)
                .setAbsWidth(11)
                .setAbsHeight(11);
        rightPanelButtons.add(f);
        feats.remove(WifiFeature.KEY_VOLUME_UP);

        f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
        f.setShape(4);
        f.setFontSize(21);
        f.setAbsX(13).setAbsY(17)
                .setAbsWidth(11)
                .setAbsHeight(11);
        rightPanelButtons.add(f);
        feats.remove(WifiFeature.KEY_VOLUME_DOWN);

        // Deal with all remaining buttons
        int cx = 0;
        // The left panel is a separate list, so its grid starts at the origin. Unlike the WD TV
        // layout, every remaining feature and every extra key gets a button here, whatever its
        // type.
        int cy = 0;

        for(WifiFeature feat : feats) {
            f = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
            f.setX(cx);
            f.setY(cy);
            f.setAbsX(cx * 6);
            f.setAbsY(cy * 4);

            cx++;
            if(cx >= 4) {
                cx = 0;
                cy++;
            }

            leftPanelButtons.add(f);
        }

        // cx and cy carry on from the feature loop, so extra keys follow the features in the same
        // four-column grid.
        for(WifiExtraKey feat : extraKeys) {
            f = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
            f.setX(cx);
            f.setY(cy);
            f.setAbsX(cx * 6);
            f.setAbsY(cy * 4);

            cx++;
            if (cx >= 4) {
                cx = 0;
                cy++;
            }

            leftPanelButtons.add(f);
        }
        remote.setAll_codes(leftPanelButtons);
        remote.setTv_codes(rightPanelButtons);
        remote.setTvMigratedToGrid(true);

        saveAndAdvance(remote);
    }

    private void saveDenonRemote(DenonWifiRemote wrmt) {
        // The whole remote is built by WifiSaverDenonTcp; this method only persists it.
        WifiSaver saver = new WifiSaverDenonTcp(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveDenonUpnpRemote(DenonUpnpWifiRemote wrmt) {
        // The whole remote is built by WifiSaverDenonUpnp; this method only persists it.
        WifiSaver saver = new WifiSaverDenonUpnp(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveBelkinRemote(WifiRemote wrmt) {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.BELKIN_WEMO.getServerId());

        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();

        remote.setType("WIFI");
        remote.setBrand("");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        RemoteFunction fct;

        // Belkin buttons form a single column. cy grows by 5 per button, and absY is cy*5, so Y
        // runs 0, 5, 10 while absY runs 0, 25, 50.
        int cy = 0;
        for(WifiExtraKey k : wrmt.getExtraKeys()) {
            // Extra keys that aren't BUTTON type get no entry.
            if(k.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), k);
                fct.setX(0);
                fct.setY(cy);
                fct.setAbsX(0);
                fct.setAbsY(cy*5);
                cy+=5;

                remote.getAll_codes().add(fct);
            }
        }

        saveAndAdvance(remote);
    }
}
