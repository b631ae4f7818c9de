/*
 * Runs each feed screen's loader against a sample feed on the test classpath and checks the parsed
 * items. Each loader gets a navigation item built by feed, whose value is the sample's file link,
 * and loadInBackground is called directly so the work runs synchronously. Dates are compared as
 * exact epoch milliseconds or as GMT calendar days, so the results do not depend on the machine's
 * time zone.
 */
package com.talvetix.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import com.talvetix.datatype.NavigationItem.NavigationType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed screens' loaders, each given a navigation item whose value links to a sample feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedLoadersTest {
    /**
     * Epoch milliseconds that the first dated item of the blog, podcast and video samples is
     * expected to parse to.
     */
    private static final long JAN_15_2013_0830_GMT = 1358238600000L;

    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the sample's classpath link in a navigation item for app id 42 of the given type; the
     * other constructor arguments stay fixed across tests.
     */
    private NavigationItem feed(String sample, NavigationType type) {
        String link = getClass().getResource("/samples/" + sample).toString();
        return new NavigationItem(42, 0, "Feed", "", type, link, false, 9, 0);
    }

    /**
     * Formats in GMT so the expected day holds in any default time zone; otherwise an instant late
     * in a GMT day would print as the next day in zones east of GMT.
     */
    private static String gmtDay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    @Test
    public void blog() {
        List<BlogFeedItem> items =
                new BlogFeedItem.BlogFeedItemLoader(_context, feed("blog.xml", NavigationType.OPENBLOGPG)).loadInBackground();

        assertEquals(2, items.size());
        assertEquals("First post", items.get(0).getTitle());
        assertEquals("Ann", items.get(0).getAuthor());
        assertEquals("http://station.example/1", items.get(0).getLink());
        assertEquals(JAN_15_2013_0830_GMT, items.get(0).getDate().getTime());
        assertEquals("Second post", items.get(1).getTitle());
        // The second post's date text is not a date, yet its raw text is still expected from
        // getDateString.
        assertEquals("soon", items.get(1).getDateString());
    }

    @Test
    public void podcast() {
        List<PodcastFeedItem> items =
                new PodcastFeedItem.PodcastFeedItemLoader(_context, feed("podcast.xml", NavigationType.OPENPODCAST)).loadInBackground();

        assertEquals(2, items.size());
        assertEquals("Episode 1", items.get(0).getTitle());
        assertEquals("The first one", items.get(0).getDescription());
        assertEquals("http://station.example/ep1.mp3", items.get(0).getMediaLink());
        // The first episode's link is expected to equal its media link, while the second keeps a
        // separate page link.
        assertEquals("http://station.example/ep1.mp3", items.get(0).getLink());
        assertEquals(JAN_15_2013_0830_GMT, items.get(0).getDate().getTime());
        assertEquals("http://station.example/ep2", items.get(1).getLink());
        assertEquals("http://station.example/ep2.mp3", items.get(1).getMediaLink());
    }

    @Test
    public void videoTakesThe90PixelThumbnail() {
        List<VideoFeedItem> items =
                new VideoFeedItem.VideoFeedItemLoader(_context, feed("video.xml", NavigationType.OPENVIDEO)).loadInBackground();

        assertEquals(1, items.size());
        VideoFeedItem clip = items.get(0);
        assertEquals("Clip", clip.getTitle());
        assertEquals("Studio clip", clip.getDescription());
        // Of the sample's thumbnails, the small image link is the one expected.
        assertEquals("http://station.example/small.jpg", clip.getThumbnailLink());
        assertEquals("http://station.example/clip.mp4", clip.getLink());
        assertEquals(JAN_15_2013_0830_GMT, clip.getDate().getTime());
    }

    @Test
    public void youTubeIdsAndThumbnails() {
        List<YouTubeFeedItem> items =
                new YouTubeFeedItem.YouTubeFeedItemLoader(_context, feed("youtube.xml", NavigationType.OPENYOUTUBE)).loadInBackground();

        assertEquals(2, items.size());
        assertEquals("Watch", items.get(0).getTitle());
        assertEquals("abc123", items.get(0).getYouTubeId());
        // The first thumbnail is expected to be the default image under its id, abc123, and the
        // second to be the link given in the feed.
        assertEquals("http://i.ytimg.com/vi/abc123/default.jpg", items.get(0).getThumbnailLink());
        assertEquals("xyz789", items.get(1).getYouTubeId());
        assertEquals("http://station.example/t.jpg", items.get(1).getThumbnailLink());
    }

    @Test
    public void navigationRowWithAnUnknownCodeParcels() {
        String link = getClass().getResource("/samples/navigation.xml").toString();
        // Uses the constructor that takes a cache name and a link, pointing it at the navigation
        // sample; index 2 is the row with the unrecognised code.
        NavigationItem odd = new NavigationItem.NavigationItemLoader(_context, 42, "navigationSample", link).loadInBackground().get(2);
        Parcel parcel = Parcel.obtain();
        odd.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what writeToParcel just wrote;
        // without this, reading would begin past the written data.
        parcel.setDataPosition(0);
        NavigationItem copy = NavigationItem.CREATOR.createFromParcel(parcel);
        assertEquals("Odd", copy.getName());
        assertNull(copy.getType());
        assertEquals(5, copy.getId());
    }

    @Test
    public void youTubeLinkWithAValuelessVParameterTakesThePathId() {
        List<YouTubeFeedItem> items =
                new YouTubeFeedItem.YouTubeFeedItemLoader(_context, feed("youtube_flag.xml", NavigationType.OPENYOUTUBE)).loadInBackground();

        assertEquals(1, items.size());
        // A v parameter with no value is expected to give way to the id in the link's path.
        assertEquals("xyz789", items.get(0).getYouTubeId());
    }

    @Test
    public void scheduleList() {
        // The schedule loader returns its shows as blog items, so each show is read back through
        // the blog item getters.
        List<BlogFeedItem> items = new ScheduleFeedItem.ScheduleAsBlogFeedItemLoader(
                _context, feed("shows.xml", NavigationType.OPENSCHEDULEPG)).loadInBackground();

        assertEquals(2, items.size());
        assertEquals("Morning", items.get(0).getTitle());
        assertEquals("News", items.get(0).getAuthor());
        assertEquals("http://station.example/morning", items.get(0).getLink());
        // Only the GMT day is checked, and the two shows are expected on consecutive days.
        assertEquals("01/15/2013", gmtDay(items.get(0).getDate()));
        assertEquals("Night", items.get(1).getTitle());
        assertEquals("Music", items.get(1).getAuthor());
        assertEquals("01/16/2013", gmtDay(items.get(1).getDate()));
    }
}
