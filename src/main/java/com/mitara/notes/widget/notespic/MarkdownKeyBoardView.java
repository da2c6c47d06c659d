/*
 * Toolbar of five buttons that insert Markdown markers into a bound text view, plus two watchers
 * that continue or end bullet, quote and numbered lists as the user types. bindEditTextView
 * attaches both watchers and unbindEditTextView removes the same two instances; button listeners
 * are set in onAttachedToWindow. The watchers act only while the bound checkbox is checked, but
 * the buttons edit whenever a text view is bound. All button edits go through insertText and
 * deleteText on the view's Editable.
 */
package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ViewUtily;

public class MarkdownKeyBoardView extends LinearLayout implements
        View.OnClickListener {

    public static final String INSERT_CENTER = "[]";
    public static final String INSERT_CENTER_START = "[";
    public static final String INSERT_CENTER_END = "]";
    public static final String INSERT_BOLD = "****";
    public static final String INSERT_BOLD_START = "**";
    public static final String INSERT_BOLD_END = "**";
    public static final String INSERT_LIST_A = "- ";
    public static final String INSERT_LIST_B = "* ";
    public static final String INSERT_LIST_C = "+ ";
    public static final String INSERT_TITLE = "#";
    public static final String INSERT_QUOTE = "> ";
    public static final String INSERT_QUOTE_TRIM = ">";
    private static final String INSERT_SPACE = " ";

    /**
     * When null or unchecked, both watchers skip their automatic edits; the buttons are not gated
     * by it.
     */
    private CheckBox mCheclBox;
    private TextView mEditText;
    private Button mTitleButton;
    private Button mBoldButton;
    private Button mListButton;
    private Button mQuiteButton;
    private Button mCenterButton;

    private MarkdownWatcher mMarkdownWatcher;
    private NumberListWatcher mNumberListWatcher;

    public MarkdownKeyBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = ViewUtily.inflate(layoutInflater, R.layout.markdown_keyboard, this);

        mTitleButton = (Button) ViewUtily.findViewById(root,R.id.mdTitle);
        mBoldButton = (Button) ViewUtily.findViewById(root,R.id.mdBold);
        mListButton = (Button) ViewUtily.findViewById(root,R.id.mdList);
        mQuiteButton = (Button) ViewUtily.findViewById(root,R.id.mdQuite);
        mCenterButton = (Button) ViewUtily.findViewById(root,R.id.mdCenter);

        // Created once so that unbindEditTextView removes exactly the instances bindEditTextView
        // added.
        mMarkdownWatcher = new MarkdownWatcher();
        mNumberListWatcher = new NumberListWatcher();
    }

    public MarkdownKeyBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkdownKeyBoardView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onClick routes every button by view id.
        mTitleButton.setOnClickListener(this);
        mBoldButton.setOnClickListener(this);
        mListButton.setOnClickListener(this);
        mQuiteButton.setOnClickListener(this);
        mCenterButton.setOnClickListener(this);

    }

    public void bindCheckBox(CheckBox checkbox) {
        mCheclBox = checkbox;
    }

    public void unbindCheckBox() {
        mCheclBox = null;
    }

    public void bindEditTextView(TextView et) {
        mEditText = et;
        if (mEditText != null) {
            mEditText.addTextChangedListener(mMarkdownWatcher);
            mEditText.addTextChangedListener(mNumberListWatcher);
        }
    }

    /**
     * Toggles clickability and text color together for all five buttons.
     */
    public void updateButtonsStatus(boolean enable) {
        int color;
        if (enable) {
            color = getContext().getResources().getColor(
                    R.color.markdown_keyboard_btn_color);
            mTitleButton.setClickable(true);
            mBoldButton.setClickable(true);
            mListButton.setClickable(true);
            mQuiteButton.setClickable(true);
            mCenterButton.setClickable(true);

        } else {
            color = getContext().getResources().getColor(
                    R.color.markdown_keyboard_btn_disable_color);
            mTitleButton.setClickable(false);
            mBoldButton.setClickable(false);
            mListButton.setClickable(false);
            mQuiteButton.setClickable(false);
            mCenterButton.setClickable(false);
        }

        mTitleButton.setTextColor(color);
        mBoldButton.setTextColor(color);
        mListButton.setTextColor(color);
        mQuiteButton.setTextColor(color);
        mCenterButton.setTextColor(color);
    }

    private boolean isMarkdownChecked() {
        return (mCheclBox != null && mCheclBox.isChecked()) ;
    }

    public void unbindEditTextView() {
        if (mEditText != null) {
            mEditText.removeTextChangedListener(mMarkdownWatcher);
            mEditText.removeTextChangedListener(mNumberListWatcher);
        }
        mEditText = null;
    }

    @Override
    public void onClick(View view) {

        // Clicks do nothing until a text view is bound.
        if(null == mEditText) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.mdBold) {

            // Selection start can exceed end after a backward selection, so the pair is ordered
            // before use.
            int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
            int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
            if (start == end) {
                // With no selection only the opening marker is inserted at the cursor.
                insertTextAtCurrentPos(INSERT_BOLD_START);
            } else {
                String temp = mEditText.getText().toString();
                String insertString = temp.substring(start, end);
                // A multi-line selection is replaced by a copy with markers closed before each
                // newline and reopened after it, so each line is bolded separately: ab\ncd becomes
                // **ab**\n**cd**.
                if (insertString.contains("\n")) {
                    deleteText(start, end);
                    StringBuilder selectBolds = new StringBuilder(INSERT_BOLD_START);
                    final int len = insertString.length();
                    for (int i = 0; i < len; i++) {
                        int cur = i + 1;
                        char c1 = insertString.charAt(i);
                        char c2;
                        if (cur < len) {
                            c2 = insertString.charAt(cur);
                            if (c1 != '\n' && c2 != '\n') {
                                selectBolds.append(c1);
                            } else if (c1 != '\n' && c2 == '\n') {
                                selectBolds.append(c1);
                                selectBolds.append(INSERT_BOLD_END);
                            } else if (c1 == '\n' && c2 != '\n') {
                                selectBolds.append(c1);
                                selectBolds.append(INSERT_BOLD_END);
                            } else if (c1 == '\n' && c2 == '\n') {
                                selectBolds.append(c1);
                            }else {
                                selectBolds.append(c1);
                            }
                        } else {
                            //last
                            selectBolds.append(c1);
                        }
                    }
                    // A selection ending in a newline already closed its last line inside the
                    // loop, e.g. ab\n gives **ab**\n with no extra marker.
                    if (!selectBolds.toString().endsWith("\n")) {
                        selectBolds.append(INSERT_BOLD_END);
                    }
                    // Inserted at start because the selected text was deleted first.
                    insertText(start, selectBolds.toString());
                } else {
                    // The closing marker goes in first so start stays valid; inserting at start
                    // first would shift end by two.
                    insertText(end, INSERT_BOLD_END);
                    insertText(start, INSERT_BOLD_START);
                }
            }

        } else if (id == R.id.mdCenter) {

            String lineStr = NotesUtil.getCurrentParagtaph(mEditText);
            // A paragraph already wrapped in brackets is left unchanged.
            if (lineStr.startsWith("[") && lineStr.endsWith("]")) {

            } else {
                int startParagraph = NotesUtil.getCurrentParagraphStart(mEditText);
                int endParagraph = NotesUtil.getCurrentParagraphEnd(mEditText);

                // End before start, for the same offset reason as the bold case.
                insertText(endParagraph, INSERT_CENTER_END);
                insertText(startParagraph, INSERT_CENTER_START);
                // On an empty paragraph the cursor is stepped back one, which relies on the bound
                // view being a DetailNoteEditText.
                if (TextUtils.isEmpty(lineStr)) {
                    ((DetailNoteEditText)mEditText).setSelection(mEditText.getSelectionEnd() -1);
                }
            }
        } else if (id == R.id.mdList) {

            String lineStartStr = NotesUtil.getCurrentParagtaph(mEditText);
            // Any of the three bullet prefixes counts as a list already; a new list always gets
            // the dash form.
            if (lineStartStr.startsWith(INSERT_LIST_A)
                    || lineStartStr.startsWith(INSERT_LIST_B)
                    || lineStartStr.startsWith(INSERT_LIST_C)) {

            } else {
                int startParagraph = NotesUtil.getCurrentParagraphStart(mEditText);
                insertText(startParagraph, INSERT_LIST_A);
            }

        } else if (id == R.id.mdQuite) {

            // Unlike the other branches this checks only the paragraph text before the cursor,
            // with or without a space after the marker.
            String lineStartStr = NotesUtil.getCurrentParagraphBeforeCursor(mEditText);
            if (lineStartStr.startsWith(INSERT_QUOTE)
                    || lineStartStr.startsWith(INSERT_QUOTE_TRIM)) {

            } else {
                int startParagraph = NotesUtil.getCurrentParagraphStart(mEditText);
                insertText(startParagraph, INSERT_QUOTE);
            }

        } else if (id == R.id.mdTitle) {

            String lstd = NotesUtil.getCurrentParagtaph(mEditText);
            int parStart = NotesUtil.getCurrentParagraphStart(mEditText);
            // Header levels cycle: plain becomes '# ', '# ' becomes '## ', '## ' becomes '### ',
            // and '### ' loses two characters to return to '# '.
            if (lstd.startsWith("### ")) {
                deleteText(parStart, parStart + 2);
            } else if (lstd.startsWith("## ") || lstd.startsWith("# ")) {
                insertText(parStart, INSERT_TITLE);
            } else {
                insertText(parStart, INSERT_TITLE + INSERT_SPACE);
            }

        }
    }

    private void insertTextAtCurrentPos(String insert) {

        // With a selection the selected text is kept and the marker goes before it.
        int pos = mEditText.getSelectionStart();
        insertText(pos, insert);
        return;
    }

    /**
     * insert insertStr in front of pos
     * @param pos insert position
     * @param insertStr
     */
    private void insertText(int pos, String insertStr) {

        Editable edit = mEditText.getEditableText();
        // Any position outside 0 to length-1, including -1 when the view has no selection, appends
        // at the end instead.
        if (pos >= 0 && pos < edit.length()) {
            edit.insert(pos, insertStr);
        } else {
            edit.append(insertStr);
        }
    }

    private void deleteText(int start, int end) {

        Editable edit = mEditText.getEditableText();
        // No range check here; callers pass offsets from the current selection or paragraph.
        edit.delete(start, end);
    }

    /**
     * Continues and ends bullet and quote lines. beforeKeyPressed classifies the text before the
     * cursor, the key callbacks set isEnter or isCanAutoDelete, and afterTextChanged applies at
     * most one edit. The lock makes the nested afterTextChanged fired by that edit skip and
     * unlock, so the edit is not processed again.
     */
    class MarkdownWatcher extends MDTextWatcher {

        private String insertStr = "";
        private boolean isEnter = false;
        private boolean isCanAutoDelete = false; //only delete Markdown on empty line when isCurrentLineOnlyMarkdown is true and deleSurplus letter.
        private boolean isCurrentLineOnlyMarkdown = false; //current line is only Markdown tag

        @Override
        public void afterTextChanged(Editable s) {
            NotesDebug.d("MarkdownWatcher-afterTextChanged");
            if (MarkdownKeyBoardView.this.isMarkdownChecked()) {
                if (!isLocked()) {

                    if (isEnter && isCurrentLineOnlyMarkdown) {
                        lockWatcher();
                        // Enter on a marker-only line removes the marker and the new newline.
                        // Example: '- ' at offsets 10 and 11, Enter at 12: onEnterKeyPressed
                        // stores 13, length is 2, so delete(10, 13).
                        s.delete(getAutoEditPos() - getAutoDeleteLen() - 1, getAutoEditPos());
                    } else if (isEnter && !TextUtils.isEmpty(insertStr)) {
                        lockWatcher();
                        // Otherwise the carried marker is inserted just after the new newline, so
                        // '- ab' plus Enter starts the next line with '- '.
                        s.insert(getAutoEditPos(), insertStr);
                    } else if (isCanAutoDelete) {
                        lockWatcher();
                        // Backspace on a marker-only line removes the rest of the marker, from one
                        // past the remembered start to start plus length.
                        s.delete(getAutoEditPos() + 1, getAutoEditPos() + getAutoDeleteLen());
                    }

                } else {
                    // This pass is the one triggered by the watcher's own edit, so it only clears
                    // the lock.
                    unlockWatcher();
                }
            }
        }

        @Override
        public void beforeKeyPressed(int start) {
            // Returns early only when markdown is off and the lock is held; otherwise
            // classification runs even during the watcher's own edit.
            if (!MarkdownKeyBoardView.this.isMarkdownChecked() && isLocked()) {
                return;
            }
            String currentStr = NotesUtil.getCurrentParagraphBeforeCursor(MarkdownKeyBoardView.this.mEditText);
            // Line breaks are stripped so the marker comparisons see only the line's characters.
            currentStr = currentStr.replace("\n", "");

            if (currentStr.equals(INSERT_LIST_A) || currentStr.equals(INSERT_LIST_B)
                    || currentStr.equals(INSERT_LIST_C) || currentStr.equals(INSERT_QUOTE)
                    || currentStr.equals(INSERT_QUOTE_TRIM)) {

                isCurrentLineOnlyMarkdown = true;
                // Remembers where the marker starts and its length for the delete branch; Enter
                // later overwrites the position with the cursor after the newline.
                remberAutoEditPos(start - currentStr.length());
                remberAutoDeleteLen(currentStr.length());

            } else {
                isCurrentLineOnlyMarkdown = false;

                // Three or more characters leave room for content after a two-character marker: '-
                // a' carries '- ', while at length two only a quote such as '>a' carries '> '.
                if (currentStr.length() >= 3) {
                    if (currentStr.startsWith(INSERT_LIST_A)) {
                        insertStr = INSERT_LIST_A;
                    } else if (currentStr.startsWith(INSERT_LIST_B)) {
                        insertStr = INSERT_LIST_B;
                    } else if (currentStr.startsWith(INSERT_LIST_C)) {
                        insertStr = INSERT_LIST_C;
                    } else if (currentStr.startsWith(INSERT_QUOTE)) {
                        insertStr = INSERT_QUOTE;
                    } else {
                        insertStr = "";
                    }
                } else if (currentStr.length() >= 2) {
                    if (currentStr.startsWith(INSERT_QUOTE)
                            || currentStr.startsWith(INSERT_QUOTE_TRIM)) {
                        insertStr = INSERT_QUOTE;
                    } else {
                        insertStr = "";
                    }
                } else {
                    insertStr = "";
                }

            }
        }

        @Override
        public void onEnterKeyPressed(int cur) {
            // Stores the offset just after the new newline, which afterTextChanged uses for both
            // the insert and the marker removal.
            isEnter = true;
            isCanAutoDelete = false;
            remberAutoEditPos(cur);
        }

        @Override
        public void onDeleteKeyPressed() {
            isEnter = false;
            // Backspace arms the auto-delete only when the line held nothing but a marker.
            isCanAutoDelete = isCurrentLineOnlyMarkdown;
        }

        @Override
        public void onOtherKeyPressed() {
            isEnter = false;
            isCanAutoDelete = false;
        }

    }

    /**
     * Continues numbered lists: beforeTextChanged inspects the current paragraph, onTextChanged
     * records whether a single newline was typed, and afterTextChanged inserts the next number or
     * clears an empty one. It removes itself from the view while editing so its own change is not
     * seen, then adds itself back.
     */
    class NumberListWatcher implements TextWatcher {

        private String insertStr = "";
        private boolean isEnter = false;
        int insterPos = -1;
        private boolean isAddChar = false;
        private boolean isOnlyNumberTag = false;
        private int deleteStart = -1;
        private int deleteEnd = -1;


        @Override
        public void afterTextChanged(Editable s) {
            NotesDebug.d("MarkdownWatcher-afterTextChanged");
            if (!MarkdownKeyBoardView.this.isMarkdownChecked()) {
                return;
            }
            // Removed so the edit below does not re-enter this watcher; re-adding it afterwards
            // places it last in the view's listener list.
            MarkdownKeyBoardView.this.mEditText.removeTextChangedListener(MarkdownKeyBoardView.this.mNumberListWatcher);
            if (isAddChar) {
                if (isOnlyNumberTag && isEnter) {
                    // Enter on a line holding only a number tag removes the line from its start
                    // through the new newline.
                    s.delete(deleteStart, deleteEnd + 1);
                } else {
                    if (!TextUtils.isEmpty(insertStr) && isEnter) {
                        // Inserted at insterPos, the offset just after the typed newline.
                        s.insert(insterPos, insertStr);
                    }
                }
            } else {
                // A one-character deletion on a number-only line removes from the line start up to
                // the deletion point.
                if (isOnlyNumberTag) {
                    isOnlyNumberTag = false;
                    s.delete(deleteStart, deleteEnd);
                }
            }

            // Per-edit state is reset so a later keystroke does not reuse it; isAddChar and
            // insterPos are set afresh by the callbacks.
            insertStr = "";
            isEnter = false;
            isOnlyNumberTag = false;
            MarkdownKeyBoardView.this.mEditText.addTextChangedListener(MarkdownKeyBoardView.this.mNumberListWatcher);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            NotesDebug.d("MarkdownWatcher-beforeTextChanged  start:" + start + "   count:" + count + "   after:" + after + "   Text:" + s);
            if (!MarkdownKeyBoardView.this.isMarkdownChecked()) {
                return;
            }
            String currentStr = NotesUtil.getCurrentParagtaph(MarkdownKeyBoardView.this.mEditText);
            currentStr = currentStr.replace("\n", "");

            // count 0 means nothing is being replaced, so this is a pure insertion.
            if (count == 0) {
                isAddChar = true;
                if (NStringUtils.isStartNumberListOnly(currentStr)) {
                    isOnlyNumberTag = true;
                    NotesDebug.d("MarkdownWatcher-beforeTextChanged  isStartNumberListOnly");
                    deleteStart = NotesUtil.getCurrentLineStartPos(MarkdownKeyBoardView.this.mEditText);
                    // Deletion ends at the change start; the Enter branch extends it by one to
                    // take the newline.
                    deleteEnd = start;
                } else if (NStringUtils.isStartNumberList(currentStr)) {
                    String sub = ".";
                    // The next number comes from the digits before the first dot: '3. item' gives
                    // 3, so insertStr becomes '4. '; a prefix that does not parse as an int leaves
                    // it empty.
                    int end = currentStr.indexOf(sub);
                    try {
                        insertStr = (Integer.valueOf(currentStr.substring(0, end)) + 1) + ". ";
                    } catch (NumberFormatException e) {
                        insertStr = "";
                    }
                } else {
                    insertStr = "";
                }

            } else if (count == 1) {
                // count 1 is a one-character removal or replacement.
                isAddChar = false;
                if (NStringUtils.isStartNumberListOnly(currentStr)) {
                    isOnlyNumberTag = true;
                    NotesDebug.d("MarkdownWatcher-beforeTextChanged  isStartNumberListOnly");
                    deleteStart = NotesUtil.getCurrentLineStartPos(MarkdownKeyBoardView.this.mEditText);
                    deleteEnd = start;
                }

            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            NotesDebug.d("MarkdownWatcher-onTextChanged:  start:" + start + "  before:" + before + "   count:" + count);
            if (!MarkdownKeyBoardView.this.isMarkdownChecked()) {
                return;
            }
            // Only a single inserted newline counts as Enter; the insert point is the offset right
            // after it.
            if (before == 0) { //add char
                isAddChar = true;
                if (count == 1 && s.charAt(start) == '\n') {
                    insterPos = start + count;
                    isEnter = true;
                } else {
                    isEnter = false;
                }

            } else if (before == 1) { //delete chart
                isAddChar = false;
            }
        }
    }
}
