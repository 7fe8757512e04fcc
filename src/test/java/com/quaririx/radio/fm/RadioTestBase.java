/*
 * Shared set-up for the Robolectric tests. A station server runs on port 8765 for the whole class,
 * a WIFI network is switched on before each test, and playback is stopped after each one. Helpers
 * open the list screen, lay out its RecyclerView so rows exist, tap a row into the player screen,
 * and feed every queued service start to the single ForegroundService. waitFor drives the main
 * looper and its clock while background threads do their work.
 */
package com.quaririx.radio.fm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * Does the host's part for the tests: the station server stand-in, the device's network, the
 * looper and clock, and handing started services to the one ForegroundService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestBase {
    static final String START = "com.nkdroid.alertdialog.action.startforeground";
    static final String PAUSE = "com.nkdroid.alertdialog.action.stopforegroundplayer";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until runServices sees the first started intent.
     */
    ServiceController<ForegroundService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        StationServer.start(8765);
    }

    @Before
    public void goOnline() {
        setNetwork(true);
    }

    @After
    public void stopPlaying() {
        // Resets static state so the next test does not begin with a running screen or playing
        // service.
        MainActivity.setRunning(false);
        if (service != null) {
            service.get().stopPlayback();
        }
    }

    /** WIFI connected or not, MOBILE never: the network infos a phone reports. */
    void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears everything first, so going offline leaves no active network at all.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // When connected is true, MOBILE ends up DISCONNECTED and WIFI ends up CONNECTED and
            // active. When it is false, both are DISCONNECTED and none is active.
            boolean up = connected && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
            if (up) {
                shadowOf(manager).setActiveNetworkInfo(info);
            }
        }
    }

    /** Runs the main looper, moving the clock on, until the condition holds or ten seconds pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, not the looper clock that idleFor moves.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the looper clock on 50 ms, so posted callbacks and timers run. The
            // sleep then gives background threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Android does with startService: each started intent reaches the one service. */
    void runServices() {
        Intent intent;
        // Drains the queue, so intents that a start command queues in turn are also delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // The service is created once and reused for every later intent, as a running
                // service would be.
                service = Robolectric.buildService(ForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the step while the station server refuses connections, as when a feed is unreachable. */
    static void withServerDown(Runnable step) throws Exception {
        // The server socket is kept in a static field named running. It is closed and cleared so
        // that start can open the port again.
        ServerSocket server = ReflectionHelpers.getStaticField(StationServer.class, "running");
        server.close();
        ReflectionHelpers.setStaticField(StationServer.class, "running", null);
        try {
            step.run();
        } finally {
            // Restarted in finally, so the server is back for later tests even if the step fails.
            StationServer.start(8765);
        }
    }

    void saveStations(String... lines) throws Exception {
        // MODE_PRIVATE replaces the file, so each call sets the whole saved list. The lines are
        // joined with newlines.
        try (FileOutputStream out = app.openFileOutput("user_radio", Context.MODE_PRIVATE)) {
            out.write(String.join("\n", lines).getBytes());
        }
    }

    MainActivity openList() {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Runs work posted during setup, so rows exist before a test looks at them.
        idle();
        return list;
    }

    static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.radioRvUi);
    }

    static RadioItemView row(Activity list, int position) {
        RecyclerView rows = rows(list);
        // A fixed 480 by 2000 layout makes the layout manager attach rows. A position outside the
        // laid-out area returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return (RadioItemView) rows.getLayoutManager().findViewByPosition(position);
    }

    /** Taps a row of the list and opens the player screen that the tap starts. */
    PlayerActivity tapAndOpenPlayer(MainActivity list, int position) {
        row(list, position).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup()
                .windowFocusChanged(true).get();
        // Delivers the service start that the tap queued.
        runServices();
        return player;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
