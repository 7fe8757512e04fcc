/*
 * Wires the player screen's previous, play and next images to the station list. Previous and next
 * move the playing mark by one row and update the name and frequency labels. Play either sends the
 * stop request or, when nothing is playing, replays the marked station. Each handler acts only
 * when the finger lifts and returns true, so the view consumes the whole gesture. The static
 * methods it calls depend on a RadioListView and a RadioPlayer having been built first.
 */
package com.quaririx.radio.fm;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

public class PlayerControls {

    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView playButton;
    private TextView frequencyText;
    private TextView nameText;

    public PlayerControls(ImageView prevButton, ImageView playButton, ImageView nextButton, TextView textFrequency, TextView textName) {
        this.prevButton = prevButton;
        this.playButton = playButton;
        this.nextButton = nextButton;
        this.frequencyText = textFrequency;
        this.nameText = textName;
    }

    /**
     * Must be called after construction, because until then the images have no handlers.
     */
    public void bindListeners() {
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        try {
                            // Direction -1 does nothing when no row is marked playing or when the
                            // first row is.
                            RadioListView.selectStation(-1, nameText, frequencyText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                }
                return true;
            }
        });
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        try {
                            // Direction 1 starts the first station when no row is marked, and does
                            // nothing at the last row.
                            RadioListView.selectStation(1, nameText, frequencyText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                }
                return true;
            }
        });
        playButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The play image is set right away, without waiting for the service to
                        // report that it has stopped.
                        if (RadioPlayer.isPlaying()) {
                            RadioPlayer.stopService();
                            PlayerActivity.getStartStopButton().setImageResource(R.drawable.play);
                        } else {
                            // A replay is allowed only when the shared animation is absent or has
                            // ended. Direction 0 replays the marked row without moving the mark.
                            if (ImageAnimator.isEnded()) {
                                try {
                                    RadioListView.selectStation(0, nameText, frequencyText);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                }
                return true;
            }
        });
    }
}
