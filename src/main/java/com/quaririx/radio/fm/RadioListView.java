/*
 * Shows the station rows in a RecyclerView, turns a tapped row into playback, and lets the player
 * buttons move the playing mark through the same rows. A tap goes from the adapter's click
 * callback to onStationClicked. That method may first wait for an interstitial ad, then clears
 * every mark, marks the row, calls the playback listener and hands the row to the shared
 * RadioPlayer. The station list, player, vibrator, delete dialog and selected name are static, so
 * each new instance replaces what the static methods see, while the player is created only once.
 * showDeleteDialog must run before showDeleteConfirm.
 */
package com.quaririx.radio.fm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

import java.util.ArrayList;

@SuppressLint({ "ClickableViewAccessibility", "ViewConstructor" }) public class RadioListView extends LinearLayout {

    private RecyclerView recyclerView;
    private RadioAdapter adapter;
    // Created only by the first instance, so every later list keeps using that one player.
    private static RadioPlayer player;

    // Replaced by every constructor, so the static methods always work on the list given last.
    private static ArrayList<RadioItemView> stations;
    private PlaybackListener listener;

    // Taken from the adapter. selectStation passes it a row's search id, not the row's position in
    // this list.
    public static OnPositionSelectedListener positionListener;
    private static RecyclerView.OnItemTouchListener gestureListener;

    private static Vibrator vibrator;
    private static Dialog confirmDialog;
    private static String selectedStationName;
    static Typeface typeface;
    @SuppressLint("StaticFieldLeak")
    static TextView titleDialog, questionDialog;
    @SuppressLint("StaticFieldLeak")
    static Button cancelButton, confirmButton;
    InterstitialAd mInterstitialAd;
    // Counts online taps per instance, from 1 to 3, and restarts at 1 when a new list is built.
    int adCounter = 1;

