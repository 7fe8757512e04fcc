/*
 * Robolectric tests of the station list (MainActivity) and of StationStore, which keeps the user's
 * stations in the private file user_radio, one per line as name, location and stream URL joined by
 * <separator>. Tests write that file with saveStations and open the list, then check rows, search
 * filtering, long-press deletion, file rewriting and loading. They also check the exit button,
 * which must end the process; a security manager turns that exit into an exception carrying the
 * status.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class StationListTest extends RadioTestBase {
    /**
     * Each constant is one saved line, and its URL names a stream path on the local station
     * server.
     */
    static final String HOME = "Home FM<separator>Kitchen<separator>http://localhost:8765/stream/port";
    static final String WORK = "Work FM<separator>Office<separator>http://localhost:8765/stream/savane";
    static final String CAR = "Car FM<separator>Road<separator>http://localhost:8765/stream/lagoon";

    /**
     * Counts the adapter's rows, so after a search it gives the filtered count and not all
     * stations.
     */
    static int rowCount(MainActivity list) {
        return rows(list).getAdapter().getItemCount();
    }

    /**
     * Reads the whole file back as text, so the tests can compare trailing newlines exactly.
     */
    String savedFile() throws Exception {
        try (FileInputStream in = app.openFileInput("user_radio")) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void savedStationsComeBeforeTheFeed() throws Exception {
        saveStations(HOME);
        MainActivity list = openList();

        // The saved station is first, followed by the three feed stations in feed order: four rows
        // in all.
        String[][] expected = {{"Home FM", "Kitchen"}, {"Lagoon FM", "Abidjan 98.5"},
                {"Savane Radio", "Bouake 101.2"}, {"Port Info", "San Pedro 92.0"}};
        assertEquals(expected.length, rowCount(list));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(list, i, R.id.radioListName));
            assertEquals(expected[i][1], text(list, i, R.id.radioListLocation));
        }
    }

    static String text(MainActivity list, int position, int id) {
        return ((android.widget.TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void searchFiltersTheRows() {
        MainActivity list = openList();
        EditText search = list.findViewById(R.id.searchBar);

        // The uppercase query still matches the location "Bouake 101.2", so matching ignores case
        // and leaves only Savane Radio. Clearing the query brings back all three feed rows.
        search.setText("BOUAKE");
        assertEquals(1, rowCount(list));
        assertEquals("Savane Radio", row(list, 0).getName());
        search.setText("");
        assertEquals(3, rowCount(list));
    }

    @Test
    public void filterMatchesNameOrLocationAndRenumbers() {
        MainActivity list = openList();
        StationStore store = MainActivity.getUserRadios();
        RadioItemView lagoon = row(list, 0);
        // Marks the first row as playing so the test can show that filtering clears that mark.
        lagoon.markPlaying();

        // Among the feed rows only "Savane Radio" contains "radio", so one row is left and it is
        // renumbered to search id 0.
        store.filterStations(rows(list), null, null, "radio", null);
        assertEquals(1, rowCount(list));
        assertEquals(0, row(list, 0).getSearchId());
        assertFalse(lagoon.isPlaying());
        // "pedro" matches only the location "San Pedro 92.0", so Port Info becomes row 0, again
        // with search id 0.
        store.filterStations(rows(list), null, null, "pedro", null);
        assertEquals("Port Info", row(list, 0).getName());
        assertEquals(0, row(list, 0).getSearchId());
        // An empty query restores every row, and the search ids follow position again: row 2 has
        // id 2.
        store.filterStations(rows(list), null, null, "", null);
        assertEquals(2, row(list, 2).getSearchId());
    }

    static void longPress(MainActivity list, int position) {
        // Only ACTION_DOWN is sent, with no ACTION_UP. Idling the main looper for a second lets
        // the long-press timeout fire. Five pixels below the row's top keeps the touch inside that
        // row.
        long down = SystemClock.uptimeMillis();
        float y = row(list, position).getTop() + 5;
        rows(list).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void longPressDeletesTheSelectedSavedStation() throws Exception {
        saveStations(HOME, WORK);
        MainActivity list = openList();
        // Clicking Work FM selects it first; the long press then asks about that selected saved
        // station.
        row(list, 1).performClick();

        longPress(list, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.confirm).performClick();
        assertEquals(HOME + "\n", savedFile());
        // With two saved stations there were five rows; one deletion leaves four.
        assertEquals(4, rowCount(list));
        assertEquals("Home FM", row(list, 0).getName());
    }

    @Test
    public void onlySavedStationsAskAndCancelKeepsThem() throws Exception {
        saveStations(HOME);
        MainActivity list = openList();
        // With HOME saved, row 2 is a feed station, and long-pressing it opens no dialog.
        row(list, 2).performClick();
        longPress(list, 2);
        assertNull(ShadowDialog.getLatestDialog());

        row(list, 0).performClick();
        longPress(list, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(HOME, savedFile());
    }

    @Test
    public void removeStationRewritesTheFile() throws Exception {
        StationStore store = new StationStore(app, "user_radio");
        // Per case, the name to remove and the exact file left. The removed line goes together
        // with the newline after it, so removing the last line, Car FM, keeps the newline before
        // it.
        String[][] cases = {{"Home FM", WORK + "\n" + CAR}, {"Work FM", HOME + "\n" + CAR},
                {"Car FM", HOME + "\n" + WORK + "\n"}};
        for (String[] removal : cases) {
            // The file is rewritten before each case, so removals never pile up.
            saveStations(HOME, WORK, CAR);
            assertTrue(store.removeStation(removal[0]));
            assertEquals(removal[1], savedFile());
        }
    }

    @Test
    public void aShortLineEndsLoading() throws Exception {
        openList();
        // The middle line has only two fields.
        saveStations(HOME, "Short FM<separator>Nowhere", WORK);
        ArrayList<RadioItemView> stations = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        new StationStore(app, "user_radio").loadFromFile(stations, names);
        assertEquals(1, stations.size());
        // Loading stops at the short line. Its name is already recorded, but only Home FM becomes
        // a station, and Work FM is never read.
        assertEquals(Arrays.asList("Home FM", "Short FM"), names);
    }

    /** Clicks the view; the System.exit it reaches is refused and its status returned. */
    static int clickAndCatchExit(View view) {
        // Kept for the rest of the run: the app's polling threads also exit once they see exiting.
        // Surefire's own thread, "main", may still end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing this manager and every other permission check pass;
            // only exits are refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (!Thread.currentThread().getName().equals("main")) {
                    // The exit status travels as the exception message, and the catch below parses
                    // it back.
                    throw new SecurityException(Integer.toString(status));
                }
            }
        });
        try {
            view.performClick();
            fail("the process did not end");
            // This return is only there for the compiler, since fail always throws.
            return -1;
        } catch (SecurityException exit) {
            return Integer.parseInt(exit.getMessage());
        } finally {
            // Clears the flag set on exit so that later tests in the same run start with working
            // threads.
            MainActivity.exiting = false;
        }
    }

    @Test
    public void exitStopsPlaybackAndEndsTheProcess() throws Exception {
        MainActivity list = openList();
        tapAndOpenPlayer(list, 0);
        // Waits until the player has actually started, so that the exit has playback to stop.
        assertTrue(waitFor(RadioPlayer::isPlaying));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Expects exit status 1. The notification with id 1 must be gone, and the home screen must
        // have been started.
        assertEquals(1, clickAndCatchExit(list.findViewById(R.id.plus)));
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Runs the queued service work, after which playback is off and the service has stopped
        // itself.
        runServices();
        assertFalse(RadioPlayer.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
