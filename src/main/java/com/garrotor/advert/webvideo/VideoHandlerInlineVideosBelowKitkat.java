/*
 * For Honeycomb up to KitKat, inline teardown also removes leftover inline-video audio-focus
 * listeners from the application context's AudioManager.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;

public class VideoHandlerInlineVideosBelowKitkat extends VideoHandlerInlineVideos {

	public VideoHandlerInlineVideosBelowKitkat(VideoWebView webView) {
		super(webView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Context appContext = webView.getContext().getApplicationContext();
		Reflection.clearAudioManagerInlineVideos(appContext);
	}

}
