package com.fenvimex.platform.gcm;

/**
 * Keys for the local broadcast that carries GCM status text inside the app.
 */
public class GcmConst {

    /**
     * Intent used to display a message in the screen.
     */
    public static final String GCM_DISPLAY_MESSAGE_ACTION = "com.fenvimex.platform.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String GCM_EXTRA_MESSAGE = "message";

}
