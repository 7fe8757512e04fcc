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
import android.os.IBinder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ForegroundService extends Service {
    private static SimpleExoPlayer player;
    private static com.spoledge.aacdecoder.MultiPlayer aacPlayer;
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
        stopPlayback();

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
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(this, videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

// Create the player
        player =
                new SimpleExoPlayer.Builder(this)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .setBandwidthMeter(meter)
                        .build();

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "streamradio"),
                meter);
        DefaultExtractorsFactory extractorsFactory =
                new DefaultExtractorsFactory();

        Uri uri = Uri.parse(streamUrl);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                try {
                    if (playbackState == Player.STATE_READY) {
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
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Below API 21 a player error falls back to the AAC decoder on the same stream; on
                // newer versions the error is shown as the station being offline.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    try {
                        // Any earlier AAC player is stopped first; on the first fallback it is
                        // null and the exception is swallowed.
                        aacPlayer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {

                        aacPlayer = new com.spoledge.aacdecoder.MultiPlayer(new com.spoledge.aacdecoder.PlayerCallback() {
                            @Override
                            public void playerStopped(int sampleRate) {
                                RadioPlayer.playing = false;
                            }

                            @Override
                            public void playerMetadata(String key, String value) {

                            }

                            @Override
                            public void playerAudioTrackCreated(AudioTrack audioTrack) {

                            }

                            @Override
                            public void playerStarted() {


                                RadioPlayer.playing = true;

                                try {
                                    PlayerActivity.updatePlayState();

                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                            }

                            @Override
                            public void playerPCMFeedBuffer(boolean playing, int sampleRate, int bitRate) {

                            }

                            @Override
                            public void playerException(Throwable t) {
                                RadioPlayer.playing = false;
                                PlayerActivity.updatePlayState();


                            }
                        }, 750, 700);
                        aacPlayer.playAsync(streamUrl);


                        try {
                            // setURLStreamHandlerFactory may be set only once per JVM; later
                            // fallbacks throw an Error, which is caught here too. Only "icy" gets
                            // the decoder's handler; null leaves the other protocols to Java's own.
                            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                                public URLStreamHandler createURLStreamHandler(String protocol) {
                                    if ("icy".equals(protocol)) {
                                        return new com.spoledge.aacdecoder.IcyURLStreamHandler();
                                    } else {
                                        return null;
                                    }
                                }
                            });


                        } catch (Throwable e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        // The fallback decoder could not start: the station is shown stopped.
                        RadioPlayer.playing = false;
                        try {
                            PlayerActivity.updatePlayState();
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }


                } else {
                    try {
                        RadioPlayer.playing = false;

                        PlayerActivity.updatePlayState();

                        MainActivity.getTitleView().setText("The radio is offline.");
                        PlayerActivity.getStartStopButton().setImageResource(R.drawable.play);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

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
            if (intent.getIntExtra("searchId", -1) != -1) {
                searchId = intent.getIntExtra("searchId", -1);
            }

            // intents and pending intents required to set an action for notification buttons
            Intent startIntent = new Intent(this, ForegroundService.class);
            startIntent.setAction("com.nkdroid.alertdialog.action.startforeground");
            // All service PendingIntents share request code 0 but differ in action, so each action
            // keeps its own pending intent.
            PendingIntent pStartIntent = PendingIntent.getService(this, 0,
                    startIntent, 0);

            Intent stopPlayer = new Intent(this, ForegroundService.class);
            stopPlayer.setAction("com.nkdroid.alertdialog.action.stopforegroundplayer");
            PendingIntent pStopIntent = PendingIntent.getService(this, 0,
                    stopPlayer, 0);

            // A null action throws here and lands in the outer catch, so such a start only creates
            // the channel, reads extras and stops the service.
            if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.startforeground")) {

                startPlayback(streamUrl);

                showNotification(stationName, playState, R.drawable.pause_24, System.currentTimeMillis(), pStopIntent);

            } else if (intent.getAction().equals(
                    "com.nkdroid.alertdialog.action.nextforegroundplayer")) {
                try {
                    // go to next radio station in radio stations array
                    // Next and previous index the station list by searchId plus or minus one, then
                    // take the item's own search id; at either end of the list get() throws before
                    // playback is stopped, so the current station and its notification stay.
                    RadioItemView item = StationStore.stations.get(searchId + 1);
                    stopPlayback();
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
                    RadioItemView item = StationStore.stations.get(searchId - 1);
                    stopPlayback();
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
                showNotification(stationName, "Paused", R.drawable.play_24, 0, pStartIntent);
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
            // A start that fails, such as a sticky restart with a null intent, ends the service
            // rather than leaving it without playback or notification.
            e.getMessage();
            stopSelf(startId);
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent may be null, and the outer catch then stops the service.
        return Service.START_STICKY;
    }

    public void showNotification(String title, String inputExtra, int drawable, long timeWhen, PendingIntent pPlayPauseIntent) {

        // Create Pending Intents.
        PendingIntent mainIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class), 0);


        Intent stopForegroundIntent = new Intent(this, ForegroundService.class);
        stopForegroundIntent.setAction("com.nkdroid.alertdialog.action.stopforeground");
        PendingIntent pStopForegroundIntent = PendingIntent.getService(this, 0,
                stopForegroundIntent, 0);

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
        androidx.core.app.NotificationCompat.Builder builder;

        builder = new androidx.core.app.NotificationCompat.Builder(this, "ForegroundServiceChannel");


        builder.setContentTitle(title);
        builder.setContentText(inputExtra);
        builder.setSmallIcon(R.drawable.play_24);
        builder.setContentIntent(mainIntent);
        builder.setSubText(subtitle);
        builder.setWhen(timeWhen);
        // Pause, previous and next are added as actions #2, #1 and #3, so the compact view indices
        // 1, 2, 3 in the media style must follow this order.
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Add media control buttons that invoke intents in your media service
        builder.addAction(R.drawable.stop_24, "stop", pStopForegroundIntent); // #0
        builder.addAction(R.drawable.previous_24, "previous", pPrevIntent); // #1
        builder.addAction(drawable, "pause", pPlayPauseIntent);  // #2
        builder.addAction(R.drawable.next_24, "next", pNextIntent);  // #3


        builder.setShowWhen(true);
        // Apply the media style template.
        // buttons #1, #2 and #3 (previous, pause, next) are shown in compact mode
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setShowActionsInCompactView(1, 2, 3);
        style.setShowCancelButton(true);
        builder.setStyle(style);
        builder.setOngoing(true);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps "clear all" from dismissing the playback notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Id 1 is the same id that cancelNotification removes.
        startForeground(1, notification);
    }

    /**
     * Both players are stopped in separate try blocks so a null or failed one does not keep the
     * other running. ExoPlayer is also released, since every start builds a new one.
     */
    public void stopPlayback() {
        RadioPlayer.playing = false;
        try {
            player.stop();
            player.release();
        } catch (Exception e) {

            e.getMessage();
        }


        try {
            aacPlayer.stop();
        } catch (Exception e) {

            e.getMessage();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
