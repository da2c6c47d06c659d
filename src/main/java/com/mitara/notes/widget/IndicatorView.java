/*
 * Draws a centred row of page dots. Each dot has its drawable's intrinsic size and is followed by
 * a gap of one dot width. setState stores the page count and the current index, then redraws. Only
 * the dot at the current index uses the highlight drawable, so an index outside 0..pageCount-1
 * highlights none.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mitara.notes.R;

/**
 * A row of page dots, centred; the current page's dot is highlighted. One page or none shows no
 * dots.
 */
public class IndicatorView extends View {
    private Drawable mDot;
    private Drawable mDotHighlight;
    private int mPageCount;
    private int mCurrent;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDot = context.getResources().getDrawable(R.drawable.indicator);
        mDotHighlight = context.getResources().getDrawable(R.drawable.indicator_highlight);
    }

    public void setState(int pageCount, int current) {
        mPageCount = pageCount;
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount <= 1) {
            return;
        }
        int w = mDot.getIntrinsicWidth();
        int h = mDot.getIntrinsicHeight();
        // The row is w * (2n - 1) wide: n dots and n - 1 gaps. With 3 dots 10 px wide in a 100 px
        // view, the row is 50 px and starts at x = 25.
        int x = (getWidth() - w * (2 * mPageCount - 1)) / 2;
        int y = (getHeight() - h) / 2;
        for (int i = 0; i < mPageCount; i++) {
            Drawable dot = i == mCurrent ? mDotHighlight : mDot;
            dot.setBounds(x, y, x + w, y + h);
            dot.draw(canvas);
            x += 2 * w;
        }
    }
}
