package com.garrotor.advert;

/**
 * Keeps the ad click listener used by expanded ads up to date.
 */
public class ExpandedAdClickListenerObserver implements AdViewAdClickListenerObserver {

    private AdClickedListener listener;

    /**
     * Initialize with adClickedListener.
     *
     * @param adClickedListener listener notified when the expanded ad is clicked.
     */
    public ExpandedAdClickListenerObserver(AdClickedListener adClickedListener) {
        listener = adClickedListener;
    }

    @Override
    public void update(AdClickedListener adClickedListener) {
        listener = adClickedListener;
    }

    public AdClickedListener getAdClickedListener() {
        return listener;
    }
}
