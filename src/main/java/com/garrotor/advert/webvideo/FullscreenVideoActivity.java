/*
 * Hosts a video that a VideoWebChromeClient hands over for fullscreen playback, in a black,
 * title-less window that keeps the screen on. onCreate takes the client from the intent data, asks
 * it to attach its video view, then builds a VideoHandler and listens for playback completion.
 * Resume and pause are forwarded to the handler. The handler is torn down when the activity pauses
 * while finishing, or when the video container turns invisible after a pause.
 */
package com.garrotor.advert.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivityBase;

public class FullscreenVideoActivity extends AdActivityBase implements MediaPlayer.OnCompletionListener {

	private VideoHandler videoHandler;

	private VideoWebChromeClient videoWebChromeClient;

	/**
	 * Set in onPause and cleared in onResume, so the container can tell a view hidden after a
	 * pause from other visibility changes.
	 */
	private boolean paused = false;
	
	public static class FullscreenVideoActivityData {

		private VideoWebChromeClient videoWebChromeClient;
		
		public FullscreenVideoActivityData(VideoWebChromeClient videoWebChromeClient) {
			this.videoWebChromeClient = videoWebChromeClient;
		}
		
		public VideoWebChromeClient getVideoWebChromeClient() {
			return videoWebChromeClient;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();

		activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FullscreenVideoActivityData data = (FullscreenVideoActivityData) getIntentData();

		videoWebChromeClient = data.getVideoWebChromeClient();
		if (videoWebChromeClient == null) {
			activity.finish();
		} else if (!videoWebChromeClient.addFullscreenVideoView(this)) {
			videoWebChromeClient = null;
			activity.finish();
		} else {
			videoHandler = VideoFactory.createVideoHandlerFullscreen(getActivity(), videoWebChromeClient);
			videoWebChromeClient.setOnCompletionListener(this);
		}

		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public Object getSystemService(String name) {
		// Every service except the window manager comes from the web view's original context,
		// while window lookups stay bound to this activity.
		if (!name.equals(Context.WINDOW_SERVICE) && videoWebChromeClient != null) {
			VideoWebView webView = videoWebChromeClient.getWebView();
			if (webView != null) {
				return webView.getOriginalContext().getSystemService(name);
			}
		}
		return super.getSystemService(name);
	}

	@Override
	public void onResume() {
		paused = false;
		super.onResume();

		if (videoHandler != null) {
			videoHandler.onResume();
		}
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();

		if (videoHandler != null) {
			videoHandler.onPause();
		}

		// Destroying only when finishing lets a plain pause keep the video for a later resume.
		if (getActivity().isFinishing()) {
			destroyVideo();
		}
	}

	private void destroyVideo() {
		if (videoHandler != null) {
			videoHandler.onDestroy();
			// Nulling the handler means a second call, from onPause or from the container, does
			// nothing.
			videoHandler = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		getActivity().finish();
	}

	public void setVideoView(View fullscreenVideoView) {
		VideoViewContainer container = new VideoViewContainer(getActivity());
		container.setBackgroundResource(android.R.color.black);
		container.addView(fullscreenVideoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getActivity().setContentView(container);
	}

	private class VideoViewContainer extends FrameLayout {

		public VideoViewContainer(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);

			// A container hidden while paused means the video is gone, so it is destroyed and the
			// activity closed; the isFinishing check avoids a second finish.
			if (visibility != View.VISIBLE && paused) {
				destroyVideo();
				Activity activity = getActivity();
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}

	}

}
