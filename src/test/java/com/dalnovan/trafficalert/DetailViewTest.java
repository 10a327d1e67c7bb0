/*
 * Robolectric tests of the alert detail screen. They cover rating a police alert through a confirm
 * dialog and the live service, and refusing own or repeated ratings. They also cover the dialogs
 * for a banned id or a dead network, sharing by SMS or e-mail, and SQLHelper's pruning. openDetail
 * and rate drive the list click and the two-dialog rating flow.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

    private final String other = String.valueOf(System.nanoTime());

    /** Opens the detail of the device's police alert from the list of a TrafficAlert on the voter's device. */
    private static Intent openDetail(TrafficAlert activity, String udid) {
        // Clicks every row posted by udid; with a per-test udid that is exactly one row.
        for (int i = 0; i < activity.alertList.size(); i++) {
            if (activity.alertList.get(i).getUDID().equals(udid)) activity.listview.performItemClick(null, i, i);
        }
        // The detail is started for a result, which the list later receives to refresh its row.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Presses a thumb, answers Yes, and waits for the service's answer. */
    private static AlertDialog rate(DetailView view, int thumb) {
        view.findViewById(thumb).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The service's answer arrives as a new dialog, so the loop waits until the latest dialog
        // is no longer the question.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thumbsUpCountsOnceAndChangesTheRow() throws Exception {
        Host.postAlert(other, 1, "Rated Road " + other);
        TrafficAlert activity = Host.launch(other + "1");
        Intent detail = openDetail(activity, other);
        DetailView view = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        assertTrue(view.btnUp.isEnabled());

        AlertDialog thanks = rate(view, R.id.btnup);
        assertEquals("This alert has been rated as STILL VALID. Thank you.", Host.message(thanks));
        // The service's full list must now hold this alert with a positive count of 1.
        assertTrue(Host.call(Host.SERVICE + "/traffic/android_getalllocations144.php", null)
                .contains("<UDID>" + other + "</UDID><road>Rated Road " + other + "</road><towards></towards><at></at><datetime>"
                        + detail.getStringExtra("datetime") + "</datetime><lat>0</lat><long>0</long><positive>1</positive>"));
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the thank-you dialog closes the detail screen.
        Host.idleUntil(view::isFinishing);
        assertTrue(view.isFinishing());

        // The detail's result code is handed to the list by hand. After one up vote, the row at
        // curListIndex then reads 100 % up and 0 % down.
        shadowOf(activity).receiveResult(detail, shadowOf(view).getResultCode(), null);
        View row = Host.row(activity, activity.curListIndex);
        assertEquals("100 %", ((TextView) row.findViewById(R.id.police_up)).getText());
        assertEquals("0 %", ((TextView) row.findViewById(R.id.police_down)).getText());

        DetailView again = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        // A second screen for the same alert starts with both thumbs off, so a device rates an
        // alert once.
        assertFalse(again.btnUp.isEnabled());
        assertFalse(again.btnDown.isEnabled());
    }

    @Test
    public void ownAlertCannotBeRatedAndABannedVoterIsRefused() throws Exception {
        Host.postAlert(other, 1, "Own Road " + other);
        // Launching with the posting id itself makes the alert the viewer's own.
        TrafficAlert activity = Host.launch(other);
        Intent detail = openDetail(activity, other);
        DetailView own = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        assertFalse(own.btnUp.isEnabled());
        assertFalse(own.btnDown.isEnabled());

        Host.setDeviceId("000000000000666");
        // A new screen reads the changed id, and with this id the service answers the down vote as
        // banned.
        DetailView banned = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        assertEquals("This device has been banned.", Host.message(rate(banned, R.id.btndown)));
    }

    @Test
    @Config(instrumentedPackages = "org.apache.http.impl.client", shadows = Host.NetworkDown.class)
    public void aPhoneWithoutIdCanRateAndANetworkDownAsksForAConnection() {
        // A null device id still leaves the thumbs on. The intent is built by hand, so no list is
        // needed.
        Host.setDeviceId(null);
        Intent detail = new Intent().putExtra("msg", "POLICE along PIE.").putExtra("udid", other)
                .putExtra("datetime", "1").putExtra("type", "1");
        DetailView view = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        assertTrue(view.btnUp.isEnabled());
        // NetworkDown makes the rating request throw, which ends in the connection-needed dialog.
        assertEquals("Internet connection through LTE/3G/GPRS/wifi is needed.", Host.message(rate(view, R.id.btnup)));
    }

    @Test
    public void smsAndEmailCarryTheAlertText() {
        Host.setDeviceId(other);
        Intent detail = new Intent().putExtra("msg", "JAM along PIE.").putExtra("udid", other)
                .putExtra("datetime", "1").putExtra("type", "2");
        DetailView view = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        view.onOptionsItemSelected(new RoboMenuItem(DetailView.MENU_SMS));
        // The SMS body is the msg extra prefixed with Traffic.
        assertEquals("Traffic JAM along PIE.", shadowOf(view).getNextStartedActivity().getStringExtra("sms_body"));
        view.onOptionsItemSelected(new RoboMenuItem(DetailView.MENU_EMAIL));
        // E-mail goes through a chooser whose EXTRA_INTENT carries the actual message.
        Intent email = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi,\nThere is JAM along PIE.", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingsOfAlertsOlderThanTheCutOffAreDropped() {
        SQLHelper ratings = new SQLHelper(RuntimeEnvironment.getApplication());
        ratings.insert(other, 100L);
        ratings.insert(other, 200L);
        // delete keeps the row at exactly the cut-off and drops the older one, and a lookup with
        // another udid misses.
        ratings.delete(200L);
        assertFalse(ratings.hasBeenRated(other, 100L));
        assertTrue(ratings.hasBeenRated(other, 200L));
        assertFalse(ratings.hasBeenRated(other + "1", 200L));
        ratings.closeDB();
    }
}
