/*
 * Adapts a note, held as a list of AttInfo entries, into rows of the NotesMixedView list: editable
 * text blocks, read-only text lines and images. getView inflates or reuses one layout per entry
 * type, binds text, padding, line spacing and a paper-line background, and wires the text-block
 * listeners to the callbacks set on this adapter. Outside drag mode, notifyDataSetChanged keeps a
 * typeable text entry at the end of the list, mutating the caller's list in place. A shared mode
 * field (NORMAL, DRAG or PREVIEW) decides backgrounds, preview flags and whether that trailing
 * entry is added. A delete-key listener shared by all text rows moves editing into the image just
 * above the text block.
 */
package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesUtil;

import java.util.List;

public class NotesPicDragAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<AttInfo> mData;
    private Context mContext;

    /**
     * Row view-type ids returned by getItemViewType; each must stay below getViewTypeCount, which
     * is the number of Type values.
     */
    private static final int ATTACHMENT_ITEM = 0;
    private static final int EDIT_TEXT_ITEM = 1;
    private static final int TEXT_LINE_ITEM = 2;

    protected enum Mode { // 多种模式互斥
        NORMAL, DRAG, PREVIEW
    };

    /**
     * The adapter starts in PREVIEW, so the constructor's notifyDataSetChanged still adds the
     * trailing text entry.
     */
    private Mode mMode = Mode.PREVIEW;
    /**
     * -1 means no drag position; the value is only stored and returned here.
     */
    private int mDragPos = -1;
    private NotesMixedView.OnEditFocusChangeListener mEditFocusChangeListener;
    private NotesMixedView.OnEditViewClickListener mEditViewClickListener;
    private NotesMixedView.OnEditTextChangeListener mEditTextChangeListener;
    private NotesPicDragHelper mDragHelper;

    private NotesMixedView mNotesMixedView;
    /**
     * Runs for every delete key press in any text row, and acts only when the entry directly
     * before that text block is an image.
     */
    private DetailNoteEditText.OnKeyDownListener mOnKeyDownListener = new DetailNoteEditText.OnKeyDownListener() {
        @Override
        public boolean onKeyDown(final TextView v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // The edit text's parent is the row view, whose tag getView sets to the row's
                // AttInfo.
                View view = (View) v.getParent();
                AttInfo editInfo = (AttInfo) view.getTag();
                int index = mData.indexOf(editInfo);
                // i is the previous entry; if the text is first (index 0) or not found (index -1),
                // i is negative and nothing happens.
                int i = index - 1;
                if (i >= 0 && i < mData.size()) {
                    final AttInfo info = mData.get(i);
                    AttInfo nextInfo = null;
                    // The text block may be the last entry, in which case there is no next entry.
                    if (index + 1 < mData.size()) {
                        nextInfo = mData.get(index + 1);
                    }

                    if (info != null && info.getType() == NotesPicDragHelper.Type.IMAGE) {
                        // An empty text block between two images is removed. For example, [IMAGE,
                        // TEXT(""), IMAGE, TEXT] becomes [IMAGE, IMAGE, TEXT], and the second
                        // image takes the helper's image padding-top.
                        if (nextInfo != null && nextInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                            // 删除多余的输入框
                            String content = v.getText().toString();
                            if (content.equals("")) {
                                NotesUtil.hideKeyBoardForce(v);
                                mData.remove(index);
                                nextInfo.setPaddingTop(mDragHelper.getImagePaddingLineTop());
                                notifyDataSetChanged();
                            }
                        }
                        // Touches on the list are ignored until the runnable at the end of this
                        // branch resets the flag.
                        mNotesMixedView.mIgnoreTouchEvent = true;
                        final DetailNoteImageLayout imageLayout =
                            (DetailNoteImageLayout) mNotesMixedView.findViewByAttInfo(info);
                        // 300 ms is the default wait before the image enters edit mode.
                        long delayMs = 300;
                        if (imageLayout != null) {
                            int pos = i;
                            int firstVisiblePos = mNotesMixedView.getFirstVisiblePosition();

                            // If the image row is the first visible row, the list is repositioned
                            // so that row sits 100 pixels from the top, with layout requests
                            // blocked around the jump.
                            if (firstVisiblePos == mNotesMixedView.getHeaderViewsCount() + pos) {
                                mNotesMixedView.blockLayoutRequests(true);
                                mNotesMixedView.setSelectionFromTop(
                                        mNotesMixedView.getHeaderViewsCount() + pos, 100);
                                v.clearFocus();
                                NotesUtil.hideKeyBoardForce(v);
                                mNotesMixedView.blockLayoutRequests(false);
                            } else {
                                // Otherwise the image row is already laid out further down, so a
                                // shorter 100 ms wait is used.
                                delayMs = 100;
                                v.clearFocus();
                                NotesUtil.hideKeyBoardForce(v);
                            }
                            // enterEdit runs after delayMs, so it comes after the focus clearing
                            // and keyboard hiding above.
                            imageLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imageLayout.enterEdit(true);
                                }
                            }, delayMs);
                        } else {
                            // 图片不在可见区域：先滚动到图片位置，延迟后再进入图片编辑状态
                            v.clearFocus();
                            // The row is scrolled into place first; its view is looked up again
                            // after the delay because it may only exist once the list has laid
                            // out, and it may still be null.
                            mNotesMixedView.setSelectionFromTop(
                                    mNotesMixedView.getHeaderViewsCount() + i, 100);
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final DetailNoteImageLayout imageLayoutTmp =
                                        (DetailNoteImageLayout) mNotesMixedView
                                            .findViewByAttInfo(info);
                                    if (imageLayoutTmp != null) {
                                        imageLayoutTmp.enterEdit(true);
                                    }
                                }
                            }, delayMs);
                        }
                        // Touch handling resumes 500 ms after the image edit starts, which is 800
                        // ms or 600 ms after the key press.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNotesMixedView.mIgnoreTouchEvent = false;
                            }
                        }, 500 + delayMs);
                        // true reports the key as handled whenever the previous entry is an image;
                        // every other case falls through to false.
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * mDragHelper must be assigned before notifyDataSetChanged, which uses it to create the
     * trailing text entry. For example, an empty list gets one empty text entry here.
     */
    public NotesPicDragAdapter(NotesMixedView notesMixedView, Context context,
            List<AttInfo> data, NotesPicDragHelper helper) {
        mNotesMixedView = notesMixedView;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data; // 不包装成ArrayList，直接使用传入的列表
        mContext = context;
        mDragHelper = helper;

        notifyDataSetChanged();
    }

    /**
     * The previous list is emptied before being replaced. Passing the list already held therefore
     * clears it, and the adapter ends up with only the empty text entry that notifyDataSetChanged
     * appends.
     */
    public void swapDatas(List<AttInfo> data) {
        if (mData != null) {
            mData.clear();
            mData = null;
        }
        mData = data;
        notifyDataSetChanged();
    }

    public List<AttInfo> getAttInfos() {
        return mData;
    }

    public void setEditFocusChangeListener(NotesMixedView.OnEditFocusChangeListener listener) {
        mEditFocusChangeListener = listener;
    }

    public void setEditViewClickListener(NotesMixedView.OnEditViewClickListener listener) {
        mEditViewClickListener = listener;
    }

    public void setEditTextChangeListener(NotesMixedView.OnEditTextChangeListener listener) {
        mEditTextChangeListener = listener;
    }

    /**
     * Turning drag off always goes to NORMAL, even if the adapter was in PREVIEW before drag
     * started.
     */
    public void setIsDragMode(boolean isDragMode) {
        if (isDragMode) {
            mMode = Mode.DRAG;
        } else {
            mMode = Mode.NORMAL;
        }
    }

    public boolean isDragMode() {
        return mMode == Mode.DRAG;
    }

    /**
     * Turning preview off only moves PREVIEW to NORMAL; a DRAG mode is left unchanged.
     */
    public void setIsPreviewMode(boolean isPreviewMode) {
        if (isPreviewMode) {
            mMode = Mode.PREVIEW;
        } else {
            if (isPreviewMode()) {
                mMode = Mode.NORMAL;
            }
        }
    }

    public boolean isPreviewMode() {
        return mMode == Mode.PREVIEW;
    }

    public void setDragPos(int pos) {
        mDragPos = pos;
    }

    public int getDragPos() {
        return mDragPos;
    }

    public NotesPicDragHelper getDragHelper() {
        return mDragHelper;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per Type value, so the three row ids above are in range.
        return NotesPicDragHelper.Type.values().length;
    }

    @Override
    public AttInfo getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an entry's id changes when entries are moved or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry, and any type other than IMAGE or TEXT_LINE, maps to the edit-text row
        // type.
        AttInfo itemInfo = getItem(position);
        if (itemInfo != null) {
            if (itemInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                return ATTACHMENT_ITEM;
            } else if (itemInfo.getType() == NotesPicDragHelper.Type.TEXT_LINE) {
                return TEXT_LINE_ITEM;
            }
        }
        return EDIT_TEXT_ITEM;
    }

    @Override
    public void notifyDataSetChanged() {
        /**
         * if current last text is image
         * insert a new edit text
         */
        if (!isDragMode()) {
            // Outside drag mode, an empty list or a list ending in an image gets an empty text
            // entry appended. For example, [TEXT, IMAGE] becomes [TEXT, IMAGE, TEXT("")]. In drag
            // mode the list is left as is.
            if (getCount() > 0) {
                AttInfo lastItemInfo = getItem(getCount() - 1);
                if (lastItemInfo != null && lastItemInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                    AttInfo textInfo = mDragHelper.createNewTextInfo("");
                    getAttInfos().add(textInfo);
                }
            } else {
                AttInfo textInfo = mDragHelper.createNewTextInfo("");
                getAttInfos().add(textInfo);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Reads mData directly, so the list must be non-null and the position in range.
        final AttInfo info = mData.get(position);
        final NotesPicDragHelper.Type type =  info.getType();

        View v = null;
        // 这样做有两个好处，一是convertView重用，二是保证convertView的ViewType被重用
        if (convertView != null) {
            // A recycled view is reused only if its tag entry has the same type. Otherwise a new
            // row is inflated, even when Android offered a view.
            AttInfo oldAttInfo = (AttInfo) convertView.getTag();
            if (type == oldAttInfo.getType()) {
                v = convertView;
            }
        }
        if (v == null) {
            switch (type) {
            case TEXT:
                v = mInflater.inflate(R.layout.detail_note_item_edittext, parent, false);
                // Final copy so the TextWatcher can report the whole row view rather than the edit
                // text.
                final View view = v;
                DetailNoteEditText editText = (DetailNoteEditText) v
                        .findViewById(R.id.detail_note_editor);
                editText.setOnPasteImageListener(mNotesMixedView);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (mEditTextChangeListener != null) {
                            mEditTextChangeListener.onTextChanged(s, view);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing
                    }

                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (mEditFocusChangeListener != null) {
                            mEditFocusChangeListener.onEditFocusChange(v, hasFocus);
                        }
                        if (hasFocus) {
                            // Focusing any text block takes every visible image out of edit mode,
                            // because null excludes no row.
                            exitImageEditMode(null);
                        }
                    }
                });
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEditViewClickListener != null) {
                            mEditViewClickListener.onEditViewClick(v);
                            // The soft keyboard is requested here only when a click listener has
                            // been set.
                            InputMethodManager inputMethodManager = (InputMethodManager) mContext
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                editText.setOnKeyDownListener(mOnKeyDownListener);
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mEditViewClickListener != null) {
                            DetailNoteEditText edit = (DetailNoteEditText) v
                                    .findViewById(R.id.detail_note_editor);
                            mEditViewClickListener.onEditViewLongClick(edit);
                        }
                        return true;
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailNoteEditText edit = (DetailNoteEditText) v
                                .findViewById(R.id.detail_note_editor);
                        // A collapsed cursor is moved to the end of the text and focus is
                        // requested; an existing selection range is left alone.
                        if (edit.getSelectionStart() == edit.getSelectionEnd()) {
                            edit.setSelection(edit.getText().length());
                            edit.requestFocus();
                        }
                        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

                        if (mEditViewClickListener != null) {
                            mEditViewClickListener.onEditViewClick(v);
                        }
                    }
                });
                break;
            case TEXT_LINE:
                v = mInflater.inflate(R.layout.detail_note_item_text_line, parent, false);
                break;
            case IMAGE:
                v = mInflater.inflate(R.layout.detail_note_item_image, parent, false);
                ((DetailNoteImageLayout) v).init(this);
                ((DetailNoteImageLayout) v).setImageViewClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking an image first drops focus from a focused text field, then ends
                        // edit mode on every visible image except the clicked one.
                        View focusedView = mNotesMixedView.findFocus();
                        if (focusedView != null) {
                            if (focusedView instanceof DetailNoteEditText) {
                                focusedView.clearFocus();
                            }
                        }

                        exitImageEditMode(v);
                    }

                });
                break;
            default:
                break;
            }
        }

        // In drag mode every row gets the empty paper background. Otherwise, a row directly after
        // a TEXT entry gets the middle line and all others get the bottom line.
        if (isDragMode()) {
            v.setBackground(new VerticalRepeatDrawable(v.getResources(),
                    R.drawable.detail_note_paper_line_botttom_empty));
        } else {
            int lastPos = position - 1;
            if (lastPos >= 0 && getItem(lastPos).getType() == NotesPicDragHelper.Type.TEXT) {
                v.setBackground(new VerticalRepeatDrawable(v.getResources(),
                        R.drawable.detail_note_paper_line_middle));
            } else {
                v.setBackground(new VerticalRepeatDrawable(v.getResources(),
                        R.drawable.detail_note_paper_line_botttom));
            }
        }

        // changed is true when the view is being bound to a different entry than before; the check
        // compares identity, not equality.
        boolean changed = false;
        if (v.getTag() != info) {
            changed = true;
        }
        v.setTag(info);

        switch (type) {
        case TEXT:
            DetailNoteEditText et = (DetailNoteEditText) v.findViewById(R.id.detail_note_editor);
            // A recycled text field that held focus for its old entry gives up focus before
            // showing the new entry's text.
            if (changed && et.isFocused()) {
                et.clearFocus();
            }
            // setText is skipped when the content already matches, which avoids firing the
            // TextWatcher and moving the cursor for an unchanged block.
            boolean shouldSetText = true;
            CharSequence old = et.getText();
            if (old != null) {
                if (old.toString().equals(info.getSrc())) {
                    shouldSetText = false;
                }
            }
            if (shouldSetText) {
                et.setText(info.getSrc());
            }
            // The entry's line spacing is added as extra pixels, with a multiplier of 1.
            et.setLineSpacing(info.getLineSpacing(), 1.0f);
            et.setPadding(et.getPaddingLeft(), info.getPaddingTop(), et.getPaddingRight(), et
                    .getPaddingBottom());
            if (isPreviewMode()) {
                et.setIsPreviewMode(true);
            } else {
                et.setIsPreviewMode(false);
            }
            break;
        case TEXT_LINE:
            TextView tv = (TextView) v.findViewById(R.id.detail_note_text_line);
            tv.setText(info.getSrc());
            tv.setLineSpacing(info.getLineSpacing(), 1.0f);
            tv.setPadding(tv.getPaddingLeft(), info.getPaddingTop(), tv.getPaddingRight(), tv
                    .getPaddingBottom());
            break;
        case IMAGE:
            DetailNoteImageLayout image = (DetailNoteImageLayout) v
                    .findViewById(R.id.detail_note_image_layout);
            // The image layout receives both the entry and its current position.
            image.updateAttInfo(info, position);
            if (isPreviewMode()) {
                image.setIsPreviewMode(true);
            } else {
                image.setIsPreviewMode(false);
            }
        default:
            break;
        }
        return v;
    }

    /**
     * Walks only the list's current child views. A null v ends edit mode on all of them; otherwise
     * the child whose detail_note_image view is v is skipped.
     */
    private void exitImageEditMode(View v) {
        boolean bDoExitMode = true;
        if (mNotesMixedView != null) {
            for (int i = 0; i < mNotesMixedView.getChildCount(); ++i) {

                View dragView = mNotesMixedView.getChildAt(i);
                if (dragView != null) {
                    if (v != null) {
                        // bDoExitMode is recomputed per child only when v is set; with a null v it
                        // stays true for every child.
                        View imageRealLayout = dragView.findViewById(R.id.detail_note_image);
                        if (v != imageRealLayout) {
                            bDoExitMode = true;
                        } else {
                            bDoExitMode = false;
                        }
                    }

                    if (bDoExitMode) {
                        DetailNoteImageLayout imageLayout = (DetailNoteImageLayout) dragView
                                .findViewById(R.id.detail_note_image_layout);
                        if (imageLayout != null) {
                            imageLayout.exitEdit(true);
                            imageLayout.updateDescribeVisible(false, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the list view, passing the animation flag through and returning its result.
     */
    public boolean deleteImage(AttInfo oldInfo, boolean doAnim) {
        return mNotesMixedView.deleteImage(oldInfo, doAnim);
    }
}
