/*
 * Uses reflection on private Android framework fields to drop leftover references. It removes
 * audio-focus listeners of the old WebView HTML5 video classes from an AudioManager, and it clears
 * a view's listener holder. Every failure is swallowed, so where these fields are absent the
 * methods change nothing.
 */
package com.garrotor.advert.webvideo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Reflection {

	public static void clearAudioManagerInlineVideos(Context context) {
		clearAudioManager(context, "android.webkit.HTML5VideoInline");
	}

	public static void clearAudioManagerFullscreenVideos(Context context) {
		clearAudioManager(context, "android.webkit.HTML5VideoFullScreen");
	}

	/**
	 * Removes audio focus listeners of the given class from the AudioManager.
	 */
	public static void clearAudioManager(Context context, final String className) {
		try {
			Field field_mAudioFocusIdListenerMap = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
			field_mAudioFocusIdListenerMap.setAccessible(true);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			HashMap<?,?> mAudioFocusIdListenerMap = (HashMap) field_mAudioFocusIdListenerMap.get(am);
			if (mAudioFocusIdListenerMap != null) {
				Iterator<?> it = mAudioFocusIdListenerMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<?,?> entry = (Map.Entry<?,?>) it.next();
					Object value = entry.getValue();
					if (value != null) {
						Class<?> clazz = value.getClass();
						// Matching on the exact class name removes only listeners of that class,
						// not its subclasses. Removing through the iterator avoids a
						// ConcurrentModificationException during the walk.
						if (clazz.getName().equals(className)) {
							it.remove();
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	public static void clearViewListenerInfo(View view) {
		Field mListenerInfo = null;
		Constructor<?> listenerInfoConstructor = null;

		try {
			mListenerInfo = View.class.getDeclaredField("mListenerInfo");
			mListenerInfo.setAccessible(true);

			Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
			listenerInfoConstructor = listenerInfoClass.getDeclaredConstructor();
			listenerInfoConstructor.setAccessible(true);

			if (listenerInfoClass != null) {
				// Replacing mListenerInfo with a new empty instance drops every listener the view
				// held in one step.
				mListenerInfo.set(view, listenerInfoConstructor.newInstance());
			}
		} catch (Exception e) {
		} finally {
			// The finally block turns accessibility back off whether or not the swap succeeded.
			if (mListenerInfo != null) {
				mListenerInfo.setAccessible(false);
			}
			if (listenerInfoConstructor != null) {
				listenerInfoConstructor.setAccessible(false);
			}
		}
	}

}
