/*
 * Callbacks a sync task makes on start, success or failure.
 */
package com.draberen.common.sync.task;

public interface CloudSyncTaskListener {
    public void onStart(int taskId);

    public void onSuccess(int taskId);

    public void onError(int taskId, int errorCode);
}
