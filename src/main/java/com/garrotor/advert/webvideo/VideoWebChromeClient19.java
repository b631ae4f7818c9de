/*
 * Fullscreen video handling for the API 19+ path, following the same sequence as the API 11-18
 * client: a FrameLayout custom view and its callback are saved, FullscreenVideoActivity is started
 * with this client as data, and the activity later claims the view through addFullscreenVideoView
 * and releases it through removeFullscreenVideoView. Here removal detaches only the saved view
 * from its parent, onHideCustomView does no view cleanup, and adding leaves the web view's
 * activity context unchanged. Pausing and the media-control helpers reach the internal
 * ContentVideoView through reflection on the focused child of the saved FrameLayout.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Keeps one fullscreen session at a time in the two fields below; no shared VideoPlayer is paused
 * on show.
 */
public class VideoWebChromeClient19 extends VideoWebChromeClient {

	private View fullscreenVideoView;
	/**
	 * Non-null exactly while a session is open; onShowCustomView relies on it to reject
	 * overlapping requests.
	 */
	private CustomViewCallback customViewCallback;

	public VideoWebChromeClient19(VideoWebView videoWebView) {
		super(videoWebView);
	}

	//=======================================================================================

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);
		Logger.logDebug("VideoWebChromeClient - API 19+ - onShowCustomView");

		if (view instanceof FrameLayout) {
			// A show arriving while a session is open ends that session rather than starting
			// another, and the new view is not kept.
			if (customViewCallback != null) {
				//Immediately stop, something's not right
				onHideCustomView();
			} else {
				//Save references
				this.fullscreenVideoView = view;
				this.customViewCallback = callback;
				//Start fullscreen activity
				Context context = videoWebView.getContext();
				// FullscreenVideoActivityData carries this client so the activity can call the
				// protected hooks back on it.
				Intent intent = AdActivity.createIntent(context, FullscreenVideoActivity.class.getName(), new FullscreenVideoActivity.FullscreenVideoActivityData(this), false);
				videoWebView.getActivityContext().startActivity(intent);
			}
		}
	}

	@Override
	public void onHideCustomView() {
		super.onHideCustomView();
		Logger.logDebug("VideoWebChromeClient - API 19+ - onHideCustomView");

		//Notify the callback unless it belongs to chromium
		if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
			// Callbacks from classes whose name contains ".chromium." are not called here; all
			// others are told the view was hidden.
			customViewCallback.onCustomViewHidden();
		}

		//Clear references
		fullscreenVideoView = null;
		// Clearing both fields lets onShowCustomView accept the next session.
		customViewCallback = null;
	}

	//=======================================================================================

	@Override
	protected boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");
		// Succeeds only while a saved view exists and is not attached to any parent; otherwise the
		// activity gets false.
		if (fullscreenVideoView != null && fullscreenVideoView.getParent() == null) {
			fullscreenVideo.getActivity();
			fullscreenVideo.setVideoView(fullscreenVideoView);

			// fixFullscreenMediaControls only logs, so no controls are changed when the view is
			// added.
			fixFullscreenMediaControls(fullscreenVideo);

			return true;
		}
		return false;
	}

	@Override
	protected void removeFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");
		if (fullscreenVideoView != null) {
			ViewParent vp = fullscreenVideoView.getParent();
			// Only the fullscreen view is removed, leaving any siblings in its parent;
			// onHideCustomView then notifies the callback and clears the references.
			if (vp != null && vp instanceof ViewGroup) {
				((ViewGroup)vp).removeView(fullscreenVideoView);
			}
		}

		onHideCustomView();
		// The web view's activity context is reset to null on every removal.
		videoWebView.setFullscreenActivityContext(null);
	}

	@Override
	protected void pauseFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

		if (fullscreenVideoView != null) {
			View videoView = ((FrameLayout)fullscreenVideoView).getFocusedChild();
			try {
				//Pause video via reflection
				Field f = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView").getDeclaredField("this$0");
				f.setAccessible(true);
				Class<?> h5v = f.getType();//<-- com.android.org.chromium.content.browser.ContentVideoView
				Method pause = h5v.getMethod("pause");
				// this$0 yields the ContentVideoView that owns the surface; a null child, a child
				// of another class, or a missing class, field or method throws, and the catch only
				// logs, leaving playback running.
				Object videoPlayer = f.get(videoView);
				pause.invoke(videoPlayer);
			} catch (Exception e) {
				Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
			}
		}
	}

	@Override
	protected void showFullscreenMediaControls() {
		Logger.logDebug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
		// With a saved view nothing happens; only its absence is reported.
		if (fullscreenVideoView != null) {
			//Nothing to do
		} else {
			Logger.logWarning("Failed to show fullscreen media controls.");
		}
	}

	/**
	 * Only writes a debug log; the controls are left as they are.
	 */
	private void fixFullscreenMediaControls(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - fixFullscreenMediaControls");
		//No-op
	}

	/**
	 * Builds a new FullScreenControls for the ContentVideoView by reflection, installs it through
	 * the private setControls, then enables and shows it; any reflective failure is caught and
	 * logged.
	 */
	private void fixFullscreenMediaControlsWithSetter(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - fixFullscreenMediaControls");
		if (fullscreenVideoView != null) {
			View videoView = ((FrameLayout)fullscreenVideoView).getFocusedChild();
			try {
				Field f = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView").getDeclaredField("this$0");
				f.setAccessible(true);
				Class<?> h5v = f.getType();//<-- com.android.org.chromium.content.browser.ContentVideoView
				Method setControls = h5v.getDeclaredMethod("setControls", Class.forName("com.android.org.chromium.content.browser.ContentVideoViewControls"));
				setControls.setAccessible(true);

				Class<?> c = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$FullScreenControls");
				Constructor<?> ctr = c.getConstructor(Context.class, View.class);
				Method setEnabled = c.getMethod("setEnabled", boolean.class);
				Method show = c.getMethod("show");

				Object contentView = f.get(videoView);
				// The constructor arguments are the fullscreen activity object and the
				// ContentVideoView read through this$0.
				Object fullscreenControls = ctr.newInstance(fullscreenVideo, contentView);
				setControls.invoke(contentView, fullscreenControls);
				setEnabled.invoke(fullscreenControls, true);
				show.invoke(fullscreenControls);
			} catch (Exception e) {
				Logger.logWarning("Failed to fix fullscreen media controls. Not instance of ContentVideoView!?", e);
			}
		}
	}

	/**
	 * Instead of creating controls, it enables and shows the object already held in the private
	 * mControls field; if that field is null, invoke throws and the warning is logged.
	 */
	private void fixFullscreenMediaControlsWithField(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - fixFullscreenMediaControls");
		if (fullscreenVideoView != null) {
			View videoView = ((FrameLayout)fullscreenVideoView).getFocusedChild();
			try {
				Field f = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView").getDeclaredField("this$0");
				f.setAccessible(true);
				Class<?> h5v = f.getType();//<-- com.android.org.chromium.content.browser.ContentVideoView
				Field ctrl = h5v.getDeclaredField("mControls");
				ctrl.setAccessible(true);

				Class<?> c = Class.forName("com.android.org.chromium.content.browser.ContentVideoViewControls");
				Method setEnabled = c.getMethod("setEnabled", boolean.class);
				Method show = c.getMethod("show");

				Object contentView = f.get(videoView);
				Object fullscreenControls = ctrl.get(contentView);
				setEnabled.invoke(fullscreenControls, true);
				show.invoke(fullscreenControls);
			} catch (Exception e) {
				Logger.logWarning("Failed to fix fullscreen media controls. Not instance of ContentVideoView!?", e);
			}
		}
	}
}
