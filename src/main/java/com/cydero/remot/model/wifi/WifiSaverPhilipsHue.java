/*
 * Builds the saved phone layout for a Philips Hue remote on a grid of two 12-wide cells per row.
 * One cursor pair, cx and cy, runs through toggles, then supported features not already among the
 * tv buttons, then ordinary buttons and color pickers, all into tv_codes. Sliders follow as
 * full-width bars below that grid. Scene buttons go to all_codes on a grid restarted at the top,
 * and two fixed button values go only to removed buttons. inHash backs the feature filter by
 * comparing each tv button's first code with a feature name.
 */
package com.cydero.remot.model.wifi;

import android.graphics.Color;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class WifiSaverPhilipsHue extends WifiSaver {


    public WifiSaverPhilipsHue(PhilipsHueWiFiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.PHILIPS_HUE.getServerId());
        // The bounded draw is never negative, so the id is zero or negative.
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE))*-1;
        RemoteObj remote = new RemoteObj();
        remote.setType("Lights");
        remote.setBrand("Hue");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id+"");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
        int cx = 0, cy = 0;
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType()== WifiExtraKey.Type.TOGGLE){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setFunction(fct.getFunction().toUpperCase());
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsWidth(12);
                fct.setFontColor(Color.WHITE);
                // cx moves by 2 and wraps at 4, giving two columns at x 0 and 12. The third item
                // goes to cx 0, cy 1, which is absolute position (0, 4).
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx+=2;
                if(cx >= 4){
                    cx = 0;
                    cy++;
                }
                // Names containing both "on" and "off" in any case, such as "ON/OFF", are colored
                // red.
                if(fct.getFunction().toLowerCase().contains("on") && fct.getFunction().toLowerCase().contains("off")){
                    fct.setColor("red");
                }
                remote.getTv_codes().add(fct);
            }
        }
        for (WifiFeature feat : feats) {
            // GET_REMOTE_STATE is never shown. Any other feature is skipped when some tv button's
            // code1 equals its enum name.
            if (!feat.equals(WifiFeature.GET_REMOTE_STATE) && !inHash(remote.getTv_buttons(), feat)) {
                RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
                fct.setFunction(fct.getFunction().toUpperCase());
                if(feat == WifiFeature.GET_CURRENT_PLAYLIST){
                    fct.setFunction("MY SCENES");
                }
                fct.setFontColor(Color.WHITE);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsWidth(12);

                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx += 2;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getTv_codes().add(fct);
            }
        }
        // Moves to a new row after a half-filled one, but cx is not reset. After an odd number of
        // items, the next button therefore sits at cx 2 of that new row.
        if (cx != 0) {
            cy++;
        }
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType()== WifiExtraKey.Type.BUTTON){
                // these group keys are kept only as removed buttons
                if(key.getValue() == 7799 || key.getValue() == 7722){
                    RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                    remote.getRemoved_buttons().add(fct);
                    continue;
                }
                // Scene buttons are left for the last pass, which lays them out on their own grid.
                if(key.getName().toUpperCase().trim().startsWith("SCENE ")){
                    continue;
                }
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setFunction(fct.getFunction().toUpperCase());
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsWidth(12);
                fct.setFontColor(Color.WHITE);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx += 2;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getTv_codes().add(fct);
            }
            if (key.getType()== WifiExtraKey.Type.COLOR_PICKER){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setFunction(fct.getFunction().toUpperCase());
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsWidth(12);
                fct.setFontColor(Color.WHITE);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx += 2;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                remote.getTv_codes().add(fct);
            }
        }

        if (cx != 0) {
            cy++;
        }
        cx = 0;
        // Sliders start one cell below the last grid row, so cy 3 gives y 13, and they stack 6
        // high each at full width 24. Their grid X and Y all stay cx 0 and the current cy.
        int absCy = cy * 4 + 1;
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType()== WifiExtraKey.Type.SLIDER){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setFunction(fct.getFunction().toUpperCase());
                fct.setX(cx);
                fct.setY(cy);
                fct.setFontColor(Color.WHITE);

                fct.setAbsX(0);
                fct.setAbsY(absCy);
                fct.setAbsWidth(24);
                fct.setAbsHeight(6);
                absCy += 6;
                remote.getTv_codes().add(fct);
            }
        }
        cx = 0;
        cy = 0;
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType()== WifiExtraKey.Type.BUTTON){
                if( !key.getName().toUpperCase().trim().startsWith("SCENE ")){
                    continue;
                }
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setFunction(fct.getFunction().toUpperCase());
                fct.setX(cx);
                fct.setY(cy);
                // The upper-cased function with the "SCENE " prefix removed is kept as the
                // original name, so "SCENE RELAX" keeps "RELAX".
                fct.setOriginalFunctionName(fct.getFunction().replace("SCENE ", ""));
                fct.setAbsWidth(12);
                fct.setFontColor(Color.WHITE);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                cx += 2;
                if (cx >= 4) {
                    cx = 0;
                    cy++;
                }
                // Scenes go to all_codes rather than tv_codes, placed from cx 0, cy 0.
                remote.getAll_codes().add(fct);
            }
            // This runs once per extra key, so is_tv is set only when the remote has at least one
            // extra key.
            remote.setIs_tv(true);
        }

        remote.setTvMigratedToGrid(true);
        return remote;
    }

    /**
     * Returns true as soon as any entry's code1 equals the feature's enum name. An empty map gives
     * false.
     */
    private static boolean inHash(HashMap<String, RemoteFunction> hash, WifiFeature feat){
        Set<String> keys = hash.keySet();
        for (String key : keys) {
            if (hash.get(key).getCode1().equals(feat.name())) {
                return true;
            }
        }
        return false;
    }
}
