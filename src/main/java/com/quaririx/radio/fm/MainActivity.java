/*
 * Runs the main screen: it loads the background, layout, station store, fonts, ads and listeners,
 * then fills the station list and starts title polling on the first window focus. Its views and
 * state sit in static fields, so static helpers such as getTitleView and setLocationText can reach
 * them; the station name and location views it writes are PlayerActivity's static fields, pointed
 * at this layout. A polling thread posts a title update to the UI thread once a second while
 * running is true. When running is false and exiting is true, the thread ends the process. The
 * plus button sets both flags, stops playback and the foreground service, goes to the home screen
 * and exits.
 */
package com.quaririx.radio.fm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;
import com.quaririx.radio.fm.profile.BackgroundImageLoader;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class MainActivity extends androidx.fragment.app.FragmentActivity {
    /**
     * Starts true; onStop sets it false, and each showTitle call passes its current value on to
     * the ticker.
     */
    public static boolean visible = true;
    /**
     * The text the refresh thread last put in the location view, after its cleanup steps.
     */
    public static String currentTitle = "";
    /**
     * Set by the plus button; a polling thread that finds running false and this true sleeps one
     * second, then calls System.exit.
     */
    public static boolean exiting;
    protected static FrameLayout mainView;
    protected static BitmapDrawable background;
    static ProgressBar loadingBar;
    private static NotificationHelper ticker;
    private static FrameLayout radioPanel;
    /**
     * Gates both polling loops. Either way they sleep one second per pass, so a loop that is
     * paused keeps waking to check the flags.
     */
    private static boolean running;
    private static StationStore userRadios;
    private static RecyclerView radioList;
    private static TextView titleView;
    private static ImageView plusButton;
    private static CostumEditText searchBar;
    private static Context appContext;
    private static PlaybackListener openPlayer;
    /**
     * Filled by the store's fetchStations through refreshList.
     */
    private static ArrayList<String> radioNames = new ArrayList<>();
    public com.google.android.gms.ads.AdView adView;
    private String lastTitle = "";
    private String displayTitle = "";
    private String savedName = "";
    /**
     * Lets the onWindowFocusChanged setup run only once, including the list fill, the ticker and
     * the polling thread.
     */
    private boolean firstFocus = true;

    public static void setLocationText(String location) {
        PlayerActivity.radioLocationText.setText(location);


    }

    /**
     * ticker is created on the first window focus, so this must be called after that.
     */
    public static void showTitle(String title, boolean visible) {
        ticker.showNotification(title, visible);
    }


    public static void setRunning(boolean isrunning) {
        running = isrunning;
    }



    public static void setRadioTitleColor(int color) {


        PlayerActivity.radioNameText.setTextColor(color);


    }

    public static void setLocationColor(int color) {
        PlayerActivity.radioLocationText.setTextColor(color);
    }

    public static Context getAppContext() {

        return appContext;
    }

    public static StationStore getUserRadios() {
        return userRadios;
    }


    public static ImageView getPlayerImage() {
        return PlayerActivity.loadingImage;
    }

    /**
     * Returns PlayerActivity's station name view, not titleView, and hides the loading bar as a
     * side effect on every call.
     */
    public static TextView getTitleView() {
        loadingBar.setVisibility(View.GONE);
        return PlayerActivity.radioNameText;
    }

    public static ArrayList<String> getRadioNames() {
        return radioNames;
    }

    /**
     * Rebuilds the list and radioNames from the store and wires item clicks to openPlayer.
     * Clearing the search bar fires its TextWatcher, which filters again with an empty query.
     */
    public static void refreshList() {
        userRadios.fetchStations(radioList, radioNames, PlayerActivity.radioLocationText, PlayerActivity.radioNameText, openPlayer);
        searchBar.setText("");
    }

    /**
     * Starts a thread that loops for the life of the process. Once a second, while running is
     * true, it compares the player's title with lastTitle and passes a new one to imLoader.
     * lastTitle is changed on this thread, not the UI thread.
     */
    public void startTitleUpdates(final BackgroundImageLoader imLoader) {
        Thread titleUpdater = new Thread() {
            public void run() {
                while (true) {
                    if (running) {

                        // The title is read again for the store and for the callback, so a change
                        // between the reads can pass a different value than the one compared.
                        if (!lastTitle.equals(RadioPlayer.getTitle())) {
                            try {

                                lastTitle = RadioPlayer.getTitle();
                                imLoader.onTitleChanged(RadioPlayer.getTitle());
                            } catch (Exception e) {
                                // Swallowed so that one failing callback does not end the loop.
                                e.getMessage();

                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // exiting is only checked while running is false; this thread exits with
                        // status 1.
                        if (exiting) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            System.exit(1);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        titleUpdater.start();
    }

    /**
     * Returns true if any network whose type name is WIFI or MOBILE, in any case, is connected.
     * Networks of other types are ignored, so a device connected only through them reports false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] connections = connectivityManager.getAllNetworkInfo();


        boolean isWifiAvailable = false;
        boolean isMobileAvailable = false;

        for (NetworkInfo info : connections) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected())
                isWifiAvailable = true;

            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected())
                isMobileAvailable = true;

        }

        return (isWifiAvailable || isMobileAvailable);
    }

    /**
     * Each second while running is true, posts a Runnable that formats RadioPlayer's title into
     * the location view. Posts are not waited on, so a slow UI thread can queue several of them.
     */
    public void startTitleRefresh() {
        Thread titleUpdater = new Thread() {
            public void run() {
                while (true) {
                    if (running) {


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if (!RadioPlayer.getTitle().trim().equals("")) {
                                        // Every "f/" is removed, not just a leading one; for
                                        // example "f/Song -" becomes "Song -".
                                        displayTitle = RadioPlayer.getTitle().replace("f/", "").trim();

                                        // A title holding either marker is replaced as a whole by
                                        // the break text.
                                        if (displayTitle.contains("~+") || displayTitle.contains("ad|"))
                                            displayTitle = "COMMERCIAL BREAK";



                                        // The length check keeps charAt off an empty string; "Song
                                        // -" is trimmed to "Song".
                                        if (displayTitle.length() > 0 && displayTitle.charAt(displayTitle.length() - 1) == '-') {
                                            displayTitle = displayTitle.substring(0, displayTitle.length() - 1).trim();
                                        }

                                        String[] words = displayTitle.split("\\(");


                                        // split drops trailing empty parts, so exactly two parts
                                        // means one "(" with text after it. "Song (Live)" is shown
                                        // as "Song " and "(Live)" on two lines; titles with no "("
                                        // or with several are shown as they stand.
                                        if (words.length == 2) {
                                            setLocationText(words[0] + "\n(" + words[1]);
                                            MainActivity.showTitle(RadioListView.getPlayingName(), visible);
                                            displayTitle = words[0] + "\n(" + words[1];
                                        } else
                                            setLocationText(displayTitle);

                                        MainActivity.showTitle(RadioListView.getPlayingName(), visible);


                                        if (!currentTitle.equals(displayTitle))
                                            currentTitle = displayTitle;


                                    } else {


                                        // getTitleView() also hides the loading bar; the frequency
                                        // is shown unless the title view already reads it.
                                        if (RadioPlayer.getTitle().trim().equals("") && !getTitleView().getText().toString().equals(RadioPlayer.getFrequency())) {
                                            displayTitle = RadioPlayer.getFrequency();
                                            setLocationText(displayTitle);
                                            MainActivity.showTitle(RadioListView.getPlayingName(), visible);
                                        }

                                    }
                                } catch (Exception e) {
                                    // Caught inside the Runnable, so one bad title is only printed
                                    // and does not throw on the UI thread.
                                    System.out.println(e.getMessage());
                                }
                            }
                        });

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (exiting) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // This thread exits with status 0, unlike startTitleUpdates; whichever
                            // thread sees exiting first ends the process.
                            System.exit(0);

                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        };
        titleUpdater.start();


    }

    /**
     * Empty and super is not called, so Back neither finishes nor leaves this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Rebuilds the list after a configuration change; this also clears any search text.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        refreshList();
    }


    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The background is loaded before super.onCreate and set on mainView once the layout
        // exists.
        background = BackgroundImageLoader.loadBackground(this);

        super.onCreate(savedInstanceState);
        appContext = this;
        // Must come before setContentView, which throws if window features are requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.contain_activity);

        loadingBar = findViewById(R.id.load);

        // Shown until the first window focus fills the list, or until getTitleView is called.
        loadingBar.setVisibility(View.VISIBLE);


        userRadios = new StationStore(this, "user_radio");


        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/font.otf");

        titleView = findViewById(R.id.radioTitle);

        searchBar = findViewById(R.id.searchBar);
        mainView = findViewById(R.id.mainView);
        mainView.setBackgroundDrawable(background);
        // From here, static helpers and other classes that write PlayerActivity's text views
        // change this layout's views.
        PlayerActivity.radioNameText = findViewById(R.id.mainRadioName);
        PlayerActivity.radioLocationText = findViewById(R.id.mainRadioLocation);
        PlayerActivity.radioNameText.setTypeface(font);
        PlayerActivity.radioLocationText.setTypeface(font);

        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.a_unit_id));

        // Passed to every fetch and filter call on the store; onComplete opens PlayerActivity.
        openPlayer = new PlaybackListener() {
            @Override
            public void onComplete() {
                Intent playerIntent = new Intent(MainActivity.this,
                        PlayerActivity.class);
                startActivity(playerIntent);
            }
        };

        int titleColor;
        // Only the exact string "black" gives black text; any other value gives white.
        if (getString(R.string.default_title_color_black_or_white).equals("black"))

        {
            titleColor = Color.BLACK;

        } else {
            titleColor = Color.WHITE;

        }

        setRadioTitleColor(titleColor);
        setLocationColor(titleColor);


        // implement search and filtering for genre radio lists
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on key down drops focus and consumes the event; the key up and all other
                // keys pass through.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchBar.clearFocus();
                    return true;
                }
                return false;
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {


            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Filters on every text change with the lowercased query, including the empty
                    // one that refreshList sets.
                    userRadios.filterStations(radioList, PlayerActivity.radioLocationText, PlayerActivity.radioNameText, searchBar.getText().toString().toLowerCase(), openPlayer);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        titleView.setTypeface(font);
        searchBar.setTypeface(font);
        plusButton = findViewById(R.id.plus);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // running is cleared first so the polling loops stop touching views, then the exit
                // steps run.
                running = false;
                try {
                    RadioPlayer.stopService();
                } catch (Exception e) {
                    e.getMessage();
                }
                // cancel notification in status bar
                NotificationHelper.cancelNotification();

                // Tells ForegroundService to cancel its notification, leave the foreground, stop
                // playback and stop itself.
                Intent sIntent = new Intent(getApplicationContext(), ForegroundService.class);
                sIntent.setAction("com.nkdroid.alertdialog.action.stopforeground");
                getApplicationContext().startService(sIntent);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                exiting = true;
                // exiting is set before this call, and System.exit does not return normally.
                System.exit(1);
                finish();

            }
        });


        // Without WiFi or mobile data, a toast and a dialog appear, and the dialog's OK finishes
        // the activity. Any failure in building or showing the dialog is swallowed, and setup
        // continues either way.
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(appContext, "No internet connection", Toast.LENGTH_SHORT);
            toast.show();
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        MainActivity.this.getAppContext()).create();

                // Setting Dialog Title
                alertDialog.setTitle("Info");

                // Setting Dialog Message
                alertDialog
                        .setMessage("Internet not available, Cross check your internet connectivity and try again");

                // Setting Icon to Dialog
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                // Setting OK Button
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            } catch (Exception e) {
            }
        }



    }

    @Override
    public void onDestroy() {

        // adView is only destroyed or resumed when it has been set.
        if (adView != null) {
            adView.destroy();
        }


        super.onDestroy();

    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Marks the station saved at the last resume as playing, then saves the current name for
        // next time. Any exception is ignored, so a resume never fails here.
        try {
            if (RadioListView.getPlayingName() != null) {

                RadioListView.setPlayingByName(savedName);
                savedName = RadioListView.getPlayingName();

                System.out.println("EZ: " + RadioPlayer.isPlaying());

            }

        } catch (Exception e) {

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before the notification update below, so the ticker is told the screen is
        // hidden.
        visible = false;

        if (running) {
            try {
                MainActivity.showTitle(RadioListView.getPlayingName(), visible);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus) {
            // create radio list container
            radioList = findViewById(R.id.radioRvUi);

            // radioLocationText is set again here to this screen's location view.
            PlayerActivity.radioLocationText = findViewById(R.id.mainRadioLocation);
            // Shows the name saved at the last resume, if any, in the location view.
            if (savedName.length() > 0) {
                PlayerActivity.radioLocationText.setText(savedName);
            }


            // Created here, so showTitle only works from this point on; it first shows the app
            // name.
            ticker = new NotificationHelper(this);
            ticker.showNotification(getString(R.string.app_name), true);

            radioPanel = findViewById(R.id.mainRadio);






            // fill the radio list
            refreshList();

            // Hidden only after refreshList has filled the list.
            loadingBar.setVisibility(View.GONE);

            // The dialog size comes from the panel: a 1000 by 2000 panel gives 800 by 600.
            final int width = (int) (radioPanel.getWidth() * 0.8d);
            final int height = (int) (radioPanel.getHeight() * 0.3d);
            RadioListView.showDeleteDialog(this, width, height);

            // keep the playing title updated while the player runs
            startTitleRefresh();


            firstFocus = false;
        }


    }


}
