/*
 * Robolectric tests of playback across the list screen, the player screen, ForegroundService and
 * its notification. A tap on a row starts the player screen and queues a service start, which
 * runServices delivers. The server's stations run Lagoon FM, Savane Radio, Port Info, and the
 * tests check that both ends of that list hold.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends RadioTestBase {
    /**
     * The title that the Lagoon FM stream from the server is expected to carry, in Artist - Song
     * form.
     */
    static final String LAGOON_TITLE = "Ayo Kone - Morning Drive";

    /**
     * Sends only an ACTION_UP at the view's top-left corner, which is how these tests press the
     * player's buttons.
     */
    static void release(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, read through
     * Robolectric's drawable shadow, so it can be compared with R.drawable ids.
     */
    static int imageOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Needs runServices to have built the service first, since service is null until then.
     */
    Notification serviceNotification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    static String textOf(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Sends the notification's action as a tap on it does, and lets the service take it. */
    void tapAction(int action) throws Exception {
        // The action indices as these tests use them: 0 stops, 1 goes to the previous station, 2
        // pauses or resumes, and 3 goes to the next station.
        serviceNotification().actions[action].actionIntent.send();
        // Sending the PendingIntent only queues the start, and runServices hands it to the
        // service.
        runServices();
    }

    @Test
    public void tappingAStationPlaysItInTheService() throws Exception {
        MainActivity list = openList();
        RadioItemView lagoon = row(list, 0);
        tapAndOpenPlayer(list, 0);

        assertTrue(lagoon.isPlaying());
        assertEquals(View.VISIBLE, lagoon.findViewById(R.id.isPlay).getVisibility());
        assertTrue(waitFor(RadioPlayer::isPlaying));
        Notification notification = serviceNotification();
        assertEquals("Lagoon FM", textOf(notification, Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
    }

    @Test
    public void everyThirdOnlineTapWaitsForAnInterstitial() throws Exception {
        MainActivity list = openList();
        // Offline taps each open the player and are expected not to count towards the
        // interstitial.
        setNetwork(false);
        for (int tap = 0; tap < 3; tap++) {
            row(list, tap).performClick();
            assertNotNull(shadowOf(app).getNextStartedActivity());
        }
        setNetwork(true);
        row(list, 0).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        row(list, 1).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        row(list, 2).performClick();
        // The third online tap starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theStreamTitleAndTheTickerFollowThePlayingStation() throws Exception {
        MainActivity list = openList();
        PlayerActivity player = tapAndOpenPlayer(list, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(waitFor(() -> text(player, R.id.mainRadioLocation).equals(LAGOON_TITLE)));
        // The notification with id 1 is expected to show the station name as its text, while the
        // player label shows the stream title.
        assertTrue(waitFor(() -> textOf(shadowOf(notifications).getNotification(1), Notification.EXTRA_TEXT)
                .equals("Lagoon FM")));
    }

    /** Shows the title as the refresh thread does, and waits for the label to read as expected. */
    static boolean shows(String title, String expected) throws Exception {
        // The title is set again on every poll, so the check waits until the label catches up with
        // this value.
        return waitFor(() -> {
            ReflectionHelpers.setStaticField(RadioPlayer.class, "currentTitle", title);
            return expected.equals(PlayerActivity.radioLocationText.getText().toString());
        });
    }

    @Test
    public void titleRules() throws Exception {
        MainActivity list = openList();
        // No station is playing here, so the running flag and the frequency are set directly.
        MainActivity.setRunning(true);
        ReflectionHelpers.setStaticField(RadioPlayer.class, "frequency", "Bouake 101.2");

        // The worked cases are these. A title like ad|spot 12 reads COMMERCIAL BREAK, and a
        // trailing dash is dropped. A single bracketed part moves to a new line, while two
        // bracketed parts stay on one line. An empty title falls back to the frequency.
        assertTrue(shows("ad|spot 12", "COMMERCIAL BREAK"));
        assertTrue(shows("Artist - Song -", "Artist - Song"));
        assertTrue(shows("Song (Live)", "Song \n(Live)"));
        assertTrue(shows("Song (Live) (Remix)", "Song (Live) (Remix)"));
        assertTrue(shows("", "Bouake 101.2"));
        // The list screen shows the same fallback, with the frequency in the location view and an
        // empty name.
        assertEquals("Bouake 101.2", text(list, R.id.mainRadioLocation));
        assertEquals("", text(list, R.id.mainRadioName));
    }

    @Test
    public void previousNextStopAndPlayOnThePlayerScreen() throws Exception {
        MainActivity list = openList();
        PlayerActivity player = tapAndOpenPlayer(list, 0);

        // Next moves from row 0 to row 1 and updates both labels and the service intent's url
        // extra before any service runs.
        release(player.findViewById(R.id.next_btn));
        assertTrue(row(list, 1).isPlaying());
        assertEquals("Savane Radio", text(player, R.id.mainRadioLocation));
        assertEquals("Bouake 101.2", text(player, R.id.mainRadioName));
        assertEquals("http://localhost:8765/stream/savane", RadioPlayer.serviceIntent.getStringExtra("url"));

        release(player.findViewById(R.id.previous_btn));
        assertEquals("Lagoon FM", text(player, R.id.mainRadioLocation));
        runServices();
        assertTrue(waitFor(RadioPlayer::isPlaying));

        release(player.findViewById(R.id.start_or_stop_btn));
        runServices();
        assertFalse(RadioPlayer.isPlaying());
        // The button is checked after a focus cycle, at which point it is expected to show play.
        player.onWindowFocusChanged(false);
        player.onWindowFocusChanged(true);
        assertEquals(R.drawable.play, imageOf(player.findViewById(R.id.start_or_stop_btn)));

        // With no earlier intent, play is expected to build a new one for the Lagoon FM url.
        RadioPlayer.serviceIntent = null;
        release(player.findViewById(R.id.start_or_stop_btn));
        assertEquals("http://localhost:8765/stream/lagoon", RadioPlayer.serviceIntent.getStringExtra("url"));
    }

    @Test
    public void selectStationStopsAtTheEndsOfTheList() throws Exception {
        MainActivity list = openList();
        TextView name = new TextView(list);
        TextView frequency = new TextView(list);

        // A start index of 0 followed by one step back leaves no station named. From there a step
        // lands on Lagoon FM, and a step back stays on it. Three steps forward then go to Savane
        // Radio, then Port Info, and then stay on Port Info.
        RadioListView.selectStation(0, name, frequency);
        RadioListView.selectStation(-1, name, frequency);
        assertNull(RadioListView.getPlayingName());
        RadioListView.selectStation(1, name, frequency);
        assertEquals("Lagoon FM", RadioListView.getPlayingName());
        RadioListView.selectStation(-1, name, frequency);
        assertEquals("Lagoon FM", RadioListView.getPlayingName());
        RadioListView.selectStation(1, name, frequency);
        RadioListView.selectStation(1, name, frequency);
        RadioListView.selectStation(1, name, frequency);
        assertEquals("Port Info", RadioListView.getPlayingName());
        assertEquals("San Pedro 92.0", frequency.getText().toString());
    }

    @Test
    public void theLoadingImageSwingsUntilTheStreamIsReady() throws Exception {
        PlayerActivity player = tapAndOpenPlayer(openList(), 0);

        // The loading view animates while the stream connects, and the animator ends once playback
        // starts; a focus cycle does not restart it.
        assertNotNull(player.findViewById(R.id.loading).getAnimation());
        assertFalse(ImageAnimator.isEnded());
        assertTrue(waitFor(RadioPlayer::isPlaying));
        assertTrue(ImageAnimator.isEnded());
        player.onWindowFocusChanged(false);
        player.onWindowFocusChanged(true);
        assertTrue(ImageAnimator.isEnded());
    }

    @Test
    public void aStreamErrorShowsTheRadioOffline() throws Exception {
        // The saved station's url points at the thumbnail image and not at a stream.
        saveStations("Broken FM<separator>Nowhere<separator>http://localhost:8765/thumb.png");
        PlayerActivity player = tapAndOpenPlayer(openList(), 0);

        assertTrue(waitFor(() -> text(player, R.id.mainRadioName).equals("The radio is offline.")));
        assertEquals(R.drawable.play, imageOf(player.findViewById(R.id.start_or_stop_btn)));
        assertTrue(ImageAnimator.isEnded());
        assertFalse(RadioPlayer.isPlaying());
    }

    @Test
    public void theProfileImageFollowsTheTitle() throws Exception {
        MainActivity list = openList();
        assertEquals(MainActivity.background, list.findViewById(R.id.mainView).getBackground());
        PlayerActivity player = tapAndOpenPlayer(list, 0);
        assertEquals(MainActivity.background, player.findViewById(R.id.mainView).getBackground());
        View profile = player.findViewById(R.id.profile_image);

        assertTrue(waitFor(() -> profile.getVisibility() == View.VISIBLE));
        // After the service stops, the profile image is expected to hide again.
        RadioPlayer.stopService();
        runServices();
        assertTrue(waitFor(() -> profile.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void theNotificationPausesResumesAndMovesOn() throws Exception {
        tapAndOpenPlayer(openList(), 1);
        assertTrue(waitFor(RadioPlayer::isPlaying));

        // Pausing leaves the notification with the text Paused, and a second tap on the same
        // action resumes the same station.
        tapAction(2);
        assertFalse(RadioPlayer.isPlaying());
        assertEquals("Paused", textOf(serviceNotification(), Notification.EXTRA_TEXT));
        tapAction(2);
        assertTrue(waitFor(RadioPlayer::isPlaying));
        assertEquals("Savane Radio", textOf(serviceNotification(), Notification.EXTRA_TITLE));

        // From Savane Radio, next reaches Port Info and previous returns to Savane Radio.
        tapAction(3);
        assertEquals("Port Info", textOf(serviceNotification(), Notification.EXTRA_TITLE));
        assertTrue(waitFor(RadioPlayer::isPlaying));
        tapAction(1);
        assertEquals("Savane Radio", textOf(serviceNotification(), Notification.EXTRA_TITLE));

        tapAction(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void notificationPreviousAndNextStopAtTheEndsOfTheList() throws Exception {
        openList();
        // Starts the service directly at Port Info, with searchId 2 as its place in the list.
        app.startService(new Intent(app, ForegroundService.class).setAction(START)
                .putExtra("url", "http://localhost:8765/stream/port").putExtra("name", "Port Info").putExtra("searchId", 2));
        runServices();

        assertTrue(waitFor(RadioPlayer::isPlaying));
        // At the last station next leaves the title and playback as they were, and at the first
        // station previous does the same.
        tapAction(3);
        assertEquals("Port Info", textOf(serviceNotification(), Notification.EXTRA_TITLE));
        assertTrue(RadioPlayer.isPlaying());
        tapAction(1);
        tapAction(1);
        assertEquals("Lagoon FM", textOf(serviceNotification(), Notification.EXTRA_TITLE));
        assertTrue(waitFor(RadioPlayer::isPlaying));
        tapAction(1);
        assertEquals("Lagoon FM", textOf(serviceNotification(), Notification.EXTRA_TITLE));
        assertTrue(RadioPlayer.isPlaying());
    }
}
