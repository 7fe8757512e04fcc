package com.quaririx.radio.fm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import c.c.b.c.a0.r;
import c.c.b.c.o;
import c.c.b.c.p;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ForegroundService extends Service {
    private static o player;
    private static com.spoledge.aacdecoder.f_2 aacPlayer;
    // radio station url
    private String streamUrl;
    // radio station name
    private String stationName;
    private String subtitle;
    private String playState = "playing";
    private int searchId;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("ForegroundServiceChannel",
                    "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (getSystemService(NotificationManager.class));
            manager.createNotificationChannel(serviceChannel);

        }
    }

    public void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);


    }

    public void startPlayback(String streamUrl) {
        c.c.b.c.z.j meter = new c.c.b.c.z.j();

        Handler mainHandler = new Handler();

        c.c.b.c.y.a_2.a_3 videoTrackSelectionFactory =
                new c.c.b.c.y.a_2.a_3(meter);
        c.c.b.c.y.c_2 trackSelector =
                new c.c.b.c.y.c_2(mainHandler, videoTrackSelectionFactory);

        c.c.b.c.c_2 loadControl = new c.c.b.c.c_2();

// Create the player
        player =
                c.c.b.c.f_2.a(this,
                        trackSelector,
                        loadControl,
                        "ea4a98dc-a164-4942-a17b-386d17094dd3"
                );

        c.c.b.c.z.l dataSourceFactory = new c.c.b.c.z.l(
                this,
                r.a(this, "streamradio"),
                meter);
        c.c.b.c.t.c_2 extractorsFactory =
                new c.c.b.c.t.c_2();

        Uri uri = Uri.parse(streamUrl);
        c.c.b.c.w.b_2 mediaSource = new c.c.b.c.w.b_2(uri,
                dataSourceFactory, extractorsFactory, null, null);

        player.a(mediaSource);
        player.a(true);
        player.a(new c.c.b.c.e_2.a_2() {
            @Override
            public void a(boolean isLoading) {

            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                try {
                    // 3 is the ready state
                    if (playbackState == 3) {
                        PlayerActivity.updatePlayState();
                        RadioPlayer.playing = true;

                    } else {
                        RadioPlayer.playing = false;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(p timeline, Object manifest) {

            }

            @Override
            public void a(c.c.b.c.d_2 error) {
                // Below API 21 a player error falls back to the AAC decoder on the same stream; on
                // newer versions the error is shown as the station being offline.
                if (Build.VERSION.SDK_INT < 21) {

                    try {
                        // Any earlier AAC player is stopped first; on the first fallback it is
                        // null and the exception is swallowed.
                        aacPlayer.b();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {

                        aacPlayer = new com.spoledge.aacdecoder.f_2(new com.spoledge.aacdecoder.h_2() {
                            @Override
                            public void a(int sampleRate) {
                                RadioPlayer.playing = false;
                            }

                            @Override
                            public void a(String ykey, String yvalue) {

                            }

                            @Override
                            public void a(AudioTrack audioTrack) {

                            }

                            @Override
                            public void a() {


                                RadioPlayer.playing = true;

                                try {
                                    PlayerActivity.updatePlayState();

                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                            }

                            @Override
                            public void a(boolean playing, int sampleRate, int bitRate) {

                            }

                            @Override
                            public void a(Throwable t) {
                                RadioPlayer.playing = false;
                                PlayerActivity.updatePlayState();


                            }
                        }, 750, 700);
                        aacPlayer.b(streamUrl);


                        try {
                            // setURLStreamHandlerFactory may be set only once per JVM; later
                            // fallbacks throw an Error, not an Exception, which this catch does
                            // not handle. Every protocol, not only "icy", gets the decoder's
                            // handler.
                            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                                public URLStreamHandler createURLStreamHandler(String protocol) {
                                    if ("icy".equals(protocol)) {
                                        return new com.spoledge.aacdecoder.e_2();
                                    } else {
                                        return new com.spoledge.aacdecoder.e_2();
                                    }
                                }
                            });


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.getMessage();
                    }


                } else {
                    try {
                        RadioPlayer.playing = false;

                        PlayerActivity.updatePlayState();

                        MainActivity.getTitleView().setText("The radio is offline.");
                        PlayerActivity.getPlayButton().setImageResource(R.drawable.play);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void a() {

            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            createChannel();


            // get radio station name
            if (intent.getStringExtra("name") != null) {
                stationName = intent.getStringExtra("name");
            }

            // get subtitle for the notification
            if (intent.getStringExtra("inputExtra") != null) {
                subtitle = intent.getStringExtra("inputExtra");
            }

            // get stream url to play radio
            if (intent.getStringExtra("url") != null) {
                streamUrl = intent.getStringExtra("url");
            }

            // radio station searchId to move to previous and next radio stations
            if (intent.getIntExtra("seacrhId", -1) != -1) {
                searchId = intent.getIntExtra("searchId", -1);
            }

            // intents and pending intents required to set an action for notification buttons
            Intent chooseIntent = new Intent(this, ForegroundService.class);
            chooseIntent.setAction("com.nkdroid.alertdialog.action.startforeground");
            // All service PendingIntents share request code 0 but differ in action, so each action
            // keeps its own pending intent.
            PendingIntent pchooseIntent = PendingIntent.getService(this, 0,
                    chooseIntent, 0);

            Intent stopPlayer = new Intent(this, ForegroundService.class);
            stopPlayer.setAction("com.nkdroid.alertdialog.action.stopforegroundplayer");
            PendingIntent pStopIntent = PendingIntent.getService(this, 0,
                    stopPlayer, 0);

            // A null action throws here and lands in the outer catch, so such a start does nothing
            // beyond creating the channel and reading extras.
            if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.startforeground")) {

                startPlayback(streamUrl);

                showNotification(stationName, playState, R.drawable.pause_24, System.currentTimeMillis(), pStopIntent);

            } else if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.nextforegroundplayer")) {
                try {
                    // go to next radio station in radio stations array
                    stopPlayback();


                    // Next and previous index the station list by searchId plus or minus one, then
                    // take the item's own search id; at either end of the list get() throws and
                    // the catch below leaves playback stopped without a new station.
                    RadioItemView item = StationStore.stations.get(searchId + 1);
                    streamUrl = item.getUrl();
                    searchId = item.getSearchId();
                    stationName = item.getName();

                    showNotification(stationName, playState, R.drawable.pause_24, System.currentTimeMillis(), pStopIntent);
                    startPlayback(streamUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.prevforegroundplayer")) {
                try {
                    // go to previous radio station in radio stations array
                    stopPlayback();


                    RadioItemView item = StationStore.stations.get(searchId - 1);
                    streamUrl = item.getUrl();
                    searchId = item.getSearchId();
                    stationName = item.getName();

                    showNotification(stationName, playState, R.drawable.pause_24, System.currentTimeMillis(), pStopIntent);
                    startPlayback(streamUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.stopforegroundplayer")) {


                stopPlayback();

                // A paused notification passes 0 as its time and the start intent for the middle
                // button, so pressing it again resumes the same stream.
                showNotification(stationName, "Paused", R.drawable.play_24, 0, pchooseIntent);
            } else if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.stopforeground")) {
                // Order: drop the notification, leave foreground state, release players, then stop
                // the service.
                cancelNotification();
                stopForeground(true);
                stopPlayback();
                stopSelf();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent may be null, and the outer catch absorbs the failure that follows.
        return Service.START_STICKY;
    }

    public void showNotification(String inputuName, String inputExtra, int drawable, long timeWhen, PendingIntent pStopIntent) {

        // Create Pending Intents.
        PendingIntent mainIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class), 0);


        Intent nextIntent = new Intent(this, ForegroundService.class);
        nextIntent.setAction("com.nkdroid.alertdialog.action.stopforeground");
        PendingIntent pStopForegroundIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        // go to the next radio station in stations array
        Intent nextPlayer = new Intent(this, ForegroundService.class);
        nextPlayer.setAction("com.nkdroid.alertdialog.action.nextforegroundplayer");
        PendingIntent pNextIntent = PendingIntent.getService(this, 0,
                nextPlayer, 0);

        // go to the previous radio station in radio stations array
        Intent prevPlayer = new Intent(this, ForegroundService.class);
        prevPlayer.setAction("com.nkdroid.alertdialog.action.prevforegroundplayer");
        PendingIntent pPrevIntent = PendingIntent.getService(this, 0,
                prevPlayer, 0);

        // Create notification builder.
        androidx.core.app.h_2.d_2 builder;

        builder = new androidx.core.app.h_2.d_2(this, "ForegroundServiceChannel");


        builder.b(inputuName);
        builder.a((CharSequence) inputExtra);
        builder.e(R.drawable.play_24);
        builder.a(mainIntent);
        builder.c(subtitle);
        builder.a(timeWhen);
        // Pause, previous and next are added as actions #2, #1 and #3, so the compact view indices
        // 1, 2, 3 in the media style must follow this order.
        builder.f(Notification.PRIORITY_HIGH);

        // Add media control buttons that invoke intents in your media service
        builder.a(R.drawable.stop_24, "stop", pStopForegroundIntent); // #0
        builder.a(R.drawable.previous_24, "previous", pPrevIntent); // #1
        builder.a(drawable, "pause", pStopIntent);  // #2
        builder.a(R.drawable.next_24, "next", pNextIntent);  // #3


        builder.e(true);
        // Apply the media style template.
        // buttons #1, #2 and #3 (previous, pause, next) are shown in compact mode
        androidx.media.g.a_2 style = new androidx.media.g.a_2();
        style.a(1, 2, 3);
        style.a(true);
        builder.a(style);
        builder.c(true);

        Notification notification = builder.a();
        // FLAG_NO_CLEAR keeps "clear all" from dismissing the playback notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Id 1 is the same id that cancelNotification removes.
        startForeground(1, notification);
    }

    /**
     * Both players are stopped in separate try blocks so a null or failed one does not keep the
     * other running.
     */
    public void stopPlayback() {
        RadioPlayer.playing = false;
        try {
            player.stop();
        } catch (Exception e) {

            e.getMessage();
        }


        try {
            aacPlayer.b();
        } catch (Exception e) {

            e.getMessage();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
