/*
 * A ListView whose rows are reordered by dragging a floating copy of one row. dispatchTouchEvent
 * records each finger position before the ListView handles the event, and a FloatViewManager calls
 * startDrag while the finger is down. In DRAGGING state each ACTION_MOVE repositions the float
 * view, and doDragFloatView walks the drop slot toward it through nextFloatPos. adjustAllItems
 * then resizes the DragSortItemView rows so the slot opens and the source row collapses, while
 * mDragScroller scrolls the list one step per frame when the finger nears an edge. On release
 * endDrag reports the move to the DropListener, and the state goes DROPPING, then STOPPED until
 * the finger lifts, then IDLE.
 */
package com.mitara.notes.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mitara.notes.R;

/**
 * A ListView whose rows can be reordered by dragging a floating copy of a row. A FloatViewManager
 * (usually a DragSortController, also set as OnTouchListener) starts drags; on release the
 * DropListener gets drop(from, to). Positions passed to listeners and float view managers exclude
 * header views.
 */
public class DragSortListView extends ListView {
    /** Drag states, see {@link #getDragState()}. */
    public static final int IDLE = 0;
    /**
     * DROPPING lasts only while endDrag runs; STOPPED holds from the end of a drag until the
     * finger lifts, so onTouchEvent swallows the rest of that gesture.
     */
    public static final int DROPPING = 2;
    public static final int STOPPED = 3;
    public static final int DRAGGING = 4;

    /** While true requestLayout() is ignored (the list relays its rows out itself). */
    protected boolean mBlockLayoutRequests;

    /**
     * The caller's adapter; the ListView itself only ever gets mAdapterWrapper, which draws its
     * rows from this one.
     */
    private ListAdapter mInputAdapter;
    private AdapterWrapper mAdapterWrapper;
    private FloatViewManager mFloatViewManager;
    private DropListener mDropListener;
    private ListView mRelateListView;

    /**
     * Exists only between startDrag and endDrag; onInterceptTouchEvent and dispatchDraw test it to
     * tell whether a drag is in progress.
     */
    private View mFloatView;
    /**
     * Top-left of the float view in list coordinates; mFloatViewMid below is its vertical middle,
     * which nextFloatPos compares with row middles.
     */
    private final Point mFloatLoc = new Point();
    private final Point mTouchLoc = new Point();
    private int mFloatViewHeight;
    private int mFloatViewMid;
    /** List positions (with headers) of the dragged row and of the drop slot. */
    private int mSrcPos = INVALID_POSITION;
    private int mFloatPos = INVALID_POSITION;
    private int mDragState = IDLE;
    /**
     * The finger's offset inside the float view, kept so the float keeps the same grip as the
     * finger moves.
     */
    private int mDragDeltaX;
    private int mDragDeltaY;
    /**
     * Last touch position and the y of the event before it, all refreshed in dispatchTouchEvent.
     */
    private int mX;
    private int mY;
    private int mLastY;
    /**
     * Sign of the last vertical finger move: -1 up, 1 down, 0 before any move. dragScroll only
     * scrolls in this direction.
     */
    private int mScrollDir;
    /**
     * True while mDragScroller is posted, so that ACTION_MOVE posts it only once.
     */
    private boolean mScrolling;
    /**
     * True from ACTION_DOWN until the ACTION_UP or ACTION_CANCEL that ends the gesture; startDrag
     * refuses to start outside this window.
     */
    private boolean mInTouchEvent;
    private boolean mDragEnabled = true;
    /**
     * Y thresholds set by updateScrollStarts; a drag above the first or below the second scrolls
     * the list.
     */
    private int mUpScrollStartY;
    private int mDownScrollStartY;
    private int mItemHeightCollapsed = 1;
    private float mFloatAlpha = 1f;
    /**
     * Fraction of the list's inner height, from each edge, that triggers auto-scroll.
     */
    private float mDragScrollStart = 1f / 3;
    private float mMaxScrollSpeed = 0.5f;

