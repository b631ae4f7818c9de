/*
 * Image view that fills the width offered by its parent, capped by its max width, and sets its
 * height from the drawable's aspect ratio. When that height would exceed the max height, the
 * height is capped and the width shrinks to keep the ratio. The max values set through the
 * overridden setters are mirrored into fields so that onMeasure can use them.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MatchWidthImageView extends ImageView {
    /**
     * Boxed so the three-argument constructor can tell whether the superclass constructor already
     * called the overridden setters while applying attributes. These fields have no initialisers,
     * so values set during super() survive, and only unset (null) ones get the default.
     */
    private Integer _maxWidth;
    private Integer _maxHeight;

    public MatchWidthImageView(Context context) {
        super(context);

        _maxWidth = _maxHeight = Integer.MAX_VALUE;
    }

    public MatchWidthImageView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }
    
    public MatchWidthImageView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        if (_maxWidth == null) {
            _maxWidth = Integer.MAX_VALUE;
        }
        if (_maxHeight == null) {
            _maxHeight = Integer.MAX_VALUE;
        }
    }
    
    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        _maxHeight = maxHeight;
    }
    
    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        _maxWidth = maxWidth;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        
        // The measure spec mode is ignored, so only the spec size, capped by the max, is used.
        int measuredWidth = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), _maxWidth);
        int measuredHeight = Math.min(View.MeasureSpec.getSize(heightMeasureSpec), _maxHeight);

        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();

            // A zero intrinsic width would make the ratio divide by zero, so the height collapses
            // to 0 instead.
            if (width == 0) {
                measuredHeight = 0;
            } else {
                // Example: a 200x100 drawable gives a scale of 0.5. A width of 600 then gives a
                // height of 300. With a max height of 200, the height becomes 200 and the width
                // becomes 400.
                float scale = (float) drawable.getIntrinsicHeight() / width;
        
                measuredHeight = (int) (measuredWidth * scale);
                
                if (measuredHeight > _maxHeight) {
                    // hit the max height
                    measuredHeight = _maxHeight;
                    measuredWidth = (int) (measuredHeight / scale);
                }
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
