/*
 * Checks that the app-settings, navigation, stream and info loaders parse sample XML placed in the
 * app's cache directory. Each test copies a sample under the cache name its loader reads and marks
 * it fresh. It then calls loadInBackground directly, so parsing runs synchronously on the test
 * thread. Every loader except the settings one is built with app id 42, and the assertions check
 * values parsed from the samples.
 */
package com.talvetix.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvetix.datatype.NavigationItem.NavigationType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loaders that build their own query link, fed through their cache file. */
@RunWith(RobolectricTestRunner.class)
public class AppDataLoadersTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Copies a classpath sample from /samples/ into the cache directory under the given name,
     * replacing any earlier copy so that a file left by another test cannot be read instead.
     */
    private void cache(String sample, String cacheName) throws IOException {
        File file = new File(_context.getCacheDir(), cacheName);
        try (InputStream in = getClass().getResourceAsStream("/samples/" + sample)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // these loaders keep their cache for 0 ms: only a time ahead of the clock is fresh
        file.setLastModified(System.currentTimeMillis() + 60000);
    }

    @Test
    public void appSettings() throws IOException {
        cache("appinfo.xml", "appinfo");
        // The app-settings loader is keyed by a package name rather than an app id.
        AppInfo info = new AppInfo.AppInfoLoader(_context, "com.talvetix.wwwl").loadInBackground();

        assertEquals(42, info.getAppId());
        assertTrue(info.isAppActive());
        assertTrue(info.shouldAutoStartStream());
        assertEquals("http://feeds.example/panels.xml", info.getPanelsLink());
        assertEquals(Arrays.asList("Listen %s"), info.getLocalyticsTagFormats());
        assertEquals("http://feeds.example/247.html", info.getBannerAdLink());
        assertEquals(5, info.getTritonReward());
        // The time link is expected as an empty string rather than null.
        assertEquals("", info.getTimeLink());
        assertEquals(2, info.getTritonPreRollSetting());
        assertEquals("http://feeds.example/ticker.xml", info.getTickerLink());
    }

    @Test
    public void navigationKeepsAnUnknownCodeAndDropsARowWithoutANumberId() throws IOException {
        // The navigation loader for app id 42 is expected to read the file named navigation0.
        cache("navigation.xml", "navigation0");
        List<NavigationItem> items = new NavigationItem.NavigationItemLoader(_context, 42).loadInBackground();

        // Four rows are expected: the row with an unrecognised code is kept at index 2 with a null
        // type, and the row without a number id is expected to be absent.
        assertEquals(4, items.size());
        NavigationItem listen = items.get(0), news = items.get(1), odd = items.get(2), quit = items.get(3);
        assertEquals("Listen", listen.getName());
        assertEquals(NavigationType.HOMELISTEN, listen.getType());
        assertEquals("nav_home", listen.getImageName());
        assertFalse(listen.shouldUseAlternateImage());
        assertEquals(2, listen.getId());
        // Each item is expected to carry the app id 42 that the loader was built with.
        assertEquals(42, listen.getAppId());
        assertEquals(NavigationType.OPENBLOGPG, news.getType());
        assertEquals("http://feeds.example/blog.xml", news.getValue());
        assertEquals("", news.getImageName());
        // An empty image name comes with the alternate-image flag set, while the first row has a
        // name and the flag clear.
        assertTrue(news.shouldUseAlternateImage());
        assertEquals(4, news.getXmlNodeNamesId());
        assertEquals("Odd", odd.getName());
        assertNull(odd.getType());
        assertEquals(5, odd.getId());
        assertEquals("Quit", quit.getName());
        assertEquals(NavigationType.QUITAPP, quit.getType());
        assertEquals(7, quit.getId());
    }

    @Test
    public void streamList() throws IOException {
        cache("streams.xml", "streams");
        List<StreamInfo> streams = new StreamInfo.StreamInfoLoader(_context, 42).loadInBackground();

        assertEquals(2, streams.size());
        StreamInfo main = streams.get(0), talk = streams.get(1);
        assertEquals("Main", main.getName());
        assertEquals("http://stream.example/high", main.getUrl(true));
        assertTrue(main.showAlbumArt());
        assertTrue(main.hasRemoteImage());
        assertEquals("http://ads.example/vast", main.getPreRollUrl());
        assertEquals(3, main.getPreRollSetting());
        assertEquals("Talk", talk.getName());
        assertEquals("http://stream.example/talk", talk.getUrl(true));
        assertFalse(talk.showAlbumArt());
        assertFalse(talk.hasRemoteImage());
        assertEquals(0, talk.getPreRollSetting());
        // The second stream's image link is expected to embed the app id 42 passed to the loader.
        assertEquals("http://appdata.example/app/grabstream.php?app=42&s=2&item=image", talk.getStreamImageLink(false));
    }

    @Test
    public void infoItems() throws IOException {
        cache("info.xml", "infoitems");
        List<InfoItem> items = new InfoItem.InfoItemLoader(_context, 42).loadInBackground();

        assertEquals(3, items.size());
        assertEquals("About", items.get(0).getName());
        assertEquals(InfoItem.InfoType.OPENSWEBSITE, items.get(0).getType());
        assertEquals("http://station.example/about", items.get(0).getValue());
        assertEquals(InfoItem.InfoType.OPENSEMAIL, items.get(1).getType());
        assertEquals("desk@station.example", items.get(1).getValue());
        assertEquals("Odd", items.get(2).getName());
        // As with navigation, an unrecognised info type leaves a null type but keeps the row.
        assertNull(items.get(2).getType());
    }
}
