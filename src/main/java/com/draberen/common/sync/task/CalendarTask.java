package com.draberen.common.sync.task;

import android.content.Context;

import com.draberen.common.sync.util.Constants;

/**
 * Built-in calendar sync task (task id TO_SYNC_CALENDARS), used when the application supplies no
 * task of its own. This build has no calendar sync protocol, so every run ends with an error
 * result.
 */
public class CalendarTask extends CloudSyncBaseTask {

    public CalendarTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() throws Exception {
        // The other steps are left empty, so this throw is the only thing a run does. Any real
        // calendar sync has to replace execute as well as fill in the steps.
        throw new Exception("calendar sync is not supported");
    }

    @Override
    protected void init() throws Exception {
    }

    @Override
    protected void scanDiff() throws Exception {
    }

    @Override
    protected void uploadDiff() throws Exception {
    }

    @Override
    protected void downloadDiff() throws Exception {
    }

    @Override
    protected void updateDiff() throws Exception {
    }

    @Override
    protected void scanServerDiff() throws Exception {
    }

    @Override
    public int getTaskId() {
        return Constants.TO_SYNC_CALENDARS;
    }

    @Override
    protected void insertDB(String result, String... changedIds) {
    }

    @Override
    protected void clearData() {
    }

    @Override
    protected String getCurrentVersion() {
        // Nothing in this class assigns mCurrentVersion, so this reports whatever value it already
        // holds.
        return mCurrentVersion;
    }
}
