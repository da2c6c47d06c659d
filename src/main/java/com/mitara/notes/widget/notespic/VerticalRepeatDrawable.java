/*
 * Draws a wrapped drawable as a vertical stack of copies at its intrinsic height, with enough
 * copies to cover the bounds, each stretched to the bounds' right edge. Alpha and color filter go
 * to the wrapped drawable, and opacity and minimum sizes come from it.
 */
package com.mitara.notes.widget.notespic;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VerticalRepeatDrawable extends Drawable {

    private Drawable mDrawable;

    public VerticalRepeatDrawable(Resources res, int resId) {
        mDrawable = res.getDrawable(resId);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawable != null) {
            Rect r = copyBounds();
            int h = mDrawable.getIntrinsicHeight();
            // Rounds up so a partial last tile still covers the bottom; e.g. a 250 px height with
            // 60 px tiles gives 5 tiles.
            int count = (r.height() + h -1) / h;
            for (int i = 0; i < count; i++) {
                // Tiles are placed by index from y 0 and x 0 up to the bounds' right edge.
                Rect bounds = new Rect(0, i * h, r.right, (i + 1) * h);
                mDrawable.setBounds(bounds);
                mDrawable.draw(canvas);
            }
        }
    }

    @Override
    public int getMinimumHeight() {
        // Falls back to the wrapped drawable's minimum when the base class reports none.
        final int intrinsicHeight = super.getMinimumHeight();
        return intrinsicHeight > 0 ? intrinsicHeight : mDrawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        final int intrinsicWidth = super.getMinimumWidth();
        return intrinsicWidth > 0 ? intrinsicWidth : mDrawable.getMinimumWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        if (mDrawable != null) {
            mDrawable.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (mDrawable != null) {
            mDrawable.setColorFilter(cf);
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return mDrawable == null ? 0 : mDrawable.getOpacity();
    }

}
