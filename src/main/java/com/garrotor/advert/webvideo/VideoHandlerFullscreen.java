/*
 * Drives a fullscreen video through its chrome client. Resume runs the resume task on the client's
 * web view, pause pauses the fullscreen view, and destroy removes the view and drops the
 * completion listener.
 */
package com.garrotor.advert.webvideo;

public class VideoHandlerFullscreen implements VideoHandler {

	protected VideoWebChromeClient client;
	
	public VideoHandlerFullscreen(VideoWebChromeClient client) {
		this.client = client;
	}
	
	@Override
	public void onResume() {
		VideoWebView webView = client.getWebView();
		if (webView != null) {
			new VideoWebViewResumeTask().process(webView);
		}
	}

	@Override
	public void onPause() {
		client.pauseFullscreenVideoView();
	}

	@Override
	public void onDestroy() {
		client.removeFullscreenVideoView();
		client.setOnCompletionListener(null);
	}

}
