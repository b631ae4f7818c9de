/*
 * Lifecycle hooks shaped like Activity callbacks, all empty here except onCreate, for subclasses
 * to override. setActivity must run before onCreate: from API 11 onCreate reaches the window
 * through getActivity and would hit a null activity otherwise. setIntentData and getIntentData
 * carry one untyped value for whoever set it.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class AdActivityBase {
	private Activity activityInstance;
	private Object intentData;

	
	public void onCreate(Bundle savedInstanceState) {
		// The hardware acceleration window flag exists from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API11
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
					  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Returns null unless a subclass overrides it, so callers get no service by default.
	 */
	public Object getSystemService(String name) {
		return null;
	}

	/**
	 * The default handler ignores orientation checks, and each call returns a new instance.
	 */
	public OrientationHandlerInterface getOrientationHandler() {
		return new OrientationHandlerInterface() {
			
			@Override
			public void checkOrientation() {
			}
		};
	}

	/**
	 * Returning false reports the key as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public void setActivity(Activity activity) {
		activityInstance = activity;
	}
	
	public Activity getActivity() {
		return activityInstance;
	}
	
	public void setIntentData(Object data) {
		intentData = data;
	}
	
	public Object getIntentData() {
		return intentData;
	}
}
