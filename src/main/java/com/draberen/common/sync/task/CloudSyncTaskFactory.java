package com.draberen.common.sync.task;

import android.content.Context;

import com.draberen.common.sync.SyncCommonApplication;

public class CloudSyncTaskFactory {
    /**
     * Maps a task id to a task and sets its queue priority. Unknown ids return null.
     */
    public static CloudSyncBaseTask getTask(Context context, int taskId) {
        CloudSyncBaseTask task = null;
        switch (taskId) {
            case 7:
                task = new AccountInfoTask(context);
                task.setQueuePriority(1L);
                break;
            case 2:
                try {
                    // An app-supplied task is tried first. If that throws, the built-in task is
                    // used. A null return would throw at setQueuePriority.
                    task = SyncCommonApplication.getInstance().getInvokeTask(context);
                } catch (Exception e) {
                    task = new CalendarTask(context);
                }
                task.setQueuePriority(5L);
                break;
            case 3:
                try {
                    task = SyncCommonApplication.getInstance().getInvokeTask(context);
                } catch (Exception e) {
                    task = new NoteTask(context);
                }
                task.setQueuePriority(4L);
                break;
        }
        return task;
    }
}
