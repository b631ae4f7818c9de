/*
 * Runs as an AsyncTask that takes string arguments on a background thread. It holds a context, an
 * AdVideoView and its preload listener from the constructor, plus a string-keyed map of views that
 * starts empty.
 */
package com.elrilor.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.elrilor.view.AdVideoView;

import java.util.HashMap;

public class VideoPreloadTask extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private AdVideoView mVideoView;
    private HashMap<String, AdVideoView> mVideos;
    private AdVideoView.AdVideoPreloadedListener adVideoPreloadedListener;
    private boolean isPrepared;
    private int mCounter;


    public VideoPreloadTask(Context context, AdVideoView videoView, AdVideoView.AdVideoPreloadedListener adVideoPreloadedListener) {
        mContext = context;
        mVideoView = videoView;
        this.adVideoPreloadedListener = adVideoPreloadedListener;
        mVideos = new HashMap<String, AdVideoView>();
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only the first argument is read; executing with none throws
        // ArrayIndexOutOfBoundsException here.
        String param = params[0];
        return null;
    }
}
