/*
 * Runs drag-to-reorder for the images of a note list that mixes text lines and pictures, on top of
 * DragSortController. startDragPosition records which draggable item was touched and where, and
 * startDrag then turns the adapter content into a drag list and shrinks the touched image over 200
 * ms before handing the drag to the base class. The base class gets its floating bitmap from
 * onCreateFloatView and gives it back through onDestroyFloatView. onDragEnd then turns the drag
 * list back into content, restores the scroll offset and plays a 200 ms grow-back animation. The
 * adapter's drag-mode flag and the drop animator gate every new drag, and both are cleared only
 * once the drop finishes.
 */
package com.mitara.notes.widget.notespic;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.mitara.notes.R;
import com.mitara.notes.dslv.DragSortController;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.widget.DetailNoteBackView;

import java.util.List;

public class NotesPicDragController extends DragSortController {

    private NotesPicDragAdapter mAdapter;
    private NotesPicDragHelper mDragHelper;
    /**
     * Raw screen touch coordinates and the touched item, captured in startDragPosition and read
     * later by startDrag; all are reset to 0/null when the touch cannot start a drag.
     */
    private float mTouchRawX;
    private float mTouchRawY;
    private AttInfo mTouchData;
    /**
     * Copy of the row's drawing cache shown while dragging; it is recycled in onDestroyFloatView.
     */
    private Bitmap mFloatBitmap;
    /**
     * Created once and reused as the float view for every drag.
     */
    private ImageView mImageView;
    private NotesMixedView mDslv;
    private DetailNoteBackView mDslvRelateView;
    /**
     * Shrink animator, created on first use and reused; each run replaces its listeners.
     */
    private ValueAnimator mImageAnimator;
    /**
     * Non-null from the start of a drop animation until it ends, which is what
     * isDropAnimationRunning checks.
     */
    private ValueAnimator mImageDropAnimator;
    /**
     * Set when the shrink animation is cancelled so that the end callback does not start the base
     * drag.
     */
    private boolean mIsAnimCancel;
    private boolean mIsEnabledDrag = true;

    public NotesPicDragController(NotesMixedView dslv, NotesPicDragAdapter adapter, NotesPicDragHelper dragHelper) {
        // Drag handle is the image drag view; removal is turned off below, so this controller only
        // reorders.
        super(dslv, R.id.detail_note_image_drag, 0, 0);
        setRemoveEnabled(false);
        this.mDslv = dslv;
        this.mDslvRelateView = (DetailNoteBackView) dslv.getRelateListView();
        this.mAdapter = adapter;
        this.mDragHelper = dragHelper;
    }

    public void setEnabledDrag(boolean isEnabledDrag) {
        this.mIsEnabledDrag = isEnabledDrag;
    }

