/*
 * Runs the player screen: station name and location, previous, start/stop and next buttons, a
 * drag-to-set volume bar, a banner ad, an interstitial shown before the more-apps screen, and
 * share and close buttons. onCreate wires views, ads and click handlers and shows a no-network
 * dialog when offline; the first window focus then creates the notification helper, the profile
 * image loader and PlayerControls and starts the loading animation. Static fields expose views and
 * helpers to other classes through static methods, so updateNotification and stopLoadingAnimation
 * depend on that first-focus setup. The lifecycle callbacks keep MainActivity.visible in step with
 * whether this screen is started.
 */
package com.quaririx.radio.fm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.util.Arrays;
import java.util.List;

public class PlayerActivity extends androidx.fragment.app.FragmentActivity {

    private com.quaririx.radio.fm.profile.BackgroundImageLoader profileHandler;
    /**
     * Makes the first-focus setup run once per instance.
     */
    private boolean firstFocus = true;
    public FrameLayout mainView;
    private LinearLayout volumeLayout;
    private LinearLayout volumeThumb;
    private static ImageView playerImage;
    private static ImageAnimator loadingAnimator;
    private static AudioManager audioManager;
    /**
     * Static so other classes can reach these views; the onCreate of a new instance replaces them.
     */
    public static ImageView loadingImage, speakerIcon, startStopButton;
    private ImageView previousButton, nextButton, profileImage;
    public static TextView radioNameText, radioLocationText;

    private MainActivity mainActivity;
    private static NotificationHelper notifier;

    private com.google.android.gms.ads.AdView bannerAd;
    private FrameLayout adContainer;

    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    private Button moreButton;

    private ImageView nextScreenButton;
    private static boolean reconnectPending;

    /**
     * Lets the anonymous share listener reach the activity's package name.
     */
    final Context appContext = this;
    Button shareButton;

    /**
     * Throws a NullPointerException until the first window focus has created notifier.
     */
    public static void updateNotification(String mainText, boolean onTop) {
        notifier.showNotification(mainText, onTop);
    }

    /**
     * Opens MoreAppsList, either directly from the more button or after the interstitial closes.
     */
    private void openMoreApps() {
        Intent moreAppsIntent = new Intent(this, MoreAppsList.class);
        startActivity(moreAppsIntent);
    }

