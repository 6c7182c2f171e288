package com.cydero.remot.helpers;
import android.content.Intent;
import android.graphics.Color;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverAndroidTv;
import com.cydero.remot.model.wifi.WifiSaverAppleTv;
import com.cydero.remot.model.wifi.WifiSaverLifxHttp;
import com.cydero.remot.model.wifi.WifiSaverSonyAndroidTv;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Builds remotes for thermostats, lights and TV devices from WiFi remote data,
 * and holds the shared logic for finding extra keys and saving a new remote.
 */
public class WifiRemoteHelper {
    /**
     * Static and shared by all instances. saveNestRemote reads it again before laying out.
     */
    public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();
    BaseActivity activity;

    private void saveNestRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.NEST_THERMO.getServerId());
        // The nextInt bound keeps the draw in 0..Integer.MAX_VALUE-1, so the result is never
        // positive. The id string also names the saved file, e.g. "-123" gives "-123.json".
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1; // force it to be negative
        RemoteObj remote = new RemoteObj();
        remote.setType("thermostat");
        remote.setBrand("Nest");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        int absY = 0;
        WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

        WifiExtraKey key = findExtraKey(wrmt, 11);
        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
        fct.setAbsX(0);
        fct.setAbsY(absY);
        fct.setAbsWidth(WIDTH_CELLS);
        fct.setAbsHeight(17);
        remote.getAll_codes().add(fct);
        // The next row starts below the 17-cell-high first function.
        absY += fct.getAbsHeight();

        WifiExtraKey keyHeatDown = findExtraKey(wrmt, 4);
        RemoteFunction fctHeatDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyHeatDown);
        fctHeatDown.setAbsX(0);
        fctHeatDown.setAbsY(absY);
        fctHeatDown.setAbsWidth(WIDTH_CELLS / 6);
        fctHeatDown.setAbsHeight(5);
        fctHeatDown.setFunction("<big>HEAT</big><br>TEMP DOWN");
        fctHeatDown.setColor("#fffc4e33");
        fctHeatDown.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctHeatDown);

        WifiExtraKey keyHeatUp = findExtraKey(wrmt, 3);
        RemoteFunction fctHeatUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyHeatUp);
        // The last added function is HEAT DOWN, so this button starts at its right edge. Each
        // later button in the row chains the same way.
        RemoteFunction prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        fctHeatUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
        fctHeatUp.setAbsY(absY);
        fctHeatUp.setAbsWidth(WIDTH_CELLS / 6);
        fctHeatUp.setAbsHeight(5);
        fctHeatUp.setFunction("<big>HEAT</big><br>TEMP UP");
        fctHeatUp.setColor("#fffc4e33");
        fctHeatUp.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctHeatUp);


        WifiExtraKey keyTempDown = findExtraKey(wrmt, 2);
        RemoteFunction fctTempDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyTempDown);
        prevFct = fctHeatUp;
        fctTempDown.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
        fctTempDown.setAbsY(absY);
        fctTempDown.setAbsWidth(WIDTH_CELLS / 6);
        fctTempDown.setAbsHeight(5);
        fctTempDown.setFunction("TEMP DOWN");
        fctTempDown.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctTempDown);

        WifiExtraKey keyTempUp = findExtraKey(wrmt, 1);
        RemoteFunction fctTempUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyTempUp);
        prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        fctTempUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
        fctTempUp.setAbsY(absY);
        fctTempUp.setAbsWidth(WIDTH_CELLS / 6);
        fctTempUp.setAbsHeight(5);
        fctTempUp.setFunction("TEMP UP");
        fctTempUp.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctTempUp);

        /**************COOL*************************/
        WifiExtraKey keyCoolDown = findExtraKey(wrmt, 6);
        RemoteFunction fctCoolDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyCoolDown);
        prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        fctCoolDown.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
        fctCoolDown.setAbsY(absY);
        fctCoolDown.setAbsWidth(WIDTH_CELLS / 6);
        fctCoolDown.setAbsHeight(5);
        fctCoolDown.setFunction("<big>COOL</big><br>TEMP DOWN");
        fctCoolDown.setColor("#ff2888c2");
        fctCoolDown.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctCoolDown);

        WifiExtraKey keyCoolUp = findExtraKey(wrmt, 5);
        RemoteFunction fctCoolUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyCoolUp);
        prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        fctCoolUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
        fctCoolUp.setAbsY(absY);
        // The last button takes whatever width is left, so integer division never leaves a gap.
        // With WIDTH_CELLS 32 the first five are 5 wide, and COOL UP starts at 25 and is 7 wide.
        fctCoolUp.setAbsWidth(WIDTH_CELLS - fctCoolUp.getAbsX());
        fctCoolUp.setAbsHeight(5);
        fctCoolUp.setFunction("<big>COOL</big><br>TEMP UP");
        fctCoolUp.setColor("#ff2888c2");
        fctCoolUp.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctCoolUp);

        // Row height 5 plus a one-cell gap.
        absY += 6;

        WifiExtraKey keyModeHeatCool = findExtraKey(wrmt, 9);
        RemoteFunction fctModeHeatCool = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeHeatCool);
        fctModeHeatCool.setAbsX(0);
        fctModeHeatCool.setAbsY(absY);
        fctModeHeatCool.setAbsWidth(WIDTH_CELLS / 2);
        fctModeHeatCool.setAbsHeight(5);
        fctModeHeatCool.setFunction("<big><big>HEAT & COOL</big></big><br><small>MODE</small>");
        fctModeHeatCool.setColor("#ffEA9627");
        fctModeHeatCool.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctModeHeatCool);

        WifiExtraKey keyModeOff = findExtraKey(wrmt, 10);
        RemoteFunction fctModeOff = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeOff);
        prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        // Using the width as x is only correct because the left-hand button starts at 0.
        fctModeOff.setAbsX(prevFct.getAbsWidth());
        fctModeOff.setAbsY(absY);
        fctModeOff.setAbsWidth(WIDTH_CELLS - fctModeOff.getAbsX());
        fctModeOff.setAbsHeight(5);
        fctModeOff.setFunction("<big><big>POWER OFF</big></big><br><small>MODE</small>");
        fctModeOff.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctModeOff);

        absY += 6;

        WifiExtraKey keyModeCool = findExtraKey(wrmt, 7);
        RemoteFunction fctModeCool = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeCool);
        fctModeCool.setAbsX(0);
        fctModeCool.setAbsY(absY);
        fctModeCool.setAbsWidth(WIDTH_CELLS / 2);
        fctModeCool.setAbsHeight(5);
        fctModeCool.setFunction("<big><big>COOL</big></big><br><small>MODE</small>");
        fctModeCool.setColor("#ff2888c2");
        fctModeCool.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctModeCool);

        WifiExtraKey keyModeHeat = findExtraKey(wrmt, 8);
        RemoteFunction fctModeHeat = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeHeat);
        prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
        fctModeHeat.setAbsX(prevFct.getAbsWidth());
        fctModeHeat.setAbsY(absY);
        fctModeHeat.setAbsWidth(WIDTH_CELLS - fctModeHeat.getAbsX());
        fctModeHeat.setAbsHeight(5);
        fctModeHeat.setColor("#fffc4e33");
        fctModeHeat.setFunction("<big><big>HEAT</big></big><br><small>MODE</small>");
        fctModeHeat.setFontColor(Color.WHITE);
        remote.getAll_codes().add(fctModeHeat);


        // Phone layout: four equal buttons in one row, the mode buttons stacked full width, and
        // TEMP DOWN/UP moved to their own half-width row at the bottom. With WIDTH_CELLS 18 the
        // quarters are 4 wide at x 0, 4 and 8, and COOL UP gets x 12 and width 6.
        if (!activity.isTablet()) {
            fctHeatDown.setAbsWidth(WIDTH_CELLS / 4);

            fctHeatUp.setAbsWidth(WIDTH_CELLS / 4);
            fctHeatUp.setAbsX(fctHeatDown.getAbsX() + fctHeatDown.getAbsWidth());

            fctCoolDown.setAbsWidth(WIDTH_CELLS / 4);
            fctCoolDown.setAbsX(fctHeatUp.getAbsX() + fctHeatUp.getAbsWidth());

            // The x must be set before the width, because the width is computed from the new x.
            fctCoolUp.setAbsX(fctCoolDown.getAbsX() + fctCoolDown.getAbsWidth());
            fctCoolUp.setAbsWidth(WIDTH_CELLS - fctCoolUp.getAbsX());


            // On phones the mode rows restart under the button row. With the 17-cell display and
            // 5-cell buttons, absY is 22, the mode rows sit at 22, 27, 32 and 37, and the temp row
            // at 43 after a one-cell gap.
            absY = fctCoolUp.getAbsY() + fctCoolUp.getAbsHeight();

            fctModeHeatCool.setAbsWidth(WIDTH_CELLS);
            fctModeHeatCool.setAbsY(absY);
            fctModeHeatCool.setAbsX(0);
            absY += 5;

            fctModeHeat.setAbsWidth(WIDTH_CELLS);
            fctModeHeat.setAbsY(absY);
            fctModeHeat.setAbsX(0);
            absY += 5;

            fctModeCool.setAbsWidth(WIDTH_CELLS);
            fctModeCool.setAbsY(absY);
            fctModeCool.setAbsX(0);
            absY += 5;

            fctModeOff.setAbsWidth(WIDTH_CELLS);
            fctModeOff.setAbsY(absY);
            fctModeOff.setAbsX(0);
            absY += 6;

            fctTempDown.setAbsY(absY);
            fctTempDown.setAbsX(0);
            fctTempDown.setAbsWidth(WIDTH_CELLS / 2);

            fctTempUp.setAbsY(absY);
            fctTempUp.setAbsX(fctTempDown.getAbsWidth());
            fctTempUp.setAbsWidth(WIDTH_CELLS - fctTempDown.getAbsWidth());
        }

        saveAndAdvance(remote);
    }

    private void saveLifxHttpRemote(WifiRemote wrmt) {
        // wrmt must be a LifxHttpWiFiRemote, otherwise the cast throws ClassCastException.
        WifiSaver saver = new WifiSaverLifxHttp((LifxHttpWiFiRemote) wrmt);
        final RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveInsteonRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.INSTEON.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1; // force it to be negative
        RemoteObj remote = new RemoteObj();
        remote.setType("lights");
        remote.setBrand("Insteon");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id + "");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);

        remote.setWifiRemoteObj(wrmt);
        int absCy = 0;

        // Distinct ids in first-seen order. Each id gets its own 12-cell band: toggle and button
        // on top, slider below at +5 with height 6, then a one-cell gap.
        List<Integer> lightIds = new ArrayList<>();
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (!lightIds.contains(key.getId())) lightIds.add(key.getId());
        }
        for (int lightId : lightIds) {

            for (WifiExtraKey key : wrmt.getExtraKeys()) {

                if (key.getId() == lightId) {

                    if (key.getType() == WifiExtraKey.Type.TOGGLE){
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(0);
                        fct.setAbsY(absCy);
                        fct.setAbsWidth(WIDTH_CELLS / 3);
                        fct.setAbsHeight(5);
                        fct.setColor("#FFFF0000");
                        remote.getAll_codes().add(fct);
                    }

                    if (key.getType() == WifiExtraKey.Type.BUTTON) {
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(WIDTH_CELLS / 3);
                        // A button with value 0 moves to the right third. With WIDTH_CELLS 30 the
                        // toggle spans 0-10, the other button 10-20 and the value-0 button 20-30.
                        if (key.getValue() == 0) fct.setAbsX((WIDTH_CELLS / 3) * 2);
                        fct.setAbsY(absCy);
                        fct.setAbsWidth(WIDTH_CELLS / 3);
                        fct.setAbsHeight(5);
                        remote.getAll_codes().add(fct);
                    }

                    if (key.getType() == WifiExtraKey.Type.SLIDER){
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(0);
                        fct.setAbsY(absCy+5);
                        fct.setAbsWidth(WIDTH_CELLS);
                        fct.setAbsHeight(6);
                        remote.getAll_codes().add(fct);
                    }
                }
            }
            // start a new row
            absCy += 12;
        }

        saveAndAdvance(remote);
    }

    private RemoteObj saveAppleTvRemote(AppleTvWiFiRemote wrmt) {
        WifiSaver saver = new WifiSaverAppleTv(wrmt);
        RemoteObj remote = saver.getRemote();
        RemoteObj rm = saveAndAdvance(remote);

        // rm is the same object passed into saveAndAdvance, so its id finds the remote that was
        // just saved.
        Remote newRemote = RemoteManager.getRemoteByOriginalId(rm.getId());
        ArrayList<Element> elements = newRemote.getRightSideGroup().getElements();
        // Matches are collected first and removed afterwards, since removing while iterating the
        // list would throw ConcurrentModificationException.
        ArrayList<Element> markedForDeletion = new ArrayList<>();
        for (Element element : elements) {
            if (element.getShape().name().startsWith("tri_")) markedForDeletion.add(element);
        }
        for(Element el: markedForDeletion) elements.remove(el);
        return rm;
    }

    private void saveSonyAndroidTvRemote(SonyAndroidTvWifiRemote wrmt) {
        WifiSaver saver = new WifiSaverSonyAndroidTv(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }

    private void saveAndroidTvRemote(AndroidTvWifiRemote wrmt) {
        WifiSaver saver = new WifiSaverAndroidTv(wrmt);
        RemoteObj remote = saver.getRemote();
        saveAndAdvance(remote);
    }


    /**
     * Case-insensitive match on the name. Returns the first match, or null if none matches.
     */
    public WifiExtraKey findExtraKey(WifiRemote wrem, String name) {
        Iterator<WifiExtraKey> iterator = wrem.getExtraKeys().iterator();
        while (iterator.hasNext()) {
            WifiExtraKey k = iterator.next();
            if (k.getName().equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Returns the first key with this id, or null. When several keys share an id, only the first
     * is found.
     */
    public WifiExtraKey findExtraKey(WifiRemote wrem, int id) {
        Iterator<WifiExtraKey> iterator = wrem.getExtraKeys().iterator();
        while (iterator.hasNext()) {
            WifiExtraKey k = iterator.next();
            if (k.getId() == id) {
                return k;
            }
        }
        return null;
    }



    /**
     * The steps run in a fixed order: grid migration before conversion, then saving before
     * auto-tasks are created for the saved Remote. Returns the RemoteObj that was passed in, not
     * the converted Remote.
     */
    public RemoteObj saveAndAdvance(RemoteObj remote) {
        remote.migrateTvToGrid();
        Remote rem = MigrationHelper.remoteObjToRemote(remote);
        saveRemote(rem);

        // create auto-tasks for the new remote
        AutoTaskCreator autoTaskCreator = new AutoTaskCreator();
        autoTaskCreator.handleNewRemote(rem, activity);

        // Increments the stored remote count and records the new remote's path as the last used.
        activity.putIntToPreff(Globals.FAIRY_NO_REMOTES, activity.retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) + 1);
        activity.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, rem.getPathName());

        // Opens the new remote by id and closes the current screen.
        Intent i = new Intent(activity, RemoteActivity.getIntentClass(activity));
        i.putExtra("id", "" + rem.getId());
        i.putExtra("version", "70");
        activity.startActivity(i);
        activity.finish();
        return remote;
    }
}
