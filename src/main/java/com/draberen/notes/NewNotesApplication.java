package com.draberen.notes;

import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.task.CloudSyncTaskListener;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.Constants;
import com.draberen.notes.update.VersionUpdater;
import com.mitara.notes.NotesApplication;

/**
 * Application class that sets up the shared sync component at startup and links its task callbacks
 * to the notes sync listener. syncNotes registers a single MyCloudSyncTaskListener with
 * ThreadExecutorManager the first time it is called. Later calls only swap the SyncNoteListener
 * that receives events, so only the most recent caller is notified. The inner listener keeps the
 * inherited mIsSyncNotes flag in step: it is set true on start and false on success or error.
 */
public class NewNotesApplication extends NotesApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Task id TO_SYNC_NOTES registered here is the id the listener below filters on; both must
        // stay in step.
        SyncCommonApplication.getInstance().init(getApplicationContext(),
                Constants.TO_SYNC_NOTES, "com.draberen.notes.sync.Progress");
        VersionUpdater.updateVersion(this, false);
    }

    /**
     * Created lazily on the first syncNotes call. The null check stops the same listener from
     * being registered twice.
     */
    private MyCloudSyncTaskListener mCloudSyncTaskListener;

    @Override
    public void syncNotes(SyncNoteListener listener) {
        if (mCloudSyncTaskListener == null) {
            mCloudSyncTaskListener = new MyCloudSyncTaskListener();
            ThreadExecutorManager.getInstance().registerListener(mCloudSyncTaskListener);
        }
        // This replaces any earlier SyncNoteListener, so callbacks from a sync still running go to
        // the new caller.
        mCloudSyncTaskListener.setSyncNoteListener(listener);
        super.syncNotes(listener);
    }

    class MyCloudSyncTaskListener implements CloudSyncTaskListener {
        private SyncNoteListener listener;

        public void setSyncNoteListener(SyncNoteListener syncNoteListener) {
            this.listener = syncNoteListener;
        }

        @Override
        public void onStart(int taskId) {
            // Events for other task ids are ignored, so only the task registered in onCreate
            // changes mIsSyncNotes.
            if (taskId == Constants.TO_SYNC_NOTES) {
                mIsSyncNotes = true;
                if (listener != null) {
                    listener.onSyncNotesBegin();
                }
            }
        }

        @Override
        public void onSuccess(int taskId) {
            if (taskId == Constants.TO_SYNC_NOTES) {
                mIsSyncNotes = false;
                if (listener != null) {
                    listener.onSyncNotesSuccesse();
                }
            }
        }

        @Override
        public void onError(int taskId, int code) {

            if (taskId == Constants.TO_SYNC_NOTES) {
                mIsSyncNotes = false;
                if (listener != null) {
                    // The error code from the sync component is not passed on, and the listener
                    // receives null.
                    listener.onSyncNotesError(null);
                }
            }
        }
    }
}
