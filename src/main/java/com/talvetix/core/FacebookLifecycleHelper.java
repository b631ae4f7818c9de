/*
 * Extends the Facebook UiLifecycleHelper so an active Session always exists and is built with a
 * chosen application id. The id lives in a static field shared by all instances and is set by
 * setApplicationId; when none is set, onCreate falls back to a string resource. startNewSession
 * reuses that stored id, so setApplicationId or onCreate must have run first for it to be set.
 */
package com.talvetix.core;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.talvetix.corelibrary.R;

public class FacebookLifecycleHelper extends UiLifecycleHelper
{
	public FacebookLifecycleHelper(Activity activity,
			Session.StatusCallback callback)
	{
		super(activity, callback);
		_activity = activity;
		_callback = callback;
	}

	/**
	 * Call before Facebook authentication to set the application ID.
 	 */
	public void setApplicationId(String applicationId)
	{
		// When the active session already uses this id and isn't closed, nothing changes.
		// Otherwise it is closed and its token cleared before a new session replaces it.
		Session session = Session.getActiveSession();
		if (session != null)
		{
			if (session.getApplicationId().equals(applicationId) &&
					!session.isClosed())
			{
				return;
			}

			session.closeAndClearTokenInformation();
		}

		__applicationId = applicationId;
		Settings.setApplicationId(applicationId);
		session = new Session.Builder(_activity).setApplicationId(
				applicationId).build();
		session.addCallback(_callback);
		// CREATED_TOKEN_LOADED means the new session found a cached token, so it is opened for
		// reading right away.
		if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
		{
			session.openForRead(null);
		}
		Session.setActiveSession(session);
	}

	/**
	 * Closes the active session and starts a new Facebook session, which
	 * becomes the active session. Use the returned Session to open a new
	 * Session.OpenRequest.
	 */
	public Session startNewSession()
	{
		// Any current session is closed and its cached token cleared, so the returned session
		// starts without one.
		Session session = Session.getActiveSession();
		if(session != null)
		{
			session.closeAndClearTokenInformation();
		}
		session = new Session.Builder(_activity).setApplicationId(
				__applicationId).build();
		session.addCallback(_callback);
		Session.setActiveSession(session);
		return session;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Acts only when no session is active. It first tries the saved instance state, then
		// builds a new session with the stored or default id.
		Session session = Session.getActiveSession();
		if (session == null)
		{
			if (savedInstanceState != null)
			{
				session = Session.restoreSession(_activity, null, _callback,
						savedInstanceState);
			}
			if (session == null)
			{
				if(__applicationId == null)
				{
					__applicationId = _activity.getString(R.string.default_facebook_app_id);
					Settings.setApplicationId(__applicationId);
				}
				session = new Session.Builder(_activity).setApplicationId(
						__applicationId).build();
			}
			Session.setActiveSession(session);
		}

		// The base class's onCreate runs only after an active session is in place.
		super.onCreate(savedInstanceState);
	}

	// Private members
	private final Activity _activity;
	private final Session.StatusCallback _callback;

	/**
	 * Static, so the id is shared by every helper instance and outlives a single activity within
	 * the process.
	 */
	private static String __applicationId;
}
