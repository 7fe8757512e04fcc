/*
 * Robolectric tests of the start screen. Each test builds a fresh StartActivity through start(),
 * drives it by clicks or by handing it permission results, and then reads what Robolectric's
 * shadows recorded: the next started activity, the last permission request, the latest toast and
 * whether the activity is finishing. The share check is a static helper so that the player's share
 * button can be checked the same way, using the list and player helpers of RadioTestBase.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends RadioTestBase {
    /**
     * Order matters: assertArrayEquals compares element by element, and the result arrays passed
     * to onRequestPermissionsResult line up with these entries by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * setup() takes the activity through create, start, resume and visible, so any permission
     * request made while starting is recorded on this new instance.
     */
    StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void theStartScreenLeadsToTheStationList() {
        StartActivity start = start();

        assertFalse(start.getSupportActionBar().isShowing());
        assertTrue(((CheckBox) start.findViewById(R.id.cb_start_muted)).getText().length() > 0);
        assertTrue(start.findViewById(R.id.fl_adplaceholder) instanceof FrameLayout);
        // getNextStartedActivity takes the intent off the shadow's queue, so this checks the
        // intent that the click started.
        start.findViewById(R.id.btn_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedForInOneRequest() {
        StartActivity start = start();

        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // The request code 24 is the one the result calls below must repeat to be handled.
        assertEquals(24, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Only the first of the three is granted. The assertions expect the granted toast, and the
        // activity stays open.
        start.onRequestPermissionsResult(24, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission granted now you can read the storage", ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
    }

    @Test
    public void permissionRules() {
        StartActivity denied = start();
        // A single denied result gives the denial toast and closes the screen.
        denied.onRequestPermissionsResult(24, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        StartActivity empty = start();
        // An empty result array, which Android sends when the request is interrupted, also closes
        // the screen.
        empty.onRequestPermissionsResult(24, PERMISSIONS, new int[0]);
        assertTrue(empty.isFinishing());

        StartActivity otherCode = start();
        // Results carrying any other request code are ignored, even empty ones, so the screen
        // stays.
        otherCode.onRequestPermissionsResult(1, PERMISSIONS, new int[0]);
        assertFalse(otherCode.isFinishing());

        // Once the application holds all three permissions, a newly started screen asks for
        // nothing, and the last request is null.
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    static void assertSharesTheStoreLink(Activity screen) {
        // The share is wrapped in a chooser, and the send intent travels inside it as the
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Let me recommend you this application\n\nhttp://play.google.com/store/apps/details?id="
                + "com.quaririx.bayane.espoir.maria.radioivorycoast", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bothShareButtonsShareTheStoreLink() {
        StartActivity start = start();
        start.findViewById(R.id.btn_share).performClick();
        assertSharesTheStoreLink(start);

        // Opens the list, taps its first row and gets the player that this opens, whose share
        // image must send the same text.
        PlayerActivity player = tapAndOpenPlayer(openList(), 0);
        player.findViewById(R.id.shareImage).performClick();
        assertSharesTheStoreLink(player);
    }
}
