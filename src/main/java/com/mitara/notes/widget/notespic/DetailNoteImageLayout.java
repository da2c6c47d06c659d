/*
 * Shows one image attachment of a note inside a list row managed by NotesPicDragAdapter. Tapping
 * the image toggles an edit overlay of delete, edit-image and edit-description buttons, with a
 * blurred copy of the picture behind them and an editable caption below. init must run once after
 * inflation to bind the child views; updateAttInfo then binds an AttInfo and position, resolves
 * its source to a URI, loads it through Universal Image Loader and resets the overlay. Edit mode,
 * preview mode and the adapter's drag position together decide which buttons and blur show, either
 * at once through invalidateSubviews or animated through invalidateSubviewsWithAnim. Image editing
 * hands off to an external activity, passing the attachment through static fields of
 * TempFileProvider.
 */
package com.mitara.notes.widget.notespic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mitara.notes.DetailImagePreviewActivity;
import com.mitara.notes.NotesActivity;
import com.mitara.notes.R;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.state.module.NotesStateMachine;
import com.mitara.notes.utils.BitmapGaussianBlur;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailNoteImageLayout extends RelativeLayout {

    /**
     * Owning adapter; it supplies the drag mode, the drag position, the drag helper that sizes the
     * row, the attachment list and the deleteImage call.
     */
    private NotesPicDragAdapter mDragAdapter;

    private EditText mDescribeEditText;

    private ImageView mEditDes;

    private ImageView mDelete;

    private ImageView mEditImage;

    private ImageView mImage;

    private ImageView mImageBlur;

    private ImageView mImageDrag;

    /**
     * True while the overlay buttons are shown and clickable; it changes only through the image
     * tap, enterEdit and exitEdit.
     */
    private boolean mIsEditMode;

    private boolean mIsPreviewMode;

    /**
     * Adapter position of this row, compared with getDragPos() to tell whether this row is the one
     * being dragged.
     */
    private int mPosition;

    /**
     * Attachment currently bound; caption edits are written straight into it by the TextWatcher
     * set up in init.
     */
    private AttInfo mInfo;

    /**
     * Source string last resolved into mUri, so rebinding the same source skips resolving it
     * again.
     */
    private String currentSrc;

    /**
     * Display URI for the bound image, used both for loading and as the prefix of the blur cache
     * key; displayBlur does nothing while it is null.
     */
    private Uri mUri;

    /**
     * Extra callback run after an image tap has toggled edit mode.
     */
    private OnClickListener mImageClickListener;

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the image and all three overlay buttons, dispatching on view id;
            // the buttons act only in edit mode.
            int id = v.getId();
            if (id == R.id.detail_note_image_delete) {
                if (mIsEditMode) {
                    mDragAdapter.deleteImage(mInfo, true);
                }
            } else if (id == R.id.detail_note_image_edit_image) {
                if (mIsEditMode) {
                    exitEdit(true);
                    String url = mInfo.getSrc();
                    // The attachment and its extension are parked in static fields while the
                    // external editor runs; cropImg and editImg read sOldPicExtention to choose
                    // the output format.
                    TempFileProvider.sOldPicInfo = mInfo;
                    TempFileProvider.sOldPicExtention = NotesUtil.getExtensionByString(url);
                    Uri oldUri = null;
                    // Saved images are file names under the attachment storage folder; any other
                    // source is parsed as a URI string.
                    if (NotesUtil.isImageSaved(url)) {
                        oldUri = Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), url));
                    } else {
                        oldUri = Uri.parse(url);
                    }
                    // When both ToolsUtil checks pass, the gallery3d edit action is used;
                    // otherwise the generic crop action is used.
                    if (ToolsUtil.isSmartisan() && ToolsUtil.is1_4VersionOrLater()) {
                        editImg(oldUri);
                    } else {
                        cropImg(oldUri);
                    }
                }
            } else if (id == R.id.detail_note_image_edit_des) {
                if (mIsEditMode) {
                    exitEdit(true);
                    // The caption is forced visible even when empty, so there is a field to type
                    // into before it takes focus.
                    updateDescribeVisible(true, true);
                    mDescribeEditText.requestFocus();
                    mDescribeEditText.setText(mInfo.getImageDescribe());
                    // Puts the cursor after the existing caption, e.g. at offset 5 for "hello".
                    mDescribeEditText.setSelection(mInfo.getImageDescribe().length());
                    showKeyboard();
                }
            } else if (id == R.id.detail_note_image) {
                // Taps on the image are ignored while the caption field has focus.
                if(!mDescribeEditText.isFocused()) {
                    // The cast means this layout must be hosted in a NotesActivity.
                    if (mIsPreviewMode) {
                        ((NotesActivity) getContext()).setState(NotesStateMachine.STATES.CreateOrEditState);
                    }
                    mIsEditMode = !mIsEditMode;
                    // Toggles with animation; the caption loses focus and the keyboard is hidden
                    // so the overlay is not covered.
                    invalidateSubviewsWithAnim();
                    mDescribeEditText.clearFocus();
                    NotesUtil.hideKeyBoardForce(mDescribeEditText);
                    if (mImageClickListener != null) {
                        mImageClickListener.onClick(v);
                    }
                }
            }
        }
    };

    public DetailNoteImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once after inflation and before updateAttInfo; every child field stays null
     * until then. The caption view must be a DetailNoteImageDesEdit, since the focus listener
     * casts it.
     */
    public void init(NotesPicDragAdapter dragAdapter) {
        mDragAdapter = dragAdapter;
        mEditDes = (ImageView) findViewById(R.id.detail_note_image_edit_des);
        mDelete = (ImageView) findViewById(R.id.detail_note_image_delete);
        mEditImage = (ImageView) findViewById(R.id.detail_note_image_edit_image);
        mImage = (ImageView) findViewById(R.id.detail_note_image);
        mImageBlur = (ImageView) findViewById(R.id.detail_note_image_blur);
        mImageDrag = (ImageView) findViewById(R.id.detail_note_image_drag);
        mDescribeEditText = (EditText) findViewById(R.id.detail_note_image_describe);
        mDescribeEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Touch on the caption is enabled only while it has focus.
                if (hasFocus) {
                    ((DetailNoteImageDesEdit) mDescribeEditText).setTouchEnabled(true);
                } else {
                    ((DetailNoteImageDesEdit) mDescribeEditText).setTouchEnabled(false);
                    String strDes = mDescribeEditText.getText().toString();
                    // Leaving an empty caption hides the field again.
                    if (TextUtils.isEmpty(strDes)) {
                        updateDescribeVisible(true, false);
                    }
                }
            }
        });
        mDescribeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    mInfo.setImageDescribe("");
                } else {
                    String des = s.toString();
                    // Newlines are stored as spaces, so typing "a\nb" saves "a b" in mInfo while
                    // the field still shows the newline.
                    if (des.contains("\n")) {
                        des = des.replace("\n", " ");
                    }
                    mInfo.setImageDescribe(des);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Limits the caption by its drawn width rather than by character count; see LengthFilter.
        mDescribeEditText.setFilters(new InputFilter[] { new LengthFilter(mDescribeEditText) });
        mImage.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Resets the overlay without animation when the window is hidden, so no fill-after
        // animation frame is left behind.
        if (visibility == View.GONE) {
            invalidateSubviews();
        }
    }

    public void updateAttInfo(AttInfo info, int position) {
        // A different attachment object drops edit mode at once and clears caption focus, so state
        // from the old attachment does not carry over.
        if (info != mInfo) {
            exitEdit(false);
            mInfo = info;
            mDescribeEditText.clearFocus();
        }
        mPosition = position;
        // Resolution follows the same rule as the edit-image button: a saved file name becomes a
        // file URI under the storage folder, anything else is parsed directly.
        if (info != null && !info.getSrc().equals(currentSrc)) {
            currentSrc = info.getSrc();
            if (NotesUtil.isImageSaved(currentSrc)) {
                mUri = Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), currentSrc));
            } else {
                mUri = Uri.parse(currentSrc);
            }
        }
        boolean shouldSetText = true;
        CharSequence oldText = mDescribeEditText.getText();
        // Skips setText when the text already matches; setText would move the cursor and fire the
        // TextWatcher again.
        if (oldText != null && oldText.toString().equals(mInfo.getImageDescribe())) {
            shouldSetText = false;
        }
        if (shouldSetText) {
            mDescribeEditText.setText(mInfo.getImageDescribe());
        }
        // The row being dragged always shows its caption field; other rows, unless being edited,
        // show it only when the caption is non-empty.
        if (mDragAdapter.isDragMode() && mPosition == mDragAdapter.getDragPos()) {
            updateDescribeVisible(true, false);
        } else if (!mDescribeEditText.isFocused()){
            updateDescribeVisible(false, false);
        }
        // Order matters: the heights are set before the image load starts, and the overlay is
        // reset last.
        updateImageLayoutParams();
        setImage();
        invalidateSubviews();
    }

    private void updateImageLayoutParams() {
        // The dragged row is sized by the drag helper's drag variant; all other rows use the
        // normal height calculation.
        if (mDragAdapter.isDragMode() && mPosition == mDragAdapter.getDragPos()) {
            mDragAdapter.getDragHelper().calImageDragHeight(this, mInfo, true);
        } else {
            mDragAdapter.getDragHelper().calImageHeight(this, mInfo);
        }
        // The expected height from mInfo goes to both image views when they are DetailNoteImage
        // instances; the blur view is also flagged as blurred.
        if (mImage instanceof DetailNoteImage) {
            ((DetailNoteImage) mImage).setImageHopeH(mInfo.getHeight());
        }
        if (mImageBlur instanceof DetailNoteImage) {
            ((DetailNoteImage) mImageBlur).setImageHopeH(mInfo.getHeight());
            ((DetailNoteImage) mImageBlur).setIsBlur(true);
        }
    }

    /**
     * With force set, show decides visibility directly; without it, show is ignored and the field
     * is visible only when the bound caption is non-empty.
     */
    protected final void updateDescribeVisible(boolean force, boolean show) {
        if (force) {
            mDescribeEditText.setVisibility(show ? VISIBLE : GONE);
        } else {
            if (TextUtils.isEmpty(mInfo.getImageDescribe())) {
                mDescribeEditText.setVisibility(GONE);
            } else {
                mDescribeEditText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Applies the overlay state at once. Animations are cleared first because fill-after
     * animations would otherwise keep drawing their last frame over the new visibility.
     */
    private void invalidateSubviews() {
        if (mIsEditMode) {
            mEditDes.clearAnimation();
            mDelete.clearAnimation();
            mEditImage.clearAnimation();
            mEditDes.setVisibility(View.VISIBLE);
            mDelete.setVisibility(View.VISIBLE);
            mEditImage.setVisibility(View.VISIBLE);
            // In edit mode the blur is shown without a fade, using the non-drag cache entry.
            displayBlur(true, false, false);
            mEditDes.setOnClickListener(mOnClickListener);
            mDelete.setOnClickListener(mOnClickListener);
            mEditImage.setOnClickListener(mOnClickListener);
        } else {
            mEditDes.clearAnimation();
            mDelete.clearAnimation();
            mEditImage.clearAnimation();
            mEditDes.setVisibility(View.INVISIBLE);
            mDelete.setVisibility(View.INVISIBLE);
            mEditImage.setVisibility(View.INVISIBLE);
            // Outside edit mode, only the row being dragged keeps a blur, using the drag cache
            // entry.
            if (mDragAdapter.isDragMode() && mPosition == mDragAdapter.getDragPos()) {
                displayBlur(true, false, true);
            } else {
                displayBlur(false, false, false);
            }
            // Click listeners are detached whenever the buttons are hidden.
            mEditDes.setOnClickListener(null);
            mEditImage.setOnClickListener(null);
            mDelete.setOnClickListener(null);
        }
    }

    private void invalidateSubviewsWithAnim() {
        if (mIsEditMode) {
            displayBlur(true, true, false);
            // Enter animation: i selects the button, 0 for delete, 1 for edit-description and 2
            // for edit-image, each starting 30 ms after the previous one (offsets 0, 30 and 60
            // ms).
            for (int i = 0; i < 3; i++) {
                // Passing false lets each child animation keep its own interpolator.
                final AnimationSet set = new AnimationSet(false);
                set.setFillBefore(true);
                set.setFillAfter(true);
                if (i == 0) {
                    // Only the delete button's set carries the listener. Its start makes all three
                    // buttons visible, and its end, at 200 ms, attaches the click listeners.
                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mEditDes.setVisibility(View.VISIBLE);
                            mDelete.setVisibility(View.VISIBLE);
                            mEditImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mEditDes.setOnClickListener(mOnClickListener);
                            mDelete.setOnClickListener(mOnClickListener);
                            mEditImage.setOnClickListener(mOnClickListener);
                        }
                    });
                }
                Animation anim = null;
                // Grows from 0.3 to 1.3 over 100 ms, and the later scale of 1/1.3 from 100 to 200
                // ms brings the result back to 1.3 × (1/1.3) = 1, giving an overshoot-and-settle
                // pop.
                anim = new ScaleAnimation(0.3f, 1.3f, 0.3f, 1.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(100);
                set.addAnimation(anim);
                anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                // The fade-in runs from 50 to 150 ms, overlapping the growth and the shrink-back.
                anim.setStartOffset(50);
                anim.setDuration(100);
                set.addAnimation(anim);
                anim = new ScaleAnimation(1.0f, 1 / 1.3f, 1.0f, 1 / 1.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setStartOffset(100);
                anim.setDuration(100);
                set.addAnimation(anim);

                set.setStartOffset(i * 30);
                if (i == 0) {
                    mDelete.startAnimation(set);
                } else if (i == 1) {
                    mEditDes.startAnimation(set);
                } else {
                    mEditImage.startAnimation(set);
                }
            }
        } else {
            // Leaving edit mode: the dragged row switches at once to its drag blur, and any other
            // row fades its blur out.
            if (mDragAdapter.isDragMode() && mPosition == mDragAdapter.getDragPos()) {
                displayBlur(true, false, true);
            } else {
                displayBlur(false, true, false);
            }
            // Exit animation runs in reverse order. For i = 2, 1, 0 the durations are 100, 130 and
            // 160 ms and the start offsets are 0, 30 and 60 ms, so the delete button (i = 0)
            // finishes last, at 220 ms.
            for (int i = 2; i >= 0; i --) {
                // Passing true makes every child use the set's decelerate interpolator.
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.setFillBefore(true);
                set.setFillAfter(true);
                if (i == 0) {
                    // Hiding and detaching on the last set to end means no button disappears
                    // before the other two have shrunk.
                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mEditDes.setVisibility(View.INVISIBLE);
                            mDelete.setVisibility(View.INVISIBLE);
                            mEditImage.setVisibility(View.INVISIBLE);
                            mEditDes.setOnClickListener(null);
                            mEditImage.setOnClickListener(null);
                            mDelete.setOnClickListener(null);
                            mEditDes.clearAnimation();
                            mDelete.clearAnimation();
                            mEditImage.clearAnimation();
                        }
                    });
                }
                int duration = 100 + (i - 2) * -30;
                Animation anim = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(duration);
                set.addAnimation(anim);
                anim = new AlphaAnimation(1.0f, 0.0f);
                set.addAnimation(anim);
                // Each fade is 30 ms shorter than its scale, e.g. 70 ms against 100 ms for the
                // edit-image button, so a button is invisible before it stops shrinking.
                anim.setDuration(duration - 30);
                set.setStartOffset((i - 2) * -30);
                if (i == 0) {
                    mDelete.startAnimation(set);
                } else if (i == 1) {
                    mEditDes.startAnimation(set);
                } else {
                    mEditImage.startAnimation(set);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches inside the visible drag handle are taken from the children. Raw screen
        // coordinates are compared with the handle's on-screen rectangle, with strict bounds, so
        // edge pixels do not count. For a handle at (600, 300) sized 80×80, a touch at (620, 350)
        // is inside.
        if (mImageDrag != null && mImageDrag.getVisibility() == View.VISIBLE) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            int[] location = new int[2];
            mImageDrag.getLocationOnScreen(location);
            if (x > location[0] && y > location[1]
                    && x < location[0] + mImageDrag.getWidth()
                    && y < location[1] + mImageDrag.getHeight()) {
                // Grabbing the handle leaves preview mode for the editing state and drops edit
                // mode without animation.
                if (mIsPreviewMode) {
                    ((NotesActivity) getContext()).setState(NotesStateMachine.STATES.CreateOrEditState);
                    mIsPreviewMode = false;
                }
                exitEdit(false);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setImageViewClickListener(OnClickListener listener) {
        mImageClickListener = listener;
    }

    /**
     * Generic crop intent. The output is PNG when the original extension is "png" in any case, and
     * JPEG for anything else, including null. The result is written to SCRAP_CONTENT_URI and
     * delivered to the host Activity under REQUEST_CODE_CROP_IMG.
     */
    public void cropImg(Uri needCrop) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(needCrop, "image/*");
        intent.putExtra("crop", "true");
        String outFormat = TempFileProvider.sOldPicExtention;
        if ("png".equalsIgnoreCase(outFormat)) {
            outFormat = Bitmap.CompressFormat.PNG.toString();
        } else {
            outFormat = Bitmap.CompressFormat.JPEG.toString();
        }
        intent.putExtra("outputFormat", outFormat);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
        ((Activity) getContext()).startActivityForResult(intent, Constants.REQUEST_CODE_CROP_IMG);
    }

    /**
     * Same request as cropImg, but as ACTION_EDIT limited to the gallery3d package and started
     * through the NotesUtil pop-up helper.
     */
    public void editImg(Uri needCrop) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setPackage("com.android.gallery3d");
        intent.setDataAndType(needCrop, "image/*");
        intent.putExtra("crop", "true");
        String outFormat = TempFileProvider.sOldPicExtention;
        if ("png".equalsIgnoreCase(outFormat)) {
            outFormat = Bitmap.CompressFormat.PNG.toString();
        } else {
            outFormat = Bitmap.CompressFormat.JPEG.toString();
        }
        intent.putExtra("outputFormat", outFormat);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
        NotesUtil.startActivityForResultWithPopUPAnim(getContext(), intent, Constants.REQUEST_CODE_CROP_IMG);
    }

    /**
     * Does nothing when edit mode is already off, so repeated calls do not restart the exit
     * animation.
     */
    public void exitEdit(boolean withAnim) {
        if (mIsEditMode) {
            mIsEditMode = false;
            if (withAnim) {
                invalidateSubviewsWithAnim();
            } else {
                invalidateSubviews();
            }
        }
    }

    /**
     * Mirror of exitEdit; does nothing when edit mode is already on.
     */
    public void enterEdit(boolean withAnim) {
        if (!mIsEditMode) {
            mIsEditMode = true;
            if (withAnim) {
                invalidateSubviewsWithAnim();
            } else {
                invalidateSubviews();
            }
        }
    }

    /**
     * Builds two parallel lists of source and caption, holding only IMAGE attachments. The current
     * item is the first index whose source equals the bound one, and -1 if it is not among them.
     */
    private void startPagerActivity() {
        Intent intent = new Intent(getContext(), DetailImagePreviewActivity.class);
        List<AttInfo> data = mDragAdapter.getAttInfos();
        ArrayList<String> src = new ArrayList<String>();
        ArrayList<String> des = new ArrayList<String>();
        for (AttInfo attInfo : data) {
            if (attInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                src.add(attInfo.getSrc());
                des.add(attInfo.getImageDescribe());
            }
        }
        int position = src.indexOf(mInfo.getSrc());
        intent.putExtra("com.mitara.notes.NotesActivity.current_item", position);
        intent.putStringArrayListExtra("com.mitara.notes.NotesActivity.image_infos_src", src);
        intent.putStringArrayListExtra("com.mitara.notes.NotesActivity.image_infos_des", des);
        getContext().startActivity(intent);
    }

    /**
     * Uses a drag height of 0, which only matters when isDrag is true.
     */
    public void displayBlur(final boolean display, final boolean withAnim, final boolean isDrag) {
        displayBlur(display, withAnim, isDrag, 0);
    }

    public void displayBlur(final boolean display, final boolean withAnim, final boolean isDrag, final int dragH) {
        // Blurred bitmaps are stored in the image loader's memory cache under the URI plus the
        // drag flag, e.g. "…/a.jpg_blur_true", so the drag and non-drag blurs are cached
        // separately.
        if (mUri == null) return;
        if (display) {
                mImageBlur.setVisibility(View.VISIBLE);
                // Clears the old bitmap first so a stale blur is not shown while a new one is
                // computed.
                mImageBlur.setImageBitmap(null);
                // Blurred bitmaps are cached per image and per drag state
                final MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
                final String key = mUri.toString() + "_blur_" + isDrag;
                Bitmap bitmapBlur = cache.get(key);
                if (bitmapBlur != null) {
                    mImageBlur.setImageBitmap(bitmapBlur);
                    if (withAnim) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                        // Drag fades are linear, 150 ms after a 20 ms delay; other fades ease in
                        // and out over 250 ms.
                        if (isDrag) {
                            alphaAnimation.setInterpolator(new LinearInterpolator());
                            alphaAnimation.setDuration(150);
                            alphaAnimation.setStartOffset(20);
                        } else {
                            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                            alphaAnimation.setDuration(250);
                        }
                        alphaAnimation.setFillBefore(true);
                        alphaAnimation.setFillAfter(true);
                        mImageBlur.startAnimation(alphaAnimation);
                    }
                } else {
                    // Falls back to the drag helper's width and the attachment's height when the
                    // view has not been laid out yet; if either is still 0 or less, no blur is
                    // made.
                    int w = mImage.getWidth();
                    if (w <= 0) {
                        w = mDragAdapter.getDragHelper().getImageWidth();
                    }
                    int h = mImage.getHeight();
                    if (h <= 0) {
                        h = mInfo.getHeight();
                    }
                    if (w > 0 && h > 0) {
                        // Snapshots what mImage currently draws into an RGB_565 bitmap of that
                        // size, and the blur runs on this copy off the main thread.
                        Bitmap bitmapSrc = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmapSrc);
                        canvas.save();
                        mImage.draw(canvas);
                        canvas.restore();

                        final AsyncTask<Bitmap, Void, Bitmap> asyncTask = new AsyncTask<Bitmap, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Bitmap... params) {
                                Bitmap bitmap = null;
                                if (isDrag) {
                                    // In drag mode the blur receives dragH; otherwise it receives
                                    // the full snapshot height. The snapshot is recycled
                                    // afterwards because only the blurred result is kept.
                                    bitmap = BitmapGaussianBlur.createGaussian(params[0],dragH);
                                } else {
                                    bitmap = BitmapGaussianBlur.createGaussian(params[0] ,params[0].getHeight());
                                }
                                params[0].recycle();
                                params[0] = null;
                                return bitmap;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                // The tag marks the latest task. A result is shown only if this
                                // task is still the tag and the blur view is still visible;
                                // otherwise the blur view is hidden. The result is cached either
                                // way.
                                if (mImageBlur.getTag() == this && mImageBlur.getVisibility() == View.VISIBLE) {
                                    mImageBlur.setImageBitmap(bitmap);
                                    if (withAnim) {
                                        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                                        if (isDrag) {
                                            alphaAnimation.setInterpolator(new LinearInterpolator());
                                            alphaAnimation.setDuration(150);
                                            alphaAnimation.setStartOffset(20);
                                        } else {
                                            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                                            alphaAnimation.setDuration(250);
                                        }
                                        alphaAnimation.setFillBefore(true);
                                        alphaAnimation.setFillAfter(true);
                                        mImageBlur.startAnimation(alphaAnimation);
                                    }
                                } else {
                                    mImageBlur.setVisibility(View.GONE);
                                    mImageBlur.clearAnimation();
                                }
                                cache.put(key, bitmap);
                                mImageBlur.setTag(null);
                            }
                        };
                        // The task is recorded on the view before it starts, so onPostExecute can
                        // tell whether it is still the current one.
                        mImageBlur.setTag(asyncTask);
                        asyncTask.execute(bitmapSrc);
                    }
                }
        } else {
            // Hiding fades out over 200 ms for drag and 250 ms otherwise, then sets GONE. Without
            // animation, GONE is set at once.
            if (withAnim) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                if (isDrag) {
                    alphaAnimation.setDuration(200);
                } else {
                    alphaAnimation.setDuration(250);
                }
                alphaAnimation.setFillBefore(true);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mImageBlur.setVisibility(View.GONE);
                        mImageBlur.clearAnimation();
                    }
                });
                mImageBlur.startAnimation(alphaAnimation);
            } else {
                mImageBlur.setVisibility(View.GONE);
                mImageBlur.clearAnimation();
            }
        }
    }

    private void setImage() {
        // Reporting a height of 0 means the loader does not use the view's height as a size limit.
        ImageViewAware imageAware = new ImageViewAware(mImage, false) {
            @Override
            public int getHeight() {
                return 0;
            }
        };
        // The tag lets the failure callback read which attachment the view holds.
        mImage.setTag(mInfo);
        ImageLoader.getInstance().displayImage(mUri.toString(), imageAware, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The image stays invisible until loading completes, so no old picture shows in a
                // reused row.
                mImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Only I/O and decoding errors remove the attachment, with deleteImage's flag set
                // to false; other failure types leave it in place.
                if (failReason.getType() == FailReason.FailType.IO_ERROR ||
                        failReason.getType() == FailReason.FailType.DECODING_ERROR) {
                    AttInfo info = (AttInfo) view.getTag();
                    mDragAdapter.deleteImage(info, false);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mDescribeEditText, InputMethodManager.SHOW_IMPLICIT);
        // The cursor is moved to the end of the caption again after the keyboard is requested.
        mDescribeEditText.setSelection(mDescribeEditText.getText().toString().length());
    }

    /**
     * Acts only on a real change. Entering preview clears caption focus, re-evaluates the
     * caption's visibility from its content and animates out of edit mode; leaving preview only
     * stores the flag.
     */
    public void setIsPreviewMode(boolean isPreviewMode) {
        if (mIsPreviewMode != isPreviewMode) {
            mIsPreviewMode = isPreviewMode;
            if (mIsPreviewMode) {
                mDescribeEditText.clearFocus();
                updateDescribeVisible(false, true);
                exitEdit(true);
            }
        }
    }

    /**
     * Rejects or trims caption input so that the drawn width stays below the iamge_des_max_width
     * dimension, keeping a 10 px margin.
     */
    public static class LengthFilter implements InputFilter {
        private TextView mTextView;

        public LengthFilter(TextView textView) {
            mTextView = textView;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            TextPaint textPaint = mTextView.getPaint();
            // Width left is the maximum minus the width of the current text. When 10 px or less
            // remain, any insert is refused by returning an empty string.
            float lastWidth = textPaint.measureText(dest.toString());
            float remindWidth = mTextView.getContext().getResources().getDimension(R.dimen.iamge_des_max_width) - lastWidth;
            if (remindWidth <= 10f) {
                return "";
            }
            // Grows a prefix of the insert and returns the first one that leaves 10 px or less;
            // emoji sequences reported by getEmojiCharsCount are stepped over as a whole. For
            // example, with 50 px left and 15 px per character, the prefixes measure 0, 15, 30 and
            // 45, so the first three characters are kept.
            for (int i = 0; i < source.length(); i++) {
                int count = NotesUtil.getEmojiCharsCount(source.toString(),start+i);
                if (count > 0)
                    i += count;
                CharSequence lastInsert = source.subSequence(start, start + i);
                float insertWidth = textPaint.measureText(lastInsert.toString());
                if (remindWidth - insertWidth <= 10f) {
                    return lastInsert;
                }
            }

            // Null keeps the whole insert unchanged.
            return null;
        }

    }

    /**
     * Plays the delete effect: the image content, the edit buttons and the drag handle shrink
     * toward the delete button's centre while it spins away. Only onAnimationEnd is forwarded to
     * the caller, and the delete set is returned.
     */
    public AnimationSet playDeleteAnimation(final Animation.AnimationListener animationListener) {
        // Brought to the front so the spinning delete button draws above its siblings.
        mDelete.getParent().bringChildToFront(mDelete);
        // One fade instance is shared by the four shrink sets; it hides them in the last 50 ms of
        // their 200 ms shrink.
        Animation alphaAnim = new AlphaAnimation(1f, 0f);
        alphaAnim.setDuration(50);
        alphaAnim.setStartOffset(150);
        AnimationSet imageAnimationSet = new AnimationSet(true);
        Animation scaleAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, mDelete.getX()+ mDelete.getWidth() / 2, mDelete.getY() + mDelete.getHeight() / 2);
        scaleAnim.setDuration(200);
        imageAnimationSet.addAnimation(scaleAnim);
        imageAnimationSet.addAnimation(alphaAnim);
        imageAnimationSet.setInterpolator(new AccelerateInterpolator(1.0f));
        imageAnimationSet.setFillAfter(true);
        AnimationSet editImageAnimationSet = new AnimationSet(true);
        // The pivot is relative to each view's own left edge. With delete at x = 40 and width 60
        // (centre 70), and edit-image at x = 200, the pivot is −130, i.e. 130 px left of that
        // button.
        scaleAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, mDelete.getX()+ mDelete.getWidth() / 2 - mEditImage.getX(), mDelete.getHeight() / 2);
        scaleAnim.setDuration(200);
        editImageAnimationSet.addAnimation(scaleAnim);
        editImageAnimationSet.addAnimation(alphaAnim);
        editImageAnimationSet.setInterpolator(new AccelerateInterpolator(1.0f));
        editImageAnimationSet.setFillAfter(true);
        AnimationSet editDesAnimationSet = new AnimationSet(true);
        scaleAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, mDelete.getX()+ mDelete.getWidth() / 2 - mEditDes.getX(), mDelete.getHeight() / 2);
        scaleAnim.setDuration(200);
        editDesAnimationSet.addAnimation(scaleAnim);
        editDesAnimationSet.addAnimation(alphaAnim);
        editDesAnimationSet.setInterpolator(new AccelerateInterpolator(1.0f));
        editDesAnimationSet.setFillAfter(true);
        AnimationSet imageDragAnimationSet = new AnimationSet(true);
        scaleAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, mDelete.getX()+ mDelete.getWidth() / 2 - mImageDrag.getX(), mDelete.getHeight() / 2);
        scaleAnim.setDuration(200);
        imageDragAnimationSet.addAnimation(scaleAnim);
        imageDragAnimationSet.addAnimation(alphaAnim);
        imageDragAnimationSet.setInterpolator(new AccelerateInterpolator(1.0f));
        imageDragAnimationSet.setFillAfter(true);
        AnimationSet deleteAnimationSet = new AnimationSet(true);
        // Delete spins 360° over 300 ms. It scales to 0.6 by 220 ms, then to 0.01 between 220 and
        // 300 ms, fading out between 200 and 300 ms.
        Animation rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        deleteAnimationSet.addAnimation(rotateAnim);
        Animation firstScaleAnim = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        firstScaleAnim.setDuration(220);
        Animation deleteScaleAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        deleteScaleAnim.setStartOffset(220);
        deleteScaleAnim.setDuration(80);
        deleteAnimationSet.addAnimation(deleteScaleAnim);
        Animation deleteAlphaAnim = new AlphaAnimation(1f, 0f);
        deleteAlphaAnim.setDuration(100);
        deleteAlphaAnim.setStartOffset(200);
        deleteAnimationSet.addAnimation(deleteAlphaAnim);
        deleteAnimationSet.addAnimation(firstScaleAnim);
        deleteAnimationSet.setInterpolator(new AccelerateInterpolator(1.0f));
        deleteAnimationSet.setFillAfter(true);

        final View imageView = this.findViewById(R.id.detail_note_image_content);
        imageView.startAnimation(imageAnimationSet);
        mEditImage.startAnimation(editImageAnimationSet);
        mEditDes.startAnimation(editDesAnimationSet);
        mImageDrag.startAnimation(imageDragAnimationSet);
        mDelete.startAnimation(deleteAnimationSet);

        deleteAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // All four buttons stop taking clicks while the effect runs, so no second action
                // starts mid-delete.
                mEditImage.setClickable(false);
                mEditDes.setClickable(false);
                mImageDrag.setClickable(false);
                mDelete.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The caller's end callback runs first; then the animations are detached and
                // clicks are restored, leaving the row reusable for another attachment.
                animationListener.onAnimationEnd(animation);
                imageView.setAnimation(null);
                mEditImage.setAnimation(null);
                mEditDes.setAnimation(null);
                mImageDrag.setAnimation(null);
                mDelete.setAnimation(null);
                mEditImage.setClickable(true);
                mEditDes.setClickable(true);
                mImageDrag.setClickable(true);
                mDelete.setClickable(true);
            }
        });
        return deleteAnimationSet;
    }
}