    /**
     * Any change to the input adapter cancels a running drag before the wrapper passes the change
     * on, because mSrcPos and mFloatPos would no longer match the rows.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            cancelDrag();
            if (mAdapterWrapper != null) {
                mAdapterWrapper.notifyDataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            cancelDrag();
            if (mAdapterWrapper != null) {
                mAdapterWrapper.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Re-posts itself on every animation frame while dragScroll reports a scroll. When it stops,
     * mScrolling goes false so that the next ACTION_MOVE can start it again.
     */
    private final Runnable mDragScroller = new Runnable() {
        @Override
        public void run() {
            mScrolling = dragScroll();
            if (mScrolling) {
                postOnAnimation(this);
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView, 0, 0);
            // The collapsed height is clamped to at least 1 px, whatever the attribute says.
            mItemHeightCollapsed = Math.max(1,
                    a.getDimensionPixelSize(R.styleable.DragSortListView_collapsed_height, 1));
            mDragScrollStart = a.getFloat(R.styleable.DragSortListView_drag_scroll_start, mDragScrollStart);
            mMaxScrollSpeed = a.getFloat(R.styleable.DragSortListView_max_drag_scroll_speed, mMaxScrollSpeed);
            mFloatAlpha = a.getFloat(R.styleable.DragSortListView_float_alpha, mFloatAlpha);
            mDragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, mDragEnabled);
            a.recycle();
        }
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        /** location is the float view's top-left (may be changed), touch the finger, both in list coordinates. */
        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    public interface DropListener {
        /** from/to exclude headers; to is the index after removing from. */
        void drop(int from, int to);
    }

