/*
 * Robolectric tests of the Settings and FAQ tabs and the e-mail menu items. Settings toggles
 * enable their audio and vibrate options, and Save posts them to the service. The test then asks
 * the service what it stored, and a new launch reads the settings back. A dead network ends in the
 * connection dialog instead.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFaqTest {

    private final String device = String.valueOf(System.nanoTime());

    @Test
    public void togglesAreKeptEnableTheirDependentsAndSaveReachesTheService() throws Exception {
        TrafficAlert activity = Host.launch(device);
        // Index 2 is the Settings tab.
        activity.tabs.setCurrentTab(2);
        activity.findViewById(R.id.jamAlertBtn).performClick();
        // Turning jam alerts on enables only jam audio and vibrate; the police and LTA audio
        // toggles stay off while their alerts are off.
        assertTrue(activity.jamAudio.isEnabled());
        assertTrue(activity.vibrateBtn.isEnabled());
        assertFalse(activity.policeAudio.isEnabled());
        assertFalse(activity.ltaAudio.isEnabled());
        activity.findViewById(R.id.jamAlertBtn).performClick();
        // Turning jam off again disables vibrate.
        assertFalse(activity.vibrateBtn.isEnabled());
        activity.findViewById(R.id.policeAlertBtn).performClick();

        activity.findViewById(R.id.saveSettingsBtn).performClick();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Settings have been saved", ShadowToast.getTextOfLatestToast());
        // The service echoes the stored settings, in which only police alerts are on.
        assertEquals("id=" + device + "&policeAlert=true&policeAudio=false&jamAlert=false&jamAudio=false"
                + "&ltaAlert=false&ltaAudio=false&vibrateBtn=false",
                Host.call(Host.SERVICE + "/traffic/android_updatesettings.php?id=" + device, null));

        // A fresh launch under the same id shows the saved toggles.
        TrafficAlert restarted = Host.launch(device);
        assertTrue(((ToggleButton) restarted.findViewById(R.id.policeAlertBtn)).isChecked());
        assertFalse(((ToggleButton) restarted.findViewById(R.id.jamAlertBtn)).isChecked());
    }

    @Test
    @Config(instrumentedPackages = "org.apache.http.impl.client", shadows = Host.NetworkDown.class)
    public void savingWithTheNetworkDownAsksForAConnection() {
        TrafficAlert activity = Host.launch(device);
        // The dialog already showing after launch, kept so the wait below can tell when a new one
        // appears.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.saveSettingsBtn).performClick();
        // The wait stops at a new dialog or at any toast; the checks then require that dialog and
        // no success toast.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loading || ShadowToast.shownToastCount() > 0);
        assertEquals("Internet connection through LTE/3G/GPRS/wifi is needed.", Host.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void faqLoadsItsPageOrTheOfflineText() {
        TrafficAlert activity = Host.launch(device);
        assertEquals("http://www.alert-service.example/traffic/FAQ/faq_android.html",
                shadowOf(activity.faqview).getLastLoadedUrl());
        // An error reported to the web view's client replaces the page with offline text.
        shadowOf(activity.faqview).getWebViewClient().onReceivedError(activity.faqview, -2, "offline", "");
        assertTrue(shadowOf(activity.faqview).getLastLoadData().data.contains("requires an Internet connection"));
    }

    @Test
    public void feedbackAndTellAFriendStartEmails() {
        TrafficAlert activity = Host.launch(device);
        activity.tabs.setCurrentTab(1);
        // Each mail item opens a chooser whose EXTRA_INTENT carries the e-mail.
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_FEEDBACK));
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@alert-service.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Android Traffic Alert v1.4.4", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_TELL_A_FRIEND));
        Intent friend = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Android Traffic Alert", friend.getStringExtra(Intent.EXTRA_SUBJECT));
        // The friend mail's text carries the app's download link.
        assertTrue(friend.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.alert-service.example/traffic/android/"));
    }
}
