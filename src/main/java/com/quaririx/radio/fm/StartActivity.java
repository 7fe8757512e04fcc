/*
 * Opening screen that shows a native ad, offers sharing, and leads to MainActivity. onCreate wires
 * the share and play buttons, starts loading a full-screen interstitial and a native ad, and asks
 * for storage and phone-state permissions when any is missing. Play shows the interstitial if it
 * has loaded, and MainActivity opens once the interstitial is closed; otherwise MainActivity opens
 * at once. The current native ad is kept in nativeAd so it can be destroyed when it is replaced
 * and when the activity is destroyed.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity {
    /**
     * Same object as this, kept so that anonymous listeners, where this means the listener, can
     * reach the activity.
     */
    final Context activityContext = this;
    /**
     * Tags the permission request so onRequestPermissionsResult can pick out its answer.
     */
    int permissionRequestCode = 24;
    private UnifiedNativeAd nativeAd;
    private InterstitialAd interstitialAd;
    private CheckBox mutedCheckBox;
    private Button playButton;
    private Button shareButton;

    /**
     * Registers each asset view of the inflated layout with adView, fills the views whose asset is
     * present and hides the rest. Headline and media are set without a null check. setNativeAd is
     * called last, once every view is filled.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // A missing icon uses GONE, so it takes no space. The other missing assets use INVISIBLE
        // and keep their place in the layout.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // The callback only passes onVideoEnd to the base class, so the end of a video changes
        // nothing on screen.
        if (vc.hasVideoContent()) {
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Asks only for the permissions not yet granted: if just READ_PHONE_STATE is missing, the
     * request holds that one entry. Returns false when a request was sent and true when all three
     * were already held. The user's answer arrives later in onRequestPermissionsResult.
     */
    private boolean requestStoragePermissions(){
        int writeStoragePermission = ContextCompat.checkSelfPermission(StartActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(StartActivity.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int phoneStatePermission =  ContextCompat.checkSelfPermission(StartActivity.this,
                android.Manifest.permission.READ_PHONE_STATE);
        List<String> permissions = new ArrayList<>();

        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(StartActivity.this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            return false;
        }
        return true;
    }

    private boolean hasStoragePermissions() {
        int writeStoragePermission = ContextCompat.checkSelfPermission(StartActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(StartActivity.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int phoneStatePermission =  ContextCompat.checkSelfPermission(StartActivity.this,
                android.Manifest.permission.READ_PHONE_STATE);


        // True only when all three permissions, phone state included, are granted.
        if (writeStoragePermission == PackageManager.PERMISSION_GRANTED && readStoragePermission == PackageManager.PERMISSION_GRANTED
                && phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void loadNativeAd() {
        // Play is enabled before any ad arrives, so it never waits for the native ad.
        playButton.setEnabled(true);

        AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.n_unit_id));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // OnUnifiedNativeAdLoadedListener implementation.
                if (nativeAd != null) {
                    // The previous ad is destroyed before its reference is replaced, so only the
                    // newest one stays alive.
                    nativeAd.destroy();
                }
                nativeAd = unifiedNativeAd;
                FrameLayout frameLayout =
                        findViewById(R.id.fl_adplaceholder);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);

                populateNativeAdView(unifiedNativeAd, adView);

                // The placeholder is emptied before the new view goes in, so it never shows two
                // ads.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        // The checkbox is read when the request is built, so ticking it later only affects a later
        // load.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(mutedCheckBox.isChecked())
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure is only shown as a short toast with the SDK error code, and play stays
                // enabled.
                Toast.makeText(StartActivity.this, "Failed to load native ad: "
                        + errorCode, Toast.LENGTH_SHORT).show();
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getSupportActionBar() returns null when the theme has no action bar, and the
            // exception is caught so the screen still opens.
            this.getSupportActionBar().hide();
        }
        catch (NullPointerException e){
            // ignored
        }
        setContentView(R.layout.activity_start);

        mutedCheckBox = findViewById(R.id.cb_start_muted);
        playButton = findViewById(R.id.btn_start);
        shareButton = findViewById(R.id.btn_share);

        // The ad requests below do not wait for this initialization callback, which is empty.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {}
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.f_unit_id));
        AdRequest request = new AdRequest.Builder().build();
        // Loading starts here so the ad may be ready by the time play is pressed.
        interstitialAd.loadAd(request);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                Context context = getApplicationContext();
                String text = "Let me recommend you this application\n\n";
                String subject = context.getString(R.string.app_name);
                // The link is built from this app's package name, so it points at the app's own
                // store page.
                text = text + "http://play.google.com/store/apps/details?id=" + activityContext.getPackageName();

                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivity(Intent.createChooser(sendIntent, "Choose sharing method"));

            }
        });

        // The request does not block: onCreate goes on to wire play and load ads whatever the
        // answer is.
        if (!hasStoragePermissions()){
            requestStoragePermissions();
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isLoaded is false while the ad is still loading or after it has failed, so play
                // then opens MainActivity at once.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();

                } else {
                    Intent myIntent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        loadNativeAd();

        // Only onAdClosed acts, and closing the interstitial opens MainActivity. The other
        // callbacks are empty, so a failed load just leaves isLoaded false for the play button to
        // check.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent myIntent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(myIntent);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdClicked() {}
        });

    }

    @Override
    protected void onDestroy() {
        // The native ad is destroyed before super.onDestroy() so it does not outlive the activity.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {

            // Only the first result is read. Its permission is the first missing one in the order
            // write, read, phone state. If write storage is granted in the dialog and phone state
            // is denied, the toast says granted and the screen stays open. A denial of that first
            // one, or an empty result from a cancelled dialog, closes the activity.
            if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
                Toast.makeText(StartActivity.this,
                        "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(StartActivity.this,
                        "Oops you just denied the permission", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
