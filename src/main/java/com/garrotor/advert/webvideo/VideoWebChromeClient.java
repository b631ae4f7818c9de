/*
 * Base WebChromeClient for a VideoWebView: it tracks whether the page has entered fullscreen video
 * through the custom-view callbacks, supplies an indeterminate spinner as the video loading view,
 * and cancels JavaScript alert, confirm and prompt dialogs when the WebView's context is not an
 * Activity. Subclasses override the two-argument onShowCustomView and onHideCustomView, calling
 * these versions first so the fullscreen flag stays in step. They also implement four abstract
 * hooks: one attaches the fullscreen view to a FullscreenVideoActivity, and the others remove it,
 * pause it and show its controls. destroy() drops the web view and listener references, after
 * which getWebView returns null.
 */
package com.garrotor.advert.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garrotor.advert.Logger;

/**
 * Abstract base class for the WebChromeClient supporting the VideoWebView.
 *
 * @see VideoWebView
 */
public abstract class VideoWebChromeClient extends WebChromeClient {

	/**
	 * Set by onShowCustomView and cleared by onHideCustomView; a subclass overriding either must
	 * call super or this flag goes stale.
	 */
	private boolean inFullscreenVideoMode = false;
	protected VideoWebView videoWebView;
	/**
	 * Stored for subclasses; only the pre-11 client forwards VideoView completion events to it.
	 */
	protected MediaPlayer.OnCompletionListener listener;
	/**
	 * Last spinner handed out by getVideoLoadingProgressView; the pre-11 client hides, detaches
	 * and nulls it once the video is prepared.
	 */
	protected View progressView;

	public VideoWebChromeClient(VideoWebView videoWebView) {
		this.videoWebView = videoWebView;
	}

	//Private methods
	//=======================================================================================

	private boolean closeJsDialogIfCantDisplay(Context context, JsResult result) {
		// A dialog needs an Activity window, so with any other context the JS result is cancelled
		// here and the page's dialog call gets a cancel answer; true tells the caller the event is
		// already handled.
		boolean cancelled = false;
		if (!(context instanceof Activity)) {
			Logger.logWarning("Cannot create a dialog, the WebView context is not an Activity");
			result.cancel();
			cancelled = true;
		}
		return cancelled;
	}

	//Public methods
	//=======================================================================================

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Returning true means this client has settled the result; otherwise the default
		// WebChromeClient handling runs.
		if(closeJsDialogIfCantDisplay(view.getContext(), result)) {
			return true;//Dialog closed, we're done in here
		} else {
			return super.onJsAlert(view, url, message, result);
		}
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		if(closeJsDialogIfCantDisplay(view.getContext(), result)) {
			return true;
		} else {
			return super.onJsConfirm(view, url, message, result);
		}
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if(closeJsDialogIfCantDisplay(view.getContext(), result)) {
			return true;
		} else {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.listener = listener;
	}

	public boolean isInFullscreenVideoMode() {
		return inFullscreenVideoMode;
	}

	@Override
	public View getVideoLoadingProgressView() {
		// A new spinner is built on every call, sized to wrap content, using the video web view's
		// context, so videoWebView must still be set, i.e. this must run before destroy().
		ProgressBar view = new ProgressBar(videoWebView.getContext());
		view.setIndeterminate(true);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressView = view;
		return progressView;
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The requested orientation is dropped; both show variants funnel into the two-argument
		// one, so subclasses override only that.
		onShowCustomView(view, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		inFullscreenVideoMode = true;
	}

	@Override
	public void onHideCustomView() {
		inFullscreenVideoMode = false;
	}

	/**
	 * Fullscreen callbacks must not arrive after this, because the subclasses dereference
	 * videoWebView when starting the fullscreen activity.
	 */
	public void destroy() {
		videoWebView = null;
		listener = null;
	}

	public VideoWebView getWebView() {
		return videoWebView;
	}

	//Abstract/Protected methods
	//=======================================================================================

	protected abstract boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideoActivity);
	protected abstract void removeFullscreenVideoView();
	protected abstract void pauseFullscreenVideoView();
	protected abstract void showFullscreenMediaControls();

}
