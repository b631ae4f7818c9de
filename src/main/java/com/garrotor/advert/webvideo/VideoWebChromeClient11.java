/*
 * Fullscreen video handling for the API 11-18 path: when the page shows a custom view that is a
 * FrameLayout, it pauses any saved VideoPlayer video, saves the view and callback, and starts
 * FullscreenVideoActivity through AdActivity.createIntent with itself as data. The activity then
 * calls addFullscreenVideoView to take the saved view, and removeFullscreenVideoView or
 * onHideCustomView tears it down by emptying its parent, clearing the focused child's listeners
 * and notifying the callback. Pausing reaches the WebView's internal video surface by reflection.
 */
package com.garrotor.advert.webvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * WebChromeClient for API levels 11-18. <br/>
 * Contains logic necessary to display videos in fullscreen.
 *
 */
public class VideoWebChromeClient11 extends VideoWebChromeClient {

	private View fullscreenVideoView;
	/**
	 * Non-null exactly while a fullscreen session is open; a second show request during that time
	 * ends the session instead of starting another.
	 */
	private CustomViewCallback customViewCallback;

	public VideoWebChromeClient11(VideoWebView videoWebView) {
		super(videoWebView);
	}

	//=======================================================================================

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);

		// The shared player may not exist, hence the null check; when it does, its saved video is
		// paused before fullscreen begins.
		VideoPlayer videoPlayer = VideoPlayer.tryGetInstance();
		if(videoPlayer != null) {
			videoPlayer.pauseSavedVideo();
		}

		Logger.logDebug("VideoWebChromeClient - API 11-18 - onShowCustomView");

		if (view instanceof FrameLayout) {
			if (customViewCallback != null) {
				//Immediately stop, something's not right
				onHideCustomView();
			} else {
				//Save references
				this.fullscreenVideoView = view;
				this.customViewCallback = callback;
				//Start fullscreen activity
				Context context = videoWebView.getContext();
				// Only this client travels in the intent data; the activity later calls
				// addFullscreenVideoView on it to fetch fullscreenVideoView.
				Intent intent = AdActivity.createIntent(context, FullscreenVideoActivity.class.getName(), new FullscreenVideoActivity.FullscreenVideoActivityData(this), false);
				// The context from getContext() only builds the intent; the activity is launched
				// from the web view's activity context.
				videoWebView.getActivityContext().startActivity(intent);
			}
		}
	}

	@Override
	public void onHideCustomView() {
		super.onHideCustomView();
		Logger.logDebug("VideoWebChromeClient - API 11-18 - onHideCustomView");

		if (fullscreenVideoView != null) {
			//Detach the fullscreen view and clear the focused child's listeners
			View focused = ((FrameLayout)fullscreenVideoView).getFocusedChild();
			ViewParent parent = fullscreenVideoView.getParent();
			// removeAllViews empties the whole parent container, not only the fullscreen view.
			if (parent instanceof ViewGroup) {
				((ViewGroup)parent).removeAllViews();
			}
			if (focused != null) {
				Reflection.clearViewListenerInfo(focused);
			}
		}

		//Notify the callback unless it belongs to chromium
		if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
			// Callbacks whose class name contains ".chromium." are skipped; every other callback
			// is told the custom view was hidden.
			customViewCallback.onCustomViewHidden();
		}

		//Clear references
		fullscreenVideoView = null;
		customViewCallback = null;
	}

	//=======================================================================================

	@Override
	protected boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");
		// Succeeds only while a saved view exists and has no parent; after onHideCustomView it
		// returns false.
		if (fullscreenVideoView != null && fullscreenVideoView.getParent() == null) {
			Activity activity = fullscreenVideo.getActivity();
			fullscreenVideo.setVideoView(fullscreenVideoView);

			// The fullscreen activity becomes the web view's activity context until
			// removeFullscreenVideoView resets it to null.
			videoWebView.setFullscreenActivityContext(activity);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void removeFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");

		// Detaching is left to onHideCustomView, which empties the view's parent before the
		// references are cleared.
		onHideCustomView();
		videoWebView.setFullscreenActivityContext(null);
	}

	@Override
	protected void pauseFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");

		if (fullscreenVideoView != null) {
			View videoView = ((FrameLayout)fullscreenVideoView).getFocusedChild();
			try {
				//Pause video via reflection
				Field f = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
				f.setAccessible(true);
				Class<?> h5v = f.getType().getSuperclass();//<-- expected to be the HTML5VideoView
				Method pause = h5v.getMethod("pause");
				// this$0 yields the outer video object of the surface view; a null child, a child
				// of another class, or a missing class, field or method throws, and the catch only
				// logs, leaving playback running.
				Object videoPlayer = f.get(videoView);
				pause.invoke(videoPlayer);
			} catch (Exception e) {
				Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
			}
		}
	}

	@Override
	protected void showFullscreenMediaControls() {
		//No-op
	}

}
