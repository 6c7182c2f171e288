/*
 * Base config parsed from a remote's JSON configuration string; fromJson picks the subclass from
 * the keys present. A widget_width key gives a widget config, a type of wifi gives a wifi config,
 * and ble or anymote give an IR config. JSON without either key, bad JSON or an unknown type name
 * yields null.
 */
package com.cydero.remot.pojo;

import org.json.JSONObject;

public class RemoteConfig {
    private String id;
    public Type type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public enum Type {
        anymote, ble, wifi

    }

    /**
     * A missing type reads as anymote, and that default is stored on first read.
     */
    public Type getType() {
        if (type == null)
            type = Type.anymote;
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public static RemoteConfig fromJson(String data) {
        try {

            JSONObject obj = new JSONObject(data);
            if (obj.has("widget_width"))
                return RemoteWidgetConfig.fromJson(data);
            if (obj.has("type")) {
                String type = obj.getString("type");
                Type tp = Type.valueOf(type);

                switch (tp) {

                    case ble:
                        return RemoteIrConfig.fromJson(data);
                    case wifi:
                        return RemoteWifiConfig.fromJson(data);


                }
                return RemoteIrConfig.fromJson(data);
            }

        } catch (Exception e) {
        }
        return null;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", getType().name());

        } catch (Exception e) {
        }
        return obj.toString();
    }
}
