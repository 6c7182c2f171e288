/*
 * Models one remote button or macro: the label, the codes it sends, its place both on a grid and
 * in absolute coordinates, its style, and for macros a list of child functions. Instances are
 * stored by Java serialization and by Jackson. The links to the owning remote, the wifi remote and
 * the parsed extra key are transient, so they are not stored and their getters rebuild them
 * lazily. Several getters write a normalized value back into the object (font size, width, height,
 * original name, repeatable flag, derived function name), so reading can change state. Setting a
 * grid cell fills the absolute position only while that position is still NOT_SET. Sorting uses
 * the normalized function name, while equality is decided by hashCode.
 */
package com.cydero.remot.model;

import android.graphics.Color;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RemoteFunction implements Serializable, Comparable {

    /**
     * Sentinel marking x, y, absX and absY as unset; setAbsX and setAbsY let it through instead of
     * clamping it to zero.
     */
    public static final transient int NOT_SET = -83482372;
    /**
     * Owning remote; left out of both Jackson and Java serialization, so it is null after loading
     * until assigned again.
     */
    @JsonIgnore
    public transient RemoteObj parentRemote;
    public String code1 = "";
    public String code2 = "";
    public static final transient String ACTION_SHOW_REMOTE = "action_show_remote";
    public static final transient String ACTION_HIDE_NOTIFICATION = "action_hide_notif";
    public static final transient String ACTION_OPEN_APP = "action_open_app";
    public static final transient String ACTION_SHOW_NOTIFICATION = "action_show_notif";
    public static final transient String ACTION_SHOW_CHATHEAD = "action_show_chathead";
    public static final transient String ACTION_ENABLE_CHATHEAD = "action_enable_chathead";
    public static final transient String ACTION_DISABLE_CHATHEAD = "action_disable_chathead";
    public static final transient String ACTION_IFTTT_TRIGGER = "action_ifttt_trigger";
    public static final transient String ACTION_WAKE_ON_LAN = "action_wake_on_lan";
    public static final transient String ACTION_RUN_TASKER_TASK = "action_run_tasker_task";
    public static final transient String NETWORK_HTTP_POST = "network_http_post";
    public static final transient String NETWORK_HTTP_GET = "network_http_get";
    public static final transient String NETWORK_RAW_UDP = "network_raw_udp";
    public static final transient String NETWORK_RAW_TCP = "network_raw_tcp";
    /**
     * Resolved lazily from the parent remote by getWifiRemote, and possibly swapped for the shared
     * cached instance by getUniqueWifiRemote.
     */
    @JsonIgnore
    private transient WifiRemote wifiRemote;
    /**
     * Parsed form of a code1 that starts with KEY_EXTRA_; set by setCode1 and rebuilt by
     * getWifiExtraKey when missing, because the field is transient.
     */
    private transient WifiExtraKey wifiExtraKey;
    private String function = "";
    private String id = "";
    /**
     * Id of the remote this function belongs to.
     */
    private String remoteId;
    private int placeInMacro = 0;
    private boolean isMacro = false;
    private ArrayList<RemoteFunction> functionsMacro = new ArrayList<RemoteFunction>();
    private String macroName = "";
    private int repeatCount = 1;
    private boolean isHex = true;
    private int x = NOT_SET, y = NOT_SET;
    private int absX = NOT_SET, absY = NOT_SET;
    /**
     * Records which code getCode1S returned last; the initial 2 makes the first call return code1.
     */
    private int lastSent = 2;
    private int absWidth = ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH;
    private int absHeight = ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT;

    private boolean delay = false;
    private long delayLength = 0;
    private String remoteSource = "";
    private String originalFunctionName = "";
    private String color = "";
    private boolean isWifi = false;

    private String encryptionKey = "";
    private int fontSize = 13;
    private int fontColor = Color.rgb(174, 174, 174);
    private int shape = 0;
    private String irBlasterId = IRFactory.DEFAULT_ID;
    private boolean repeatable = false;
    transient boolean justImported = false;
    private String extraData = "";


    public RemoteFunction() {

    }

    /**
     * Copies only the name, both codes, id, repeat count, hex flag, macro flag and macro name.
     * Position, size, style, IR blaster, parent and the macro child list keep their defaults, so
     * the copy of a macro starts with an empty child list.
     */
    public RemoteFunction(RemoteFunction fct) {
        function = fct.getFunction();
        code1 = fct.getCode1();
        code2 = fct.getCode2();
        id = fct.getId();
        repeatCount = fct.getRepeatCount();
        isHex = fct.isHex();
        isMacro = fct.isMacro();
        macroName = fct.getMacroName();

    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getIrBlasterId() {
        return irBlasterId;
    }

    public void setIrBlasterId(String irBlasterId) {
        this.irBlasterId = irBlasterId;
        // propagate to the macro functions, except while Jackson is deserializing
        if (!Utils.isJacksonThread() && this.getFunctionsMacro() != null) {
            // The call recurses, so nested macros at any depth receive the same id.
            for (RemoteFunction fct : this.getFunctionsMacro()) {
                fct.setIrBlasterId(irBlasterId);
            }
        }

    }

    @JsonIgnore
    public WifiExtraKey getWifiExtraKey() {
        // Parses only while the key is still null, for example after deserialization dropped the
        // transient field; a code1 without the prefix leaves the key null on every call.
        if (wifiExtraKey == null && code1 != null && code1.startsWith("KEY_EXTRA_")) {
            WifiExtraKey key = WifiExtraKey.fromSerializedString(this.code1);
            setWifiExtraKey(key);

        }
        return wifiExtraKey;
    }

    @JsonIgnore
    public void setWifiExtraKey(WifiExtraKey wifiExtraKey) {
        this.wifiExtraKey = wifiExtraKey;
    }


    @JsonIgnore
    public WifiRemote getWifiRemote() {

        // The parent lookup repeats on each call until it yields a non-null remote; from then on
        // that instance is kept.
        if (wifiRemote == null) {
            if (getParentRemote() != null) {
                wifiRemote = getParentRemote().getWifiRemoteObj();
            }
            if (wifiRemote == null) {
            }

        }
        return wifiRemote;
    }

    /**
     * Put the wifiremote as singleton in the cache
     */
    @JsonIgnore
    public WifiRemote getUniqueWifiRemote() {
        try {

            if (this.wifiRemote == null) {
                getWifiRemote();
            }
            //now check if we have a cache

            if (this.wifiRemote != null && ApplicationContext.WIFI_REMOTES_CACHE.containsKey(wifiRemote.getId())) {
                this.wifiRemote = ApplicationContext.WIFI_REMOTES_CACHE.get(wifiRemote.getId());
            } else {
                if (this.wifiRemote != null) {
                    ApplicationContext.WIFI_REMOTES_CACHE.put(this.wifiRemote.getId(), this.wifiRemote);
                }
            }


        } catch (Exception ex) {

        }
        // Any exception is swallowed, and the method returns whatever the field holds at that
        // point, possibly null.
        return this.wifiRemote;

    }

    @JsonIgnore
    public void setWifiRemote(WifiRemote wifiRemote) {
        this.wifiRemote = wifiRemote;
    }

    @JsonIgnore
    public RemoteObj getParentRemote() {
        if (parentRemote != null) {
            return parentRemote;
        } else {
            if (remoteId != null && remoteId.trim().length() > 0) {
                return parentRemote;
            }
        }
        return parentRemote;
    }

    public int getShape() {
        return this.shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    /**
     * Marks the function as repeatable when its name looks like a repeatable one.
     */
    public boolean isRepeatable() {
        // Once a name matches, true is stored and later calls skip the check, so
        // setRepeatable(false) lasts only until the next call on a matching name. Matching runs on
        // the trimmed upper-case name, for example " vol+ " becomes "VOL+" and matches the VOL
        // prefix.
        if (!this.repeatable && function != null) {
            String chk = function.toUpperCase().trim();

            if (chk.startsWith("VOL")) {
                this.repeatable = true;
            }
            if (chk.startsWith("CH")) {
                this.repeatable = true;
            }
            if (chk.startsWith("ARROW")) {
                this.repeatable = true;
            }
            if (chk.startsWith("CURSOR")) {
                this.repeatable = true;
            }
            if (chk.startsWith("POWER")) {
                this.repeatable = true;
            }
            if (chk.startsWith("<IMG")) {
                this.repeatable = true;
            }
            // Catches POWER anywhere in the name, for example "TV POWER", which none of the prefix
            // tests match.
            if (chk.contains("POWER")) { //e.g POWER ON
                this.repeatable = true;
            }

        }
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public int getAbsWidth() {
        // Values below 1, zero and negatives included, are raised to 1 and written back;
        // getAbsHeight does the same for the height.
        if (absWidth < 1) {
            absWidth = 1;
        }
        return absWidth;
    }

    public RemoteFunction setAbsWidth(int absWidth) {
        this.absWidth = absWidth;
        return this;
    }

    public int getAbsHeight() {
        if (absHeight < 1) {
            absHeight = 1;
        }
        return absHeight;
    }

    public RemoteFunction setAbsHeight(int absHeight) {
        this.absHeight = absHeight;
        return this;
    }

    public int getAbsX() {
        return absX;
    }

    @JsonIgnore
    public int getXPos() {
        // Falls back to the grid column times the default cell width when no absolute X is set,
        // for example column 3 gives 3 * DEFAULT_BUTTON_CELL_WIDTH; getYPos does the same with
        // rows and the cell height.
        return absX == NOT_SET ? getX() * ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH : absX;
    }

    public RemoteFunction setAbsX(int absX) {
        // Negative coordinates are clamped to 0, for example -12 becomes 0, but NOT_SET is kept so
        // the position stays unset.
        this.absX = absX < 0 && absX != NOT_SET ? 0 : absX;

        return this;
    }

    public int getAbsY() {
        return absY;
    }

    @JsonIgnore
    public int getYPos() {
        return absY == NOT_SET ? getY() * ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT : absY;
    }

    public RemoteFunction setAbsY(int absY) {
        this.absY = absY < 0 && absY != NOT_SET ? 0 : absY;
        return this;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public void setWifi(boolean isWifi) {
        this.isWifi = isWifi;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public boolean invalidFontSize() {
        return fontSize == 0;
    }

    public int getFontSize() {
        // A stored zero counts as unset: it becomes 16 and is written back. invalidFontSize
        // reports that case only until this getter repairs it.
        if (fontSize == 0) {
            fontSize = 16;
        }
        return fontSize;

    }

    public int getFontSize(boolean isTv) {
        if (!isTv) {
            return getFontSize();
        } else
            return fontSize < 6 ? fontSize = 17 : fontSize;
    }

    public void setFontSize(int fontSize) {

        this.fontSize = fontSize;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getOriginalFunctionName() {
        // Fills the original name from the current function name while it is empty, so it keeps
        // the first non-empty name seen; a later setFunction leaves it unchanged.
        if (originalFunctionName == null || originalFunctionName.length() == 0) {
            originalFunctionName = function;
        }

        return originalFunctionName;
    }

    public RemoteFunction setOriginalFunctionName(String originalFunctionName) {
        this.originalFunctionName = originalFunctionName;
        return this;
    }

    public String getColor() {
        return color;
    }

    public RemoteFunction setColor(String color) {
        // For the arrows_pad button a transparent color is stored as plain; every other
        // combination keeps the given color.
        this.color = code1 != null && code1.equals("arrows_pad") && color.equals("transparent") ? "plain" : color;
        return this;
    }

    public String getRemoteSource() {
        return remoteSource;
    }

    public void setRemoteSource(String remoteSource) {
        this.remoteSource = remoteSource;
    }

    public boolean isDelay() {
        return delay;
    }

    public void setDelay(boolean delay) {
        this.delay = delay;
    }

    public long getDelayLength() {
        return delayLength;
    }

    public void setDelayLength(long delayLength) {
        this.delayLength = delayLength;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;

        //initialize the absolute pos if not set
        if (absX == NOT_SET && x != NOT_SET) {
            setAbsX(x * ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH);
        }
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;

        //initialize the absolute pos if not set
        if (absY == NOT_SET && y != NOT_SET) {
            setAbsY(y * ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT);
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFunction() {
        //if we don't have a function name, let's fill it from the code1 (if wifi remote)

        if (function == null && isWifi) {

            // For a wifi function with no name, code1 is read as a WifiFeature constant name, and
            // a match is mapped to a button label and cached in function.
            if (getCode1() != null) {
                // When code1 names no constant, valueOf throws and code1 is returned without being
                // stored, so the lookup repeats on every call.
                try {
                    WifiFeature feat = WifiFeature.valueOf(this.getCode1());

                    function = RemoteObj.wifiFeatureToButton(feat);
                    return function;
                } catch (Exception illegalex) {
                    //feature not found on wifi board
                    return getCode1();
                }
            }

        } else if (getOriginalFunctionName() == null || getOriginalFunctionName().trim().length() == 0) {
            // For all other functions, a blank original name is filled from the current function
            // name.
            originalFunctionName = function;
        }
        return this.function;
    }

    public RemoteFunction setFunction(String function) {
        this.function = function;
        return this;
    }

    /**
     * Alternates between code2 and code1 on successive calls, when code2 is set.
     */
    public String getCode1S() {

        // Trace: with lastSent at 2 the call returns code1 and sets 1; the next call returns code2
        // and sets 2; and so on. With a blank code2, every call returns code1.
        if (this.lastSent != 2 && code2 != null && code2.trim().length() != 0) {
            lastSent = 2;

            return code2;
        } else {

            lastSent = 1;
            return code1;
        }
    }

    public void setCode1(String code1) {
        this.code1 = code1;
        // The key is parsed at assignment. A code1 without the prefix leaves any previously parsed
        // key in place.
        if (code1 != null && code1.startsWith("KEY_EXTRA_")) {
            WifiExtraKey key = WifiExtraKey.fromSerializedString(this.code1);
            setWifiExtraKey(key);

        }
    }

    public String getCode1() {
        return code1;
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        this.code2 = code2;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private int version;

    @Override
    public int compareTo(Object another) {
        // Normalizes before comparing: trim, upper-case, strip the icon tag prefix, map BUTTON1 to
        // OK. Both sides go through getFunction, which may derive a name from code1.
        String thisFunc = this.getFunction().trim().toUpperCase().replace("<IMG SRC=\"BUTTON_ICON_", "").replace("BUTTON1", "OK");
        String otherFunc = ((RemoteFunction) another).getFunction().trim().toUpperCase().replace("<IMG SRC=\"BUTTON_ICON_", "").replace("BUTTON1", "OK");
        return thisFunc.compareTo(otherFunc);
    }

    public int getPlaceInMacro() {
        return placeInMacro;
    }

    public void setPlaceInMacro(int placeInMacro) {
        this.placeInMacro = placeInMacro;
    }

    public boolean isMacro() {
        return isMacro;
    }

    public void setMacro(boolean isMacro) {
        this.isMacro = isMacro;
    }

    public ArrayList<RemoteFunction> getFunctionsMacro() {
        return functionsMacro;
    }

    public void setFunctionsMacro(ArrayList<RemoteFunction> functionsMacro) {
        this.functionsMacro = functionsMacro;
    }

    public String getMacroName() {
        return macroName;
    }

    public void setMacroName(String macroName) {
        this.macroName = macroName;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public boolean isHex() {
        return isHex;
    }

    public void setHex(boolean isHex) {
        this.isHex = isHex;
    }

    @Override
    public int hashCode() {
        // Starts from shape, adds the absolute hash codes of the name, macro name and code2, and
        // subtracts those of id and code1. It then adds each macro child's hash recursively. A
        // blank id contributes nothing, and the int sum wraps on overflow.
        int hash = shape;

        if (id != null && id.trim().length() > 0) {
            hash += Math.abs(id.hashCode()) * -1;
        }
        if (function != null) {
            hash += Math.abs(function.hashCode());
        }
        if (macroName != null) {
            hash += Math.abs(macroName.hashCode());
        }
        if (code1 != null) {
            hash += Math.abs(code1.hashCode()) * -1;
        }
        if (code2 != null) {
            hash += Math.abs(code2.hashCode());
        }
        if (getFunctionsMacro() != null && getFunctionsMacro().size() > 0) {
            for (RemoteFunction f : getFunctionsMacro()) {
                hash += f.hashCode();
            }

        }
        return hash;

    }

    @Override
    public boolean equals(Object o) {
        // Equality compares hashCode values only, so it covers just the fields hashCode mixes in
        // and ignores position, size and style.
        return this.hashCode() == o.hashCode();

    }

    @JsonIgnore
    public boolean isJustImported() {
        return justImported;
    }

    @JsonIgnore
    public void setJustImported(boolean justImported) {
        this.justImported = justImported;
    }

    /**
     * Sets grid and absolute position and size from absolute coordinates.
     */
    public RemoteFunction setFrame(int x, int y, int width, int height) {
        // Grid cells come from the absolute values by integer division, for example x 130 gives
        // column 21 and y 50 gives row 12. setX and setY may write a derived absolute position, so
        // the setAbsX and setAbsY calls must follow them to overwrite it with the exact values.
        this.setX(x / 6);
        this.setY(y / 4);
        this.setAbsX(x);
        this.setAbsY(y);
        this.setAbsWidth(width);
        this.setAbsHeight(height);
        return this;
    }


}
