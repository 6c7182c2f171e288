/*
 * Builds the phone layout for the XBMC remote type as a RemoteObj flagged as a Wi-Fi TV remote,
 * after reporting the addition under the XBMC server id. The TV grid combines the inherited
 * TvTemplate slots, mostly filled from WifiFeature values, with a digit pad from DigitsTemplate
 * placed below them in the same tv_codes list. Extra keys other than the digits go into the
 * removed-buttons list, and a separate panel of media and navigation buttons is laid out in
 * all_codes on a 24-unit-wide grid.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;

import java.util.ArrayList;
import java.util.Random;

public class WifiSaverXbmc extends WifiSaver {

    public WifiSaverXbmc(WifiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {

        Random rand = new Random();
        reportAddedRemote(wrmt, RemoteType.XBMC.getServerId());
        // The bound excludes Integer.MAX_VALUE, so the negated draw is zero or negative, e.g. 987
        // becomes id "-987" and path "-987.json".
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

        RemoteObj remote = new RemoteObj();
        remote.setType("KODI");
        remote.setBrand("XBMC");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);

        remote.setIs_tv(true);
        ArrayList<RemoteFunction> tv_codes = new ArrayList<>();
        WifiSaver.TvTemplate tvTemplate = new WifiSaver.TvTemplate(tv_codes);
        // Track skip and volume take the four corner slots; next and previous track are used
        // again, with icons, in the bottom row.
        tvTemplate.putTriTopLeft(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK));
        tvTemplate.putTriBottomLeft(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK));
        tvTemplate.putTriTopRight(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
        tvTemplate.putTriBottomRight(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));

        tvTemplate.putArrowsLTRBO(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT),
                wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP),
                wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT),
                wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN),
                wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

        RemoteFunction power = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_POWEROFF);
        power.setColor("#FFFF0000").setFunction("<img src=\"button_icon_power_togle\">");
        tvTemplate.putTop1(power);
        tvTemplate.putTop2(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME));
        tvTemplate.putTop3(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MENU));
        tvTemplate.putTop4(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK));

        tvTemplate.putBottom1(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK).setFunction("<img src=\"button_icon_previous\">"));
        tvTemplate.putBottom2(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE).setFunction("<img src=\"button_icon_pause\">"));
        tvTemplate.putBottom3(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY).setFunction("<img src=\"button_icon_play\">"));
        tvTemplate.putBottom4(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK).setFunction("<img src=\"button_icon_next\">"));

        remote.setTv_codes(tv_codes);
        // The digit pad starts at x 0, one past the value getMaxY reports, so it sits under the
        // template buttons; it adds to tv_codes, the same list passed to setTv_codes above.
        DigitsTemplate digitsTemplate = new DigitsTemplate(0, tvTemplate.getMaxY() + 1, tv_codes);

        // Each digit key is looked up by its exact extra-key name, passed "DIGIT 1" through "DIGIT
        // 9" and then "DIGIT 0".
        digitsTemplate.addDigits(wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 1")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 2")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 3")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 4")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 5")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 6")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 7")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 8")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 9")),
                wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 0")));
        // The backspace extra key fills the separator slot with the text label DELETE; enter
        // reuses the select feature that is already the arrow pad's center.
        digitsTemplate.addSeparator(wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "backspace"))).setFunction("DELETE");
        digitsTemplate.addEnterKey(wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

        // startsWith is case-sensitive, so only names beginning with upper-case DIGIT stay off the
        // removed list; a key named backspace, as looked up for the separator, does not match and
        // is added here as well.
        for (int i = 0; i < wrmt.getExtraKeys().size(); i++) {
            WifiExtraKey extra = wrmt.getExtraKeys().get(i);
            if (!extra.getName().startsWith("DIGIT")) {
                remote.getRemoved_buttons().add(wExtra2RemoteFunc(wrmt, remote.getId(), wrmt.getExtraKeys().get(i)));
            }
        }

        // The side panel stacks rows by height on a 24-unit width: the 8-high track display at y
        // 0, 4-high rows at y 8 and 12, the 6-high volume control at y 16 (16 + 6 = 22), then rows
        // at 22 and 26.
        RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
        fct.setFrame(0, 0, 24, 8).setFunction("CURRENT TRACK");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_INFO);
        // Rows of four split the width into 6-wide cells at x 0, 6, 12 and 18.
        fct.setFrame(0, 8, 6, 4).setFunction("INFO");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD);
        fct.setFrame(6, 8, 6, 4).setFunction("REWIND");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD);
        fct.setFrame(12, 8, 6, 4).setFunction("FFWD");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_STOP);
        fct.setFrame(18, 8, 6, 4).setFunction("STOP");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
        fct.setFrame(0, 12, 6, 4).setFunction("<img src=\"button_icon_mute\">");
        remote.getAll_codes().add(fct);

        // MENU, HOME and BACK are also on the TV grid's top row; here they are built again with
        // text labels.
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MENU);
        fct.setFrame(6, 12, 6, 4).setFunction("MENU");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
        fct.setFrame(12, 12, 6, 4).setFunction("REPEAT");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
        fct.setFrame(18, 12, 6, 4).setFunction("SHUFFLE");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
        // The volume control spans the full width and is 6 high, taller than the 4-high rows
        // around it.
        fct.setFrame(0, 16, 24, 6).setFunction("VOLUME");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_FULLSCREEN);
        fct.setFrame(0, 22, 6, 4).setFunction("FULLSCREEN");
        remote.getAll_codes().add(fct);
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME);
        fct.setFrame(6, 22, 6, 4).setFunction("HOME");
        remote.getAll_codes().add(fct);
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
        fct.setFrame(12, 22, 6, 4).setFunction("FILES");
        remote.getAll_codes().add(fct);
        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK);
        fct.setFrame(18, 22, 6, 4).setFunction("BACK");
        remote.getAll_codes().add(fct);

        fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
        // The keyboard key sits alone at x 0 of the last row, so the panel ends at y 30.
        fct.setFrame(0, 26, 6, 4).setFunction("KEYBOARD");
        remote.getAll_codes().add(fct);

        remote.setTvMigratedToGrid(true);
        return remote;
    }
}
