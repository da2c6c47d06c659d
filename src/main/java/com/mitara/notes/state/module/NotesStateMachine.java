/*
 * A four-state machine for the notes screens. Each NotesState handles TRANSLATE by moving to the
 * state named in msg.obj and QUITE by quitting, and then passes the message on to the base State.
 * Entering or exiting a state notifies the registered NotesStateChangeListeners, and setState
 * records the state being left so that getPreviousNotesState can report it. Lookups convert the
 * current state's name to a STATES constant with valueOf, and from that constant to the matching
 * state object.
 */
package com.mitara.notes.state.module;

import android.os.Looper;
import android.os.Message;

import com.mitara.notes.state.IState;
import com.mitara.notes.state.State;
import com.mitara.notes.state.StateMachine;

import java.util.ArrayList;
import java.util.List;

public class NotesStateMachine extends StateMachine {
    private static final boolean DEBUG = true;

    /**
     * These are the message what codes that NotesState.processMessage acts on: TRANSLATE expects a
     * STATES value in msg.obj, and QUITE needs nothing else.
     */
    public static final int TRANSLATE = 0x1000;
    public static final int QUITE = 0x1001;

    {
        // This initializer runs after super(TAG, ...) returns and before the rest of the
        // constructor, so the state objects and the listener list already exist when addState is
        // called. NotesInitState also serves as the previous state until the first transition.
        mPreviousST = STATES.NotesInitState;

        mNotesInitState = new NotesInitState();
        mNotesListState = new NotesListState();
        mEditState = new CreateOrEditState();
        mDetailState = new DetailState();
        mChangeListeners = new ArrayList<NotesStateChangeListener>();
    }

    private static final String TAG = "NotesStateMachine";

    /**
     * Each constant name must equal the name reported by the matching state object, because
     * valueOf converts from one to the other.
     */
    public enum STATES {
        NotesInitState, NotesListState, CreateOrEditState, DetailState,
    };

    /**
     * Called from execEnter and execExit with the machine's current state.
     */
    public interface NotesStateChangeListener {
        public void onStateEnter(IState state);
        public void onStateExit(IState state);
    }

    private STATES mPreviousST;

    private NotesState mNotesInitState;
    private NotesState mNotesListState;
    private NotesState mEditState;
    private NotesState mDetailState;

    private List<NotesStateChangeListener> mChangeListeners;

    public NotesStateMachine() {
        super(TAG, Looper.getMainLooper());
        addState(mNotesInitState);
        addState(mNotesListState);
        addState(mEditState);
        addState(mDetailState);
        setInitialState(mNotesInitState);
        start();
    }

    public void registerStateChangeListener(NotesStateChangeListener l) {
        // Duplicates are ignored, so a listener gets one callback per event however many times it
        // registers, and a single unregister removes it.
        if (!mChangeListeners.contains(l)) {
            mChangeListeners.add(l);
        }
    }

    public void unregisterStateChangeListener(NotesStateChangeListener l) {
        // Removing a listener that was never registered does nothing.
        mChangeListeners.remove(l);
    }

    private void setState(STATES states) {
        // The state being left is recorded before the transition, so after NotesListState then
        // DetailState, getPreviousNotesState returns NotesListState. It is recorded even when the
        // target is the same as the current state.
        mPreviousST = getSTATES();
        switch (states) {
            case NotesListState:
                transitionTo(mNotesListState);
                break;
            case CreateOrEditState:
                transitionTo(mEditState);
                break;
            case DetailState:
                transitionTo(mDetailState);
                break;
            case NotesInitState:
                transitionTo(mNotesInitState);
                break;
            default:
                break;
        }
    }

    public IState getCurrentNotesState() {
        return super.getCurrentState();
    }

    public STATES getPreviousNotesState() {
        return mPreviousST;
    }

    public NotesState getNotesState() {
        NotesState ns;
        // Maps the current state's name to its state object; the default branch falls back to the
        // init state.
        switch (STATES.valueOf(getCurrentState().getName())) {
            case NotesListState:
                ns = mNotesListState;
                break;
            case CreateOrEditState:
                ns = mEditState;
                break;
            case DetailState:
                ns = mDetailState;
                break;
            case NotesInitState:
                ns = mNotesInitState;
                break;
            default:
                ns = mNotesInitState;
        }
        return ns;
    }

    public STATES getSTATES() {
        // setState uses this to capture the state that is being left.
        STATES st = STATES.valueOf(getCurrentState().getName());
        return st;
    }

    private void execEnter(NotesState ns) {
        for (NotesStateChangeListener listener : mChangeListeners) {
            // Each non-null listener is notified only while the machine's current state has the
            // same name as ns, and the callback receives that current state.
            if (listener != null && getCurrentState().getName().equals(ns.getName())) {
                listener.onStateEnter(getCurrentNotesState());
            }
        }
    }

    private void execExit(NotesState ns) {
        for (NotesStateChangeListener listener : mChangeListeners) {
            // This uses the same name check as execEnter, so no exit callback is made when the
            // current state differs from ns.
            if (listener != null && getCurrentState().getName().equals(ns.getName())) {
                listener.onStateExit(getCurrentNotesState());
            }
        }
    }

    /**
     * Shared behaviour for all four states. The subclasses add nothing, so every state handles
     * messages in the same way and the states differ only in their class.
     */
    abstract class NotesState extends State {

        // Called when a state is entered.
        @Override
        public void enter() {
            execEnter(this);
        }

        // Called when a state is exited.
        @Override
        public void exit() {
            execExit(this);
        }

        // Called for process messages that occur while in the state.
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case TRANSLATE:
                    // msg.obj holds the STATES value that NotesStateController.setState puts
                    // there.
                    setState((STATES) msg.obj);
                    break;
                case QUITE:
                    quit();
                    break;
                default:
                    break;
            }
            // The return value comes from the base State; TRANSLATE and QUITE have already been
            // acted on, whatever it returns.
            return super.processMessage(msg);
        }
    }

    class NotesInitState extends NotesState {
    }

    class NotesListState extends NotesState {
    }

    class CreateOrEditState extends NotesState {
    }

    class DetailState extends NotesState {
    }

}
