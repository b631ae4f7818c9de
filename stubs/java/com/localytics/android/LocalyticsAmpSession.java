// Stand-in for Localytics' LocalyticsAmpSession (an analytics service): not Localytics' code. It keeps
// the events tagged while a session is open, with the session's app key, in static lists that a test can
// read; nothing is sent anywhere.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalyticsAmpSession {
    private static final String TAG = "LocalyticsAmpSession";

    private static boolean sHttpsEnabled;
    private static boolean sLoggingEnabled;
    private static long sSessionExpiration = 15 * 1000;

    private static final List<String> sTaggedEvents = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Map<String, String>> sTaggedAttributes =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<String> sTaggedAppKeys = Collections.synchronizedList(new ArrayList<String>());

    private final Context mContext;
    private final String mAppKey;
    private boolean mIsOpen;
    private long mClosedAt;
    private int mPending;

    public LocalyticsAmpSession(Context context, String appKey) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppKey = appKey;
    }

    public static void setHttpsEnabled(boolean enabled) {
        sHttpsEnabled = enabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setSessionExpiration(long milliseconds) {
        sSessionExpiration = milliseconds;
    }

    /** Names of the events tagged so far, in order. */
    public static List<String> taggedEvents() {
        synchronized (sTaggedEvents) {
            return new ArrayList<String>(sTaggedEvents);
        }
    }

    /** The app keys of the sessions that tagged the events so far, in the same order as taggedEvents(). */
    public static List<String> taggedAppKeys() {
        synchronized (sTaggedEvents) {
            return new ArrayList<String>(sTaggedAppKeys);
        }
    }

    /** Attributes of the events tagged so far, in the same order as taggedEvents() (null for none). */
    public static List<Map<String, String>> taggedAttributes() {
        synchronized (sTaggedAttributes) {
            return new ArrayList<Map<String, String>>(sTaggedAttributes);
        }
    }

    public void open() {
        if (mIsOpen) {
            return;
        }
        // A session closed less than the expiration ago is resumed, not started anew.
        boolean resumed = mClosedAt != 0 && System.currentTimeMillis() - mClosedAt < sSessionExpiration;
        mIsOpen = true;
        log((resumed ? "Resumed" : "Opened") + " session for " + mContext.getPackageName());
    }

    public void tagEvent(String name) {
        tagEvent(name, null);
    }

    public void tagEvent(String name, Map<String, String> attributes) {
        if (!mIsOpen) {
            log("Session not open; event dropped: " + name);
            return;
        }
        synchronized (sTaggedEvents) {
            sTaggedEvents.add(name);
            sTaggedAttributes.add(attributes == null ? null : new TreeMap<String, String>(attributes));
            sTaggedAppKeys.add(mAppKey);
        }
        mPending++;
        log("Tagged event " + name + (attributes == null ? "" : " " + new TreeMap<String, String>(attributes)));
    }

    public void upload() {
        // Nothing is sent anywhere; the events stay in the static list.
        log("Upload of " + mPending + " event(s) skipped (stand-in, " + (sHttpsEnabled ? "https" : "http") + ")");
        mPending = 0;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mClosedAt = System.currentTimeMillis();
            log("Closed session");
        }
    }

    private static void log(String message) {
        if (sLoggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
