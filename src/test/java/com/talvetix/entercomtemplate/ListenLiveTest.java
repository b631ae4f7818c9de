/*
 * Robolectric tests of live listening: start the launcher, wait for the player fragment to choose
 * a stream, bind MediaService and record its buffering, playing and stopped callbacks, then drive
 * the play button, stream spinner, now-playing card and service directly. Titles are read back
 * from the now-playing card as "Artist - Title" and checked against the expected play lists, with
 * polling through MainActivityTest.waitFor. Each start() replaces the service reference and clears
 * the event list, and the @After hook stops any playback still running. The proxy test runs
 * without the launcher, against a local HTTP server.
 */
package com.talvetix.entercomtemplate;

import static com.talvetix.entercomtemplate.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvetix.core.NowPlayingFragment;
import com.talvetix.core.PlayerFragment;
import com.talvetix.media.IMetadataListener;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;
import com.talvetix.media.MetadataStreamProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Listen live from the launcher, against the stand-in stream, search, feed and ad servers (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ListenLiveTest {
    /** The stand-in stream's play lists (StreamStandIn.SONGS), "Artist - Title" in play order. */
    private static final List<String> LIVE = Arrays.asList("Harbor Lights - Slow Tide", "The Quiet Maps - Northbound", "Ada Vance - Paper Moon");
    /**
     * Titles of the second stream in the spinner, in play order.
     */
    private static final List<String> TWO = Arrays.asList("Copper Kettle - Morning Talk", "June Holloway - Second Street");
    /**
     * Titles the polled feed gives the temporary stream, in play order.
     */
    private static final List<String> LIVE365 = Arrays.asList("Marble Arch Trio - Blue Hour", "Lena Ortiz - Open Window");

    private MainActivity _activity;
    private MediaService _service;
    /**
     * Filled by the listener start() registers, in callback order; entries read "buffering <url>",
     * "playing <url>" or "stopped", and the pre-roll test takes the URL after the first space.
     */
    private final List<String> _events = new ArrayList<String>();

    /**
     * Package-visible so FeedsTest can use it. The one-element array lets the anonymous connection
     * hand the service back, and the method polls until onServiceConnected has set it. The binding
     * is never released here.
     */
    static MediaService bindMediaService(MainActivity activity) throws Exception {
        final MediaService[] service = new MediaService[1];
        activity.bindService(new Intent(activity, MediaService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to the service's local binder, so this works only in the same
                // process.
                service[0] = ((MediaService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service[0] != null;
            }
        });
        return service[0];
    }

    /**
     * Waits until the player fragment has a current stream before binding, so a play click has
     * something to play.
     */
    private MainActivity start() throws Exception {
        _activity = MainActivityTest.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player().getCurrentStream() != null;
            }
        });
        _service = bindMediaService(_activity);
        // Cleared after binding so events from an earlier start() in the same test do not reach
        // the next assertions.
        _events.clear();
        _service.registerListener(new MediaServiceListener() {
            public void onBuffering() {
                // The URL is read when the callback fires, so each event names the stream the
                // service holds at that moment.
                _events.add("buffering " + _service.getStreamUrl());
            }

            public void onBufferingUpdate(int percent) {
            }

            public void onPlaying(String metaData) {
                _events.add("playing " + _service.getStreamUrl());
            }

            public void onPaused() {
            }

            public void onStopped() {
                _events.add("stopped");
            }
        });
        return _activity;
    }

    /**
     * JUnit makes a new instance per test, so _service is null and nothing is stopped when start()
     * never ran.
     */
    @After
    public void stopPlaying() {
        if (_service != null) {
            _service.stop();
        }
    }

    private PlayerFragment player() {
        return (PlayerFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
    }

    private String text(int id) {
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }

    /** The now-playing card's "Artist - Title" once it shows one that is not the given one. */
    private String cardAfter(final String previous) throws Exception {
        // With previous null, any shown title ends the wait; otherwise it waits for a different
        // one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return card() != null && !card().equals(previous);
            }
        });
        return card();
    }

    /**
     * Null while the card is not visible or has no song title, which cardAfter treats as nothing
     * shown yet.
     */
    private String card() {
        return cardView().getVisibility() == View.VISIBLE && text(R.id.nowPlayingSongNameLabel).length() > 0
                ? text(R.id.nowPlayingArtistNameLabel) + " - " + text(R.id.nowPlayingSongNameLabel) : null;
    }

    /**
     * The card is taken to be the song label's grandparent; changing the layout's nesting breaks
     * this lookup.
     */
    private View cardView() {
        return (View) _activity.findViewById(R.id.nowPlayingSongNameLabel).getParent().getParent();
    }

    /**
     * Passes once the status text equals any entry; used both for status messages and for stream
     * titles shown in the status line.
     */
    private void waitForStatus(final List<String> titles) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles.contains(text(R.id.playerStatus));
            }
        });
    }

    /**
     * Width of the album-art bitmap; throws if the view holds no BitmapDrawable.
     */
    private int artSize() {
        return ((BitmapDrawable) ((ImageView) _activity.findViewById(R.id.nowPlayingAlbumImage)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void playShowsTheStreamsTitlesAndArtThenStopsAndPlaysTheChosenStream() throws Exception {
        start();
        _activity.findViewById(R.id.playerPlayButton).performClick();
        String first = cardAfter(null);
        assertTrue(first, LIVE.contains(first));
        // The pre-roll test, which marks the network as WiFi, expects /live/high here instead.
        assertEquals("buffering http://stream.example:8000/live/low", _events.get(0));
        assertTrue(_events.toString(), _events.contains("playing http://stream.example:8000/live/low"));
        assertEquals("Now playing: Station Live", text(R.id.playerStatus));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return artSize() == 225;    // the search's artworkUrl100, asked for at 225x225
            }
        });
        assertEquals(225, artSize());
        // The next title wraps around the list: if the first is Ada Vance - Paper Moon at index 2,
        // (2 + 1) % 3 = 0 gives Harbor Lights - Slow Tide.
        assertEquals(LIVE.get((LIVE.indexOf(first) + 1) % LIVE.size()), cardAfter(first));

        // A second press stops playback: the status returns to the prompt and the last event is
        // stopped.
        _activity.findViewById(R.id.playerPlayButton).performClick();
        waitForStatus(Arrays.asList("Press play to listen"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !_service.isPlaying();
            }
        });
        assertEquals("stopped", _events.get(_events.size() - 1));
        assertFalse(_service.isPlaying());

        // The spinner reports its first selection when it is laid out, then the user's choice.
        Spinner spinner = (Spinner) _activity.findViewById(R.id.playerStreamSpinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        spinner.setSelection(1);
        // Choosing row 1 plays the second stream at its low URL.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        waitForStatus(TWO);    // no album art for this stream: its title shows in the status text
        assertEquals("http://stream.example:8000/two/low", _service.getStreamUrl());
        assertTrue(_service.isPlaying());
    }

    @Test
    public void preRollWithAMediaFilePlaysBeforeTheStreamAndOneWithoutGoesStraightToIt() throws Exception {
        try {
            setPreRoll("1002");    // a station the VAST server has no ad for
            start();
            // Marks the network as connected WiFi; the expected URLs in this test are the high
            // ones.
            onWiFi();
            _activity.findViewById(R.id.playerPlayButton).performClick();
            waitForStatus(Arrays.asList("Now playing: Station Live"));
            assertEquals("buffering http://stream.example:8000/live/high", _events.get(0));
            // Stops the first run before starting again with a pre-roll station set.
            _activity.findViewById(R.id.playerPlayButton).performClick();

            // A station id the ad server has an ad for: its media file must play before the
            // stream.
            setPreRoll("1001");
            // Starting again rebuilds the activity and clears the events, so only the second run
            // is checked.
            start();
            onWiFi();
            _activity.findViewById(R.id.playerPlayButton).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return _events.contains("playing http://stream.example:8000/live/high");
                }
            });
            // Collapses the events into distinct URLs in first-seen order, dropping stopped, so
            // buffering and playing of one URL count once and the ad URL must come before the
            // stream.
            List<String> urls = new ArrayList<String>();
            for (String event : _events) {
                String url = event.substring(event.indexOf(' ') + 1);
                if (!event.equals("stopped") && !urls.contains(url)) {
                    urls.add(url);
                }
            }
            assertEquals(Arrays.asList("http://runspot4.tritondigital.com/media/spring-sale.mp3",
                    "http://stream.example:8000/live/high"), urls);
        } finally {
            // Clears the setting so later tests run with no pre-roll.
            setPreRoll("");
        }
    }

    @Test
    public void live365StreamTakesItsTitlesFromThePolledFeed() throws Exception {
        start();
        // The URL is played as a temporary stream, and its titles are expected from LIVE365.
        player().playTemporaryStream("http://www.live365.com:8000/standin", "Live365", false);
        String first = cardAfter(null);
        assertTrue(first, LIVE365.contains(first));
        assertEquals(100, artSize());    // the feed's own art link
        // With two entries the next title wraps: index 1 is followed by (1 + 1) % 2 = 0.
        assertEquals(LIVE365.get((LIVE365.indexOf(first) + 1) % LIVE365.size()), cardAfter(first));
    }

    @Test
    public void nowPlayingCardStaysHiddenAfterHideAndTakesEachTitleForm() throws Exception {
        start();
        NowPlayingFragment nowPlaying = (NowPlayingFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainer);
        // Hiding right after setting the title checks that a later artwork answer does not bring
        // the card back.
        nowPlaying.setMetaData("Harbor Lights - Slow Tide", 0);
        nowPlaying.hide();    // before the search answers
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The labels still fill while the card stays hidden.
                return text(R.id.nowPlayingSongNameLabel).equals("Slow Tide");
            }
        });
        assertEquals(View.INVISIBLE, cardView().getVisibility());

        nowPlaying.setMetaData("Paper Moon BY Ada Vance", 0);
        // cardAfter needs the card visible, so this also shows a new title makes the hidden card
        // visible again, with the BY form split and the artist first.
        assertEquals("Ada Vance - Paper Moon", cardAfter(null));

        // a found cover whose two sizes both fail: the card falls back to the default art
        nowPlaying.onLoadFinished(null, "http://ax.phobos.apple.com.edgesuite.net/art/99/100x100bb.png");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return defaultArt();
            }
        });
        assertTrue(defaultArt());

        // Metadata given straight to the service, with a percent sign in it, is stored unchanged
        // once the main looper has been idled.
        _service.onMetadataReceived("100% Hits", new HashMap<String, String>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100% Hits", _service.getMetadata());
    }

    /**
     * Compares the resource the current drawable was made from, not its pixels.
     */
    private boolean defaultArt() {
        ImageView art = (ImageView) _activity.findViewById(R.id.nowPlayingAlbumImage);
        return shadowOf(art.getDrawable()).getCreatedFromResId() == R.drawable.now_playing_default_album_art;
    }

    @Test
    public void playerStoppedBeforeItsServiceConnectsReleasesTheBinding() throws Exception {
        start();
        // Counts the bindings the application holds before the stop and start.
        List<ServiceConnection> bound = shadowOf(_activity.getApplication()).getBoundServiceConnections();
        int before = bound.size();
        // Stop, start, then stop again before the main looper has delivered the new connection;
        // that last stop must still release the binding, leaving one fewer than before.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnStop(_activity);
        instrumentation.callActivityOnStart(_activity);
        instrumentation.callActivityOnStop(_activity);    // before the connection arrives
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before - 1, shadowOf(_activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void pausedStreamStaysPausedAfterASeek() throws Exception {
        // Arrays let the anonymous listener record the last track and a write count.
        final AudioTrack[] track = new AudioTrack[1];
        final int[] writes = new int[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                track[0] = audioTrack;
                writes[0]++;
            }
        };
        // The listener is registered on ShadowAudioTrack itself, so it is removed in finally to
        // keep it out of other tests.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            start();
            _activity.findViewById(R.id.playerPlayButton).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return track[0] != null;
                }
            });
            // Pauses, then seeks; the write count is sampled after the seek.
            _service.pause();
            _service.seekTo(0);
            final int seekWrites = writes[0];
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return writes[0] > seekWrites + 2;    // the decoder has gone on past the seek
                }
            });
            // The track must still report paused although data went on being written after the
            // seek.
            assertEquals(AudioTrack.PLAYSTATE_PAUSED, track[0].getPlayState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void proxyRelaysAChunkedAnswerAsItsPlainBytes() throws Exception {
        // Port 0 takes any free port; the backlog of 0 uses the system default.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 0);    // no length given: the answer goes out chunked
                exchange.getResponseBody().write("Slow Tide".getBytes("UTF-8"));
                exchange.close();
            }
        });
        upstream.start();
        // The listener does nothing; only the relayed body is checked.
        MetadataStreamProxy proxy = MetadataStreamProxy.newInstance(new IMetadataListener() {
            public void onMetadataReceived(String metadata, Map<String, String> fullMetadata) {
            }
        });
        proxy.start();
        try {
            // The proxy takes the upstream URL as the request path after its own address.
            URL link = new URL("http://127.0.0.1:" + proxy.getListeningPort() + "/http://127.0.0.1:" + upstream.getAddress().getPort() + "/");
            // readFully reads exactly the nine bytes of "Slow Tide", so any chunk framing left in
            // the relayed body would change the text.
            byte[] body = new byte["Slow Tide".length()];
            new DataInputStream(link.openStream()).readFully(body);
            assertEquals("Slow Tide", new String(body, "UTF-8"));
        } finally {
            // Both servers are stopped in finally; stop(0) does not wait for open exchanges.
            proxy.stop();
            upstream.stop(0);
        }
    }

    /**
     * Makes the connectivity shadow report a connected WiFi network as active.
     */
    private void onWiFi() {
        ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Writes the app setting entvideo_id through MainActivityTest.updateApp; the pre-roll test
     * passes an empty id to clear it.
     */
    private static void setPreRoll(String id) throws Exception {
        MainActivityTest.updateApp("entvideo_id", id);
    }
}
