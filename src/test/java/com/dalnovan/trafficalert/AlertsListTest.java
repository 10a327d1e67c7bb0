/*
 * Robolectric tests of the main screen's Alerts tab. Alerts are posted straight to the alert
 * service, and the app is then launched under another device id. The tests check the list's rows,
 * order, reload and item clicks, with Host doing the launching, waiting and row building.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AlertsListTest {

    /**
     * A fresh value per test, used both as the posting device's id and inside road names, so rows
     * from other tests never match. Launching with other + "1" makes the viewer a different
     * device.
     */
    private final String other = String.valueOf(System.nanoTime());

    /**
     * Returns the first row whose road equals road, or -1.
     */
    private static int indexOf(TrafficAlert activity, String road) {
        for (int i = 0; i < activity.alertList.size(); i++) {
            if (activity.alertList.get(i).getRoad().equals(road)) return i;
        }
        return -1;
    }

    @Test
    public void startsWithFourTabsAndTheAdHiddenOnTheAlertsTab() {
        TrafficAlert activity = Host.launch(other + "1");
        assertEquals(List.of("Alerts", "FAQ", "Settings", "Submit"), Host.tabs(activity));
        // The ad is hidden on the Alerts tab and shown once the third tab is selected.
        assertEquals(View.INVISIBLE, activity.adView.getVisibility());
        activity.tabs.setCurrentTab(2);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void readsAdminPoliceJamAndLtaRowsInOrderAndReloads() throws Exception {
        Host.postAlert(other, 1, "Police Road " + other);
        Host.postAlert(other, 2, "Jam Road " + other);
        TrafficAlert activity = Host.launch(other + "1");

        StringBuilder types = new StringBuilder();
        for (Alert alert : activity.alertList) types.append(alert.getType());
        // In list order, the types must be one or more 0 rows, a single 4, 1 rows, a single 5, 2
        // rows, a single 6, then 3 rows. On failure the message shows the actual sequence.
        assertTrue(types.toString(), types.toString().matches("0+41+52+63+"));
        int police = indexOf(activity, "Police Road " + other);
        View row = Host.row(activity, police);
        assertEquals(activity.alertList.get(police).toString(), ((TextView) row.findViewById(R.id.policeview)).getText());
        // A fresh alert with no ratings shows --- instead of a percentage.
        assertEquals("---", ((TextView) row.findViewById(R.id.police_up)).getText());
        assertEquals(R.drawable.iphone, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals("Welcome to Traffic Alert. Drive safely.", ((TextView) Host.row(activity, 0).findViewById(R.id.adminview)).getText());

        Host.postAlert(other, 2, "Later Road " + other);
        // The reload menu item fetches the list again, and awaitAlerts waits for its progress
        // dialog to close. The newer jam alert must then come after the older one.
        activity.onOptionsItemSelected(new RoboMenuItem(TrafficAlert.MENU_RELOAD));
        Host.awaitAlerts();
        assertTrue(indexOf(activity, "Later Road " + other) > indexOf(activity, "Jam Road " + other));
    }

    @Test
    public void aPoliceRowOpensItsDetailAndAnLtaRowNothing() throws Exception {
        Host.postAlert(other, 1, "Detail Road " + other);
        TrafficAlert activity = Host.launch(other + "1");
        // The regex above ends with 3 rows, so the last row is an LTA item, and clicking it starts
        // no activity.
        int lta = activity.alertList.size() - 1;
        activity.listview.performItemClick(null, lta, lta);
        assertNull(shadowOf(activity).getNextStartedActivity());

        int police = indexOf(activity, "Detail Road " + other);
        activity.listview.performItemClick(null, police, police);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailView.class.getName(), detail.getComponent().getClassName());
        assertEquals(other, detail.getStringExtra("udid"));
        assertEquals("1", detail.getStringExtra("type"));
        assertEquals(String.valueOf(activity.alertList.get(police).getDatetime()), detail.getStringExtra("datetime"));

        DetailView view = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        assertEquals("Traffic Police alert", ((TextView) view.findViewById(R.id.title)).getText());
        assertEquals(activity.alertList.get(police).toString(), ((TextView) view.findViewById(R.id.body)).getText());
    }
}
