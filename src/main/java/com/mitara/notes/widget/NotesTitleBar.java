/*
 * Inflates the notes title bar layout into this RelativeLayout and switches its back, add,
 * delete/insert, send/finish, title and more controls between the list, detail and edit modes of
 * the hosting NotesActivity. Callers attach click listeners through the setters, then call a mode
 * method; several modes read the activity's previous or current note state to pick which buttons
 * and icons to show. The fade and slide helpers build short alpha and translate animations whose
 * end listeners set the final visibility and icons, so a button's look can change a few hundred
 * milliseconds after a call returns. Two fields gate input: a running delete-icon frame animation
 * makes the bar swallow touches, and mDeleteBtnAnimating stops setNotesDetailViewMode from showing
 * the operate buttons while operateButtonShowAnimation is still running.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.notes.NotesActivity;
import com.mitara.notes.R;
import com.mitara.notes.state.module.NotesStateMachine.STATES;

/*
 * custom titlebar widget,it contain several buttons
 * you can control each button's status, including visibility and click listener
 */
public class NotesTitleBar extends RelativeLayout {

    /**
     * Back button in detail and edit modes; its background and text switch between a "back" style
     * and a "list" style depending on how the note was opened.
     */
    private TextView mBackCancelButton;
    /**
     * Shares one slot between the delete icon in detail mode and the insert icon in edit mode; the
     * mode methods and animation listeners swap its image.
     */
    private ImageView mDeleteInsertButton;
    /**
     * Shares one slot with the delete/insert icon: in the mode methods shown here, whenever the
     * delete/insert and send/finish buttons are made visible, this one is set GONE.
     */
    private ImageView mAddButton;
    private ImageView mSendFinishButton;
    private TextView mTitleTextView;
    private ImageView mMoreButton;

    /**
     * Frame animation started by startDeleteTitleAnimation; while it is non-null and running,
     * onInterceptTouchEvent takes every touch, and each detail or edit mode method resets it to
     * null.
     */
    private AnimationDrawable mDeleteAnimaition;

    private NotesActivity mActivity;
    /**
     * True from the start of operateButtonShowAnimation's add-button fade-out until its fade-in of
     * the operate buttons ends, so setNotesDetailViewMode does not fight that sequence over
     * visibility.
     */
    private boolean mDeleteBtnAnimating = false;

    public NotesTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as root attaches the inflated children directly to the bar, so findViewById
        // on the returned view finds them.
        LayoutInflater mInflater = LayoutInflater.from(context);
        View actionbar = mInflater.inflate(R.layout.notes_titlebar, this);

        mBackCancelButton = (TextView) actionbar.findViewById(R.id.back_cancel_button);
        mDeleteInsertButton  = (ImageView) actionbar.findViewById(R.id.delete_insert_button);
        mAddButton  = (ImageView) actionbar.findViewById(R.id.add_button);
        mSendFinishButton = (ImageView) actionbar.findViewById(R.id.send_finish_button);
        mTitleTextView = (TextView) actionbar.findViewById(R.id.app_title);
        mMoreButton = (ImageView) actionbar.findViewById(R.id.more_button);

