// Stand-in for the LG Connect SDK: an app on the TV.
package com.connectsdk.core;

import org.json.JSONObject;

public class AppInfo extends JSONData {
    public String getId() {
        return rawData.optString("id", null);
    }

    public String getName() {
        return rawData.optString("title", null);
    }

    public static AppInfo from(JSONObject json) {
        AppInfo info = new AppInfo();
        info.setRawData(json);
        return info;
    }
}
