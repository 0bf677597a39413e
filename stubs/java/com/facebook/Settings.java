// Stand-in for the Facebook SDK's Settings: the application id sessions use by default.
package com.facebook;

public final class Settings {
    private static String sApplicationId = null;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    static String getApplicationId() {
        return sApplicationId;
    }
}
