// Stand-in for the elrilor ad SDK's view.AdBanner (an outside banner ad SDK): not the vendor's
// code. It keeps the delivery domain, the two ad unit ids (portrait and landscape) and the change
// interval; startLoading only logs which unit it would load for the current orientation, so the
// banner stays empty.
package com.elrilor.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.FrameLayout;

public class AdBanner extends FrameLayout {
    private static final String TAG = "StandInAdBanner";

    private final String domain;
    private final String portraitUnitId;
    private final String landscapeUnitId;
    private int adChangeInterval;

    public AdBanner(Context context, String domain, String portraitUnitId, String landscapeUnitId) {
        super(context);
        this.domain = domain;
        this.portraitUnitId = portraitUnitId;
        this.landscapeUnitId = landscapeUnitId;
    }

    /**
     * @param adChangeInterval milliseconds between ads
     */
    public void setAdChangeInterval(int adChangeInterval) {
        this.adChangeInterval = adChangeInterval;
    }

    public void startLoading() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.d(TAG, "Stand-in: no ad loaded from " + domain + " for unit "
                + (landscape ? landscapeUnitId : portraitUnitId) + " (change interval " + adChangeInterval + " ms)");
    }
}
