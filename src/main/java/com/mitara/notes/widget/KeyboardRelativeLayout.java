/*
 * Detects the soft keyboard by watching this layout's bottom edge across layouts. It records the
 * largest bottom seen and reports a show when the bottom falls more than a third of the display
 * height below it. It reports a hide once the bottom returns within that third. Events go to an
 * OnKeyboardStateChangeListener, and the state changes only while a listener is set, so each
 * transition is reported once.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mitara.notes.utils.NotesDebug;

public class KeyboardRelativeLayout extends RelativeLayout {

    /**
     * Values returned by getKeyBoardState; the state starts at INIT.
     */
    public static final int KEYBOARD_STATE_INIT = 0x00001000;
    public static final int KEYBOARD_STATE_SHOW = 0x00003000;
    public static final int KEYBOARD_STATE_HIDE = 0x00002000;
    private int mKeyboardState = KEYBOARD_STATE_INIT;

    public KeyboardRelativeLayout(Context context) {
        super(context);
        getScreenSize(context, mScreenSize);
    }

    public KeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        getScreenSize(context, mScreenSize);
    }

    public KeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getScreenSize(context, mScreenSize);
    }

    public interface OnKeyboardStateChangeListener {
        void onKeyBoardShow(int keyboardHeight, int screenHeight);

        void onKeyBoardHide();
    }

    /**
     * Although declared after the constructors, this field is initialized before any constructor
     * body runs, so getScreenSize can fill it there.
     */
    private Point mScreenSize = new Point();
    /**
     * Largest bottom coordinate seen so far, taken as the layout height without the keyboard.
     */
    private int mHeight;
    /**
     * Set while a show has been detected, so a hide is reported only after a show.
     */
    private boolean mHasKeybord;
    private boolean mHasInit;
    private OnKeyboardStateChangeListener mListener;

    public void setOnKeyboardStateListener(OnKeyboardStateChangeListener l) {

        mListener = l;
    }

    public int getKeyBoardState() {
        return mKeyboardState;
    }

    private Point getScreenSize(Context ctx, Point size) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        return size;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mHasInit) {
            mHeight = b;
            if (mListener != null) {
                mKeyboardState = KEYBOARD_STATE_INIT;
            }
            // don't receive show event in layout phase
            if (!mHasInit && getKeyBoardState() == KEYBOARD_STATE_SHOW) {
                mHasInit = true;
                return;
            }
            mHasInit = true;
        } else {
            // After the first layout this reference height only grows, so a smaller bottom is read
            // as the keyboard taking space.
            mHeight = mHeight < b ? b : mHeight;
        }
        NotesDebug.d("KeyboardRelativeLayout.KEYBOARD_STATE_SHOW maxheight:" + mHeight + "   bottom:" + b);
        // For example, with a display height of 1920 the threshold is 640. A max bottom of 1800
        // and a new bottom of 1000 differ by 800, which is over the threshold, so
        // onKeyBoardShow(800, 1800) is called.
        if (mScreenSize.y > 0 && mHasInit && (mHeight - b) > (mScreenSize.y / 3)) {
            // current is keyboard show
            mHasKeybord = true;
            if (mListener != null && getKeyBoardState() != KEYBOARD_STATE_SHOW) {
                mListener.onKeyBoardShow(mHeight - b, mHeight);
                mKeyboardState = KEYBOARD_STATE_SHOW;
            }
        }
        // A bottom back within a third of the display height from the max counts as hidden.
        if (mScreenSize.y > 0 && mHasInit && mHasKeybord && (mHeight - b) <= (mScreenSize.y / 3)) {
            // current is keyboard hide
            mHasKeybord = false;
            if (mListener != null && getKeyBoardState() != KEYBOARD_STATE_HIDE) {
                mListener.onKeyBoardHide();
                mKeyboardState = KEYBOARD_STATE_HIDE;
            }
        }
    }
}
