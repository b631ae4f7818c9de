/*
 * Robolectric tests that start MainActivity through MainActivityTest, open each feed screen either
 * from a launcher button or from the More landing list, wait until the feed fragment shows its
 * list container, then check the rows its adapter builds and the intents a row tap or share
 * starts. The helpers share the activity field, so start() must run before click, openFromLanding
 * or loadedFeed. Waiting polls a Callable through MainActivityTest.waitFor, and queued main-thread
 * work is flushed by idling the main looper. Podcast playback is read back from a bound
 * MediaService, and the video player is built and driven directly without the launcher.
 */
package com.talvetix.entercomtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.BlogFeedFragment;
import com.talvetix.core.LandingFragment;
import com.talvetix.core.PodcastFeedFragment;
import com.talvetix.core.ScheduleFeedFragment;
import com.talvetix.core.VideoFeedFragment;
import com.talvetix.core.YouTubeFeedFragment;
import com.talvetix.media.MediaService;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The feed screens opened from the launcher against the stand-in feeds (stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Set by start(); every helper that clicks or reads the fragment manager goes through this
     * activity, so it is null until start() runs.
     */
    private MainActivity activity;

    /**
     * Uses the shared launch so both test classes begin from the same launcher state; each call
     * replaces the field with a new activity.
     */
    private void start() throws Exception {
        activity = MainActivityTest.start();
    }

    /**
     * Delegates so polling behaves the same way here as in the other test classes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MainActivityTest.waitFor(condition);
    }

    /**
     * Clicks the launcher entry with this label in the current activity.
     */
    private void click(String name) {
        MainActivityTest.click(activity, name);
    }

    /**
     * Opens a feed reached through More: taps More, waits until the landing list has rows, then
     * scans for the row whose text equals the name and taps it.
     */
    private void openFromLanding(String name) throws Exception {
        click("More");
        // Looked up after the click; the cast fails if the content area holds anything other than
        // the landing list.
        final LandingFragment landing = (LandingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return landing.getListView().getCount() > 0;
            }
        });
        ListView menu = landing.getListView();
        int position = 0;
        // The loop has no bound of its own, so the name must be among the rows.
        while (!name.equals(menu.getItemAtPosition(position).toString())) {
            position++;
        }
        // Passes no row view and uses the position as the row id as well.
        menu.performItemClick(null, position, position);
        // Runs the transaction the tap queued, so the feed is in the content area before
        // loadedFeed looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The feed in the content area once its loader has delivered. */
    private ListFragment loadedFeed(Class<?> type) throws Exception {
        // Checking the class first makes a wrong screen fail here rather than time out in the wait
        // below.
        final Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(type, content.getClass());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list container turns visible once loading has finished, with or without
                // rows; the unloadable-feed test relies on that.
                return content.getView().findViewById(R.id.listContainer).getVisibility() == View.VISIBLE;
            }
        });
        return (ListFragment) content;
    }

    /**
     * Reads a label's text from a row or a whole screen; the id must name a TextView or the cast
     * fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Converts a GMT feed date into the display form in the machine's own time zone, so the blog
     * assertion holds wherever the test runs. Example: Fri, 11 Jan 2013 17:30:00 GMT in a GMT+1
     * zone gives Fri, 11 Jan 2013 06:30 PM.
     */
    private static String local(String gmtDate) throws Exception {
        // Locale.US keeps day and month names English whatever the default locale is.
        SimpleDateFormat in = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
        out.setTimeZone(TimeZone.getDefault());
        return out.format(in.parse(gmtDate));
    }

    @Test
    public void blogListsTitlesAuthorsDatesAndOpensTheLink() throws Exception {
        start();
        click("Blog");
        ListFragment blog = loadedFeed(BlogFeedFragment.class);
        ListView list = blog.getListView();
        // Two blog items; row 1 is the second one.
        assertEquals(2, list.getCount());
        // Asking the adapter for a fresh row avoids depending on which children the list has laid
        // out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Concert tickets this weekend", text(row, R.id.titleLabel));
        assertEquals("studio@appdata.example (Promotions)", text(row, R.id.authorLabel));
        assertEquals(local("Fri, 11 Jan 2013 17:30:00 GMT"), text(row, R.id.dateLabel));
        // After loading, the progress container is gone.
        assertEquals(View.GONE, blog.getView().findViewById(R.id.listProgressContainer).getVisibility());

        // Tapping a row opens the item's link in WebActivity, titled with the feed's name.
        list.performItemClick(row, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://appdata.example/pages/station.html#tickets", web.getStringExtra(WebActivity.EXTRA_WEB_LINK));
        assertEquals("Blog", web.getStringExtra(WebActivity.EXTRA_TITLE));
    }

    @Test
    public void scheduleFromTheLandingMenuListsShows() throws Exception {
        start();
        // Reached through the More landing list instead of a launcher button.
        openFromLanding("Schedule");
        ListView list = loadedFeed(ScheduleFeedFragment.class).getListView();
        // Three shows: row 1 is the middle one and row 2 has no link.
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Midday Mix", text(row, R.id.titleLabel));
        assertEquals("Your requests", text(row, R.id.authorLabel));
        // the feed's date and time, "01/14/2013" and "10:00 AM"
        assertEquals("Mon, 14 Jan 2013 10:00 AM", text(row, R.id.dateLabel));
        // A show without a link has no share button.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void aRowWithoutALinkReusedForALinkedShowShowsItsShareButton() throws Exception {
        start();
        openFromLanding("Schedule");
        ListView list = loadedFeed(ScheduleFeedFragment.class).getListView();
        // Row 2 has no link, so its share button starts hidden.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.shareButton).getVisibility());
        // Handing that row back as the convert view for the linked row 1 checks that the adapter
        // turns the button back on when it reuses a view, rather than leaving it hidden.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void podcastPlaysTheFirstEpisodeShowsItsCountersAndMovesToTheNext() throws Exception {
        // Robolectric's MediaPlayer plays only what is registered: the stand-in episodes last 2011 and 3004 ms.
        String episode2 = "https://feeds.example/podcast/episode2.mp3";
        String episode1 = "https://feeds.example/podcast/episode1.mp3";
        // The second MediaInfo argument is the preparation delay in ms; zero lets preparing finish
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode2), new ShadowMediaPlayer.MediaInfo(2011, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode1), new ShadowMediaPlayer.MediaInfo(3004, 0));
        start();
        click("Podcasts");
        ListFragment podcast = loadedFeed(PodcastFeedFragment.class);
        final View view = podcast.getView();
        // Two episodes; play starts with episode2, the first listed.
        assertEquals(2, podcast.getListView().getCount());
        // Bound separately so the test can read the stream URL, type and playing state straight
        // from the service.
        final MediaService service = ListenLiveTest.bindMediaService(activity);

        view.findViewById(R.id.playButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 2011 ms shows as 0:02 remaining, so this waits until the counters have been
                // drawn for the new episode.
                return service.isPlaying() && "0:02".equals(text(view, R.id.remainingCounter));
            }
        });
        assertEquals(episode2, service.getStreamUrl());
        assertEquals(MediaService.StreamType.PODCAST, service.getStreamType());
        assertEquals("Episode 2: Interview hour", text(view, R.id.statusLabel));
        // Moving the main-looper clock on by 1.1 s lets the counter update once, so the played
        // time reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(view, R.id.playCounter));

        // Next moves to episode1, the last in the list, after which Next is disabled and Previous
        // enabled.
        view.findViewById(R.id.nextButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 3004 ms shows as 0:03 remaining.
                return service.isPlaying() && "0:03".equals(text(view, R.id.remainingCounter));
            }
        });
        assertEquals(episode1, service.getStreamUrl());
        assertEquals("Episode 1: Top ten countdown", text(view, R.id.statusLabel));
        assertTrue(!view.findViewById(R.id.nextButton).isEnabled() && view.findViewById(R.id.prevButton).isEnabled());
    }

    @Test
    public void videoListsTitlesWithThumbnailsAndOpensThePlayer() throws Exception {
        start();
        click("Video");
        ListView list = loadedFeed(VideoFeedFragment.class).getListView();
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Behind the microphone", text(row, R.id.titleLabel));
        final ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnailImage);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the image view holds exactly a BitmapDrawable, meaning the thumbnail
                // has been decoded.
                return thumbnail.getDrawable().getClass() == BitmapDrawable.class;
            }
        });
        Drawable image = thumbnail.getDrawable();
        // The served thumbnail decodes 120 pixels wide.
        assertEquals(120, ((BitmapDrawable) image).getBitmap().getWidth());

        // A video row opens VideoPlayerActivity with the clip URL as the intent data rather than
        // an extra.
        list.performItemClick(row, 1, 1);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.parse("https://feeds.example/video/clip2.mp4"), video.getData());
    }

    @Test
    public void videoPlayerGoesOnFromWhereAShortFocusLossPausedIt() throws Exception {
        // Builds the player with the same intent a video row starts.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feeds.example/video/clip2.mp4"));
        // setup() runs create, start and resume, so the VideoView exists.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        video.start();
        // Seeking to 1500 ms first lets the check below tell a resume from a restart at 0.
        video.seekTo(1500);

        // A transient loss pauses; the following gain must resume at the same position.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(!video.isPlaying());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());
    }

    @Test
    public void youTubeFromTheLandingMenuOpensTheItemsLink() throws Exception {
        start();
        openFromLanding("YouTube");
        ListView list = loadedFeed(YouTubeFeedFragment.class).getListView();
        assertEquals("Request line bloopers", text(list.getAdapter().getView(1, null, list), R.id.titleLabel));
        // Tapping row 1 opens its link in WebActivity, titled with the menu entry's name.
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://feeds.example/youtube/watch.html?v=stv0002", web.getStringExtra(WebActivity.EXTRA_WEB_LINK));
        assertEquals("YouTube", web.getStringExtra(WebActivity.EXTRA_TITLE));
    }

    @Test
    public void shareOnARowOffersTwitterAndTheShareSheet() throws Exception {
        start();
        click("Blog");
        ListView list = loadedFeed(BlogFeedFragment.class).getListView();
        // Row 0's share button; the shared text is the item's title, a space, then its link.
        View share = list.getAdapter().getView(0, null, list).findViewById(R.id.shareButton);
        String text = "Morning show recap https://appdata.example/pages/station.html#recap";

        share.performClick();
        // The button shows a list dialog tagged share; idling commits that transaction before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share")).onClick(null, 0);
        // Choice 0 starts TwitterShareActivity with the configured consumer key and secret and the
        // shared text as the message.
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals("standin-twitter-key", twitter.getStringExtra(TwitterShareActivity.EXTRA_CONSUMER_KEY));
        assertEquals("standin-twitter-secret", twitter.getStringExtra(TwitterShareActivity.EXTRA_CONSUMER_SECRET));
        assertEquals(text, twitter.getStringExtra(TwitterShareActivity.EXTRA_MESSAGE));

        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share")).onClick(null, 1);
        // Choice 1 wraps an ACTION_SEND intent in a chooser, with the title as subject and the
        // full text as body.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Morning show recap", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFeedThatCannotBeLoadedShowsTheEmptyText() throws Exception {
        start();
        // Puts in a blog feed whose URL is not served, so loading yields nothing.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, BlogFeedFragment.newInstance(99, "Gone", "https://feeds.example/missing.xml"))
                .commit();
        shadowOf(Looper.getMainLooper()).idle();
        // loadedFeed still returns, since the list container shows even after a failed load.
        ListFragment feed = loadedFeed(BlogFeedFragment.class);
        assertEquals(0, feed.getListView().getCount());
        TextView empty = (TextView) feed.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view shows the app's list_empty string.
        assertEquals(activity.getString(R.string.list_empty), empty.getText().toString());
    }
}
