package com.mitara.notes.state;

import android.os.Message;

/**
 * Base of a state: enter and exit do nothing and no message is handled, so a subclass overrides
 * only what it needs.
 */
public class State implements IState {

    protected State() {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        // Unhandled by default. StateMachine does not read this return value.
        return NOT_HANDLED;
    }

    /**
     * The simple class name, so that a state class named after a constant can be looked up by it.
     */
    @Override
    public String getName() {
        String name = getClass().getName();
        // "Outer$Inner" gives "Inner". A top-level class has no '$', so lastIndexOf gives -1 and
        // the full name with its package is returned.
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
