// Stand-in for the LG Connect SDK: the programme on the current channel.
package com.connectsdk.core;

import org.json.JSONObject;

public class ProgramInfo extends JSONData {
    public String getName() {
        return rawData.optString("programName", null);
    }

    public static ProgramInfo from(JSONObject json) {
        ProgramInfo info = new ProgramInfo();
        info.setRawData(json);
        return info;
    }
}
