/*
 * Queries the app-settings loader by package name against a local station backend. A known package
 * returns its settings, and an unknown package makes the loader return null rather than an empty
 * object.
 */
package com.talvetix.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own settings query against the stand-in station backend (stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class StationBackendTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeByBundleIdAndAnUnknownOneGivesNone() {
        // The package name is the key the backend looks up; id 42, the active flag and both feed
        // links all come from that one reply.
        AppInfo appInfo = new AppInfo.AppInfoLoader(_context, "com.talvetix.wwwl").loadInBackground();
        assertEquals(42, appInfo.getAppId());
        assertTrue(appInfo.isAppActive());
        assertEquals("https://feeds.example/ticker.xml", appInfo.getTickerLink());
        assertEquals("https://feeds.example/onair.xml", appInfo.getTimeLink());

        // An unknown package gives null, so callers must check for null before reading settings.
        assertNull(new AppInfo.AppInfoLoader(_context, "com.example.unknown").loadInBackground());
    }
}