    /**
     * Same pixel-to-dp conversion as on the more-apps screen; for example, a 720 px container at
     * density 2.0 gives a 360 dp banner width.
     */
    private com.google.android.gms.ads.AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // The container has no width before layout; fall back to the screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static ImageView getStartStopButton() {
        return startStopButton;
    }

    /**
     * Runs from a Runnable posted in onCreate, so the container already has its width; clearing it
     * keeps a single AdView inside.
     */
    private void loadBannerAd() {

        bannerAd = new com.google.android.gms.ads.AdView(this);
        bannerAd.setAdUnitId(getString(R.string.b_unit_id));

        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        com.google.android.gms.ads.AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * interstitialAd is created in onCreate, so this must run after it; onResume and the ad-closed
     * callback both call it.
     */
    private void loadInterstitialAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Takes the current player image from MainActivity and starts a new ImageAnimator on it; the
     * reference to any earlier animator is replaced.
     */
    public static void startLoadingAnimation() {
        playerImage = MainActivity.getPlayerImage();
        loadingAnimator = new ImageAnimator(playerImage);
        loadingAnimator.start();
    }

    /**
     * Reads the image again but only stops the animator, so startLoadingAnimation must have run
     * first or loadingAnimator is null.
     */
    public static void stopLoadingAnimation() {
        playerImage = MainActivity.getPlayerImage();
        loadingAnimator.stop();
    }

    /**
     * ForegroundService calls this when the stream is ready or has failed: the loading animation
     * ends.
     */
    public static void updatePlayState() {
        stopLoadingAnimation();
    }

    public void updateVolumeUi(AudioManager audioManager, LinearLayout volumeControlLayout, LinearLayout volumeSlider) {
        // Maps the music stream volume onto the thumb's horizontal position inside the bar.
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The free travel is bar width minus thumb width. Example: a 600 px bar, 60 px thumb, max
        // 15 and current 5 gives 540 / 15 * 5 = 180 px.
        volumeSlider.setX((volumeControlLayout.getWidth() - volumeSlider.getWidth()) / maxVolume * currentVolume);

        // x is 0 only at volume 0 or when the bar leaves no free travel, and that case shows the
        // muted icon.
        if (volumeSlider.getX() == 0) {
            speakerIcon.setImageResource(R.drawable.volume_muted);
        } else {
            speakerIcon.setImageResource(R.drawable.volume_on);
        }
    }

    /**
     * Returning true consumes every event of the gesture, so move events keep arriving and the
     * volume follows the finger while dragging.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setVolumeTouchListener(final LinearLayout volumeControlLayout, final LinearLayout volumeSlider, final AudioManager audioManager) {

        volumeControlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float width = volumeControlLayout.getWidth() - volumeSlider.getWidth();

                // Center the thumb on the touch point and map its position to a volume step
                volumeSlider.setX(event.getX() - volumeSlider.getWidth() / 2);

                if (volumeSlider.getX() >= 0) {
                    // Example: free travel 540 px and max 15 give 36 px per step; a touch at 210
                    // with a 60 px thumb puts x at 180, and 180 / 36 = 5.
                    float volumeTo = volumeSlider.getX() / (width / maxVolume);
                    // Flags 0 change the volume without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volumeTo, 0);
                }

                // Past the right end the volume is set before clamping: a touch at 600 gives x
                // 570, and 570 / 36 = 15.8 is cast to 15; then the thumb is pulled back to 540.
                if (volumeSlider.getX() >= width) {
                    volumeSlider.setX(width);
                }

                // A touch left of the bar skips the volume block above; here the thumb is clamped
                // to 0 and the volume forced to 0.
                if (volumeSlider.getX() <= 0) {
                    volumeSlider.setX(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    speakerIcon.setImageResource(R.drawable.volume_muted);
                } else {
                    speakerIcon.setImageResource(R.drawable.volume_on);
                }

                return true;
            }
        });
    }

    public void showNoInternetDialog(boolean isConnected) {
        // Does nothing when connected.
        if (!isConnected) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.without_internet);
            FrameLayout mainLayout = findViewById(R.id.mainLayout);
            // The dialog is sized from the activity's main layout: 80% of its width and 45% of its
            // height. Before layout the main layout has no size, and the screen's stands in for it.
            DisplayMetrics screen = getResources().getDisplayMetrics();
            int width = mainLayout.getWidth() > 0 ? mainLayout.getWidth() : screen.widthPixels;
            int height = mainLayout.getHeight() > 0 ? mainLayout.getHeight() : screen.heightPixels;
            dialog.getWindow().setLayout((int) (0.8 * width), (int) (0.45 * height));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button retryButton = dialog.getWindow().findViewById(R.id.retry);

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While still offline the dialog is dismissed and shown again, so Retry keeps
                    // it on screen; once online it closes and MainActivity reloads the list.
                    if (!isNetworkAvailable()) {
                        dialog.dismiss();
                        dialog.show();
                    } else {
                        dialog.dismiss();
                        MainActivity.refreshList();
                    }
                }
            });

            // A cancel by back press or outside tap reopens the dialog while offline; when online
            // it just closes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (!isNetworkAvailable()) {
                        dialog.dismiss();
                        dialog.show();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Returns false when no network is active; a network that is still connecting counts as
     * available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {}
        });

        // The request configuration applies to ad requests made after it, so it is set before the
        // banner and the interstitial load.
        List<String> testDeviceIds = Arrays.asList("ABCDEF012345");
        com.google.android.gms.ads.RequestConfiguration configuration = new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        com.google.android.gms.ads.MobileAds.setRequestConfiguration(configuration);

        adContainer = findViewById(R.id.ad_view_container);
        // Defers the banner until the container has been laid out and has a width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });

        // Only created here; its first load happens in onResume, which runs after onCreate.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.f_unit_id));

        speakerIcon = findViewById(R.id.speaker);
        volumeLayout = findViewById(R.id.linearLayout_t);
        volumeThumb = findViewById(R.id.button_t);

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        loadingImage = findViewById(R.id.loading);

        mainView = findViewById(R.id.mainView);
        mainView.setBackgroundDrawable(MainActivity.background);

        radioNameText = findViewById(R.id.mainRadioName);
        radioLocationText = findViewById(R.id.mainRadioLocation);

        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/font.otf");

        previousButton = findViewById(R.id.previous_btn);
        nextButton = findViewById(R.id.next_btn);
        startStopButton = findViewById(R.id.start_or_stop_btn);

        // Keeps one interstitial on hand: closing an ad loads the next one and then opens the
        // more-apps screen, and a failed load is only logged.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
                openMoreApps();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w("MainActivity", "onAdFailedToLoad:" + errorCode);
            }

            @Override
            public void onAdLoaded() {
                if (moreButton != null) {
                    moreButton.setEnabled(true);
                }
            }
        });

        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded ad the screen opens directly, so the button works either way.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    openMoreApps();
                }
            }
        });

        shareButton = findViewById(R.id.shareImage);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares plain text through a system chooser: a recommendation line plus a store
                // page address built from this package name, with the app name as the subject.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String title = getApplicationContext().getString(R.string.app_name);
                String message = "Let me recommend you this application\n\n";
                message = message + "http://play.google.com/store/apps/details?id=" + appContext.getPackageName();
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                startActivity(Intent.createChooser(sendIntent, "Choose sharing method"));
            }
        });

        radioNameText.setTypeface(typeface);
        radioLocationText.setTypeface(typeface);
        setVolumeTouchListener(volumeLayout, volumeThumb, audioManager);

        mainActivity = new MainActivity();

        // Runs in onCreate, where mainLayout is usually not yet measured, so the dialog is sized
        // from the screen.
        showNoInternetDialog(isNetworkAvailable());

        // Exactly "black" in the string resource gives black titles; any other value keeps white.
        int color = Color.WHITE;
        if (getString(R.string.default_title_color_black_or_white).equals("black")) {
            color = Color.BLACK;
        }
        MainActivity.setRadioTitleColor(color);
        MainActivity.setLocationColor(color);

        nextScreenButton = findViewById(R.id.nextScreen);
        nextScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the previous activity.
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys refresh the thumb before super handles the key, so it may still show the old
        // level; onKeyUp repeats the update once the change has been applied.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            updateVolumeUi(audioManager, volumeLayout, volumeThumb);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity, and the key is still passed on to super.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            updateVolumeUi(audioManager, volumeLayout, volumeThumb);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pauses the banner while the screen is not in front; onResume resumes it.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as visible for code that reads MainActivity.visible.
        MainActivity.visible = true;

        if (bannerAd != null) {
            bannerAd.resume();
        }

        // Starts a new interstitial load whenever the screen returns and none is ready.
        if (!interstitialAd.isLoaded()) {
            loadInterstitialAd();
        }

        // When MainActivity.exiting is set, currentTitle is cleared before MainActivity restarts
        // its title refresh.
        if (MainActivity.exiting) {
            MainActivity.currentTitle = "";
            mainActivity.startTitleRefresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart sets the same flag and does the same title restart, so both also happen on a
        // return from the stopped state before onResume runs.
        MainActivity.visible = true;

        if (MainActivity.exiting) {
            MainActivity.currentTitle = "";
            mainActivity.startTitleRefresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared before the notification update below, so that update passes onTop as false.
        MainActivity.visible = false;

        if (reconnectPending) {
            // Uses the name RadioListView reports as playing; any exception is dropped so that
            // stopping the screen goes on.
            try {
                updateNotification(RadioListView.getPlayingName(), MainActivity.visible);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Notification, profile loader, control listeners and the loading animation are set up
        // only on the first focus gain, after views have sizes.
        if (firstFocus) {
            // The notification starts with the app name and onTop true; later text comes through
            // updateNotification.
            notifier = new NotificationHelper(this);
            notifier.showNotification(getString(R.string.app_name), true);

            profileImage = findViewById(R.id.profile_image);
            // The loader gets the profile image view and the main view whose background onCreate
            // set, and MainActivity's title updates are started with it.
            profileHandler = new com.quaririx.radio.fm.profile.BackgroundImageLoader(profileImage, mainView, this);
            mainActivity.startTitleUpdates(profileHandler);

            // PlayerControls gets the three playback buttons and both text views and attaches
            // their listeners.
            PlayerControls controls = new PlayerControls(previousButton, startStopButton, nextButton, radioNameText, radioLocationText);
            controls.bindListeners();

            // The tapped station is connecting: the loading image swings and the button shows
            // pause. Later focus changes leave both as the playback state has set them.
            PlayerActivity.startLoadingAnimation();
            PlayerActivity.getStartStopButton().setImageResource(R.drawable.pause);
            firstFocus = false;
        }
    }
}
