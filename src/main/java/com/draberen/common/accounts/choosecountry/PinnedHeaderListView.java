/*
 * A ListView that draws one extra header view, set by setPinnedHeaderView, over its top rows. The
 * header is never added as a child, so this class measures, lays out and draws it by hand. After
 * every layout, and whenever configureHeaderView is called, the adapter, which must implement
 * PinnedHeaderAdapter, gives a state for the given position: hidden, fixed at the top, or being
 * pushed. When pushed, the header slides up by the amount the first row's bottom has entered it
 * and fades in proportion. dispatchDraw paints it after the rows so it sits on top.
 */
package com.draberen.common.accounts.choosecountry;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the current section pinned over its top; the next section's
 * header pushes it up.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /**
         * 0: no header; 1: header shown at the top; 2 or 3: header being pushed up by the next
         * section.
         */
        int getPinnedHeaderState(AbsListView listView, int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    /**
     * Null when the adapter does not implement PinnedHeaderAdapter. In that case
     * configureHeaderView returns at once and the header stays as it was.
     */
    private PinnedHeaderAdapter mAdapter;

    private View mHeaderView;

    /**
     * Written only by configureHeaderView and read by dispatchDraw. It stays false until a
     * non-zero state has been configured.
     */
    private boolean mHeaderViewVisible;

    private int mHeaderViewWidth;

    private int mHeaderViewHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The pinned header covers the top edge, so no fading edge is drawn there.
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = (adapter instanceof PinnedHeaderAdapter) ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is measured with the list's own measure specs, so its width and height
            // follow the list's constraints.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            // Each layout refreshes the header for the current first row, so it is correct after
            // scrolling or data changes without a call from outside.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null || getCount() == 0) {
            return;
        }
        int state = mAdapter.getPinnedHeaderState(this, position);
        if (state == 0) {
            mHeaderViewVisible = false;
            return;
        }
        int y = 0;
        int alpha = MAX_ALPHA;
        View firstView = getChildAt(0);
        // State 1, or a list with no child yet, leaves the header at y 0 and fully opaque.
        if (state != 1 && firstView != null) {
            int bottom = firstView.getBottom();
            int headerHeight = mHeaderView.getHeight();
            // Example: a header 60 high with the first row's bottom at 45 gives y = -15 and alpha
            // = 255 * 45 / 60 = 191. A bottom of 60 or more moves nothing.
            if (bottom < headerHeight) {
                y = bottom - headerHeight;
                alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
            }
        }
        mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
        // The header is relaid out only when its offset changed, which spares a layout pass on
        // most scroll frames.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
        }
        mHeaderViewVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            // Drawing after super.dispatchDraw places the header above every row.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
