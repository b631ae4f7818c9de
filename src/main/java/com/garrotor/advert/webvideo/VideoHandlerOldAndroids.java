/*
 * Handler for pre-Honeycomb devices: pause and resume do nothing, and destroy runs the destroy
 * task followed by the memory-cleaning task.
 */
package com.garrotor.advert.webvideo;

public class VideoHandlerOldAndroids implements VideoHandler {

	private VideoWebView webView;
	
	public VideoHandlerOldAndroids(VideoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onResume() {} // Do nothing

	@Override
	public void onPause() {} // Do nothing

	@Override
	public void onDestroy() {
		new VideoWebViewDestroyTask().process(webView);
		new VideoWebViewCleanMemoryTask().process(webView);
	}

}
