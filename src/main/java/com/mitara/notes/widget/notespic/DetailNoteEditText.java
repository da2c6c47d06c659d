/*
 * An EditText for one text block of a note, which switches between editing and a read-only preview
 * with clickable links. setIsPreviewMode removes all URLSpans, and in preview adds fresh ones from
 * NotesLinkify along with link movement and no focus. DEL at the very start and pastes that bring
 * image tags are passed to listeners so the surrounding note can react. The selection action mode
 * is kept while it is open so dismissActionMenu can close it. setHighLight colours search matches
 * in the current text.
 */
package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.HighLightBuilder;
import com.mitara.notes.utils.NotesLinkify;
import com.mitara.notes.utils.NotesUtil;

/**
 * The text part of a note: editable in edit mode; in preview mode read-only with its links
 * clickable.
 */
public class DetailNoteEditText extends EditText {

    public interface OnPasteImageListener {
        void OnPasteImage();
    }

    public interface OnKeyDownListener {
        boolean onKeyDown(TextView v, int keyCode, KeyEvent e);
    }

    private OnPasteImageListener mOnPasteImageListener;
    private OnKeyDownListener mOnKeyDownListener;
    /**
     * Set while a text-selection action mode is open and cleared when it ends; null means no menu
     * to dismiss.
     */
    private ActionMode mActionMode;

    public DetailNoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextCursorDrawable(new LineSpaceCursorDrawable(getResources()));
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the selection mode start with the menu the platform filled
                // in.
                mActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // False leaves item clicks to the default handling, so copy, cut and paste still
                // reach onTextContextMenuItem.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
            }
        });
    }

    public void setOnPasteImageListener(OnPasteImageListener l) {
        mOnPasteImageListener = l;
    }

    public void setOnKeyDownListener(OnKeyDownListener l) {
        mOnKeyDownListener = l;
    }

    /**
     * DEL reaches the listener only at the very start with nothing selected, where it would join
     * this text with the part above it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is asked only when the caret sits at 0 with no selection. If it returns
        // false, the key falls through to the normal DEL, which deletes nothing at offset 0.
        if (keyCode == KeyEvent.KEYCODE_DEL && mOnKeyDownListener != null
                && getSelectionStart() == 0 && getSelectionEnd() == 0
                && mOnKeyDownListener.onKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pasted text that carries image tags makes the note parse its content again.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Calls the superclass first so the pasted text is already in the field when the check
        // runs.
        boolean handled = super.onTextContextMenuItem(id);
        // Compares the whole text with a copy stripped of image tags. Any difference fires the
        // listener, so image tags already in the text also count, not only those in the pasted
        // part.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText)
                && mOnPasteImageListener != null
                && !getText().toString().equals(NotesUtil.deleteImageSpanString(getText().toString()))) {
            mOnPasteImageListener.OnPasteImage();
        }
        return handled;
    }

    public void setIsPreviewMode(boolean isPreviewMode) {
        Editable text = getText();
        // Removing old spans first keeps repeated toggling from stacking duplicate links, and
        // leaves edit mode with no links.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            text.removeSpan(span);
        }
        if (isPreviewMode) {
            for (NotesLinkify.LinkSpec spec : NotesLinkify.findLinks(text.toString(), Linkify.ALL)) {
                text.setSpan(new URLSpan(spec.url), spec.start, spec.end, 0);
            }
            // LinkMovementMethod makes the URLSpans respond to taps; ArrowKeyMovementMethod
            // restores normal caret movement.
            setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
        // after setMovementMethod, which makes the view focusable again
        setFocusable(!isPreviewMode);
        setFocusableInTouchMode(!isPreviewMode);
        setCursorVisible(!isPreviewMode);
    }

    /**
     * Colours every occurrence of the search text.
     */
    public void setHighLight(String highLight) {
        if (!TextUtils.isEmpty(highLight)) {
            // The cast relies on the Editable being a SpannableStringBuilder, which is what the
            // default editable factory creates. A null or empty search string leaves the text
            // unchanged.
            new HighLightBuilder(getText().toString()).setColorSpans((SpannableStringBuilder) getText(),
                    highLight, getResources().getColor(R.color.search_highlight_color));
        }
    }

    public void dismissActionMenu() {
        // Does nothing when no selection menu is open.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
}
