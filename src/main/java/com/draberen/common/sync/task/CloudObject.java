package com.draberen.common.sync.task;

/**
 * Describes one record's pending sync action. The operation starts as NA until it is classified.
 */
public class CloudObject {

    public static enum Operation { DELETE, ADD, REPLACE, CREATE, NA }

    public CloudObject(int taskId) {
        mTaskId = taskId;
    }

    public Operation mOperation = Operation.NA;
    public int mTaskId;
    public String mId;
    public String mSyncId;
    public boolean mIsModifiedByServerBeforeFirstLogin;
}
