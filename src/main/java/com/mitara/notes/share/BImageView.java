package com.mitara.notes.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An account avatar: loads its picture from a URL and may round its corners.
 */
public class BImageView extends ImageView {
    /**
     * A radius of 0 or less turns clipping off and draws the view square.
     */
    private int mCorners = 0;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public BImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the picture asynchronously through the application's image loader. */
    public void setURL(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }

    /**
     * Invalidates so that the new radius is applied on the next draw.
     */
    public void setCorners(int radiusPx) {
        mCorners = radiusPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCorners > 0) {
            // The path is rebuilt on every draw so that it follows size changes. Path and rect are
            // reused so onDraw allocates nothing.
            mRect.set(0, 0, getWidth(), getHeight());
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, mCorners, mCorners, Path.Direction.CW);
            // The clip must come before super.onDraw so that the picture is drawn inside it.
            canvas.clipPath(mClipPath);
        }
        super.onDraw(canvas);
    }
}
