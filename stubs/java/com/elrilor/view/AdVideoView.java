// Stand-in for the elrilor ad SDK's view.AdVideoView (an outside ad SDK): not the vendor's code;
// a plain VideoView with the listener type that the app's preload task holds.
package com.elrilor.view;

import android.content.Context;
import android.widget.VideoView;

public class AdVideoView extends VideoView {

    public AdVideoView(Context context) {
        super(context);
    }

    /**
     * Listener type that the preload task keeps; the app calls none of its methods.
     */
    public interface AdVideoPreloadedListener {
    }
}
