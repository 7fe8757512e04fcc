/*
 * Robolectric tests of the player screen and of how both screens handle being offline. They cover
 * the no-internet warnings and retry, the volume bar driven by touches and keys, the buttons that
 * leave the screen, and the banner ads. openVolumeBar must run before any volume check, because it
 * fills the shared fields those checks read.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerScreenTest extends RadioTestBase {

    @Test
    public void withoutInternetBothScreensWarn() throws Exception {
        setNetwork(false);
        MainActivity list = openList();
        // Offline, the list screen shows a toast and an alert, and the alert's positive button
        // finishes the screen.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Internet not available"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.isFinishing());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Dialog offline = ShadowDialog.getLatestDialog();
        // The offline dialog's window has an explicit, positive width and height.
        assertTrue(offline.getWindow().getAttributes().width > 0);
        assertTrue(offline.getWindow().getAttributes().height > 0);
        offline.findViewById(R.id.retry).performClick();
        // Pressing retry while still offline keeps the dialog up.
        assertTrue(offline.isShowing());
        setNetwork(true);
        saveStations("Saved FM<separator>Home<separator>http://localhost:8765/stream/port");
        offline.findViewById(R.id.retry).performClick();
        assertFalse(offline.isShowing());
        // Once retry succeeds, the earlier list screen is expected to show the station just saved.
        assertEquals("Saved FM", row(list, 0).getName());
    }

    static void touch(View view, int action, float x) {
        // A one-pointer event at x, with y fixed at 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    PlayerActivity player;
    AudioManager audio;
    View track;
    View thumb;
    /**
     * The distance the thumb can travel: the track width minus the thumb width.
     */
    float width;
    int max;

    void openVolumeBar() {
        player = tapAndOpenPlayer(openList(), 0);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        track = player.findViewById(R.id.linearLayout_t);
        thumb = player.findViewById(R.id.button_t);
        width = track.getWidth() - thumb.getWidth();
        max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void theVolumeFollowsTheThumb() {
        openVolumeBar();
        // Touching at the middle of the travel plus half a thumb centres the thumb there. With a
        // track of 300 and a thumb of 40, the touch lands at 150, the thumb's x is 130, and the
        // volume is max / 2 by integer division, so 7 when max is 15.
        touch(track, MotionEvent.ACTION_DOWN, width / 2 + thumb.getWidth() / 2);
        assertEquals(width / 2, thumb.getX(), 0.5);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_on, PlaybackTest.imageOf(player.findViewById(R.id.speaker)));
    }

    @Test
    public void volumeClampingAndKeys() {
        openVolumeBar();
        // Moving past either end clamps the thumb to 0 or width, and the volume to 0 or max.
        touch(track, MotionEvent.ACTION_MOVE, track.getWidth() + 50);
        assertEquals(width, thumb.getX(), 0.01);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(track, MotionEvent.ACTION_MOVE, -20);
        assertEquals(0, thumb.getX(), 0.01);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_muted, PlaybackTest.imageOf(player.findViewById(R.id.speaker)));

        // The volume is changed outside the bar, and a volume key event is expected to move the
        // thumb to match.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(width, thumb.getX(), 0.01);
        assertEquals(R.drawable.volume_on, PlaybackTest.imageOf(player.findViewById(R.id.speaker)));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        player.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, thumb.getX(), 0.01);
        assertEquals(R.drawable.volume_muted, PlaybackTest.imageOf(player.findViewById(R.id.speaker)));
    }

    @Test
    public void moreOpensTheOtherApps() {
        PlayerActivity player = tapAndOpenPlayer(openList(), 0);
        player.findViewById(R.id.more).performClick();
        // Only the class of the started activity is checked.
        assertEquals(MoreAppsList.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndNextScreenLeaveThePlayer() {
        MainActivity list = openList();
        PlayerActivity backed = tapAndOpenPlayer(list, 0);
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());

        PlayerActivity left = tapAndOpenPlayer(list, 1);
        left.findViewById(R.id.nextScreen).performClick();
        assertTrue(left.isFinishing());
    }

    static void assertBannerPlaced(Activity screen) {
        // Idles the main looper before looking for the banner, which is read as the container's
        // first child.
        idle();
        ViewGroup container = screen.findViewById(R.id.ad_view_container);
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(screen.getString(R.string.b_unit_id), banner.getAdUnitId());
        // A positive width means an ad size was set on the banner.
        assertTrue(banner.getAdSize().getWidth() > 0);
    }

    @Test
    public void bannersArePlacedInTheirContainers() {
        PlayerActivity player = tapAndOpenPlayer(openList(), 0);
        assertBannerPlaced(player);
        assertBannerPlaced(Robolectric.buildActivity(MoreAppsList.class).setup().get());
    }
}
