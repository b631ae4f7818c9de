package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's one activity. What it shows is decided by a delegate, an {@link AdActivityBase}
 * subclass named in the intent, to which every lifecycle hook is passed. The intent data is any
 * object; it stays in this process (in a static map, under a key carried by the intent) until the
 * activity finishes, so it also survives a recreation of the activity.
 */
public class AdActivity extends Activity {

	private static final String EXTRA_DELEGATE_CLASS = "com.garrotor.advert.delegateClass";
	private static final String EXTRA_DATA_KEY = "com.garrotor.advert.dataKey";

	/**
	 * Shared by every AdActivity in the process, and every access locks the map itself. An entry
	 * lives from createIntent until a finishing onDestroy removes it.
	 */
	private static final Map<String, Object> intentData = new HashMap<String, Object>();

	private AdActivityBase delegate;
	private String dataKey;

	/**
	 * @param context Context the intent is built for
	 * @param delegateClassName Fully qualified name of the AdActivityBase subclass to run
	 * @param data Object handed to the delegate through getIntentData(); may be null
	 * @param newTask true to start the activity in a new task, needed when it is started from a
	 *            context that is not an activity
	 */
	public static Intent createIntent(Context context, String delegateClassName, Object data, boolean newTask) {
		Intent intent = new Intent(context, AdActivity.class);
		intent.putExtra(EXTRA_DELEGATE_CLASS, delegateClassName);
		if (data != null) {
			// Each intent gets its own random key, so two intents built one after another never
			// share an entry.
			String key = UUID.randomUUID().toString();
			synchronized (intentData) {
				intentData.put(key, data);
			}
			intent.putExtra(EXTRA_DATA_KEY, key);
		}
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String className = intent.getStringExtra(EXTRA_DELEGATE_CLASS);
		// Kept before the delegate check so that, after an early finish(), onDestroy can still
		// drop the entry.
		dataKey = intent.getStringExtra(EXTRA_DATA_KEY);
		delegate = createDelegate(className);
		if (delegate == null) {
			finish();
			return;
		}

		Object data = null;
		if (dataKey != null) {
			synchronized (intentData) {
				data = intentData.get(dataKey);
			}
		}
		// Activity and data are set before the delegate's onCreate so the delegate can use them
		// there.
		delegate.setActivity(this);
		delegate.setIntentData(data);
		delegate.onCreate(savedInstanceState);
	}

	private AdActivityBase createDelegate(String className) {
		if (className == null) {
			Logger.logWarning("AdActivity started without a delegate class");
			return null;
		}
		try {
			// The delegates may be package-private classes, so the constructor is opened first.
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
			constructor.setAccessible(true);
			return (AdActivityBase) constructor.newInstance();
		} catch (Exception e) {
			Logger.logWarning("Cannot create AdActivity delegate " + className, e);
			return null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The delegate stays null when onCreate finished early, but the framework still calls the
		// later hooks, so each one checks.
		if (delegate != null) delegate.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (delegate != null) delegate.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (delegate != null) delegate.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (delegate != null) {
			delegate.onResume();
			// The orientation is checked only after the delegate has resumed.
			delegate.getOrientationHandler().checkOrientation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (delegate != null) delegate.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (delegate != null) delegate.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (delegate != null) delegate.onDestroy();
		// The data is dropped only when the activity is really gone, not when it is recreated.
		if (dataKey != null && isFinishing()) {
			synchronized (intentData) {
				intentData.remove(dataKey);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (delegate != null) {
			delegate.onConfigurationChanged(newConfig);
			delegate.getOrientationHandler().checkOrientation();
		}
	}

	@Override
	public Object getSystemService(String name) {
		// Called by the framework before onCreate too, when there is no delegate yet.
		if (delegate != null) {
			Object service = delegate.getSystemService(name);
			// A null from the delegate falls back to the activity's own service.
			if (service != null) return service;
		}
		return super.getSystemService(name);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the delegate takes gets no default handling, such as back finishing the activity.
		if (delegate != null && delegate.onKeyDown(keyCode, event)) return true;
		return super.onKeyDown(keyCode, event);
	}
}