    public RadioListView(Context context, ArrayList<RadioItemView> radioStations, RecyclerView list) {
        super(context);
        inflate(context, R.layout.fragment_radios, this);

        stations = radioStations;
        recyclerView = list;

        adapter = new RadioAdapter(context, stations);
        adapter.setStations(stations);
        adapter.setRecyclerView(recyclerView);
        positionListener = adapter.getPositionListener();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RadioListView.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                onStationClicked(position);
            }

        });
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureHandler());
        // The detector sees the list's touch events and takes none of them, so taps and scrolls
        // still reach the rows; the previous list's listener is replaced, not stacked.
        recyclerView.removeOnItemTouchListener(gestureListener);
        gestureListener = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        };
        recyclerView.addOnItemTouchListener(gestureListener);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The null check stops a rebuilt list from creating another player with its own metadata
        // timer.
        if (player == null) {
            player = new RadioPlayer(context);
        }
    }

    interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    interface OnPositionSelectedListener {
        void onPositionSelected(int position);
    }

    // The start index is the last row flagged playing, or -1 when no row is. Direction -1 moves
    // up, 1 moves down, 0 replays the flagged row, and any other value does nothing. Moving past
    // either end returns with no change. Example with five rows and row 4 playing: 1 gives 5,
    // which is not below 5, so nothing happens; -1 gives 3, which is then marked, shown in the
    // labels and played. With no row flagged, 1 gives 0 and starts the first row, while -1 gives
    // -2 and returns.
    public static void selectStation(int direction, TextView textName, TextView textFrequency) {
        int startIndex = -1;
        for (RadioItemView item : stations) {
            if (item.isPlaying()) {
                startIndex = stations.indexOf(item);
            }
        }
        if (direction != -1) {
            if (direction != 0) {
                if (direction == 1) {
                    startIndex++;
                    if (startIndex >= stations.size()) {
                        return;
                    }
                }
                else return;
            }
            else {
                // A replay leaves the marks and labels as they are, and does nothing when no row
                // is flagged.
                if (startIndex != -1) {
                    player.playStation(stations.get(startIndex));
                }
                return;
            }
        }
        else {
            startIndex--;
            if (startIndex < 0) {
                return;
            }
        }
        // The old mark is cleared before the new row is marked, so after a move exactly one row is
        // flagged.
        stopAllPlaying();
        positionListener.onPositionSelected(stations.get(startIndex).getSearchId());
        stations.get(startIndex).markPlaying();
        textName.setText(stations.get(startIndex).getName());
        textFrequency.setText(stations.get(startIndex).getFrequency());
        player.playStation(stations.get(startIndex));
    }

    // Builds a new dialog and its handlers on each call and stores them in static fields. The row
    // to delete comes from selectedStationName when a button is pressed, not when the dialog is
    // built.
    public static void showDeleteDialog(Context context, int width, int height) {
        confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.delete_radio_dialog);
        confirmDialog.getWindow().setLayout(width, height);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final String POPPINS_FONT = "fonts/font.otf";

        typeface = Typeface.createFromAsset(context.getAssets(), POPPINS_FONT);

        titleDialog = confirmDialog.getWindow().findViewById(R.id.dialogTitle);
        questionDialog = confirmDialog.getWindow().findViewById(R.id.dialogQuestion);
        cancelButton = confirmDialog.getWindow().findViewById(R.id.cancel);
        confirmButton = confirmDialog.getWindow().findViewById(R.id.confirm);

        titleDialog.setTypeface(typeface);
        questionDialog.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        confirmButton.setTypeface(typeface);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the station by name from the user's stations, then has the main activity
                // refresh the list.
                MainActivity.getUserRadios().removeStation(selectedStationName);
                confirmDialog.dismiss();
                MainActivity.refreshList();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the gold name color on the selected row unless that row is the playing
                // one. When nothing plays, getPlayingName is null, so every name passes the first
                // test.
                for (RadioItemView stationItem : stations) {
                    if (!stationItem.getName().equals(getPlayingName())) {
                        if (stationItem.getName().equals(selectedStationName)) {
                            stationItem.highlightName();
                        }
                    }
                }
                confirmDialog.dismiss();
            }
        });
        // dismiss does not run this listener, so the cancel button repeats the restore itself.
        // This listener covers the back key and any other cancel.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (RadioItemView stationItem : stations) {
                    if (!stationItem.getName().equals(getPlayingName())) {
                        if (stationItem.getName().equals(selectedStationName)) {
                            stationItem.highlightName();
                        }
                    }
                }
            }
        });
    }

    // Sets only the flag, on every row with that name. It does not clear other rows or change how
    // any row looks.
    public static void setPlayingByName(String name) {
        for (RadioItemView rItem : stations) {
            if (rItem.getName().equals(name)) {
                rItem.setPlaying(true);
            }
        }
    }

    // Only flagged rows are touched, so a row whose color was changed by highlightName alone keeps
    // that color.
    public static void stopAllPlaying() {
        for (RadioItemView item : stations) {
            if (item.isPlaying()) {
                item.markStopped();
            }
        }
    }

    // Returns the first flagged row's name, or null when no row is flagged.
    public static String getPlayingName() {
        for (RadioItemView item : stations) {
            if (item.isPlaying()) {
                return item.getName();
            }
        }
        return null;
    }

    // Needs a constructor and showDeleteDialog to have run first. The 10 ms vibration and the
    // dialog happen only when the selected name is among the main activity's radio names; for any
    // other name nothing happens.
    public static void showDeleteConfirm() {
        if (MainActivity.getRadioNames().contains(selectedStationName)) {
            vibrator.vibrate(10);
            confirmDialog.show();
        }
    }

    // The row is looked up by its adapter position in the static list. selectedStationName is set
    // here, so a later delete confirmation targets the last tapped row. An ad request starts on
    // every tap, but only every third online tap listens for it.
    public void onStationClicked(int position) {
        final RadioItemView item = stations.get(position);
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = null;
        NetworkInfo mobile = null;
        if (cm != null) {
            wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (cm != null) {
            mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        selectedStationName = item.getName();
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(getContext().getString(R.string.f_unit_id));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        // Online means both network infos exist and at least one of them is connected. Otherwise
        // the last branch plays at once and leaves adCounter unchanged.
        if( (wifi != null & mobile != null) && (wifi.isConnected() | mobile.isConnected()) ) {
            // every third click while online goes through an interstitial ad first
            if (adCounter == 3) {
                adCounter = 1;
                // Playback then waits for the ad to close, or for the load to fail.
                mInterstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        // The steps run in the same order as on the direct paths. An exception
                        // from the listener skips playStation and leaves the row marked but
                        // silent.
                        stopAllPlaying();
                        item.markPlaying();
                        try {
                            listener.onComplete();
                            player.playStation(item);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int code) {
                        // Reusing onAdClosed means a failed load still plays the station, with no
                        // ad shown.
                        onAdClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        // The ad is shown as soon as it loads, and playback starts only after the
                        // user closes it.
                        mInterstitialAd.show();
                    }

                });
            }
            else {
                // After a reset, the next two online taps raise the counter from 1 to 2 and then 3
                // and play at once. The tap after them finds 3 and takes the ad path.
                adCounter++;
                stopAllPlaying();
                item.markPlaying();
                try {
                    listener.onComplete();
                    player.playStation(item);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            stopAllPlaying();
            item.markPlaying();
            try {
                listener.onComplete();
                player.playStation(item);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Must be set before any tap. With no listener, the onComplete call throws and the catch skips
    // playStation.
    @SuppressLint("ClickableViewAccessibility")
    public void setPlaybackListener (PlaybackListener listener) {
        this.listener = listener;
    }
}
