package com.talvetix.media;

/**
 * Receives the playback state of MediaService, on the main thread.
 */
public interface MediaServiceListener {
    public void onBuffering();

    public void onBufferingUpdate(int percent);

    public void onPlaying(String metaData);

    public void onPaused();

    public void onStopped();
}
