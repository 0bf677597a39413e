// Stand-in for the Weibo SDK's WeiboParameters: the named values sent with a request.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public void add(String key, String value) { mValues.put(key, value); }
    public String getValue(String key) { return mValues.get(key); }
}
