/*
 * Text cursor shape whose color, width and height come from resources, and whose bottom edge is
 * reset whenever bounds are assigned.
 */
package com.mitara.notes.widget.notespic;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;

import com.mitara.notes.R;
import com.mitara.notes.utils.ToolsUtil;

public class LineSpaceCursorDrawable extends ShapeDrawable {
    private int mHeight;
    private int mPaddingBottom;
    public LineSpaceCursorDrawable(Resources r) {
        super();
        setDither(false);
        this.getPaint().setColor(r.getColor(R.color.detail_note_text_cursor_color));
        this.setIntrinsicWidth(r.getDimensionPixelSize(
                R.dimen.detail_notes_text_cursor_width));
        mHeight = r.getDimensionPixelSize(
                R.dimen.detail_notes_text_cursor_height);
        mPaddingBottom = r.getDimensionPixelSize(
                R.dimen.detail_notes_text_cursor_paddingbottom);
    }
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        int mypaddingbottom = 0;
        // On the device branch chosen by ToolsUtil the cursor ends mPaddingBottom above the given
        // bottom; otherwise it takes the fixed resource height from top, e.g. top 100 and height
        // 40 give bottom 140.
        if (ToolsUtil.isSmartisan()) {
            mypaddingbottom = bottom - mPaddingBottom;
        } else {
            mypaddingbottom =  top + mHeight;
        }
        super.setBounds(left, top, right, mypaddingbottom);
    }

}
