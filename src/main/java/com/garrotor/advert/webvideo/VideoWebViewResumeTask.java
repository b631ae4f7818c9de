/*
 * Task that takes transient music-stream audio focus, gives the view input focus, then resumes it.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.media.AudioManager;

import com.garrotor.advert.Logger;

public class VideoWebViewResumeTask implements VideoWebViewTask
{
	public VideoWebViewResumeTask()
	{
		
	}

	@Override
	public void process(VideoWebView webView)
	{
		Logger.logDebug("Resuming video web view " + webView.hashCode());
		AudioManager am = (AudioManager) webView.getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		webView.requestFocus();
		// Does nothing unless the view was paused; it then clears the paused flag.
		webView.resume();
	}
}
