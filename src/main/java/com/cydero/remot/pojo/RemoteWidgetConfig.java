/*
 * Converts a widget's configuration (its remote type, id, widget id, width and height) to and from
 * a JSON string using org.json. fromJson and toJson use the same key names, so toJson output can
 * be fed back to fromJson. Both methods catch and print any exception and still return what they
 * had built before the failure.
 */
package com.cydero.remot.pojo;

import java.io.Serializable;

import org.json.JSONObject;

public class RemoteWidgetConfig extends RemoteConfig implements Serializable {

    private int widget_id;
    private int widget_width;
    private int widget_height;


    /**
     * Each key is optional, and an absent key leaves its field at the default (0 for the ints).
     * Any exception, such as a non-integer widget_width, stops the remaining keys, but the partly
     * filled object is still returned, never null.
     */
    public static RemoteWidgetConfig fromJson(String json) {
        RemoteWidgetConfig config = new RemoteWidgetConfig();
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has("type")) {
                String jsonType = obj.getString("type");
                Type parsedType = Type.valueOf(jsonType);
                if (parsedType != null) {
                    config.setType(parsedType);
                }
            }

            if (obj.has("widget_width")) {
                config.setWidget_width(obj.getInt("widget_width"));
            }
            if (obj.has("widget_height")) {
                config.setWidget_height(obj.getInt("widget_height"));
            }
            if (obj.has("widget_id")) {
                config.setWidget_id(obj.getInt("widget_id"));
            }
            if (obj.has("id")) {
                config.setId(obj.getString("id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            // type is written first, so if getType() returns null the NullPointerException is
            // caught before any key is added and the result is "{}".
            obj.put("type", getType().name());
            obj.put("widget_id", getWidget_id());
            obj.put("id", getId());

            obj.put("widget_width", getWidget_width());
            obj.put("widget_height", getWidget_height());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public int getWidget_width() {
        return widget_width;
    }

    public void setWidget_width(int widget_width) {
        this.widget_width = widget_width;
    }

    public int getWidget_height() {
        return widget_height;
    }

    public void setWidget_height(int widget_height) {
        this.widget_height = widget_height;
    }

    public int getWidget_id() {
        return widget_id;
    }

    public void setWidget_id(int widget_id) {
        this.widget_id = widget_id;
    }

}
