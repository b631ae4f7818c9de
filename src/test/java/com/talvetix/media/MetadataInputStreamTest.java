/*
 * Checks that the stream filter removes ICY metadata blocks from an audio stream and reports each
 * non-empty block to a listener. The input is built by hand with a metadata interval of 10,
 * delivered by a source that returns at most 7 bytes per read and drained in 4-byte reads, so
 * block lengths and bodies arrive split across reads. The audio must come out whole and in order,
 * with one callback carrying the title and the parsed fields.
 */
package com.talvetix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MetadataInputStreamTest {
    @Test
    public void stripsMetadataAcrossSmallReads() throws Exception {
        // Distinct values 1 to 25, so a byte leaked or dropped anywhere shifts the output and
        // fails the comparison.
        byte[] audio = new byte[25];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i + 1);
        }
        byte[] text = "StreamTitle='Artist - Song';StreamUrl='http://x/';".getBytes("UTF-8");
        byte[] block = new byte[64];    // N = 4: 4 * 16 bytes, padded with zeros
        System.arraycopy(text, 0, block, 0, text.length);

        // icy-metaint 10: 10 audio, block, 10 audio, empty block, 5 audio
        ByteArrayOutputStream icy = new ByteArrayOutputStream();
        icy.write(audio, 0, 10);
        // The length byte counts 16-byte units, so 4 announces the 64-byte block that follows.
        icy.write(4);
        icy.write(block);
        icy.write(audio, 10, 10);
        // A zero length byte stands for an empty block, which must produce no callback.
        icy.write(0);
        icy.write(audio, 20, 5);

        final List<String> titles = new ArrayList<String>();
        final List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        // Hands out at most 7 bytes a read, so the 64-byte block comes in pieces.
        InputStream slow = new ByteArrayInputStream(icy.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Only len is capped; off and the base class's bookkeeping are left as they are.
                return super.read(b, off, Math.min(len, 7));
            }
        };
        InputStream in = new MetadataInputStream(slow, new IMetadataListener() {
            @Override
            public void onMetadataReceived(String metadata, Map<String, String> fullMetadata) {
                titles.add(metadata);
                maps.add(fullMetadata);
            }
        }, 10);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4];    // reads of 4, 4, 4 would straddle the block after byte 10
        int read;
        while ((read = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, read);
        }

        // All 25 audio bytes in order, and none of the 66 inserted ones: two length bytes and the
        // 64-byte block.
        assertArrayEquals(audio, out.toByteArray());
        assertEquals(1, titles.size());
        assertEquals("Artist - Song", titles.get(0));
        assertEquals("Artist - Song", maps.get(0).get("StreamTitle"));
        assertEquals("http://x/", maps.get(0).get("StreamUrl"));
        // The map holds only the two keys, so the zero padding adds no entry.
        assertEquals(2, maps.get(0).size());
    }
}
