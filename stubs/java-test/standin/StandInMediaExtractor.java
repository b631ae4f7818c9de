package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

/**
 * Stand-in for the device's media extractor (not part of the app). Robolectric's MediaExtractor plays only
 * sample data registered beforehand; this shadow reads the media from the link the app gives it (the app's own
 * stream proxy, or a pre-roll's file) as the device does, one read per sample, so the stream's bytes and its
 * ICY titles flow through the app's proxy. The decoder and the speaker are Robolectric's MediaCodec (its
 * default codec passes the bytes on) and AudioTrack. Named in src/test/resources/robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private InputStream _in;
    private String _mime;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        URLConnection connection = new URL(path).openConnection();
        _in = connection.getInputStream();
        _mime = connection.getContentType() == null ? "audio/mpeg" : connection.getContentType();
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return MediaFormat.createAudioFormat(_mime, 44100, 1);
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    /** One read from the stream into the buffer; -1 at its end (or when it breaks off). */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        byte[] sample = new byte[Math.min(buffer.capacity() - offset, 4096)];
        int read;
        try {
            read = _in.read(sample);
        } catch (IOException e) {
            read = -1;
        }
        if (read > 0) {
            buffer.clear();
            buffer.position(offset);
            buffer.put(sample, 0, read);
            buffer.flip();
            buffer.position(offset);
        }
        return read;
    }

    @Implementation
    protected boolean advance() {
        // Always true here, unlike the platform's false past the last sample; only -1 from
        // readSampleData marks the end.
        return true;
    }

    @Implementation
    protected void release() throws IOException {
        if (_in != null) {
            _in.close();
        }
    }
}
