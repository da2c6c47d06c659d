/*
 * Scales an image to fit a target box and sets its own height once. setImageDrawable records the
 * drawable's intrinsic size, and the first measure pass with a drawable takes the width spec as
 * the target width and writes the scaled height into the layout params.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mitara.notes.R;

public class AutoScaleImageView extends ImageView {
    private boolean mHasAdjust = false;
    private int mImageTargetWidth;
    private int mImageTargetHeight = getResources().getDimensionPixelSize(R.dimen.sinaweibo_pic_target_height);
    private int mDrawableHeight;
    private int mDrawableWidth;
    public AutoScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mDrawableWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        mDrawableHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The flag is set only once a positive height is written, so passes that yield zero or
        // less keep retrying.
        if (mHasAdjust == false && getDrawable() != null) {
            mImageTargetWidth = MeasureSpec.getSize(widthMeasureSpec);
            getLayoutParams().height = calImageHeight(mDrawableWidth, mDrawableHeight);
            if(getLayoutParams().height > 0) {
                mHasAdjust = true;
            }
        }
    }

    private int calImageHeight(int w, int h) {
        // Scales by the smaller ratio so the image fits both targets: with width 1080, target
        // height 600 and a 540x400 drawable, the ratios are 2.0 and 1.5, so the height becomes
        // 600. If either side already equals its target, h is returned unscaled.
        if(w > 0 && h > 0 && w != mImageTargetWidth && h != mImageTargetHeight) {
            float widthScale = (float)mImageTargetWidth / (float)w;
            float heightScale = (float) mImageTargetHeight / (float) h;
            h = (int)((float) h * Math.min(widthScale, heightScale));
            w = (int)((float) w * Math.min(widthScale, heightScale));
        }
        return h;
    }
}
