/*
 * Shared constants for device registration, the log tag and an in-app broadcast. displayMessage
 * wraps a text in an Intent that carries DISPLAY_MESSAGE_ACTION, with the text under
 * EXTRA_MESSAGE.
 */
package com.dalnovan.trafficalert;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

    /**
     * Server endpoint used for device registration.
     */
    static final String SERVER_URL = "http://www.alertsvc.example/gcm_server_php/register.php";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_SENDER_ID";
    
    /**
     * Tag used on log messages.
     */
    static final String TAG = "stock";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.dalnovan.trafficalert.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from the "message" extra;
        // when none is registered, the broadcast has no effect.
        context.sendBroadcast(intent);
    }
}
