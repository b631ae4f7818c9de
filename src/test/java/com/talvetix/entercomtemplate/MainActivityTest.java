/*
 * Starts the launcher activity under Robolectric against a local station backend and checks what
 * the navigation strip, the landing list, the info dialog, the splash, the web page and the home
 * ticker show or start. start and waitFor are shared with the loyalty tests: start builds the
 * activity without attaching a window and idles the main looper until the strip has buttons or the
 * switched-off message shows. The one test that switches the app off does so through updateApp
 * before start, and switches it back on in a finally block. Strip items are clicked by label text;
 * each column holds the button first and its label second.
 */
package com.talvetix.entercomtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.activity.WebActivity;
import com.talvetix.core.LandingFragment;
import com.talvetix.core.NavigationFragment;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.SplashDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Start-up and navigation against the stand-in station backend (stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The window is left unattached: the ticker's ScrollingTextView polls by posting itself, which
     * never lets a paused main looper go idle once it is laid out in a window.
     */
    static MainActivity start() throws Exception {
        // The chain stops at resume and visible() is never called, which is what leaves the window
        // unattached.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // && binds tighter than ||, so this reads as strip present with children, or off
                // message visible; either way start-up has heard from the backend.
                return strip(activity) != null && strip(activity).getChildCount() > 0
                        || activity.findViewById(R.id.appOffMessage).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    static ViewGroup strip(MainActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.navigationButtonsLayout);
    }

    /**
     * Unlike the loyalty test's version, this one idles before each check and returns quietly
     * after 20 seconds, leaving failure to the caller's assertions.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * The first column whose label equals name has its child 0 clicked; an unknown name ends in an
     * AssertionError.
     */
    static void click(MainActivity activity, String name) {
        ViewGroup strip = strip(activity);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) strip.getChildAt(i);
            if (name.equals(((TextView) column.getChildAt(1)).getText().toString())) {
                column.getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one.
     */
    private static Intent nextIntent(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationStripShowsRootItemsInOrder() throws Exception {
        MainActivity activity = start();
        ViewGroup strip = strip(activity);
        String[] names = new String[strip.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1)).getText().toString();
        }
        // The strip must list the backend's root items in exactly this order, so an item that is
        // changed, moved or added fails here.
        assertEquals(Arrays.asList("Listen", "Alarm", "Wake Up Call", "Website", "Info", "Blog", "Podcasts",
                "Video", "More", "Quit"), Arrays.asList(names));
    }

    @Test
    public void switchedOffAppSaysSoAndShowsNoNavigation() throws Exception {
        // The switch is set in the database before start, so the first load already sees it; the
        // finally block turns it back on even when an assertion fails.
        setOnOff("off");
        try {
            MainActivity activity = start();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.appOffMessage).getVisibility());
            // An app that is switched off gets no navigation fragment at all.
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer));
        } finally {
            setOnOff("on");
        }
    }

    private static void setOnOff(String value) throws Exception {
        updateApp("onoff", value);
    }

    /** The test's own SQL on the stand-in's apps row of this app; column is one of the test's names. */
    static void updateApp(String column, String value) throws Exception {
        // The column name is written into the SQL text, since a JDBC bind parameter can carry only
        // a value; the value and the bundle id are bound.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/station", "station", "station");
             PreparedStatement statement = connection.prepareStatement("UPDATE apps SET " + column + " = ? WHERE bundle_id = ?")) {
            statement.setString(1, value);
            statement.setString(2, "com.talvetix.wwwl");
            statement.executeUpdate();
        }
    }

    @Test
    public void navigationItemsStartWhatTheirTypeMeans() throws Exception {
        final MainActivity activity = start();

        click(activity, "Website");
        // The Website item opens the web activity with the item's link and title, rather than a
        // fragment.
        Intent web = nextIntent(activity);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://appdata.example/pages/station.html", web.getStringExtra(WebActivity.EXTRA_WEB_LINK));
        assertEquals("Website", web.getStringExtra(WebActivity.EXTRA_TITLE));

        click(activity, "More");
        // More puts a landing fragment in the content area, and its list fills in from a loader,
        // hence the wait.
        final Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(content instanceof LandingFragment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((LandingFragment) content).getListView().getCount() > 0;
            }
        });
        ListView landing = ((LandingFragment) content).getListView();
        String[][] expected = {
                {"Call the Studio", Intent.ACTION_DIAL, "tel:5555550142"},
                {"E-mail Us", Intent.ACTION_SENDTO, "mailto:studio@appdata.example"},
                {"Text Us", Intent.ACTION_SENDTO, "smsto:5555550142"},
                {"Station Site", Intent.ACTION_VIEW, "https://appdata.example/pages/station.html"}};
        for (String[] item : expected) {
            int position = 0;
            // Each entry's position is found by its toString label, so the test does not depend on
            // the list's order.
            while (!item[0].equals(landing.getItemAtPosition(position).toString())) {
                position++;
            }
            // Each click must start one intent, checked by action and data, with the entry's label
            // as the assertion message.
            landing.performItemClick(null, position, position);
            Intent intent = nextIntent(activity);
            assertEquals(item[0], item[1], intent.getAction());
            assertEquals(item[0], item[2], intent.getDataString());
        }
        // back home, the strip's highlight goes home too, so More opens again
        activity.onBackPressed();
        click(activity, "More");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LandingFragment);

        // Info shows a list dialog fragment tagged "info" rather than starting an activity, and it
        // appears only after a load, hence the wait.
        click(activity, "Info");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("info") != null;
            }
        });
        ListDialogFragment info = (ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("info");
        assertNotNull(info);
        // Item 4 carries a two-line text, so a line break in the backend's data must survive into
        // the dialog's items.
        assertEquals("Request line open\n6 AM to midnight", info.getArguments().getStringArray("items")[4]);
        // Selecting item 2 must start a dial intent for the studio number.
        info.onClick(null, 2);
        Intent call = nextIntent(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5555550142", call.getDataString());
    }

    @Test
    public void splashSwallowsTouchesWhileShown() throws Exception {
        MainActivity activity = start();
        // The splash is shown over a running activity, and its window must take touches itself
        // instead of passing them through to the screen below.
        SplashDialogFragment splash = SplashDialogFragment.newInstance(R.drawable.ic_launcher, Color.BLACK, Color.WHITE);
        splash.show(activity.getSupportFragmentManager(), "splash");
        shadowOf(Looper.getMainLooper()).idle();
        // Masking with the flag isolates that one bit; zero means it is clear.
        assertEquals(0, splash.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void webPageAskingForALogInIsCancelled() throws Exception {
        // Built on its own with setup(), the web activity needs only the link extra.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra(WebActivity.EXTRA_WEB_LINK, "https://appdata.example/pages/station.html")).setup().get();
        WebView view = (WebView) web.findViewById(com.talvetix.webactivity.R.id.browserWeb);
        final boolean[] cancelled = {false};
        // The handler subclass only records cancel, so the assertion shows that the client's auth
        // callback turned the request down.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "appdata.example", "Station");
        assertTrue(cancelled[0]);
    }

    @Test
    public void stripWithOnlyABackgroundItemShowsNoButtons() throws Exception {
        MainActivity activity = start();
        NavigationFragment navigation = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        // Feeds the loader result directly with a single item of the background type, which must
        // not become a button, so the strip ends up empty.
        navigation.onLoadFinished(null, Arrays.asList(new NavigationItem(42, 0, "Background", "background",
                NavigationItem.NavigationType.BACKGROUNDPLACE, "", false, 23, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, strip(activity).getChildCount());
    }

    @Test
    public void homeScreenShowsTickerAndPanelsFromTheStandIn() throws Exception {
        final MainActivity activity = start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView ticker = (TextView) activity.findViewById(R.id.tickerTicker);
                ViewPager pager = (ViewPager) activity.findViewById(R.id.panelsPager);
                // The ticker text and the panel adapter come from separate loads, so both are
                // waited for together.
                return ticker != null && ticker.getText().length() > 0
                        && pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
        assertEquals("NFL", ((TextView) activity.findViewById(R.id.tickerTitle)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tickerTicker)).getText().toString().startsWith("GB 24 CHI 17"));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.panelsPager)).getAdapter().getCount());
    }
}
