package com.fenvimex.platform.config;

/**
 * Result codes reported by the platform's requests and listeners, and the stores a game can be
 * sold in.
 */
public class NPConst {
    /**
     * Only RESULT_OK means success; the others say where the request failed.
     */
    public static final int RESULT_OK                    = 0;
    /** The server answered with an HTTP error status. */
    public static final int RESULT_ERROR_SERVER          = 1;
    /** The server's reply could not be read or reported a failure. */
    public static final int RESULT_ERROR_RESPONSE        = 2;
    /** No answer within the timeouts, after the retries. */
    public static final int RESULT_ERROR_TIMEOUT         = 3;
    /** The request failed on this device before or while it was sent. */
    public static final int RESULT_ERROR_CLIENT_INTERNAL = 4;

    /**
     * The names are the keys of the markets in the games document.
     */
    public enum StoreType {
        /**
         * Renaming a constant breaks the market lookup and the store types saved by
         * NPConfig.saveToPreference().
         */
        google_play,
        softbank,
        amazon,
    }
}
