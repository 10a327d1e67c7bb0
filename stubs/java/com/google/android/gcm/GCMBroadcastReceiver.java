/*
 * Stand-in for GCM's client library, which is not served: hands GCM's answers and messages,
 * as the manifest routes them here, to the application's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // Holds no wake lock, unlike the real receiver.
        context.startService(intent);
    }
}
