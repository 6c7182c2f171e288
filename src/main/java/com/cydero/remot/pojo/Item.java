/*
 * Models one action a remote can send: an IR or wifi code, a macro of child Items, a delay, or a
 * special action, along with links to the remote that owns it. Several getters replace null fields
 * with defaults and store them, so deserialized data with missing values still reads safely.
 * getCodeToSend alternates between code1 and code2 through the per-object lastSent counter.
 * Identity rests on id alone for equals and hashCode, compareTo sorts by function name, and clone
 * copies through the shared JSON mapper, giving fresh ids to the copy and to every macro child.
 */
package com.cydero.remot.pojo;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.wifi.WifiExtraKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Item implements Serializable, Comparable<Item>, Cloneable
{
    public enum ActionType
    {
        code, macro, delay, wifi, special
    }

    public enum DeviceType
    {
        ir, wifi
    }

    private String id = Utils.randomId();
    private String function = "";
    private String original_function_name = "";
    private ActionType action_type = ActionType.special;
    private DeviceType device_type = DeviceType.ir;
    private String parent_remote_name = "";
    private String parent_remote_id = "";
    private String code1 = "";
    /**
     * code2 starts as null rather than "", and getCodeToSend treats null or blank as no second
     * code.
     */
    private String code2;
    private String encryption_key = "";
    private String macro_name = "";
    private ArrayList<Item> macro_items = new ArrayList<>();
    private int macro_index;
    private long delay_length;
    private String extra = "";
    private boolean just_imported;
    private boolean isAutoCreated;
    private String ir_blaster_id;
    private int repeat_count;
    private boolean hidden;
    private boolean isAlexaCommand;

    /**
     * Starts at 2, so the first getCodeToSend call returns code1.
     */
    private int lastSent = 2;

    /**
     * Parsed form of code1, kept out of JSON and rebuilt on demand by getWifiExtraKey.
     */
    @JsonIgnore
    private WifiExtraKey wifiExtraKey;

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isAlexaCommand()
    {
        return isAlexaCommand;
    }

    public void setAlexaCommand(boolean alexaCommand)
    {
        isAlexaCommand = alexaCommand;
    }

    public boolean isAutoCreated()
    {
        return isAutoCreated;
    }

    public void setIsAutoCreated(boolean isAutoCreated)
    {
        this.isAutoCreated = isAutoCreated;
    }

    public String getIr_blaster_id()
    {
        return ir_blaster_id;
    }

    public void setIr_blaster_id(String ir_blaster_id)
    {
        this.ir_blaster_id = ir_blaster_id;
    }

    public int getRepeat_count()
    {
        return repeat_count;
    }

    public void setRepeat_count(int repeat_count)
    {
        this.repeat_count = repeat_count;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getFunction()
    {
        if (function == null)
        {
            // A missing name on a delay item reads as "Time Delay" and is stored; any other
            // missing name becomes "".
            if (isDelay()) function = "Time Delay";
            else function = "";
        }
        return function;
    }

    public void setFunction(String function)
    {
        this.function = function;
    }

    public String getOriginal_function_name()
    {
        // A null or blank value falls back to the raw function field, which is read directly and
        // so may itself be null.
        if (original_function_name == null || original_function_name.trim().length() == 0) original_function_name = function;
        return original_function_name;
    }

    public void setOriginal_function_name(String original_function_name)
    {
        // Passing null stores the current function name instead.
        this.original_function_name = original_function_name == null ? function : original_function_name;
    }

    public ActionType getAction_type()
    {
        return action_type;
    }

    public void setAction_type(ActionType action_type)
    {
        this.action_type = action_type;
    }

    public DeviceType getDevice_type()
    {
        return device_type;
    }

    public void setDeviceType(DeviceType deviceType)
    {
        this.device_type = deviceType;
    }

    public String getParent_remote_name()
    {
        // Only null triggers a lookup by parent id; an empty string is returned as it is.
        if (parent_remote_name == null)
        {
            Remote rem = RemoteManager.getRemoteById(getParent_remote_id());
            if (rem != null) parent_remote_name = rem.getName();
        }
        if (parent_remote_name == null) parent_remote_name = "";
        return parent_remote_name;
    }

    public void setParent_remote_name(String parent_remote_name)
    {
        this.parent_remote_name = parent_remote_name;
    }

    public String getParent_remote_id()
    {
        return parent_remote_id;
    }

    public void setParent_remote_id(String parent_remote_id)
    {
        this.parent_remote_id = parent_remote_id;
    }

    public String getCode1()
    {
        // Null codes are stored back as "", so later reads and equals calls on the result never
        // see null.
        if (code1 == null) code1 = "";
        return code1;
    }

    public void setCode1(String code1)
    {
        this.code1 = code1;
    }

    public String getCode2()
    {
        if (code2 == null) code2 = "";
        return code2;
    }

    public void setCode2(String code2)
    {
        this.code2 = code2;
    }

    public String getEncryption_key()
    {
        return encryption_key;
    }

    public void setEncryption_key(String encryption_key)
    {
        this.encryption_key = encryption_key;
    }

    public String getMacro_name()
    {
        return macro_name;
    }

    public void setMacro_name(String macro_name)
    {
        this.macro_name = macro_name;
    }

    public ArrayList<Item> getMacro_items()
    {
        if (macro_items != null)
        {
            for (int i = 0; i < macro_items.size(); i++)
            {
                // Entries with an index below 1 take their list position: for [A(5), B(0), C(0)],
                // B gets 1 and C gets 2, and the sort gives B, C, A.
                if (macro_items.get(i).getMacro_index() < 1) macro_items.get(i).setMacro_index(i);
            }

            Comparator<Item> cmp = new Comparator<Item>()
            {
                @Override
                public int compare(Item o1, Item o2)
                {
                    return o1.getMacro_index() - o2.getMacro_index();
                }
            };
            // The stored list is sorted in place, so every caller sees the reordered list; a null
            // list is returned as null.
            Collections.sort(macro_items, cmp);
        }
        return macro_items;
    }

    public void setMacro_items(ArrayList<Item> macro_items)
    {
        this.macro_items = macro_items;
    }

    public int getMacro_index()
    {
        return macro_index;
    }

    public void setMacro_index(int macro_index)
    {
        this.macro_index = macro_index;
    }

    public long getDelay_length()
    {
        return delay_length;
    }

    public void setDelay_length(long delay_length)
    {
        this.delay_length = delay_length;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    @JsonIgnore
    public WifiExtraKey getWifiExtraKey()
    {
        // Only codes starting with "KEY_EXTRA_" are parsed, and the result is kept in the field
        // for later calls.
        if (wifiExtraKey == null && code1 != null && code1.startsWith("KEY_EXTRA_"))
        {
            WifiExtraKey key = WifiExtraKey.fromSerializedString(code1);
            setWifiExtraKey(key);
        }
        return wifiExtraKey;
    }

    @JsonIgnore
    public void setWifiExtraKey(WifiExtraKey wifiExtraKey)
    {
        this.wifiExtraKey = wifiExtraKey;
    }

    @JsonIgnore
    public boolean isMacro()
    {
        return ActionType.macro == action_type;
    }

    @JsonIgnore
    public boolean isWifi()
    {
        return ActionType.wifi == action_type;
    }

    @JsonIgnore
    public boolean isDelay()
    {
        return ActionType.delay == action_type;
    }

    @JsonIgnore
    public String getCodeToSend()
    {
        // alternates between code1 and code2 when code2 is set
        if (lastSent == 2 || code2 == null || code2.trim().length() == 0)
        {
            // With code1 "A" and code2 "B", successive calls return A, B, A, B; a null or blank
            // code2 always yields code1.
            lastSent = 1;
            return code1;
        }
        lastSent = 2;
        return code2;
    }

    @JsonIgnore
    public Remote getParentRemote()
    {
        return RemoteManager.getRemoteById(getParent_remote_id());
    }

    public int compareTo(Item item)
    {
        // getFunction never returns null, so either item can have a missing function name.
        return getFunction().compareTo(item.getFunction());
    }

    public String toString()
    {
        String s;
        try
        {
            s = ApiConnect.mapper.writeValueAsString(this);
        } catch (Exception e)
        {
            s = super.toString();
        }
        return s;
    }

    @JsonIgnore
    public boolean isJust_imported()
    {
        return just_imported;
    }

    @JsonIgnore
    public void setJust_imported(boolean just_imported)
    {
        this.just_imported = just_imported;
    }

    @Override
    public Item clone()
    {
        Item itm;
        try
        {
            // Copies through JSON as Element.clone does; any failure, including a non-JSON
            // toString fallback, returns null.
            itm = ApiConnect.mapper.readValue(this.toString(), Item.class);
            itm.setId(Utils.randomId());

            if (itm.isMacro())
            {
                // Macro children are rebuilt from this item's sorted list, each cloned in turn so
                // nested macros also get new ids.
                ArrayList<Item> le = new ArrayList<>();
                for (Item i : getMacro_items())
                {
                    le.add(i.clone());
                }
                itm.setMacro_items(le);
            }

        } catch (Exception e)
        {
            itm = null;
        }
        return itm;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use only the id, so a clone, having a new id, is not equal to its
        // source.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Item)) return false;
        return getId().equals(((Item) obj).getId());
    }

}
