/*
 * Stand-in for the radio stream servers, the album-art search and the Live365 play-list feed: not the real
 * stream hosts, search service or feed.
 * - Stream (127.0.0.1:8000, any host; the stream list names http://stream.example:8000/<station>/<low|high>):
 *   an ICY server. GET /<station>/... answers HTTP/1.0 with no length; when the request says Icy-MetaData: 1,
 *   an icy-metaint header and, after every METAINT audio bytes, one metadata block (StreamTitle='Artist - Title'
 *   when the song has changed, else an empty block). The audio is a small generated MP3 file (silent MPEG-1
 *   Layer III frames, 32 kbit/s), played once per song of the station's play list, at the bit rate after a first
 *   burst. A listener joins at the song that the clock says is on.
 * - Album-art search (ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?term=&limit=):
 *   the songs whose artist and title hold every word of the term, as JSON results[] with artistName, trackName
 *   and artworkUrl100; /art/<song>/<W>x<H>bb.png draws that song's cover in the asked size.
 * - Live365 feed (www.live365.com/pls/front?handle=): the song on air for that station, as a Playlist with the
 *   seconds left in it as Refresh.
 */
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class StreamStandIn {
    static final int PORT = 8000;
    static final int METAINT = 8192;
    static final int BITRATE = 32000;
    static final int SONG_SECONDS = 6;
    static final String ART_HOST = "ax.phobos.apple.com.edgesuite.net";

    /** The song table: station (first path segment of a stream), artist, title. */
    static final String[][] SONGS = {
        {"live", "Harbor Lights", "Slow Tide"},
        {"live", "The Quiet Maps", "Northbound"},
        {"live", "Ada Vance", "Paper Moon"},
        {"two", "Copper Kettle", "Morning Talk"},
        {"two", "June Holloway", "Second Street"},
        {"standin", "Marble Arch Trio", "Blue Hour"},
        {"standin", "Lena Ortiz", "Open Window"},
    };

    /**
     * Every song on every station streams this same silent file, so the audio never changes when
     * StreamTitle does; only the metadata tells songs apart, unlike a real station stream.
     */
    static final byte[] SONG_AUDIO = mp3(SONG_SECONDS);

    public static void register() throws Exception {
        StandInServer.route(ART_HOST, "/WebObjects/MZStoreServices.woa/wa/wsSearch", StreamStandIn::search);
        StandInServer.route(ART_HOST, "*", StreamStandIn::art);
        StandInServer.route("www.live365.com", "/pls/front", StreamStandIn::live365);
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> stream(socket)).start();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Silent MPEG-1 Layer III frames (44.1 kHz mono, BITRATE) for about the given seconds: a small valid MP3 file. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long i = 0; i < frames; i++) {
            int size = (int) (144L * BITRATE * (i + 1) / 44100 - 144L * BITRATE * i / 44100);
            byte[] frame = new byte[size];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;                                              // MPEG-1, Layer III, no CRC
            frame[2] = (byte) (0x10 | (size > 144 * BITRATE / 44100 ? 2 : 0));  // 32 kbit/s, 44.1 kHz, padding bit
            frame[3] = (byte) 0xC0;                                              // mono
            out.write(frame, 0, size);                                           // zero side info: silence
        }
        return out.toByteArray();
    }

    static List<String[]> playList(String station) {
        List<String[]> songs = new ArrayList<>();
        for (String[] song : SONGS) {
            if (song[0].equals(station)) {
                songs.add(song);
            }
        }
        return songs;
    }

    static int songOnAir(List<String[]> songs) {
        return (int) (System.currentTimeMillis() / 1000 / SONG_SECONDS % songs.size());
    }

    static void stream(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            String[] lines = head.toString().split("\r\n");
            String path = lines[0].split(" ")[1].replaceFirst("^\\w+://[^/]+", "");
            boolean metadata = false;
            for (String line : lines) {
                metadata |= line.toLowerCase(Locale.US).replace(" ", "").equals("icy-metadata:1");
            }
            String station = path.replaceFirst("^/", "").split("[/?]")[0];
            List<String[]> songs = playList(station);
            System.out.println("STREAM " + lines[0] + (metadata ? " (metadata)" : ""));
            OutputStream out = s.getOutputStream();
            if (songs.isEmpty()) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nno such stream\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + station + "\r\nicy-br: " + BITRATE / 1000
                    + "\r\n" + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            long start = System.currentTimeMillis();
            long sent = 0;
            int song = songOnAir(songs);
            int songPos = 0;
            int untilMeta = METAINT;
            String lastTitle = null;
            while (true) {
                int n = Math.min(Math.min(1024, SONG_AUDIO.length - songPos), metadata ? untilMeta : Integer.MAX_VALUE);
                out.write(SONG_AUDIO, songPos, n);
                songPos += n;
                untilMeta -= n;
                sent += n;
                if (songPos == SONG_AUDIO.length) {
                    songPos = 0;
                    song = (song + 1) % songs.size();
                }
                if (metadata && untilMeta == 0) {
                    String title = songs.get(song)[1] + " - " + songs.get(song)[2];
                    out.write(metadataBlock(title.equals(lastTitle) ? null : title));
                    lastTitle = title;
                    untilMeta = METAINT;
                }
                out.flush();
                // the first METAINT bytes go out at once, the rest at the bit rate
                long due = start + (sent - METAINT) * 8000 / BITRATE;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            System.out.println("STREAM closed: " + e);
        }
    }

    /** One length byte N, then N * 16 bytes of StreamTitle='...'; padded with zeros (N = 0 without a title). */
    static byte[] metadataBlock(String title) {
        if (title == null) {
            return new byte[1];
        }
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int n = (text.length + 15) / 16;
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static String artLink(int song) {
        return "http://" + ART_HOST + "/art/" + song + "/100x100bb.png";
    }

    static void search(HttpExchange ex, Map<String, String> params) throws Exception {
        String[] words = params.getOrDefault("term", "").toLowerCase(Locale.US).trim().split("\\s+");
        int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
        StringBuilder json = new StringBuilder();
        int count = 0;
        for (int i = 0; i < SONGS.length && count < limit; i++) {
            String text = (SONGS[i][1] + " " + SONGS[i][2]).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                // Each result holds only wrapperType, kind, artistName, trackName and
                // artworkUrl100; the real iTunes search answer also carries fields such as trackId
                // and collectionName.
                json.append(count++ == 0 ? "" : ",").append("{\"wrapperType\":\"track\",\"kind\":\"song\",\"artistName\":\"")
                        .append(SONGS[i][1]).append("\",\"trackName\":\"").append(SONGS[i][2])
                        .append("\",\"artworkUrl100\":\"").append(artLink(i)).append("\"}");
            }
        }
        StandInServer.send(ex, 200, "text/javascript; charset=utf-8",
                ("{\"resultCount\":" + count + ",\"results\":[" + json + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** /art/<song>/<W>x<H>bb.png: a cover in that song's own colour. */
    static void art(HttpExchange ex, Map<String, String> params) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !parts[1].equals("art") || !parts[3].matches("\\d+x\\d+bb\\.png")
                || Integer.parseInt(parts[2]) >= SONGS.length) {
            StandInServer.send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int song = Integer.parseInt(parts[2]);
        String[] size = parts[3].replace("bb.png", "").split("x");
        // The cover is one flat colour per song at the asked size, not a picture as the real
        // artwork server sends.
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(song / (float) SONGS.length, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(ex, 200, "image/png", png.toByteArray());
    }

    static void live365(HttpExchange ex, Map<String, String> params) throws Exception {
        List<String[]> songs = playList(params.getOrDefault("handle", ""));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaylistFeed>");
        if (!songs.isEmpty()) {
            String[] song = songs.get(songOnAir(songs));
            int left = SONG_SECONDS - (int) (System.currentTimeMillis() / 1000 % SONG_SECONDS);
            xml.append("<Playlist><Refresh>").append(left).append("</Refresh><Title>").append(song[2])
                    .append("</Title><Artist>").append(song[1]).append("</Artist><visualURL>http://www.live365.com/cgi-bin/art?img=")
                    .append(artLink(java.util.Arrays.asList(SONGS).indexOf(song))).append("</visualURL></Playlist>");
        }
        xml.append("</PlaylistFeed>\n");
        StandInServer.send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
