package com.talvetix.media;

import java.io.IOException;

/**
 * A local HTTP proxy on 127.0.0.1 that relays a stream to the player and reports its ICY metadata.
 */
public abstract class MetadataStreamProxy {
    /**
     * Each call gives a new, unstarted proxy that reports to the given listener.
     */
    public static MetadataStreamProxy newInstance(IMetadataListener listener) {
        return new AdvancedStreamProxy(listener);
    }

    public abstract void start() throws IOException;

    public abstract void stop();

    /** The port to put in http://127.0.0.1:port/streamUrl, or -1 before start. */
    public abstract int getListeningPort();

    public abstract boolean isAlive();
}
