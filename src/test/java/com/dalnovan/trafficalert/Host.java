/*
 * Test helpers that stand in for the device and the launcher through Robolectric's shadows, and
 * that talk to the alert service directly. start sets the device id, installs the services
 * package, launches the manifest's launcher activity and waits for its alert list. idleUntil is
 * the shared wait loop: it sleeps so background threads can finish, then runs the main looper.
 * call and postAlert reach the service over plain HTTP, the way another phone would.
 */
package com.dalnovan.trafficalert;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, set through Robolectric's shadows: the device's id, the Google Services
 * Framework that GCM needs, the launcher's start, and the wait for the app's background work.
 */
final class Host {

    static final String SERVICE = "http://www.alert-service.example";

    /** The host with its network down: each request of the app's HTTP client fails. */
    @Implements(className = "org.apache.http.impl.client.CloseableHttpClient")
    public static class NetworkDown {
        @Implementation
        protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            throw new IOException("Network is unreachable");
        }
    }

    static void setDeviceId(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        // The id set here is what TelephonyManager.getDeviceId returns to the app, null included.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
    }

    static TrafficAlert launch(String deviceId) {
        return (TrafficAlert) start(deviceId).get();
    }

    /** Launches the app as the launcher does and waits for its Alerts list. */
    static ActivityController<? extends Activity> start(String deviceId) {
        setDeviceId(deviceId);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // Installed before launch so the package is present when the app starts GCM registration,
        // which PushTest sees addressed to it.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main;
        try {
            // The launcher intent names the activity class from the manifest, and that class is
            // loaded so no test has to hard-code it.
            main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup runs create, start and resume before the wait for the first load.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
        awaitAlerts();
        return controller;
    }

    /** Runs the main thread until readAlerts' progress dialog is gone. */
    static void awaitAlerts() {
        // Takes whatever dialog was shown last, so this must be called right after the load's
        // progress dialog appears. With no dialog at all, the check fails on null.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
    }

    /** Runs the main thread until done, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) {
        // At most 200 rounds of 50 ms each, about ten seconds. Running out of rounds simply
        // returns, so the caller's own assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                // The sleep lets the app's background threads finish, and idle then runs whatever
                // they posted to the main thread.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The tabs' labels, as Robolectric's TabHost keeps them. */
    static List<String> tabs(TrafficAlert activity) {
        List<String> labels = new ArrayList<String>();
        // Reads the shadow's private tabSpecs field by reflection.
        for (Object tab : ReflectionHelpers.<List<?>>getField(shadowOf(activity.tabs), "tabSpecs")) {
            labels.add(((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab)).getIndicatorLabel());
        }
        return labels;
    }

    /** The text of a dialog's message. */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A row of the Alerts list, as the list shows it. */
    static View row(TrafficAlert activity, int index) {
        // Passing no recycled view asks the adapter for a new row.
        return activity.listview.getAdapter().getView(index, null, activity.listview);
    }

    /** Asks the alert service: a GET, or a POST of the form when there is one. */
    static String call(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole answer as UTF-8 text; an error status makes getInputStream throw
        // IOException.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts an alert of the device to the alert service, as another phone would. */
    static void postAlert(String deviceId, int type, String road) throws IOException {
        // Only spaces are encoded, as +; road is otherwise sent as given, so it should hold plain
        // text.
        call(SERVICE + "/traffic/android_updatelocation.php",
                "id=" + deviceId + "&type=" + type + "&device=1&version=1&road=" + road.replace(' ', '+') + "&towards=&at=");
    }
}
