/*
 * Applies an MRAID ad's orientation properties to the hosting activity through
 * setRequestedOrientation. The constructor registers this handler with the bridge, so the bridge
 * calls back into orientationPropertiesChanges. A forced orientation is applied through
 * checkOrientation, which reads the bridge's stored properties. An unforced orientation is either
 * released or locked to the current one by lockOrientation. That method picks the plain or
 * reversed variant from the display rotation and the configuration orientation.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.garrotor.advert.mraidtypes.OrientationProperties;
import com.garrotor.advert.mraidtypes.OrientationProperties.Orientation;
import com.garrotor.advert.mraidtypes.OrientationPropertiesListener;

import java.lang.ref.WeakReference;

public class MraidOrientationHandler implements OrientationHandlerInterface, OrientationPropertiesListener {

	private Activity activity;
	private MRAIDBridge mraidBridge;

	public MraidOrientationHandler(Activity activity,
			MRAIDBridge mraidBridge) {
		this.activity = activity;
		this.mraidBridge = mraidBridge;
		// The bridge gets only a weak reference, so this handler can be collected unless something
		// else keeps it reachable.
		mraidBridge.setOrientationPropertiesListener(new WeakReference<OrientationPropertiesListener>(this));
	}
	
	/**
	 * NONE, or any other value, leaves the requested orientation untouched.
	 */
	public void checkOrientation() {
		Orientation force = mraidBridge.getOrientationPropertiesObj().getForceOrientation();
		switch (force) {
			case LANDSCAPE: 
				Logger.logDebug("MRAID ExpandedAd force orientation LANDSCAPE");
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case PORTRAIT: 
				Logger.logDebug("MRAID ExpandedAd force orientation PORTRAIT");
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				/** no forced orientation, the activity keeps its current orientation */
				Logger.logDebug("MRAID ExpandedAd force orientation NONE");
				break;
		}
	}
	
	
	public void orientationPropertiesChanges(OrientationProperties props) {
		Logger.logDebug("MRAID ExpandedAd allow orientation: " + props.isAllowOrientationChange() + ", force: " + props.getForceOrientation());
		if ( props.getForceOrientation() != Orientation.NONE ) {
			// checkOrientation reads the bridge's own properties object, not props, so both must
			// carry the same force value.
			checkOrientation();
		} else {
			if ( props.isAllowOrientationChange() ) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				boolean isRotationAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
				// Integer.MAX_VALUE never equals a Surface rotation, so lockOrientation takes its
				// reverse branch; below FROYO that branch also runs below GINGERBREAD and falls
				// back to the plain orientation.
				int rotation = Integer.MAX_VALUE;
				if ( isRotationAvailable ) {
					rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				}
				lockOrientation(rotation, Surface.ROTATION_90);
				// Example: landscape at rotation 270 first locks reverse landscape, since 270 is
				// neither 0 nor 90; if the rotation read afterwards differs, the retry with 270 as
				// the opposite locks plain landscape.
				if ( isRotationAvailable ) { // if locking changed the rotation, lock again with the other natural opposite rotation
					if ( activity.getWindowManager().getDefaultDisplay().getRotation() != rotation ) {
						lockOrientation(rotation, Surface.ROTATION_270);
					}
				}
			}
		}
	}

	/**
	 * Rotation 0 or the given opposite rotation maps to the plain portrait or landscape constant,
	 * and any other rotation maps to the reversed one.
	 */
	private void lockOrientation(int orgRotation, int naturalOppositeRotation) {
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		if ( currentOrientation == Configuration.ORIENTATION_PORTRAIT ) { 
			if ( orgRotation == Surface.ROTATION_0 || orgRotation == naturalOppositeRotation ) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setReversePortrait();
			}
		} else {
			if ( orgRotation == Surface.ROTATION_0 || orgRotation == naturalOppositeRotation ) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setReverseLandscape();
			}
		}
	}
	
	/**
	 * The reversed constants exist only from GINGERBREAD; older systems get the plain orientation.
	 */
	@SuppressLint("InlinedApi")
	private void setReversePortrait() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressLint("InlinedApi")
	private void setReverseLandscape() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
