/*
 * Lets one row at a time slide sideways in a drag-sortable list to reveal button panels that lie
 * under the row's content. Touches go through a GestureDetector: onDown records which row's scroll
 * handle was hit, and onScroll starts and then continues moving that handle with scrollTo. On
 * release, ensureScrollState either animates the row fully open or back to closed, using a
 * Scroller that ScrollRunner steps frame by frame. The open row is held in mHintView,
 * mScrolledHintPos and mScrolledItemId, and mScrollState moves from IDLE to SCROLLING_* to
 * SCROLLED_*, returning to IDLE once the handle's scrollX is zero again. While a row is open, a
 * touch outside its buttons closes it, and playDeleteItemAnimation slides the row out before
 * animateRemoval moves the other rows into place, with touches blocked meanwhile.
 */
package com.mitara.notes.hslv;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.LongSparseArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Scroller;

import com.mitara.notes.R;
import com.mitara.notes.dslv.DragSortCursorAdapter;
import com.mitara.notes.dslv.DragSortListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HorizontalScrollListView extends DragSortListView implements GestureDetector.OnGestureListener {
    private static String TAG = "HorizontalScrollListView";
    private static boolean DEBUG_SCROLL = false;

    /**
     * Allowed drag direction. In scrolling, RIGHT clamps positive scrollX to 0, so only negative
     * scrollX occurs: the content moves right and the left panel shows. LEFT clamps negative
     * scrollX, and BOTH allows either.
     */
    public final static int SCROLL_MODE_RIGHT = 0;
    public final static int SCROLL_MODE_LEFT = 1;
    public final static int SCROLL_MODE_BOTH = 2;

    /**
     * The LEFT states go with positive handle scrollX (content shifted left) and the RIGHT states
     * with negative scrollX, as ScrollRunner sets them when an animation ends.
     */
    public final static int IDLE = 0;
    public final static int SCROLLING_RIGHT = 1;
    public final static int SCROLLING_LEFT = 2;
    public final static int SCROLLED_RIGHT = 3;
    public final static int SCROLLED_LEFT = 4;

    private int mScrollState = IDLE;

    /**
     * Sentinel for "no row"; saveHintViewPosition also treats the literal -1 as this value.
     */
    private final static int MISS = -1;
    /**
     * Adapter position where the current gesture went down on a row's scroll handle; while it is
     * MISS, onScroll ignores the gesture. Reset on every up or cancel.
     */
    private int mClickScrollHitPos = MISS;
    private int mScrolledHintPos = MISS;
    /**
     * Adapter id of the open row, so fixHintView can find that row again after a layout moves it
     * to another position.
     */
    private long mScrolledItemId = -1;
    private Context mContext;

    private boolean mScrollEnabled = true;
    private boolean mRestoreEatBackKey = true;
    /**
     * Reused buffer for getLocationOnScreen in isMotionHintView.
     */
    private int[] mTempLoc = new int[2];

    private int mLeftBtnsId;
    private int mRightBtnsId;
    private int mScrollHandleId;
    private int mLeftBtnsWidth = -1; // <=0 - use btns view width, >0 - set btns width to a specific value
    private int mRightBtnsWidth = -1; // <=0 - use btns view width, >0 - set btns width to a specific value
    /**
     * Caps on how far a row may slide; a value of 0 or less means no cap (getMaxBtnsWidth returns
     * -1).
     */
    private int mMaxLeftBtnsWidth = -1;
    private int mMaxRightBtnsWidth = -1;
    private int mTouchSlop;
    /**
     * Finger distance is multiplied by mVelocityFactor until the row has slid the full button
     * width, and by mOverflowVelocityFactor beyond it, so over-pulling meets resistance.
     * mScrollFactor is the fraction of the button width past which a release opens the row instead
     * of closing it.
     */
    private float mVelocityFactor = 1.0f;
    private float mOverflowVelocityFactor = 0.2f;
    private float mScrollFactor = 0.5f;
    private int mScrollMode = SCROLL_MODE_RIGHT;
    private GestureDetector mDetector;
    private Scroller mScroller;
    private View mHintView;
    /**
     * Once set, the rest of the gesture reaches the base list only as a cancel event;
     * doActionUpOrCancel clears it.
     */
    private boolean mIntercept = false;
    private ScrollRunner mScrollRunner;
    /**
     * True while ScrollRunner still has Scroller frames to apply; onTouchEvent then does not feed
     * the gesture detector.
     */
    private boolean mIsScrollRunning = false;
    /**
     * While true, every touch is consumed and restoreScrollState returns at once.
     */
    private boolean mIsRunningDeleteAnim = false;
    /**
     * Visibility of the hidden-side panel, saved before the delete slide and written back in
     * onDeleteAnimationEnd.
     */
    private int mSourceBtnsVisibility = View.VISIBLE;
    /**
     * A single ACTION_CANCEL event, reused whenever the base list must drop a pending press or
     * drag.
     */
    private MotionEvent mCancelEvent;

    private ScrollStateListener mOnScrollStateListener;

    /**
     * Scroller durations in milliseconds for opening fully and for closing.
     */
    private static int COMPLETE_SCROLL_DURATION = 200;
    private static int RESTORE_SCROLL_DURATION = 150;

    public HorizontalScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // HorizontalScrollListView settings
        if (attrs != null) {
            // Styled attributes are read by index. Each read falls back to the field's current
            // value, so attributes that are absent leave the defaults above. A scroll handle id of
            // 0 makes the whole row the handle (see getScrollHandleView).
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalScrollListView, 0, 0);

            mScrollEnabled = a.getBoolean(0, mScrollEnabled);
            mRestoreEatBackKey = a.getBoolean(2, mRestoreEatBackKey);
            mLeftBtnsWidth = a.getDimensionPixelSize(3, mLeftBtnsWidth);
            mRightBtnsWidth = a.getDimensionPixelSize(4, mRightBtnsWidth);
            mMaxLeftBtnsWidth = a.getDimensionPixelSize(5, mMaxLeftBtnsWidth);
            mMaxRightBtnsWidth = a.getDimensionPixelSize(6, mMaxRightBtnsWidth);

            mVelocityFactor = a.getFloat(7, mVelocityFactor);
            mOverflowVelocityFactor = a.getFloat(8, mOverflowVelocityFactor);
            mScrollFactor = a.getFloat(9, mScrollFactor);

            mLeftBtnsId = a.getResourceId(11, 0);
            mRightBtnsId = a.getResourceId(12, 0);
            mScrollHandleId = a.getResourceId(10, 0);

            mScrollMode = a.getInt(1, SCROLL_MODE_RIGHT);

            a.recycle();

            // DragSortListView settings
            a = getContext().obtainStyledAttributes(attrs, R.styleable.DragSortListView, 0, 0);
            // The drag-sort styleable is read only to pass one flag to setDragEnabled; it defaults
            // to false, so dragging stays off unless the layout sets it.
            boolean enable = a.getBoolean(11, false);
            this.setDragEnabled(enable);
            a.recycle();
        }

        // An initial runner without a listener, so that removeCallbacks in horizontalScrolling and
        // changeHintView has a runner object to name even before any animation has run.
        mScrollRunner = new ScrollRunner();
        mScroller = new Scroller(context, AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
        mDetector = new GestureDetector(context, this);
        // Touch slop is used in onScroll as a threshold on both the total and the per-event
        // horizontal movement.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // for cancel the default click event of ListView item when release finger.
        mCancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * With null attrs the constructor skips styled attributes, so every field keeps its declared
     * default.
     */
    public HorizontalScrollListView(Context context) {
        this(context, null);
        this.mContext = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs after every layout, because an adapter change can move the open row to another
        // position or remove it.
        fixHintView();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // the items scrolled and leaved the screen
        if (mScrolledHintPos < getFirstVisiblePosition() || mScrolledHintPos > getLastVisiblePosition()) {
            restoreScrollState(false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes an open row. When restoreScrollState reports that it started a close and
        // mRestoreEatBackKey is set, the key is consumed (break, then return true). Otherwise
        // control falls through to default and the base class handles the key.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mScrollEnabled && restoreScrollState(true) && mRestoreEatBackKey) {
                break;
            }
        default:
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    /**
     * When a row is open and the down lands on its revealed buttons, the hit position becomes
     * MISS, so dragging on the buttons does not move the row. Otherwise only a down on a row's
     * scroll handle arms a drag.
     */
    public boolean onDown(MotionEvent e) {
        if (mScrollEnabled) {
            if (isStateScrolled() && isMotionHintView(getBtnsView() ,e)) {
                mClickScrollHitPos = MISS;
            } else {
                mClickScrollHitPos = viewIdHitPosition(e, mScrollHandleId);
            }
        }

        return false;
    }

    public void onLongPress(MotionEvent e) { }

    public void onShowPress(MotionEvent e) { }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * e1 is the down event and e2 the current one; distanceX is the previous X minus the current
     * X. Example in RIGHT mode with slop 16: deltaX 40, deltaY 6, distanceX -20 and distanceY -2
     * pass every test, so startScroll runs with -40. A deltaX of -40 would be rejected by the mode
     * test.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScrollEnabled && mClickScrollHitPos != MISS) {
            int deltaX = (int)(e2.getX() - e1.getX());
            int deltaY = (int)(e2.getY() - e1.getY());

            // scroll mode check
            if (DEBUG_SCROLL) {
                Log.d(TAG, "onScroll deltaX: " + deltaX + ", deltaY: " + deltaY + ", distanceX: " + distanceX + ", distanceY: " + distanceY);
            }
            // Before a slide starts, the gesture must go in the allowed direction, be more
            // horizontal than vertical both overall and in this step, and move at least the slop
            // both overall and in this single step.
            if (!isStateScrolling()) {
                if ((mScrollMode == SCROLL_MODE_LEFT && deltaX > 0)
                        || (mScrollMode == SCROLL_MODE_RIGHT && deltaX < 0)
                        || (Math.abs(deltaX) < Math.abs(deltaY))
                        || (Math.abs(deltaX) < mTouchSlop || Math.abs(distanceX) < Math.abs(distanceY))
                        || (Math.abs(distanceX) < mTouchSlop)) {
                    // nothing to do
                } else {
                    // startScroll gets the negated total deltaX from the down point, not the per-event
                    // distance. This makes the first step cover the whole slop already travelled.
                    startScroll(mClickScrollHitPos, -deltaX);
                }
            } else {
                // Once sliding, each step adds distanceX, so a finger moving right by 10 pixels
                // lowers scrollX by 10 times the velocity factor.
                scrolling(mClickScrollHitPos, distanceX);
            }
        }

        // Returns false; onTouchEvent does not use the detector's result.
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the delete animation runs, every event is intercepted, so no row or button gets
        // touches.
        if (!mIsRunningDeleteAnim) {
            boolean intercept = false;
            // viewId 0 tests the whole row. A miss gives -1 minus the first position, a negative
            // index, and getChildAt returns null for it.
            int p = viewIdHitPosition(ev, 0);
            p -= getFirstVisiblePosition();
            View hintView = getChildAt(p);
            if (hintView != null) {
                // On the open row, a touch on the revealed buttons is never intercepted, so those
                // buttons get their clicks, while a touch on the opposite panel is intercepted. On
                // any other row, touches over either panel, which lies under the content, are
                // intercepted.
                if (isStateScrolled() && hintView == mHintView) {
                    if (isMotionHintView(getBtnsView(), ev)) {
                        return false;
                    }
                    intercept = isMotionHintView(hintView.findViewById(isStateLeft() ? mLeftBtnsId : mRightBtnsId), ev);
                } else {
                    intercept |= isMotionHintView(hintView.findViewById(mLeftBtnsId), ev) || isMotionHintView(hintView.findViewById(mRightBtnsId), ev);
                }
            }
            // The base list's own interception for scrolling and dragging is kept and combined
            // with this result.
            return super.onInterceptTouchEvent(ev) || intercept;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsRunningDeleteAnim) {
            return true;
        }

        // With sliding disabled, the list behaves as the plain drag-sort list.
        if (!mScrollEnabled) {
            return super.onTouchEvent(ev);
        }

        boolean handled = false;

        // While a settle animation runs, the detector is not fed, so no new slide can start, and
        // the whole gesture is kept from the base list.
        if (mIsScrollRunning) {
            mIntercept = true;
        } else {
            // not scroll runner, only process touch event in scrolled state
            if (isStateScrolled()) {
                // While a row is open, the whole gesture is intercepted. A down outside the
                // buttons closes the row and counts as handled, so the detector skips that down.
                mIntercept = true;
            }

            handled = onScrolledStateTouchEvent(ev);
            if (!handled) {
                mDetector.onTouchEvent(ev);
            }
        }

        boolean intercept = mIntercept;

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // On release, ensureScrollState settles a partly slid row (fully open or closed)
            // before the per-gesture state is cleared.
            ensureScrollState(true);
            doActionUpOrCancel();
            break;
        default:
            // For other actions, the base drag-sort and list logic gets a cancel instead of the
            // real event, so it drops any press highlight or pending drag.
            if (intercept) {
                // send the cancel event to drag/drop logic
                super.onTouchEvent(mCancelEvent);
            }
            break;
        }

        if (intercept) {
            try {
                Class<?> listviewClass = Class.forName("android.widget.ListView");
                Method m = listviewClass.getMethod("onCancelPendingInputEvents");
                Class<?>[] cc = new Class[]{Context.class};
                Constructor<?> ct = listviewClass.getConstructor(cc);
                Object obj = null;
                obj = ct.newInstance(new Object[]{mContext});
                m.invoke(obj);
            } catch (SecurityException e) {
                Log.e(TAG, e.toString());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.toString());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
            } catch (InstantiationException e) {
                Log.e(TAG, e.toString());
            }
            // Intercepted events are reported as consumed and never reach the base list's touch
            // handling.
            handled = true;
        } else {
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    private void doActionUpOrCancel() {
        mIntercept = false;
        mClickScrollHitPos = MISS;
    }

    /*
     * 列表Item向左或者向右滑动完成后（处于SCROLLED状态下）：
     * - 如果点击的是Item（即非滑动按钮区域），则立刻恢复Item至滑动前的位置；
     * - 如果点击的是滑动Item，则什么也不做。
     */
    private boolean onScrolledStateTouchEvent(MotionEvent ev) {
        boolean handled = false;

        if (isStateScrolled()) {
            if (isMotionHintView(getBtnsView(), ev)) {
                return handled;
            }

            handled = false;
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            // Only ACTION_DOWN closes the row, so a tap closes it as soon as the finger touches
            // down rather than when it lifts.
            case MotionEvent.ACTION_DOWN:
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
            }

            if (handled) {
                restoreScrollState(true);
            }
        }

        return handled;
    }

    /**
     * Maps the touch point to an adapter position. Headers and footers are excluded: with 1
     * header, 10 items and 1 footer, count is 12 and only positions 1 to 10 qualify. It returns
     * that position only if the point also lies inside the row (viewId 0) or inside the row's
     * child with viewId; otherwise it returns MISS.
     */
    private int viewIdHitPosition(MotionEvent ev, int viewId) {
        final int x = (int)ev.getX();
        final int y = (int)ev.getY();

        final int touchPosition = pointToPosition(x, y);

        int numHeaders = getHeaderViewsCount();
        int numFooters = getFooterViewsCount();
        int count = getCount();
        if (touchPosition != INVALID_POSITION && touchPosition >= numHeaders && touchPosition < (count - numFooters)) {
            final View itemView = getChildAt(touchPosition - getFirstVisiblePosition());
            final View targetView = viewId == 0 ? itemView : itemView.findViewById(viewId);
            if (isMotionHintView(targetView, ev)) {
                return touchPosition;
            }
        }

        return MISS;
    }

    /**
     * Raw screen coordinates are compared with the view's on-screen rectangle, so nested views are
     * tested without parent offsets. The comparisons are strict, so a point exactly on an edge is
     * outside. Views that are null, invisible or gone never match.
     */
    private boolean isMotionHintView(View hintView, MotionEvent ev) {
        boolean handled = false;

        if (hintView != null && hintView.getVisibility() == View.VISIBLE) {
            int x = (int)ev.getRawX();
            int y = (int)ev.getRawY();

            hintView.getLocationOnScreen(mTempLoc);
            handled = (x > mTempLoc[0] && y > mTempLoc[1] && x < (mTempLoc[0] + hintView.getWidth()) && y < (mTempLoc[1] + hintView.getHeight()));
        }

        return handled;
    }

    /**
     * The listener may veto the row; otherwise the row is bound as the hint view before the first
     * step is applied.
     */
    private void startScroll(int item, float deltaX) {
        if (mOnScrollStateListener != null) {
            if (!mOnScrollStateListener.isItemCanScroll(item)) {
                return;
            }
            mOnScrollStateListener.onScrollStart(item);
        }

        saveHintViewPosition(item);
        scrolling(item, deltaX);
    }

    private void scrolling(int item, float velocityX) {
        int i = item - getFirstVisiblePosition();
        View view = getChildAt(i);
        // Only the bound row can move; when mIntercept is set, a row must already be bound. The
        // base list gets a cancel so the row's pressed background does not show.
        if (view != null && (mHintView == null || mHintView == view) && (!mIntercept || mHintView != null)) {
            // cancel onTouch event to disable List item background show
            super.onTouchEvent(mCancelEvent);

            int oldScrollX = getHorizontalScrollX();
            int newScrollX, btnsWidth;
            // Starting from 0, a negative step (finger moving right) means SCROLLING_RIGHT and any
            // other step means SCROLLING_LEFT. Later, the sign of scrollX decides. This state
            // selects which panel getBtnsWidth and getBtnsView use.
            if (oldScrollX == 0) {
                mScrollState = velocityX < 0 ? SCROLLING_RIGHT : SCROLLING_LEFT;
            } else {
                mScrollState = oldScrollX < 0 ? SCROLLING_RIGHT : SCROLLING_LEFT;
            }

            btnsWidth = getBtnsWidth();
            // Example with button width 200 and factors 1.0 and 0.2: from -100, a step of -50
            // gives -150; from -200, the same step gives -210.
            if (btnsWidth > 0 && Math.abs(oldScrollX) >= btnsWidth) {
                newScrollX = (int)(oldScrollX + velocityX * mOverflowVelocityFactor);
            } else {
                newScrollX = (int)(oldScrollX + velocityX * mVelocityFactor);
            }

            // restrict left/right view when scroll mode isn't SCROLL_MODE_BOTH
            if (newScrollX > 0 && mScrollMode == SCROLL_MODE_RIGHT) {
                newScrollX = 0;
            }
            if (newScrollX < 0 && mScrollMode == SCROLL_MODE_LEFT) {
                newScrollX = 0;
            }

            // maximum scroll width
            btnsWidth = getMaxBtnsWidth();
            // Example with a cap of 240: -260 becomes -240, and 250 becomes 240.
            if (btnsWidth > 0 && Math.abs(newScrollX) > btnsWidth) {
                if (newScrollX > 0) {
                    newScrollX = btnsWidth;
                } else {
                    newScrollX = -btnsWidth;
                }
            }

            if (DEBUG_SCROLL) {
                Log.d(TAG, "oldScrollX: " + oldScrollX);
                Log.d(TAG, "newScrollX: " + newScrollX);
            }

            getScrollHandleView().scrollTo(newScrollX, 0);
            if (mOnScrollStateListener != null) {
                mOnScrollStateListener.onScrolling();
            }
        }
    }

    /**
     * A pending runner frame is removed first, so only one runner drives the handle. The end state
     * is always set later by ScrollRunner on a posted frame, even when the duration is 0.
     */
    private void horizontalScrolling(int start, int distance, int duration, ScrollAnimationListener listener) {
        removeCallbacks(mScrollRunner);

        mScroller.startScroll(start, 0, distance, 0, duration);
        mScrollRunner = new ScrollRunner(listener);
        post(mScrollRunner);
    }

    /**
     * An explicit width takes priority over the panel's measured width. A left state uses the
     * right panel's values, and any other state uses the left panel's. Example: mRightBtnsWidth -1
     * and a measured right panel of 180 give 180. If neither source gives a positive width, the
     * result is -1.
     */
    public int getBtnsWidth() {
        // the priority degree of mXXXtBtnsWidth is highter than Btns View
        int btnsWidth = isStateLeft() ? mRightBtnsWidth : mLeftBtnsWidth;
        if (btnsWidth <= 0) {
            View btnsView = getBtnsView();
            if (btnsView != null) {
                btnsWidth = btnsView.getWidth();
            }
        }

        return btnsWidth > 0 ? btnsWidth : -1;
    }

    /**
     * Returns the cap for the side chosen by the state, as in getBtnsWidth, or -1 for no cap.
     */
    private int getMaxBtnsWidth() {
        int maxBtnsWidth = isStateLeft() ? mMaxRightBtnsWidth : mMaxLeftBtnsWidth;

        return maxBtnsWidth > 0 ? maxBtnsWidth : -1;
    }

    /**
     * Setters exist only for the left side; the new values are read at the next slide or settle.
     */
    public void setMaxLeftBtnsWidth(int width) {
        mMaxLeftBtnsWidth = width;
    }

    public void setLeftBtnsWidth(int width) {
        mLeftBtnsWidth = width;
    }

    /**
     * Animates scrollX out to the full button width, keeping its sign. Example: scrollX -130 with
     * width 200 gives a distance of 70, so the handle scrolls by -70 to -200. In BOTH mode at
     * scrollX 0 the direction is unknown, so it does nothing and returns false.
     */
    private boolean completeScrollState() {
        boolean handled = false;
        if (mHintView != null) {
            int btnsWidth = getBtnsWidth();
            if (btnsWidth > 0) {
                int scrollX = getHorizontalScrollX();
                if (scrollX != 0 || mScrollMode != SCROLL_MODE_BOTH) {
                    int distance = btnsWidth - Math.abs(scrollX);
                    horizontalScrolling(scrollX, scrollX < 0 ? -distance : distance, COMPLETE_SCROLL_DURATION, null);
                    handled = true;
                }
            }
        }

        return handled;
    }

    public boolean restoreScrollState(boolean animation) {
        return restoreScrollState(animation, null);
    }

    /**
     * Returns true when a close animation was started, or when a delete animation is running. When
     * scrollX is already 0, it resets to IDLE, unbinds the row and calls both listeners
     * synchronously, then returns false.
     */
    public boolean restoreScrollState(boolean animation, ScrollAnimationListener listener) {
        boolean handled = false;
        if (mIsRunningDeleteAnim) {
            return true;
        }

        if (getHorizontalScrollX() == 0) {
            mScrollState = IDLE;
            saveHintViewPosition(MISS);
            if(listener != null){
                listener.onAnimationEnd();
            }
            if (mOnScrollStateListener != null) {
                mOnScrollStateListener.onScrollRestored();
            }
        } else {
            int scrollX = getScrollHandleView().getScrollX();
            handled = true;
            horizontalScrolling(scrollX, -scrollX, animation ? RESTORE_SCROLL_DURATION : 0, listener);
        }

        return handled;
    }

    public boolean ensureScrollState(boolean animation) {
        return ensureScrollState(animation, null);
    }

    /**
     * Runs on release. An already open row is left alone and true is returned; false is returned
     * only when no row is bound. Example with width 200 and factor 0.5: |scrollX| 110 reaches 100,
     * so the row opens fully, while 90 closes it. When getBtnsWidth is -1, every scrollX passes
     * the test, but completeScrollState returns false and the row is closed.
     */
    public boolean ensureScrollState(boolean animation, ScrollAnimationListener listener) {
        boolean handled = true;
        if (!isStateScrolled()) {
            if (mHintView != null) {
                View hintView = getBtnsView();
                if (hintView != null && Math.abs(getHorizontalScrollX()) >= getBtnsWidth() * mScrollFactor) {
                    boolean completed = completeScrollState();
                    if (!completed) {
                        restoreScrollState(animation, listener);
                    } else if (mOnScrollStateListener != null) {
                        mOnScrollStateListener.onScrollStartToComplete();
                    }
                } else {
                    restoreScrollState(animation, listener);
                }
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * If the adapter's id at the saved position no longer matches the saved id, the visible
     * positions are searched for that id. A match moves the open state to that row; with no match,
     * the row is closed without animation.
     */
    private void fixHintView() {
        if (getAdapter() != null && mScrolledItemId != -1) {
            if (getAdapter().getItemId(mScrolledHintPos) != mScrolledItemId) {
                int start = getFirstVisiblePosition();
                int end = getLastVisiblePosition();
                for (int i = start; i <= end; i++) {
                    if (getAdapter().getItemId(i) == mScrolledItemId) {
                        changeHintView(i);
                        return;
                    }
                }

                restoreScrollState(false);
            }
        }
    }

    /**
     * Resets the old handle to 0, binds the row at position and sets it fully open at once in the
     * current direction: +width for a left state, -width otherwise. Nothing happens when the
     * button width is unknown.
     */
    public void changeHintView(int position) {
        int btnsWidth = getBtnsWidth();
        if (btnsWidth > 0) {
            removeCallbacks(mScrollRunner);

            int scrollDistance = isStateLeft() ? btnsWidth : -btnsWidth;
            if (getScrollHandleView() != null) {
                getScrollHandleView().scrollTo(0, 0);
            }
            saveHintViewPosition(position);
            getScrollHandleView().scrollTo(scrollDistance, 0);
        }
    }

    /**
     * -1 clears all three fields. Any other position must be visible, or mHintView becomes null,
     * and the adapter must be set, because its id is stored.
     */
    private void saveHintViewPosition(int item) {
        if (item == -1){
            mHintView = null;
            mScrolledHintPos = -1;
            mScrolledItemId = -1;
        }else {
            mHintView = getChildAt(item - getFirstVisiblePosition());
            mScrolledHintPos = item;
            mScrolledItemId = getAdapter().getItemId(item);
        }
    }

    public View getHintView() {
        return mHintView;
    }

    /**
     * With a handle id of 0 the whole row scrolls; otherwise only the child with that id inside
     * the row scrolls.
     */
    public View getScrollHandleView() {
        return mHintView != null ? (mScrollHandleId == 0 ? mHintView : mHintView.findViewById(mScrollHandleId)) : null;
    }

    /**
     * The revealed panel: the right panel for a left state, the left panel otherwise.
     */
    public View getBtnsView() {
        return mHintView == null ? null : mHintView.findViewById(isStateLeft() ? mRightBtnsId : mLeftBtnsId);
    }

    /**
     * Negative values mean the content has slid right and positive values mean it has slid left; 0
     * when no row is bound.
     */
    public int getHorizontalScrollX() {
        final View scrollViewHandle = getScrollHandleView();
        // handled positive and negative numbers
        return scrollViewHandle != null ? scrollViewHandle.getScrollX() : 0;
    }

    public void setScrollEnabled(boolean enabled) {
        this.mScrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * A value other than the three modes passes neither clamp in scrolling, so it limits dragging
     * like SCROLL_MODE_BOTH.
     */
    public void setScrollMode(int mode) {
        this.mScrollMode = mode;
    }

    public int getScrollMode() {
        return mScrollMode;
    }

    /**
     * @return One of {@link HorizontalScrollListView#IDLE},
     * {@link HorizontalScrollListView#SCROLLING_LEFT}, {@link HorizontalScrollListView#SCROLLING_RIGHT},
     * {@link HorizontalScrollListView#SCROLLED_LEFT} or {@link HorizontalScrollListView#SCROLLED_RIGHT}.
     */
    public int getScrollState() {
        return mScrollState;
    }

    /**
     * Direction tests cover both the moving and the settled state, which is why getBtnsWidth
     * already picks the right panel while the finger is still moving.
     */
    public boolean isStateLeft() {
        return mScrollState == SCROLLED_LEFT || mScrollState == SCROLLING_LEFT;
    }

    public boolean isStateRight() {
        return mScrollState == SCROLLED_RIGHT || mScrollState == SCROLLING_RIGHT;
    }

    public boolean isStateScrolled() {
        return mScrollState == SCROLLED_LEFT || mScrollState == SCROLLED_RIGHT;
    }

    public boolean isStateScrolling() {
        return mScrollState == SCROLLING_LEFT || mScrollState == SCROLLING_RIGHT;
    }

    public boolean isStateIdle() {
        return mScrollState == IDLE;
    }

    public void setOnScrollStateChangeListener(ScrollStateListener listener) {
        mOnScrollStateListener = listener;
    }

    /**
     * With no open row, the listener gets start and end at once, with null animations. Otherwise
     * touches are blocked, the handle slides off by the full row width over 200 ms, and the row's
     * removal animation runs when the slide ends.
     */
    public void playDeleteItemAnimation(final Animation.AnimationListener listener) {
        final View hintView = mHintView;

        if (hintView == null) {
            if (listener != null) {
                listener.onAnimationStart(null);
                listener.onAnimationEnd(null);
            }
            return;
        }

        this.mIsRunningDeleteAnim = true;
        final float fromX = getScrollHandleView().getX();
        // A right-state row leaves toward positive X and a left-state row toward negative X.
        final float toX = isStateRight() ? hintView.getWidth() : -hintView.getWidth();

        Animation anim = new TranslateAnimation(fromX, toX, 0, 0);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            public void onAnimationEnd(Animation animation) {
                // The child index is computed when the slide ends and is passed to animateRemoval
                // to set each row's stagger delay.
                int position = mScrolledHintPos - getFirstVisiblePosition();
                animateRemoval(listener, hintView, position);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        View btnsView = getBtnsView();
        // The panel on the unrevealed side is hidden so it cannot show as the content slides away;
        // its visibility is saved for onDeleteAnimationEnd.
        View sourceBtnsView = hintView.findViewById(this.isStateLeft() ? mLeftBtnsId : mRightBtnsId);
        if (sourceBtnsView != null) {
            mSourceBtnsVisibility = sourceBtnsView.getVisibility();
            sourceBtnsView.setVisibility(View.INVISIBLE);
        }

        if (btnsView != null) {
            Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(30);
            // Fill-after keeps the buttons transparent until onDeleteAnimationEnd clears their
            // animations. The same animation object is started on each visible child.
            alphaAnim.setFillAfter(true);
            alphaAnim.setInterpolator(new DecelerateInterpolator(1.5f));
            if (btnsView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)btnsView;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = viewGroup.getChildAt(i);
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        view.startAnimation(alphaAnim);
                    }
                }
            } else {
                btnsView.startAnimation(alphaAnim);
            }
        }

        getScrollHandleView().startAnimation(anim);
    }

    /**
     * Animate the removal of an item from the ListView.
     * @param hintView the view being removed
     */
    public void animateRemoval(final Animation.AnimationListener listener, final View hintView, final int deletePosition) {
        // Records the top of each visible row except the removed one and the last adapter
        // position, keyed by item id, then collapses the removed row to 1 pixel height. On the
        // next pre-draw, each row whose top changed is moved back to its old top and animated to 0
        // over 200 ms, delayed 30 ms per row of distance from the deleted row; for example, row 5
        // from deletePosition 2 waits 90 ms.
        final LongSparseArray<Integer> mItemIdTopMap = new LongSparseArray<Integer>();
        int firstVisiblePosition = getFirstVisiblePosition();
        // The input adapter must be a DragSortCursorAdapter; item ids come from it in both passes.
        final DragSortCursorAdapter adapter = (DragSortCursorAdapter) getInputAdapter();
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if ((child != hintView) && (firstVisiblePosition + i != getCount() - 1)) {
                long itemId = adapter.getItemId(firstVisiblePosition + i);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        hintView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself so that it runs for one pre-draw only.
                observer.removeOnPreDrawListener(this);

                int firstVisiblePosition = getFirstVisiblePosition();
                ViewPropertyAnimator maxDelayAnim = null;
                for (int i = 0; i < getChildCount(); ++i) {
                    final View child = getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = adapter.getItemId(position);
                    long delay = 30 * Math.abs(i - deletePosition);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    final int top = child.getTop();
                    int delta;
                    if (startTop != null) {
                        if (startTop.intValue() != top) {
                            delta = startTop - top;
                        } else {
                            continue;
                        }
                    } else {
                        // Rows with no recorded top are new to the screen. Example: top 300,
                        // height 100 and divider 1 give a start of 401 when i is greater than 0,
                        // so the row rises from below; for i equal to 0 the start is 199, so the
                        // row drops from above.
                        int childHeight = child.getHeight() + getDividerHeight();
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        delta = startTop.intValue() - top;
                    }
                    if (delta == 0) {
                        continue;
                    }

                    child.setTranslationY(delta);
                    ViewPropertyAnimator animator = child.animate().setDuration(200).translationY(0).setStartDelay(delay);
                    animator.setInterpolator(new DecelerateInterpolator());
                    // child.animate() returns the view's single animator, so a listener from an
                    // earlier removal would otherwise stay attached.
                    animator.setListener(null);

                    // Only the animation with the longest delay gets the end listener; the strict
                    // comparison keeps the first of several equal delays.
                    if (maxDelayAnim == null || maxDelayAnim.getStartDelay() < delay) {
                        maxDelayAnim = animator;
                    }
                }

                mItemIdTopMap.clear();

                if (maxDelayAnim != null) {
                    maxDelayAnim.setListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }
                        public void onAnimationEnd(Animator animation) {
                            onDeleteAnimationEnd(listener, hintView);
                        }
                        public void onAnimationCancel(Animator animation) {
                            onDeleteAnimationEnd(listener, hintView);
                        }
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    // When no row moved, the removal finishes within this pre-draw.
                    onDeleteAnimationEnd(listener, hintView);
                }

                return true;
            }
        });
    }

    private void onDeleteAnimationEnd(final Animation.AnimationListener listener, final View hintView) {
        View btnsView = getBtnsView();
        // Visibility saved before the slide is written back after the scroll reset.
        View sourceBtnsView = hintView.findViewById(this.isStateLeft() ? mLeftBtnsId : mRightBtnsId);

        int sourceBtnsViewVisibility = View.GONE;
        if (sourceBtnsView != null) {
            sourceBtnsViewVisibility = mSourceBtnsVisibility;
        }

        if (getScrollHandleView() != null) {
            // The handle is reset to 0 before the button animations are cleared, so the faded
            // buttons are not drawn at the old offset.
            getScrollHandleView().scrollTo(0, 0);
        }

        if (btnsView != null) {
            if (btnsView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)btnsView;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = viewGroup.getChildAt(i);
                    view.clearAnimation();
                }
            } else {
                btnsView.clearAnimation();
            }
        }

        if (sourceBtnsView != null) {
            sourceBtnsView.setVisibility(sourceBtnsViewVisibility);
        }

        if (listener != null) {
            listener.onAnimationEnd(null);
        }

        restoreScrollState(false);

        mIsRunningDeleteAnim = false;
    }

    /**
     * Each run advances the Scroller, applies its X to the handle and reposts itself while frames
     * remain. On the last frame, scrollX 0 means IDLE with onScrollRestored. Any other value gives
     * SCROLLED_LEFT for positive or SCROLLED_RIGHT for negative, but only when the revealed panel
     * exists, followed by onScrollCompleted. The animation listener is told last.
     */
    private class ScrollRunner implements Runnable {
        private ScrollAnimationListener listener = null;

        ScrollRunner(){
            this(null);
        }

        ScrollRunner(ScrollAnimationListener listener){
            this.listener = listener;
        }

        public void run() {
            final Scroller scroller = mScroller;
            final boolean isContinue = scroller.computeScrollOffset();

            if (getScrollHandleView() != null) {
                getScrollHandleView().scrollTo(scroller.getCurrX(), 0);
            }

            if (isContinue) {
                mIsScrollRunning = true;
                post(this);
            } else {
                mIsScrollRunning = false;
                if (getHorizontalScrollX() == 0) {
                    mScrollState = IDLE;
                    if (mOnScrollStateListener != null) {
                        mOnScrollStateListener.onScrollRestored();
                    }
                    // onScrollRestored is called before the row is unbound, so getHintView still
                    // returns the row during that callback.
                    saveHintViewPosition(MISS);
                } else {
                    if (getBtnsView() != null) {
                        mScrollState = getHorizontalScrollX() > 0 ? SCROLLED_LEFT : SCROLLED_RIGHT;
                    }
                    if (mOnScrollStateListener != null) {
                        mOnScrollStateListener.onScrollCompleted();
                    }
                }

                if(listener!=null){
                    listener.onAnimationEnd();
                }
            }
        }
    }

    /**
     * startScroll calls isItemCanScroll and then onScrollStart, and onScrolling follows each step.
     * onScrollStartToComplete fires when a release chooses to open the row. onScrollCompleted and
     * onScrollRestored come from ScrollRunner, and onScrollRestored also comes from
     * restoreScrollState when scrollX is already 0.
     */
    public interface ScrollStateListener{
        /**
         * called when ListView Item start to move
         */
        void onScrollStart(int itemIndex);
        /**
         * called during listview item moving
         */
        void onScrolling();
        /**
         * called when Item is started to scroll to Complete,and then run animation
         */
        void onScrollStartToComplete();
        /**
         * called when ListView Item complete move,stop at a entire state for item operate
         */
        void onScrollCompleted();
        /**
         * called when ListView Item restore to the original position
         */
        void onScrollRestored();
        /**
         * called when ListView Item need judge whether it can scroll
         */
        boolean isItemCanScroll(int itemIndex);
    }

    /**
     * Called once when a close or open animation from restoreScrollState or ensureScrollState
     * ends, or synchronously when restoreScrollState finds scrollX already 0.
     */
    public interface ScrollAnimationListener{
        void onAnimationEnd();
    }
}
