package com.draberen.common.sync.task;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Sets the field named by a server or column key; subclasses map their own keys.
     */
    protected void set(String key, Object value) {
    }

    /**
     * The form uploaded to the server; subclasses add their fields.
     */
    public JSONObject toJSONObject() {
        return new JSONObject();
    }

    /**
     * Puts value under key as a number. A value that is not one, such as the "null" that a JSON
     * null leaves, is left out, so the fields after it are still written.
     */
    protected static void putNumber(JSONObject json, String key, String value) throws JSONException {
        try {
            json.put(key, Long.parseLong(value));
        } catch (NumberFormatException e) {
            // left out
        }
    }
}
