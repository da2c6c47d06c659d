package com.mitara.notes;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Owns the list and detail fragments of NotesActivity: both live in fragment_container and only
 * one of them is shown.
 */
public class FragmentHelper {
    /**
     * These tags are how a recreated activity and switchFragment find the two fragments again, so
     * they must stay distinct.
     */
    static final String TAG_LIST = "notes_list";
    static final String TAG_DETAIL = "notes_detail";

    private FragmentManager mFragmentManager;
    private ListFragment mListFragment;
    private DetailFragment mDetailFragment;

    public FragmentHelper(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Finds the fragments a recreated activity got back, or adds both; the detail fragment gets
     * an empty argument bundle that NotesActivity fills later.
     */
    public void instanceFragment() {
        mListFragment = (ListFragment) mFragmentManager.findFragmentByTag(TAG_LIST);
        mDetailFragment = (DetailFragment) mFragmentManager.findFragmentByTag(TAG_DETAIL);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mListFragment == null) {
            mListFragment = new ListFragment();
            transaction.add(R.id.fragment_container, mListFragment, TAG_LIST);
        }
        if (mDetailFragment == null) {
            mDetailFragment = new DetailFragment();
            // The empty bundle lets ListFragment.showNote put values into getArguments() without a
            // null check.
            mDetailFragment.setArguments(new Bundle());
            transaction.add(R.id.fragment_container, mDetailFragment, TAG_DETAIL);
            // The detail fragment starts hidden, so only the list shows at first.
            transaction.hide(mDetailFragment);
        }
        transaction.commit();
        // This runs the commit now, so findFragmentByTag and isHidden see both fragments as soon
        // as this returns.
        mFragmentManager.executePendingTransactions();
    }

    public ListFragment getListFragment() {
        return mListFragment;
    }

    public DetailFragment getDetailFragment() {
        return mDetailFragment;
    }

    public void showList() {
        mFragmentManager.beginTransaction().hide(mDetailFragment).show(mListFragment).commit();
    }

    public void showDetail() {
        mFragmentManager.beginTransaction().hide(mListFragment).show(mDetailFragment).commit();
    }

    /**
     * Shows the given fragment and hides the other one, unless it is already showing; the tokens
     * are R.id values that createAnimator turns into animators.
     */
    static void switchFragment(FragmentManager fm, Fragment show, int enterToken, int exitToken) {
        // Pending commits are flushed first so that isHidden reflects them.
        fm.executePendingTransactions();
        // If the fragment is already showing, nothing is done and no animation plays.
        if (!show.isHidden()) {
            return;
        }
        // The fragment to hide is the other one: showing the list hides the detail, and showing
        // any other fragment hides the list.
        Fragment hide = fm.findFragmentByTag(TAG_LIST.equals(show.getTag()) ? TAG_DETAIL : TAG_LIST);
        // The tokens are R.id values, not animator resources. They reach onCreateAnimator as
        // nextAnim, so each fragment must route them through createAnimator.
        fm.beginTransaction().setCustomAnimations(enterToken, exitToken).hide(hide).show(show)
                .commit();
    }

    /**
     * Transactions name their animations by the R.id tokens slide_in_from_left/right,
     * slide_out_to_left/right and detail_note_scale; other values give no animation.
     */
    static Animator createAnimator(Fragment fragment, int token) {
        View view = fragment.getView();
        // A fragment without a view, or a zero token, gets no custom animator.
        if (view == null || token == 0) {
            return null;
        }
        // Slides cover the full screen width. At 1080 pixels, slide_in_from_left moves from -1080
        // to 0.
        float width = view.getResources().getDisplayMetrics().widthPixels;
        Animator animator;
        if (token == R.id.slide_in_from_left) {
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -width, 0);
        } else if (token == R.id.slide_in_from_right) {
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, width, 0);
        } else if (token == R.id.slide_out_to_left) {
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, -width);
        } else if (token == R.id.slide_out_to_right) {
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, width);
        } else if (token == R.id.detail_note_scale) {
            AnimatorSet set = new AnimatorSet();
            // The view grows from 80% to full size while fading in from transparent.
            set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0.8f, 1f),
                    ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.8f, 1f),
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
            animator = set;
        } else {
            return null;
        }
        animator.setDuration(view.getResources().getInteger(R.integer.transit_duration));
        animator.setInterpolator(AnimationUtils.loadInterpolator(view.getContext(),
                R.interpolator.decelerate_cubic));
        return animator;
    }
}
