/*
 * Holds the settings as plain fields with getters and setters, defaulting to info-level logging,
 * the google_play store, and the game list and FAQ turned on. Server, FAQ and common URLs sit in
 * three maps keyed by server type and are filled together by setServerUrls. Only the app id, debug
 * flag, logging level, log tag, store type, GCM sender and notification fields are saved to and
 * read from the "NPConfig" preferences. The URLs, the game list and FAQ flags, the background and
 * the user agent are not saved, so a config from sharedInstanceForService has the defaults for
 * them.
 */
package com.fenvimex.platform.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's settings, built by the app and handed to FenvimexPlatform.initialize(). The
 * server URLs are kept per server type, the value the app passes to FenvimexPlatform.connect().
 * saveToPreference() keeps what services and receivers read through sharedInstanceForService()
 * when the app is not running.
 */
public class NPConfig {
    /**
     * Ordered from verbose to error: NPLog compares the ordinals.
     */
    public enum ELOGGING_LEVEL {
        /**
         * Inserting or reordering constants shifts the ordinals the level comparison uses; the
         * preferences store the name, not the ordinal.
         */
        ELOGGING_VERBOSE,
        ELOGGING_DEBUG,
        ELOGGING_INFO,
        ELOGGING_WARN,
        ELOGGING_ERROR,
    }

    /**
     * Both saveToPreference and sharedInstanceForService use this file and the same key strings.
     */
    private static final String PREF_NAME = "NPConfig";

    /**
     * Null when sharedInstanceForService runs before anything was saved.
     */
    private String mAppId;
    private boolean mDebug = false;
    private ELOGGING_LEVEL mLoggingLevel = ELOGGING_LEVEL.ELOGGING_INFO;
    private String mLogTag;
    private NPConst.StoreType mStoreType = NPConst.StoreType.google_play;
    private String mGcmSenderId;
    private boolean mEnableGameList = true;
    private boolean mEnableFaqCommon = true;
    /**
     * Drawable resource id; 0 means none.
     */
    private int mBackgroundDrawable;
    /**
     * Resource ids; 0 when unset, which is also what sharedInstanceForService reads back when
     * nothing is stored.
     */
    private int mNotificationSmallIcon;
    private int mNotificationLargeIcon;
    private String mNotificationTitle;
    private String mNotificationActivityClassName;
    /**
     * The server type is autoboxed as the key, so a type never given to setServerUrls reads back
     * as null from the getters.
     */
    private final Map<Integer, String> mServerUrls = new HashMap<Integer, String>();
    private final Map<Integer, String> mFaqServerUrls = new HashMap<Integer, String>();
    private final Map<Integer, String> mCommonServerUrls = new HashMap<Integer, String>();
    /**
     * Filled on the first getUserAgent(Context) call; getUserAgent() returns null until then.
     */
    private String mUserAgent;

    public NPConfig(String appId) {
        mAppId = appId;
    }

    /**
     * A config holding what the app last saved with saveToPreference().
     */
    public static NPConfig sharedInstanceForService(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        NPConfig config = new NPConfig(pref.getString("appId", null));
        config.mDebug = pref.getBoolean("debug", false);
        // A missing key falls back to the INFO name, but valueOf throws IllegalArgumentException
        // if the stored name no longer matches a constant.
        config.mLoggingLevel = ELOGGING_LEVEL.valueOf(
                pref.getString("loggingLevel", config.mLoggingLevel.name()));
        config.mLogTag = pref.getString("logTag", null);
        // The same rule applies: a stored name must still be a StoreType constant, or valueOf
        // throws.
        config.mStoreType = NPConst.StoreType.valueOf(
                pref.getString("storeType", config.mStoreType.name()));
        config.mGcmSenderId = pref.getString("gcmSenderId", null);
        config.mNotificationSmallIcon = pref.getInt("notificationSmallIcon", 0);
        config.mNotificationLargeIcon = pref.getInt("notificationLargeIcon", 0);
        config.mNotificationTitle = pref.getString("notificationTitle", null);
        config.mNotificationActivityClassName = pref.getString("notificationActivity", null);
        // Fields not stored keep the constructor defaults: no server URLs, game list and FAQ on,
        // no background.
        return config;
    }

