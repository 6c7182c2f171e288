/*
 * Builds tuner commands from an action and one of its allowed values, and maps each pair to a
 * button key. TunerAction holds the letter that goes into the command and the values offered for
 * it. Keys get the id action._hashCode() plus value._hashCode(), which
 * getTunerControlForWiFiExtraKey computes again to rebuild the command. Status lines are never
 * matched, because match always returns false.
 */
package com.cydero.remot.wifi.denon.tcp.command;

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


        TunerAction(String input, TunerActionValue... vals) {
            this.inputStr = input;
            this.values = vals;
        }

        public String getInputStr() {
            return this.inputStr;
        }

        public TunerActionValue[] getActionValues() {
            return this.values;
        }

        /**
         * Ordinal plus name hash; reordering or renaming constants changes every key id built from
         * it.
         */
        public int _hashCode() {
            int ordinal = ordinal();
            int result = ordinal + (name() == null ? 0 : name().hashCode());
            return result;
        }
    }

    public enum TunerActionValue {
        UP, DOWN, AM, FM, AUTO, MANUAL;

        public int _hashCode() {
            int ordinal = ordinal();
            int result = ordinal + (name() == null ? 0 : name().hashCode());
            return result;
        }
    }

    private TunerAction action;
    private TunerActionValue[] values;

    public TunerControl(TunerAction action, TunerActionValue... values) {
        // Passes a pattern such as TMAN%s and the label TUNER MODE for MODE.
        super("T" + action.getInputStr() + "AN%s", "TUNER " + action.toString().replace("_", " "), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.action = action;
        this.values = values;
    }

    public TunerActionValue[] getValues() {
        return this.values;
    }

    @Override
    public CommandBase getStatusCmd() {
        // Query text, such as TM? for MODE.
        commandMessage = "T" + action.getInputStr() + "?";
        return this;
    }

    @Override
    public CommandBase getCmd() {
        // Leaves commandMessage as it is, so after getStatusCmd it still holds the query.
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        return false;
    }

    public static List<WifiExtraKey> getWiFiKeys() {
        List<WifiExtraKey> params = new ArrayList<>();

        WifiExtraKey wifiExtraKey;
        for (TunerAction action : TunerAction.values()) {
            for (TunerActionValue av : action.getActionValues()) {
                // Labels join the action and value names, e.g. MODE AM or PRESET UP.
                wifiExtraKey = new WifiExtraKey(action._hashCode() + av._hashCode(), action.toString() + " " + av.toString(), WifiExtraKey.Type.BUTTON);
                params.add(wifiExtraKey);
            }
        }

        return params;
    }

    public static TunerControl getTunerControlForWiFiExtraKey(WifiExtraKey key) {
        for (TunerAction action : TunerAction.values()) {
            for (TunerActionValue av : action.getActionValues()) {
                // The first pair whose summed id equals the key id wins; null if none does.
                if (action._hashCode() + av._hashCode() == key.getId()) {
                    return new TunerControl(action, av);
                }
            }
        }

        return null;
    }
}
