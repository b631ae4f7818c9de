/*
 * Chooses video-handling components by Android API level, with Honeycomb and KitKat as the
 * boundaries. Devices below Honeycomb, from Honeycomb up to KitKat, and KitKat or later each get
 * their own handler and chrome client. Web clients differ only in the middle range.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public class VideoFactory {

	public static VideoHandler createVideoHandler(Context appContext, VideoWebView webView) {
		// An API 16 device fails this test and passes the next, so it gets
		// VideoHandlerInlineVideosBelowKitkat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new VideoHandlerInlineVideos(webView);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new VideoHandlerInlineVideosBelowKitkat(webView);
		}
		return new VideoHandlerOldAndroids(webView);
	}

	public static VideoHandler createVideoHandlerFullscreen(Context context, VideoWebChromeClient videoWebChromeClient) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return new VideoHandlerFullscreenBelowKitkat(context, videoWebChromeClient);
		}
		return new VideoHandlerFullscreen(videoWebChromeClient);
	}

	public static VideoWebClientHandler createWebClient() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.KITKAT) {
			return new VideoWebClientInlineVideos();
		}
		return createDefaultWebClient();
	}

	private static VideoWebClientHandler createDefaultWebClient() {
		// The default client does nothing when a page finishes and never pauses videos by
		// reflection.
		return new VideoWebClientHandler() {
			@Override
			public void onPageFinished(WebView view, String url) {}
			
			@Override
			public boolean useReflectionToPauseLastVideo() {
				return false;
			}
			
			@Override
			public void webViewHasChanged() {}
		};
	}

	public static VideoWebChromeClient createWebChromeClient(VideoWebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// No chrome client is made from KitKat on, so callers must accept null.
			return null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new VideoWebChromeClient11(webView);
		}
		return new VideoWebChromeClient8(webView);
	}

}
