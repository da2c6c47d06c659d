/*
 * A static facade over the Agent singleton: each event method turns a string resource id into its
 * text, then forwards it with the other arguments, so callers pass ids rather than literal
 * strings.
 */
package com.mitara.notes.utils;

import android.app.Application;

import com.mitara.notes.NotesApplication;

import mitara.app.tracker.Agent;

public class Tracker {

    private static Agent agent() {
        return Agent.getInstance();
    }

    /**
     * Needs NotesApplication's context to be available, and an id with no string resource throws
     * from getString.
     */
    private static String getString(int resId) {
        return  NotesApplication.getNotesContext().getResources().getString(resId);
    }

    public static void init(Application application) {
        agent().init(application);
    }

    public static void flush() {
        agent().flush();
    }

    public static void onClick(int actionName, String subTag) {
        agent().onClick(getString(actionName), subTag);
    }

    public static void onStatusDataDeleted(int actionName, String subTag) {
        agent().onStatusDataDeleted(getString(actionName), subTag);
    }

    public static void onStatusDataChanged(int actionName, String subTag, String data) {
        agent().onStatusDataChanged(getString(actionName), subTag, data);
    }

}