    /**
     * Moves the observer from the old adapter to the new one and hands the list a fresh wrapper,
     * or null when adapter is null.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mInputAdapter != null) {
            mInputAdapter.unregisterDataSetObserver(mObserver);
        }
        mInputAdapter = adapter;
        mAdapterWrapper = null;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            mAdapterWrapper = new AdapterWrapper();
        }
        super.setAdapter(mAdapterWrapper);
    }

    /** The adapter given to setAdapter (getAdapter() returns the wrapper). */
    public ListAdapter getInputAdapter() {
        return mInputAdapter;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public int getDragState() {
        return mDragState;
    }

    /** The touch offset inside the float view, from its top. */
    public int getDragDeltaY() {
        return mDragDeltaY;
    }

    /** A list kept scrolled together with this one while dragging (see NotesMixedView). */
    public ListView getRelateListView() {
        return mRelateListView;
    }

    public void setRelateListView(ListView relateListView) {
        mRelateListView = relateListView;
    }

    /**
     * Starts dragging the row at position (without headers); deltaX/deltaY are the touch offset
     * inside it. Only while a finger is down; false if no float view could be made.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // The caller's position excludes headers; the bounds check below then rejects header and
        // footer rows. For example, with 2 headers a call for position 0 becomes list position 2.
        final int pos = position + getHeaderViewsCount();
        if (!mInTouchEvent || !mDragEnabled || mDragState != IDLE || mFloatViewManager == null
                || pos < getHeaderViewsCount() || pos >= getCount() - getFooterViewsCount()) {
            return false;
        }
        // The manager may refuse by returning null, which leaves the list untouched.
        View v = mFloatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        // Stops parent containers from taking the gesture over while the row is dragged.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The width follows the list's width less its list padding. The height is exact when the
        // layout params give a positive size and unspecified otherwise, so a view with height 120
        // measures 120, while WRAP_CONTENT takes its natural height.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int lpWidth = lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width;
        int lpHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                getListPaddingLeft() + getListPaddingRight(), lpWidth),
                lpHeight > 0 ? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        mFloatView = v;
        mFloatViewHeight = v.getMeasuredHeight();
        // The slot starts on the source row itself, so adjustItem gives that row a full
        // float-height gap and nothing moves on screen yet.
        mSrcPos = pos;
        mFloatPos = pos;
        mDragDeltaX = deltaX;
        mDragDeltaY = deltaY;
        mScrollDir = 0;
        mDragState = DRAGGING;
        // the list's own click/scroll tracking of this gesture ends here
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        // Places the float so the finger keeps its grip: a touch at y 300 with deltaY 40 puts the
        // float's top at 260.
        mFloatLoc.set(mX - deltaX, mY - deltaY);
        adjustAllItems();
        updateFloatView();
        invalidate();
        return true;
    }

    /**
     * Does nothing unless a drag is actually running.
     */
    private void cancelDrag() {
        if (mDragState == DRAGGING) {
            endDrag(false);
        }
    }

    private void endDrag(boolean drop) {
        final int headers = getHeaderViewsCount();
        // While endDrag runs the state is DROPPING, so any call back into startDrag is refused.
        mDragState = DROPPING;
        removeCallbacks(mDragScroller);
        mScrolling = false;
        if (drop && mDropListener != null) {
            // Positions are reported without headers. With 1 header, source 3 and slot 6, drop(2,
            // 5) is called.
            mDropListener.drop(mSrcPos - headers, mFloatPos - headers);
            // the rows shift up by one when the dragged row left from above the screen
            final int first = getFirstVisiblePosition();
            if (mSrcPos < first && getChildCount() > 0) {
                // Keeps the first visible row at its current pixel offset while its position index
                // drops by one.
                setSelectionFromTop(first - 1, getChildAt(0).getTop() - getPaddingTop());
            }
        }
        // mFloatView is cleared before the rows are reset, so adjustAllItems sees no drag and
        // gives every row zero gap and makes it visible again.
        View floatView = mFloatView;
        mFloatView = null;
        if (mFloatViewManager != null) {
            mFloatViewManager.onDestroyFloatView(floatView);
        }
        mSrcPos = INVALID_POSITION;
        mFloatPos = INVALID_POSITION;
        adjustAllItems();
        // If the finger is still down the list stays STOPPED; dispatchTouchEvent turns this into
        // IDLE when the gesture ends.
        mDragState = mInTouchEvent ? STOPPED : IDLE;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mInTouchEvent = true;
        }
        // The coordinates are stored before super dispatches the event, so a startDrag called from
        // a touch listener during dispatch, and onTouchEvent, both see this event's position.
        mLastY = mY;
        mX = (int) ev.getX();
        mY = (int) ev.getY();
        boolean handled = super.dispatchTouchEvent(ev);
        // Catches a drag still running when the gesture ends even if onTouchEvent did not end it:
        // UP drops, CANCEL discards.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mDragState == DRAGGING) {
                endDrag(action == MotionEvent.ACTION_UP);
            }
            mInTouchEvent = false;
            if (mDragState == STOPPED) {
                mDragState = IDLE;
            }
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a float view exists, the list takes every event from its child rows.
        return mFloatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragState == DRAGGING) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A purely horizontal move keeps the last direction instead of resetting it.
                    if (mY != mLastY) {
                        mScrollDir = mY < mLastY ? -1 : 1;
                    }
                    mFloatLoc.set(mX - mDragDeltaX, mY - mDragDeltaY);
                    doDragFloatView();
                    if (!mScrolling) {
                        mScrolling = true;
                        postOnAnimation(mDragScroller);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    endDrag(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endDrag(false);
                    break;
            }
            // Every event is consumed while dragging, so the ListView neither scrolls nor clicks.
            return true;
        }
        // DROPPING and STOPPED also consume events without passing them to the ListView.
        return mDragState != IDLE || super.onTouchEvent(ev);
    }

    /** Lets the manager place the float view, then keeps it between the headers and footers. */
    private void updateFloatView() {
        // The manager may move mFloatLoc. Afterwards x is forced to the left padding, so the float
        // only ever moves vertically.
        if (mFloatViewManager != null) {
            mTouchLoc.set(mX, mY);
            mFloatViewManager.onDragFloatView(mFloatView, mFloatLoc, mTouchLoc);
        }
        mFloatLoc.x = getPaddingLeft();
        final int first = getFirstVisiblePosition();
        // The last header's child index; when that header is off screen the index falls outside
        // the children, getChildAt returns null, and the top padding is the limit instead.
        View v = getChildAt(getHeaderViewsCount() - 1 - first);
        int topLimit = v != null ? v.getBottom() : getPaddingTop();
        v = getChildAt(getCount() - getFooterViewsCount() - 1 - first);
        int bottomLimit = v != null ? v.getBottom() : getHeight() - getPaddingBottom();
        // The bottom clamp runs before the top one, so the top limit wins when the space is
        // shorter than the float. With limits 0 and 500 and a 100 px float at y 450, y becomes
        // 400.
        if (mFloatLoc.y + mFloatViewHeight > bottomLimit) {
            mFloatLoc.y = bottomLimit - mFloatViewHeight;
        }
        if (mFloatLoc.y < topLimit) {
            mFloatLoc.y = topLimit;
        }
        mFloatViewMid = mFloatLoc.y + mFloatViewHeight / 2;
    }

    /** Moves the drop slot step by step toward the float view's middle, relaying out rows each step. */
    private void doDragFloatView() {
        updateFloatView();
        // Moves the slot at most one row per pass and at most as many passes as there are visible
        // children, stopping as soon as nextFloatPos keeps the slot.
        for (int n = getChildCount(); n > 0; n--) {
            final int oldPos = mFloatPos;
            final int newPos = nextFloatPos();
            if (newPos == oldPos) {
                break;
            }
            mFloatPos = newPos;
            // keep the row nearest the middle whose height does not change where it is
            final int first = getFirstVisiblePosition();
            final int count = getChildCount();
            int anchor = -1;
            // Picks the child whose index is closest to the middle, measured by |2i - count|,
            // skipping the source row, the old slot and the new slot, because those change height
            // in this step.
            for (int i = 0; i < count; i++) {
                int p = first + i;
                if (p != mSrcPos && p != oldPos && p != newPos && getChildAt(i) instanceof DragSortItemView
                        && (anchor < 0 || Math.abs(2 * i - count) < Math.abs(2 * anchor - count))) {
                    anchor = i;
                }
            }
            // setGap calls requestLayout, which is blocked here. setSelectionFromTop pins the
            // anchor at its current top, and layoutChildren relays the rows out at once so the
            // next pass sees the new geometry.
            mBlockLayoutRequests = true;
            adjustAllItems();
            if (anchor >= 0) {
                setSelectionFromTop(first + anchor, getChildAt(anchor).getTop() - getPaddingTop());
            }
            layoutChildren();
            mBlockLayoutRequests = false;
            updateFloatView();
        }
        invalidate();
    }

    /**
     * The slot swaps with the row above or below it when the float's middle gets nearer to the
     * middle the slot would have after the swap: past the row's middle less half a float height.
     */
    private int nextFloatPos() {
        final int f = mFloatPos;
        // The rows next to the slot skip the source row. With source 5 and slot 5, they are 4 and
        // 6. With slot 7, the slot is the gap under row 7's content, so the rows are 7 and 8.
        final int above = f > mSrcPos ? f : f - 1;
        final int below = f < mSrcPos ? f : f + 1;
        final int half = mFloatViewHeight / 2;
        // A row that is not on screen yields MIN_VALUE or MAX_VALUE, so the test fails and the
        // slot stays put. With a 100 px float and a row above whose middle is at 300, the slot
        // moves up once the float's middle is below 350.
        if (above >= getHeaderViewsCount() && mFloatViewMid < contentMid(above, Integer.MIN_VALUE) + half) {
            return f - 1;
        }
        if (below < getCount() - getFooterViewsCount()
                && mFloatViewMid > contentMid(below, Integer.MAX_VALUE) - half) {
            return f + 1;
        }
        return f;
    }

    private int contentMid(int position, int missing) {
        // Returns the middle of the wrapped content, not of the whole wrapper, so the slot gap
        // does not count. Rows off screen or with no content return missing.
        View v = getChildAt(position - getFirstVisiblePosition());
        if (!(v instanceof DragSortItemView) || ((ViewGroup) v).getChildCount() == 0) {
            return missing;
        }
        View c = ((ViewGroup) v).getChildAt(0);
        return v.getTop() + (c.getTop() + c.getBottom()) / 2;
    }

    /** Scrolls one step when the finger moved toward an edge region; false when nothing scrolled. */
    private boolean dragScroll() {
        if (mDragState != DRAGGING || getChildCount() == 0) {
            return false;
        }
        final int first = getFirstVisiblePosition();
        final int last = getLastVisiblePosition();
        final int padTop = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();
        // Upward scroll tests the lower of the finger and the float's top, and downward scroll
        // tests the higher of the finger and the float's bottom.
        final int upY = Math.max(mY, mFloatLoc.y);
        final int downY = Math.min(mY, mFloatLoc.y + mFloatViewHeight);
        int movePos;
        float frac;
        if (mScrollDir < 0 && upY < mUpScrollStartY) {
            // Stops at the top once the first row sits at the top padding.
            if (first == 0 && getChildAt(0).getTop() >= padTop) {
                return false;
            }
            movePos = first;
            // Speed grows with depth into the region. With padTop 0, threshold 200 and upY 50,
            // frac is 0.75, and at 0.5 px/ms dy is round(0.75 * 0.5 * 16) = 6 px per step.
            frac = (mUpScrollStartY - upY) / (float) Math.max(1, mUpScrollStartY - padTop);
        } else if (mScrollDir > 0 && downY > mDownScrollStartY) {
            if (last == getCount() - 1 && getChildAt(last - first).getBottom() <= bottom) {
                return false;
            }
            movePos = last;
            // Negative, because rows move up to scroll down. With bottom 900, threshold 700 and
            // downY 850, frac is -0.75 and dy is -6.
            frac = -(downY - mDownScrollStartY) / (float) Math.max(1, bottom - mDownScrollStartY);
        } else {
            return false;
        }
        // mMaxScrollSpeed is px per ms; one step per ~16 ms frame
        int dy = Math.round(Math.max(-1f, Math.min(1f, frac)) * mMaxScrollSpeed * 16);
        // A step never rounds to zero, so a slow scroll still advances 1 px per frame.
        if (dy == 0) {
            dy = frac > 0 ? 1 : -1;
        }
        int top = getChildAt(movePos - first).getTop() + dy;
        // Row 0 is never pushed below the top padding.
        if (movePos == 0) {
            top = Math.min(top, padTop);
        }
        mBlockLayoutRequests = true;
        setSelectionFromTop(movePos, top - padTop);
        layoutChildren();
        mBlockLayoutRequests = false;
        // The rows moved under the float, so the slot is re-evaluated.
        doDragFloatView();
        return true;
    }

    /** Recomputes the auto-scroll regions from the list's height (called on size changes). */
    protected void updateScrollStarts() {
        final int padTop = getPaddingTop();
        final int height = getHeight() - padTop - getPaddingBottom();
        // With no padding, a height of 900 and the default 1/3, the thresholds are 300 and 600.
        mUpScrollStartY = padTop + (int) (mDragScrollStart * height);
        mDownScrollStartY = padTop + (int) ((1f - mDragScrollStart) * height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScrollStarts();
    }

    @Override
    public void requestLayout() {
        // Blocked while the list relays its own rows out, so setGap changes do not trigger a
        // second full layout pass.
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The float is drawn over the rows, translated to mFloatLoc and clipped to its own size. A
        // translucent layer is added only when alpha is below 1, and restoreToCount undoes both
        // saves.
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            final int w = mFloatView.getWidth();
            final int h = mFloatView.getHeight();
            final int save = canvas.save();
            canvas.translate(mFloatLoc.x, mFloatLoc.y);
            canvas.clipRect(0, 0, w, h);
            if (mFloatAlpha < 1f) {
                canvas.saveLayerAlpha(0, 0, w, h, (int) (255 * mFloatAlpha));
            }
            mFloatView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /** Gives the dragged row and the drop slot row their drag heights; other rows are reset. */
    private void adjustItem(int position, View v) {
        // Rows not wrapped in DragSortItemView, such as headers and footers, are left alone.
        if (!(v instanceof DragSortItemView)) {
            return;
        }
        final boolean dragging = mFloatView != null;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Any fixed height a row might carry is put back to WRAP_CONTENT, so the gap set below
        // decides the row's height.
        if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(lp);
        }
        // The source row's own content never counts. It keeps a full float-height gap while the
        // slot is on it, and shrinks to the collapsed height otherwise.
        if (dragging && position == mSrcPos) {
            ((DragSortItemView) v).setGap(mFloatPos == mSrcPos ? mFloatViewHeight : mItemHeightCollapsed,
                    true, Gravity.TOP);
        } else if (dragging && position == mFloatPos) {
            ((DragSortItemView) v).setGap(mFloatViewHeight, false,
                    position < mSrcPos ? Gravity.BOTTOM : Gravity.TOP);
        } else {
            ((DragSortItemView) v).setGap(0, false, Gravity.TOP);
        }
        // The source row is hidden while dragging; the float view stands in for it.
        final int vis = dragging && position == mSrcPos ? INVISIBLE : VISIBLE;
        if (v.getVisibility() != vis) {
            v.setVisibility(vis);
        }
    }

    /**
     * Only rows on screen are adjusted here; rows scrolled in later get the same treatment in
     * AdapterWrapper.getView.
     */
    private void adjustAllItems() {
        final int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            adjustItem(first + i, getChildAt(i));
        }
    }

    /** Wraps every row of the input adapter in a DragSortItemView. */
    private class AdapterWrapper extends BaseAdapter {
        /**
         * Every call delegates to the input adapter with header-free positions, the same positions
         * the ListView gives a plain adapter.
         */
        @Override
        public int getCount() {
            return mInputAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mInputAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mInputAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mInputAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mInputAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mInputAdapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mInputAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mInputAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come from this adapter, so they are DragSortItemView wrappers, and
            // their inner view is offered back to the input adapter for reuse.
            DragSortItemView v = (DragSortItemView) convertView;
            View old = v == null ? null : v.getChildAt(0);
            View child = mInputAdapter.getView(position, old, DragSortListView.this);
            if (v == null) {
                v = new DragSortItemView(getContext());
            }
            // The inner view is swapped only when the input adapter returned a different view.
            if (child != old) {
                v.removeAllViews();
                v.addView(child);
            }
            // Headers are added back so that adjustItem compares against list positions such as
            // mSrcPos.
            adjustItem(position + getHeaderViewsCount(), v);
            return v;
        }
    }
}
