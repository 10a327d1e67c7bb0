/*
 * Handles GCM's callbacks on its intent service. A new registration id is sent to the server
 * together with the phone's device id. An incoming message, or a GCM error turned into text, is
 * handed to displayMessage for the user.
 */
package com.dalnovan.trafficalert;

import static com.dalnovan.trafficalert.CommonUtilities.EXTRA_MESSAGE;
import static com.dalnovan.trafficalert.CommonUtilities.displayMessage;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM's answers and messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ServerUtilities.register(context, mgr.getDeviceId(), registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A message without the EXTRA_MESSAGE extra passes null on to displayMessage.
        displayMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
    }

    @Override
    protected void onError(Context context, String errorId) {
        displayMessage(context, getString(R.string.gcm_error, errorId));
    }
}
