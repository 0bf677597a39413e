// Stand-in for the Facebook SDK's GraphObject: a Graph answer held as JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }
}
