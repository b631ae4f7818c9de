package com.garrotor.advert.webvideo;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.garrotor.advert.Logger;

/**
 * A task run on a VideoWebView that tears it down.
 */
public class VideoWebViewDestroyTask implements VideoWebViewTask
{
	public VideoWebViewDestroyTask()
	{
		
	}

	/**
	 * Detaches the web view from its parent and destroys it. A web view already destroyed is left
	 * alone, so the task may run twice on the same view.
	 */
	@Override
	public void process(VideoWebView webView)
	{
		if (webView.isDestroyed())
			return;
		Logger.logDebug("Destroying video web view " + webView.hashCode());
		ViewParent parent = webView.getParent();
		if (parent instanceof ViewGroup)
		{
			((ViewGroup) parent).removeView(webView);
		}
		// Stop loading first; the view must not be used after destroy.
		webView.stopLoading();
		webView.destroy();
	}
}
