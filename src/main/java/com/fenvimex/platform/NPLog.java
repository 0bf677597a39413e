/*
 * Wraps android.util.Log with a level filter read from the current FenvimexPlatform config on each
 * call. A message is written when the configured level's ordinal is at or below the ordinal of the
 * message's level, and the config's log tag, when set, replaces the caller's tag. Every method
 * swallows exceptions, so with no config, before initialize or after shutdown, the null
 * dereference is caught and nothing is logged. The getMetaInfo helpers format stack frames as
 * class.method(file:line) for callers to append to messages, and the acra methods do nothing.
 */
package com.fenvimex.platform;

import android.util.Log;

import com.fenvimex.platform.config.NPConfig;

public class NPLog {
    public static void v(String szTag, String szText) {
        // The try also catches a null config, leaving logging silent rather than throwing into the
        // caller.
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            // Comparing ordinals relies on the enum's declaration order: a configured level
            // declared later than ELOGGING_VERBOSE suppresses this call.
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE.ordinal()) {
                Log.v(config.getLogTag()==null?szTag:config.getLogTag(), szText);
            }
        } catch (Exception ex) {}
    }

    /**
     * The throwable's text is appended and it is passed to Log so its stack trace is printed; a
     * null e throws inside the try and the message is dropped.
     */
    public static void v(String szTag, String szText, Throwable e) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE.ordinal()) {
                Log.v(config.getLogTag()==null?szTag:config.getLogTag(), szText + ", Exception: " + e.toString(), e);
            }
        } catch (Exception ex) {}
    }

    public static void d(String szTag, String szText) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_DEBUG.ordinal()) {
                Log.d(config.getLogTag()==null?szTag:config.getLogTag(), szText);
            }
        } catch (Exception ex) {}
    }

    public static void d(String szTag, String szText, Throwable e) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_DEBUG.ordinal()) {
                Log.d(config.getLogTag()==null?szTag:config.getLogTag(), szText + ", Exception: " + e.toString(), e);
            }
        } catch (Exception ex) {}
    }

    public static void i(String szTag, String szText) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_INFO.ordinal()) {
                Log.i(config.getLogTag()==null?szTag:config.getLogTag(), szText);
            }
        } catch (Exception ex) {}
    }

    public static void i(String szTag, String szText, Throwable e) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_INFO.ordinal()) {
                Log.i(config.getLogTag()==null?szTag:config.getLogTag(), szText + ", Exception: " + e.toString(), e);
            }
        } catch (Exception ex) {}
    }

    public static void w(String szTag, String szText) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_WARN.ordinal()) {
                Log.w(config.getLogTag()==null?szTag:config.getLogTag(), szText);
            }
        } catch (Exception ex) {}
    }

    public static void w(String szTag, String szText, Throwable e) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_WARN.ordinal()) {
                // The separator text here differs from the other levels, which matters to anything
                // parsing these lines.
                Log.w(config.getLogTag()==null?szTag:config.getLogTag(), szText + ", Exception e:" + e.toString(), e);
            }
        } catch (Exception ex) {}
    }

    public static void e(String szTag, String szText) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_ERROR.ordinal()) {
                Log.e(config.getLogTag()==null?szTag:config.getLogTag(), szText);
            }
        } catch (Exception ex) {}
    }

    public static void e(String szTag, String szText, Throwable e) {
        try {
            NPConfig config = FenvimexPlatform.getConfig();
            if (config.getLoggingLevel().ordinal() <= NPConfig.ELOGGING_LEVEL.ELOGGING_ERROR.ordinal()) {
                Log.e(config.getLogTag()==null?szTag:config.getLogTag(), szText + ", Exception: " + e.toString(), e);
            }
        } catch (Exception ex) {}
    }

    /**
     * Both acra methods are empty, so calls to them have no effect.
     */
    public static void acraPutCustomData(String szKey, String szValue) {}

    public static void acraSendReport(Throwable t) {}

    /**
     * Returns an empty string when the stack has fewer than four frames; otherwise a leading " at
     * " lets the result be appended directly to a message.
     */
    public static String getMetaInfo() {
        String ret = "";
        StackTraceElement[] els = Thread.currentThread().getStackTrace();

        // Index 3 is the caller of the method that called getMetaInfo()
        if (els.length > 3) {
            ret = " at " + getMetaInfo(els[3]);
        }

        return ret;
    }

    /**
     * Combines the throwable's top frame, where it was raised, with a frame of the current thread;
     * a throwable with an empty stack trace makes els[0] throw.
     */
    public static String getMetaInfo(Throwable e) {
        StackTraceElement[] els = e.getStackTrace();
        String ret = " at " +  getMetaInfo(els[0]);

        els = Thread.currentThread().getStackTrace();
        if (els.length > 3) {
            ret += " at " + getMetaInfo(els[3]);
        }

        return ret;
    }

    public static String getMetaInfo(StackTraceElement els) {
        String tClassName = els.getClassName();
        String tMtdName = els.getMethodName();
        String tFileName = els.getFileName();
        int tLineNbr = els.getLineNumber();
        return tClassName + "." + tMtdName + "(" + tFileName + ":" + tLineNbr + ")";
    }

}
