package com.mitara.notes.dslv;

import android.graphics.Point;
import android.view.View;

/**
 * The drag controllers' FloatViewManager base: each controller builds and destroys its own float
 * view; moving the float view changes nothing here.
 */
public abstract class SimpleFloatViewManager implements DragSortListView.FloatViewManager {
    /**
     * Ignored here: the colour is neither stored nor applied by this base.
     */
    public void setBackgroundColor(int color) {
    }

    /**
     * Does nothing, because the float view is left where the drag controller placed it.
     */
    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
    }
}
