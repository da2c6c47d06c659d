/*
 * Base activity that sets a custom closing animation and invokes hidden Activity heap-trim methods
 * by reflection. On finish it takes an enter/exit animation pair from an intent extra, and on
 * create and destroy it invokes cancelTrimHeap and scheduleTrimHeap, logging any failure instead
 * of throwing.
 */
package com.mitara.notes;

import android.os.Bundle;

import com.mitara.notes.state.module.StateMachineActivity;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.ReflectionUtils;
import com.mitara.notes.utils.Tracker;

import java.lang.reflect.Method;

public class BaseActivity extends StateMachineActivity {

    @Override
    public void finish() {
        super.finish();
        if (getIntent() != null) {
            int[] animRes = getIntent().getIntArrayExtra("mitara.intent.extra.ANIM_RESOURCE_ID");
            if (animRes != null) {
                // This must come after super.finish() so the transition applies to this closing
                // activity; index 0 is the enter animation and index 1 the exit animation.
                overridePendingTransition(animRes[0], animRes[1]);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any reflection failure is caught and logged, so onCreate still completes normally.
        try {
            Method cancelTrimHeap = ReflectionUtils.getMethod("android.app.Activity", "cancelTrimHeap", null);
            if (cancelTrimHeap != null) {
                cancelTrimHeap.setAccessible(true);
                cancelTrimHeap.invoke(this);
            }
        } catch (Exception e) {
            NotesDebug.log("cancelTrimHeap error", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Method scheduleTrimHeap = ReflectionUtils.getMethod("android.app.Activity", "scheduleTrimHeap", null);
            if (scheduleTrimHeap != null) {
                scheduleTrimHeap.setAccessible(true);
                scheduleTrimHeap.invoke(this);
            }
        } catch (Exception e) {
            NotesDebug.log("scheduleTrimHeap error", e);
        }
        // This runs even when the reflective call fails, because that exception is caught above.
        Tracker.flush();
    }

}
