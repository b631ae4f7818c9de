/*
 * Forwards each scroll position change of a horizontal scroll view to one optional listener, after
 * the base view has handled it.
 */
package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells a listener when it scrolls.
 */
public class ListenableHorizontalScrollView extends HorizontalScrollView {
    /**
     * Gets the view that scrolled, along with its new and previous scroll offsets in pixels.
     */
    public interface ScrollViewListener {
        void onScrollChanged(ListenableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Holds at most one listener; null, the initial value, means scroll changes are not forwarded.
     */
    private ScrollViewListener _scrollViewListener;

    public ListenableHorizontalScrollView(Context context) {
        super(context);
    }

    public ListenableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        _scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (_scrollViewListener != null) {
            _scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
