/*
 * Fullscreen video handling for the API <11 path, where the custom view's focused child must be a
 * VideoView: the client registers itself as that VideoView's prepared, completion and error
 * listener, then starts FullscreenVideoActivity with itself as data. When the activity claims the
 * view through addFullscreenVideoView, a MediaController is created on the activity and attached;
 * once the player reports prepared, the loading spinner is removed and the controls shown.
 * Completion is forwarded to the listener set through setOnCompletionListener, and pausing calls
 * the VideoView directly, without reflection.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.Logger;

/**
 * WebChromeClient for API levels below 11. <br/>
 * Contains logic necessary to display videos in fullscreen.
 *
 */
public class VideoWebChromeClient8 extends VideoWebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private View fullscreenVideoView;
	private CustomViewCallback customViewCallback;
	private VideoView videoView;
	/**
	 * Created in fixFullscreenMediaControls during add; null before that and after
	 * onHideCustomView, when showFullscreenMediaControls only warns.
	 */
	private MediaController mediaControls;

	public VideoWebChromeClient8(VideoWebView videoWebView) {
		super(videoWebView);
	}

	//=======================================================================================

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);

		Logger.logDebug("VideoWebChromeClient - API <11 - onShowCustomView");

		if (view instanceof FrameLayout) {
			if (customViewCallback != null) {
				//Immediately stop, something's not right
				onHideCustomView();
			} else {
				//Save references
				this.fullscreenVideoView = view;
				this.customViewCallback = callback;

				View vv = ((FrameLayout)view).getFocusedChild();
				// A FrameLayout without a focused VideoView cannot be driven here, so the session
				// is cancelled at once.
				if (vv instanceof VideoView) {
					//Then register events
					videoView = (VideoView)vv;
					// Listeners are set before the activity starts so prepared, completion and
					// error events reach this client.
					videoView.setOnPreparedListener(this);
					videoView.setOnCompletionListener(this);
					videoView.setOnErrorListener(this);

					//Start fullscreen activity
					Context context = videoWebView.getContext();
					Intent intent = AdActivity.createIntent(context, FullscreenVideoActivity.class.getName(), new FullscreenVideoActivity.FullscreenVideoActivityData(this), false);
					videoWebView.getActivityContext().startActivity(intent);
				} else {
					//Cancel
					onHideCustomView();
					// onHideCustomView has already notified and cleared the callback saved just
					// above, so the next show can start fresh.
					Logger.logWarning("Failed to show fullscreen video. Not instance of VideoView!?");
				}
			}
		}
	}

	@Override
	public void onHideCustomView() {
		super.onHideCustomView();
		Logger.logDebug("VideoWebChromeClient - API <11 - onHideCustomView");

		//Notify the callback unless it belongs to chromium
		if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
			customViewCallback.onCustomViewHidden();
		}

		//Clear references
		fullscreenVideoView = null;
		customViewCallback = null;
		videoView = null;
		// Controls go with the session; a new MediaController is built on the next add.
		mediaControls = null;
	}

	//=======================================================================================

	@Override
	public void onPrepared(MediaPlayer mp) {
		//Buffering is done, hide loading ui
		progressView.setVisibility(View.GONE);
		// Assumes getVideoLoadingProgressView ran earlier; the spinner is hidden, detached from
		// any parent and released.
		ViewParent vp = progressView.getParent();
		if (vp != null && vp instanceof ViewGroup) {
			((ViewGroup)vp).removeView(progressView);
		}
		progressView = null;

		//Show media controls
		showFullscreenMediaControls();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false lets MediaPlayer's default error handling run, which then calls
		// onCompletion, so errors also reach the listener.
		return false;//Error not handled here
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Forwards to the listener set by setOnCompletionListener, if any; destroy() clears it.
		if (listener != null) {
			listener.onCompletion(mp);
		}
	}

	//=======================================================================================

	@Override
	protected boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API <11 - addFullscreenVideoView");

		if (fullscreenVideoView != null && fullscreenVideoView.getParent() == null) {
			fullscreenVideo.getActivity();
			fullscreenVideo.setVideoView(fullscreenVideoView);

			// Attaches a MediaController created on the fullscreen activity; onPrepared shows it
			// later.
			fixFullscreenMediaControls(fullscreenVideo);

			return true;
		}
		return false;
	}

	@Override
	protected void removeFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

		if (fullscreenVideoView != null) {
			ViewParent vp = fullscreenVideoView.getParent();
			// Only this view leaves its parent, before onHideCustomView clears the references this
			// step needs.
			if (vp != null && vp instanceof ViewGroup) {
				((ViewGroup)vp).removeView(fullscreenVideoView);
			}
		}

		onHideCustomView();
		videoWebView.setFullscreenActivityContext(null);
	}

	@Override
	protected void pauseFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");

		// videoView is null outside a session, so a pause request then only logs a warning.
		if (videoView != null) {
			//Pause playback
			videoView.pause();
		} else {
			Logger.logWarning("Failed to pause fullscreen video. VideoView is null!?");
		}
	}

	@Override
	protected void showFullscreenMediaControls() {
		Logger.logDebug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");
		if (mediaControls != null) {
			//Show controls
			mediaControls.show();
		} else {
			Logger.logWarning("Failed to show fullscreen media controls.");
		}
	}

	private void fixFullscreenMediaControls(FullscreenVideoActivity fullscreenVideo) {
		Logger.logDebug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");

		// Needs the VideoView saved by onShowCustomView; the controller is created with the
		// fullscreen activity as its context.
		if (videoView != null) {
			//Create media controls
			mediaControls = new MediaController(fullscreenVideo.getActivity());
			videoView.setMediaController(mediaControls);
		} else {
			Logger.logWarning("Failed to fix fullscreen media controls. VideoView is null!?");
		}
	}

}
