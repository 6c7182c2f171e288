/*
 * Builds PS parameter commands and maps them to and from WifiExtraKey controls. Param lists each
 * adjustable setting with its label, the separator placed before its value, its allowed ParamValue
 * entries and, for numeric settings, a slider range. getWiFiKeys turns every Param into either one
 * toggle or one key per allowed value. getParamForWiFiExtraKey reverses this by computing the ids
 * the same way. getExecutableCmd decodes underscores in enum names into command text, so getCmd
 * must set the PS pattern first.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parameter extends CommandBase {

    /**
     * Allowed values; the names encode characters that identifiers can't hold, e.g. BYP____LR is
     * sent as BYP.LR and _10 as 10.
     */
    public enum ParamValue {
        MUSIC, CINEMA, GAME, PRO_LOGIC, ON, OFF, __, FW("FRONT WIDE"), FH("FRONT HEIGHT"), SB("S.BACK"),
        HW("FRONT HEIGHT & FRONT WIDE"), BH("SURROUND BACK & FRONT HEIGHT"), BW("SURROUND BACK & FRONt WIDE"),
        FL("FLOOR"), HF("HEIGHT & FLOOR"), FR("FRONT"), AUDYSSEY, BYP____LR, FLAT, MANUAL, _0, _5, _10, _15, HEV("HEAVY"),
        MED("MEDIUM"), LIT("LIGHT"), UP, DOWN, ONHW("ON(Height\uff06Wide)"), ONH("ON(Height)"), ONW("ON(Width)"), AUTO, LOW,
        MID, HI, HIGH, S, MS, M, ML, L, SPA, SPB, A____B, NUMERIC;

        private String inputStr;
        /**
         * Without a display text, inputStr falls back to the constant's name, e.g. AUTO gives
         * AUTO.
         */
        ParamValue() {
            inputStr = toString();
        }

        ParamValue(String input) {
            this.inputStr = input;
        }

        public String getInputStr() {
            return this.inputStr;
        }

        /**
         * Id used for WifiExtraKey matching: the ordinal plus the hash of the name, so reordering
         * or renaming constants changes every id built from it.
         */
        public int _hashCode() {
            int ordinal = ordinal();
            int result = ordinal + (name() == null ? 0 : name().hashCode());
            return result;
        }
    }

    /**
     * The constant name, decoded, is the code sent after PS; inputStr is the label used for keys.
     */
    public enum Param {

        TONE_CTRL("TONE CONTROL", ParamValue.ON, ParamValue.OFF),
        /**
         * A setting with min and max, such as BAS from 44 to 56, also gets a slider key over that
         * range through NUMERIC.
         */
        BAS("BASS", 44, 56, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        TRE("TREBLE", 44, 56, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        DIL("DIALOG LEVEL", 38, 62, ParamValue.ON, ParamValue.OFF, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        SWL("SUBWOOFER LEVEL",38, 62, ParamValue.ON, ParamValue.OFF, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        SWL2("SUBWOOFER LEVEL(2)",38, 62, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        /**
         * Here the separator is a dot, so CINEMA_EQ with ON is sent as CINEMA EQ.ON.
         */
        CINEMA_EQ("CINEMA EQUALIZER",".", ParamValue.ON, ParamValue.OFF),
        MODE("MODE",":", ParamValue.MUSIC, ParamValue.CINEMA, ParamValue.GAME, ParamValue.PRO_LOGIC),
        LOM("LOUDNESS MGMT",ParamValue.ON, ParamValue.OFF),
        FH("FRONT HEIGHT",":", ParamValue.ON, ParamValue.OFF),
        SP("SPEAKER OUTPUT",":", ParamValue.FW, ParamValue.FH, ParamValue.SB, ParamValue.HW, ParamValue.BH, ParamValue.BW, ParamValue.FL, ParamValue.HF, ParamValue.FR),
        PHG("PL2z HEIGHT GAIN",ParamValue.LOW, ParamValue.MID, ParamValue.HI),
        MULTEQ("MULTEQ/MULTEQ XT/MULTEQ XT32", ":", ParamValue.AUDYSSEY, ParamValue.BYP____LR, ParamValue.FLAT, ParamValue.MANUAL, ParamValue.OFF),
        DYNEQ("DYNEQ", ParamValue.ON, ParamValue.OFF),
        REFLEV("Reference Level Offset", ParamValue._0, ParamValue._5, ParamValue._10, ParamValue._15),
        DYNVOL("Dynamic Volume", ParamValue.HEV, ParamValue.MED, ParamValue.LIT, ParamValue.OFF),
        LFC("Audyssey LFC", ParamValue.ON, ParamValue.OFF),
        CNTAMT("Containment Amount", 1, 7, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        DSX("Audyssey DSX", ParamValue.ONHW, ParamValue.ONH, ParamValue.ONW, ParamValue.OFF),
        STW("Stage Width", 40, 60, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        STH("Stage Height", 40, 60, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        GEQ("Graphic EQ", ParamValue.ON, ParamValue.OFF),
        DRC("Dynamic Compression", ParamValue.AUTO, ParamValue.LOW, ParamValue.MID, ParamValue.HI, ParamValue.OFF),
        BSC("Bass Sync", 0, 16, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        DEH("Dialogue Enhancer", ParamValue.OFF, ParamValue.LOW, ParamValue.MED, ParamValue.HIGH),
        LFE("LFE", 0, 10, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        LFL("LFL", ParamValue._0, ParamValue._5, ParamValue._10, ParamValue._15),
        EFF("Effect", 1, 15, ParamValue.ON, ParamValue.OFF, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        DEL("Delay", ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        PAN("Panorama", ParamValue.ON, ParamValue.OFF),
        DIM("Dimension", 0, 6, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        CEN("Center Width", 0, 7, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        CEI("Center Image", 0, 1, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        CEG("Center Gain", 0, 1, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        CES("Center Spread",ParamValue.ON, ParamValue.OFF),
        SWR("Subwoofer", ParamValue.ON, ParamValue.OFF),
        RSZ("Room Size", ParamValue.S, ParamValue.MS, ParamValue.M, ParamValue.ML, ParamValue.L),
        DELAY("Delay", 0, 200, ParamValue.UP, ParamValue.DOWN, ParamValue.NUMERIC),
        RSTR("Audio Restorer", ParamValue.OFF, ParamValue.LOW, ParamValue.MED, ParamValue.HI),
        FRONT("Front Speaker", ParamValue.SPA, ParamValue.SPB, ParamValue.A____B);

        private String inputStr;
        private ParamValue[] values;
        /**
         * Text placed between the decoded setting name and the value; the constructors that take
         * no separator use a single space.
         */
        private String cmdSep;

        /**
         * Slider bounds, read only for NUMERIC; they stay 0 when a constructor without them is
         * used, e.g. DEL.
         */
        private int min;
        private int max;

        Param() {
            inputStr = toString();
        }

        Param(String input) {
            this(input, null);
        }

        Param(String input, ParamValue... values) {
            this(input, " ", values);
        }

        Param(String input, int min, int max, ParamValue... values) {
            this(input, " ", min, max, values);
        }

        Param(String input, String cmdSep, ParamValue... values) {
            this.inputStr = input;
            this.values = values;
            this.cmdSep = cmdSep;
        }

        Param(String input, String cmdSep, int min, int max, ParamValue... values) {
            this.inputStr = input;
            this.values = values;
            this.cmdSep = cmdSep;

            this.min = min;
            this.max = max;
        }

        public String getInputStr() {
            return this.inputStr;
        }

        public String getCmdSep() {
            return this.cmdSep;
        }

        public ParamValue[] getValues() {
            return this.values;
        }

        public int getMinVal() {
            return this.min;
        }

        public int getMaxVal() {
            return this.max;
        }

        public int _hashCode() {
            int ordinal = ordinal();
            int result = ordinal + (name() == null ? 0 : name().hashCode());
            return result;
        }
    }


    /**
     * Set at construction; getExecutableCmd reads param for the setting name but takes the values
     * from its own argument.
     */
    private Param param;

    private Object[] values;

    /**
     * With only ParamValue arguments Java picks this overload as the more specific one; Integer or
     * mixed arguments go to the Object overload below.
     */
    public Parameter(Param p, ParamValue... values) {
        super("PS", p.getInputStr(), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.param = p;
        this.values = values;
    }

    public Parameter(Param p, Object... values) {
        super("PS", p.getInputStr(), Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
        this.param = p;
        this.values = values;
    }

    public Object[] getValues() {
        return this.values;
    }

    @Override
    public CommandBase getCmd() {
        // Must run before getExecutableCmd, which fills this %s with the setting name.
        commandMessage = "PS%s";
        return this;
    }

    /**
     * Fills the PS pattern with the decoded setting name and its separator, e.g. TONE_CTRL gives
     * TONE CTRL plus a space; the name is sent, not the TONE CONTROL label.
     */
    @Override
    public String getExecutableCmd(Object[] params) {
        // enum names encode '.' as "____", '+' as "___" and ' ' as "_"
        commandMessage = super.getExecutableCmd(param.name().replace("____", ".").replace("___", "+").replace("_", " ") + param.getCmdSep());
        // Drops any CRLF left by the first formatting so that a value placeholder can be appended
        // to the same line and formatted again.
        commandMessage = commandMessage.replace("\r\n", "");

        // Arguments are rewritten in an Object[] copy, since the caller's array may be a
        // ParamValue[] that cannot hold the decoded strings. In argument strings, "_" is
        // removed rather than spaced, so "_10" becomes "10".
        if (params != null && params.length > 0) {
            // Only one placeholder is appended, so only the first argument ends up in the command.
            commandMessage = commandMessage + "%s";
            params = Arrays.copyOf(params, params.length, Object[].class);

            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof Parameter.Param || param instanceof Parameter.ParamValue) {
                    // Example: ParamValue._10 becomes 10 and BYP____LR becomes BYP.LR, so REFLEV
                    // with _10 gives PSREFLEV 10.
                    params[i] = param.toString().replace("____", ".").replace("___", "+").replace("_", "");
                }
                // Runs for caller strings and again for values just decoded above, which have
                // nothing left to change; an Integer from a slider passes through unchanged.
                if (params[i] instanceof String) {
                    params[i] = ((String) params[i]).replace("____", ".").replace("___", "+").replace("_", "");
                }
            }
        }
        return super.getExecutableCmd(params);
    }

    @Override
    public CommandBase getStatusCmd() {
        // Query pattern; filled with BAS it reads PSBAS?.
        commandMessage = "PS%s?";
        return this;
    }

    @Override
    public boolean match(String statusMessage) {
        // Accepts any PS line made of letters, digits and whitespace, whichever setting it
        // reports; a reply such as CINEMA EQ.ON does not match because of the dot.
        final String lsMatchToken = "PS([a-zA-Z0-9\\s]*)";

        Pattern pattern = Pattern.compile(lsMatchToken);
        Matcher loMatch = pattern.matcher(statusMessage);

        return loMatch.matches();
    }

    /**
     * Builds the keys that getParamForWiFiExtraKey decodes; both walk Param and ParamValue in the
     * same order and compute ids the same way, so a change to one must be made to both.
     */
    public static List<WifiExtraKey> getWiFiKeys() {
        List<WifiExtraKey> params = new ArrayList<>();
        for (Param p : Param.values()) {
            ParamValue[] paramValues = p.getValues();
            // Exactly ON then OFF becomes a single toggle with id p._hashCode(); DIL and SWL list
            // more values, so they get one key per value instead.
            if (paramValues.length == 2 && paramValues[0] == ParamValue.ON && paramValues[1] == ParamValue.OFF) {
                WifiExtraKey wifiExtraKey = new WifiExtraKey(p._hashCode(), p.getInputStr(), WifiExtraKey.Type.TOGGLE);
                params.add(wifiExtraKey);
            }
            else {
                WifiExtraKey wifiExtraKey;
                for (ParamValue pv : p.getValues()) {
                    // NUMERIC becomes a slider from getMinVal to getMaxVal, e.g. 44 to 56 for BAS,
                    // labelled with the setting text alone.
                    if (pv == ParamValue.NUMERIC) {
                        wifiExtraKey = new WifiExtraKey(p._hashCode() + pv._hashCode(), p.getInputStr(), WifiExtraKey.Type.SLIDER, p.getMinVal(), p.getMaxVal());
                    }
                    else {
                        // The label decodes the value name with spaces, e.g. REFLEV with _10 gives
                        // Reference Level Offset plus a space plus " 10".
                        wifiExtraKey = new WifiExtraKey(p._hashCode() + pv._hashCode(), p.getInputStr() + " " + pv.name().replace("____", ".").replace("___", "+").replace("_", " "), WifiExtraKey.Type.BUTTON);
                    }
                    params.add(wifiExtraKey);
                }
            }
        }
        return params;
    }

    /**
     * Returns the Parameter for a key id, or null when no setting or value matches; if two pairs
     * sum to the same id, the one earlier in enum order wins.
     */
    public static Parameter getParamForWiFiExtraKey(WifiExtraKey key) {

        for (Param p : Param.values()) {
            ParamValue[] paramValues = p.getValues();
            if (paramValues.length == 2 && paramValues[0] == ParamValue.ON && paramValues[1] == ParamValue.OFF) {
                if (p._hashCode() == key.getId()) {
                    // The toggle state picks the value: a key reporting true sends ON, otherwise
                    // OFF.
                    return new Parameter(p, key.isToggleValue() ? ParamValue.ON : ParamValue.OFF);
                }
            }
            else {
                for (ParamValue pv : p.getValues()) {
                    if (p._hashCode() + pv._hashCode() == key.getId()) {
                        // Slider keys carry the chosen level as an Integer, which getExecutableCmd
                        // passes through unchanged; other keys send their fixed value.
                        return pv == ParamValue.NUMERIC ? new Parameter(p, Integer.valueOf(key.getValue())) : new Parameter(p, pv);
                    }
                }
            }
        }

        return null;
    }
}
