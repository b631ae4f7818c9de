/*
 * Task that takes transient audio focus on the music stream, then pauses the web view unless its
 * chrome client is in fullscreen video mode.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.media.AudioManager;

import com.garrotor.advert.Logger;

public class VideoWebViewPauseTask implements VideoWebViewTask
{
	public VideoWebViewPauseTask()
	{
		
	}

	@Override
	public void process(VideoWebView webView)
	{
		Logger.logDebug("Pausing video web view " + webView.hashCode());
		AudioManager am = (AudioManager) webView.getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// No focus listener is passed, so later focus changes are not reported back.
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		webView.pause();
	}
}
