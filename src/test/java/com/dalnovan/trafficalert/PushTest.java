/*
 * Robolectric tests of push. The first launch asks GCM to register, and a delivered registration
 * id reaches the registration server through GCMIntentService and ServerUtilities. A later launch
 * sends the stored id again. A delivered message becomes a toast, and once the screen is destroyed
 * displayMessage shows nothing.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final String device = String.valueOf(System.nanoTime());
    private final Application app = RuntimeEnvironment.getApplication();

    /** GCM's part: its broadcast reaches the app's receiver, and the service that it starts runs. */
    private void deliverFromGcm(Intent answer) {
        // Cleared first, so the next started service is the one this broadcast starts.
        shadowOf(app).clearStartedServices();
        // Limited to the app's package so only its receiver gets the intent; idle then delivers
        // it.
        app.sendBroadcast(answer.setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Creates the service and starts it with the receiver's intent, which runs the matching
        // GCM callback.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    private String registered() throws Exception {
        // Returns the registration server's stored form for this imei.
        return Host.call("http://www.alertsvc.example/gcm_server_php/register.php?imei=" + device, null);
    }

    @Test
    public void registersWithGcmAndTheServiceThenUpdatesTheServiceOnALaterStart() throws Exception {
        Host.launch(device);
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());

        deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-" + device));
        // The registered-on-server flag is set only after the server has answered OK.
        Host.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("imei=" + device + "&regId=gcm-" + device, registered());
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This device is registered for push notification.", ShadowToast.getTextOfLatestToast());

        // Overwrites the server's record with a stale id, so the second launch must resend the
        // stored one.
        Host.call(CommonUtilities.SERVER_URL, "imei=" + device + "&regId=old");
        Host.launch(device);
        // The registration id is kept in the UserDefaults preferences under regID.
        assertEquals("gcm-" + device, app.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE).getString("regID", ""));
        assertEquals("imei=" + device + "&regId=gcm-" + device, registered());
        assertEquals("Your device has already been registered for push notification", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGcmMessageIsShownWhileTheAppRuns() {
        Host.launch(device);
        deliverFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Police along PIE"));
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Police along PIE", ShadowToast.getTextOfLatestToast());
        // The latest wake lock is no longer held once the message has been shown.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aClosedAppShowsNoMoreMessagesAndLetsGoOfSpeech() {
        ActivityController<?> screen = Host.start(device);
        TrafficAlert activity = (TrafficAlert) screen.get();
        // After destroy, displayMessage must show no toast, and the text-to-speech engine must be
        // shut down.
        screen.pause().stop().destroy();
        CommonUtilities.displayMessage(app, "Jam on CTE");
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(shadowOf(activity.tts).isShutdown());
    }
}
