/*
 * Describes one on-screen control of a remote: a button, panel, slider or color picker tied to an
 * Item through item_id, with its geometry kept as an "x,y,width,height" string in frame. The
 * integer coordinates are parsed from that string on first access, and every coordinate setter
 * writes the string back, so frame stays the single stored form. The coordinate accessors are
 * marked JsonIgnore, so only frame carries the geometry into JSON. createForItem builds a default
 * element whose type and size depend on the item. toString and clone both go through the shared
 * JSON mapper in ApiConnect, and clone gives each copy a fresh id.
 */
package com.cydero.remot.pojo;

import android.util.Log;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Element implements Serializable
{
    public enum Type
    {
        button, panel, slider, color_picker
    }

    public enum Shape
    {
        rect, tri_topleft, tri_topright, tri_bottomleft, tri_bottomright, cursor, center, circle, top, left, right, bottom
    }

    public enum SliderType
    {
        simple, media_info
    }

    /**
     * Every new element starts with a random id; createForItem and clone each replace it with
     * another random id.
     */
    private String id = Utils.randomId();
    /**
     * Key used by getItem to find the Item, first in the remote owning this element and then in
     * any remote.
     */
    private String item_id = "";
    private Shape shape = Shape.rect;
    /**
     * Default frame puts a 1x1 element at the origin; Group compares x+width against its
     * grid_size, so the values are in grid cells.
     */
    private String frame = "0,0,1,1";
    private Type type = Type.button;
    private String name = "";
    private String bg_color = "";
    private String fg_color = "";
    private int font_size = 13;
    /**
     * Children are keyed by string; clone keeps the keys and replaces each value with a clone of
     * that child.
     */
    private HashMap<String, Element> children = new HashMap<>();
    private SliderType slider_type = SliderType.simple;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getItem_id()
    {
        return item_id;
    }

    public void setItem_id(String item_id)
    {
        this.item_id = item_id;
    }

    public Shape getShape()
    {
        return shape;
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }

    public String getFrame()
    {
        return frame;
    }

    public void setFrame(String frame)
    {
        this.frame = frame;
        // Clearing the flag makes the next coordinate getter or setter parse the new string
        // instead of returning the old numbers.
        frameLoaded = false;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getName()
    {
        // A null name, as deserialized data can hold, is replaced by "" and stored, so callers
        // never receive null.
        if (name == null) name = "";
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getBg_color()
    {
        return bg_color;
    }

    public void setBg_color(String bg_color)
    {
        this.bg_color = bg_color;
    }

    public String getFg_color()
    {
        return fg_color;
    }

    public void setFg_color(String fg_color)
    {
        this.fg_color = fg_color;
    }

    public int getFont_size()
    {
        // Sizes below 4 are raised to 4 and stored; a font_size of 2 reads back as 4.
        if (font_size < 4) font_size = 4;
        return font_size;
    }

    public void setFont_size(int font_size)
    {
        this.font_size = font_size;
    }

    public HashMap<String, Element> getChildren()
    {
        if (children == null) children = new HashMap<String, Element>();
        return children;
    }

    public void setChildren(HashMap<String, Element> children)
    {
        this.children = children;
    }

    public SliderType getSlider_type()
    {
        return slider_type;
    }

    public void setSlider_type(SliderType slider_type)
    {
        this.slider_type = slider_type;
    }

    /**
     * The frame is parsed on the first coordinate access. setFrame clears frameLoaded, so a newly
     * assigned frame is parsed again on the next access.
     */
    private boolean frameLoaded = false;
    private int x, y, width, height;

    private void loadFrameIfNeeded()
    {
        if (!frameLoaded)
        {
            // The flag is set before parsing, so if a frame with fewer than four parts or a
            // non-integer part throws, later calls do not parse it again.
            frameLoaded = true;

            // A null frame, or one without a comma, leaves x, y, width and height at their
            // previous values, which are zero on a new object.
            if (frame != null && frame.contains(","))
            {
                // Each part is trimmed, so "3, 4, 6, 2" gives x=3, y=4, width=6, height=2; parts
                // after the fourth are ignored.
                String[] f = frame.split(",");

                x = Integer.parseInt(f[0].trim());
                y = Integer.parseInt(f[1].trim());
                width = Integer.parseInt(f[2].trim());
                height = Integer.parseInt(f[3].trim());
            }
        }
    }

    private void recomposeFrame()
    {
        // Setters parse the frame before changing a value. On a fresh element, setX(5) alone
        // replaces the default "0,0,1,1" with "5,0,1,1".
        frame = x + "," + y + "," + width + "," + height;
    }

    @JsonIgnore
    public int getX()
    {
        loadFrameIfNeeded();
        return x;
    }

    @JsonIgnore
    public int getY()
    {
        loadFrameIfNeeded();
        return y;
    }

    @JsonIgnore
    public int getWidth()
    {
        loadFrameIfNeeded();
        return width;
    }

    @JsonIgnore
    public int getHeight()
    {
        loadFrameIfNeeded();
        return height;
    }

    @JsonIgnore
    public void setX(int x)
    {
        // Parsing first keeps the other three values from the current frame; without it a fresh
        // element's setX(5) would write "5,0,0,0".
        loadFrameIfNeeded();
        this.x = x;
        recomposeFrame();
    }

    @JsonIgnore
    public void setY(int y)
    {
        loadFrameIfNeeded();
        this.y = y;
        recomposeFrame();
    }

    @JsonIgnore
    public void setWidth(int width)
    {
        loadFrameIfNeeded();
        this.width = width;
        recomposeFrame();
    }

    @JsonIgnore
    public void setHeight(int height)
    {
        loadFrameIfNeeded();
        this.height = height;
        recomposeFrame();
    }

    @JsonIgnore
    public Item getItem()
    {
        final Remote rem = RemoteManager.getRemoteForElementId(getId());
        // When no remote claims this element's id, the item is not searched for at all and null
        // comes back.
        if (rem == null)
        {
            Log.e("cant find rem for elem", toString() + " ");
            return null;
        }
        final Item it = rem.getItem(getItem_id());
        if (it == null)
        {
            // fall back to searching every remote for the item
            for (Remote r : RemoteManager.getAllRemotes())
            {
                // The first remote in getAllRemotes order that holds the id wins.
                Item im = r.getItem(getItem_id());
                if (im != null) return im;
            }
        }
        else return it;
        // Reached only when the item id is in no remote.
        return null;
    }

    public static Element createForItem(Remote remote, Item item)
    {
        Element e = new Element();
        e.setId(Utils.randomId());
        e.setShape(Shape.rect);
        e.setItem_id(item.getId());
        e.setName(item.getFunction());
        e.setFg_color(remote.getColor_theme().getButton_text_color());
        e.setBg_color(remote.getColor_theme().getButton_bg_color());
        e.setFont_size(13);

        // Slider-type wifi extra keys become a 24x6 slider, and unlike buttons they are not added
        // to the remote's item list here.
        if (item.isWifi() && item.getWifiExtraKey() != null && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER)
        {
            e.setType(Type.slider);
            e.setX(0);
            e.setY(0);
            e.setWidth(24);
            e.setHeight(6);
        }
        else
        {
            e.setType(Type.button);
            // On a fresh element these setters turn the default "0,0,1,1" into "0,0,6,4".
            e.setX(0);
            e.setY(0);
            e.setWidth(6);
            e.setHeight(4);

            // add the new item to the remote as well
            if (remote.getItem(item.getId()) == null)
            {
                // Recording the remote's name and id lets getParent_remote_name and
                // getParentRemote resolve the item back to it.
                item.setParent_remote_name(remote.getName());
                item.setParent_remote_id(remote.getId());
                remote.getItems().add(item);
            }
        }

        // These checks run after the branch above and override its type and size, so a volume item
        // already added to the remote as a button ends up as a 24x6 simple slider; getCode1 never
        // returns null here.
        if (item.getCode1().equals(WifiFeature.SET_SPECIFIC_VOLUME.name()))
        {
            e.setType(Type.slider);
            e.setSlider_type(Element.SliderType.simple);
            e.setX(0);
            e.setY(0);
            e.setWidth(24);
            e.setHeight(6);
        }

        if (item.getCode1().equals(WifiFeature.GET_CURRENT_TRACK.name()) || item.getCode1().equals(WifiFeature.UPDATE_CURRENT_TRACK_INFO.name()))
        {
            // Track-info items become 24x8 panels that carry the media_info slider type.
            e.setType(Type.panel);
            e.setSlider_type(Element.SliderType.media_info);
            e.setX(0);
            e.setY(0);
            e.setWidth(24);
            e.setHeight(8);
        }

        return e;
    }

    public String toString()
    {
        String s;
        try
        {
            s = ApiConnect.mapper.writeValueAsString(this);
        } catch (Exception e)
        {
            // Any serialization failure falls back to Object's default string.
            s = super.toString();
        }
        return s;
    }

    @JsonIgnore
    public Element clone()
    {
        Element elem;
        try
        {
            // Copies by writing to JSON and reading back; if toString had fallen back to the
            // non-JSON default string, readValue throws and clone returns null.
            elem = ApiConnect.mapper.readValue(this.toString(), Element.class);
            elem.setId(Utils.randomId());

            if (elem.getChildren() != null)
            {
                HashMap<String, Element> newChildren = elem.getChildren();
                for (Map.Entry<String, Element> e : elem.getChildren().entrySet())
                {
                    // Putting under keys already present does not change the map's structure, so
                    // it is allowed while iterating; each child copy gets its own new id.
                    newChildren.put(e.getKey(), e.getValue().clone());
                }
                elem.setChildren(newChildren);
            }
        } catch (Exception e)
        {
            elem = null;
        }
        return elem;
    }
}
