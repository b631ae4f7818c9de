package com.talvetix.core;

import com.talvetix.cache.ImageCacheManager;

/**
 * What the hosting activity gives its fragments: the shared image cache and analytics events
 * named by string resources.
 */
public interface IAppFeatureProvider {
    public ImageCacheManager getImageCacheManager();

    /**
     * resId names a string resource whose text is the event name.
     */
    public void tagEvent(int resId);

    public void tagEvent(int resId, String value);
}
