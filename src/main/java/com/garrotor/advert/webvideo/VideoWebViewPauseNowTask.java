/*
 * Task that pauses the given web view at once, skipping the fullscreen check that pause() applies.
 */
package com.garrotor.advert.webvideo;

import com.garrotor.advert.Logger;

public class VideoWebViewPauseNowTask implements VideoWebViewTask
{
	public VideoWebViewPauseNowTask()
	{
		
	}

	@Override
	public void process(VideoWebView webView)
	{
		Logger.logDebug("Pausing video web view " + webView.hashCode());
		webView.pauseNow();
	}
}