        // The bar must be created with a NotesActivity as its context, or this cast throws
        // ClassCastException and the view cannot be built.
        mActivity = (NotesActivity) getContext();
    }

    /**
     * Fires the back button's own listener in code, so callers get the same behaviour as a real
     * tap.
     */
    public void performBackClick() {
        if (mBackCancelButton != null) {
            mBackCancelButton.performClick();
        }
    }

    public void setOnMoreClickListener(OnClickListener listener) {
        mMoreButton.setOnClickListener(listener);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        mBackCancelButton.setOnClickListener(listener);
    }

    public void setOnAddClickListener(OnClickListener listener) {
        mAddButton.setOnClickListener(listener);
    }

    public void setOnDelOrAddPicClickListener(OnClickListener listener) {
        mDeleteInsertButton.setOnClickListener(listener);
    }

    public void setOnSendOrFinishClickListener(OnClickListener listener) {
        mSendFinishButton.setOnClickListener(listener);
    }

    /**
     * Hides back, delete/insert and send/finish, and shows the title and more button. The add
     * button is made visible only when the previous state is neither CreateOrEditState nor
     * DetailState; coming back from those states leaves its visibility as it was.
     */
    public void setNotesListMode() {
        mBackCancelButton.setVisibility(View.GONE);

        mDeleteInsertButton.setVisibility(View.GONE);
        mSendFinishButton.setVisibility(View.GONE);
        if (mActivity.getPreviousNotesState() != STATES.CreateOrEditState
                && mActivity.getPreviousNotesState() != STATES.DetailState) {
            mAddButton.setVisibility(View.VISIBLE);
        }
        mTitleTextView.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.VISIBLE);
        enableButtonInAnimating();
    }

    /**
     * Hides the operate buttons and shows the title, but leaves back, add and more unchanged, then
     * makes add and more clickable again.
     */
    public void setCancelDeleteNotesListMode() {
        mDeleteInsertButton.setVisibility(View.GONE);
        mSendFinishButton.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.VISIBLE);
        enableButtonInAnimating();
    }

    /**
     * Same steps as setCancelDeleteNotesListMode; only the operate buttons, the title and the
     * clickable state are touched.
     */
    public void setNotesListDeleteMode() {
        mDeleteInsertButton.setVisibility(View.GONE);
        mSendFinishButton.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.VISIBLE);
        enableButtonInAnimating();
    }

    /**
     * isEditFromIntent picks the back button's style: true gives the btn_back background with
     * "back" text, false gives note_button_back with "list" text.
     */
    public void setNotesDetailViewMode(boolean isEditFromIntent, boolean needAnim) {
        if (isEditFromIntent) {
            mBackCancelButton.setBackgroundResource(R.drawable.btn_back);
        } else {
            mBackCancelButton.setBackgroundResource(R.drawable.note_button_back);
        }
        if (isEditFromIntent) {
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_back));
        } else {
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_list));
        }
        mBackCancelButton.setVisibility(View.VISIBLE);
        mAddButton.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        // While operateButtonShowAnimation is running, its listeners own the operate buttons'
        // visibility and icons, so this block is skipped entirely.
        if (!mDeleteBtnAnimating) {
            mSendFinishButton.setVisibility(View.VISIBLE);
            mDeleteInsertButton.setVisibility(View.VISIBLE);
            if (needAnim) {
                // Swaps icons through a fade instead of setting them directly; it does nothing if
                // the previous state was NotesListState.
                OperateButtonSwitchAnimation();
            } else {
                mSendFinishButton.setImageResource(R.drawable.send_button_background);
                mDeleteInsertButton.setImageResource(R.drawable.batch_delete_back);
            }
        }
        // Clearing the frame animation reference stops onInterceptTouchEvent from blocking touches
        // after the mode change.
        mDeleteAnimaition = null;

        mMoreButton.setVisibility(View.GONE);
    }

    /**
     * The "back" style is used only for a fresh create intent (isRunningOnNewIntent false and
     * isCreateIntent true); every other combination gets the "list" style. The insert and complete
     * icons are always set here, without animation.
     */
    public void initNotesDetailEditMode(boolean isRunningOnNewIntent, boolean isCreateIntent) {
        mSendFinishButton.setVisibility(View.VISIBLE);
        mDeleteInsertButton.setVisibility(View.VISIBLE);
        if (!isRunningOnNewIntent && isCreateIntent) {
            mBackCancelButton.setBackgroundResource(R.drawable.btn_back);
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_back));
        } else {
            mBackCancelButton.setBackgroundResource(R.drawable.note_button_back);
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_list));
        }
        mBackCancelButton.setVisibility(View.VISIBLE);
        mAddButton.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        mDeleteAnimaition = null;
        mDeleteInsertButton.setImageResource(R.drawable.insert_button_background);
        mSendFinishButton.setImageResource(R.drawable.insert_complete);

        mMoreButton.setVisibility(View.GONE);
    }

    /**
     * Same back-button choice as setNotesDetailViewMode, but it always shows the insert and
     * complete icons and ignores mDeleteBtnAnimating.
     */
    public void setNotesDetailEditMode(boolean isEditFromIntent, boolean needAnim) {
        if (isEditFromIntent) {
            mBackCancelButton.setBackgroundResource(R.drawable.btn_back);
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_back));
        } else {
            mBackCancelButton.setBackgroundResource(R.drawable.note_button_back);
            mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_list));
        }

        mBackCancelButton.setVisibility(View.VISIBLE);
        mAddButton.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        mDeleteAnimaition = null;
        if (needAnim) {
            OperateButtonSwitchAnimation();
        } else {
            mDeleteInsertButton.setImageResource(R.drawable.insert_button_background);
            mSendFinishButton.setImageResource(R.drawable.insert_complete);
        }

        mSendFinishButton.setVisibility(View.VISIBLE);
        mDeleteInsertButton.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.GONE);
    }

    public void setTitleGone() {
        mTitleTextView.setVisibility(View.GONE);
    }

    /**
     * Only the more and add buttons are made unclickable; the back and operate buttons stay
     * clickable during transitions.
     */
    public void disableButtonInAnimating() {
        mMoreButton.setClickable(false);
        mAddButton.setClickable(false);
    }

    public void enableButtonInAnimating() {
        mMoreButton.setClickable(true);
        mAddButton.setClickable(true);
    }

    /**
     * Base fade of 150 ms; several callers override the duration or add a start offset after
     * getting it.
     */
    private Animation getAlphaAnimation (float fromAlpha, float toAlpha) {
        final AlphaAnimation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnim.setDuration(150);
        return alphaAnim;
    }

    /**
     * Translates on X only, over 300 ms. flyToLeft true slides from distance back to 0 (for
     * example from +120 px to its place), false slides from its place to +distance.
     */
    private  Animation getButtonSlideAnim(boolean flyToLeft, int distance) {
        Animation rtnAnim = null;
        if (flyToLeft) {
            rtnAnim = new TranslateAnimation(distance,0,0,0);
        } else {
            rtnAnim = new TranslateAnimation(0,distance,0,0);
        }
        rtnAnim.setDuration(300);
        return rtnAnim;
    }

    public View getSendButton() {
        return mSendFinishButton;
    }

    public View getDeleteFinishButton() {
        return mDeleteInsertButton;
    }

    /**
     * The del_btn_anim resource must inflate to an AnimationDrawable, or the cast throws
     * ClassCastException.
     */
    public void startDeleteTitleAnimation() {
        mDeleteInsertButton.setImageResource(R.anim.del_btn_anim);
        mDeleteAnimaition = (AnimationDrawable) mDeleteInsertButton.getDrawable();
        mDeleteAnimaition.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this bar instead of its buttons, so nothing in the
        // title bar can be pressed until the frame animation finishes or a mode method clears it.
        if (mDeleteAnimaition != null && mDeleteAnimaition.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * The back button is set VISIBLE before animating so the fade-in is drawn. Timeline with a 120
     * px wide button: the slide from +120 px runs from 50 ms to 250 ms, and the fade from 0 to 1
     * runs from 100 ms to 250 ms, so both end together.
     */
    public void backCancelShowTransAnimation() {
        mBackCancelButton.setText(getContext().getText(R.string.detail_actionbar_list));
        mBackCancelButton.setVisibility(View.VISIBLE);
        AnimationSet showTransAnimSet = new AnimationSet(true);
        AlphaAnimation alpha = (AlphaAnimation) getAlphaAnimation(0, 1);
        TranslateAnimation trans = (TranslateAnimation) getButtonSlideAnim(true, mBackCancelButton.getWidth());
        alpha.setStartOffset(100);
        trans.setDuration(200);
        trans.setStartOffset(50);
        trans.setInterpolator(new AccelerateDecelerateInterpolator());
        showTransAnimSet.addAnimation(alpha);
        showTransAnimSet.addAnimation(trans);
        mBackCancelButton.startAnimation(showTransAnimSet);
    }

    /**
     * The fade-out lasts 150 ms and the slide to +width lasts 300 ms; the button is set GONE only
     * when the whole set ends at 300 ms.
     */
    public void backCancelHideTransAnimation() {
        AnimationSet showTransAnimSet = new AnimationSet(true);
        AlphaAnimation alpha = (AlphaAnimation) getAlphaAnimation(1, 0);
        TranslateAnimation trans = (TranslateAnimation) getButtonSlideAnim(false, mBackCancelButton.getWidth());
        trans.setInterpolator(new DecelerateInterpolator());
        showTransAnimSet.addAnimation(alpha);
        showTransAnimSet.addAnimation(trans);
        showTransAnimSet.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackCancelButton.setVisibility(View.GONE);
            }
        });
        mBackCancelButton.startAnimation(showTransAnimSet);
    }

    /**
     * Fades the back button out in 150 ms, then sets it GONE in the end listener so it keeps its
     * space until the fade is done.
     */
    private void backCancelHideAnim() {
        AlphaAnimation hide = (AlphaAnimation) getAlphaAnimation(1, 0);
        hide.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackCancelButton.setVisibility(View.GONE);
            }
        });
        mBackCancelButton.startAnimation(hide);
    }

    /**
     * Sets VISIBLE first so the 150 ms fade-in from alpha 0 is actually drawn.
     */
    private void backCancelShowAnim() {
        AlphaAnimation show = (AlphaAnimation) getAlphaAnimation(0, 1);
        mBackCancelButton.setVisibility(View.VISIBLE);
        mBackCancelButton.startAnimation(show);
    }

    public void addButtonShowAnim() {
        AlphaAnimation show = (AlphaAnimation) getAlphaAnimation(0, 1);
        mAddButton.setVisibility(View.VISIBLE);
        mAddButton.startAnimation(show);
    }

    /**
     * Fades the add button out in 150 ms and sets it GONE only when the fade ends.
     */
    private void addButtonGoneAnimation() {
        AlphaAnimation addButtonAnim = (AlphaAnimation) getAlphaAnimation(1, 0);
        addButtonAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAddButton.setVisibility(View.GONE);
            }
        });
        mAddButton.startAnimation(addButtonAnim);
    }

    /**
     * Fades both operate buttons out, swaps their icons to match the current state
     * (CreateOrEditState gives insert and complete, DetailState gives delete and send), then fades
     * both in. Any other current state keeps the old icons but still fades them back in.
     */
    private void OperateButtonSwitchAnimation() {
        if (mActivity.getPreviousNotesState() != STATES.NotesListState) {
            final AlphaAnimation showAnim = (AlphaAnimation) getAlphaAnimation(0, 1);
            final AlphaAnimation hideAnim = (AlphaAnimation) getAlphaAnimation(1, 0);
            // A separate instance without a listener is used for the send button, so the icon swap
            // and the fade-in run once, when the delete/insert button's fade ends.
            final AlphaAnimation hideAnimNoListener = (AlphaAnimation) getAlphaAnimation(1, 0);
            hideAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mActivity.getCurrentNoteState() == STATES.CreateOrEditState) {
                        mDeleteInsertButton.setImageResource(R.drawable.insert_button_background);
                        mSendFinishButton.setImageResource(R.drawable.insert_complete);
                    } else if (mActivity.getCurrentNoteState() == STATES.DetailState) {
                        mSendFinishButton.setImageResource(R.drawable.send_button_background);
                        mDeleteInsertButton.setImageResource(R.drawable.batch_delete_back);
                    }
                    mDeleteInsertButton.startAnimation(showAnim);
                    mSendFinishButton.startAnimation(showAnim);
                }
            });
            mDeleteInsertButton.startAnimation(hideAnim);
            mSendFinishButton.startAnimation(hideAnimNoListener);
        }
    }

    /*
     * show or hide mMoreButton with a fade animation
     */
    public void moreButtonAnimation(final boolean isShow) {
        // Showing waits 150 ms, then fades in over 150 ms (300 ms in all); hiding fades out over
        // 100 ms right away. The visibility itself is set only in the end listener.
        AlphaAnimation animation;
        if (isShow) {
            animation = (AlphaAnimation) getAlphaAnimation(0, 1);
            animation.setDuration(150);
        } else {
            animation = (AlphaAnimation) getAlphaAnimation(1, 0);
            animation.setDuration(100);
        }
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShow) {
                    mMoreButton.setVisibility(View.VISIBLE);
                } else {
                    mMoreButton.setVisibility(View.GONE);
                }
            }
        });
        if (isShow) {
            animation.setStartOffset(150);
        }
        // The animation is attached with setAnimation and then begun with startNow, rather than
        // through startAnimation.
        mMoreButton.setAnimation(animation);
        animation.startNow();
    }

    /**
     * Fades the add button out over 150 ms, then brings in the operate buttons with icons for the
     * current note state and fades them in over 150 ms, so about 300 ms in all.
     */
    public void operateButtonShowAnimation() {
        AlphaAnimation hide = (AlphaAnimation) getAlphaAnimation(1, 0);
        hide.setDuration(150);
        hide.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The operate buttons are hidden and the flag is raised as soon as the fade
                // begins, so setNotesDetailViewMode leaves them alone until the sequence finishes.
                mSendFinishButton.setVisibility(View.GONE);
                mDeleteInsertButton.setVisibility(View.GONE);
                mDeleteBtnAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAddButton.setVisibility(View.GONE);
                mSendFinishButton.setVisibility(View.VISIBLE);
                mDeleteInsertButton.setVisibility(View.VISIBLE);
                if (mActivity.getCurrentNoteState() == STATES.CreateOrEditState) {
                    mDeleteInsertButton.setImageResource(R.drawable.insert_button_background);
                    mSendFinishButton.setImageResource(R.drawable.insert_complete);
                } else if (mActivity.getCurrentNoteState() == STATES.DetailState) {
                    mSendFinishButton.setImageResource(R.drawable.send_button_background);
                    mDeleteInsertButton.setImageResource(R.drawable.batch_delete_back);
                }
                AnimationListener animationListener = new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDeleteBtnAnimating = false;
                    }
                };
                // One animation instance drives both buttons, so its listener clears
                // mDeleteBtnAnimating when the fade-in ends.
                Animation alphaAanimation = getAlphaAnimation(0, 1);
                alphaAanimation.setAnimationListener(animationListener);
                mSendFinishButton.startAnimation(alphaAanimation);
                mDeleteInsertButton.startAnimation(alphaAanimation);
            }
        });
        mAddButton.startAnimation(hide);
    }

   /**
    * Reverse of operateButtonShowAnimation: fades the operate buttons out over 150 ms, then sets
    * them GONE and fades the add button in over 150 ms.
    */
   public void operateButtonHideAnimation() {
        AlphaAnimation hide = (AlphaAnimation) getAlphaAnimation(1, 0);
        final AlphaAnimation hideNoListener = (AlphaAnimation) getAlphaAnimation(1, 0);
        hide.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSendFinishButton.setVisibility(View.GONE);
                mDeleteInsertButton.setVisibility(View.GONE);
                AlphaAnimation addShow = (AlphaAnimation) getAlphaAnimation(0, 1);
                // Clears any pressed state left on the add button, so it does not reappear looking
                // pressed.
                mAddButton.setPressed(false);
                mAddButton.setVisibility(View.VISIBLE);
                mAddButton.startAnimation(addShow);
            }
        });
        mSendFinishButton.startAnimation(hide);
        mDeleteInsertButton.startAnimation(hideNoListener);
   }
}