    @Override
    public int startDragPosition(MotionEvent ev) {
        // The base method gives a list position that counts header views, or a negative value on a
        // miss; subtracting the header count gives the adapter index, so with 2 headers a hit at 5
        // is item 3.
        int res = super.dragHandleHitPosition(ev);
        int myRes = res - mDslv.getHeaderViewsCount();
        if (myRes >= 0 && myRes < mAdapter.getCount() && mAdapter.getItem(myRes).canDrag()
                && mIsEnabledDrag) {
            mTouchData = mAdapter.getItem(myRes);
            mTouchRawX = ev.getRawX();
            mTouchRawY = ev.getRawY();

        } else {
            mTouchData = null;
            mTouchRawX = 0;
            mTouchRawY = 0;
            // -1 tells the base class that no drag starts from this touch.
            res = -1;
        }
        return res;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancelling runs onAnimationCancel, which restores the image size and ends drag
                // mode without a drop animation.
                if (mImageAnimator != null) {
                    // remove animation, and not show animation
                    mImageAnimator.cancel();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mImageAnimator != null) {
                    boolean running = mImageAnimator.isRunning();
                    if (running) {
                        // while the image animation runs, consume the move event
                        super.onTouch(v, ev);
                        return true;
                    }
                } else {
                    break;
                }
        }
        return super.onTouch(v, ev);
    }

    @Override
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // A second drag cannot start while drag mode is on or a drop animation is still settling.
        if (mAdapter != null && !mAdapter.isDragMode() && !isDropAnimationRunning()) {
            // Assumes the list's context is an Activity; focus is cleared and the keyboard hidden
            // so that no editor stays active during the drag.
            View focusRootView = ((Activity) mDslv.getContext()).getCurrentFocus();
            if (focusRootView != null) {
                focusRootView.clearFocus();
            }
            mAdapter.setIsDragMode(true);
            NotesUtil.hideKeyBoardForce(focusRootView);
            int[] location = new int[2];

            int firstPos = mDslv.getFirstVisiblePosition();
            View dragView = mDslv.getChildAt(position - firstPos);
            DetailNoteImageLayout imageLayout = (DetailNoteImageLayout) dragView
                    .findViewById(R.id.detail_note_image_layout);
            AttInfo info = (AttInfo) imageLayout.getTag();
            dragView.getLocationOnScreen(location);
            int x = (int) mTouchRawX - location[0];
            int y;
            if (position - mDslv.getHeaderViewsCount() > 0 && (info.getPaddingTop() <= 0)) {
                y = (int) mTouchRawY - location[1] + mDragHelper.getImagePaddingLineTop();
            } else {
                y = (int) mTouchRawY - location[1];
            }
            // Records the top of the first visible child so that the same scroll offset can be
            // reapplied after the data swap; an image row with zero top padding is moved up by the
            // padding line.
            dragView = mDslv.getChildAt(0);
            View view = dragView.findViewById(R.id.detail_note_image_layout);
            int top = dragView.getTop();
            AttInfo tag = null;
            if (view != null) {
                tag = ((AttInfo) view.getTag());
            }

            if (tag != null && tag.getPaddingTop() == 0) {
                top -= mDragHelper.getImagePaddingLineTop();
            }

            // drop the trailing item when it has no source
            int lastIndex = mAdapter.getCount() - 1;
            AttInfo dlItem = mAdapter.getItem(lastIndex);
            List<AttInfo> change = mAdapter.getAttInfos();
            if (TextUtils.isEmpty(dlItem.getSrc())) {
                change.remove(lastIndex);
            }
            // drag postion
            int newPos = 0;
            int dragPosition = 0;
            // The drag list can merge several original positions into one item, so the touched
            // item's index is looked up by identity; if it is not found, dragPosition stays 0.
            change = mDragHelper.getDragListFromContent(change);
            for (int i = 0; i < change.size(); i++) {
                AttInfo attInfo = change.get(i);
                if (mTouchData != attInfo) {
                    continue;
                } else {
                    dragPosition = i;
                    break;
                }
            }
            // set back position
            for (int i = 0; i < change.size(); i++) {
                AttInfo attInfo = change.get(i);
                if (attInfo.containOrigPos(firstPos - mDslv.getHeaderViewsCount())) {
                    newPos = i + mDslv.getHeaderViewsCount();
                    break;
                }
            }
            int finalPosition = dragPosition;
            int finalY = y;
            // The shrink animation must wait until the swapped data is laid out, because
            // playImageAnim looks up the child views by their new positions; returning false skips
            // that one frame.
            mDslv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    mDslv.getViewTreeObserver().removeOnPreDrawListener(this);
                    playImageAnim(finalPosition, x, finalY);
                    return false;
                }
            });
            // The backing view is shown and synced before the swap, and it is scrolled to the same
            // place as the list.
            updateDslvBackView(View.VISIBLE);
            mAdapter.swapDatas(change);
            mDslv.setSelectionFromTop(newPos, top);
            mDslvRelateView.setSelectionFromTop(newPos, top);
            mDslv.myOnDragStart();

            return true;
        }
        return false;
    }

    private void playImageAnim(final int position, final int deltaX, final int deltaY) {
        int firstPos = mDslv.getFirstVisiblePosition();
        // position is a drag-list index, so headers are added and the first visible position
        // subtracted to get the child index.
        View dragView = mDslv.getChildAt(mDslv.getHeaderViewsCount() + position - firstPos);
        final DetailNoteImageLayout imageLayout = (DetailNoteImageLayout) dragView
                .findViewById(R.id.detail_note_image_layout);
        final ImageView imageView = (ImageView) dragView.findViewById(R.id.detail_note_image);
        final ImageView imageViewBlur = (ImageView) dragView.findViewById(R.id.detail_note_image_blur);
        imageViewBlur.setVisibility(View.VISIBLE);

        int fromH = imageView.getHeight();
        final AttInfo info = (AttInfo) imageLayout.getTag();
        // Target height of the image while dragged; the current bottom padding is kept so that a
        // cancel can restore it.
        final int toH = mDragHelper.calImageDragHeight(imageLayout, info, false);
        final int paddingBottom = imageLayout.getPaddingBottom();
        if (mImageAnimator == null) {
            mImageAnimator = ValueAnimator.ofInt(fromH, toH);
            mImageAnimator.setDuration(200L);
            mImageAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        } else {
            mImageAnimator.setIntValues(fromH, toH);
        }
        // Old listeners are removed because they capture views and positions from an earlier drag.
        mImageAnimator.removeAllUpdateListeners();
        mImageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (imageView != null) {
                    int currentVal = (Integer) animation.getAnimatedValue();
                    imageView.getLayoutParams().height = currentVal;
                    imageView.setLayoutParams(imageView.getLayoutParams());

                    imageViewBlur.getLayoutParams().height = currentVal;
                    imageViewBlur.setLayoutParams(imageView.getLayoutParams());

                    // The blur fades in as the image shrinks: fromH 400, toH 200 and current 300
                    // give alpha 0.5, reaching 1 at toH.
                    float alpha = (fromH - currentVal) * 1.0f / (fromH - toH);
                    imageViewBlur.setAlpha(alpha);
                }
            }
        });
        mImageAnimator.removeAllListeners();
        mImageAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimCancel = false;
                imageLayout.updateDescribeVisible(true, false);
                // Bottom padding is zeroed for the drag and only put back on cancel; a normal drop
                // rebinds the rows through notifyDataSetChanged.
                imageLayout.setPadding(imageLayout.getPaddingLeft(), imageLayout.getPaddingTop(),
                        imageLayout.getPaddingRight(), 0);
                imageLayout.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAdapter.setDragPos(position);
                mImageAnimator.removeAllUpdateListeners();
                mImageAnimator.removeAllListeners();
                if (!mIsAnimCancel) {
                    // The base drag expects a list position, so the header count is added back; if
                    // it refuses, onDragEnd(null) leaves drag mode without a drop animation.
                    boolean started = NotesPicDragController.super.startDrag(position + mDslv.getHeaderViewsCount(), deltaX, deltaY);
                    if (started) {
                        mAdapter.setDragPos(position);
                    } else {
                        onDragEnd(null);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsAnimCancel = true;
                // Snaps the image and blur back to the starting height and hides the blur, undoing
                // what onAnimationStart changed.
                imageView.getLayoutParams().height = fromH;
                imageView.setLayoutParams(imageView.getLayoutParams());
                imageViewBlur.getLayoutParams().height = fromH;
                imageViewBlur.setLayoutParams(imageView.getLayoutParams());
                imageViewBlur.setAlpha(1f);
                imageLayout.displayBlur(false, false, true);
                imageLayout.updateDescribeVisible(false, false);
                imageLayout.setPadding(imageLayout.getPaddingLeft(), imageLayout.getPaddingTop(),
                        imageLayout.getPaddingRight(), paddingBottom);
                imageLayout.requestLayout();
                mImageAnimator.removeAllUpdateListeners();
                mImageAnimator.removeAllListeners();
                mAdapter.setDragPos(position);
                // No float view was ever created, so onDragEnd resets drag mode directly instead
                // of animating a drop.
                onDragEnd(null);
            }
        });
        mImageAnimator.start();
        imageLayout.displayBlur(true, false, true, toH);
    }


    @Override
    public View onCreateFloatView(int position) {
        // Same child-index mapping as playImageAnim: headers plus drag-list position minus first
        // visible.
        ViewGroup v = (ViewGroup) mDslv.getChildAt(mDslv.getHeaderViewsCount() + position
                - mDslv.getFirstVisiblePosition());
        View view = v.getChildAt(0);
        // The background is removed before the snapshot, so the floating bitmap shows only the row
        // content.
        v.setBackground(null);
        v.setDrawingCacheEnabled(true);
        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        mFloatBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        if (mImageView == null) {
            mImageView = new ImageView(mDslv.getContext());
        }
        mImageView.setPadding(0, 0, 0, 0);
        mImageView.setImageBitmap(mFloatBitmap);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
        // The float view carries the row's tag so that playImageDropAnim can find the dropped row
        // by its AttInfo.
        Object tag = view.getTag();
        mImageView.setTag(tag);
        // The original row is hidden so that only the floating copy is seen during the drag.
        v.setVisibility(View.INVISIBLE);
        return mImageView;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        super.onDragFloatView(floatView, floatPoint, touchPoint);
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        // onDragEnd runs first; its drop animation reads the float view's tag later, which stays
        // set after the drawable is cleared.
        onDragEnd(floatView);
        ImageView iv = (ImageView) floatView;
        // The drawable is detached before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        iv.setImageDrawable(null);

        mFloatBitmap.recycle();
        mFloatBitmap = null;
    }

    private void onDragEnd(final View floatView) {
        if (mAdapter != null && mAdapter.isDragMode()) {
            // Turns the reordered drag list back into the content list and refreshes the title
            // count.
            mAdapter.swapDatas(mDragHelper.getContentFromDragList(mAdapter.getAttInfos()));
            mDslv.updateTitleCount();
            int firstPos = mDslv.getFirstVisiblePosition() - mDslv.getHeaderViewsCount();
            int newPos = 0;
            View dragView = mDslv.getChildAt(0);
            int top = dragView.getTop();
            // If the first visible row is past the drag position, it is counted one lower before
            // it is mapped back.
            if (firstPos > mAdapter.getDragPos()) {
                firstPos--;
            }
            if (firstPos > 0) {
                // calculate set back position.
                AttInfo attInfo = null;
                int paddingTop = 0;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    attInfo = mAdapter.getItem(i);
                    if (attInfo.containOrigPos(firstPos)) {
                        newPos = i + mDslv.getHeaderViewsCount();
                        // Rebuilds the offset for a merged item by subtracting one line height per
                        // line between the item start and the first visible line: top -10, line
                        // height 50, firstPos 7 and item start 5 give -110, plus the padding line
                        // when the item has no top padding.
                        paddingTop = top - (mDragHelper.getLineHight() * (firstPos - attInfo.getOrigPosStart()));
                        if (attInfo.getPaddingTop() == 0) {
                            paddingTop += mDragHelper.getImagePaddingLineTop();
                        }
                        break;
                    }
                }
                mDslv.setSelectionFromTop(newPos, paddingTop);
            } else {
                mDslv.setSelectionFromTop(mDslv.getFirstVisiblePosition(), top);
            }

            // -1 clears the drag position; the pre-draw listener then waits for the relayout
            // before it animates or resets.
            mAdapter.setDragPos(-1);
            mDslv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mDslv.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (floatView != null) {
                        // A null float view means the drag was cancelled before it floated, so the
                        // state is reset with no animation.
                        playImageDropAnim(floatView);
                    } else {
                        mAdapter.setIsDragMode(false);
                        mAdapter.notifyDataSetChanged();
                        updateRelateViewDragEnd();
                    }
                    return false;
                }
            });


        }
    }

    private void updateRelateViewDragEnd() {
        // Notifies the list that the drag ended and hides the backing view that was shown in
        // startDrag.
        mDslv.myOnDragEnd();
        updateDslvBackView(View.GONE);
    }

    private void playImageDropAnim(View floatView) {
        AttInfo info = (AttInfo) floatView.getTag();
        View dragView = mDslv.findViewByAttInfo(info);
        // If the dropped row is not on screen, nothing can be animated, so drag mode ends right
        // away.
        if (dragView == null) {
            mAdapter.setIsDragMode(false);
            mAdapter.notifyDataSetChanged();
            updateRelateViewDragEnd();
        } else {
            final DetailNoteImageLayout container = (DetailNoteImageLayout) dragView.findViewById(R.id.detail_note_image_layout);
            final ImageView imageView = (ImageView) dragView.findViewById(R.id.detail_note_image);
            final ImageView imageViewBlur = (ImageView) dragView.findViewById(R.id.detail_note_image_blur);

            // The drop animation runs the reverse of the shrink, from the drag height back to the
            // full image height, starting with the blur shown at the drag height.
            int toH = mDragHelper.calImageHeight(container, info);
            final int fromH = mDragHelper.calImageDragHeight(container, info, false);

            container.displayBlur(true, false, true, fromH);

            mImageDropAnimator = ValueAnimator.ofInt(fromH, toH);

            mImageDropAnimator.setDuration(200L);
            mImageDropAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
            mImageDropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (imageView != null) {
                        int currentVal = (Integer) animation.getAnimatedValue();
                        imageView.getLayoutParams().height = currentVal;
                        imageView.setLayoutParams(imageView.getLayoutParams());

                        imageViewBlur.getLayoutParams().height = currentVal;
                        imageViewBlur.setLayoutParams(imageView.getLayoutParams());
                        // The blur fades out as the image grows: fromH 200, toH 400 and current
                        // 300 give alpha 0.5, reaching 0 at toH.
                        float fraction = 1 - (1f * (float) (currentVal - fromH)) / (toH - fromH);
                        imageViewBlur.setAlpha(fraction);
                        container.requestLayout();
                    }
                }
            });
            mImageDropAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    imageViewBlur.setVisibility(View.GONE);
                    imageViewBlur.setAlpha(1f);

                    // Clearing the field makes isDropAnimationRunning false, which lets startDrag
                    // accept the next drag.
                    mImageDropAnimator = null;
                    mAdapter.setIsDragMode(false);
                    mAdapter.notifyDataSetChanged();
                    updateRelateViewDragEnd();

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // On cancel the image jumps to its final height and then runs the same end
                    // steps.
                    imageView.getLayoutParams().height = toH;
                    imageView.setLayoutParams(imageView.getLayoutParams());

                    imageViewBlur.getLayoutParams().height = toH;
                    imageViewBlur.setLayoutParams(imageView.getLayoutParams());

                    onAnimationEnd(animation);
                }
            });
            mImageDropAnimator.start();
        }
    }

    public boolean isDropAnimationRunning() {
        // startDrag checks this, so no drag can begin while a dropped image is still growing back.
        return mImageDropAnimator != null && mImageDropAnimator.isRunning();
    }

    public void clearAnimation() {
        // end() jumps to the final value and runs onAnimationEnd, so drag mode is left at once.
        if (mImageDropAnimator != null && mImageDropAnimator.isRunning()) {
            mImageDropAnimator.end();
        }
    }

    private void updateDslvBackView(int visible) {
        if (visible == View.VISIBLE) {
            // When it is shown, the backing view takes the list's line count and scroll offset so
            // that it lines up under the list; when it is hidden, only its visibility changes.
            mDslvRelateView.setItemCount(mDslv.getLineCount());
            int index = mDslv.getFirstVisiblePosition();
            View v = mDslv.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            mDslvRelateView.setSelectionFromTop(index, top);
            mDslvRelateView.setVisibility(visible);
        } else {
            mDslvRelateView.setVisibility(visible);
        }
    }
}
