/*
 * Launches the app through Host with a fixed device id and builds one text of the screen. It holds
 * the tab labels, then either the message of a dialog that is still showing or, for each adapter
 * position of the list, the row view that Host returns, flattened by texts. Nothing is asserted;
 * the text only goes to standard out.
 */
package com.dalnovan.trafficalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not part of the test run: launches TrafficAlert in Robolectric as the launcher
 * does, with the host's part set, lets readAlerts finish and prints what the screen shows:
 * the tabs, then the Alerts list one line a row, or the dialog that shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TrafficAlert activity = Host.launch("356938035643809");
        StringBuilder screen = new StringBuilder("Tabs: " + Host.tabs(activity));
        // Robolectric keeps the latest dialog even after it is dismissed, so isShowing is checked
        // too.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("\nDialog: ").append(Host.message(dialog));
        } else {
            for (int i = 0; i < activity.listview.getAdapter().getCount(); i++) {
                screen.append("\n").append(texts(Host.row(activity, i)));
            }
        }
        System.out.println(screen);
    }

    /**
     * Flattens depth first. A TextView gives its text, and an ImageView with a drawable gives the
     * name of the resource it came from, in brackets. A ViewGroup joins its children's non-empty
     * texts with two spaces, and any other view gives an empty string. An icon from R.drawable.x
     * beside the text "PIE" reads "[x]  PIE".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return "[" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]";
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) line.append(line.length() > 0 ? "  " : "").append(text);
        }
        return line.toString();
    }
}
