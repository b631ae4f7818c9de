/*
 * Draws one line of white text turned a quarter turn counterclockwise, and sizes itself from the
 * text's measured bounds with width and height swapped.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A text label drawn turned 90 degrees, reading from bottom to top.
 */
public class VerticalLabelView extends View {
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled by onMeasure and reused by onDraw; setText requests a new layout so that these bounds
     * match the current text before it is drawn.
     */
    private final Rect _textBounds = new Rect();
    private String _text = "";

    public VerticalLabelView(Context context) {
        this(context, null);
    }

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public void setText(String text) {
        _text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        _textPaint.getTextBounds(_text, 0, _text.length(), _textBounds);
        // The width comes from the text's height and the height from its width because of the
        // rotation; for example, bounds 40 wide by 12 tall with no padding measure 12 by 40 before
        // resolveSize applies the parent's limits.
        int width = getPaddingLeft() + getPaddingRight() + _textBounds.height();
        int height = getPaddingTop() + getPaddingBottom() + _textBounds.width();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Subtracting the negative top puts the text's upper edge on the left padding, and
        // starting at the bottom padding makes the rotated baseline read upward.
        canvas.translate(getPaddingLeft() - _textBounds.top, getHeight() - getPaddingBottom());
        canvas.rotate(-90);
        canvas.drawText(_text, 0, 0, _textPaint);
        canvas.restore();
    }
}
