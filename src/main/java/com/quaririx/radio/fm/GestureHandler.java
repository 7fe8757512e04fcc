/*
 * A GestureDetector listener that passes an empty string to handleGesture from every touch
 * callback, and handleGesture has an empty body here. A long press also calls
 * RadioListView.showDeleteConfirm().
 */
package com.quaririx.radio.fm;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    public void handleGesture(String gesture) {
    }


    @Override
    public boolean onDown(MotionEvent event) {
        handleGesture("");

        // Returning true from onDown lets GestureDetector go on to deliver the scroll, fling and
        // tap callbacks for this touch.
        return true;
    }


    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {
        handleGesture("");
        return true;
    }


    @Override
    public void onLongPress(MotionEvent e) {
        handleGesture("");
        RadioListView.showDeleteConfirm();
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        handleGesture("");
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        handleGesture("");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        handleGesture("");
        return true;
    }


}
