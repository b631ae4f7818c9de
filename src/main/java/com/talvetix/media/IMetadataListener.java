package com.talvetix.media;

import java.util.Map;

/**
 * Receives the ICY metadata of a stream, on the proxy's thread.
 */
public interface IMetadataListener {
    /**
     * @param metadata The StreamTitle, or "" if the block had none.
     * @param fullMetadata Every key and value of the block; never null.
     */
    public void onMetadataReceived(String metadata, Map<String, String> fullMetadata);
}
