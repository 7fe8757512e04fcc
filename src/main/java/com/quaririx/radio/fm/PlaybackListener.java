/*
 * Callback that the station list runs just before it plays a tapped station.
 */
package com.quaririx.radio.fm;

public interface PlaybackListener {
    public void onComplete();
 }
