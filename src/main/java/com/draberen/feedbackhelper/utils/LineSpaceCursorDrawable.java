/*
 * Draws a text cursor in a fixed resource color and width, with a height taken from a resource
 * rather than from the line height the caller passes in.
 */
package com.draberen.feedbackhelper.utils;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;

import com.draberen.feedbackhelper.R;

public class LineSpaceCursorDrawable extends ShapeDrawable {
    private int mHeight;
    public LineSpaceCursorDrawable(Resources res){
        setDither(false);
        getPaint().setColor(res.getColor(R.color.custom_edittext_cursor));
        setIntrinsicWidth(res.getDimensionPixelSize(R.dimen.custom_edittext_width));
        mHeight = res.getDimensionPixelSize(R.dimen.custom_edittext_height);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Keeps the caller's top edge and sets the bottom to top plus mHeight. For example, a
        // height of 20 at top 100 gives a bottom of 120, whatever bottom was passed.
        super.setBounds(left, top, right , top + mHeight);
        Log.v("533"," setBounds rect=" + getBounds());
    }
}
