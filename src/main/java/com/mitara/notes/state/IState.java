package com.mitara.notes.state;

import android.os.Message;

/**
 * Contract for one state; processMessage returns HANDLED or NOT_HANDLED so the machine can decide
 * what happens to the message next.
 */
public interface IState {

    /**
     * True if the message was handled.
     */
    static final boolean HANDLED = true;

    /**
     * False if the message was not handled.
     */
    static final boolean NOT_HANDLED = false;

    /**
     * State entered.
     */
    void enter();

    /**
     * State exited.
     */
    void exit();

    /**
     * Process message.
     *
     * @param msg
     * @return HANDLED if processed and NOT_HANDLED otherwise
     */
    boolean processMessage(Message msg);

    /**
     * Name of state for debugging purposes.
     *
     * @return name of state.
     */
    String getName();
}
