/*
 * Turns raw text-change callbacks into key-like events for subclasses: beforeKeyPressed with the
 * change start, onDeleteKeyPressed when exactly one character is removed, onEnterKeyPressed with
 * the offset after a single inserted newline, and onOtherKeyPressed otherwise. It also carries a
 * lock flag and a remembered position and length for subclasses that edit the text themselves.
 */
package com.mitara.notes.widget.notespic;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class MDTextWatcher implements TextWatcher {
    public static final int UNKNOW = -1;

    private boolean isAutoEdit = false;
    private int mAutoEditPos = UNKNOW;
    private int mAutoDeleteLen = 0;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        beforeKeyPressed(start);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (before == 1) {
            onDeleteKeyPressed();
        }

        // A one-for-one replacement fires delete, plus enter only if the new character is a
        // newline, and never other.
        if (count == 1 && s.charAt(start) == '\n') {
            onEnterKeyPressed(start + count);
        } else if (before != 1) {
            onOtherKeyPressed();
        }

    }

    public void lockWatcher() {
        isAutoEdit = true;
    }

    public void unlockWatcher() {
        isAutoEdit = false;
    }

    public boolean isLocked() {
        return isAutoEdit;
    }

    public int getAutoEditPos() {
        return mAutoEditPos;
    }

    public int getAutoDeleteLen() {
        return mAutoDeleteLen;
    }

    public void remberAutoEditPos(int autoEditPos) {
        mAutoEditPos = autoEditPos;
    }

    public void remberAutoDeleteLen(int autoDeleteLen) {
        mAutoDeleteLen = autoDeleteLen;
    }

    public abstract void onEnterKeyPressed(int cursor);

    public abstract void onDeleteKeyPressed();

    public abstract void onOtherKeyPressed();

    public abstract void beforeKeyPressed(int start);

}
