// Stand-in for the LG Connect SDK: a TV channel.
package com.connectsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo extends JSONData {
    private void put(String key, Object value) {
        try {
            rawData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() {
        return rawData.optString("channelId", null);
    }

    public void setId(String id) {
        put("channelId", id);
    }

    public String getName() {
        return rawData.optString("channelName", null);
    }

    public void setName(String name) {
        put("channelName", name);
    }

    public String getNumber() {
        return rawData.optString("channelNumber", null);
    }

    public void setNumber(String number) {
        put("channelNumber", number);
    }

    public int getMajorNumber() {
        return rawData.optInt("majorNumber");
    }

    public void setMajorNumber(int number) {
        put("majorNumber", number);
    }

    public int getMinorNumber() {
        return rawData.optInt("minorNumber");
    }

    public void setMinorNumber(int number) {
        put("minorNumber", number);
    }

    public static ChannelInfo from(JSONObject json) {
        ChannelInfo info = new ChannelInfo();
        info.setRawData(json);
        return info;
    }
}
