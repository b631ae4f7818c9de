package com.garrotor.advert.webvideo;

import android.webkit.WebView;

/**
 * Interface for the WebVideo handler classes.
 *
 */
public interface VideoWebClientHandler {

	/**
	 * Indicates if the handler wants the last video to be paused via reflection.
	 *
	 * @return true if the handler wants the last video paused via reflection
	 */
	public boolean useReflectionToPauseLastVideo();

	/**
	 * Called when a web page finishes loading.
	 */
	public void onPageFinished(WebView view, String url);

	/**
	 * Called when the VideoWebView changes the web content page.
	 * Handlers can use this event, and register any additional JS event listeners, etc.
	 */
	public void webViewHasChanged();

}
