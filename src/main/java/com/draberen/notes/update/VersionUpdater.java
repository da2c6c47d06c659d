/*
 * Builds an ApkUpdater for the given context against a fixed update-info URL, sets its message
 * resource, and starts a check.
 */
package com.draberen.notes.update;

import android.content.Context;

import com.draberen.notes.R;
import com.draberen.updater.ApkUpdater;

public class VersionUpdater {

    public static void updateVersion(Context context, boolean manual) {
        ApkUpdater updater = new ApkUpdater(context, "http://updates.example/notes/update_info", manual);
        updater.setVerisonMessage(R.string.check_update_message);
        updater.checkUpdate();
    }
}
