/*
 * On top of the base teardown, clears fullscreen-video audio-focus listeners before KitKat.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;

public class VideoHandlerFullscreenBelowKitkat extends VideoHandlerFullscreen {

	private Context context;
	
	public VideoHandlerFullscreenBelowKitkat(Context context, VideoWebChromeClient client) {
		super(client);
		
		this.context = context;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears through three contexts, the handler's, the web view's and the application's,
		// covering each AudioManager they return.
		Reflection.clearAudioManagerFullscreenVideos(context);

		VideoWebView webView = client.getWebView();
		if (webView != null) {
			Context webViewContext = webView.getContext();
			Reflection.clearAudioManagerFullscreenVideos(webViewContext);
		}
		
		Context appContext = context.getApplicationContext();
		Reflection.clearAudioManagerFullscreenVideos(appContext);
	}
	
}
