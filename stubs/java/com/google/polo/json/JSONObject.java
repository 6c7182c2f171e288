// Stand-in for the pairing library's bundled JSON type: hands the work on to org.json.
package com.google.polo.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }
}
