/*
 * Base fragment that listens for the state machine's enter and exit events and logs each one while
 * DEBUG is set. It also holds a transition Animator in mTransactionAnimation, which subclasses can
 * set, so that callers can check whether a transition is still running.
 */
package com.mitara.notes.state.module;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;

import com.mitara.notes.state.IState;
import com.mitara.notes.utils.NotesDebug;

public class StateMachineFragment extends Fragment implements NotesStateMachine.NotesStateChangeListener {

    private static final String TAG = "StateMachineFragment";
    private static final boolean DEBUG = true;

    protected Animator mTransactionAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStateEnter(IState iState) {
        if (DEBUG)
            NotesDebug.d(TAG + "onStateEnter    " + iState.getName());
    }

    @Override
    public void onStateExit(IState iState) {
        if (DEBUG)
            NotesDebug.d(TAG + "onStateExit     " + iState.getName());
    }

    /**
     * Returns false when no animator has been set, and also once the animator has finished.
     */
    public boolean isTransactionRunning() {
        return mTransactionAnimation != null && mTransactionAnimation.isRunning();
    }

}
