// Stand-in for the LG Connect SDK (no registry serves com.connectsdk): base of its data objects,
// which keep the raw JSON the TV sent.
package com.connectsdk.core;

import org.json.JSONObject;

public abstract class JSONData {
    protected JSONObject rawData = new JSONObject();

    public JSONObject getRawData() {
        return rawData;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }
}
