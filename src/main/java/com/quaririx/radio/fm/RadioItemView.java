/*
 * Represents one station row: it inflates the row layout, shows the name and frequency, keeps the
 * stream url, and carries a search id and a place set through chainable with-methods. A playing
 * flag goes with the look. markPlaying whitens the name and shows the icon, markStopped restores
 * the pale gold color and hides the icon, and setPlaying changes only the flag.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

public class RadioItemView extends LinearLayout {

    private String place;
    private int searchId;

    private ImageView playIcon;
    private TextView nameView;
    private TextView frequencyView;
    private String url;
    private boolean playing = false;


    public RadioItemView(Context context, String name, String frequency, String url) {
        super(context);
        inflate(context, R.layout.list_item, this);
        playIcon = findViewById(R.id.isPlay);
        frequencyView = findViewById(R.id.radioListLocation);
        frequencyView.setText(frequency);
        nameView = findViewById(R.id.radioListName);
        nameView.setText(name);
        this.url = url;
    }

    /**
     * Works the same as the four-argument constructor. The playing argument is not used, so the
     * row starts as not playing.
     */
    public RadioItemView(Context context, String name, String frequency, String url, boolean playing) {
        super(context);
        inflate(context, R.layout.list_item, this);
        playIcon = findViewById(R.id.isPlay);
        frequencyView = findViewById(R.id.radioListLocation);
        frequencyView.setText(frequency);
        nameView = findViewById(R.id.radioListName);
        nameView.setText(name);
        this.url = url;
    }

    /**
     * Returns this so it can chain after the constructor. If it is never called, getSearchId gives
     * 0.
     */
    public RadioItemView withSearchId(int searchId) {
        this.searchId = searchId;
        return this;
    }

    /**
     * If this is never called, getPlace returns null.
     */
    public RadioItemView withPlace(String place) {
        this.place = place;
        return this;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void markStopped() {
        nameView.setTextColor(Color.parseColor("#eedd82"));
        playIcon.setVisibility(INVISIBLE);
        playing = false;
    }

    /**
     * Changes only the color, not the flag or the icon. The delete dialog uses it to restore a
     * selected row that is not playing.
     */
    public void highlightName() {
        nameView.setTextColor(Color.parseColor("#eedd82"));
    }

    public void markPlaying() {
        nameView.setTextColor(Color.WHITE);
        playIcon.setVisibility(VISIBLE);
        playing = true;
    }

    public String getFrequency() {
        return frequencyView.getText().toString();
    }

    public String getName() {
        return nameView.getText().toString();
    }

    public String getPlace() {
        return place;
    }

    public int getSearchId() {
        return searchId;
    }

    public String getUrl() {
        return url;
    }

    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }
}
