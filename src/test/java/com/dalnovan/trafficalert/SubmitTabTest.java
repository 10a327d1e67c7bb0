/*
 * Drives the submit form of TrafficAlert under Robolectric through four cases: a submission that
 * then shows in the reloaded list, a banned device and the clear button, a network failure, and
 * filling the road from a GPS fix through a shadowed geocoder. Dialog texts are read through
 * Host.message. Asynchronous results are awaited with Host.idleUntil or Host.awaitAlerts, so each
 * assertion runs only after the background step it checks has ended.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitTabTest {

    /**
     * Unique per test instance, so the road submitted in the first test, and the UDID checked
     * against it, match only this run's alert.
     */
    private final String device = String.valueOf(System.nanoTime());

    /** The host's geocoder: the street of a GPS fix. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Always answers one address on "Orchard Road", whatever the coordinates or maxResults. It
         * replaces Geocoder only in the test whose Config names it.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setThoroughfare("Orchard Road");
            return List.of(address);
        }
    }

    private static String text(TrafficAlert activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both fields are set before btn1 so that the confirm dialog appears. After the positive click
     * the result comes later, so it idles until the latest dialog is a different object than
     * confirm, leaving the result dialog for the caller to read.
     */
    private static void submit(TrafficAlert activity, String along) {
        ((EditText) activity.findViewById(R.id.txtAlong)).setText(along);
        ((EditText) activity.findViewById(R.id.txtTowards)).setText("Changi");
        activity.findViewById(R.id.btn1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you confirm submitting this alert? ", Host.message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
    }

    @Test
    public void submitsAnAlertThatTheListShowsAfterReload() throws Exception {
        TrafficAlert activity = Host.launch(device);
        activity.tabs.setCurrentTab(3);
        activity.findViewById(R.id.btn1).performClick();
        // With Along empty, btn1 answers with this prompt instead of the confirm dialog.
        assertEquals("Please enter the main road ALONG which this alert is for.", Host.message(ShadowAlertDialog.getLatestAlertDialog()));

        submit(activity, "Submitted Road " + device);
        assertEquals("Alert has been submitted. Thank you.", Host.message(ShadowAlertDialog.getLatestAlertDialog()));
        // Concatenated so that one check proves both fields were cleared after success, unlike the
        // network failure test, where Along is kept.
        assertEquals("", text(activity, R.id.txtAlong) + text(activity, R.id.txtTowards));
        activity.tabs.setCurrentTab(0);
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_RELOAD));
        Host.awaitAlerts();
        boolean listed = false;
        // Any alert may match, hence the |=. Only the prefix is compared because the date and time
        // follow "on ".
        for (Alert alert : activity.alertList) {
            listed |= alert.toString().startsWith("POLICE along Submitted Road " + device + " towards Changi on ")
                    && alert.getUDID().equals(device) && alert.getDevice() == 2;
        }
        assertTrue(listed);
    }

    @Test
    public void aBannedDeviceIsToldAndClearAllEmptiesTheFields() {
        // A fixed id expected to be banned, unlike the per-run device.
        TrafficAlert activity = Host.launch("000000000000666");
        submit(activity, "Banned Road");
        assertEquals("This device has been banned from submitting an alert.", Host.message(ShadowAlertDialog.getLatestAlertDialog()));
        ((EditText) activity.findViewById(R.id.txtAlong)).setText("PIE");
        ((EditText) activity.findViewById(R.id.txtAt)).setText("Exit 5");
        // btn2 empties both Along and At, even after a refused submission.
        activity.findViewById(R.id.btn2).performClick();
        assertEquals("", text(activity, R.id.txtAlong) + text(activity, R.id.txtAt));
    }

    /**
     * Robolectric applies shadows only to instrumented classes, so the Apache client package is
     * instrumented for Host.NetworkDown to take effect.
     */
    @Test
    @Config(instrumentedPackages = "org.apache.http.impl.client", shadows = Host.NetworkDown.class)
    public void aSubmissionWithTheNetworkDownAsksForAConnectionAndKeepsTheRoad() {
        TrafficAlert activity = Host.launch(device);
        submit(activity, "Kept Road");
        assertEquals("Internet connection through LTE/3G/GPRS/wifi is needed.", Host.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Kept Road", text(activity, R.id.txtAlong));
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void aGpsFixFillsAlongAndAProviderTurnedOffAsksForGps() {
        TrafficAlert activity = Host.launch(device);
        activity.tabs.setCurrentTab(3);
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_GPS_LOCATION));
        LocationManager lm = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3048);
        fix.setLongitude(103.8318);
        // Delivers the fix to the location listeners registered on lm. The street then arrives
        // asynchronously, hence the idle loop.
        shadowOf(lm).simulateLocation(fix);
        Host.idleUntil(() -> text(activity, R.id.txtAlong).length() > 0);
        assertEquals("Orchard Road", text(activity, R.id.txtAlong));

        // A second request, then the GPS provider is switched off; the app answers with the toast
        // awaited below.
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_GPS_LOCATION));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please turn on GPS", ShadowToast.getTextOfLatestToast());
    }
}
