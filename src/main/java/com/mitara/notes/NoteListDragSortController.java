/*
 * Builds the floating image shown while a row of the notes list is dragged, and releases it when
 * the drag ends. On creation it finds the on-screen row for the dragged position, counts favorite,
 * non-deleted notes through the content provider to derive mDivPos, and notifies the optional
 * listener. It then snapshots the row into a bitmap shown in one reused ImageView. The private
 * helpers clamp a float position past a top or bottom limit, easing the overshoot through
 * getOffset and capping it at sMaxOffset.
 */
package com.mitara.notes;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitara.notes.data.NotesData;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.dslv.DragSortController;
import com.mitara.notes.dslv.DragSortListView;
import com.mitara.notes.widget.ListNotesItemLayout;

public class NoteListDragSortController extends DragSortController {
    private DragSortListView mDslv;
    private Bitmap mFloatBitmap;
    /**
     * Background painted behind the snapshot in the float view; opaque black unless
     * setBackgroundColor replaces it.
     */
    private int mFloatBGColor = DEFAULT_FLOAT_BG_COLOR;
    private static final int DEFAULT_FLOAT_BG_COLOR = 0xff000000;
    /**
     * Largest overshoot the clamping helpers allow, recomputed from each new float bitmap.
     */
    private int sMaxOffset;
    /**
     * Derived from the favorite count: with 4 favorites, dragging a favorite gives 4 and dragging
     * any other note gives 3.
     */
    private int mDivPos;
    private NotesData mNotesData;
    private int mY;
    private ImageView mImageView;
    private OnCreateFloatViewListener mOnCreateFloatViewListener;

    public NoteListDragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode,
            int removeMode) {
        super(dslv, dragHandleId, dragInitMode, removeMode);
        mDslv = dslv;
    }

    @Override
    public void setBackgroundColor(int color) {
        mFloatBGColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        // Converts an adapter position to a child index among visible views: position 5 with 1
        // header and first visible position 3 gives child 3.
        int index = position + mDslv.getHeaderViewsCount() - mDslv.getFirstVisiblePosition();
        final View v = mDslv.getChildAt(index);
        // A row that is not currently laid out yields no float view.
        if (v == null) {
            return null;
        } else {
            ListNotesItemLayout itemView = (ListNotesItemLayout) v.findViewById(R.id.list_item);
            mNotesData = itemView.getNotesData();
            NotesDatabaseUtil.run(new Runnable() {
                public void run() {
                    int unFavMaxPos = 0;
                    Cursor cursor = mDslv.getContext().getContentResolver()
                            .query(NotesProvider.CONTENT_URI_NOTES, new String[] {
                                "count(*)"
                            }, "favorite=? and deleted=?",
                                    new String[] {
                                            "1", "0"
                                    }, null);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                unFavMaxPos = (cursor.getInt(0));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (mNotesData.mFav == 1) {
                        mDivPos = unFavMaxPos;
                    } else {
                        mDivPos = unFavMaxPos - 1;
                    }
                }
            });
            if (mOnCreateFloatViewListener != null) {
                mOnCreateFloatViewListener.onCreateFloatView();
            }
            // The clip icon is hidden before the drawing cache is read, so it is left out of the
            // snapshot.
            v.findViewById(R.id.imageview_clip).setVisibility(View.INVISIBLE);
            v.setPressed(true); // set correct background
            v.setDrawingCacheEnabled(true);
            mFloatBitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            // Half the bitmap height less 10 pixels; a 120-pixel row allows a 50-pixel overshoot.
            sMaxOffset = mFloatBitmap.getHeight() / 2 - 10;
            if (mImageView == null) {
                mImageView = new ImageView(mDslv.getContext());
            }
            mImageView.setBackgroundColor(mFloatBGColor);
            mImageView.setPadding(0, 0, 0, 0);
            mImageView.setImageBitmap(mFloatBitmap);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
            return mImageView;
        }
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        mFloatBitmap.recycle();
        mFloatBitmap = null;
    }

    public void setOnCreateFloatViewListener(OnCreateFloatViewListener l) {
        mOnCreateFloatViewListener = l;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
        super.onDragFloatView(floatView, position, touch);
    }

    /**
     * When the touch has moved up since mY, only pulls the float back to bottomLimit + sMaxOffset.
     * Otherwise it measures how far the float's top (touch minus drag delta) passes bottomLimit,
     * eases that distance and caps it.
     */
    private void overScrollDown(Point position, int bottomLimit, Point touch) {
        int exPos = position.y;
        int dragDeltaY = mDslv.getDragDeltaY();
        int exTouch = touch.y;
        int deltaTouch = exTouch - mY;
        if (deltaTouch < 0) {
            if (exPos >= bottomLimit + sMaxOffset) {
                position.y = bottomLimit + sMaxOffset;
            }
        } else {
            int offsetBottom = exTouch - dragDeltaY - bottomLimit;
            int exp = getOffset(offsetBottom, 0.6f, 70f);
            if (exp >= sMaxOffset) {
                exp = sMaxOffset;
            }
            position.y = bottomLimit + exp;
        }
    }

    /**
     * Mirror of overScrollDown for the top edge: the overshoot is measured above topLimit and
     * subtracted from it.
     */
    private void overScrollUp(Point position, int topLimit, Point touch) {
        int exPos = position.y;
        int dragDeltaY = mDslv.getDragDeltaY();
        int exTouch = touch.y;
        int deltaTouch = exTouch - mY;
        if (deltaTouch > 0) {
            if (exPos <= topLimit - sMaxOffset) {
                position.y = topLimit - sMaxOffset;
            }
        } else {
            int offsetTop = topLimit - (exTouch - dragDeltaY);
            int exp = getOffset(offsetTop, 0.6f, 70f);
            if (exp >= sMaxOffset) {
                exp = sMaxOffset;
            }
            position.y = topLimit - exp;
        }
    }

    /**
     * Linear up to numS * numZ (42 with 0.6 and 70), then approaches (numS + 1) * numZ = 112. The
     * curve meets the line at 42, and 140 gives 112 - 70 / 2.4, truncated to 82. Values of 42 or
     * less, negatives included, pass through unchanged.
     */
    private int getOffset(int offsetBottom, float numS, float numZ) {
        float exp;
        if (offsetBottom <= numS * numZ) {
            exp = offsetBottom;
        } else {
            exp = (numS + 1) * numZ - (1 / (offsetBottom / numZ - (numS - 1))) * numZ;
        }
        return (int) exp;
    }

    public interface OnCreateFloatViewListener {
        void onCreateFloatView();
    }
}
