// Stand-in for the Renren SDK's EnvironmentUtil: holds the app's "from" id used for statistics.
package com.renren.mobile.rmsdk.core.utils;

import android.content.Context;

public class EnvironmentUtil {
    private static EnvironmentUtil sInstance;
    private int mFrom;

    public static synchronized EnvironmentUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EnvironmentUtil();
        }
        return sInstance;
    }

    public void setFrom(int from) { mFrom = from; }
    public int getFrom() { return mFrom; }
}
