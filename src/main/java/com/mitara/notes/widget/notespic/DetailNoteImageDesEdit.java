package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The description under a note picture; while touch is disabled its touches go to the picture
 * layout instead.
 */
public class DetailNoteImageDesEdit extends EditText {
    private boolean mTouchEnabled = true;

    public DetailNoteImageDesEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits so that while disabled the EditText never sees the event: no focus,
        // cursor or selection change. Returning false also leaves the gesture to the parent.
        return mTouchEnabled && super.onTouchEvent(event);
    }
}
