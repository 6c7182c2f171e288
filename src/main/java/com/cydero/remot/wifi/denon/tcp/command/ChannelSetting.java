/*
 * Issues stereo or mono channel-setting commands for a zone and recognises their replies. The
 * constructor's value is only kept for getValue. getCmd builds a template that the caller fills
 * with a ChannelSettingValue command string, and match only checks a reply without storing
 * anything.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelSetting extends CommandBase {
    /**
     * STEREO sends "ST" and MONO its own name "MONO", the two alternatives that match accepts.
     */
    public enum ChannelSettingValue {
        STEREO("ST"),
        MONO;

        private String cmdStr;

        private ChannelSettingValue() { this.cmdStr = this.toString(); }
        private ChannelSettingValue(String cmd) { this.cmdStr = cmd; }
        public String getCmdStr() { return this.cmdStr; }

        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    private ChannelSettingValue value;

    public ChannelSetting(Zone pZone, ChannelSettingValue pValue) {
        super("CS", "Channel setting", pZone, WifiExtraKey.Type.TOGGLE, true);
        value = pValue;
    }

    public ChannelSettingValue getValue() {
        return value;
    }

    public CommandBase getCmd() {
        commandMessage = "";
        // For the main zone the template is just "%s", so the filled argument alone forms the
        // command; a zone with ordinal 2 gives "Z2CS%s".
        if (currentZone != Zone.MAIN) commandMessage = "Z" + currentZone.ordinal() + "CS";
        commandMessage += "%s";
        return this;
    }

    @Override
    public CommandBase getStatusCmd() {
        // The zone prefix is added for every zone, the main one included.
        commandMessage = "Z" + currentZone.ordinal() + "CS?";
        return this;
    }

    @Override
    public boolean match(String pMessage) {
        boolean lbSuccess;
        String lsMatchToken = "CS(ST|MONO)";
        if (currentZone != Zone.MAIN) lsMatchToken = "Z" + currentZone.ordinal() + "CS(ST|MONO)";
        Pattern loPattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = loPattern.matcher(pMessage);
        // Returns true for a reply such as "CSST" without changing value.
        lbSuccess = loMatch.matches();
        return lbSuccess;
    }
}
