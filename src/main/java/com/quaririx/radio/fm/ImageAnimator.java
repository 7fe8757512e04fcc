/*
 * Slides an image sideways back and forth without end, and lets other code ask through a static
 * method whether that motion has ended. The animation is static, so the latest start call on any
 * instance decides what isEnded reports, while stop clears the animation only from this instance's
 * view.
 */
package com.quaririx.radio.fm;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ImageAnimator {

    private ImageView imageView;
    private static TranslateAnimation animation;

    public ImageAnimator(ImageView image) {
        imageView = image;
    }

    /**
     * Before any start call the animation is null, so the exception is caught, ended stays true
     * and the method returns true.
     */
    public static boolean isEnded() {
        boolean ended = true;
        try
        {
            ended = animation.hasEnded();
        }
        catch (Exception exception)
        {
            exception.getMessage();
        }
        if (ended) {
            return true;
        }
        else {
            return false;
        }
    }

    public void stop() {
        imageView.clearAnimation();
    }

    public void start () {
        // Moves the image from 50 pixels left of its layout position to 50 pixels right of it over
        // 800 ms. The reverse repeat mode then runs it back, and fill-after keeps the last offset.
        animation = new TranslateAnimation(-50, 50, 0, 0);
        animation.setDuration(800); // animation duration
        animation.setFillAfter(true);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE); // repeat animation (left to right, right to left )

        imageView.startAnimation(animation);
    }



}
