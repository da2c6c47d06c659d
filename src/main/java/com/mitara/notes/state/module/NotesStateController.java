/*
 * Front end to a NotesStateMachine that it creates for itself. setState turns a STATES value into
 * a TRANSLATE message, quite sends QUITE, and the getters read the machine's current and previous
 * states. mLastStates filters out repeated requests, so asking again for the state last requested
 * sends nothing. quite clears that filter, so the next setState sends its message whatever it asks
 * for.
 */
package com.mitara.notes.state.module;

import android.os.Message;

import com.mitara.notes.state.IState;
import com.mitara.notes.state.module.NotesStateMachine.NotesState;
import com.mitara.notes.state.module.NotesStateMachine.NotesStateChangeListener;
import com.mitara.notes.state.module.NotesStateMachine.STATES;

public class NotesStateController {

    private NotesStateMachine mNotesStateMachine = new NotesStateMachine();
    private STATES mLastStates;

    public void setState(STATES states) {
        // This compares against the last requested state, not the machine's current state; for
        // example, calling setState(DetailState) twice in a row sends only one message.
        if (states != mLastStates) {
            mLastStates = states;
            Message message = new Message();
            message.obj = states;
            message.what = NotesStateMachine.TRANSLATE;
            mNotesStateMachine.sendMessage(message);
        }
    }

    public STATES getPreviousNotesState() {
        return mNotesStateMachine.getPreviousNotesState();
    }

    public void quite() {
        // Clearing the filter means that a setState made after quitting sends its message even
        // when it names the same state as before.
        mLastStates = null;
        Message message = new Message();
        message.what = NotesStateMachine.QUITE;
        mNotesStateMachine.sendMessage(message);
    }

    public IState getCurrentState() {
        return mNotesStateMachine.getCurrentNotesState();
    }

    public STATES getCurrentNoteState() {
        IState state = getCurrentState();
        if (state != null) {
            // This relies on the state's name being equal to a STATES constant name; valueOf
            // throws IllegalArgumentException for any other name.
            return STATES.valueOf(state.getName());
        }
        return null;
    }

    public NotesState getNotesState() {
        return mNotesStateMachine.getNotesState();
    }

    public void registerStateChangeListener(NotesStateChangeListener l) {
        mNotesStateMachine.registerStateChangeListener(l);
    }

    public void unregisterStateChangeListener(NotesStateChangeListener l) {
        mNotesStateMachine.unregisterStateChangeListener(l);
    }
}
