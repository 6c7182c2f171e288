package com.cydero.remot.helpers;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Turns a discovered WifiRemote into a saved RemoteObj, with one builder per device type. Each
 * builder lays out its buttons on an absolute cell grid and then calls saveAndAdvance.
 */
public class WifiRemoteHelper {

    /**
     * Read once, when the class loads. Only the TCP lights layout scales to it; the other layouts
     * assume a fixed width of 24 cells.
     */
    public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

    private void saveFreeboxRemote(WifiRemote wrmt) {
        reportAddedRemote(wrmt, RemoteType.FREEBOX.getServerId());

        // nextInt(Integer.MAX_VALUE) is in [0, MAX_VALUE - 1], so the id falls in [-(MAX_VALUE -
        // 1), 0]. The same id also names the remote's json file.
        int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("Set Top Box");
        remote.setBrand("Freebox");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        ArrayList<WifiExtraKey> usedKeys = new ArrayList<>();

        remote.setIs_tv(true);

        HashMap<String, RemoteFunction> tvButtons = new HashMap<>();

        // These keys go to the fixed TV button slots. Each of them must also be added to usedKeys
        // below, or it would show up a second time in the extra-button grid.
        tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWUP")));
        tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWDOWN")));
        tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWRIGHT")));
        tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWLEFT")));
        tvButtons.put(Globals.FCT_BUT1,  wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OK")));
        // The label is overridden so the slot shows a short caption instead of the key's own name.
        RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
        f.setFunction("CH +");
        tvButtons.put(Globals.FCT_CHUP, f);
        f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
                f.setFunction("CH -");
        tvButtons.put(Globals.FCT_CHDO, f);
        f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUMEUP"));
        f.setFunction("VOL +");
        tvButtons.put(Globals.FCT_VOLUP, f);
        f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUMEDOWN"));
        f.setFunction("VOL -");
        tvButtons.put(Globals.FCT_VOLDO, f);
        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWERTOGGLE"));
        // Power is drawn red, and its label is an image tag that names an icon rather than text.
        fct.setColor("#FFFF0000");
        fct.setFunction("<img src=\"button_icon_power_togle\">");
        tvButtons.put(Globals.FCT_POWER, fct);

        tvButtons.put(Globals.FCT_MUTE, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE")));
        tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OPTIONS")));
        tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BACK")));
        tvButtons.put(Globals.FCT_EXTRA0, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "INFO")));
        tvButtons.put(Globals.FCT_EXTRA1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "HOME")));
        tvButtons.put(Globals.FCT_EXTRA2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PREVIOUS")));
        tvButtons.put(Globals.FCT_EXTRA3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NEXT")));

        // add used keys to ignore in extra buttons
        usedKeys.add(findExtraKey(wrmt, "ARROWUP"));
        usedKeys.add(findExtraKey(wrmt, "ARROWDOWN"));
        usedKeys.add(findExtraKey(wrmt, "ARROWRIGHT"));
        usedKeys.add(findExtraKey(wrmt, "ARROWLEFT"));
        usedKeys.add(findExtraKey(wrmt, "OK"));
        usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
        usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
        usedKeys.add(findExtraKey(wrmt, "VOLUMEUP"));
        usedKeys.add(findExtraKey(wrmt, "VOLUMEDOWN"));
        usedKeys.add(findExtraKey(wrmt, "POWERTOGGLE"));
        usedKeys.add(findExtraKey(wrmt, "MUTE"));
        usedKeys.add(findExtraKey(wrmt, "OPTIONS"));
        usedKeys.add(findExtraKey(wrmt, "BACK"));
        usedKeys.add(findExtraKey(wrmt, "INFO"));
        usedKeys.add(findExtraKey(wrmt, "HOME"));
        usedKeys.add(findExtraKey(wrmt, "NEXT"));
        usedKeys.add(findExtraKey(wrmt, "PREVIOUS"));

        remote.setTv_buttons(tvButtons);

        // The extra-button grid starts at row 1, because row 0 holds the four colour keys placed
        // next.
        int cx = 0;
        int cy = 1;

        // The colour keys sit on row 0 at absolute x 0, 6, 12 and 18, which spans a 24-cell width.
        fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RED"));
        fct.setAbsY(0);
        fct.setAbsX(0);
        usedKeys.add(findExtraKey(wrmt, "RED"));
        remote.getAll_codes().add(fct);
        fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GREEN"));
        fct.setAbsX(6);
        fct.setAbsY(0);
        usedKeys.add(findExtraKey(wrmt, "GREEN"));
        remote.getAll_codes().add(fct);
        fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "YELLOW"));
        fct.setAbsX(12);
        fct.setAbsY(0);
        usedKeys.add(findExtraKey(wrmt, "YELLOW"));
        remote.getAll_codes().add(fct);
        fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BLUE"));
        fct.setAbsX(18);
        fct.setAbsY(0);
        usedKeys.add(findExtraKey(wrmt, "BLUE"));
        remote.getAll_codes().add(fct);

        // usedKeys.contains compares keys with WifiExtraKey.equals, so skipping mapped keys
        // depends on that equality.
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (usedKeys.contains(key)) {
                continue;
            }
            // Buttons fill rows four wide, and each cell is 6 by 4. For example, the fifth button
            // gets cx 0 and cy 2, so it lands at absolute (0, 8).
            if (key.getType() == WifiExtraKey.Type.BUTTON) {
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(cx * 6);
                fct.setAbsY(cy * 4);
                ++cx;
                if (cx > 3) {
                    cx = 0;
                    ++cy;
                }
                remote.getAll_codes().add(fct);
            }

            // A slider always starts a fresh row and takes the full 24 width. The button after it
            // starts on the next row.
            if (key.getType() == WifiExtraKey.Type.SLIDER) {
                cx = 0;
                ++cy;
                fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(cx);
                fct.setY(cy);
                fct.setAbsX(0);
                fct.setAbsY(cy * 4);
                fct.setAbsWidth(24);
                fct.setAbsHeight(4);
                cx = 0;
                ++cy;
                remote.getAll_codes().add(fct);
            }
        }

        saveAndAdvance(remote);
    }

    private void saveWemoLinkRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.WEMO_LINK.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("lights");
        remote.setBrand("Wemo");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        wrmt.getSupportedFeatures();
        int absCy = 0;

        List<WifiExtraKey> keys = wrmt.getExtraKeys();

        // Placement depends on list order. A key with value 1 takes the left or middle of a row
        // without moving down, and the next key with another value takes the right third and
        // closes the row.
        for (WifiExtraKey extraKey : keys) {
            RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
            fct.setAbsX(0);
            fct.setAbsY(absCy);
            // Sliders span the full 24 width and push the row down by 6.
            if (extraKey.getType().equals(WifiExtraKey.Type.SLIDER)) {
                fct.setAbsWidth(24);
                fct.setAbsHeight(6);
                absCy += 6;
            } else {
                if (extraKey.getValue() == 1) {
                    fct.setAbsX(8);
                    fct.setAbsWidth(8);
                    fct.setAbsHeight(5);
                    // The value-1 toggle moves to column 0 so it sits beside its value-1 button.
                    // For example: toggle at x 0, button at x 8, button with value 0 at x 16, then
                    // the row moves down 5.
                    if (extraKey.getType().equals(WifiExtraKey.Type.TOGGLE)) {
                        fct.setAbsX(0);
                        fct.setColor("#FF0000");
                    }
                } else {
                    fct.setAbsX(16);
                    fct.setAbsWidth(8);
                    fct.setAbsHeight(5);
                    absCy += 5;
                }
            }
            remote.getAll_codes().add(fct);
        }
        saveAndAdvance(remote);
    }

    private void saveWemoInsightRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.WEMO_INSIGHT.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("plug");
        remote.setBrand("Wemo");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        wrmt.getSupportedFeatures();
        // Buttons are stacked in one column 20 wide, starting at y 4. Each is 8 high with a 2-cell
        // gap, so they sit at y 4, 14, 24 and so on. Keys of other types get no control.
        int absY = 4;

        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (key.getType() == WifiExtraKey.Type.BUTTON) {
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(0);
                fct.setY(0);
                fct.setAbsX(2);
                fct.setAbsY(absY);
                fct.setAbsHeight(8);
                fct.setAbsWidth(20);
                absY += 10;
                remote.getAll_codes().add(fct);
            }
        }
        saveAndAdvance(remote);
    }

    private void saveOrvibo(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.ORVIBO.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("plug");
        remote.setBrand("Orvibo");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        wrmt.getSupportedFeatures();
        int absY = 4;

        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            // Unlike the Insight layout, toggles are stacked here too, at the same size and
            // spacing as buttons.
            if (key.getType() == WifiExtraKey.Type.BUTTON || key.getType() == WifiExtraKey.Type.TOGGLE) {
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                fct.setX(0);
                fct.setY(0);
                fct.setAbsX(2);
                fct.setAbsY(absY);
                fct.setAbsHeight(8);
                fct.setAbsWidth(20);
                absY += 10;
                remote.getAll_codes().add(fct);
            }
        }
        saveAndAdvance(remote);
    }

    private void saveTCPLightsRemote(WifiRemote wrmt) {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.TCP_LIGHTS.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("lights");
        remote.setBrand("TCP");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        int absCy = 0;

        // collect the distinct light ids, one row of controls per light
        List<Integer> lightIds = new ArrayList<>();
        // The ids are kept in first-seen order, so the lights appear in the order their keys first
        // occur.
        for (WifiExtraKey key : wrmt.getExtraKeys()) {
            if (!lightIds.contains(key.getId())) {
                lightIds.add(key.getId());
            }
        }

        // Each light gets a row 12 high: 5 for the button row, 6 for the slider and 1 spare. Every
        // light rescans the whole key list.
        for (int lightId : lightIds) {
            for (WifiExtraKey key : wrmt.getExtraKeys()) {
                if (key.getId() == lightId) {
                    if (key.getType() == WifiExtraKey.Type.TOGGLE) {
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(0);
                        fct.setAbsY(absCy);
                        // Thirds use integer division. With WIDTH_CELLS 24 the columns start at 0,
                        // 8 and 16; with 25 they still do, and the last cell stays empty.
                        fct.setAbsWidth(WIDTH_CELLS / 3);
                        fct.setAbsHeight(5);
                        fct.setColor("#FFFF0000");
                        remote.getAll_codes().add(fct);
                    }
                    if (key.getType() == WifiExtraKey.Type.BUTTON) {
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(WIDTH_CELLS / 3);
                        // A button with value 0 takes the right third, and any other value takes
                        // the middle one.
                        if (key.getValue() == 0) {
                            fct.setAbsX(WIDTH_CELLS / 3 * 2);
                        }
                        fct.setAbsY(absCy);
                        fct.setAbsWidth(WIDTH_CELLS / 3);
                        fct.setAbsHeight(5);
                        remote.getAll_codes().add(fct);
                    }
                    if (key.getType() == WifiExtraKey.Type.SLIDER) {
                        RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
                        fct.setAbsX(0);
                        // The slider sits just under the 5-high button row and spans the full
                        // screen width.
                        fct.setAbsY(absCy + 5);
                        fct.setAbsWidth(WIDTH_CELLS);
                        fct.setAbsHeight(6);
                        remote.getAll_codes().add(fct);
                    }
                }
            }
            absCy += 12;

        }
        saveAndAdvance(remote);
    }
}
