package com.talvetix.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips the ICY metadata blocks out of a stream: after every icyMetaInt audio bytes comes one
 * length byte N and N * 16 bytes of "key='value';" text, padded with zeros. Each non-empty block
 * is reported to the listener.
 */
public class MetadataInputStream extends InputStream {
    /**
     * The lazy value ends only at a quote followed by ';' or the end of the text, so a value may
     * hold an apostrophe.
     */
    private static final Pattern ENTRY = Pattern.compile("(\\w+)='(.*?)'(?:;|$)");

    private final InputStream _in;
    private final IMetadataListener _listener;
    private final int _icyMetaInt;
    /** Audio bytes left before the next metadata block. */
    private int _audioLeft;

    public MetadataInputStream(InputStream in, IMetadataListener listener, int icyMetaInt) {
        _in = in;
        _listener = listener;
        _icyMetaInt = icyMetaInt;
        // icyMetaInt must be positive; the first block comes after exactly icyMetaInt audio bytes.
        _audioLeft = icyMetaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask keeps a 0xFF byte as 255 instead of -1, which would read as end of stream.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (_audioLeft == 0) {
            readMetadata();
            // The count restarts even when the block was empty or cut short.
            _audioLeft = _icyMetaInt;
        }
        // Capping at _audioLeft keeps one read from running into the next metadata block.
        int read = _in.read(b, off, Math.min(len, _audioLeft));
        if (read > 0) {
            _audioLeft -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }

    private void readMetadata() throws IOException {
        int length = _in.read();
        // 0 means no metadata this time and -1 means end of stream; neither reaches the listener.
        if (length <= 0) {
            return;
        }
        // read() gives 0 to 255, so for example length 2 means 32 bytes, and the most is 4080.
        byte[] block = new byte[length * 16];
        for (int n = 0, read; n < block.length; n += read) {
            if ((read = _in.read(block, n, block.length - n)) == -1) {
                return;
            }
        }
        Map<String, String> metadata = new HashMap<String, String>();
        // trim drops the zero padding after the text.
        Matcher m = ENTRY.matcher(new String(block, "UTF-8").trim());
        while (m.find()) {
            metadata.put(m.group(1), m.group(2));
        }
        String title = metadata.get("StreamTitle");
        _listener.onMetadataReceived(title == null ? "" : title, metadata);
    }
}
