/*
 * Models one remote: its stored fields, its layouts of groups and elements, and its items
 * (commands). It also holds a raw JSON configuration string that is parsed on demand into typed
 * config objects. setConfiguration and the widget, IR and wifi getters turn that string into
 * RemoteConfig subclasses and cache them in the config, widgetConfig, irConfig and wifi_remote
 * fields, while getConfiguration serializes the parsed config back when one exists. Layout helpers
 * work mostly on the first layout, which getLayouts creates on demand so that their get(0) calls
 * have something to index. Items are found through a lazily filled id cache, and hasCompleteDigits
 * caches its result in hasNumbers and saves the remote through RemoteManager.
 */
package com.cydero.remot.pojo;

import android.util.Log;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Ordered by sort_position through compareTo, while equals and hashCode use only the id, so two
 * remotes with the same position compare as 0 yet stay unequal.
 */
public class Remote implements Comparable<Remote>, Serializable {
    private String id;
    /**
     * Parsed form of configuration, kept out of JSON so the string field is what gets stored;
     * getConfiguration prefers this object whenever it is set.
     */
    @JsonIgnore
    private RemoteConfig config;
    private ArrayList<Layout> layouts = new ArrayList<>();
    private String name = "";
    private String original_remote_id = "";
    private String brand = "";
    private String model = "";
    private Type type = Type.infrared;
    private String kind = Kind.Default;
    /**
     * Raw JSON config; "{}" has neither a type nor a widget_width key, so RemoteConfig.fromJson
     * turns it into a null config.
     */
    private String configuration = "{}";
    private ArrayList<Item> items = new ArrayList<>();
    private Theme color_theme = Theme.fromColorTheme(ColorTheme.getDefault());
    private String category = "";
    private boolean auto_upload = false;
    private int sort_position = 0;

    /**
     * Stored inverted: isHidden and setHidden read and write its negation.
     */
    private boolean visible = true;
    private String encryption_key = "";

    private boolean gridSizeFixed = false;
    /**
     * Tri-state cache used by hasCompleteDigits: -1 means not yet computed, 1 means all ten digits
     * were found, 0 means some are missing or unparseable.
     */
    private int hasNumbers = -1;

    @JsonIgnore
    private String oldPathName = "";
    @JsonIgnore
    private WifiRemote wifi_remote;
    private RemoteWidgetConfig widgetConfig = null;
    private RemoteIrConfig irConfig = null;

    public int getHasNumbers() {
        return hasNumbers;
    }

    public void setHasNumbers(int hasNumbers) {
        this.hasNumbers = hasNumbers;
    }

    public boolean isGridSizeFixed() {
        return gridSizeFixed;
    }

    public void setGridSizeFixed(boolean gridSizeFixed) {
        this.gridSizeFixed = gridSizeFixed;
    }

    public boolean isHidden() {
        return !visible;
    }

    public void setHidden(boolean hidden) {
        this.visible = !hidden;
    }

    public boolean isAuto_upload() {
        return auto_upload;
    }

    public void setAuto_upload(boolean auto_upload) {
        this.auto_upload = auto_upload;
    }

    public int getSort_position() {
        return sort_position;
    }

    public void setSort_position(int sort_position) {
        this.sort_position = sort_position;
    }


    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Theme getColor_theme() {
        return color_theme;
    }

    public void setColor_theme(Theme color_theme) {
        this.color_theme = color_theme;
    }

    /**
     * Maps trimmed item ids to items; it is transient, so after Java deserialization it is null,
     * which getItem handles by recreating it. Entries are added only on lookup hits and never
     * removed here.
     */
    @JsonIgnore
    transient HashMap<String, Item> itemCache = new HashMap<>();

    public Remote() {

    }

