/*
 * Shows a given list of SectionListItem as plain country rows for search results. It inflates the
 * same row layout as the sectioned list but hides that layout's header part on every bind, so each
 * row shows only the country name.
 */
package com.draberen.common.accounts.choosecountry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberen.common.sync.R;

import java.util.List;

/**
 * Adapter of the search result list: country rows without section letters.
 */
public class SearchListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /**
     * Held by reference, so changes the owner makes to this list appear once notifyDataSetChanged
     * is called.
     */
    private final List<SectionListItem> mItems;

    public SearchListAdapter(Context context, LayoutInflater inflater, List<SectionListItem> items) {
        mInflater = inflater;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.common_country_item, parent, false);
        }
        // A recycled row may come from any position, so the header is hidden on every bind rather
        // than only when the row is inflated.
        v.findViewById(R.id.header_parent).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.country_name)).setText(mItems.get(position).mCountryName);
        return v;
    }
}
