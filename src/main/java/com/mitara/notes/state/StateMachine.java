package com.mitara.notes.state;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat state machine whose messages are handled on the given looper. A transition asked for while
 * a message is processed takes place after it: exit() of the old state while it is still current,
 * then enter() with the new state current.
 */
public class StateMachine {

    private final String mName;
    private final List<IState> mStates = new ArrayList<IState>();
    private final Handler mHandler;
    private IState mInitialState;
    private IState mCurrentState;
    private IState mDestState;
    private boolean mQuit;

    protected StateMachine(String name, Looper looper) {
        mName = name;
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Messages handled before start() or after quit() are dropped.
                if (mCurrentState == null) {
                    return;
                }
                mCurrentState.processMessage(msg);
                // Transitions are applied only after a handled message. A transitionTo() from
                // outside processMessage waits for the next message.
                performTransitions();
            }
        };
    }

    public String getName() {
        return mName;
    }

    protected void addState(IState state) {
        if (!mStates.contains(state)) {
            mStates.add(state);
        }
    }

    protected void setInitialState(IState state) {
        mInitialState = state;
    }

    /**
     * Makes the initial state current at once; its enter() runs on the looper.
     */
    public void start() {
        // start() may follow quit(), and begins again from the initial state.
        mQuit = false;
        mCurrentState = mInitialState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Messages queued before start() are processed before this enter(). If one of them
                // has already moved to another state, enter() is skipped.
                if (mCurrentState != null && mCurrentState == mInitialState) {
                    mCurrentState.enter();
                }
            }
        });
    }

    protected void transitionTo(IState destState) {
        mDestState = destState;
    }

    /**
     * Stops handling messages once the current one is done; the looper itself goes on.
     */
    protected void quit() {
        mQuit = true;
    }

    public IState getCurrentState() {
        return mCurrentState;
    }

    public void sendMessage(Message msg) {
        // Sends a copy, so the caller keeps its own Message.
        mHandler.sendMessage(Message.obtain(msg));
    }

    private void performTransitions() {
        // Cleared before use, so each transition request acts once.
        IState dest = mDestState;
        mDestState = null;
        // A state never given to addState, or the current state itself, is ignored: no exit() and
        // no enter().
        if (dest != null && dest != mCurrentState && mStates.contains(dest)) {
            mCurrentState.exit();
            mCurrentState = dest;
            mCurrentState.enter();
        }
        // Quit is checked after the transition, so a state just entered is exited again at once.
        if (mQuit) {
            mCurrentState.exit();
            mCurrentState = null;
            // Also drops a still-pending start() runnable.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
