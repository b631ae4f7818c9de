/*
 * TextView that scrolls its text horizontally at a constant speed, using a Scroller with a linear
 * interpolator. Each pass starts with the text just past the right edge of the content area and
 * ends once the text has moved completely off to the left. run re-posts itself until the scroller
 * finishes, then notifies the listener and, with continuous scrolling on, starts the next pass. A
 * layout only starts a pass when none is running.
 */
package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollingTextView extends TextView implements Runnable {
    public interface ScrollingTextViewListener {
        public void onScrollFinished(ScrollingTextView view);
    }

    private ScrollingTextViewListener _listener;
    private Scroller _scroller;

    /**
     * Milliseconds per pixel scrolled. For example, an inner width of 300 and a text width of 500
     * give dx = 800 and a pass of 12000 ms.
     */
    private static final float DEFAULT_SPEED = 15;
    private float _speed = DEFAULT_SPEED;
    private boolean _continuousScrolling = true;
    
    public void setListener(ScrollingTextViewListener listener) { 
        _listener = listener; 
    }
    
    public ScrollingTextView(Context context) {
        super(context);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initializeScrollingTextView(context);
    }

    private void initializeScrollingTextView(Context context) {
        _scroller = new Scroller(context, new LinearInterpolator());
        setScroller(_scroller);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Starting only when idle keeps repeated layouts from restarting a pass halfway through.
        if (_scroller.isFinished()) {
            scroll();
        }
    }

    private void scroll() {
        int width = this.getWidth();
        
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int textWidth = (int) getPaint().measureText(this.getText().toString());
        
        // A scroll x of minus the inner width puts the text's start at the right edge of the
        // content area. Moving by inner width plus text width ends with the text fully off to the
        // left.
        int startX = -innerWidth;
        int dx = innerWidth + textWidth;
        
        int duration = (int) (dx * _speed);
        
        _scroller.startScroll(startX, 0, dx, 0, duration);
        
        // Begins the polling loop in run, which checks once per posted turn whether the pass has
        // ended.
        post(this);
    }

    public void run() {
        if (_scroller.isFinished()) {
            if (_listener != null) {
                _listener.onScrollFinished(this);
            }
            // Starts the next pass right away, so the listener is called once per pass.
            if (_continuousScrolling) {
                scroll();
            }
        } else {
            post(this);
        }
    }
}
