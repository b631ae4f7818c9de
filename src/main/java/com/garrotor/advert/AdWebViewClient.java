/*
 * Web view client that tells an MRAIDBridge when an ad page is ready and when the page asks for
 * mraid.js. Each page start clears a ready flag. The first finish after that sets the bridge to
 * the subclass's loaded state and calls onReady, unless that state is WEBVIEW_DESTROYED, and then
 * forwards the finish to a weakly held listener. Requests for mraid.js get an empty body, and the
 * bridge is told on the main thread.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.webvideo.VideoWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class AdWebViewClient extends VideoWebViewClient {
	
	/**
	 * Limits the ready report to once per page load; onPageStarted resets it.
	 */
	private boolean mraidReadyReported = false;
	protected MRAIDBridge mraidBridge;
	private WeakReference<PageFinishedListener> pageFinishedListener = new WeakReference<AdWebViewClient.PageFinishedListener>(null);
	
	public AdWebViewClient(MRAIDBridge mraidBridge) {
		this.mraidBridge = mraidBridge;
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mraidReadyReported = false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		reportMraidReady();
		notifyPageFinishedListener(view, url);
	}

	private void notifyPageFinishedListener(WebView view, String url) {
		PageFinishedListener listener = pageFinishedListener.get();
		if (listener != null) {
			listener.onPageFinished(view, url);
		}
	}


	private void reportMraidReady() {
		if (!mraidReadyReported) {
			MRAIDBridge.InternalState newState = getMraidLoadedState();
			// A WEBVIEW_DESTROYED state is not reported, but the flag is still set, so later
			// finishes of the same load are ignored.
			if (newState != MRAIDBridge.InternalState.WEBVIEW_DESTROYED) {
				mraidBridge.setStateAndNotify(getMraidLoadedState());
				mraidBridge.onReady();
			}
			mraidReadyReported = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadResource(WebView view, String url) {
		if (isUrlMraid(url)) {
			onMraidRequested();
		}
		super.onLoadResource(view, url);
	}


	public abstract MRAIDBridge.InternalState getMraidLoadedState();


	public interface PageFinishedListener {
		void onPageFinished(WebView view, String url);
	}
	
	public void setPageFinishedListener(WeakReference<PageFinishedListener> wListener) {
		pageFinishedListener = wListener;
	}

	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (isUrlMraid(url)) {
			onMraidRequested();
			// serve an empty body in place of mraid.js
			return new WebResourceResponse("text/html", "utf-8", new InputStream() {
				@Override
				public int read() throws IOException {
					// Reporting end of data on the first read makes the response body empty.
					return -1;
				}
			});
		} else {	
			return super.shouldInterceptRequest(view, url);
		}
	}


	private boolean isUrlMraid(String url) {
		// Matching is by suffix only: "x/mraid.js" matches, but "mraid.js?v=2" does not.
		return url.endsWith("mraid.js");
	}

	private void onMraidRequested() {
		// shouldInterceptRequest runs off the UI thread, so the bridge call is posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				mraidBridge.onMraidJsRequested();
			}
		});
	}
}
