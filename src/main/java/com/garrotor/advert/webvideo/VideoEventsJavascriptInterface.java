package com.garrotor.advert.webvideo;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * <p>
 * Javascript interface to receive events from video
 * elements inside of WebView
 * </p>
 */
public class VideoEventsJavascriptInterface {

	private WebView webView;
	
	public VideoEventsJavascriptInterface(WebView webView) {
		this.webView = webView;
	}
	
	@JavascriptInterface
	public void play() {
		// JavaScript interface calls arrive on a background thread, so the work is posted to the
		// web view's thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				VideoPlayer.getInstance().saveCurrentPlayingVideo(webView.getHandler());
			}
		});
	}
	
}
