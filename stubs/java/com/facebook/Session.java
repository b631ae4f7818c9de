// Stand-in for the Facebook SDK 3 Session (a sign-in service): not Facebook's code. Opening a session
// succeeds at once with the permissions asked for (no login screen); state changes reach the callbacks on
// the main thread. The permissions of the last opened session stay cached for the process (the SDK's token
// cache), so a new session then starts as CREATED_TOKEN_LOADED until closeAndClearTokenInformation().
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private final Context mContext;
        private String mApplicationId;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mContext, mApplicationId);
        }
    }

    public static class OpenRequest {
        private List<String> mPermissions = Collections.emptyList();
        private StatusCallback mCallback;

        /**
         * The activity is ignored in this stub, whereas the SDK's OpenRequest keeps it to start
         * its login screen from.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;
        private StatusCallback mCallback;

        /**
         * The activity is ignored here as well, whereas the SDK uses it to show its permission
         * dialog.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static final String SAVED_APPLICATION_ID = "com.facebook.Session.applicationId",
                                SAVED_STATE = "com.facebook.Session.state",
                                SAVED_PERMISSIONS = "com.facebook.Session.permissions";

    private static Session sActiveSession;
    private static List<String> sCachedPermissions;

    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState;
    private List<String> mPermissions;

    public Session(Context context) {
        this(context, null);
    }

    private Session(Context context, String applicationId) {
        mApplicationId = applicationId != null ? applicationId : Settings.getApplicationId();
        if (sCachedPermissions != null) {
            mState = SessionState.CREATED_TOKEN_LOADED;
            mPermissions = new ArrayList<String>(sCachedPermissions);
        } else {
            mState = SessionState.CREATED;
            mPermissions = new ArrayList<String>();
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(SAVED_APPLICATION_ID, session.mApplicationId);
            bundle.putString(SAVED_STATE, session.mState.name());
            bundle.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(session.mPermissions));
        }
    }

    /**
     * The caching-strategy argument is ignored in this stub, unlike the SDK, which gives it to the
     * restored session for storing its token.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(SAVED_STATE)) {
            return null;
        }
        Session session = new Session(context, bundle.getString(SAVED_APPLICATION_ID));
        session.mState = SessionState.valueOf(bundle.getString(SAVED_STATE));
        session.mPermissions = new ArrayList<String>(bundle.getStringArrayList(SAVED_PERMISSIONS));
        session.addCallback(callback);
        return session;
    }

    public final String getApplicationId() {
        return mApplicationId;
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Opens at once with the permissions asked for; a null request opens a session whose token was loaded. */
    public final void openForRead(OpenRequest openRequest) {
        if (mState.isOpened() || mState.isClosed()) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened or closed session.");
        }
        if (openRequest == null) {
            if (mState != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Session: an attempt was made to open a session without a request or a cached token.");
            }
        } else {
            addCallback(openRequest.mCallback);
            mPermissions = new ArrayList<String>(openRequest.mPermissions);
        }
        setState(SessionState.OPENED);
    }

    /** Grants the extra permissions at once. */
    public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (!mState.isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        addCallback(newPermissionsRequest.mCallback);
        for (String permission : newPermissionsRequest.mPermissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** No login activity is started by this stand-in, so no result is ours. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        sCachedPermissions = null;
        if (!mState.isClosed()) {
            setState(SessionState.CLOSED);
        }
    }

    private void setState(final SessionState state) {
        mState = state;
        if (state.isOpened()) {
            sCachedPermissions = new ArrayList<String>(mPermissions);
        }
        final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, null);
                }
            }
        });
    }
}
