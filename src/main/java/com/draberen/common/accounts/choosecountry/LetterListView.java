/*
 * Draws 27 index labels in equal slots down the view and turns touches into labels. onDraw divides
 * the height by the label count, and onTouchEvent maps the finger's y into the same slots, so the
 * label reported is the one drawn under the finger. mChoose remembers the slot last reported so
 * that sliding within one slot stays silent. Lifting or cancelling clears it, so the next touch
 * always reports.
 */
package com.draberen.common.accounts.choosecountry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.draberen.common.sync.R;

/**
 * The vertical "#, A-Z" index bar beside the country list. Touching or sliding over it reports the
 * letter under the finger.
 */
public class LetterListView extends View {

    /**
     * The slot index computed from a touch indexes this array directly, so the order here is the
     * order on screen, with "#" at the top.
     */
    private static final String[] LETTERS = {
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 means no letter is held. Any other value is the index last sent to the listener.
     */
    private int mChoose = -1;

    public LetterListView(Context context) {
        this(context, null);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The integer resource is read as sp, so the labels scale with the user's font size
        // setting.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.letter_listview_text_size),
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mOnTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // Subtracting half of ascent plus descent centres each glyph in its slot; ascent is
            // negative, so the baseline lands a little below the slot's middle. Example: a height
            // of 540 gives slots of 20, so "#" is centred at y 10 and "A" at y 30.
            canvas.drawText(LETTERS[i], getWidth() / 2f, slot * i + slot / 2 - (mPaint.ascent()
                    + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            return true;
        }
        // Example: with a height of 540, a touch at y 100 gives 100 / 540 * 27 = 5.0, which is
        // index 5, "E".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // A finger dragged above or below the view produces an index outside 0 to 26; clamping
        // keeps it on "#" or "Z".
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // Only a change of letter is reported while the finger slides.
        if (index != mChoose) {
            mChoose = index;
            if (mOnTouchingLetterChangedListener != null) {
                mOnTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
        // Consuming every event, including ACTION_DOWN, keeps the following move events coming to
        // this view.
        return true;
    }
}
