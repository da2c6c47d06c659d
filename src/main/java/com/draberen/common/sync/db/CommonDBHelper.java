/*
 * Keeps a per-account log of task runs in the "log" table and answers timing questions from it:
 * when a task type last ran or last succeeded, its newest version, and who exited last. insertLog
 * writes rows, insertExitLog prunes rows and writes the exit marker, and the getters read only the
 * newest matching row. Every read and write goes through the SyncDatabaseHelper obtained in the
 * constructor. getLastSyncTimeByType depends on getLastExitedTime, so an exit marker hides every
 * earlier sync time. Any stored time later than the current clock wipes the whole table.
 */
package com.draberen.common.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.text.TextUtils;

import com.draberen.common.sync.db.Columns.LOG;
import com.draberen.common.sync.util.CommonUtil;

public class CommonDBHelper {

    /**
     * Tag passed to CommonUtil.log by insertExitLog and getLastSyncVerByType.
     */
    private static String TAG = "CommonDBHelper";

    private Context mContext;

    /**
     * Despite its name this is the SyncDatabaseHelper from getInstance, and every delete, insert
     * and query in the class runs on it.
     */
    private SyncDatabaseHelper mContentResolver;

    public CommonDBHelper(Context mContext) {
        super();
        this.mContext = mContext;
        mContentResolver = SyncDatabaseHelper.getInstance(mContext);
    }

    // Quotes a uid for use inside a selection string.
    private static String escapeUid(String uid) {
        // A null uid becomes the text "null" before quoting, and embedded quotes are doubled, so
        // "o'k" becomes 'o''k'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(uid));
    }

    /**
     * Replaces the log entry with the same uid, task type and result.
     * Only a single extra data value is stored, in data1.
     */
    public boolean insertLog(int taskType, String result, String version, long time, String uid,
            String... data) {
        boolean isOK = false;
        ContentValues mContentValues = new ContentValues();

        try {
            // Deleting first leaves at most one row per uid, task type and result among rows
            // written here. For example, a second OK for task 2 replaces the first. If the insert
            // then throws, the old row is already gone and false is returned.
            mContentResolver.delete(LOG.LOG_CONTENT_URI, LOG.UID + "=? AND " + LOG.TASK_TYPE
                    + "=? AND " + LOG.RESULT + "=?", new String[] {
                uid, String.valueOf(taskType), result
            });

            mContentValues.clear();
            mContentValues.put(LOG.TASK_TYPE, taskType);
            mContentValues.put(LOG.RESULT, result);
            mContentValues.put(LOG.TIME, time);
            mContentValues.put(LOG.UID, uid);
            // With no extra value, or with two or more, data1 stays NULL.
            // isLastExitedSuccessfulSelf only counts rows whose data1 is NULL.
            if (data.length == 1) {
                mContentValues.put(LOG.DATA1, data[0]);
            }
            // An empty or null version leaves the column NULL, and getLastSyncVerByType can then
            // return null.
            if (!TextUtils.isEmpty(version)) {
                mContentValues.put(LOG.VERSION, version);
            }
            mContentResolver.insert(LOG.LOG_CONTENT_URI, mContentValues);
            isOK = true;
        } catch (SQLException e) {}
        return isOK;
    }

    public void insertExitLog(boolean forLogout, long value, String uid) {
        CommonUtil.log(TAG, "insertExitLog(" + forLogout + ", " + value + ", " + uid + ")");
        // On logout, every row for the uid is removed, including its exit marker.
        if (forLogout) {
            mContentResolver.delete(LOG.LOG_CONTENT_URI, LOG.UID + "=?", new String[] {
                uid
            });
        } else {
            // task types whose entries older than the last successful one are pruned
            int[] logs = new int[] {
                    1, 2, 3, 7,
            };

            for (int taskid : logs) {
                // This must run before the new exit row is written. getLastSyncTimeByType returns
                // 0 for times before the last exit, and with a fresh exit the pruning would match
                // nothing. When the result is 0, "time < 0" deletes no rows.
                long oktime = getLastSyncTimeByType(taskid, true, uid);
                mContentResolver.delete(LOG.LOG_CONTENT_URI, LOG.TIME + " <? AND " + LOG.UID
                        + "=? AND " + LOG.TASK_TYPE + "=" + taskid, new String[] {
                    String.valueOf(oktime), uid
                });
            }

            // This clears the uid's task-0 rows, so insertLog's own delete, which also matches on
            // result, is not the only cleanup.
            deleteLog(0, uid);
            insertLog(0, "EXIT", null,
                    System.currentTimeMillis(), uid);
        }
    }

    public int deleteLog() {
        int i = 0;
        try {
            i = mContentResolver.delete(LOG.LOG_CONTENT_URI, null, null);
        } catch (Exception e) {}
        return i;
    }

