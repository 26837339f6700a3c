package com.taltario.virobaby.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to store common constants.
 */
public final class CommonUtilities {

    /**
     * Base URL of the registration server.
     */
    /*********for MammyQ use**************/
	public static final String MAMMYQ_SERVER =  "http://server.example/1/rest/register/gcm";
	
    /**
     * SERVER_URL holds the same address as MAMMYQ_SERVER. Both are compile-time constants, so
     * changing one does not change the other.
     */
    public static final String SERVER_URL = "http://server.example/1/rest/register/gcm";
    
    /**
     * Sender ID (also called project id).
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    
    /**
     * Sender and Server post and get key.
     */
    public static final String TAG_REG_ID = "regId";
    /**
     * These keys spell the constant names, not their values. Code that reads and writes by these
     * keys must use the same strings.
     */
    public static final String TAG_SENDER_ID = "SENDER_ID";
    public static final String TAG_SERVER_URL = "SERVER_URL";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.taltario.virobaby.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Only receivers registered for DISPLAY_MESSAGE_ACTION get this broadcast. They read the
        // text from the EXTRA_MESSAGE extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
