package com.garrotor.advert.webvideo;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * WebViewClient handler to support inline video playing.
 *
 * @see VideoWebView
 */
public class VideoWebClientInlineVideos implements VideoWebClientHandler {

	/**
	 * Set after the first injection; before it there is no registration function to re-run.
	 */
	private boolean jsInjected = false;
	private WeakReference<WebView> webViewRef = new WeakReference<WebView>(null);

	//Public methods
	//=======================================================================================

	@Override
	public void onPageFinished(WebView view, String url) {
		// Each finished page is a new document without the script functions, so they are
		// defined again and the listeners registered.
		injectAndCallJavascriptVideoEvents(view);
		jsInjected = true;
	}

	@Override
	public boolean useReflectionToPauseLastVideo() {
		return true;
	}

	@Override
	public void webViewHasChanged() {
		registerVideoEvents();
	}

	//Private methods
	//=======================================================================================

	private void injectAndCallJavascriptVideoEvents(WebView view) {

		StringBuilder v = new StringBuilder();
		v.append("javascript:");
		v.append("function videoPlayEventHandler(){");
		// android_videoEvents must be exposed to the page as a JavaScript interface, or each play
		// event fails in the page script.
		v.append("android_videoEvents.play();");
		v.append("} function registerVideoEvents(){");
		v.append("var videos = document.getElementsByTagName(\"video\");");
		v.append("for (var i = 0; i < videos.length; i++){");
		v.append("videos[i].addEventListener(\"play\", videoPlayEventHandler, false);");
		v.append("}");
		v.append("}");
		v.append("registerVideoEvents();");

		//Execute script
		view.loadUrl(v.toString());
		// A weak reference so this handler does not keep the WebView alive after it is released.
		webViewRef = new WeakReference<WebView>(view);
	}

	private void registerVideoEvents() {
		// Does nothing before the first injection, since the script function would not yet exist
		// in the page.
		if (jsInjected) {
			WebView view = webViewRef.get();
			if (view != null) {
				view.loadUrl("javascript:registerVideoEvents();");
			}
		}
	}

}
