/*
 * Web view client that forwards page-finished events and change notices to a handler made once by
 * VideoFactory, and reports that handler's reflection-pause choice.
 */
package com.garrotor.advert.webvideo;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VideoWebViewClient extends WebViewClient
{
	private VideoWebClientHandler handler;
	
	public VideoWebViewClient()
	{
		super();
		handler = VideoFactory.createWebClient();
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		handler.onPageFinished(view, url);
	}
	
	/**
	 * VideoWebView.setWebViewClient reads this to decide whether to add the video-events
	 * JavaScript interface.
	 */
	public boolean useReflectionToPauseLastVideo()
	{
		return handler.useReflectionToPauseLastVideo();
	}
	
	public void notifyWebViewChanged()
	{
		handler.webViewHasChanged();
	}
}
