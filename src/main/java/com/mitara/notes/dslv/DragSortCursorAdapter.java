package com.mitara.notes.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.ArrayList;

/**
 * CursorAdapter for a DragSortListView. drop/remove reorder the rows through a position mapping
 * (cursor rows are read-only) so the new order shows at once; a new cursor clears the mapping.
 */
public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {
    /** List position -> cursor position; null means identity. */
    private ArrayList<Integer> mListMapping;

    public DragSortCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mListMapping = null;
        return super.swapCursor(newCursor);
    }

    private int cursorPosition(int position) {
        return mListMapping == null ? position : mListMapping.get(position);
    }

    private void initMapping() {
        if (mListMapping == null) {
            mListMapping = new ArrayList<Integer>();
            for (int i = 0, n = super.getCount(); i < n; i++) {
                mListMapping.add(i);
            }
        }
    }

    @Override
    public void drop(int from, int to) {
        if (from != to) {
            initMapping();
            mListMapping.add(to, mListMapping.remove(from));
            notifyDataSetChanged();
        }
    }

    @Override
    public void drag(int from, int to) {
    }

    @Override
    public void remove(int which) {
        initMapping();
        mListMapping.remove(which);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListMapping == null ? super.getCount() : mListMapping.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(cursorPosition(position), convertView, parent);
    }
}
