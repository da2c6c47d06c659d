package com.mitara.notes.dslv;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Starts drags on a DragSortListView from touches on a row's drag handle (set it as the list's
 * OnTouchListener and FloatViewManager). Positions given to and returned by this class include
 * the list's header views.
 */
public abstract class DragSortController extends SimpleFloatViewManager
        implements View.OnTouchListener, GestureDetector.OnGestureListener {
    /** Drag init modes. */
    public static final int ON_DOWN = 0;
    public static final int ON_LONG_PRESS = 2;
    /** Remove mode (rows are never removed; the mode is ignored). */
    public static final int FLING_REMOVE = 1;
    public static final int MISS = -1;

    private final DragSortListView mDslv;
    private final GestureDetector mDetector;
    private final int mDragHandleId;
    private final int mDragInitMode;
    private final Rect mTempRect = new Rect();
    private boolean mDragging;
    private int mHitPos = MISS;
    private int mItemX;
    private int mItemY;
    private int mCurrX;
    private int mCurrY;

    /** dragHandleId 0 makes the whole row the handle; removeMode is ignored. */
    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
        mDslv = dslv;
        mDragHandleId = dragHandleId;
        mDragInitMode = dragInitMode;
        mDetector = new GestureDetector(dslv.getContext(), this);
    }

    /** The float view moves only up and down and rows are never removed, so this changes nothing. */
    public void setRemoveEnabled(boolean enabled) {
    }

    /** position includes headers; deltaX/deltaY are the touch offset inside the row. */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // The position here includes headers, while the list's startDrag expects it without them.
        // mDragging is false when the list refuses the drag.
        mDragging = mDslv.startDrag(position - mDslv.getHeaderViewsCount(), deltaX, deltaY);
        return mDragging;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!mDslv.isDragEnabled()) {
            return false;
        }
        // The detector runs first, so onDown sees the ACTION_DOWN before mCurrX/mCurrY are stored
        // below. onLongPress later reads the down point stored here.
        mDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrX = (int) ev.getX();
                mCurrY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Always false, so the list's own onTouchEvent still sees every event; it runs the drag
        // once one has started.
        return false;
    }

    /** The list position (with headers) a touch may start a drag at, or MISS. */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /** The list position (with headers) of the row whose drag handle is under the touch, or MISS. */
    public int dragHandleHitPosition(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int pos = mDslv.pointToPosition(x, y);
        // Headers, footers and empty space below the last row all give MISS.
        if (pos == AdapterView.INVALID_POSITION || pos < mDslv.getHeaderViewsCount()
                || pos >= mDslv.getCount() - mDslv.getFooterViewsCount()) {
            return MISS;
        }
        // getChildAt takes an index among the visible children, not a list position.
        final View item = mDslv.getChildAt(pos - mDslv.getFirstVisiblePosition());
        final View handle = mDragHandleId == 0 ? item : item.findViewById(mDragHandleId);
        if (handle == null) {
            return MISS;
        }
        handle.getDrawingRect(mTempRect);
        // The drawing rect is in the handle's own coordinates. It is moved into list coordinates
        // to compare it with the touch.
        mDslv.offsetDescendantRectToMyCoords(handle, mTempRect);
        if (!mTempRect.contains(x, y)) {
            return MISS;
        }
        // The row's top-left is kept so the touch offset inside the row can be worked out when the
        // drag starts.
        mItemX = item.getLeft();
        mItemY = item.getTop();
        return pos;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // Worked out again on every down, so a long press only starts a drag on a row whose handle
        // was under the finger at the down.
        mHitPos = startDragPosition(ev);
        if (mHitPos != MISS && mDragInitMode == ON_DOWN) {
            startDrag(mHitPos, (int) ev.getX() - mItemX, (int) ev.getY() - mItemY);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // !mDragging stops a second drag when ON_DOWN already started one. The offset uses the
        // down point, not wherever the finger drifted before the long press fired.
        if (!mDragging && mHitPos != MISS && mDragInitMode == ON_LONG_PRESS) {
            mDslv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startDrag(mHitPos, mCurrX - mItemX, mCurrY - mItemY);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {
    }
}
