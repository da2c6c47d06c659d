package com.mitara.notes.dslv;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * CursorAdapter for a DragSortListView; its rows show in the cursor's order.
 */
public abstract class DragSortCursorAdapter extends CursorAdapter {
    /**
     * Adds nothing to CursorAdapter; cursor and flags are passed on as given.
     */
    public DragSortCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
