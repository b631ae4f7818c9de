// Stand-in for the Facebook SDK 3 UiLifecycleHelper (a sign-in service): not Facebook's code; keeps the
// active Session in step with the activity's lifecycle as the SDK's helper does.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mActivity, null, mCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(mActivity);
            }
            Session.setActiveSession(session);
        }
    }

    /**
     * Unlike the SDK's helper, which also registers a local broadcast receiver for active-session
     * changes here and unregisters it in onPause, this stub only adds and removes the status
     * callback.
     */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
            if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                session.openForRead(null);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onDestroy() {
    }
}
