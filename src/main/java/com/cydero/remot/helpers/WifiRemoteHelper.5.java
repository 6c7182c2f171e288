package com.cydero.remot.helpers;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverFireTv;
import com.cydero.remot.model.wifi.WifiSaverLifx;
import com.cydero.remot.model.wifi.WifiSaverPhilipsHue;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Turns a discovered WifiRemote into a RemoteObj with a button layout for each device kind, then
 * hands it to saveAndAdvance. Fire TV, Hue and LIFX build their layout in a WifiSaver instead.
 */
public class WifiRemoteHelper {

    /**
     * Read once when the class loads, so later changes to the screen width are not picked up.
     */
    public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

    /**
     * Order is priority: getNextAvailableFeature hands out entries front first and removes them as
     * it goes.
     */
    public final ArrayList<WifiFeature> PREFFERED_TV_FEATURES = new ArrayList<>();

    private void savePhilipsTvRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.PHILIPS_TV.getServerId());
        // nextInt(Integer.MAX_VALUE) is already in 0..MAX_VALUE-1, so the id ends up in
        // -(MAX_VALUE-1)..0. For example, 12345 gives id "-12345" and file "-12345.json". Nothing
        // here checks for clashes, and zero can occur.
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("TV");
        remote.setBrand("Philips");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);

        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        //add the magic TV buttons
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

        if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
                && feats.contains(WifiFeature.KEY_ARROW_LEFT)
                && feats.contains(WifiFeature.KEY_ARROW_UP)
                && feats.contains(WifiFeature.KEY_ARROW_RIGHT)
                && feats.contains(WifiFeature.KEY_SELECT)) {
            //We have UP, Down, Left, Right and select... let's add a TV arrows.

            remote.setIs_tv(true);
            HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
            tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
            tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
            tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
            tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
            tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

            //if the TV supports channel up and down, we map our channel keys
            if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN)
                    && feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
                tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
                tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
            }

            //Check for volume support
            if (feats.contains(WifiFeature.KEY_VOLUME_DOWN)
                    && feats.contains(WifiFeature.KEY_VOLUME_UP)) {
                tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
                tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
            }

            // Slots are filled in call order: the first preferred feature the TV has becomes
            // power, the next becomes mute, and so on. A slot with no match is left out of the
            // map.
            WifiFeature feat;
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }

            //MUTE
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

        int cx = 0;
        // The grid starts at row 2 (absY 8), so buttons sit below the volume slider, which is 7
        // cells high at absY 0.
        int cy = 2;

        RemoteFunction fct;

        //Add a volume slider.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        // The slider spans the full screen width in cells.
        fct.setAbsWidth(WIDTH_CELLS);
        fct.setAbsHeight(7);
        fct.setAbsX(0);
        fct.setAbsY(0);
        fct.setFunction("VOLUME");
        remote.getAll_codes().add(fct);

        // This is a 4-column grid where cell (cx, cy) maps to absolute (cx*6, cy*4). Starting at
        // row 2, the fifth button wraps to (0, 3), which is absolute (0, 12). The slider feature
        // and any feature already on a TV button are skipped.
        for (WifiFeature feat : feats) {
            if (feat != WifiFeature.SET_SPECIFIC_VOLUME
                    && !inHash(remote.getTv_buttons(), feat)) {
                fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx++;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }

        //Add extra keys
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx++;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }

        saveAndAdvance(remote);
    }

    private void saveLimitlessLedRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.LIMITLESS_LED.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("lights");
        remote.setBrand("limitless");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);

        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        remote.setIs_tv(false);

        RemoteFunction fct;

        int absx = 0;
        int absy = 0;
        //Add extra keys
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                // Buttons whose function name ends in "ON" are tinted opaque red (ARGB).
                if (fct.getFunction().endsWith("ON"))
                    fct.setColor("#FFFF0000");

                fct.setAbsX(absx);
                fct.setAbsY(absy);
                fct.setAbsWidth(6);
                fct.setAbsHeight(4);
                absx += 6;
                // With WIDTH_CELLS at 24, four 6-wide buttons fill a row (absx reaches 24, which
                // is >= 23) before wrapping.
                if (absx >= WIDTH_CELLS - 1) {
                    absx = 0;
                    absy += 4;
                    // Rows step through 4, 8, 12, 16, and 16 is bumped to 17. From then on absy
                    // stays one past a multiple of 4, so this one-cell gap is only ever inserted
                    // once, before the fifth row.
                    if (absy % 16 == 0) {
                        absy++;
                    }

                }
                remote.getAll_codes().add(fct);
            }
        }
        saveAndAdvance(remote);
    }

    /**
     * A feature counts as mapped when some TV button's code1 equals the feature's enum name. This
     * is a linear scan over the map's values.
     */
    private static boolean inHash(HashMap<String, RemoteFunction> hash, WifiFeature feat) {
        Set<String> keys = hash.keySet();
        for (String key : keys) {
            if (hash.get(key).getCode1().equals(feat.name()))
                return true;
        }
        return false;
    }

    /**
     * This consumes PREFFERED_TV_FEATURES from the front. Every entry it inspects is removed, even
     * one the device lacks, so each call resumes after the last pick. Once the list is drained,
     * every call returns null. The list is instance state, so a second save on the same helper
     * only sees what the first one left.
     */
    public WifiFeature getNextAvailableFeature(ArrayList<WifiFeature> availableFeats) {
        while (PREFFERED_TV_FEATURES.size() != 0) {
            WifiFeature top = PREFFERED_TV_FEATURES.get(0);
            PREFFERED_TV_FEATURES.remove(top);
            if (availableFeats.contains(top))
                return top;
        }
        return null;
    }

    private void saveRokuRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.ROKU.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("Roku");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);

        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        //add the magic TV buttons
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

        if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
                && feats.contains(WifiFeature.KEY_ARROW_LEFT)
                && feats.contains(WifiFeature.KEY_ARROW_UP)
                && feats.contains(WifiFeature.KEY_ARROW_RIGHT)
                && feats.contains(WifiFeature.KEY_SELECT)) {
            //We have UP, Down, Left, Right and select... let's add a TV arrows.
            remote.setIs_tv(true);
            HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
            tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
            tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
            tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
            tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
            tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

            // Once the arrows and select are present, channel, volume, mute and the media keys are
            // all mapped without checking that the device lists them.
            tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
            tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));

            tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
            tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
            tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE));
            tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD));
            tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD));
            // Here the power slot carries KEY_HOME.
            tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME));
            tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY));
            tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE));
            tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK));
            tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_STAR));

            remote.setTv_buttons(tvButtons);
        }


        // There is no slider on this remote, so the grid starts at the top row.
        int cx = 0;
        int cy = 0;
        for (WifiFeature feat : feats) {
            if (!inHash(remote.getTv_buttons(), feat)) {
                RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                //Show the current playlist feature as the channel list
                if (feat == WifiFeature.GET_CURRENT_PLAYLIST) {
                    fct.setFunction("CHANNELS");
                }
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx++;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }
        // Unlike the Philips and limitless paths, every extra key is added here whatever its type,
        // continuing the grid from where the features ended.
        for (WifiExtraKey extraKey : wrmt.getExtraKeys()) {
            RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
            fct.setX(cx);
            fct.setY(cy);
            fct.setAbsX(cx * 6);
            fct.setAbsY(cy * 4);
            cx++;
            if (cx >= 4) {
                cx = 0;
                cy++;
            }
            remote.getAll_codes().add(fct);
        }
        saveAndAdvance(remote);
    }

    private void saveFireTvRemote(FireTvWifiRemote wrmt) {
        // Id, layout and status all come from WifiSaverFireTv. This path does not call
        // reportAddedRemote itself.
        WifiSaver saver = new WifiSaverFireTv(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void savePlexRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.PLEX.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("Plex");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        //add the magic TV buttons
        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

        if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
                && feats.contains(WifiFeature.KEY_ARROW_LEFT)
                && feats.contains(WifiFeature.KEY_ARROW_UP)
                && feats.contains(WifiFeature.KEY_ARROW_RIGHT)
                && feats.contains(WifiFeature.KEY_SELECT)) {
            //We have UP, Down, Left, Right and select... let's add a TV arrows.
            remote.setIs_tv(true);
            HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
            tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
            tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
            tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
            tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
            tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
            // On this remote the channel keys drive fast forward and backward, and the volume keys
            // drive play and pause. The remaining slots are then filled from the preferred list.
            tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD));
            tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD));
            tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY));
            tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE));
            WifiFeature feat;
            feat = getNextAvailableFeature(feats);
            if (feat != null) {
                tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
            }

            //MUTE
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


        // The grid starts at the top row, and features already placed on a TV button are left out
        // of it.
        int cx = 0;
        int cy = 0;
        for (WifiFeature feat : feats) {
            if (!inHash(remote.getTv_buttons(), feat)) {
                RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx++;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getAll_codes().add(fct);
            }
        }

        saveAndAdvance(remote);
    }

    private void savePhilipsHueRemote(PhilipsHueWiFiRemote wrmt) {
        WifiSaver saver = new WifiSaverPhilipsHue(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveLifxRemote(LifxWiFiRemote wrmt) {
        WifiSaver saver = new WifiSaverLifx(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

}
