/*
 * Exercises the file cache behind the loaders through the panels loader, reading the first image
 * URL of each result. A cache file marked fresh is served without fetching, a successful fetch is
 * written to the cache, and a missing or broken-off fetch falls back to the cached copy. Each test
 * first creates the state it needs, usually by one successful load, and then checks the load that
 * must use it.
 */
package com.talvetix.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talvetix.datatype.ImagePanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache behind every loader, seen through the panels loader (cache file "panels", kept 0 ms). */
@RunWith(RobolectricTestRunner.class)
public class CachedFileLoaderTest {
    private final Context _context = RuntimeEnvironment.getApplication();
    private final File _cache = new File(_context.getCacheDir(), "panels");

    private String link(String sample) {
        return getClass().getResource("/samples/" + sample).toString();
    }

    /**
     * Runs the loader synchronously on the calling thread; returns null when the loader gave no
     * list, otherwise the first panel's image.
     */
    private String firstImage(String link) {
        List<ImagePanel> panels = new ImagePanel.ImagePanelLoader(_context, link).loadInBackground();
        return panels == null ? null : panels.get(0).getImageUrl();
    }

    @Test
    public void servesAFreshCacheWithoutDownloading() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/samples/panels_jpg.xml")) {
            Files.copy(in, _cache.toPath());
        }
        // With the cache kept 0 ms, only a modification time in the future makes the file count as
        // fresh, so the loader must return the cached jpg panel instead of the sample's.
        _cache.setLastModified(System.currentTimeMillis() + 60000);

        assertEquals("http://station.example/j1.jpg", firstImage(link("panels.xml")));
    }

    @Test
    public void downloadsIntoTheCacheAndFallsBackToItWhenTheDownloadFails() {
        String missing = new File(_context.getFilesDir(), "gone.xml").toURI().toString();
        // Nothing is cached yet and the link points to a missing file, so there is nothing to fall
        // back on.
        assertNull(firstImage(missing));

        assertEquals("http://station.example/p1.jpg", firstImage(link("panels.xml")));
        // Backdating the file makes the cache stale, so the loader tries the missing link and,
        // when that fails, returns the copy saved by the previous load.
        _cache.setLastModified(System.currentTimeMillis() - 3600000);
        assertEquals("http://station.example/p1.jpg", firstImage(missing));
    }

    @Test
    public void keepsTheCacheWhenADownloadBreaksOff() throws Exception {
        assertEquals("http://station.example/p1.jpg", firstImage(link("panels.xml")));

        // a server that sends the start of a chunk and then drops the connection
        try (ServerSocket server = new ServerSocket(0)) {
            // The server reads the request once, announces a chunk longer than what follows, sends
            // only part of it and closes, so the download fails mid-body.
            new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    socket.getInputStream().read(new byte[1024]);
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<FIELD><panel><image>http")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // The broken download must leave the cache from the first load in place.
            assertEquals("http://station.example/p1.jpg", firstImage("http://127.0.0.1:" + server.getLocalPort() + "/panels.xml"));
        }
    }
}