    public void saveToPreference(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("appId", mAppId)
                .putBoolean("debug", mDebug)
                .putString("loggingLevel", mLoggingLevel.name())
                .putString("logTag", mLogTag)
                .putString("storeType", mStoreType.name())
                .putString("gcmSenderId", mGcmSenderId)
                .putInt("notificationSmallIcon", mNotificationSmallIcon)
                .putInt("notificationLargeIcon", mNotificationLargeIcon)
                .putString("notificationTitle", mNotificationTitle)
                .putString("notificationActivity", mNotificationActivityClassName)
                .commit();
    }

    public String getAppId() {
        return mAppId;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public ELOGGING_LEVEL getLoggingLevel() {
        return mLoggingLevel;
    }

    public void setLoggingLevel(ELOGGING_LEVEL level) {
        mLoggingLevel = level;
    }

    /**
     * Null keeps each caller's own tag.
     */
    public String getLogTag() {
        return mLogTag;
    }

    public void setLogTag(String tag) {
        mLogTag = tag;
    }

    public NPConst.StoreType getStoreType() {
        return mStoreType;
    }

    public void setStoreType(NPConst.StoreType storeType) {
        mStoreType = storeType;
    }

    /**
     * Null leaves push notifications off.
     */
    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public void setGcmSenderId(String senderId) {
        mGcmSenderId = senderId;
    }

    public boolean isEnableGameList() {
        return mEnableGameList;
    }

    public void setEnableGameList(boolean enable) {
        mEnableGameList = enable;
    }

    public boolean isEnableFaqCommon() {
        return mEnableFaqCommon;
    }

    public void setEnableFaqCommon(boolean enable) {
        mEnableFaqCommon = enable;
    }

    /**
     * The dashboard's background, or null for the layout's own.
     */
    public Drawable getBackgroundDrawable(Context context) {
        // Resources.getDrawable throws NotFoundException for an id that is not in the app's
        // resources.
        return mBackgroundDrawable == 0 ? null : context.getResources().getDrawable(mBackgroundDrawable);
    }

    public void setBackgroundDrawable(int resId) {
        mBackgroundDrawable = resId;
    }

    public int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    public int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    public String getNotificationTitle(Context context) {
        return mNotificationTitle;
    }

    public String getNotificationActivityClassName() {
        return mNotificationActivityClassName;
    }

    /**
     * Local and push notifications need a small icon and a title; tapping one opens the activity.
     */
    public void setNotification(int smallIcon, int largeIcon, String title, String activityClassName) {
        mNotificationSmallIcon = smallIcon;
        mNotificationLargeIcon = largeIcon;
        mNotificationTitle = title;
        mNotificationActivityClassName = activityClassName;
    }

    /**
     * Null for a server type that setServerUrls never received.
     */
    public String getServerUrl(int serverType) {
        return mServerUrls.get(serverType);
    }

    public String getFaqServerUrl(int serverType) {
        return mFaqServerUrls.get(serverType);
    }

    public String getCommonServerUrl(int serverType) {
        return mCommonServerUrls.get(serverType);
    }

    /**
     * Each URL ends with a slash: the request paths are appended to it.
     */
    public void setServerUrls(int serverType, String serverUrl, String faqServerUrl,
                              String commonServerUrl) {
        // Calling again with the same type replaces all three URLs.
        mServerUrls.put(serverType, serverUrl);
        mFaqServerUrls.put(serverType, faqServerUrl);
        mCommonServerUrls.put(serverType, commonServerUrl);
    }

    /**
     * Builds the User-Agent header from the app's package and version and keeps it for
     * getUserAgent().
     */
    public String getUserAgent(Context context) {
        // Built once per instance, so later calls ignore their context. For example, package
        // pkg.game, version 1.2, Android 4.4 and model X give "pkg.game/1.2 (Android 4.4; X)".
        if (mUserAgent == null) {
            String version = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                // A null versionName is printed by String.format as "null".
                version = info.versionName;
            } catch (Exception e) {}
            mUserAgent = String.format("%s/%s (Android %s; %s)", context.getPackageName(), version,
                    Build.VERSION.RELEASE, Build.MODEL);
        }
        return mUserAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }
}
