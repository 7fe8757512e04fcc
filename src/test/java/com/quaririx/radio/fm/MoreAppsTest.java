/*
 * Robolectric tests of the other-apps screen. They cover rows from the station server's feed, rows
 * saved in the app's files, the shared download dialog and its store link, and the phone-state
 * permission request.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TableLayout;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

public class MoreAppsTest extends RadioTestBase {

    @Test
    public void theOtherAppsOpenTheirStorePage() {
        MoreAppsList more = Robolectric.buildActivity(MoreAppsList.class).setup().windowFocusChanged(true).get();
        TableLayout table = more.findViewById(R.id.radioListUi);
        // With no saved apps, two rows come from the feed.
        assertEquals(2, table.getChildCount());
        MoreAppsItemView weather = (MoreAppsItemView) table.getChildAt(0);
        assertEquals("Weather Now", weather.getName());
        assertEquals("Forecasts for your town", weather.getDescription());
        assertNotNull(weather.thumbnail.getDrawable());
        assertEquals(View.GONE, more.findViewById(R.id.load).getVisibility());

        // Cleared first, so the cancel check below sees only activities started by this tap.
        shadowOf(app).clearNextStartedActivities();
        weather.downloadButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.cancel).performClick();
        // Cancel dismisses the dialog without starting any activity.
        assertFalse(ask.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same dialog object shows again, since every row shares one dialog.
        weather.downloadButton.performClick();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.confirm).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.weathernow", store.getDataString());
        // The title of the confirmed row stays readable after the dialog closes.
        assertEquals("Weather Now", MoreAppsAdapter.getSelectedTitle());
    }

    /**
     * Opens a fresh screen on each call, so it can be called again while the server is down.
     */
    static TableLayout openTable() {
        return Robolectric.buildActivity(MoreAppsList.class).setup().windowFocusChanged(true).get()
                .findViewById(R.id.radioListUi);
    }

    @Test
    public void savedAppsComeFirstAndStayWhenTheFeedFails() throws Exception {
        // Four fields joined by <separator>, the first of which is read back as the name.
        try (FileOutputStream out = app.openFileOutput("user_radios", Context.MODE_PRIVATE)) {
            out.write("Saved App<separator>Mine<separator>http://localhost:8765/thumb.png<separator>org.example.saved".getBytes());
        }
        TableLayout table = openTable();
        // One saved row plus the two feed rows, with the saved row first.
        assertEquals(3, table.getChildCount());
        MoreAppsItemView saved = (MoreAppsItemView) table.getChildAt(0);
        assertEquals("Saved App", saved.getName());
        // The thumbnail is fetched from the local server, and the image it serves is 48 pixels
        // wide.
        assertEquals(48, ((BitmapDrawable) saved.thumbnail.getDrawable()).getBitmap().getWidth());
        saved.markPlaying();
        assertEquals(View.VISIBLE, saved.findViewById(R.id.isPlay).getVisibility());

        // While the server refuses connections, only the saved row remains.
        withServerDown(() -> assertEquals(1, openTable().getChildCount()));
    }

    @Test
    public void thePhonePermissionIsAskedForWhenMissing() {
        // Built without window focus, so the permission request is expected to come from setup
        // alone.
        MoreAppsList more = Robolectric.buildActivity(MoreAppsList.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(more).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(more.checkPhonePermission());
    }
}
