package com.mitara.notes.dslv;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Wraps each adapter row of a DragSortListView. While a drag runs the list gives a row a blank gap
 * (the drop slot) above or below its content, or collapses the dragged row's own content.
 */
public class DragSortItemView extends ViewGroup {
    private int mGravity = Gravity.TOP;
    private int mBlank;
    private boolean mCollapsed;

    public DragSortItemView(Context context) {
        super(context);
        // AbsListView params, so the list accepts the wrapper as a row: full width, height from
        // onMeasure.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * blank: extra px added to the row; collapsed: the content's own height is not counted;
     * gravity TOP keeps the content at the top (gap below), BOTTOM puts the gap above it.
     */
    void setGap(int blank, boolean collapsed, int gravity) {
        // Layout is requested only on a real change, since the list calls this for every visible
        // row on each drag step.
        if (blank != mBlank || collapsed != mCollapsed || gravity != mGravity) {
            mBlank = blank;
            mCollapsed = collapsed;
            mGravity = gravity;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View child = getChildAt(0);
        int height = mBlank;
        if (child != null) {
            // The content is measured at its natural height even when collapsed, so the float view
            // and row middles stay correct.
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (!mCollapsed) {
                height += child.getMeasuredHeight();
            }
        }
        // An exact height from the list overrides blank plus content.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View child = getChildAt(0);
        if (child != null) {
            // With BOTTOM the gap is above the content: a row measured at 150 with 50 px of
            // content lays the content out at 100..150.
            int top = mGravity == Gravity.BOTTOM ? getMeasuredHeight() - child.getMeasuredHeight() : 0;
            child.layout(0, top, getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
