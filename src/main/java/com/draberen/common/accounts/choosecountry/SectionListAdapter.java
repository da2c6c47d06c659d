/*
 * Shows a list of countries, each row a country name with a letter header on the first row of each
 * letter group, and drives the pinned letter header of a PinnedHeaderListView. As the list's
 * scroll listener, onScroll finds the row just under the pinned header and asks the list to
 * configure the header for it. The list then calls configurePinnedHeader, which stores the header
 * TextView and sets its letter. getPinnedHeaderState later compares row letters against that
 * stored text. Scroll events are also passed on to an optional outer listener.
 */
package com.draberen.common.accounts.choosecountry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draberen.common.sync.R;

import java.util.List;

public class SectionListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        ListAdapter, PinnedHeaderListView.PinnedHeaderAdapter {


    private static final String TAG = "SectionListAdapter";
    /**
     * Kept as given, not copied. A null list makes getCount return 0, getItem return null and
     * getPinnedHeaderState return 0.
     */
    private List<SectionListItem> mItems;
    protected final LayoutInflater mInflater;
    /**
     * Null until configurePinnedHeader first runs with a non-zero alpha. onScroll reads its size
     * to find the probe point, and getPinnedHeaderState reads its text.
     */
    private TextView mHeaderView;
    private AbsListView.OnScrollListener mOnScrollListener;

    public SectionListAdapter(List<SectionListItem> srcItems, LayoutInflater srcInflater) {
        mItems = srcItems;
        mInflater = srcInflater;
    }

    @Override
    public int getCount() {
        return (null == mItems) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return (null == mItems) ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated with no parent only when the list
        // has none to give.
        View v = convertView;
        if (null == v) {
            v = mInflater.inflate(R.layout.common_country_item, null);
        }
        SectionListItem item = mItems.get(position);
        if (null != item) {
            View headerLetterParentView = v.findViewById(R.id.header_parent);
            // 设置字母标记
            TextView viewLetterTextView = (TextView) v.findViewById(R.id.letter_header);
            // The flag is set by SectionListItem.IsNeedShowHeaderLetter. Setting GONE in the other
            // branch stops a recycled row from keeping a header from its earlier binding.
            if (item.mIsNeedShowHeader) {
                headerLetterParentView.setVisibility(View.VISIBLE);

                if (null != viewLetterTextView) {
                    viewLetterTextView.setText(item.mHeaderLetter);
                }
            } else {
                headerLetterParentView.setVisibility(View.GONE);
            }

            // 设置国家名
            TextView viewCountryNameTextView = (TextView) v.findViewById(R.id.country_name);
            if (null != viewCountryNameTextView) {
                viewCountryNameTextView.setText(item.mCountryName);
            }
        }

        return v;
    }

    @Override
    public int getPinnedHeaderState(AbsListView listView, int position) {
        int state = 1;

        if (null == mItems) {
            return 0;
        }

        // Position 0 or below returns 1 without reading the list.
        if (position <= 0) {
            return state;
        }

        SectionListItem currentSectionItem = mItems.get(position);
        // If the row is the first visible one, or does not start a letter group, the state stays
        // 1. Otherwise the first char of the row's letter is compared with the first char of the
        // pinned header text: row 'C' against header 'B' gives 2, and 'B' against 'B' gives 3.
        if ((listView.getFirstVisiblePosition() != position) && currentSectionItem.mIsNeedShowHeader) {
            // 正常自动滑动效果
            SectionListItem nextSectionItem = mItems.get(position);
            char sectionIndex = nextSectionItem.mHeaderLetter.toCharArray()[0];
            String headText = mHeaderView.getText().toString();
            char segeHeaderIndex = headText.toCharArray()[0];

            // 介于两者之间
            state = (sectionIndex > segeHeaderIndex) ? 2 : 3;
        }

        return state;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

        // With alpha 0 the header is left as it is, and mHeaderView keeps its earlier value.
        if (0 == alpha) {
            return;
        }
        SectionListItem item = mItems.get(position);
        String letterHeader = item.mHeaderLetter;
        // The TextView is looked up on every call and kept, so the next getPinnedHeaderState reads
        // the letter set here.
        mHeaderView = (TextView) header.findViewById(R.id.header_text);
        mHeaderView.setText(letterHeader);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public AbsListView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        // With no items, the method returns before the outer listener is called, so that listener
        // gets no onScroll either.
        if (getCount() == 0) {
            return;
        }

        if (view instanceof PinnedHeaderListView) {
            // Until a header view exists, the first visible row is used. After that, the point at
            // half the header's width and its full height is probed. For a header 200 wide and 40
            // tall, that is (100, 40), the row just below the header's bottom edge.
            int realPosition = firstVisibleItem;
            if (mHeaderView != null) {
                int y = mHeaderView.getHeight();
                int x = mHeaderView.getWidth() / 2;
                realPosition = view.pointToPosition(x, y);
            }

            // pointToPosition gives -1 when no row is at that point, and the header is then left
            // unchanged.
            if (realPosition != -1) {
                ((PinnedHeaderListView) view).configureHeaderView(realPosition);
            }
        }

        // Passed on only after the pinned header is updated.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

}
