/*
 * Builds the saved phone layout for a LIFX light remote. It reports the remote, then fills a
 * RemoteObj with a fixed type and brand and a random id. It then walks the extra keys once per key
 * type, so toggles, buttons, sliders and color pickers land in all_codes in that order. absX
 * carries the top row across the first two passes, and absY with a shared count carries the lower
 * bands.
 */
package com.cydero.remot.model.wifi;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;

import java.util.Random;

public class WifiSaverLifx extends WifiSaver {


    public WifiSaverLifx(LifxWiFiRemote wifiRemote) {
        super(wifiRemote);
    }

    @Override
    protected RemoteObj createAndSavePhoneLayout() {
        Random rand = new Random();

        reportAddedRemote(wrmt, RemoteType.LIFX.getServerId());
        // nextInt with a bound returns 0 to Integer.MAX_VALUE - 1, so after negation the id is
        // zero or negative. A draw of 4821 gives id "-4821" and path "-4821.json".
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
        int absX = 0;
        int absY = 0;

        // Toggles start the top row at x 0, each half the screen width in cells. absX is left
        // where they end, so the button pass continues on the same row.
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.TOGGLE){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(absX);
                fct.setAbsY(absY);
                fct.setColor("#FFFF0000");
                fct.setAbsWidth(ApplicationContext.getScreenWidthInCells()/2);
                absX += fct.getAbsWidth();
                remote.getAll_codes().add(fct);
            }
        }
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.BUTTON){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(absX);
                fct.setAbsY(absY);
                // Buttons are a quarter of the screen width. If the screen is 24 cells wide, one
                // toggle spans x 0 to 11 and two buttons follow at x 12 and 18.
                fct.setAbsWidth(ApplicationContext.getScreenWidthInCells()/4);

                absX += fct.getAbsWidth();
                remote.getAll_codes().add(fct);
            }
        }

        absY+=5;
        int count = 0;
        for (WifiExtraKey wExtra : wrmt.getExtraKeys()) {
            if (wExtra.getType()== WifiExtraKey.Type.SLIDER){
                RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), wExtra);
                fct.setAbsX(0);
                fct.setAbsY(absY);
                fct.setAbsWidth(ApplicationContext.getScreenWidthInCells());
                fct.setAbsHeight(6);
                absY += 6;
                remote.getAll_codes().add(fct);
                count++;
                // Every fourth slider adds one empty row. Sliders starting at y 5 sit at 5, 11, 17
                // and 23, and the next item starts at y 30.
                if(count %4 == 0){
                    absY++;
                }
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
                // count is not reset after the sliders, so this every-second gap counts sliders
                // too. After 3 sliders, the first color picker brings count to 4 and adds a gap.
                count++;
                if(count %2 == 0){
                    absY++;
                }
            }
        }
        return remote;
    }
}
