/*
 * Starts and stops a ForegroundService by intent, passing the station's url, name and search id. A
 * timer polls the stream's metadata to keep a current song title. The playing flag, title,
 * frequency, context and start intent are static and read by other classes. The context comes from
 * the latest constructor, so stopService works only after one has run. playStation must come
 * before playUrl, because playUrl reads the frequency from the stored station.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class RadioPlayer {

    private RadioItemView currentStation;
    private static String frequency;
    private static String currentTitle = "";
    /**
     * One timer per instance. Its background thread runs the metadata task.
     */
    private Timer timer = new Timer();
    private boolean timerScheduled = false;
    private static Context context;
    public static Intent serviceIntent;
    public static boolean playing;
    private static String defaultTitle = "default";

    public RadioPlayer(Context context) {
        // Assigns the static context, so every instance shares the one given last.
        this.context = context;
        currentTitle = "";
    }

    public static String getFrequency() {
        return frequency;
    }

    public static String getTitle() {
        return currentTitle;
    }

    public static String getDefaultTitle() {
        return defaultTitle;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void stopService() {
        Intent stopIntent = new Intent(context, ForegroundService.class);
        stopIntent.setAction("com.nkdroid.alertdialog.action.stopforegroundplayer");
        context.startService(stopIntent);
    }

    /**
     * Schedules the task only once per instance, running it at once and then every 500 ms. The
     * task runs on the timer thread and reads currentStation, which playStation sets.
     */
    public void startMetadataPolling() {
        if (!timerScheduled) {
            timerScheduled = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (RadioPlayer.playing) {
                        String currentSong = "";
                        try {
                            StreamMetadata metadata = new StreamMetadata(new URL(currentStation.getUrl()));
                            // When both artist and song are present, the title is artist, dash,
                            // song. Otherwise the two are joined directly, which gives whichever
                            // one is present or an empty title.
                            if (metadata.getArtist().length() > 0 && metadata.getSong().length() > 0) {
                                // playing is checked again because the fetch can outlast a stop.
                                // If it changed, the title becomes empty.
                                if (RadioPlayer.playing) {
                                    // The text's ISO-8859-1 bytes are decoded again as UTF-8.
                                    currentSong = new String((metadata.getArtist() + " - " + metadata.getSong()).getBytes("ISO-8859-1"), "UTF-8");
                                }
                            } else {
                                if (RadioPlayer.playing) {
                                    currentSong = new String((metadata.getArtist() + metadata.getSong()).getBytes("ISO-8859-1"), "UTF-8");
                                }
                            }
                            currentTitle = currentSong;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentTitle = "";
                    }
                }
            }, 0, 500);
        }
    }

    public void playStation(RadioItemView station) {
        MainActivity.setRunning(true);
        currentStation = station;
        playUrl(currentStation.getUrl(), currentStation.getName(), currentStation.getSearchId());
    }

    public void playUrl(String url, String name, int searchId) {
        // Clearing playing and the title first keeps the poller from showing the old station's
        // song. stopService sends the stop action before the new start intent goes out.
        playing = false;
        currentTitle = "";
        startMetadataPolling();
        frequency = currentStation.getFrequency();
        stopService();
        serviceIntent = new Intent(context, ForegroundService.class);
        serviceIntent.putExtra("url", url);
        serviceIntent.putExtra("name", name);
        serviceIntent.putExtra("searchId", searchId);
        serviceIntent.setAction("com.nkdroid.alertdialog.action.startforeground");
        context.startService(serviceIntent);
    }
}
