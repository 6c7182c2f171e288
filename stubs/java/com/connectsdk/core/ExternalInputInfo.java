// Stand-in for the LG Connect SDK: an external input (HDMI, AV...) of the TV.
package com.connectsdk.core;

import org.json.JSONObject;

public class ExternalInputInfo extends JSONData {
    public String getId() {
        return rawData.optString("id", null);
    }

    public String getName() {
        return rawData.optString("label", null);
    }

    public String getIconURL() {
        return rawData.optString("icon", null);
    }

    public static ExternalInputInfo from(JSONObject json) {
        ExternalInputInfo info = new ExternalInputInfo();
        info.setRawData(json);
        return info;
    }
}
