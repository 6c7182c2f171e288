/*
 * Builds surround-mode commands for the main zone and maps them to and from extra-key buttons.
 * Each Param constant becomes a POST to /goform/AppCommand.xml, titled with the constant's text
 * with underscores turned into spaces (PURE_DIRECT gives PURE DIRECT). getWiFiKeys lists one
 * button per constant, and getParamForWiFiExtraKey turns a pressed button back into a Surround by
 * matching ids.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.ArrayList;
import java.util.List;

public class Surround extends CommandBase {

    public enum Param {
        MOVIE, MUSIC, GAME, DIRECT, PURE_DIRECT, STEREO, AUTO, DOLBY_DIGITAL, DTS_SURROUND, MCH_STEREO, WIDE_SCREEN, SUPER_STADIUM, ROCK_ARENA, JAZZ_CLUB, CLASSIC_CONCERT, MONO_MOVIE, MATRIX, VIDEO_GAME, VIRTUAL, LEFT, RIGHT, QUICK1, QUICK2, QUICK3, QUICK4, QUICK5, QUICK1_MEMORY, QUICK2_MEMORY, QUICK3_MEMORY, QUCIK4_MEMORY, QUICK5_MEMORY;

        @Override
        public String toString(){
            // Only QUCIK4_MEMORY is shown differently, as QUICK4_MEMORY, so its title and button
            // label read that way, while name() and so _hashCode keep the declared name.
            return this == QUCIK4_MEMORY ? "QUICK4_MEMORY" : name();
        }

        public int _hashCode(){
            // Key id is the ordinal plus the String hash of the name. For example, MOVIE gives 0
            // plus the hash of MOVIE. The same formula builds and matches keys.
            return this.ordinal()+(name() == null ? 0 : name().hashCode());
        }
    }

    private Param param;

    public Surround(Param surroundParam){
        super("", "/goform/AppCommand.xml", surroundParam.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.param = surroundParam;
        method = "POST";
    }

    public Param getParam(){
        return param;
    }

    @Override
    public CommandBase getCmd() {
        // The value element holds a %s placeholder; getCmd only stores this template and does not
        // fill it in.
        this.commandMessage =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
        "<tx>\n" +
        " <cmd id=\"1\">SetSurroundMode</cmd>\n" +
        " <value>%s</value>\n"+
        "</tx>";
        return this;
    }

    public static List<WifiExtraKey> getWiFiKeys(){
        List<WifiExtraKey> params = new ArrayList<WifiExtraKey>();
        for(Param param : Param.values()){
            WifiExtraKey wifiExtraKey = new WifiExtraKey(param._hashCode(), param.toString().replace("_", " "), WifiExtraKey.Type.BUTTON);
            params.add(wifiExtraKey);
        }
        return params;
    }

    public static Surround getParamForWiFiExtraKey(WifiExtraKey wifiExtraKey){
        for(Param param : Param.values()){
            // Returns a command for the first constant, in declaration order, whose id matches, or
            // null when none does.
            if(param._hashCode() == wifiExtraKey.getId()){
                return new Surround(param);
            }
        }
        return null;
    }
}
