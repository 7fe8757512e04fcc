/*
 * Fills a table from a MoreAppsStore on a full-screen page with no title bar, with an adaptive
 * banner ad below it. onCreate inflates the layout, shows the progress bar, asks for phone-state
 * permission, creates the store, starts the ad SDK and queues the banner until its container is
 * laid out. The table is filled on the first window focus through refreshAppList, which hands the
 * static table, name list and text views to the store; then the progress bar is hidden and
 * MoreAppsAdapter's dialog opens. Because the views and store are static, refreshAppList and
 * getUserApps work only after onCreate has run.
 */
package com.quaririx.radio.fm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class MoreAppsList extends androidx.fragment.app.FragmentActivity {

    /**
     * Static, so the static methods here reach these views without an instance; each new instance
     * overwrites the ones it assigns with its own.
     */
    public static TextView primaryText, secondaryText;
    private static TextView titleText;
    private static TableLayout appListLayout;
    /**
     * Created once when the class loads and passed to the store on every refresh, so it outlives
     * any single activity instance.
     */
    private static ArrayList<String> appNames = new ArrayList<>();
    private static MoreAppsStore userApps;
    private com.google.android.gms.ads.AdView adView;
    private Typeface typeface;
    private FrameLayout adContainer;
    private String savedTitle = "";
    static ProgressBar loadingBar;
    private static RelativeLayout mainLayout;
    /**
     * Makes onWindowFocusChanged build the list and open the dialog once per instance rather than
     * on every focus gain.
     */
    private boolean firstFocus = true;

    /**
     * A no-op while secondaryText is null; setPrimaryTextColor below uses the same guard for
     * primaryText.
     */
    public static void setSecondaryTextColor(int secondary) {
        if (secondaryText != null) secondaryText.setTextColor(secondary);
    }

    public static void setPrimaryTextColor(int primary) {
        if (primaryText != null) primaryText.setTextColor(primary);
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner API. Example: a 1080
     * px container at density 2.75 gives 392.7, which the cast cuts to 392 dp, and the SDK picks a
     * banner height for that width in the current orientation.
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

    public static MoreAppsStore getUserApps() {
        return userApps;
    }

    /**
     * Runs from a posted Runnable, so the container has been laid out and getAdSize sees its real
     * width. Clearing the container first keeps only one AdView inside it if this runs again.
     */
    private void loadAd() {
        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdUnitId(getString(R.string.b_unit_id));

        adContainer.removeAllViews();
        adContainer.addView(adView);

        com.google.android.gms.ads.AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Reads the static fields, so it throws a NullPointerException if called before onCreate has
     * set userApps.
     */
    public static void refreshAppList() {
        userApps.loadMoreApps(appListLayout, appNames, primaryText, secondaryText);
    }

    /**
     * Returns true when READ_PHONE_STATE is already granted or the device is below API 23, where
     * permissions are granted at install. Otherwise it starts the system request with request code
     * 1 and returns false at once; the user's answer comes back later, not as this return value.
     */
    public boolean checkPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android throws if a window feature is requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_contain_activity);

        titleText = findViewById(R.id.radioTitle);
        loadingBar = findViewById(R.id.load);
        // Stays visible until the first window focus has built the list.
        loadingBar.setVisibility(View.VISIBLE);


        // The result is not used, so the list is built whether or not the permission is granted.
        checkPhonePermission();

        userApps = new MoreAppsStore(this, "user_radios");

        titleText.setTypeface(typeface);

        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {}
        });

        List<String> testDeviceIds = Arrays.asList("ABCDEF012345");
        com.google.android.gms.ads.RequestConfiguration configuration = new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        com.google.android.gms.ads.MobileAds.setRequestConfiguration(configuration);

        adContainer = findViewById(R.id.ad_view_container);
        // post defers loadAd until after the first layout pass, when adContainer has a measured
        // width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });

        // The string resource picks the text color: exactly "black" gives Color.BLACK, and any
        // other value keeps white.
        int color = Color.WHITE;
        if (getString(R.string.default_title_color_black_or_white).equals("black")) {
            color = Color.BLACK;
        }

        setSecondaryTextColor(color);
        setPrimaryTextColor(color);
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        try {
            if (MoreAppsAdapter.getSelectedTitle() != null) {
                MoreAppsAdapter.setSelectedTitle(savedTitle);
                savedTitle = MoreAppsAdapter.getSelectedTitle();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views are measured only once the window has focus, so the list is built here
        if (firstFocus) {
            appListLayout = findViewById(R.id.radioListUi);
            if (savedTitle.length() > 0) {
                MoreAppsList.primaryText.setText(savedTitle);
            }
            mainLayout = findViewById(R.id.mainRadio);
            MoreAppsList.refreshAppList();
            loadingBar.setVisibility(View.GONE);
            // The dialog gets 80% of the main layout's width and 30% of its height; a 1000 x 1800
            // px layout gives 800 x 540 px.
            MoreAppsAdapter.showDialog(MoreAppsList.this, (int) (mainLayout.getWidth() * 0.8), (int) (mainLayout.getHeight() * 0.3));
            firstFocus = false;
        }
    }
}
