/*
 * Builds the sync task for a task id and sets its queue priority. Calendar and notes tasks come
 * from the application's invoke-task hook, falling back to the built-in class if that call throws;
 * an unknown id yields null.
 */
package com.draberen.common.sync.task;

import android.content.Context;

import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.util.Constants;

public class CloudSyncTaskFactory {
    public static CloudSyncBaseTask getTask(Context context, int taskId) {
        CloudSyncBaseTask task = null;
        switch (taskId) {
            case Constants.TO_SYNC_ACCOUNT_INFO:
                task = new AccountInfoTask(context);
                // The account info task gets priority 1; the others use their own priority
                // constants.
                task.setQueuePriority(1L);
                break;
            case Constants.TO_SYNC_CALENDARS:
                try {
                    task = SyncCommonApplication.getInstance().getInvokeTask(context);
                } catch (Exception e) {
                    task = new CalendarTask(context);
                }
                task.setQueuePriority(Constants.PRIORITY_CALENDERS);
                break;
            case Constants.TO_SYNC_NOTES:
                try {
                    task = SyncCommonApplication.getInstance().getInvokeTask(context);
                } catch (Exception e) {
                    task = new NoteTask(context);
                }
                task.setQueuePriority(Constants.PRIORITY_NOTES);
                break;
        }
        return task;
    }
}
