/*
 * Builds the saved phone layout for a LIFX remote of the HTTP kind, placing every control in one
 * column at x 0. It reports the remote under the LIFX server id and fills a RemoteObj with a fixed
 * type and brand and a zero or negative random id. It then makes one pass over the extra keys per
 * type, so toggles, buttons, sliders and color pickers are stacked in that order by a single absY
 * cursor.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;

import java.util.Random;

public class WifiSaverLifxHttp extends WifiSaver {


    public WifiSaverLifxHttp(LifxHttpWiFiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.LIFX.getServerId());
        int id = Math.abs(rand.nextInt(Integer.MAX_VALUE))*-1;
        RemoteObj remote = new RemoteObj();
        remote.setType("Lights");
        remote.setBrand("LIFX");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId(id+"");
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        int absY = 0;

        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.TOGGLE){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                // Toggles and buttons are 8 cells wide and 6 high, and absY grows by 6 for each.
                // Two toggles and a button sit at y 0, 6 and 12, and the first slider starts at
                // 18.
                fct.setAbsX(0);
                fct.setAbsY(absY);
                fct.setColor("#FFFF0000");
                fct.setAbsWidth(8);
                fct.setAbsHeight(6);

                absY += 6;
                remote.getAll_codes().add(fct);
            }
        }
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.BUTTON){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(0);
                fct.setAbsY(absY);
                fct.setAbsWidth(8);
                fct.setAbsHeight(6);

                absY += 6;
                remote.getAll_codes().add(fct);
            }
        }

        int count = 0;
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.SLIDER){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(0);
                fct.setAbsY(absY);
                // Sliders use a fixed width of 24 cells, while the color pickers below take half
                // the screen width.
                fct.setAbsWidth(24);
                fct.setAbsHeight(6);
                absY += 6;
                remote.getAll_codes().add(fct);
            }
        }
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.COLOR_PICKER){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(0);
                fct.setAbsY(absY);
                fct.setAbsWidth(ApplicationContext.getScreenWidthInCells()/2);
                fct.setAbsHeight(6);

                absY += 6;
                remote.getAll_codes().add(fct);
                // Only color pickers advance count, so one empty row follows every second picker.
                // Pickers starting at y 18 sit at 18 and 24, and a third sits at 31.
                count++;
                if(count %2 == 0){
                    absY++;
                }
            }
        }
        return remote;
    }
}
