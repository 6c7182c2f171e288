/*
 * Builds the phone layout for a VNC client Wi-Fi remote as a RemoteObj flagged as a Wi-Fi TV
 * remote, after reporting the addition under the VNC client server id. Its TV grid is filled
 * through the inherited TvTemplate slots plus two rows added below them, and its side panel lists
 * every extra key the remote exposes. Buttons come from the inherited wExtra2RemoteFunc and
 * wFeat2RemoteFunc helpers, fed with extra keys looked up per feature and with
 * VncClientWifiRemote's own key constants, and each is built with the remote's id, so the id is
 * set first.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;

import java.util.ArrayList;
import java.util.Random;

public class WifiSaverVncClient extends WifiSaver {

    public WifiSaverVncClient(VncClientWifiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.VNC_CLIENT.getServerId());
        // nextInt(Integer.MAX_VALUE) already yields 0 to 2147483646, so Math.abs leaves it
        // unchanged and the negation makes the id zero or negative; a draw of 12345 gives -12345.
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("WIFI");
        remote.setBrand("VNC Client");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        // The file name follows the id, so the example id becomes "-12345.json".
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        remote.setIs_tv(true);
        ArrayList<RemoteFunction> tv_codes = new ArrayList<RemoteFunction>();
        WifiSaver.TvTemplate tvTemplate = new WifiSaver.TvTemplate(tv_codes);
        // The corners mix feature lookups (home, back, previous track) with the fixed VNC delete
        // key.
        tvTemplate.putTriTopLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_HOME)));
        tvTemplate.putTriBottomLeft(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_BACK)));
        tvTemplate.putTriTopRight(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.DEL_KEY));
        tvTemplate.putTriBottomRight(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_PREV_TRACK)));

        RemoteFunction enter = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_SELECT));
        // Only the label of the select key is swapped for the enter-cursor image markup; the key
        // it sends stays the one mapped to the select feature.
        enter.setFunction("<img src=\"button_icon_cursor_enter2\">");
        tvTemplate.putArrowsLTRBO(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_LEFT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_UP)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_RIGHT)),
                wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_ARROW_DOWN)),
                enter);

        RemoteFunction power = wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_POWER_OFF));
        // The power key is drawn opaque red (ARGB) with a power icon in place of its text.
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_TAB)));
        tvTemplate.putTop3(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.FULL_KEYBOARD)));
        // The mouse cursor is a feature rather than an extra key, so it is built with
        // wFeat2RemoteFunc and given a plain text label.
        tvTemplate.putTop4(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MOUSE_CURSOR).setFunction("MOUSE CURSOR"));

        tvTemplate.putBottom1(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.CTRL_KEY));
        tvTemplate.putBottom2(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.ALT_KEY));
        tvTemplate.putBottom3(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.CAPS_LOCK_KEY));
        tvTemplate.putBottom4(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.SHIFT_KEY));

        // Read only after every template slot is placed, so the added rows start at the row
        // getMaxY reports; the first row is four 6-wide keys at x 0, 6, 12 and 18, filling 24
        // units, and the next key spans all 24 units 4 units lower.
        int y = tvTemplate.getMaxY();
        tvTemplate.codes.add(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.WIN_KEY).setFrame(0, y, 6, 4));
        tvTemplate.codes.add(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.MENU_KEY).setFrame(6, y, 6, 4));
        tvTemplate.codes.add(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.KEY_EXIT)).setFrame(12, y, 6, 4));
        tvTemplate.codes.add(wExtra2RemoteFunc(wrmt, remote.getId(), VncClientWifiRemote.INS_KEY).setFrame(18, y, 6, 4));
        // The SCREEN key (a VNC launcher) opens the remote desktop's canvas.
        tvTemplate.codes.add(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeyForFeature(WifiFeatureExtraKey.TOGGLE_FULLSCREEN)).setFrame(0, y + 4, 24, 4));

        remote.setTv_codes(tv_codes);

        ArrayList<RemoteFunction> rightPanelButtons = new ArrayList<>();

        int lx = 0;
        int ly = 0;
        // Every extra key, including those already on the TV grid, goes into a 4-column panel of
        // 6x4 cells: lx wraps to 0 and ly advances after four keys, so the sixth key (index 5)
        // lands at lx 1, ly 1, frame (6, 4). With no extra keys the panel stays empty.
        for (WifiExtraKey feat : wrmt.getExtraKeys()) {
            RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
            f.setFrame(lx * 6, ly * 4, 6, 4);
            lx++;
            if (lx >= 4) {
                lx = 0;
                ly++;
            }
            rightPanelButtons.add(f);
        }
        remote.getAll_codes().addAll(rightPanelButtons);
        remote.setTvMigratedToGrid(true);

        return remote;
    }
}
