/*
 * Wraps a base context for a VideoWebView and redirects two things. Window-service lookups go to
 * the fullscreen activity while one is registered. Activity launches go through the web view's
 * activity context when it has one, and otherwise through the base context.
 */
package com.garrotor.advert.webvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class VideoContextWrapper extends ContextWrapper {

	private VideoWebView videoWebView;
	/**
	 * Held weakly so the wrapper does not keep a finished fullscreen activity alive. It starts
	 * empty, so get() returns null until a context is set.
	 */
	private WeakReference<Context> fullscreenActivityContext = new WeakReference<Context>(null);
	
	public VideoContextWrapper(Context base) {
		super(base);
	}

	public void setVideoWebView(VideoWebView view) {
		this.videoWebView = view;
	}
	
	public void setFullscreenActivityContext(Context context) {
		this.fullscreenActivityContext = new WeakReference<>(context);
	}
	
	@Override
	public Object getSystemService(String name) {
		Context activity = fullscreenActivityContext.get();
		if (activity != null) {
			// Only the window service is redirected, so windows created from the web view belong
			// to the fullscreen activity while other services still come from the base context.
			if (name.equals(Context.WINDOW_SERVICE)) {
				return activity.getSystemService(name);
			}
		}
		return super.getSystemService(name);
	}
	
	private Context getActivityContext() {
		if (videoWebView != null) {
			Context context = videoWebView.getActivityContext();
			if (context != null) {
				return context;
			}
		}
		return null;
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Starting from an activity context avoids the new-task flag that Android requires when
		// launching from a non-activity context.
		Context activityContext = getActivityContext();
		if (activityContext != null) {
			activityContext.startActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options) {
		Context activityContext = getActivityContext();
		if (activityContext != null) {
			activityContext.startActivity(intent, options);
		} else {
			super.startActivity(intent, options);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
		Context activityContext = getActivityContext();
		if (activityContext != null) {
			activityContext.startActivities(intents);
		} else {
			super.startActivities(intents);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		Context activityContext = getActivityContext();
		if (activityContext != null) {
			activityContext.startActivities(intents, options);
		} else {
			super.startActivities(intents, options);
		}
	}
	
}
