package com.quaririx.radio.fm.profile;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

/**
 * Gives the list and player screens their background, and shows the profile image while a title
 * is playing.
 */
public class BackgroundImageLoader {

    private ImageView profileImage;
    private FrameLayout mainView;

    public BackgroundImageLoader(ImageView profileImage, FrameLayout mainView, Context context) {
        this.profileImage = profileImage;
        this.mainView = mainView;
    }

    /**
     * Each call decodes a new bitmap, so a caller that wants one shared background keeps the
     * result.
     */
    public static BitmapDrawable loadBackground(Context context) {
        return new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.background));
    }

    /**
     * Called from a background thread; the views change on the main thread.
     */
    public void onTitleChanged(final String title) {
        // post queues the change for the main thread, even when the view is not yet attached.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                // title must not be null. INVISIBLE hides the image but keeps its space in the
                // layout.
                if (title.isEmpty()) {
                    profileImage.setVisibility(View.INVISIBLE);
                } else {
                    profileImage.setImageResource(R.drawable.profile);
                    profileImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
