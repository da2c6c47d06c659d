/*
 * Generic wrappers that cast lookup and inflate results to the caller's expected type; the casts
 * are unchecked, so a wrong type fails with ClassCastException at the caller's assignment.
 */
package com.mitara.notes.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtily {

    public static <T> T findViewById(Activity ac, int id) {
        return (T) ac.findViewById(id);
    }

    public static <T> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static <T> T inflate(LayoutInflater inflater, int viewResId, ViewGroup group) {
        return (T) inflater.inflate(viewResId, group);
    }
}
