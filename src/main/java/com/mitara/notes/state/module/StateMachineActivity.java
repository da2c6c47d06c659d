/*
 * Base activity that gives each subclass its own NotesStateController, created in onCreate; the
 * field stays null until super.onCreate has run.
 */
package com.mitara.notes.state.module;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class StateMachineActivity extends FragmentActivity {

    protected NotesStateController mNotesStateController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotesStateController = new NotesStateController();
    }

}
