/*
 * Maps lifecycle calls onto web view tasks for inline videos. Destroy first pauses the web view if
 * it is still running, then runs the destroy task.
 */
package com.garrotor.advert.webvideo;

public class VideoHandlerInlineVideos implements VideoHandler {

	protected VideoWebView webView;
	
	public VideoHandlerInlineVideos(VideoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onResume() {
		runTask(new VideoWebViewResumeTask());
	}

	@Override
	public void onPause() {
		runTask(new VideoWebViewPauseTask());
	}

	@Override
	public void onDestroy() {
		if (!webView.isPaused()) {
			webView.pause();
		}
		runTask(new VideoWebViewDestroyTask());
	}
	
	private void runTask(VideoWebViewTask task) {
		task.process(webView);
	}

}