    public int deleteLog(int taskType) {
        // The task type is compared as quoted text, for example task_type='3'.
        final String WHERE = LOG.TASK_TYPE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(taskType));
        int i = 0;
        try {
            i = mContentResolver.delete(LOG.LOG_CONTENT_URI, WHERE, null);
        } catch (Exception e) {}
        return i;
    }

    public int deleteLog(int taskType, String uid) {
        final String WHERE = LOG.TASK_TYPE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(taskType)) + " AND " + LOG.UID + "=" + escapeUid(uid);
        int i = 0;
        try {
            i = mContentResolver.delete(LOG.LOG_CONTENT_URI, WHERE, null);
        } catch (Exception e) {}
        return i;
    }

    public long getLastExitedTime() {
        // Reads across all accounts; only the newest EXIT row of task type 0 is taken.
        final String WHERE = LOG.RESULT + "='" + "EXIT" + "' AND "
                + LOG.TASK_TYPE + "='" + 0 + "'";
        final String ORDER = LOG.TIME + " DESC LIMIT 1";
        long time = 0;
        Cursor c = mContentResolver.query(LOG.LOG_CONTENT_URI, null, WHERE, null, ORDER);
        try {
            // If the query returns null, this throws, the catch handles it and the time stays 0.
            if (c.moveToFirst()) {
                time = c.getLong(c.getColumnIndex(LOG.TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A future exit time means the clock went backwards. All log rows are dropped and 0 is
        // returned.
        if (time > System.currentTimeMillis()) {
            time = 0;
            deleteLog();
        }
        return time;
    }

    public String getLastExitedUid() {
        final String WHERE = LOG.RESULT + "='" + "EXIT" + "' AND "
                + LOG.TASK_TYPE + "='" + 0 + "'";
        final String ORDER = LOG.TIME + " DESC LIMIT 1";
        String uid = null;
        Cursor c = mContentResolver.query(LOG.LOG_CONTENT_URI, null, WHERE, null, ORDER);
        try {
            if (c.moveToFirst()) {
                uid = c.getString(c.getColumnIndex(LOG.UID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uid;
    }

    public boolean isLastExitedSuccessfulSelf(String uid, int taskid) {
        String luid = getLastExitedUid();
        // With no exit marker at all, the caller is treated as the last successful user.
        if (TextUtils.isEmpty(luid)) {
            // there is no exit info
            return true;
        }

        if (!TextUtils.equals(uid, luid)) {
            // there is last exited successful others
            return false;
        }

        String WHERE = LOG.TASK_TYPE + "='" + taskid + "' AND " + LOG.UID + " =" + escapeUid(uid);
        final String ORDER = LOG.TIME + " DESC LIMIT 1";
        // The appended clause has no leading space and relies on the escaped uid ending in a
        // quote.
        WHERE += "AND " + LOG.RESULT + "='" + "OK"
                + "' AND "+ LOG.DATA1 + " IS NULL";
        long time = 0;
        Cursor c = mContentResolver.query(LOG.LOG_CONTENT_URI, null, WHERE, null, ORDER);
        try {
            if (c.moveToFirst()) {
                time = c.getLong(c.getColumnIndex(LOG.TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        //if time is not 0 then returns true
        return time != 0;
    }

    public long getLastSyncTimeByType(int taskid, boolean onlySuccess, String uid) {
        String WHERE = LOG.TASK_TYPE + "='" + taskid + "' AND " + LOG.UID + " =" + escapeUid(uid);
        final String ORDER = LOG.TIME + " DESC LIMIT 1";
        if (onlySuccess) {
            // Without onlySuccess, the newest row of any result counts.
            WHERE += "AND " + LOG.RESULT + "='" + "OK" + "'";
        }
        long time = 0;
        Cursor c = mContentResolver.query(LOG.LOG_CONTENT_URI, null, WHERE, null, ORDER);
        try {
            if (c.moveToFirst()) {
                time = c.getLong(c.getColumnIndex(LOG.TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Syncs before the most recent exit of any account don't count. For example, an OK at 1000
        // and an exit at 2000 give 0. This call can itself wipe the table and return 0.
        if (time < getLastExitedTime()) {
            time = 0;
        }
        if (time > System.currentTimeMillis()) {
            time = 0;
            deleteLog();
        }
        return time;
    }

    public String getLastSyncVerByType(int taskid, String uid) {
        String WHERE = LOG.TASK_TYPE + "='" + taskid + "' AND " + LOG.UID + " =" + escapeUid(uid);
        // The row is chosen by the highest version, not the latest time. SQLite sorts NULL
        // versions last under DESC.
        final String ORDER = LOG.VERSION + " DESC LIMIT 1";
        WHERE += "AND " + LOG.RESULT + "='" + "OK" + "'";
        // Stays "" when no OK row exists for the task and uid.
        String version = "";
        Cursor c = mContentResolver.query(LOG.LOG_CONTENT_URI, null, WHERE, null, ORDER);
        try {
            if (c.moveToFirst()) {
                version = c.getString(c.getColumnIndex(LOG.VERSION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        CommonUtil.log(TAG, "getLastSyncVerByType version is " + version + " and taskType is " + taskid + " and uid is "
                + uid);
        return version;
    }
}
