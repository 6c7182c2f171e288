/*
 * Builds tuner commands for the main zone and the extra-key buttons that trigger them. Each
 * TunerAction carries a one-letter code and the values allowed with it. getWiFiKeys emits one
 * button per action and value pair, and getTunerControlForWiFiExtraKey recomputes the same ids to
 * rebuild a TunerControl that holds that single value.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.ArrayList;
import java.util.List;

public class TunerControl extends CommandBase {

    public enum TunerAction {
        MODE("M", TunerActionValue.AM, TunerActionValue.FM, TunerActionValue.AUTO, TunerActionValue.MANUAL),
        FREQUENCY("F", TunerActionValue.UP, TunerActionValue.DOWN),
        PRESET("P", TunerActionValue.UP, TunerActionValue.DOWN);

        private String inputStr;
        private TunerActionValue[] values;

        private TunerAction(String value, TunerActionValue... actionValues){
            this.inputStr = value;
            this.values = actionValues;
        }

        public String getInputStr(){
            return inputStr;
        }

        public TunerActionValue[] getActionValues(){
            return values;
        }

        public int _hashCode(){
            return this.ordinal()+(name() == null ? 0 : name().hashCode());
        }
    }

    public enum TunerActionValue {
        UP, DOWN, AM, FM, AUTO, MANUAL;

        public int _hashCode(){
            return this.ordinal()+(name() == null ? 0 : name().hashCode());
        }
    }

    private TunerAction action;
    private TunerActionValue[] values;

    public TunerControl(TunerAction action, TunerActionValue... values){
        // The title is TUNER plus the action name, for example TUNER FREQUENCY; the value list is
        // kept separately and does not reach the title.
        super("?T", "TUNER "+action.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.action = action;
        this.values = values;
    }

    public TunerActionValue[] getValues(){
        return values;
    }

    @Override
    public CommandBase getCmd() {
        // The query is built from the action code alone: MODE gives ?TMAN and PRESET gives ?TPAN.
        // The stored values are not part of it.
        this.commandMessage = "?T"+action.getInputStr()+"AN";
        return this;
    }

    public static List<WifiExtraKey> getWiFiKeys(){
        List<WifiExtraKey> params = new ArrayList<WifiExtraKey>();
        for(TunerAction action : TunerAction.values()){
            for(TunerActionValue value : action.getActionValues()){
                // MODE has four values and the other two actions two each, so eight keys result.
                // Each id is the sum of the two _hashCode values, which wraps on int overflow in
                // the same way here and in the lookup. Labels read like MODE AM.
                WifiExtraKey wifiExtraKey = new WifiExtraKey(action._hashCode()+value._hashCode(), action.toString()+" "+value.toString(), WifiExtraKey.Type.BUTTON);
                params.add(wifiExtraKey);
            }
        }
        return params;
    }

    public static TunerControl getTunerControlForWiFiExtraKey(WifiExtraKey wifiExtraKey){
        for(TunerAction action : TunerAction.values()){
            for(TunerActionValue value : action.getActionValues()){
                // Recomputes the same sum as getWiFiKeys and returns the first matching pair, or
                // null when no pair matches.
                if(action._hashCode()+value._hashCode() == wifiExtraKey.getId()){
                    return new TunerControl(action, value);
                }
            }
        }
        return null;
    }
}