    /**
     * Builds a fresh remote with no items and one layout whose target depends on the device:
     * phone-vertical, or tablet-large or tablet-small on tablets. That layout holds a single empty
     * group of type other at position 0, which getRightSideGroup later finds.
     */
    public Remote(String id, Type type, String name, String kind) {
        setId(id);
        setType(type);
        setName(name);
        setKind(kind);
        setItems(new ArrayList<Item>());
        Layout layout = new Layout();
        layout.setTarget("phone-vertical");
        if (ApplicationContext.getAppContext().isTablet()) {
            if (ApplicationContext.getAppContext().isBigTablet)
                layout.setTarget("tablet-large");
            else
                layout.setTarget("tablet-small");
        }
        ArrayList<Layout> layouts = new ArrayList<>();
        layouts.add(layout);
        setLayouts(layouts);
        Group group = new Group();
        group.setType(Group.Type.other);
        group.setPosition(0);
        group.setElements(new ArrayList<Element>());
        ArrayList<Group> groups = new ArrayList<>();
        groups.add(group);
        layout.setGroups(groups);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginal_remote_id() {
        return original_remote_id;
    }

    public void setOriginal_remote_id(String original_remote_id) {
        this.original_remote_id = original_remote_id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Returns the parsed config re-serialized when one is set, so the result follows that object's
     * toJson (for a plain RemoteConfig only the type key); otherwise it returns the raw string.
     */
    public String getConfiguration() {
        if (config != null)
            return config.toJson();
        return configuration;
    }

    /**
     * Keeps the raw string and replaces config with the parsed result, which is null when the JSON
     * has neither type nor widget_width or fails to parse. Kind must already be set, because only
     * for widget or notification kinds is config then swapped for a RemoteWidgetConfig; if that
     * parse throws, the earlier result stays.
     */
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        setConfig(RemoteConfig.fromJson(configuration));

        if (getKind().equals(Remote.Kind.widget) || getKind().equals(Remote.Kind.notification)) {
            try {
                setConfig(RemoteWidgetConfig.fromJson(configuration));
            } catch (Exception e) {
            }
        }
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    /**
     * Never returns an empty list: a null list is replaced, and an empty one gets a default layout
     * with a random id and no groups, so getMainLayout and the get(0) calls below can index it.
     * The target is tablet-small on tablets, else phone-vertical, and is then changed to
     * tablet-large whenever isBigTablet is set.
     */
    public ArrayList<Layout> getLayouts() {
        if (layouts == null)
            layouts = new ArrayList<>();
        if (layouts.size() == 0) {
            Layout l = new Layout();
            l.setTarget(ApplicationContext.getAppContext().isTablet() ? "tablet-small" : "phone-vertical");
            if (ApplicationContext.getAppContext().isBigTablet)
                l.setTarget("tablet-large");
            l.setId(Utils.randomId());
            l.setGroups(new ArrayList<Group>());
            layouts.add(l);
        }
        return layouts;
    }

    public void setLayouts(ArrayList<Layout> layouts) {
        this.layouts = layouts;
    }

    @JsonIgnore
    public RemoteConfig getConfig() {
        return config;
    }

    @JsonIgnore
    public void setConfig(RemoteConfig config) {
        this.config = config;
    }

    /**
     * True when the first layout has a cursor group that is not hidden; only the first layout is
     * checked.
     */
    @JsonIgnore
    public boolean isIs_tv() {
        for (Group gr : getLayouts().get(0).getGroups())
            if (gr.getType().equals(Group.Type.cursor) && !gr.isHidden())
                return true;
        return false;
    }

    /**
     * Shows or hides the first cursor group in the first layout. If there is none, a new cursor
     * group of grid size 24 is inserted at the front of the main layout, with its hidden flag set
     * from the value.
     */
    @JsonIgnore
    public void setIs_tv(boolean value) {
        for (Group gr : getLayouts().get(0).getGroups()) {
            if (gr.getType().equals(Group.Type.cursor)) {
                gr.setHidden(!value);
                return;
            }
        }
        Group gr = new Group();
        gr.setType(Group.Type.cursor);
        gr.setGrid_size(24);
        gr.setHidden(!value);
        getMainLayout().getGroups().add(0, gr);
        gr.setPosition(getLayouts().get(0).getGroups().size() - 1);
    }

    /**
     * Counts a digits group only when it has elements and ignores its hidden flag, unlike isIs_tv.
     */
    @JsonIgnore
    public boolean hasNumbers() {
        for (Group gr : getMainLayout().getGroups()) {
            if (gr.getType().equals(Group.Type.digits)) {
                if (gr.getElements() != null && gr.getElements().size() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Toggles the first digits group's hidden flag, or appends a new digits group of grid size 24
     * whose position is set to its own index, the last one.
     */
    @JsonIgnore
    public void setHas_numbers(boolean value) {
        for (Group gr : getLayouts().get(0).getGroups()) {
            if (gr.getType().equals(Group.Type.digits)) {
                gr.setHidden(!value);
                return;
            }
        }
        Group gr = new Group();
        gr.setType(Group.Type.digits);
        gr.setGrid_size(24);
        gr.setHidden(!value);
        getLayouts().get(0).getGroups().add(gr);
        gr.setPosition(getLayouts().get(0).getGroups().size() - 1);
    }

    @JsonIgnore
    public String getPathName() {
        return getId();
    }

    /**
     * Caches only a wifi remote. For the wifi type it reparses the raw configuration field (not
     * getConfiguration) as RemoteWifiConfig, stores it in config and returns its WifiRemote. For
     * infrared or the widget kind it only refreshes config from the raw string and returns null,
     * since wifi_remote stays unset.
     */
    @JsonIgnore
    public WifiRemote getWifi_remote() {
        if (wifi_remote != null) return wifi_remote;


        if (type == Remote.Type.wifi) {
            config = RemoteWifiConfig.fromJson(configuration);
            if (config != null) {
                wifi_remote = ((RemoteWifiConfig) config).getWifiRemote();
                return wifi_remote;
            }

        }

        if (type == Type.infrared) {
            config = RemoteIrConfig.fromJson(configuration);
        }
        if (kind.equals(Kind.widget))
            config = RemoteWidgetConfig.fromJson(configuration);

        return wifi_remote;

    }

    /**
     * Parses the widget config once, for widget and notification kinds, and falls back to 1 when
     * none is available.
     */
    @JsonIgnore
    public int getWidgetWidth() {
        if (widgetConfig == null && (getKind().equals(Remote.Kind.widget) || getKind().equals(Remote.Kind.notification))) {
            widgetConfig = RemoteWidgetConfig.fromJson(getConfiguration());
        }
        return widgetConfig != null ? widgetConfig.getWidget_width() : 1;
    }

    /**
     * Writes the new width into the cached widget config and stores its JSON through
     * setConfiguration, which also replaces config with a freshly parsed object.
     */
    @JsonIgnore
    public void setWidgetWidth(int width) {
        if (widgetConfig == null && (getKind().equals(Remote.Kind.widget) || getKind().equals(Remote.Kind.notification))) {
            widgetConfig = RemoteWidgetConfig.fromJson(getConfiguration());
        }
        widgetConfig.setWidget_width(width);
        setConfiguration(widgetConfig.toJson());
    }

    /**
     * Like the width methods, this loads the widget config for the widget or notification kind.
     */
    @JsonIgnore
    public void setWidgetHeight(int width) {
        if (widgetConfig == null && (getKind().equals(Remote.Kind.widget) || getKind().equals(Remote.Kind.notification))) {
            widgetConfig = RemoteWidgetConfig.fromJson(getConfiguration());
        }
        widgetConfig.setWidget_height(width);
        setConfiguration(widgetConfig.toJson());
    }

    /**
     * Unlike the width getter, this loads the config only for the widget kind; a notification
     * remote reads 1 here unless a width call has already loaded widgetConfig.
     */
    @JsonIgnore
    public int getWidgetHeight() {
        if (widgetConfig == null && getKind().equals(Remote.Kind.widget)) {
            widgetConfig = RemoteWidgetConfig.fromJson(getConfiguration());
        }
        return widgetConfig != null ? widgetConfig.getWidget_height() : 1;
    }

    /**
     * Same lazy load as getWidgetHeight, with -1 when no widget config exists.
     */
    @JsonIgnore
    public int getWidgetId() {
        if (widgetConfig == null && getKind().equals(Remote.Kind.widget)) {
            widgetConfig = RemoteWidgetConfig.fromJson(getConfiguration());
        }

        return widgetConfig != null ? widgetConfig.getWidget_id() : -1;
    }


    /**
     * Loads the IR config once for infrared remotes; other types fall back to the internal IR
     * blaster. The blaster itself comes from the config's id through RemoteIrConfig.getIr_blaster.
     */
    @JsonIgnore
    public IRCommunication getIrBlaster() {
        if (irConfig == null && type == Type.infrared) {
            irConfig = RemoteIrConfig.fromJson(getConfiguration());
        }

        return irConfig != null ? irConfig.getIr_blaster() : IRFactory.getInternalIRBlaster();
    }

    /**
     * A null id becomes "null" through the string concatenation. The cache is keyed by the exact
     * trimmed id, but the scan matches ids ignoring case, so "Power" and "power" are cached
     * separately. A miss is not cached, so later calls rescan the items.
     */
    @JsonIgnore
    public Item getItem(String itemId) {
        itemId = ("" + itemId).trim();
        if (itemCache == null) {
            itemCache = new HashMap<>();
        }

        if (!itemCache.containsKey(itemId)) {
            for (Item item : getItems())
                if (item.getId().trim().equalsIgnoreCase(itemId.trim())) {
                    itemCache.put(itemId, item);
                    return item;
                }
            return null;

        }
        return itemCache.get(itemId);
    }

    /**
     * Matches the item's function text, trimmed and ignoring case, and returns the first match
     * without using the cache.
     */
    public Item findItemWithName(String name) {
        name = ("" + name).trim();
        for (Item item : getItems())
            if (item.getFunction().trim().equalsIgnoreCase(name))
                return item;
        return null;
    }

    @JsonIgnore
    public String getOldPathName() {
        return oldPathName;
    }

    @JsonIgnore
    public void setOldPathName(String oldPathName) {
        this.oldPathName = oldPathName;
    }

    /**
     * The first layout, which getLayouts guarantees exists.
     */
    @JsonIgnore
    public Layout getMainLayout() {
        return getLayouts().get(0);
    }

    @Override
    public int compareTo(Remote another) {
        if (another.getSort_position() > getSort_position()) {
            return -1;
        } else if (another.getSort_position() < getSort_position()) {
            return 1;
        }
        return 0;
    }

    @JsonIgnore
    public String getEncryption_key() {
        return encryption_key;
    }

    @JsonIgnore
    public void setEncryption_key(String encryption_key) {
        this.encryption_key = encryption_key;
    }

    /**
     * The TreeSet drops blasters that compare equal and keeps them in their natural order, so a
     * blaster used by several items or macros appears once.
     */
    @JsonIgnore
    public Set<IRCommunication> getContainedBlasters() {
        Set<IRCommunication> result = new TreeSet<>();
        for (Item fct : getItems()) {
            result.addAll(getBlastersInFunction(fct));
        }
        return result;
    }

    /**
     * Recurses into macro sub-items, so nested macros contribute their blasters as well.
     */
    @JsonIgnore
    private ArrayList<IRCommunication> getBlastersInFunction(Item fct) {
        ArrayList<IRCommunication> result = new ArrayList<>();
        if (fct.isMacro() && fct.getMacro_items() != null && fct.getMacro_items().size() > 0) {
            for (Item f : fct.getMacro_items())
                result.addAll(getBlastersInFunction(f));
        }
        // The returned list also holds the blaster looked up by this item's
        // ir_blaster_id.
        result.add(IRFactory.getBlaster(fct.getIr_blaster_id()));
        return result;

    }

    /**
     * Removes the first element with a matching id from whichever group holds it; returning
     * straight after the removal stops the loops before the changed list is iterated again.
     */
    @JsonIgnore
    public void removeElement(Element element) {
        for (Layout lay : getLayouts())
            for (Group gr : lay.getGroups())
                for (Element el : gr.getElements()) {
                    if (el.getId().equals(element.getId())) {
                        gr.getElements().remove(el);
                        return;
                    }
                }
    }

    /**
     * Looks only at the main layout and returns the first group of the given type, or null.
     */
    @JsonIgnore
    public Group getGroupByType(Group.Type type) {
        Layout lay = getMainLayout();
        for (Group gr : lay.getGroups()) {
            if (gr.getType().equals(type))
                return gr;
        }
        return null;
    }

    /**
     * Prefers the first group of type other and otherwise returns the first group of the main
     * layout; an empty group list makes that get(0) throw.
     */
    @JsonIgnore
    public Group getRightSideGroup() {
        Layout lay = getMainLayout();
        for (Group gr : lay.getGroups())
            if (gr.getType().equals(Group.Type.other)) {
                return gr;
            }
        return lay.getGroups().get(0);


    }

    /**
     * Returns the largest Y among non-null children, 100 for a null collection and 0 for an empty
     * one. For children at Y 2, 7 and 4 it gives 7.
     */
    @JsonIgnore
    public int getHeight(Collection<Element> children) {
        int height = 100;
        if (children == null)
            return 100;// default;
        height = 0;
        for (Element c : children) {
            if (c == null)
                continue;

            if (c.getY() > height)
                height = c.getY();

        }
        return height;

    }

    /**
     * Uses only the id, matching equals.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object object) {


        return (!(object instanceof Remote)) ? false : getId().equals(((Remote) object).getId());

    }


    /**
     * String constants for the kind field; kind is compared to these with equals, so stored values
     * must match exactly.
     */
    public static class Kind {
        public static final String Default = "default";
        public static final String network_commands = "network_commands";
        public static final String gestures = "gestures";
        public static final String macros = "macros";
        public static final String chathead = "chathead";
        public static final String widget = "widget";
        public static final String smartwatch = "smartwatch";
        public static final String notification = "notification";

        public static final String trash_bin = "trash_bin";
    }

    public static enum Type {
        infrared, wifi, custom
    }

    /**
     * Uses the app-wide minimum grid cell count as the group size.
     */
    public void addEmptyGroup(Group.Type type) {
        addEmptyGroup(type, ApplicationContext.getMinGridCells());
    }

    public void addEmptyGroup(Group.Type type, int gridCells) {

        if (getLayouts() == null)
            setLayouts(new ArrayList<Layout>());
        if (getLayouts().size() == 0) {
            Layout layout = new Layout();
            layout.setTarget(ApplicationContext.getAppContext().isTablet() ? "tablet-small" : "phone-vertical");
            if (ApplicationContext.getAppContext().isBigTablet)
                layout.setTarget("tablet-large");
            layout.setId(Utils.randomId());
            layout.setGroups(new ArrayList<Group>());
            getLayouts().add(layout);
        }
        // Appends the group at the end of the main layout with a random id; its position is not
        // set here.
        Group gr = new Group();
        gr.setGrid_size(gridCells);
        gr.setType(type);
        gr.setId(Utils.randomId());
        getMainLayout().getGroups().add(gr);


    }

    /**
     * After sorting, folds every group of the main layout into the first one, placing each group's
     * elements to the right of the ones before, then keeps only that group plus the first digits
     * group. Digits groups are skipped while merging, so their elements stay in their own group.
     */
    public void mergeGroups() {
        if (getLayouts().size() == 0)
            return;
        List<Group> groups = getMainLayout().getGroups();
        Collections.sort(groups);

        Group mainGroup = groups.get(0);
        // Each group is shifted right by the width used so far plus one column of gap. Example: a
        // main group 5 wide gives padding 6, so an element at x 0 in the next group moves to x 6;
        // if that group is 3 wide, the following group starts at 6 + 3 + 1 = 10.
        int leftPadding = mainGroup.getMaxUsedWidth() + 1;

        for (int i = 1; i < groups.size(); i++) {
            Group g = groups.get(i);
            if (g.getType().equals(Group.Type.digits)) {
                // will add the group later
                continue;
            }


            for (Element el : g.getElements()) {

                el.setX(el.getX() + leftPadding);
                mainGroup.getElements().add(el);

            }
            leftPadding += g.getMaxUsedWidth() + 1;

        }
        // Found before trimming, so it can be put back once every group but the first is removed.
        Group digitGroup = getGroupByType(Group.Type.digits);
        while (groups.size() > 1) {
            groups.remove(1);
        }
        if (digitGroup != null)
            groups.add(digitGroup);

    }

    /**
     * Searches every layout and group and returns the first element with the id, or null.
     */
    @JsonIgnore
    public Element findElementById(String elementId) {
        for (Layout lay : getLayouts())
            for (Group gr : lay.getGroups())
                for (Element c : gr.getElements()) {
                    if (c.getId().equals(elementId))
                        return c;
                }
        return null;
    }

    public Element findElementByShape(Element.Shape type) {
        for (Layout lay : getLayouts()) {
            for (Group gr : lay.getGroups()) {
                for (Element c : gr.getElements()) {
                    if (c.getShape().equals(type))
                        return c;
                }
            }
        }
        return null;
    }

    /**
     * Clones an element from another remote and gives each of its children a cloned copy of the
     * item it pointed to, adding that copy to this remote's items so the arrows work here. Logs
     * and returns null when the element id is not found.
     */
    public Element copyArrowsFromOtherRemote(Group destinationGroup, String otherRemoteId, String elementId) {
        Remote otherRem = RemoteManager.getRemoteById(otherRemoteId);
        Element originalArrows = otherRem.findElementById(elementId);

        Element newArrows;
        if (originalArrows == null) {
            Debug.e("arrows copy", "couldn't find arrows id " + elementId + " in remote " + otherRemoteId);
            return null;
        } else
            newArrows = originalArrows.clone();
        if (newArrows.getChildren() != null)
            for (Map.Entry<String, Element> entry : newArrows.getChildren().entrySet()) {
                Element entryChild = entry.getValue();
                Item itm = otherRem.getItem(entryChild.getItem_id());
                if (itm != null) {
                    itm = itm.clone();
                    // The child is repointed at the clone's id so it resolves through this
                    // remote's items.
                    entryChild.setItem_id(itm.getId());
                    getItems().add(itm);
                }
            }

        return newArrows;
    }

    /**
     * Scans the items only while hasNumbers is -1: each item whose original function name contains
     * DIGIT has the rest of the name parsed as a number to fill its slot. The result is cached in
     * hasNumbers, but the remote is saved on every call.
     */
    public DIGITS_STATE hasCompleteDigits() {
        if (getHasNumbers() == -1) {
            // Slot i must end up holding i. Slot 0 starts at 9, so it passes only once a digit 0
            // item writes 0; slots 1 to 9 start at 0 and need their own digit. Example: items for
            // digits 0 to 8 leave slot 9 at 0, so the check fails and hasNumbers becomes 0.
            int[] digits = new int[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            setHasNumbers(1);
            for (Item itm : getItems())
                try {
                    if (itm.getOriginal_function_name().toUpperCase().contains("DIGIT ")) {
                        int x = Integer.parseInt(itm.getOriginal_function_name().toLowerCase().trim().replace("digit ", ""));
                        digits[x] = x;
                    }

                } catch (Exception e) {
                    // A name that does not parse, or a number outside 0 to 9 that falls outside
                    // the array, marks the digits as incomplete.
                    setHasNumbers(0);
                }
            for (int i = 0; i < digits.length; i++) {
                if (digits[i] != i)
                    setHasNumbers(0);
            }

        }
        RemoteManager.saveRemote(this);
        Log.d("CHANNEL", "hAS NUMBERS " + getHasNumbers());
        // Only COMPLETE or MISSING is returned, decided by the cached flag.
        return getHasNumbers() == 1 ? DIGITS_STATE.COMPLETE : DIGITS_STATE.MISSING;

    }

    public static enum DIGITS_STATE {
        COMPLETE, INCOMPLETE, MISSING
    }
}
