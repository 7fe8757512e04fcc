/*
 * Stand-in for the AAC decoder library's player (no registry serves that native decoder and audio
 * renderer). It decodes nothing: playAsync opens the stream on its own thread and reads it until
 * stop, reporting playerStarted, playerException and playerStopped as the real player does.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;

public class MultiPlayer {

    private final PlayerCallback callback;
    private volatile boolean stopped;

    /**
     * Never calls playerPCMFeedBuffer or playerMetadata; the library player reports both.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread() {
            public void run() {
                try (InputStream stream = new URL(url).openStream()) {
                    callback.playerStarted();
                    byte[] buffer = new byte[4096];
                    while (!stopped && stream.read(buffer) != -1) {
                        // the audio would be decoded and played here
                    }
                    callback.playerStopped(0);
                } catch (Exception e) {
                    callback.playerException(e);
                }
            }
        }.start();
    }

    public void stop() {
        stopped = true;
    }
}
