/*
 * Drives TwitterShareActivity under Robolectric through four paths: sign-in then posting, sign-in
 * only, refusing a message over 140 characters, and failing to reach the request-token URL. Each
 * test checks the activity's views, toasts, dialogs and result intent, and reads back the statuses
 * recorded at api.twitter.com. The helpers build the launch intent, poll the main looper until a
 * condition holds, follow the authorize page's redirect by hand and pass the callback URL to the
 * activity's web view client. Within the second test, the log-in saved by its first activity
 * carries over to the activities started after it.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvetix.twittershare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/** Sharing to Twitter against the Twitter stand-in (stubs/server/TwitterStandIn.java, run by stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {
    /**
     * logIn checks that the authorize page redirects to this prefix with an oauth_verifier before
     * handing the full URL to the activity.
     */
    static final String CALLBACK = "wwwl-twitter://callback";

    /**
     * The second test passes a null message with loginOnly true, so only sign-in is asked for.
     */
    static Intent intent(String message, boolean loginOnly) {
        return new Intent(RuntimeEnvironment.getApplication(), TwitterShareActivity.class)
                .putExtra(TwitterShareActivity.EXTRA_CONSUMER_KEY, "standin-twitter-key")
                .putExtra(TwitterShareActivity.EXTRA_CONSUMER_SECRET, "standin-twitter-secret")
                .putExtra(TwitterShareActivity.EXTRA_CALLBACK_URL, CALLBACK)
                .putExtra(TwitterShareActivity.EXTRA_MESSAGE, message)
                .putExtra(TwitterShareActivity.EXTRA_LOGIN_ONLY, loginOnly);
    }

    static TwitterShareActivity start(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so onCreate's work
        // has already begun when this returns.
        return Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so that work posted back
     * from background threads gets to run. On timeout it returns without failing, and the caller's
     * next assertion reports the problem.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Follows the stand-in's authorize page to its callback, as the activity's web view client would see it. */
    static void logIn(final TwitterShareActivity activity) throws Exception {
        final WebView web = (WebView) activity.findViewById(R.id.twitterWeb);
        // Without a saved log-in, the web layout is shown so the authorize page can load in it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://api.twitter.com/oauth/authenticate?oauth_token="));
        HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are turned off so the 302's Location header, the callback URL, can be read
        // rather than followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(CALLBACK + "?") && callback.contains("oauth_verifier="));
        // Calling onPageStarted directly with the callback URL imitates the web view reaching it,
        // and this is where the activity is expected to pick up the verifier.
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
    }

    static void waitForPostingAs(final TwitterShareActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return postingAs(activity).contains("wwwl_listener");
            }
        });
        // After the wait, the label must read exactly this, and the web layout must be INVISIBLE
        // rather than GONE.
        assertEquals("Posting as wwwl_listener", postingAs(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
    }

    static String postingAs(TwitterShareActivity activity) {
        return ((TextView) activity.findViewById(R.id.userTwit)).getText().toString();
    }

    static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** What the stand-in keeps: one "screen_name TAB text TAB media bytes" line per posted status. */
    static String posted() throws Exception {
        try (InputStream in = new URL("https://api.twitter.com/standin/statuses").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareWithoutSavedLogInGoesThroughAuthorizePageAndPosts() throws Exception {
        // System.nanoTime makes the text unique, so the contains check below cannot match a status
        // posted earlier that is still in the server's record.
        String message = "New on the WWWL blog: morning show recap " + System.nanoTime() + " http://feeds.example/blog/1";
        TwitterShareActivity activity = start(intent(message, false));
        assertEquals("Share on Twitter", activity.getTitle().toString());
        logIn(activity);
        waitForPostingAs(activity);

        activity.findViewById(R.id.butPost).performClick();
        waitForFinish(activity);
        assertEquals("Your message was posted.", ShadowToast.getTextOfLatestToast());
        // The trailing 0 is the media byte count, since this share attaches no media.
        assertTrue(posted().contains("wwwl_listener\t" + message + "\t0\n"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent reports the user as logged in even after a post.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(TwitterShareActivity.EXTRA_IS_LOGGED_IN, false));
    }

    @Test
    public void logInOnlyThenSavedLogInSkipsAuthorizePageAndTooLongPostsNothing() throws Exception {
        // The record is read first so the end of the test can check that nothing it did posted a
        // status.
        String before = posted();
        // log-in-only: returns isLoggedIn once the callback comes, posts nothing
        TwitterShareActivity login = start(intent(null, true));
        logIn(login);
        waitForFinish(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra(TwitterShareActivity.EXTRA_IS_LOGGED_IN, false));

        // the saved log-in is used: no authorize page; a message over 140 characters is refused
        String tooLong = new String(new char[141]).replace('\0', 'x');
        TwitterShareActivity share = start(intent(tooLong, false));
        // No URL was ever loaded, so the authorize page was skipped and the saved log-in was used.
        assertNull(shadowOf((WebView) share.findViewById(R.id.twitterWeb)).getLastLoadedUrl());
        waitForPostingAs(share);
        share.findViewById(R.id.butPost).performClick();
        // Idling runs anything the click posted to the main looper before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your message is longer than 140 characters.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused message leaves the activity open instead of finishing it.
        assertFalse(share.isFinishing());

        // log-in-only with the saved log-in returns at once
        TwitterShareActivity again = start(intent(null, true));
        // Already finishing right after setup, so with a saved log-in and loginOnly the activity
        // returns without any waiting.
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra(TwitterShareActivity.EXTRA_IS_LOGGED_IN, false));
        // An unchanged record shows that neither the refused share nor either log-in-only run
        // posted anything.
        assertEquals(before, posted());
    }

    /** "Stand-in down": twitter4j's own configuration points the request-token call at a port nothing listens on. */
    @Test
    public void noConnectionWhenTwitterDoesNotAnswer() throws Exception {
        // ConfigurationContext.getInstance() is twitter4j's process-wide configuration, so
        // changing its request-token URL affects the activity's OAuth calls. The setter is
        // declared on ConfigurationBase and is reached by reflection with setAccessible.
        Configuration conf = ConfigurationContext.getInstance();
        Method set = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredMethod("setOAuthRequestTokenURL", String.class);
        set.setAccessible(true);
        // The original URL is kept so the finally block can put it back.
        String url = conf.getOAuthRequestTokenURL();
        set.invoke(conf, "https://127.0.0.1:1/oauth/request_token");
        try {
            TwitterShareActivity activity = start(intent("hello", false));
            waitForFinish(activity);
            assertEquals("Could not reach Twitter. Please check your connection.", ShadowToast.getTextOfLatestToast());
            // A failed connection finishes the activity with RESULT_CANCELED, after the toast
            // shown above.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        } finally {
            // Restored in finally because the configuration is shared by every later test in the
            // same process, and a leftover port-1 URL would break their sign-in.
            set.invoke(conf, url);
        }
    }
}
