/*
 * Tests BannerAdFragment's factory methods inside a started MainActivity against local ad, page
 * and feed servers. Each test builds a fragment, puts it in the banner container with show, and
 * finds the ad view two levels down inside the fragment's view. Results are checked through
 * Robolectric shadows: loaded HTML, started intents, alert dialogs, the BannerAdFragment log tag
 * and the events recorded by LocalyticsAmpSession. Work posted to the main looper runs only when a
 * test idles it, so the order of idle calls matters.
 */
package com.talvetix.entercomtemplate;

import static com.talvetix.entercomtemplate.MainActivityTest.start;
import static com.talvetix.entercomtemplate.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MraidJavascriptInterface;
import com.garrotor.advert.webvideo.VideoWebView;
import com.garrotor.advert.webvideo.VideoWebViewClient;
import com.localytics.android.LocalyticsAmpSession;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.BannerAdFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Banner ads through BannerAdFragment's factories in the launcher, against the stand-ins (stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /** http: Apache HttpClient's TLS socket factory clashes with the platform's copy in Robolectric's android-all. */
    private static final String VERVE = "http://adserver.example/verve/ad";

    private static Fragment banner(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.bannerAdContainer);
    }

    /** The ad view in the fragment's container (the support library wraps a fragment's view). */
    private static View ad(Fragment fragment) {
        // The fragment view wraps a container whose first child is the ad view; a different layout
        // would break the casts.
        return ((ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0)).getChildAt(0);
    }

    private static View show(MainActivity activity, BannerAdFragment fragment) {
        // executePendingTransactions applies the replace at once, and idle then runs what the new
        // fragment posted, so the ad view exists before it is returned.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.bannerAdContainer, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return ad(fragment);
    }

    private static void canHandle(MainActivity activity, Intent intent) {
        // Without a resolvable activity, intents to non-web links are not started. Registering
        // both the ResolveInfo and the activity makes the package manager report a handler for
        // exactly this intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.app";
        info.activityInfo.name = "device.app.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info.activityInfo);
    }

    private static void waitForLog(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged(text);
            }
        });
        // The text is passed as the assertion message, so a timeout shows which log line never
        // came.
        assertTrue(text, logged(text));
    }

    private static boolean logged(String text) {
        // Only messages under the BannerAdFragment tag are searched, by substring, so a fragment
        // of a line is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BannerAdFragment")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launcherShowsThe247BannerAndOpensItsLinks() throws Exception {
        final MainActivity activity = start();
        assertTrue(String.valueOf(banner(activity)), banner(activity) instanceof BannerAdFragment);
        // The launcher's default banner is a WebView filled with inline HTML rather than loaded
        // from a URL.
        final WebView web = (WebView) ad(banner(activity));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadData() != null;
            }
        });
        String html = shadowOf(web).getLastLoadData().data;
        // The wrapper's CSS clears all margins and padding, so the creative fills the view edge to
        // edge.
        assertTrue(html, html.startsWith("<html><head><style>* {margin:0;padding:0;}</style></head><body>"));
        assertTrue(html, html.contains("href=\"https://appdata.example/pages/station.html\"") && html.contains("Listen 24/7"));
        // shown once the (stand-in) web engine reports the page's end
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.getVisibility());

        // True means the app handled the URL itself: a web link opens in WebActivity instead of
        // the banner.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://appdata.example/pages/station.html"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://appdata.example/pages/station.html", intent.getStringExtra(WebActivity.EXTRA_WEB_LINK));
        // Tags are appended, so the last index belongs to this tap; the event name, app key and
        // attribute map are stored at the same index in their lists.
        int last = LocalyticsAmpSession.taggedEvents().size() - 1;
        assertEquals("Banner Ad Tapped", LocalyticsAmpSession.taggedEvents().get(last));
        assertEquals("standin-localytics-key", LocalyticsAmpSession.taggedAppKeys().get(last));
        assertEquals(Collections.singletonMap("Banner Ad Tapped", "https://appdata.example/pages/station.html"),
                LocalyticsAmpSession.taggedAttributes().get(last));

        // A non-web link opens only when some app takes it; else it is swallowed, untagged.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5555550142"));
        // With no handler registered, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        canHandle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5555550142")));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5555550142");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:5555550142", intent.getDataString());
        // The swallowed tap added no tag, so this tap's tag sits at the very next index.
        assertEquals("tel:5555550142", LocalyticsAmpSession.taggedAttributes().get(last + 1).get("Banner Ad Tapped"));
    }

    @Test
    public void bannerRestoredWithTheActivityStillTagsItsClicks() throws Exception {
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner(first.get()) != null;
            }
        });
        // recreated as after a rotation, without a window (see MainActivityTest.start)
        Bundle state = new Bundle();
        // Saving state through the full pause, stop and destroy sequence lets the new activity
        // restore the banner fragment from the bundle.
        first.pause().saveInstanceState(state).stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).start()
                .restoreInstanceState(state).postCreate(state).resume().get();
        final WebView web = (WebView) ad(banner(restored));
        final int tagged = LocalyticsAmpSession.taggedEvents().size();
        // taps before the settings (with the analytics key) have loaded again go untagged
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The tap is repeated on every poll until the settings load; each earlier tap is
                // dropped without a tag.
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://appdata.example/pages/station.html");
                return LocalyticsAmpSession.taggedEvents().size() > tagged;
            }
        });
        // Exactly one tag shows that taps before the settings loaded were not queued and replayed
        // later.
        assertEquals(tagged + 1, LocalyticsAmpSession.taggedEvents().size());
        assertEquals("Banner Ad Tapped", LocalyticsAmpSession.taggedEvents().get(tagged));
    }

    @Test
    public void verveBannerShowsTheCreativeAndRunsItsMraidCalls() throws Exception {
        final MainActivity activity = start();
        // The zone=banner query selects a zone that returns a creative; the ad view turns visible
        // only after the creative arrives.
        final AdView ad = (AdView) show(activity, BannerAdFragment.newVerveInstance(VERVE + "?zone=banner"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        final WebView web = (WebView) ad.getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("window.mraid = {"));
        assertTrue(page, page.contains("onclick=\"mraid.expand();return false\""));
        // 36 characters of hex digits and dashes is the length of a UUID string such as a request
        // id.
        assertTrue(page, page.matches("(?s).*rid [0-9a-f-]{36}, home page.*"));
        shadowOf(Looper.getMainLooper()).idle();
        // The MRAID bridge is exposed to page script under this name; the calls below invoke it
        // directly as the page would.
        MraidJavascriptInterface mraid = (MraidJavascriptInterface) shadowOf(web).getJavascriptInterface("inova_android_mraid");
        assertEquals("default", mraid.getState());

        mraid.resize();
        shadowOf(Looper.getMainLooper()).idle();
        // A resize before any resize properties have been set is reported to the page as an error,
        // and the state stays default.
        assertEquals("javascript:mraid.notifyErrorEventListeners('resize properties are not setted','resize');",
                shadowOf(web).getLastLoadedUrl());
        mraid.setResizeProperties("{\"width\":320,\"height\":250,\"offsetX\":0,\"offsetY\":0}");
        mraid.resize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resized", mraid.getState());
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams size = ((View) web.getParent()).getLayoutParams();
        // The sizes are given in dip and scaled by the screen density; for example, at density 2,
        // 320 x 250 becomes 640 x 500 pixels.
        assertEquals(Math.round(320 * density), size.width);
        assertEquals(Math.round(250 * density), size.height);
        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing a resize puts the web view back in the ad view at the default state.
        assertSame(ad, web.getParent());
        assertEquals("default", mraid.getState());

        mraid.expand();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // Building AdActivity with the intent moves the same WebView into that activity's window,
        // so its root view becomes that window's decor view.
        AdActivity expanded = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals("expanded", mraid.getState());
        assertSame(expanded.getWindow().getDecorView(), web.getRootView());
        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing from expanded finishes AdActivity and returns the web view to the banner.
        assertTrue(expanded.isFinishing());
        assertSame(ad, web.getParent());
        assertEquals("default", mraid.getState());

        // The calendar insert starts only when a handler exists, so one is registered first.
        canHandle(activity, new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
                .setData(CalendarContract.Events.CONTENT_URI));
        mraid.createCalendarEvent("{\"description\":\"Summer Concert\",\"location\":\"Main Stage\","
                + "\"start\":\"2030-06-01T19:00+0000\",\"end\":\"2030-06-01T21:00+0000\"}");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Summer Concert", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Main Stage", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 2030-06-01T19:00 UTC is 1906570800000 ms since the epoch; the end, two hours later, adds
        // 7200000 ms.
        assertEquals(1906570800000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1906578000000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Each scheme maps to an intent action: tel dials, sms opens a message, and https is
        // viewed.
        String[][] links = {{"tel:5555550142", Intent.ACTION_DIAL}, {"sms:5555550142", Intent.ACTION_SENDTO},
                {"https://appdata.example/pages/station.html", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            mraid.open(link[0]);
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }

        final File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/picture.png");
        // The download folder is created so the file can be written there.
        saved.getParentFile().mkdirs();
        mraid.storePicture("http://adserver.example/verve/picture.png?w=320&h=250");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add picture to gallery?", shadowOf(ask).getMessage().toString());
        // The picture is not saved until the user confirms.
        assertTrue(!saved.exists());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 24 bytes reach the end of the PNG width and height fields.
                return saved.length() >= 24;
            }
        });
        try (RandomAccessFile png = new RandomAccessFile(saved, "r")) {
            // In a PNG the 8-byte signature is followed by the IHDR length and type, so width and
            // height are big-endian ints at offsets 16 and 20; they match the w and h in the
            // picture URL.
            png.seek(16);
            assertEquals(320, png.readInt());
            assertEquals(250, png.readInt());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void verveBannerWithoutRefreshLoadsOnceAndKeepsItsExpandSizeInDip() throws Exception {
        final MainActivity activity = start();
        // The second argument 0 turns off refresh, so the ad is loaded once.
        final AdView ad = (AdView) show(activity, BannerAdFragment.newVerveInstance(VERVE + "?zone=banner", 0));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, ad.getVisibility());
        WebView web = (WebView) ad.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        MraidJavascriptInterface mraid = (MraidJavascriptInterface) shadowOf(web).getJavascriptInterface("inova_android_mraid");
        // The default expand size taken from the screen before any layout change.
        String screen = mraid.getExpandProperties();
        // a new size (as on a rotation) keeps the default size in dip, and then a size the ad set
        ad.layout(0, 0, ad.getWidth() + 10, ad.getHeight());
        assertEquals(screen, mraid.getExpandProperties());
        mraid.setExpandProperties("{\"width\":300,\"height\":200}");
        // After the ad sets its own size, a later relayout keeps 300 x 200 rather than going back
        // to the screen size.
        ad.layout(0, 0, ad.getWidth() + 10, ad.getHeight());
        assertTrue(mraid.getExpandProperties(), mraid.getExpandProperties().matches(".*\"width\":300,\"height\":200,.*"));
    }

    @Test
    public void emptyAndFailedVerveAnswersAndTheOtherAdSources() throws Exception {
        final MainActivity activity = start();
        // An empty zone logs "Verve No Ad Returned" and leaves the view invisible but still taking
        // its space.
        View empty = show(activity, BannerAdFragment.newVerveInstance(VERVE + "?zone=nowhere"));
        waitForLog("Verve No Ad Returned");
        assertEquals(View.INVISIBLE, empty.getVisibility());
        // With no zone parameter the server rejects the request, and the error type is logged.
        show(activity, BannerAdFragment.newVerveInstance(VERVE));
        waitForLog("Verve AdError: INVALID_REQUEST");

        // newAdMobInstance and newOpenXInstance only need to build the right view class; no ad is
        // loaded from those networks here.
        assertTrue(show(activity, BannerAdFragment.newAdMobInstance("unit-1")) instanceof com.google.android.gms.ads.AdView);
        assertTrue(show(activity, BannerAdFragment.newOpenXInstance("ox.example", "unit-2")) instanceof com.elrilor.view.AdBanner);

        // A panel ad loads its image from the panels feed, and a tap opens that panel's link in
        // WebActivity.
        final ImageView panel = (ImageView) show(activity, BannerAdFragment.newPanelAdInstance("https://feeds.example/panels.xml"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return panel.getDrawable() != null;
            }
        });
        assertNotNull(panel.getDrawable());
        panel.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://appdata.example/pages/station.html#panel2", intent.getStringExtra(WebActivity.EXTRA_WEB_LINK));
    }

    @Test
    public void adVideoEventsAreWatchedOnEveryPageWhereTheBridgeIsGuarded() throws Exception {
        MainActivity activity = start();
        // SDK_INT is a static field shared with other tests, so it is restored in finally even
        // when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // below API 17 the platform lets page script reach any method of an exposed object
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            VideoWebView old = new VideoWebView(activity, activity);
            old.setWebViewClient(new VideoWebViewClient());
            // At API 16 the video-events bridge is never added.
            assertNull(shadowOf(old).getJavascriptInterface("android_videoEvents"));

            // At API 18 the bridge is added.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            VideoWebView web = new VideoWebView(activity, activity);
            web.setWebViewClient(new VideoWebViewClient());
            assertNotNull(shadowOf(web).getJavascriptInterface("android_videoEvents"));
            for (String page : new String[] {"https://appdata.example/pages/station.html", "https://appdata.example/pages/video.html"}) {
                // Each loaded page must get the registerVideoEvents script, so every page load is
                // watched, not just the first.
                web.loadUrl(page);
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(page, shadowOf(web).getLastLoadedUrl().contains("function registerVideoEvents(){"));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
